// Stand-in for the host platform's export file naming (kd.bos.util), written for this project's callers.
package kd.bos.util;

/**
 * Builds the file-service path an exported file is stored under.
 */
public class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * "/tenant/account/app/export/folder/fileName", each part stripped of path separators.
     */
    public static String getExportFileName(String tenantId, String accountId, String appId, String folder, String fileName) {
        return "/" + part(tenantId) + "/" + part(accountId) + "/" + part(appId) + "/export/" + part(folder) + "/" + part(fileName);
    }

    private static String part(String value) {
        String v = value == null ? "" : value.replace('/', '_').replace('\\', '_').replace("..", "_");
        return v.isEmpty() ? "_" : v;
    }
}
