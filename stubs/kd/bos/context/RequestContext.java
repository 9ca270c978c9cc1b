// Stand-in, not the real class: one context for the run (user 1 "admin", org 100000); the runner may change it.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public long userId = 1L;
    public String userName = "admin";
    public long orgId = 100000L;
    private String traceId = "runner";
    private String loginIP;

    public static RequestContext get() {
        // Every thread gets this one object here, whereas the platform keeps one context per
        // thread.
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public Long getCurrUserId() {
        return userId;
    }

    public String getQueryString() {
        return null;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return "runner";
    }

    public Lang getLang() {
        // Fixed in this stub; the platform gives the current user's language.
        return Lang.zh_CN;

    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Object getTenantId() {
        return "runner";
    }

    public Long getOrgId() {
        return orgId;
    }

    public Object getGlobalSessionId() {
        return null;
    }

    public String getClientFullContextPath() {
        return null;
    }

    public void setLoginIP(Object loginIp) {
        this.loginIP = loginIp == null ? null : String.valueOf(loginIp);
    }
}
