/*
 * Pairs a show setting, kept as a string, with a map of content strings, as a serializable bean
 * whose values are null until set by the constructor or a setter.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.Map;

public class ReportMarkInfo implements Serializable {

    private static final long serialVersionUID = -4385657516939920408L;

    /**
     * Held as a String, not a boolean, so callers compare text values.
     */
    private String isShow;

    private Map<String, String> localeContent;

    public ReportMarkInfo(){}

    /**
     * Stores the map reference as passed; later changes to that map show up here.
     */
    public ReportMarkInfo(String isShow, Map<String, String> localeContent){
        this.isShow = isShow;
        this.localeContent = localeContent;
    }

    public String getIsShow() {
        return isShow;
    }

    public void setIsShow(String isShow) {
        this.isShow = isShow;
    }

    public Map<String, String> getLocaleContent() {
        return localeContent;
    }

    public void setLocaleContent(Map<String, String> localeContent) {
        this.localeContent = localeContent;
    }
}
