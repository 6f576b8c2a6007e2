/*
 * Immutable pair of session id and identify type for the mobile H5 side, both fixed at
 * construction and exposed only through getters.
 */
package kd.fi.er.business.ai.agent.context;

/**
 * @Description h5移动端上下文数据
 */
public class H5Context {
    private String sessionid;
    private String identifytype;

    public H5Context(String sessionid, String identifytype) {
        this.sessionid = sessionid;
        this.identifytype = identifytype;
    }

    public String getSessionid() {
        return sessionid;
    }

    public String getIdentifytype() {
        return identifytype;
    }
}
