// Stand-in for the platform: the voucher service of the accounting app; no vouchers are kept here, so no bill has one.
package kd.bos.host.services;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DapQueryDataService {
    public Map<Long, Set<Long>> getVoucherInfofromBill(String billEntity, Set<Long> billIds) {
        return new HashMap<>();
    }
}
