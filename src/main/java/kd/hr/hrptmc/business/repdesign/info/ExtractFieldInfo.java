/*
 * A Serializable holder for one retained field. It stores the report and working-report ids, the
 * field type and aliases, the metadata key and control type, and the physical column type, length
 * and status. Every member is a plain getter or setter with no checks and no derived values, so
 * whatever a caller sets comes back unchanged. The two ids are primitive longs and read as 0 until
 * set. Every other member, including the FieldControlType enum, reads as null until set.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

import kd.hr.hbp.common.model.complexobj.FieldControlType;

/**
 * 批量数据留存信息
 */
public class ExtractFieldInfo implements Serializable {

	private static final long serialVersionUID = 1601539729384484286L;

	/**
	 * rptId and workRptId are stored side by side; nothing in this class links or checks one
	 * against the other.
	 */
	private long rptId;
	private long workRptId;
	private String fieldType;
	private String numberAlias;    // 字段编号 存储字段名（固定字段的）
	private String anobjFieldAlias;   // 对象名_字段名
	private String metadataFieldKey;
    /**
     * Unlike the string members, this must be a FieldControlType constant, so free text cannot be
     * stored here.
     */
    private FieldControlType metadataControlType;
	/**
	 * Kept as a string, so any column-type text the caller provides is accepted without
	 * validation.
	 */
	private String tableFieldType; // 物理表字段的类型(固定字段的)
	/**
	 * The length is also a string; code that needs a number must parse it and handle blank or
	 * non-numeric values itself.
	 */
	private String tableFieldLength;
	private String privateFieldStatus;	// 字段状态

	public long getRptId() {
		return rptId;
	}

	public void setRptId(long rptId) {
		this.rptId = rptId;
	}

	public long getWorkRptId() {
		return workRptId;
	}

	public void setWorkRptId(long workRptId) {
		this.workRptId = workRptId;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getNumberAlias() {
		return numberAlias;
	}

	public void setNumberAlias(String numberAlias) {
		this.numberAlias = numberAlias;
	}

	public String getAnobjFieldAlias() {
		return anobjFieldAlias;
	}

	public void setAnobjFieldAlias(String anobjFieldAlias) {
		this.anobjFieldAlias = anobjFieldAlias;
	}

	public String getTableFieldType() {
		return tableFieldType;
	}

	public void setTableFieldType(String tableFieldType) {
		this.tableFieldType = tableFieldType;
	}

    public String getTableFieldLength() {
        return tableFieldLength;
    }

    public void setTableFieldLength(String tableFieldLength) {
        this.tableFieldLength = tableFieldLength;
    }

    public String getMetadataFieldKey() {
        return metadataFieldKey;
    }

    public void setMetadataFieldKey(String metadataFieldKey) {
        this.metadataFieldKey = metadataFieldKey;
    }

    public FieldControlType getMetadataControlType() {
        return metadataControlType;
    }

    public void setMetadataControlType(FieldControlType metadataControlType) {
        this.metadataControlType = metadataControlType;
    }

    public String getPrivateFieldStatus() {
        return privateFieldStatus;
    }

    public void setPrivateFieldStatus(String privateFieldStatus) {
        this.privateFieldStatus = privateFieldStatus;
    }
}
