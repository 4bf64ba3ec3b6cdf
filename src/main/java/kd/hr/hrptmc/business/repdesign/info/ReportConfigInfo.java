/*
 * Holds the display and calculation settings of one report view as a serializable bean: type,
 * grand total and subtotal, paging, sequence column, cell merging, freezing, styles, jumps,
 * drilling, advanced sorting and chart labels. Every accessor except getTotalName is a plain
 * getter or setter with no checks, so callers keep the values consistent with each other. Some
 * fields start non-null or with defaults (subtotal, hls, bls, type "1", page 1, page size 100),
 * and getTotalName fills its value lazily on first read. ReportManageConfigInfo.getReportConfig
 * returns this bean from the work report that is currently shown.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hrptmc.common.model.repdesign.jump.ReportJumpConfigBo;
import kd.hr.hrptmc.common.model.repdesign.total.ReportTotalColConfigBo;

public class ReportConfigInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after recompiling, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 3631241224929060845L;

    /**
     * Starts as "1" for the no-arg constructor; the String constructor replaces it.
     */
    private String type = "1";

    /**
     * Paired with totalName; false by default.
     */
    private boolean total;

    /**
     * Null until setTotalName is called or getTotalName fills in the default text.
     */
    private LocaleString totalName;

    /**
     * Created eagerly, so getSubtotal returns a usable object unless setSubtotal(null) was called.
     */
    private SubtotalInfo subtotal = new SubtotalInfo();

    private ReportTotalColConfigBo algorithmCol;

    /**
     * Each entry is a string-to-string map; the list is null until set.
     */
    private List<Map<String, String>> indexAlgorithmList;

    /**
     * Works together with currentPage (default 1) and pageSize (default 100); false by default.
     */
    private boolean page;

    // 当前展示第几页
    private int currentPage = 1;

    // 当前页面分页大小
    private int pageSize = 100;

    private boolean showSeq;

    private boolean mergeCell;

    /**
     * Both this and rowColTransposition use MergeInfo, the same pair that ReportHeadConfigInfo
     * carries; both are null until set.
     */
    private MergeInfo headerMerge;

    private MergeInfo rowColTransposition;

    private FreezeInfo freezeCol;

    private DisplaySchemeInfo displaySchemeInfo;

    /**
     * Null by default, unlike hls and bls, so readers of getHs must handle null.
     */
    private ReportStyleInfo hs;

    /**
     * Created eagerly, like bls, so callers can call addBg or addCs on it without a null check.
     */
    private ReportLastStyleInfo hls = new ReportLastStyleInfo();

    private ReportLastStyleInfo bls = new ReportLastStyleInfo();

    /**
     * Null until set; no empty list is supplied.
     */
    private List<ReportJumpConfigBo> reportJumpConfigList;

    private DrillingInfo drillingInfo;

    /**
     * Row and column sort lists are kept separately and both start as null.
     */
    private List<AdvanceSortInfo> advanceSortRowList;

    private List<AdvanceSortInfo> advanceSortColList;

    private boolean showDataLabel = false;

    // 类目字段名称
    private LocaleString categoryName;
    // 类目字段单位简称
    private LocaleString categoryUnit;
    // 值字段名称
    private LocaleString valueName;
    // 值字段单位简称
    private LocaleString valueUnit;

    // 图例
    private List<FieldInfo> legend;

    /**
     * Keeps every field default, including type "1".
     */
    public ReportConfigInfo(){}

    /**
     * Stores the given type as passed, null included.
     */
    public ReportConfigInfo(String type){
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ReportTotalColConfigBo getAlgorithmCol() {
        return algorithmCol;
    }

    public void setAlgorithmCol(ReportTotalColConfigBo algorithmCol) {
        this.algorithmCol = algorithmCol;
    }

    /**
     * Named get rather than is, so bean tools that look for isTotal will not find this getter.
     */
    public boolean getTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    /**
     * Fills the name on first read: with totalName null, it loads the localized text for key
     * "ReportConfigInfo_0" of resource project "hrmp-hrptmc-business" through ResManager and
     * caches it. The text is therefore resolved once, in the language active at that first call,
     * and the same instance is returned afterwards. Calling setTotalName(null) makes the next read
     * load the default again.
     */
    public LocaleString getTotalName() {
        if (this.totalName == null) {
            this.totalName =
                    new LocaleString(ResManager.loadKDString("总计", "ReportConfigInfo_0", "hrmp-hrptmc-business", new Object[0]));
        }
        return this.totalName;
    }

    public void setTotalName(LocaleString totalName) {
        this.totalName = totalName;
    }

    /**
     * Returns the live object, so changes made through it change this config.
     */
    public SubtotalInfo getSubtotal() {
        return this.subtotal;
    }

    public void setSubtotal(SubtotalInfo subtotal) {
        this.subtotal = subtotal;
    }

    public List<Map<String, String>> getIndexAlgorithmList() {
        return indexAlgorithmList;
    }

    public void setIndexAlgorithmList(List<Map<String, String>> indexAlgorithmList) {
        this.indexAlgorithmList = indexAlgorithmList;
    }

    /**
     * Only reports the flag; currentPage and pageSize keep their values whether or not it is set.
     */
    public boolean getPage() {
        return page;
    }

    public void setPage(boolean page) {
        this.page = page;
    }

    public boolean getShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public boolean getMergeCell() {
        return mergeCell;
    }

    public void setMergeCell(boolean mergeCell) {
        this.mergeCell = mergeCell;
    }

    public MergeInfo getHeaderMerge() {
        return headerMerge;
    }

    public void setHeaderMerge(MergeInfo headerMerge) {
        this.headerMerge = headerMerge;
    }

    public MergeInfo getRowColTransposition() {
        return rowColTransposition;
    }

    public void setRowColTransposition(MergeInfo rowColTransposition) {
        this.rowColTransposition = rowColTransposition;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Stored without range checks; zero or negative values are kept as given.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Stored without range checks; zero or negative sizes are kept as given.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public FreezeInfo getFreezeCol() {
        return freezeCol;
    }

    public void setFreezeCol(FreezeInfo freezeCol) {
        this.freezeCol = freezeCol;
    }

    public DisplaySchemeInfo getDisplaySchemeInfo() {
        return displaySchemeInfo;
    }

    public void setDisplaySchemeInfo(DisplaySchemeInfo displaySchemeInfo) {
        this.displaySchemeInfo = displaySchemeInfo;
    }

    public ReportStyleInfo getHs() {
        return hs;
    }

    public void setHs(ReportStyleInfo hs) {
        this.hs = hs;
    }

    /**
     * Returns the live list holder, so addBg or addCs on the result changes this config.
     */
    public ReportLastStyleInfo getHls() {
        return hls;
    }

    public void setHls(ReportLastStyleInfo hls) {
        this.hls = hls;
    }

    /**
     * Same sharing as getHls: the returned object is the stored one, not a copy.
     */
    public ReportLastStyleInfo getBls() {
        return bls;
    }

    public void setBls(ReportLastStyleInfo bls) {
        this.bls = bls;
    }

    public List<ReportJumpConfigBo> getReportJumpConfigList() {
        return reportJumpConfigList;
    }

    public void setReportJumpConfigList(List<ReportJumpConfigBo> reportJumpConfigList) {
        this.reportJumpConfigList = reportJumpConfigList;
    }

    public List<AdvanceSortInfo> getAdvanceSortRowList() {
        return advanceSortRowList;
    }

    public void setAdvanceSortRowList(List<AdvanceSortInfo> advanceSortRowList) {
        this.advanceSortRowList = advanceSortRowList;
    }

    public List<AdvanceSortInfo> getAdvanceSortColList() {
        return advanceSortColList;
    }

    public void setAdvanceSortColList(List<AdvanceSortInfo> advanceSortColList) {
        this.advanceSortColList = advanceSortColList;
    }

    public DrillingInfo getDrillingInfo() {
        return drillingInfo;
    }

    public void setDrillingInfo(DrillingInfo drillingInfo) {
        this.drillingInfo = drillingInfo;
    }

    /**
     * False unless set, unlike the chart label fields below, which are null until set.
     */
    public boolean getShowDataLabel() {
        return showDataLabel;
    }

    public void setShowDataLabel(boolean showDataLabel) {
        this.showDataLabel = showDataLabel;
    }

    /**
     * Null until set; no localized default is loaded, unlike getTotalName.
     */
    public LocaleString getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(LocaleString categoryName) {
        this.categoryName = categoryName;
    }

    public LocaleString getCategoryUnit() {
        return categoryUnit;
    }

    public void setCategoryUnit(LocaleString categoryUnit) {
        this.categoryUnit = categoryUnit;
    }

    public LocaleString getValueName() {
        return valueName;
    }

    public void setValueName(LocaleString valueName) {
        this.valueName = valueName;
    }

    public LocaleString getValueUnit() {
        return valueUnit;
    }

    public void setValueUnit(LocaleString valueUnit) {
        this.valueUnit = valueUnit;
    }

    /**
     * Null until set; each entry is a FieldInfo.
     */
    public List<FieldInfo> getLegend() {
        return legend;
    }

    public void setLegend(List<FieldInfo> legend) {
        this.legend = legend;
    }
}
