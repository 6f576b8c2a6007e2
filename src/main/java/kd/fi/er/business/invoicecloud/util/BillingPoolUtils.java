/*
 * Generates, audits and converts billing pool records (er_billingpool).
 */
package kd.fi.er.business.invoicecloud.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.common.model.invoice.pool.PoolAmountModel;
import kd.fi.er.common.model.invoice.pool.PoolExpenseModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolOtherModel;
import kd.fi.er.common.model.invoice.pool.PoolRelationModel;
import kd.fi.er.common.model.invoice.pool.PoolSellerPurchaserModel;
import kd.fi.er.common.model.invoice.pool.PoolTravelModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 票据池单据（er_billingpool）的生成、审核与转换
 */
public class BillingPoolUtils {

    /**
     * Records failures: creation errors in createPoolDynamicObsDetail with their stack trace, and
     * failed audits as a warning only.
     */
    private static final Log log = LogFactory.getLog(BillingPoolUtils.class);

    /**
     * Entity number passed both to newDynamicObject and to every executeOperate call, so new
     * objects and operations always target the same bill.
     */
    private static final String POOL = "er_billingpool";

    /**
     * 按生成模型逐张创建票据池单据并执行指定操作（如 submit），每张单据单独成败
     */
    public static List<InvoiceToPoolResultDTO.PoolInfoDTO> createPoolDynamicObsDetail(List<PoolGenerateModel> models, String operate) {
        // A null model list gives an empty list rather than null, so callers can always iterate
        // the result.
        List<InvoiceToPoolResultDTO.PoolInfoDTO> results = new ArrayList<>(models == null ? 0 : models.size());
        if (models == null) {
            return results;
        }
        for (PoolGenerateModel model : models) {
            // The result is added before the try block, so each model gets exactly one entry, in
            // input order, even when building or the operation throws; index i of the result
            // belongs to model i.
            InvoiceToPoolResultDTO.PoolInfoDTO info = new InvoiceToPoolResultDTO.PoolInfoDTO();
            results.add(info);
            try {
                DynamicObject pool = buildPool(model);
                // The serial number is copied before the operation runs, so a failed entry can
                // still be matched back to its invoice by serial number; it is null when the model
                // has no head.
                info.setSerialNo(pool.getString("serialno"));
                // Each pool gets its own executeOperate call, so one pool failing validation does
                // not stop the others; the option sets the ishasright and skipCheckDataPermission
                // variables to "true".
                OperationResult result = OperationServiceHelper.executeOperate(operate, POOL, new DynamicObject[]{pool}, skipCheckOption());
                if (result.isSuccess()) {
                    info.setSuccess(Boolean.TRUE);
                    // The id is the one generated in buildPool, and billno is "BP" plus that id
                    // unless extMap replaced it.
                    info.setPoolId(pool.getLong("id"));
                    info.setBillNo(pool.getString("billno"));
                } else {
                    info.setSuccess(Boolean.FALSE);
                    info.setErrorMsg(errorMessage(result));
                }
            } catch (RuntimeException e) {
                log.error("createPoolDynamicObsDetail failed", e);
                info.setSuccess(Boolean.FALSE);
                info.setErrorMsg(e.getMessage());
            }
        }
        return results;
    }

    /**
     * 审核票据池单据，失败只记录日志
     */
    public static void auditBillingPools(List<Long> poolIds) {
        // A null or empty list returns before any operation is called.
        if (poolIds == null || poolIds.isEmpty()) {
            return;
        }
        // All ids are audited in one call, and a failure is only logged, so callers get no signal
        // and cannot tell which ids failed.
        OperationResult result = OperationServiceHelper.executeOperate("audit", POOL, poolIds.toArray(), skipCheckOption());
        if (!result.isSuccess()) {
            log.warn("audit billing pools failed: {}", errorMessage(result));
        }
    }

