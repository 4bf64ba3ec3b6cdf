/*
 * Carries the header data for a report copy: source report id, operating org id, localised name
 * and description, number, cloud id, analysis object id and a file-source table name. Every member
 * is a plain accessor with no checks.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 功能描述：复制粘贴
 */
public class ReportBillHeadInfo implements Serializable {
    private static final long serialVersionUID = 6432166351114257165L;
	/**
	 * The ids are boxed Longs and read as null until set, so unboxing one to long before it is set
	 * throws NullPointerException.
	 */
	private Long srcRptId;              //复制源id
    private Long createOrgId;           //操作组织id
    private LocaleString name;                //报表名称
    private String number;             //报表编码
    private LocaleString description;        //报表描述
    private String cloudId;            //云
    private Long anObjId;               //分析对象id
    /**
     * Stored and returned unchanged; nothing here checks it against the other header values.
     */
    private String fileSourceTableName;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public Long getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(Long anObjId) {
        this.anObjId = anObjId;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public String getFileSourceTableName() {
        return fileSourceTableName;
    }

    public void setFileSourceTableName(String fileSourceTableName) {
        this.fileSourceTableName = fileSourceTableName;
    }

    public Long getSrcRptId() {
        return srcRptId;
    }

    public void setSrcRptId(Long srcRptId) {
        this.srcRptId = srcRptId;
    }
}
