// Stand-in for the host platform's app menu element (kd.bos.entity.devportal), written for this project's callers.
package kd.bos.entity.devportal;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Serializable bean of menu data, set and read only through plain getters and setters with no
 * checks; seq stays 0 until set.
 */
public class AppMenuElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private LocaleString name;
    private LocaleString caption;
    private LocaleString description;
    private String parentId;
    private String formId;
    private String formName;
    private String formNumber;
    private short seq;
    private String vectorImage;
    private String iconShortcut;
    private String openType;
    private String permission;
    private String visible;
    private String parameterType;
    private String parameter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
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

    public short getSeq() {
        return seq;
    }

    public void setSeq(short seq) {
        this.seq = seq;
    }

    public String getVectorImage() {
        return vectorImage;
    }

    public void setVectorImage(String vectorImage) {
        this.vectorImage = vectorImage;
    }

    public String getIconShortcut() {
        return iconShortcut;
    }

    public void setIconShortcut(String iconShortcut) {
        this.iconShortcut = iconShortcut;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    /**
     * Prints only id, number, name, parentId, formId, formNumber and seq; caption, description,
     * formName and the display and parameter fields are left out.
     */
    @Override
    public String toString() {
        return "AppMenuElement{id=" + id + ", number=" + number + ", name=" + name + ", parentId=" + parentId
                + ", formId=" + formId + ", formNumber=" + formNumber + ", seq=" + seq + "}";
    }
}
