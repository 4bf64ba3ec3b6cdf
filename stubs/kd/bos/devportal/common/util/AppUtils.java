// Stand-in for the host platform's developer-portal app utilities (kd.bos.devportal), written for this project's callers.
package kd.bos.devportal.common.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppStore;

public class AppUtils {

    private static final Log LOG = LogFactory.getLog(AppUtils.class);
    private static final List<String> LOGS = Collections.synchronizedList(new ArrayList<String>());

    private AppUtils() {
    }

    /** The developer (ISV) id of this installation. */
    public static String getDeveloperInfo() {
        return ISVService.getISVInfo().getId();
    }

    /** Writes an operation log line of the developer portal (kept in memory, see {@link #getLogs()}). */
    public static void addLog(String entityNumber, String operation, String message) {
        String line = entityNumber + " | " + operation + " | " + message;
        LOGS.add(line);
        LOG.info("devportal log: {}", line);
    }

    public static List<String> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }

    /** The number of an extension of an app for the current developer: "&lt;isv&gt;_&lt;number&gt;". */
    public static String autoExtendedNumber(String appNumber) {
        return isvPrefixed(appNumber);
    }

    /**
     * An app number not used by any app yet: the number itself, else the number with the suffix,
     * else the number with the suffix and 1, 2, ...
     */
    public static String autoAppNumber(String cloudId, String number, String suffix) {
        List<String> used = new ArrayList<>();
        for (String existing : AppStore.allNumbers()) {
            if (existing != null) {
                used.add(existing.toLowerCase(Locale.ROOT));
            }
        }
        String candidate = number;
        String sfx = suffix == null ? "" : suffix;
        int counter = 0;
        while (used.contains(candidate.toLowerCase(Locale.ROOT))) {
            candidate = number + sfx + (counter == 0 ? "" : String.valueOf(counter));
            counter++;
        }
        return candidate;
    }

    /** Deletes a file or a folder with everything in it. */
    public static void deleteKd(File file) throws IOException {
        if (file != null && file.exists()) {
            FileUtils.forceDelete(file);
        }
    }

    /** "&lt;isv&gt;_&lt;number&gt;" for the current developer, unless the number already starts so. */
    public static String isvPrefixed(String number) {
        String prefix = getDeveloperInfo().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (number == null || prefix.isEmpty() || number.toLowerCase(Locale.ROOT).startsWith(prefix + "_")) {
            return number;
        }
        return prefix + "_" + number;
    }
}
