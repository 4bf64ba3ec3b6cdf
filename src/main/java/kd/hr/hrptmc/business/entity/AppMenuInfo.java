/*
 * Carries the settings of one menu entry as a plain serializable bean, read and written through
 * its getters and setters with no checks, defaults or conversion. Every instance field is a string
 * except the int seq. No field is derived from another, so a caller must fill each value the menu
 * needs. Unset strings stay null and seq stays 0.
 */
package kd.hr.hrptmc.business.entity;

import java.io.Serializable;

/**
 * A menu to publish a report under: the form it opens and where it hangs in an app.
 */
public class AppMenuInfo implements Serializable {

    /**
     * Fixed serial id: keep it when fields are added or removed so that copies serialized earlier
     * still read back, since a changed value makes them fail to deserialize.
     */
    private static final long serialVersionUID = 4469532617730954711L;

    /**
     * 菜单名称
     */
    private String menuName;

    /**
     * 表单id
     */
    private String formId;

    /**
     * 表单名称
     */
    private String formName;

    /**
     * 表单编码
     */
    private String formNumber;

    /**
     * 描述
     */
    private String description;

    /**
     * 序号
     */
    private int seq;

    /**
     * 矢量图标
     */
    private String vectorValue;

    /**
     * 快捷入口图标
     */
    private String shortCutEntrance;

    /**
     * 权限项id
     */
    private String permissionId;

    /**
     * 标题
     */
    private String caption;

    /**
     * 打开参数
     */
    private String parameter;

    /**
     * 打开参数类型
     */
    private String parameterType;

    /**
     * 打开方式
     */
    private String openType;

    /**
     * 所属应用id
     */
    private String bizAppId;

    /**
     * 上级菜单id，空时挂在应用下
     */
    private String parentNodeId;

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * seq is a primitive int, so this returns 0 when it was never set, not null.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getVectorValue() {
        return vectorValue;
    }

    public void setVectorValue(String vectorValue) {
        this.vectorValue = vectorValue;
    }

    public String getShortCutEntrance() {
        return shortCutEntrance;
    }

    public void setShortCutEntrance(String shortCutEntrance) {
        this.shortCutEntrance = shortCutEntrance;
    }

    public String getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(String permissionId) {
        this.permissionId = permissionId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getParameter() {
        return parameter;
    }

    /**
     * Stored exactly as given; how the string is read is described by parameterType, which is set
     * on its own, so the two are set together by the caller.
     */
    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    /**
     * Stored as given with no check, so an empty string and null are both kept as they are.
     */
    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }
}
