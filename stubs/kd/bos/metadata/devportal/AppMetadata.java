// Stand-in for the host platform's app metadata (kd.bos.metadata), written for this project's callers.
package kd.bos.metadata.devportal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;

/**
 * One app of the developer portal: its number, developer type, menus and function groups.
 */
public class AppMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private LocaleString name;
    private String devType;
    private String isv;
    private String cloudId;
    private final AppElement appElement = new AppElement();
    private List<AppMenuElement> appMenus = new ArrayList<>();
    private List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        this.appElement.setId(id);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
        this.appElement.setNumber(number);
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The developer type of the app, e.g. "2" for an extension app. */
    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public AppElement getAppElement() {
        return appElement;
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }

    public void setAppMenus(List<AppMenuElement> appMenus) {
        this.appMenus = appMenus == null ? new ArrayList<AppMenuElement>() : appMenus;
    }

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return appFunctionPackets;
    }

    public void setAppFunctionPackets(List<AppFunctionPacketElement> appFunctionPackets) {
        this.appFunctionPackets = appFunctionPackets == null ? new ArrayList<AppFunctionPacketElement>() : appFunctionPackets;
    }
}
