// Stand-in for the platform: licence checks; the stand-in holds no licence, always.
package kd.bos.servicehelper.license;

import java.util.HashSet;
import java.util.Set;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static Set<String> getLicenseModules() {
        return new HashSet<>();
    }

    /** Checks the licence of a group of functions: always "no licence". */
    public static LicenseCheckResult check(String licenseGroup) {
        return new LicenseCheckResult();
    }
}
