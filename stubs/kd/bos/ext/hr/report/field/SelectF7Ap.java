// Stand-in for the host platform's HR report select-F7 field control (kd.bos.ext.hr), written for this project's callers.
package kd.bos.ext.hr.report.field;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.form.control.FieldAp;

/**
 * A look-up field control of the report centre whose options and settings travel as arguments.
 */
public class SelectF7Ap extends FieldAp {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> argsJson = new LinkedHashMap<>();

    public Map<String, Object> getArgsJson() {
        return argsJson;
    }

    public void setArgsJson(Map<String, Object> argsJson) {
        this.argsJson = argsJson;
    }
}
