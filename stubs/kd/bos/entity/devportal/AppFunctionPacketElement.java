// Stand-in for the host platform's app function group element (kd.bos.entity.devportal), written for this project's callers.
package kd.bos.entity.devportal;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Serializable holder of id, number, localized name and parent id; the three-argument constructor
 * leaves parentId null until setParentId.
 */
public class AppFunctionPacketElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private LocaleString name;
    private String parentId;

    public AppFunctionPacketElement() {
    }

    public AppFunctionPacketElement(String id, String number, LocaleString name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
