/*
 * Chain-of-responsibility base for post-processing calculated report datasets. Builder links
 * handlers in the order they are added and returns the head. Each handler's doHandler is expected
 * to call doNext to pass its result on, and the last handler's doNext returns the dataset
 * unchanged.
 */
package kd.hr.hrptmc.business.repcalculate;

import kd.bos.algo.DataSet;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;

public abstract class ReportCalculateHandler {

    private ReportCalculateHandler next;

    protected ReportCalculateInfo calculateInfo;

    /**
     * A value of -1 means paging was never configured through setPagingConfig.
     */
    protected int start = -1;

    protected int limit = -1;

    public ReportCalculateHandler(ReportCalculateInfo calculateInfo) {
        this.calculateInfo = calculateInfo;
    }

    /**
     * 设置下一个执行处理
     */
    private void next(ReportCalculateHandler next) {
         this.next = next;
     }

    /**
     * Returns this so it can be chained while adding handlers.
     */
    public ReportCalculateHandler setPagingConfig(int start, int limit) {
        this.start = start;
        this.limit = limit;
        return this;
    }

    /**
     * 执行计算
     */
    public abstract DataSet doHandler(DataSet dataSet);

    protected DataSet doNext(DataSet dataSet) {
        if (next != null) {
            return next.doHandler(dataSet);
        }
        return dataSet;
    }

    /** 内部建造器类 **/
    public static class Builder {

        private ReportCalculateHandler head;

        private ReportCalculateHandler tail;

        public Builder addHandler(ReportCalculateHandler handler) {
            if (this.head == null) {
                this.tail = this.head = handler;
                return this;
            }
            this.tail.next(handler);
            this.tail = handler;
            return this;
        }

        /**
         * Returns null if no handler was added.
         */
        public ReportCalculateHandler build() {
            return this.head;
        }
    }

}
