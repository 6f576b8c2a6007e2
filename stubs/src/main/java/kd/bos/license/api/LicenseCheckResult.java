// Stand-in for the platform: the answer of a licence check; the stand-in holds no licence, so it is always "no".
package kd.bos.license.api;

public class LicenseCheckResult {
    public Boolean getHasLicense() {
        return Boolean.FALSE;
    }
}
