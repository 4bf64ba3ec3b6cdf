// Stand-in for the host platform's import logger (kd.bos.entity.plugin), written for this project's import code.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messages of one import file or sheet by row number, with the row total, the rows already handled
 * (delRows) and the url of the error file.
 */
public class ImportLogger implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String srcFile;
    private final Map<Integer, List<ImportLog>> logCache = new ConcurrentSkipListMap<>();
    private List<int[]> delRows = new CopyOnWriteArrayList<>();
    private int total;
    private int rowIndex;
    private String errFile;

    public ImportLogger() {
        this(null);
    }

    public ImportLogger(String srcFile) {
        this.srcFile = srcFile;
    }

    /**
     * Adds a message to the row.
     */
    public ImportLogger log(int rowNum, String message) {
        logCache.computeIfAbsent(rowNum, k -> new CopyOnWriteArrayList<>()).add(new ImportLog(rowNum, message));
        return this;
    }

    /**
     * Adds the exception, with its stack trace, to the row.
     */
    public ImportLogger log(int rowNum, Throwable e) {
        return log(rowNum, formatException(e));
    }

    public static String formatException(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        return sw.toString();
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows == null ? new ArrayList<>() : delRows;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getSrcFile() {
        return srcFile;
    }

    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    /**
     * One message of one row; its text is the message.
     */
    public static class ImportLog implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int rowNum;
        private final String message;

        public ImportLog(int rowNum, String message) {
            this.rowNum = rowNum;
            this.message = message;
        }

        public int getRowNum() {
            return rowNum;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
