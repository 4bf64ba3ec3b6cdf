/*
 * Carries the parameters for a permission check on report data: app id, entity number, user id,
 * query date, permission item id and a property key. It can be built empty and filled through
 * setters or built in one step through the six-argument constructor. Beyond storage it only has
 * toString, and AdminOrgSummaryInfo holds one instance of it.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.Date;

/**
 * 报表配置权限信息
 */
public class AuthorityInfo implements Serializable {
    private static final long serialVersionUID = 9079305042263289370L;
    /**
     * 应用id
     */
    private String appId;
    /**
     * 实体标识
     */
    private String entityNumber;
    /**
     * 用户id
     */
    private long userId;
    /**
     * 查询日期
     */
    private Date date;
    /**
     * 权限项标识
     */
    private String permItemId;
    /**
     * 常用字段属性
     */
    private String propKey;

    /**
     * Leaves every string and the date null, and userId at 0.
     */
    public AuthorityInfo() {
    }

    /**
     * Four of the parameters are Strings (appId, entityNumber, permItemId and propKey), so passing
     * them in the wrong order still compiles and silently mixes up the fields.
     */
    public AuthorityInfo(String appId, String entityNumber, long userId, Date date, String permItemId, String propKey) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.userId = userId;
        this.date = date;
        this.permItemId = permItemId;
        this.propKey = propKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * A primitive long, so an unset user reads as 0 rather than null.
     */
    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    @Override
    public String toString() {
        // Prints all six fields, with the date in Date's default toString form.
        return "AuthorityInfo{" +
                "appId='" + appId + '\'' +
                ", entityNumber='" + entityNumber + '\'' +
                ", userId=" + userId +
                ", date=" + date +
                ", permItemId='" + permItemId + '\'' +
                ", propKey='" + propKey + '\'' +
                '}';
    }
}