    /**
     * 票据池单据转换为发票数据 {"invoiceData": [发票]}，发票的属性名与发票云返回一致（InvoiceVO）
     */
    public static JSONObject billingPoolConvertToJson(DynamicObject[] pools) {
        JSONArray invoices = new JSONArray();
        // Null input yields {"invoiceData": []} rather than a missing key.
        if (pools != null) {
            for (DynamicObject pool : pools) {
                invoices.add(toInvoice(pool));
            }
        }
        JSONObject data = new JSONObject();
        data.put("invoiceData", invoices);
        return data;
    }

    /**
     * 由票据池单据导入的发票分录按发票流水号记下该单据的 id（billingpoolid）
     */
    public static void setInvoiceEntryBillingPoolIds(IDataModel model, DynamicObject[] pools) {
        // Every row whose serialno equals a pool's serialno gets that pool's id as a string, so
        // duplicate rows all get it. When two pools share a serial number, the later pool in the
        // array wins. StringUtils.equals treats two nulls as equal, so a pool without a serial
        // number matches rows without one.
        DynamicObjectCollection rows = model.getEntryEntity("invoiceentry");
        for (DynamicObject pool : pools) {
            for (int i = 0; i < rows.size(); i++) {
                if (StringUtils.equals(pool.getString("serialno"), rows.get(i).getString("serialno"))) {
                    model.setValue("billingpoolid", pool.getString("id"), i);
                }
            }
        }
    }

    /**
     * Builds one invoice JSON object from a pool object, read back under the property names that
     * billingPoolConvertToJson returns. Reference fields are flattened: the invoice type becomes
     * its number, and the currency becomes a primary key.
     */
    private static JSONObject toInvoice(DynamicObject pool) {
        JSONObject invoice = new JSONObject();
        invoice.put("serialNo", pool.getString("serialno"));
        DynamicObject invoiceType = pool.getDynamicObject("invoicetype");
        invoice.put("invoiceType", invoiceType == null ? null : invoiceType.getString("number"));
        invoice.put("invoiceNo", pool.getString("invoiceno"));
        invoice.put("invoiceCode", pool.getString("invoicecode"));
        invoice.put("invoiceDate", pool.getDate("invoicedate"));
        Object currency = pool.get("invoicecurrency");
        // The currency field may hold a loaded object, giving its primary key, or a raw value,
        // which is passed through unchanged.
        invoice.put("currencyId", currency instanceof DynamicObject ? ((DynamicObject) currency).getPkValue() : currency);
        invoice.put("totalAmount", pool.getBigDecimal("totalamount"));
        invoice.put("invoiceAmount", pool.getBigDecimal("invoicenotaxamount"));
        invoice.put("taxAmount", pool.getBigDecimal("taxamount_invoice"));
        // taxAmount and totalTaxAmount are both read from taxamount_invoice, so they always carry
        // the same value.
        invoice.put("totalTaxAmount", pool.getBigDecimal("taxamount_invoice"));
        invoice.put("oriBalanceAmount", pool.getBigDecimal("oribalanceamount"));
        invoice.put("otherTotalTaxAmount", pool.getBigDecimal("othertotaltaxamount"));
        invoice.put("airportConstructionFee", pool.getBigDecimal("airconstfee"));
        invoice.put("insurancePremium", pool.getBigDecimal("insurancepremium"));
        invoice.put("buyerName", pool.getString("buyerorgname"));
        invoice.put("buyerTaxNo", pool.getString("buyertaxno"));
        invoice.put("salerName", pool.getString("makeoutcompname"));
        invoice.put("passengerName", pool.getString("passengername"));
        invoice.put("seatGrade", pool.getString("seatgrade"));
        invoice.put("remark", pool.getString("remark_invoice"));
        invoice.put("validateMessage", pool.getString("validatemessage"));
        JSONArray items = new JSONArray();
        DynamicObjectCollection entries = pool.getDynamicObjectCollection("expenseentryentity");
        // A pool without expense rows still gets an empty items array.
        if (entries != null) {
            for (DynamicObject entry : entries) {
                JSONObject item = new JSONObject();
                item.put("goodsCode", entry.getString("goodscode"));
                item.put("goodsName", entry.getString("goodsname"));
                item.put("specModel", entry.getString("specmodel"));
                DynamicObject unit = entry.getDynamicObject("unit");
                // Unit is output by name, not id; a missing unit gives null.
                item.put("unit", unit == null ? null : unit.getString("name"));
                item.put("num", entry.getBigDecimal("num"));
                item.put("unitPrice", entry.getBigDecimal("unitprice"));
                item.put("detailAmount", entry.getBigDecimal("excludeamount"));
                item.put("taxRate", entry.getBigDecimal("invoiceitemtaxrate"));
                item.put("taxAmount", entry.getBigDecimal("invoiceitemtaxamount"));
                items.add(item);
            }
        }
        invoice.put("items", items);
        return invoice;
    }

