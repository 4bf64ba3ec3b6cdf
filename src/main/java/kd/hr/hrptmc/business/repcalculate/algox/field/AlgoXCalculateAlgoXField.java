/*
 * Base for calculated fields whose AlgoX alias and data type both come from an AlgoXFieldInfo. The
 * info is kept for later lookup, and each typed subclass adds only a getter that casts the stored
 * report field.
 */
package kd.hr.hrptmc.business.repcalculate.algox.field;

import java.io.Serializable;

import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * 统一计算字段的数据结构
 */
public class AlgoXCalculateAlgoXField extends AlgoXField implements Serializable {

    private static final long serialVersionUID = 6395383294903476659L;

    /**
     * Algox字段配置信息
     */
    protected AlgoXFieldInfo algoxFieldInfo;

    /**
     * 构造方法,直接使用AlgoXFieldInfo中的别名
     */
    public AlgoXCalculateAlgoXField(AlgoXFieldInfo algoxFieldInfo, ReportField reportField) {
        // Both algoxFieldInfo and its getFieldInfo() must be non-null, because they are read
        // before anything is stored.
        super(algoxFieldInfo.getAlgoXAlias(), reportField, algoxFieldInfo.getFieldInfo().getDataType());
        this.algoxFieldInfo = algoxFieldInfo;
    }

    /**
     * get algoxFieldInfo
     */
    public AlgoXFieldInfo getAlgoXFieldInfo() {
        return algoxFieldInfo;
    }

}
