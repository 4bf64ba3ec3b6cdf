/*
 * Mutable found flag shared by the parallel disk-cache lookup tasks.
 */
package kd.hr.hrptmc.business.repcalculate.org.cache.disc;

/**
 * 内部临时对象，用于线程过程中标记数据用的
 */
final class Tag {
    /**
     * 当前是否找到对应的行政组织
     */
    boolean isFind;

    public Tag(boolean isFind) {
        this.isFind = isFind;
    }
}
