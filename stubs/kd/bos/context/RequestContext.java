// Stand-in for the host platform's RequestContext (kd.bos): the current user, tenant, language and trace of a request.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private String userId;
    /**
     * Tenant and account come from system properties with fixed fallbacks in this stub, and the
     * session and trace ids are generated locally; the platform fills these from the signed-in
     * request.
     */
    private String tenantId = System.getProperty("kd.tenantId", "tenant");
    private String accountId = System.getProperty("kd.accountId", "account");
    private String globalSessionId = UUID.randomUUID().toString();
    private String traceId = Long.toHexString(System.nanoTime());
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            context.userId = System.getProperty("kd.userId");
            CURRENT.set(context);
        }
        return context;
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return userId == null ? 0L : Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
