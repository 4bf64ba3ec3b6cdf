// Stand-in for the host platform's import context (kd.bos.form), written for this project's import plug-in.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * One import run: the form and app, the log id, the options chosen in the wizard, and per uploaded
 * file url its logger, its queue of parsed rows and whether its parsing is complete. Progress
 * reports are kept.
 */
public class ImportContext {

    private static final Log LOGGER = LogFactory.getLog(ImportContext.class);

    private static final int QUEUE_CAPACITY = 10000;

    private String appId;
    private String billFormId;
    private String listName;
    private Object logId;
    private Map<String, Object> option = new JSONObject();
    private final Map<String, ImportLogger> urlLoggers = new LinkedHashMap<>();
    private final Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues = new ConcurrentHashMap<>();
    private final Set<String> resolved = ConcurrentHashMap.newKeySet();
    private volatile int progress;
    private volatile int total;
    private volatile int failed;

    public ImportContext() {
    }

    public ImportContext(String appId, String billFormId, Object logId, Map<String, Object> option, List<String> urls) {
        this.appId = appId;
        this.billFormId = billFormId;
        this.logId = logId;
        setOption(option);
        if (urls != null) {
            for (String url : urls) {
                addUrl(url);
            }
        }
    }

    /**
     * Adds an uploaded file (its file-service url) to the run.
     */
    public synchronized void addUrl(String url) {
        if (!urlLoggers.containsKey(url)) {
            urlLoggers.put(url, new ImportLogger(url));
            dataQueues.put(url, new LinkedBlockingQueue<>(QUEUE_CAPACITY));
        }
    }

    public synchronized List<String> getAllUrls() {
        return new ArrayList<>(urlLoggers.keySet());
    }

    public synchronized ImportLogger getLogger(String url) {
        ImportLogger logger = urlLoggers.get(url);
        if (logger == null) {
            addUrl(url);
            logger = urlLoggers.get(url);
        }
        return logger;
    }

    public synchronized Map<String, ImportLogger> getUrlLoggers() {
        return new LinkedHashMap<>(urlLoggers);
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        getLogger(url);
        return dataQueues.get(url);
    }

    /** Marks a file parsed; an empty row is queued so that a reader waiting on the queue wakes up. */
    public void setResolveComplete(String url) {
        if (resolved.add(url)) {
            getDataQueue(url).offer(new ImportBillData(null, 0, 0));
        }
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }

    /**
     * A progress report from the parsing side: the percentage and the file's logger.
     */
    public void feedbackProgress(int progress, ImportLogger logger, Object extra) {
        this.progress = progress;
        LOGGER.info("import {} progress {}%", billFormId, progress);
    }

    /**
     * A progress report from the importing side: the percentage, the rows in all and the failed rows.
     */
    public void feedbackProgress(int progress, int total, int failed) {
        this.progress = progress;
        this.total = total;
        this.failed = failed;
        LOGGER.info("import {} progress {}%, total {}, failed {}", billFormId, progress, total, failed);
    }

    public int getProgress() {
        return progress;
    }

    public int getTotal() {
        return total;
    }

    public int getFailed() {
        return failed;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * The list's name, used in file names; the form id when none was set.
     */
    public String getListName() {
        return listName == null ? billFormId : listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public Object getLogId() {
        return logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void setOption(Map<String, Object> option) {
        this.option = option == null ? new JSONObject() : option;
    }
}
