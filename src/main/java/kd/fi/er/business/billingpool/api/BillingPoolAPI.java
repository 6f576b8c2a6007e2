/*
 * Writes billing-pool results back for submitted bills. execWriteOff groups the arguments by tid
 * and, within each tid, by operate type. Save and delete groups record row-level relations through
 * BillingSaveRelationService; other types go to BatchWriteOffBillingService when the
 * billingpool.batch switch is on, or else, one argument at a time after checkValid, to
 * WriteOffBillingService. execWriteOffValidate runs the same per-argument check and validate path
 * without grouping.
 */
package kd.fi.er.business.billingpool.api;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.billingpool.model.BillingSaveRelationArgs;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.service.BatchWriteOffBillingService;
import kd.fi.er.business.billingpool.service.BillingSaveRelationService;
import kd.fi.er.business.billingpool.service.WriteOffBillingService;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.collections4.CollectionUtils;

public class BillingPoolAPI {

    private static final Log log = LogFactory.getLog(BillingPoolAPI.class);

    /**
     * Null or empty input returns before anything is logged or written.
     */
    public static void execWriteOff(List<BillingWrtieBackArgs> args){
        //参数为空直接返回
        if(CollectionUtils.isEmpty(args)){
            return;
        }
        //写操作日志
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.BILLING_POOL_CREATE,
                args.get(0).getBillno(), ResManager.loadKDString("二次提交回写参数", "ER-D-348310", "fi-er-business"),JSONObject.toJSONString(args));

        log.info("二次提交回写参数："+JSONObject.toJSONString(args));

        //相同tid的为一批处理单据，先按tid进行分组
        Map<Long, List<BillingWrtieBackArgs>> args_groupTid = args.stream().collect(Collectors.groupingBy(BillingWrtieBackArgs::getTid));
        Set<Map.Entry<Long, List<BillingWrtieBackArgs>>> entries_groupTid = args_groupTid.entrySet();
        for (Map.Entry<Long, List<BillingWrtieBackArgs>> entry_groupTid : entries_groupTid) {
            Long tId = entry_groupTid.getKey();
            List<BillingWrtieBackArgs> billArgs_groupTid = entry_groupTid.getValue();
            // Groups whose tid is 0 are skipped silently, with no write-back for their arguments.
            if(tId == null || tId == 0 || CollectionUtils.isEmpty(billArgs_groupTid)){
                continue;
            }

            //在相同tid的一批处理单据中，按操作类型进行分组
            Map<String, List<BillingWrtieBackArgs>> args_groupOpType = billArgs_groupTid.stream().collect(Collectors.groupingBy(BillingWrtieBackArgs::getOperateType));
            Set<Map.Entry<String, List<BillingWrtieBackArgs>>> argsEntries_groupOpType = args_groupOpType.entrySet();
            for (Map.Entry<String, List<BillingWrtieBackArgs>> argsEntry_groupOpType : argsEntries_groupOpType) {
                String operateType = argsEntry_groupOpType.getKey();
                List<BillingWrtieBackArgs> billArgs_groupOpType = argsEntry_groupOpType.getValue();

                // The first argument of the group supplies bill number, entity type, entry id and
                // seq for the whole save/delete call; only billing ids are gathered from every
                // member.
                BillingWrtieBackArgs backArgs = billArgs_groupOpType.get(0);
                //操作类型为保存或者删除时，需要保存行级别的单据关联关系
                if("save".equals(operateType) || "delete".equals(operateType)){
                    // E.g. three save arguments with billingid 11, 12 and 13 produce one relation
                    // write-back carrying [11, 12, 13].
                    List<Long> billingIds = billArgs_groupOpType.stream().map(BillingWrtieBackArgs::getBillingid).collect(Collectors.toList());
                    BillingSaveRelationArgs saveArgs = new BillingSaveRelationArgs();
                    saveArgs.settId(tId)
                            .setBillNo(backArgs.getBillno())
                            .setEntityType(backArgs.getEntityType())
                            .setOperateType(operateType)
                            .settEntryId(backArgs.gettEntryid())
                            .setSeq(backArgs.getSeq())
                            .setBillingIds(billingIds);
                    BillingSaveRelationService saveRelationService = new BillingSaveRelationService(saveArgs);
                    saveRelationService.doWriteBack();
                    // Save and delete groups never reach the write-off services below.
                    continue;
                }

                //批量处理开关
                if(ErStdConfig.getBoolean("billingpool.batch")){
                    BatchWriteOffBillingService batchWriteOffBillingService = new BatchWriteOffBillingService(args);
                    batchWriteOffBillingService.doWriteBack();
                }
                else {
                    //逐条校验并回写
                    for (BillingWrtieBackArgs writeOffArg : billArgs_groupOpType) {
                        // Each argument is checked just before its own write-back, so earlier
                        // arguments in the group have already been written back when a later one
                        // is checked.
                        writeOffArg.checkValid();
                        WriteOffBillingService billingService = new WriteOffBillingService(writeOffArg);
                        billingService.doWriteBack();
                    }
                }
            }
        }
    }

    /**
     * Unlike execWriteOff there is no empty check, grouping or operate-type branch: every argument
     * is checked and validated through WriteOffBillingService, and doWriteBack is never called.
     */
    public static void execWriteOffValidate(List<BillingWrtieBackArgs> args){
        for (BillingWrtieBackArgs writeOffArg : args) {
            writeOffArg.checkValid();
            WriteOffBillingService billingService = new WriteOffBillingService(writeOffArg);
            billingService.validate();
        }
    }

}
