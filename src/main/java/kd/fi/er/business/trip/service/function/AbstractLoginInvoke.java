/*
 * Single sign-on to a travel supplier.
 */
package kd.fi.er.business.trip.service.function;

import java.util.HashMap;
import java.util.Map;

/**
 * Single sign-on to a travel supplier: login builds the supplier's login address from the inputs
 * in param, process hands it on (for example opens it in the view).
 */
public abstract class AbstractLoginInvoke {

    protected Map<String, Object> param;

    public AbstractLoginInvoke() {
        this(null);
    }

    public AbstractLoginInvoke(Map<String, Object> param) {
        this.param = param == null ? new HashMap<>() : param;
    }

    public abstract String login();

    protected abstract void process(String loginString);

    /** Builds the login address for the inputs (when given), hands it on and returns it. */
    public String execute(Map<String, Object> param) {
        String loginString = loginUrl(param);
        process(loginString);
        return loginString;
    }

    /** Builds the login address for the inputs (when given) without handing it on. */
    public String loginUrl(Map<String, Object> param) {
        if (param != null) {
            this.param = param;
        }
        return login();
    }
}
