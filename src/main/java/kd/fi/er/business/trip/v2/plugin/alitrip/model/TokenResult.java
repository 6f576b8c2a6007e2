/*
 * A supplier access token with the time (epoch milliseconds) it expires.
 */
package kd.fi.er.business.trip.v2.plugin.alitrip.model;

public class TokenResult {

    private final String token;
    private final long expire;

    public TokenResult(String token, long expire) {
        this.token = token;
        this.expire = expire;
    }

    public String getToken() {
        return token;
    }

    public long getExpire() {
        return expire;
    }
}