    /**
     * Builds an unsaved er_billingpool object from the generation model. Each section (head,
     * seller/purchaser, travel, amount, expenses, other, relations) is applied only when present,
     * and absent sections leave the new object's defaults. The id is generated up front from
     * t_er_billingpool, so it is known before any operation runs, and billstatus starts as "A".
     */
    private static DynamicObject buildPool(PoolGenerateModel model) {
        DynamicObject pool = BusinessDataServiceHelper.newDynamicObject(POOL);
        long id = DB.genLongId("t_er_billingpool");
        pool.set("id", id);
        pool.set("billstatus", "A");
        PoolHeadModel head = model.getPoolHeadModel();
        if (head != null) {
            fillHead(pool, head);
        }
        // fillHead sets no billno, so this fallback normally applies: id 1234 gives "BP1234". An
        // extMap entry named billno, applied last, would still overwrite it.
        if (StringUtils.isBlank(pool.getString("billno"))) {
            pool.set("billno", "BP" + id);
        }
        PoolSellerPurchaserModel sp = model.getPoolSellerPurchaserModel();
        if (sp != null) {
            // Buyer and seller organisations go through setRef, so a null or zero id leaves the
            // field empty while the name and tax number are still written.
            setRef(pool, "buyerorg", "bos_org", sp.getBuyerOrgId());
            pool.set("buyerorgname", sp.getBuyerOrgName());
            pool.set("buyertaxno", sp.getBuyerTaxNo());
            setRef(pool, "sellerorg", "bos_org", sp.getSellerOrgId());
            pool.set("makeoutcompname", sp.getMakeOutCompName());
            pool.set("salertaxno_h", sp.getSalerTaxNo_h());
        }
        PoolTravelModel travel = model.getPoolTravelModel();
        if (travel != null) {
            pool.set("passengername", travel.getPassengerName());
            pool.set("customeridnumber", travel.getCustomerIdNumber());
            pool.set("flighttrainnums", travel.getFlightTrainNums());
            pool.set("seatgrade", travel.getSeatGrade());
            pool.set("invoicefromcity", travel.getInvoiceFromCity());
            pool.set("invoicetocity", travel.getInvoiceToCity());
            pool.set("istartprovince", travel.getiStartProvince());
            pool.set("istartcity", travel.getiStartCity());
            pool.set("idestprovince", travel.getiDestProvince());
            pool.set("idestcity", travel.getiDestCity());
            pool.set("timegeton", travel.getTimeGetOn());
            pool.set("timegetoff", travel.getTimeGetOff());
        }
        PoolAmountModel amount = model.getPoolAmountModel();
        if (amount != null) {
            pool.set("totalamount", amount.getTotalAmount());
            pool.set("invoicenotaxamount", amount.getInvoiceNoTaxAmount());
            pool.set("taxamount_invoice", amount.getTaxAmount_invoice());
            pool.set("alltaxrate", amount.getAllTaxRate());
            pool.set("taxdetails", amount.getTaxDetails());
            pool.set("gathertotalamount", amount.getGatherTotalAmount());
            pool.set("gathertaxamount", amount.getGatherTaxAmount());
            pool.set("othertotaltaxamount", amount.getOtherTotalTaxAmount());
            pool.set("airconstfee", amount.getAirConstFee());
            pool.set("insurancepremium", amount.getInsurancePremium());
            pool.set("withholdingtaxamount", amount.getWithholdingTaxAmount());
            pool.set("withholdingtaxrate", amount.getWithholdingTaxrate());
            pool.set("curwithholdingtaxamount", amount.getCurWithholdingTaxAmount());
            pool.set("offsetamount", amount.getOffsetAmount());
            pool.set("inoutamount", amount.getInOutAmount());
        }
        List<PoolExpenseModel> expenses = model.getPoolExpenseModels();
        if (expenses != null) {
            DynamicObjectCollection entries = pool.getDynamicObjectCollection("expenseentryentity");
            for (PoolExpenseModel expense : expenses) {
                // One expense entry row is added per expense model, in list order.
                DynamicObject entry = entries.addNew();
                entry.set("goodscode", expense.getGoodsCode());
                entry.set("goodsname", expense.getGoodsName());
                entry.set("specmodel", expense.getSpecModel());
                setRef(entry, "unit", "bd_measureunits", expense.getUnitId());
                entry.set("num", expense.getNum());
                entry.set("unitprice", expense.getUnitPrice());
                entry.set("entryamount", expense.getEntryAmount());
                entry.set("excludeamount", expense.getExcludeAmount());
                entry.set("invoiceitemtaxrate", expense.getInvoiceItemTaxRate());
                setRef(entry, "invoiceitembasetaxrate", "bd_taxrate", expense.getInvoiceItemBaseTaxRateId());
                entry.set("invoiceitemtaxamount", expense.getInvoiceItemTaxAmount());
                // Boolean.TRUE.equals turns a null flag into false, so these checkboxes never
                // receive null.
                entry.set("invoiceitemoffset", Boolean.TRUE.equals(expense.getInvoiceItemOffset()));
                entry.set("invoicecloudoffset", Boolean.TRUE.equals(expense.getInvoiceCloudOffset()));
                entry.set("reimdate", expense.getReimDate());
            }
        }
        PoolOtherModel other = model.getPoolOtherModel();
        if (other != null) {
            pool.set("remark_invoice", other.getRemark_invoice());
            pool.set("ie_validatest", other.getIe_validaTest());
            pool.set("validatemessage", other.getValidateMessage());
            pool.set("invoiceischange", other.isInvoiceIsChange());
            pool.set("nodeductionreason", other.getNodeductionreason());
            pool.set("reasonfortransferout", other.getReasonForTransferOut());
            pool.set("sequencenum", other.getSequenceNum());
            pool.set("sequencenuminfo", other.getSequenceNumInfo());
        }
        List<PoolRelationModel> relations = model.getPoolRelationModels();
        if (relations != null) {
            DynamicObjectCollection voucherEntity = pool.getDynamicObjectCollection("voucherentity");
            for (PoolRelationModel relation : relations) {
                DynamicObject row = voucherEntity.addNew();
                // A blank relBillId becomes 0L, and "123" becomes 123L. A non-numeric value throws
                // NumberFormatException, which fails only this model in
                // createPoolDynamicObsDetail.
                row.set("relbillid", StringUtils.isBlank(relation.getRelBillId()) ? 0L : Long.valueOf(relation.getRelBillId()));
                row.set("relentryid", relation.getRelEntryId());
                row.set("entityid", relation.getEntityId());
                row.set("relbills", relation.getRelbills());
            }
        }
        // extMap is applied last, so any key here overrides the same field set above, including id
        // or billno. Entries with blank keys are skipped.
        Map<String, Object> extMap = model.getExtMap();
        if (extMap != null) {
            extMap.forEach((key, value) -> {
                if (StringUtils.isNotBlank(key)) {
                    pool.set(key, value);
                }
            });
        }
        return pool;
    }

