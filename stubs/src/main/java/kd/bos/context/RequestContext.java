/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.context;

import kd.bos.lang.Lang;

/** The signed-in user and organisation of the current request, as the host sets them. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private String userId = "1";
    private long orgId;
    private Lang lang = Lang.zh_CN;

    /**
     * This stub hands every thread and request one shared context, unlike the platform, whose
     * context belongs to the current request.
     */
    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** The user's language, which names are stored and read in. */
    public Lang getLang() {
        return lang;
    }
}
