/*
 * Writes the reimbursement status of daily and public reimbursement bills back to their travel orders.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the reimbursement status of daily and public reimbursement bills back to the travel
 * orders and checking bills they carry.
 */
public class DailyReimWriteBackOrderUtil {

    private static final Log logger = LogFactory.getLog(DailyReimWriteBackOrderUtil.class);

    private DailyReimWriteBackOrderUtil() {
    }

    /**
     * For each bill: delete, withdraw and invalidate give "A" (not reimbursed), reject-to-end and
     * close give "C" (settled); any other operation gives "C" when the bill is audited with nothing
     * left to pay, else "B" (on a bill). Without an operation the status is "B".
     */
    public static void reverseOrderBill(List<Object> billIds, boolean isReimburse, boolean isAudit, String operateKey, String entityName) {
        logger.info(String.format("商旅集成,报销单反写商旅订单start,单据id:%s,是否确认报销:%s,是否审核通过:%s,操作:%s,单据类型:%s",
                billIds, isReimburse, isAudit, operateKey, entityName));
        for (Object billId : billIds) {
            Long id = ErCommonUtils.getPk(billId);
            if (id == null) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entityName, "id,billno,encashamount");
            if (bill == null) {
                continue;
            }
            TripReimWriteBackOrderUtil.reimburseStatus(entityName, id, reimburseStatus(operateKey, bill, isAudit));
        }
    }

    private static String reimburseStatus(String operateKey, DynamicObject bill, boolean isAudit) {
        if (StringUtils.isEmpty(operateKey)) {
            return "B";
        }
        if (Arrays.asList("delete", "converttoh", "invalidbtn").contains(operateKey)) {
            return "A";
        }
        if (Arrays.asList("converttoi", "closebill").contains(operateKey)) {
            return "C";
        }
        BigDecimal encash = bill.getBigDecimal("encashamount");
        return isAudit && (encash == null || encash.compareTo(BigDecimal.ZERO) == 0) ? "C" : "B";
    }
}
