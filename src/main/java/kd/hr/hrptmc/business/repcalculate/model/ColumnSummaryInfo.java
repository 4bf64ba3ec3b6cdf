/*
 * Column summary settings that ColumnDataTree reads when it adds total and subtotal columns and
 * chooses index functions for them. It is serializable, so its fields travel with the object.
 */
package kd.hr.hrptmc.business.repcalculate.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 列总计相关信息对象
 */
public class ColumnSummaryInfo implements Serializable {

    /**
     * Fixed serial version; changing it breaks reading previously serialized instances.
     */
    private static final long serialVersionUID = -7300709906123963045L;

    /**
     * 总计位置 left：前置，right：后置
     */
    private String showLocation;

    /**
     * 是否展示总计列
     */
    private boolean showTotalCol;

    /**
     * 总计列名称
     */
    private LocaleString totalColName;

    /**
     * 是否展示小计列
     */
    private boolean showSubTotalCol;

    /**
     * 小计列名称
     */
    private LocaleString subTotalColName;

    /**
     * 小计列纬度
     */
    private List<String> subTotalLatitudes;

    /**
     * 指标小计计算公式
     * key：指标字段标识；value：计算公式
     */
    private Map<String, String> subTotalIndexCalcFunctionMap;

    /**
     * Only the exact value "left" puts summary columns first; any other value, including null,
     * appends them.
     */
    public String getShowLocation() {
        return showLocation;
    }

    public void setShowLocation(String showLocation) {
        this.showLocation = showLocation;
    }

    public boolean isShowTotalCol() {
        return showTotalCol;
    }

    public void setShowTotalCol(boolean showTotalCol) {
        this.showTotalCol = showTotalCol;
    }

    public LocaleString getTotalColName() {
        return totalColName;
    }

    public void setTotalColName(LocaleString totalColName) {
        this.totalColName = totalColName;
    }

    public boolean isShowSubTotalCol() {
        return showSubTotalCol;
    }

    public void setShowSubTotalCol(boolean showSubTotalCol) {
        this.showSubTotalCol = showSubTotalCol;
    }

    /**
     * ColumnDataTree turns this into text with toString and uses it both as the subtotal node's
     * data and to detect an existing subtotal.
     */
    public LocaleString getSubTotalColName() {
        return subTotalColName;
    }

    public void setSubTotalColName(LocaleString subTotalColName) {
        this.subTotalColName = subTotalColName;
    }

    /**
     * Holds dimension unique keys. Subtotals are added only under dimensions listed here, and only
     * if showSubTotalCol is true and the list is non-empty.
     */
    public List<String> getSubTotalLatitudes() {
        return subTotalLatitudes;
    }

    public void setSubTotalLatitudes(List<String> subTotalLatitudes) {
        this.subTotalLatitudes = subTotalLatitudes;
    }

    /**
     * On total and subtotal leaves, a mapped index uses this function, and an index left out keeps
     * its own. A PresetIndexField ignores the map and gets "avg".
     */
    public Map<String, String> getSubTotalIndexCalcFunctionMap() {
        return subTotalIndexCalcFunctionMap;
    }

    public void setSubTotalIndexCalcFunctionMap(Map<String, String> subTotalIndexCalcFunctionMap) {
        this.subTotalIndexCalcFunctionMap = subTotalIndexCalcFunctionMap;
    }

    @Override
    public String toString() {
        return "ColumnSummaryInfo{" +
                "showLocation='" + showLocation + '\'' +
                ", showTotalCol=" + showTotalCol +
                ", totalColName=" + totalColName +
                ", showSubTotalCol=" + showSubTotalCol +
                ", subTotalColName=" + subTotalColName +
                ", subTotalLatitudes=" + subTotalLatitudes +
                ", subTotalIndexCalcFunctionMap=" + subTotalIndexCalcFunctionMap +
                '}';
    }
}
