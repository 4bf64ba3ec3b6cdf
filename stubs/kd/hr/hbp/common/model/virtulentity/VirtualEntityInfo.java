// Stand-in for the HR module's virtual entity description (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.virtulentity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A virtual entity: id, number, name, business domain, its fields and whether summaries are read
 * in batches.
 */
public class VirtualEntityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private String businessDomainId;

    private boolean summaryQueryByBatch;

    private List<VirtualFieldInfo> fieldInfoList = new ArrayList<>(8);

    public VirtualEntityInfo() {
    }

    public VirtualEntityInfo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusinessDomainId() {
        return businessDomainId;
    }

    public void setBusinessDomainId(String businessDomainId) {
        this.businessDomainId = businessDomainId;
    }

    public boolean isSummaryQueryByBatch() {
        return summaryQueryByBatch;
    }

    public void setSummaryQueryByBatch(boolean summaryQueryByBatch) {
        this.summaryQueryByBatch = summaryQueryByBatch;
    }

    public List<VirtualFieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    public void setFieldInfoList(List<VirtualFieldInfo> fieldInfoList) {
        this.fieldInfoList = fieldInfoList;
    }

    @Override
    public String toString() {
        return "VirtualEntityInfo{id=" + id + ", number=" + number + "}";
    }
}
