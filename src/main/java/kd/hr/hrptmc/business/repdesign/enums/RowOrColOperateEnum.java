/*
 * Lists the operations a designer can apply to a report row or column, each keyed by the token
 * that identifies it, and turns a token back into its constant.
 */
package kd.hr.hrptmc.business.repdesign.enums;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行列操作
 */
public enum RowOrColOperateEnum {

    /**
     * 设置显示名称
     */
    SETDISPLAYNAME("setDisplayName"),
    /**
     * 设置显示方式
     */
    SETDISPLAYMODE("setDisplayMode"),
    /**
     * 删除字段
     */
    DELETEFIELD("deleteField"),
    /**
     * 聚合
     */
    AGGREGATION("aggregation"),
    /**
     * 排序
     */
    SETSORT("setSort"),
    /**
     * 显示空列
     */
    SHOWEMPTYCOL("showEmptyCol"),
    /**
     * 设置格式
     */
    SETDATAFORMAT("setDataFormat"),
    /**
     * 拆分合并字段
     */
    SPLITMERGEFIELD("splitMergeField"),
    /**
     * 去除前置指标
     */
    DELETEPREIDX("deletePreIdx"),

    /**
     * 设置值映射
     */
    SETDIMMAP("setDimMap"),

    /**
     * 文本对齐
     */
    SETROWALIGN("setRowAlign"),
    /**
     * 字段高级排序
     */
    ADVANCESORT("advanceSort"),

    /**
     * 转换
     */
    CONVERTIDX("transform");

    private String operate;

    RowOrColOperateEnum(String operate) {
        this.operate = operate;
    }

    /**
     * Returns the token, not the constant name, so callers must compare against values such as
     * "setSort".
     */
    public String getOperate() {
        return operate;
    }

    /**
     * Scans in declaration order with HRStringUtils.equalsIgnoreCase and returns null for
     * unmatched input; CONVERTIDX is reached through "transform", not through its constant name.
     */
    public static RowOrColOperateEnum of(final String operate) {
        for (final RowOrColOperateEnum temp : RowOrColOperateEnum.values()) {
            if (HRStringUtils.equalsIgnoreCase(temp.getOperate(), operate)) {
                return temp;
            }
        }
        return null;
    }
}
