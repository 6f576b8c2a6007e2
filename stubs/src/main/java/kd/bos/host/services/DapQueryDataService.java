// Stand-in for the platform: the voucher service of the accounting app; no vouchers are kept here, so no bill has one.
package kd.bos.host.services;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Journal;

public class DapQueryDataService {
    public Map<Long, Set<Long>> getVoucherInfofromBill(String billEntity, Set<Long> billIds) {
        Journal.sent("fi/ai/DapQueryDataService.getVoucherInfofromBill", Arrays.asList(billEntity, billIds));
        return new HashMap<>();
    }
}
