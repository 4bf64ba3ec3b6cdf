/*
 * Describes one column of a report storage table and derives three views of it from its
 * ReportDataStoreType: a form control type, a value type key, and a column definition fragment
 * built by toString. The type starts as VARCHAR, so an unset field is treated as text in all
 * three.
 */
package kd.hr.hrptmc.business.datastore.physicaltable.model;

import java.io.Serializable;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;

public class ReportDataStoreFieldBo implements Serializable {

	private static final long serialVersionUID = -963704442254507868L;

	/**
	 * 字段显示名称
	 */
	private String fieldDisplayName;

	/**
	 * 字段名称
	 */
	private String fieldName;

	/**
	 * 字段类型
	 */
	private ReportDataStoreType type = ReportDataStoreType.VARCHAR;

	/**
	 * 数据长度
	 */
	private int length;

	/**
	 * 字段默认值
	 */
	private Object defaultVal;

	/**
	 * 是否允许为null
	 */
	private boolean allowNull;

	/**
	 * 是否多语言
	 */
	private boolean isMulLanField = false;

	/**
	 * 分表表后缀
	 */
	private String splitTableSuffix;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public ReportDataStoreType getType() {
		return type;
	}

	public void setType(ReportDataStoreType type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public Object getDefaultVal() {
		return defaultVal;
	}

	public void setDefaultVal(Object defaultVal) {
		this.defaultVal = defaultVal;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	public String getFieldDisplayName() {
		return fieldDisplayName;
	}

	public void setFieldDisplayName(String fieldDisplayName) {
		this.fieldDisplayName = fieldDisplayName;
	}

	public boolean isMulLanField() {
		return isMulLanField;
	}

	public void setMulLanField(boolean mulLanField) {
		isMulLanField = mulLanField;
	}

	public String getSplitTableSuffix() {
		return splitTableSuffix;
	}

	public void setSplitTableSuffix(String splitTableSuffix) {
		this.splitTableSuffix = splitTableSuffix;
	}

	/**
	 * Maps the column type to a FieldControlType value; the four character types all share TEXT,
	 * and any type not listed in the switch keeps the OTHER value set first.
	 */
	public String getDefaultControlType(){
		String controlType = FieldControlType.OTHER.getValue();
		// Switching on a null type throws NullPointerException, since setType accepts null.
		switch (type){
			case INT:controlType = FieldControlType.INTEGER.getValue();break;
			case BIGINT:controlType = FieldControlType.BIGINT.getValue();break;
			case DECIMAL:controlType = FieldControlType.DECIMAL.getValue();break;
			case CHAR:
			case VARCHAR:
			case NVARCHAR:
			case TEXT:controlType = FieldControlType.TEXT.getValue();break;
			case DATETIME:controlType = FieldControlType.DATE.getValue();break;
		}
		return controlType;
	}

	/**
	 * Same mapping idea as getDefaultControlType but yields a DataTypeEnum key; unlisted types
	 * fall back to STRING, so the CHAR-to-TEXT cases only restate that default.
	 */
	public String getValueType(){
		String valueType = DataTypeEnum.STRING.getDataTypeKey();
		switch (type){
			case INT:valueType = DataTypeEnum.INTEGER.getDataTypeKey();break;
			case BIGINT:valueType = DataTypeEnum.LONG.getDataTypeKey();break;
			case DECIMAL:valueType = DataTypeEnum.BIGDECIMAL.getDataTypeKey();break;
			case CHAR:
			case VARCHAR:
			case NVARCHAR:
			case TEXT:valueType = DataTypeEnum.STRING.getDataTypeKey();break;
			case DATETIME:valueType = DataTypeEnum.DATETIME.getDataTypeKey();break;
		}
		return valueType;
	}

	/**
	 * Builds a column definition fragment as name, type string, optional size, optional DEFAULT
	 * and optional NOT NULL.
	 */
	@Override
	public String toString() {
		String result = fieldName + " " + type.getType();
		if (type == ReportDataStoreType.CHAR
				|| type == ReportDataStoreType.VARCHAR
				|| type == ReportDataStoreType.NVARCHAR){
			// Only character types use length; an unset length renders as "(0)". Example:
			// fieldName "code", VARCHAR, length 50, no default, allowNull false gives "code", the
			// type string, then "(50) NOT NULL".
			result += "(" + length + ") ";
		}else if (getType() == ReportDataStoreType.DECIMAL){
			// DECIMAL always renders as precision 23, scale 10, whatever length holds.
			result += "(23,10) ";
		}else {
			result += " ";
		}

		// The default value is appended through string concatenation as its toString text, with no
		// quoting added.
		if (defaultVal != null){
			result += "DEFAULT " + defaultVal +" ";
		}

		// When nulls are allowed nothing is added, so the result ends with a trailing space.
		if (!allowNull){
			result += "NOT NULL";
		}
		return result;
	}
}
