/*
 * Holds the alias, data type and report field that a report field uses in an AlgoX calculation. It
 * also derives an extended alias that separates columns sharing one alias by the tail of their
 * unique key.
 */
package kd.hr.hrptmc.business.repcalculate.algox.field;

import java.io.Serializable;

import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

public class AlgoXField implements Serializable {

	private static final long serialVersionUID = 2715326568624839238L;

	protected String algoXAliasExtend;
	protected String algoXAlias;

	protected ReportField reportField;
	protected DataTypeEnum dataType;

	public AlgoXField(String algoXAlias, ReportField reportField, DataTypeEnum dataType) {
		this.algoXAlias = algoXAlias;
		this.reportField = reportField;
		this.dataType = dataType;
		// The extended alias is fixed once, from the key as it is at construction. reportField
		// must be non-null here.
		this.algoXAliasExtend = buildAlgoXAliasExtend(algoXAlias, reportField.getUniqueKey());
	}

	/**
	 * 别名拼接唯一键中最后一个分隔符(char 948)之后的部分，唯一键为空时直接返回别名
	 */
	public static String buildAlgoXAliasExtend(String algoXAlias, String uniqueKey) {
		// Example: alias "a" with a key of "x", then char 948, then "y" gives "a_UNI_CODE_SPLIT_"
		// plus the replaced "y". A key without that char has lastIndexOf of -1, so the whole key
		// is used.
		return HRStringUtils.isNotEmpty(uniqueKey)
				? algoXAlias + "_UNI_CODE_SPLIT_"
				+ AlgoXFieldInfo.replaceAlgoxAlias(uniqueKey.substring(uniqueKey.lastIndexOf(948) + 1))
				: algoXAlias;
	}

	public String getAlgoXAliasExtend() {
		return algoXAliasExtend;
	}

	public String getAlgoXAlias() {
		return algoXAlias;
	}

	public DataTypeEnum getDataType() {
		return dataType;
	}

	public String getUniqueKey() {
		return reportField.getUniqueKey();
	}
}
