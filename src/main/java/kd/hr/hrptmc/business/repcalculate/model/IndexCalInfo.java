/*
 * Accumulates a running sum and count for one summary index, then gives the final value according
 * to calFunction, which defaults to "sum".
 */
package kd.hr.hrptmc.business.repcalculate.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 总计指标的计算数据对象
 */
public class IndexCalInfo {

    //计算类型
    private String calFunction = "sum";
    //求和总数据
    private BigDecimal sum = BigDecimal.ZERO;
    //总数据条数
    private BigDecimal count = BigDecimal.ZERO;
    //指定计算值
    private BigDecimal calVal = BigDecimal.ZERO;

    /**
     * A null amount is ignored, so missing values do not break the total.
     */
    public void addSum(BigDecimal sum){
        if(sum!=null){
            this.sum = this.sum.add(sum);
        }
    }

    public void addCount(BigDecimal count){
        if(count!=null){
            this.count = this.count.add(count);
        }
    }


    public String getCalFunction() {
        return calFunction;
    }

    public void setCalFunction(String calFunction) {
        this.calFunction = calFunction;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public BigDecimal getCount() {
        return count;
    }

    /**
     * For "avg", sum 10 and count 4 give 2.5000000000: the quotient has ten decimals rounded
     * HALF_DOWN, and a zero count gives zero. "sum" and "count" both return the accumulated sum.
     * Any other function returns calVal, which starts at zero.
     */
    public BigDecimal getCalVal() {
        if("avg".equals(calFunction)){
            if(count.compareTo(BigDecimal.ZERO)==0){
                return BigDecimal.ZERO;
            }
            return sum.divide(count,10,RoundingMode.HALF_DOWN);
        }
        else if("sum".equals(calFunction) || "count".equals(calFunction)){
            return sum;
        }
        else {
            return calVal;
        }
    }


}
