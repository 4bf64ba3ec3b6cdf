package kd.hr.hrptmc.business.bizopen.dto;

import java.io.Serializable;

/**
 * One field asked for by an open report query: the id of the analysis object's query field,
 * calculated field or group field, with its sort and (for calculated fields) its aggregation.
 */
public class OpenReportFieldBo implements Serializable {

    private static final long serialVersionUID = -2417395390514176861L;

    /**
     * 引用字段id（查询字段、计算字段或分组字段）
     */
    private Long refFieldId;

    /**
     * 排序（asc、desc、none…，见 SortEnum）
     */
    private String sort;

    /**
     * 汇总方式（sum、avg、count…，见 AlgorithmEnum）
     */
    private String algorithm;

    public OpenReportFieldBo() {
    }

    public OpenReportFieldBo(Long refFieldId, String sort, String algorithm) {
        this.refFieldId = refFieldId;
        this.sort = sort;
        this.algorithm = algorithm;
    }

    public Long getRefFieldId() {
        return refFieldId;
    }

    public void setRefFieldId(Long refFieldId) {
        this.refFieldId = refFieldId;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
}
