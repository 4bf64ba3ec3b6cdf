package kd.hr.hrptmc.business.repcalculate;

import kd.bos.algo.DataSet;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;

/**
 * 报表计算策略
 * <p>报表计算策略抽象基类
 */
public abstract class CalculateStrategy {
    /**
     * 报表计算信息实体
     */
    protected ReportCalculateInfo calculateInfo;

    /**
     * 泛对象上下文，字段注册后的对象
     */
    private final HRComplexObjContext complexObjContext;

    /**
     * 是否总计计算
     */
    private boolean isTotalCal;

    /**
     * 分页查询
     *
     * @param start 起始位置
     * @param limit 查询数量
     * @return 结果集
     */
    public abstract DataSet calculate(int start, int limit);

    /**
     * 统计数量
     *
     * @param start 起始位置
     * @param limit 查询数量
     * @return 数量
     */
    public abstract long count(int start, int limit);

    /**
     * 总计计算
     *
     * @param start 起始位置
     * @param limit 查询数量
     * @return 结果集
     */
    public abstract DataSet totalCalculate(int start, int limit);

    /**
     * 构造方法
     *
     * @param calculateInfo     报表计算信息实体
     * @param complexObjContext 泛对象上下文
     */
    public CalculateStrategy(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        this.calculateInfo = calculateInfo;
        this.complexObjContext = complexObjContext;
        // Building any strategy turns transfer-field off on the context it is given. That context
        // object is the one later returned by getComplexObjContext.
        this.complexObjContext.setTransferField(false);
    }

    /**
     * 获取报表计算信息
     *
     * @return 报表计算信息实体
     */
    public ReportCalculateInfo getCalculateInfo() {
        return calculateInfo;
    }

    public HRComplexObjContext getComplexObjContext() {
        return complexObjContext;
    }

    /**
     * False unless setTotalCal(true) has been called on this instance.
     */
    public boolean isTotalCal() {
        return isTotalCal;
    }

    public void setTotalCal(boolean totalCal) {
        isTotalCal = totalCal;
    }
}
