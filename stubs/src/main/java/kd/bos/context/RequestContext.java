// Stand-in for the platform: the current user, org, tenant and account of the running thread.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;
import kd.bos.url.UrlService;

public class RequestContext {
    private static RequestContext defaultContext;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = 1L;
    private String userName = "user";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private final String client = "web";
    private Lang lang = Lang.defaultLang();

    public static synchronized RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc != null) {
            return rc;
        }
        if (defaultContext == null) {
            defaultContext = new RequestContext();
        }
        return defaultContext;
    }

    /** Makes rc the context of this thread, and the default one for threads that have none. */
    public static synchronized void set(RequestContext rc) {
        CURRENT.set(rc);
        defaultContext = rc;
    }

    public static RequestContext copy(RequestContext src) {
        RequestContext rc = new RequestContext();
        rc.currUserId = src.currUserId;
        rc.userName = src.userName;
        rc.orgId = src.orgId;
        rc.tenantId = src.tenantId;
        rc.accountId = src.accountId;
        rc.traceId = src.traceId;
        rc.lang = src.lang;
        return rc;
    }

    static void bindToThread(RequestContext rc) {
        CURRENT.set(rc);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClient() {
        return client;
    }

    public Lang getLang() {
        return lang;
    }

    /** The base address of the web client, ending with '/'. */
    public String getClientFullContextPath() {
        String url = UrlService.getDomainContextUrl();
        return url.endsWith("/") ? url : url + "/";
    }
}
