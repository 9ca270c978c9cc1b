// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    public static RequestContext get() {
        return null;
    }

    public static RequestContext getOrCreate() {
        return null;
    }

    public String getUserId() {
        return null;
    }

    public Long getCurrUserId() {
        return null;
    }

    public String getQueryString() {
        return null;
    }

    public String getLoginIP() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getAccountId() {
        return null;
    }

    public Lang getLang() {
        return null;
    }

    public String getTraceId() {
        return null;
    }

    public void setTraceId(String traceId) {
    }

    public Object getTenantId() {
        return null;
    }

    public Long getOrgId() {
        return null;
    }

    public Object getGlobalSessionId() {
        return null;
    }

    public String getClientFullContextPath() {
        return null;
    }

    public void setLoginIP(Object loginIp) {
    }
}
