// Stand-in for the host platform's queued import row (kd.bos.form), written for this project's import code.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * One parsed row (or row range) waiting to be imported: its JSON data and its start and end row.
 */
public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