    /**
     * Copies the head model onto the pool header. Reference fields go through setRef, so zero or
     * null ids are skipped rather than cleared.
     */
    private static void fillHead(DynamicObject pool, PoolHeadModel head) {
        pool.set("serialno", head.getSerialNo());
        pool.set("invoiceno", head.getInvoiceNo());
        pool.set("invoicecode", head.getInvoiceCode());
        pool.set("invoicedate", head.getInvoiceDate());
        setRef(pool, "invoicetype", "er_invoicetype", head.getInvoiceTypeId());
        pool.set("invoicefrom", head.getInvoiceFrom());
        pool.set("invoicestatus", head.getInvoiceStatus());
        pool.set("isred", head.getIsRed());
        pool.set("specialtypemark", head.getSpecialTypeMark());
        setRef(pool, "invoicecurrency", "bd_currency", head.getInvoiceCurrencyId());
        setRef(pool, "currency", "bd_currency", head.getCurrencyId());
        setRef(pool, "applier", "bos_user", head.getApplierId());
        setRef(pool, "gather", "bos_user", head.getGatherId());
        setRef(pool, "company", "bos_org", head.getCompanyId());
        setRef(pool, "costcompany", "bos_org", head.getCostCompanyId());
        setRef(pool, "costdept", "bos_org", head.getCostDeptId());
        setRef(pool, "org", "bos_org", head.getOrgId());
        setRef(pool, "validateorg", "bos_org", head.getValidateOrgId());
        setRef(pool, "billpooltype", "er_bd_billingpool_type", head.getBillPoolTypeId());
        setRef(pool, "billtype", "bos_billtype", head.getBillTypeId());
        setRef(pool, "bizitem", "er_standard_type", head.getBizItemId());
        setRef(pool, "projecttype", "er_projecttype", head.getProjectTypeId());
        setRef(pool, "country", "bd_country", head.getCountryId());
        pool.set("countrystr", head.getCountryStr());
        List<Long> owners = head.getProjectower();
        // A row is added before setRef runs, so a null or zero owner id still leaves an empty
        // projectower row.
        if (owners != null && !owners.isEmpty()) {
            DynamicObjectCollection rows = pool.getDynamicObjectCollection("projectower");
            for (Long owner : owners) {
                DynamicObject row = rows.addNew();
                setRef(row, "fbasedataid", "bos_user", owner);
            }
        }
        pool.set("billcreatetime", head.getBillCreateTime());
        pool.set("expirypaydate", head.getExpiryPayDate());
        pool.set("expectedreimbursedate", head.getExpectedReimburseDate());
        pool.set("reimdate", head.getReimDate());
        pool.set("monthnum", head.getMonthNum());
        pool.set("reimbursetype", head.getReimburseType());
        pool.set("isexpensesync", head.isExpenseSync());
        pool.set("ismutilreimburse", head.isMutilReimburse());
        pool.set("offsetexpense", head.isOffsetExpense());
        pool.set("offset_invoice", head.isOffset_invoice());
        pool.set("oribalanceamount", head.getOriBalanceAmount());
        pool.set("oriusedamount", head.getOriUsedAmount());
        pool.set("relbill", head.getRelBill());
        pool.set("relbilltype", head.getRelBillType());
        pool.set("relatedapplyno", head.getRelatedApplyNo());
        pool.set("relatedapplytype", head.getRelatedApplyType());
        pool.set("alipayno", head.getAlipayNo());
    }

    /**
     * 引用字段：能加载到资料时放资料对象，否则只放主键
     */
    private static void setRef(DynamicObject obj, String field, String entity, Long id) {
        // A null or zero id leaves the field as it was, so a reference is never set to an empty
        // record.
        if (id == null || id == 0L) {
            return;
        }
        // When the record cannot be loaded, only the key is stored, under the field name plus
        // "_id": for field "company" and id 42, company_id is set to 42.
        DynamicObject ref = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        if (ref != null) {
            obj.set(field, ref);
        } else {
            obj.set(field + "_id", id);
        }
    }

    private static OperateOption skipCheckOption() {
        // A fresh option is built for every call, so the variables set on it are not shared
        // between operations.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        return option;
    }

    private static String errorMessage(OperationResult result) {
        Collection<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        // All error and validation messages are joined with ";", for example "a;b". When there are
        // none, or they join to an empty string, the operation's general message is returned
        // instead.
        String msg = infos == null ? "" : infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining(";"));
        return StringUtils.isEmpty(msg) ? result.getMessage() : msg;
    }

    private BillingPoolUtils() {
    }
}
