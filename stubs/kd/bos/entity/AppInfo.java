// Stand-in for the host platform's app info (kd.bos.entity), written for this project's callers.
package kd.bos.entity;

import java.io.Serializable;

public class AppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String appId;
    private final String number;
    private final String cloudId;

    public AppInfo(String appId, String number, String cloudId) {
        this.appId = appId;
        this.number = number;
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getNumber() {
        return number;
    }

    /** The id of the cloud the app belongs to. */
    public String getCloudId() {
        return cloudId;
    }
}
