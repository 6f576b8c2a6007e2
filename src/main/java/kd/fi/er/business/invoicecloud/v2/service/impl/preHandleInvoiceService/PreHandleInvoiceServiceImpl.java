/*
 * Normalizes each invoice in the shared context in place before later processing. It fills a
 * missing date, adds insurance to flight-ticket totals, defaults the balance, replaces unknown or
 * disabled type codes with key_11, and creates or repairs line items. The constructor reads the
 * proforma type set and the type models from the context's DBCache once. process runs the head
 * step before the item step for every invoice, because item creation and tax splitting depend on
 * the corrected type and totals. Every adjustment is recorded as a message in one
 * InvoiceProcessResult kept in the context's result map under this class's name.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.v2.DBCache;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.TaxPaidProofItem;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PreHandleInvoiceServiceImpl extends PreHandleInvoiceService {
    private static final Log log = LogFactory.getLog(PreHandleInvoiceServiceImpl.class);

    /**
     * 形式发票类型值
     */
    private final Set<String> proformaInvoiceType;

    /**
     * Type configurations looked up by number to read the exclude-insurance flag for flight-ticket
     * invoices.
     */
    private final List<InvoiceTypeModel> invoiceTypeModels;

    /**
     * 预处理发票数据，数据补充，默认值
     */
    @SdkDeprecated
    public PreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
        // Both fields come from the same DBCache, so the context must already hold one when this
        // object is built.
        DBCache dbCache = invoiceContext.getDbCache();
        proformaInvoiceType = dbCache.getInvoiceTypeGroup().loadProformaInvoiceTypes();
        invoiceTypeModels = dbCache.getInvoiceTypeGroup().loadInvoiceTypeModels();
    }

    /**
     * 预处理
     */
    @Override
    public void process() {
        List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();
        InvoiceProcessResult ipr = new InvoiceProcessResult();
        ipr.setServiceName(this.getClass().getName());
        // The result is put into the map before any invoice is handled, so the messages appended
        // later are reachable there through the same object.
        invoiceContext.getInvoiceResult().put(getClass().getName(), ipr);
        for (InvoiceVO invoiceVO : invoiceVOs) {
            // Captured before the head step; when it is null or empty, the item step builds items
            // itself and reads the list back from the invoice.
            List<InvoiceItemVO> invoiceItemVOs = invoiceVO.getItems();
            processInvoiceHead(invoiceVO, ipr);
            processInvoiceItem(invoiceVO, invoiceItemVOs, ipr);
        }
    }

    /**
     * 处理发票主单
     */
    private void processInvoiceHead(InvoiceVO invoiceVO, InvoiceProcessResult ipr) {
        Date invoiceDate = invoiceVO.getInvoiceDate();
        if (invoiceDate == null) {
            // 开票日期为空，默认取当前日期。
            String nullDateInfo = String.format(ResManager.loadKDString("这张发票的开票日期为空：%s，取当前日期。", "PreHandleInvoiceServiceImpl_2", "fi-er-business", new Object[0]), invoiceVO.getSerialNo());
            log.info(nullDateInfo);
            ipr.getProcessResult().add(new InvoiceProcessMessage(nullDateInfo, "info"));
            invoiceVO.setInvoiceDate(new Date());
        }

        InvoiceTypeEnum invoiceType = InvoiceTypeEnum.getByValue(invoiceVO.getInvoiceType());
        // Example: a total of 800 with a premium of 30 becomes 830, and a null total with a
        // premium of 30 becomes 30. When the type excludes insurance, the total is left as it was,
        // even if it is null.
        if (invoiceType == InvoiceTypeEnum.key_10 || invoiceType == InvoiceTypeEnum.key_28) {
            // 机票类发票，合计金额默认加上保险费（totalAmount + insuranceAmount）
            BigDecimal oldTotalAmount = ObjectUtils.defaultIfNull(invoiceVO.getTotalAmount(), BigDecimal.ZERO);
            BigDecimal insuranceAmount = ObjectUtils.defaultIfNull(invoiceVO.getInsurancePremium(), BigDecimal.ZERO);
            // 发票类型配置为不含保险费时，不加保险费
            boolean isExcludeIns = invoiceTypeModels.stream().filter(model -> model.getNumber().equals(invoiceVO.getInvoiceType())).map(InvoiceTypeModel::isExcludeIns).findFirst().orElse(false);
            if (!isExcludeIns) {
                invoiceVO.setTotalAmount(oldTotalAmount.add(insuranceAmount));
                ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("invoice[%s] flight ticket totalAmount recalculated: %s -> %s (insurance: %s)", invoiceVO.getSerialNo(), oldTotalAmount, invoiceVO.getTotalAmount(), insuranceAmount), "info"));
            }
        }

        // Runs after the insurance step, so a flight ticket's empty balance takes the total that
        // already includes the premium, for example 830. A null total leaves the balance null.
        if (invoiceVO.getOriBalanceAmount() == null || BigDecimal.ZERO.compareTo(invoiceVO.getOriBalanceAmount()) == 0) {
            // 发票余额为空或为0时，取价税合计
            invoiceVO.setOriBalanceAmount(invoiceVO.getTotalAmount());
            ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("invoice[%s] balance is zero, set to totalAmount: %s", invoiceVO.getSerialNo(), invoiceVO.getTotalAmount()), "info"));
        }

        // A blank code is replaced before the lookup, so key_11 itself must also pass the
        // existence and enable check.
        String rawInvoiceType = StringUtils.defaultIfBlank(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_11.getValue());
        // 验证类型是否存在且已启用，否则归为 key_11 类型
        QFilter numberQf = new QFilter("number", "=", rawInvoiceType);
        QFilter enableQf = new QFilter("enable", "=", '1');
        // One query per invoice; a row matches only when its number equals the code and its enable
        // flag is '1'.
        DynamicObjectCollection typeArr = QueryServiceHelper.query("er_invoicetype", "id", new QFilter[]{numberQf, enableQf});
        if (typeArr == null || typeArr.size() == 0) {
            String notExistInfo = String.format(ResManager.loadKDString("编码为“%s”的发票类型不存在或未启用，请及时联系发票云更新发票枚举类型或在苍穹发票类型（发票云）基础资料中增加。", "PreHandleInvoiceServiceImpl_1", "fi-er-business", new Object[0]), rawInvoiceType);
            log.info(notExistInfo);
            ipr.getProcessResult().add(new InvoiceProcessMessage(notExistInfo, "info"));
            rawInvoiceType = InvoiceTypeEnum.key_11.getValue();
        }
        // Written back even when unchanged, so a blank code is stored as key_11 and later checks
        // in both steps see the corrected code.
        invoiceVO.setInvoiceType(rawInvoiceType);

        // 处理完税凭证类型专有逻辑
        if (StringUtils.equals(rawInvoiceType, InvoiceTypeEnum.key_19.getValue())) {
            // 完税凭证类型发票，采用完税凭证号码作为发票号
            invoiceVO.setInvoiceNo(invoiceVO.getTaxPaidProofNo());
            // If the invoice has no proof number, invoiceNo becomes null here.
            ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("invoice[%s] tax paid proof, invoiceNo set to taxPaidProofNo: %s", invoiceVO.getSerialNo(), invoiceVO.getTaxPaidProofNo()), "info"));
        }

        // Uses the corrected type code, so a code that was replaced by key_11 is tested as key_11.
        if (proformaInvoiceType.contains(invoiceVO.getInvoiceType())) {
            Long currencyId = invoiceVO.getCurrencyId();
            if (currencyId == null) {
                invoiceVO.setCurrencyId(0L);
                ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("invoice[%s] proforma invoice currencyId is null, set to 0", invoiceVO.getSerialNo()), "info"));
            }
        }
    }

    /**
     * 处理发票明细
     */
    private void processInvoiceItem(InvoiceVO invoiceVO, List<InvoiceItemVO> invoiceItemVOs, InvoiceProcessResult ipr) {
        // Uses the same blank fallback as the head step, so both steps compare against the same
        // code.
        String rawInvoiceType = StringUtils.defaultIfBlank(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_11.getValue());
        if (CollectionUtils.isEmpty(invoiceItemVOs)) {
            /*
             * 发票明细为空时自动新增
             */
            // 若为完税凭证发票且存在完税凭证项目明细，则将明细内容写入发票项目明细
            if (Objects.equals(rawInvoiceType, InvoiceTypeEnum.key_19.getValue()) && CollectionUtils.isNotEmpty(invoiceVO.getTaxPaidProofItems())) {
                // One item is created per proof item. Each starts with the head-derived split from
                // createInvoiceItem, and then its name, period, tax type, paid amount and its own
                // amount are overwritten. Example: two proof items paying 30 and 70 under a head
                // total of 100 and no tax give items of 30 and 70.
                for (TaxPaidProofItem taxPaidProofItem : invoiceVO.getTaxPaidProofItems()) {
                    createInvoiceItem(invoiceVO);
                    // Read again because createInvoiceItem may have installed a new list; the last
                    // element is the item just added.
                    invoiceItemVOs = invoiceVO.getItems();
                    InvoiceItemVO invoiceItemVO = invoiceItemVOs.get(invoiceItemVOs.size() - 1);
                    invoiceItemVO.setGoodsName(taxPaidProofItem.getName());
                    invoiceItemVO.setTaxPeriod(taxPaidProofItem.getTaxPeriod());
                    invoiceItemVO.setTaxType(taxPaidProofItem.getTaxType());
                    invoiceItemVO.setActualPaidAmount(taxPaidProofItem.getActualPaidAmount());
                    invoiceItemVO.setUnitPrice(taxPaidProofItem.getActualPaidAmount());
                    invoiceItemVO.setDetailAmount(taxPaidProofItem.getActualPaidAmount());
                    ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("invoice[%s] tax paid proof item: name=%s, taxPeriod=%s, taxType=%s, amount=%s", invoiceVO.getSerialNo(), taxPaidProofItem.getName(), taxPaidProofItem.getTaxPeriod(), taxPaidProofItem.getTaxType(), taxPaidProofItem.getActualPaidAmount()), "info"));
                }
                ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("invoice[%s] tax paid proof, created %d items from taxPaidProofItems", invoiceVO.getSerialNo(), invoiceVO.getTaxPaidProofItems().size()), "info"));
            } else {
                createInvoiceItem(invoiceVO);
                invoiceItemVOs = invoiceVO.getItems();
                ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("invoice[%s] no items, auto created 1 item", invoiceVO.getSerialNo()), "info"));
            }
        }

        // The amount repair runs first because it can copy the head tax rate onto the first item,
        // which the rate step then leaves alone.
        processWhenDetailAmountIsZero(invoiceVO, invoiceItemVOs, ipr);
        processWhenDetailTaxRateIsNull(invoiceVO, invoiceItemVOs, ipr);

    }

    /**
     * 处理发票明细金额为0，【发票抬头、发票明细】合计金额 != 主单价税合计
     */
    private void processWhenDetailAmountIsZero(InvoiceVO invoiceVO, List<InvoiceItemVO> invoiceItemVOs, InvoiceProcessResult ipr) {

        BigDecimal totalAmount = invoiceVO.getTotalAmount();
        // Each item adds its detail amount and its tax, with nulls counted as zero. Example: items
        // (100, 13) and (50, 6.5) sum to 169.5. An empty list sums to zero.
        BigDecimal invoiceItemTotalAmount = invoiceItemVOs.stream().map(invoiceItemVO1 -> ObjectUtils.defaultIfNull(invoiceItemVO1.getDetailAmount(), BigDecimal.ZERO)
                .add(ObjectUtils.defaultIfNull(invoiceItemVO1.getTaxAmount(), BigDecimal.ZERO))).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        boolean allZero = invoiceItemVOs.stream().allMatch(invoiceItem -> invoiceItem.getDetailAmount() == null || BigDecimal.ZERO.compareTo(invoiceItem.getDetailAmount()) == 0);
        boolean invoiceItemEqual = true;
        // Any nonzero difference counts and there is no tolerance. compareTo ignores scale, so
        // 100.0 and 100.00 are treated as equal.
        if (invoiceItemTotalAmount.subtract(ObjectUtils.defaultIfNull(totalAmount, BigDecimal.ZERO)).abs().compareTo(BigDecimal.ZERO) > 0) {
            invoiceItemEqual = false;
            ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("invoice[%s] item totalAmount(%s) != invoice totalAmount(%s)", invoiceVO.getSerialNo(), invoiceItemTotalAmount, totalAmount), "warn"));
        }
        // Only the first item is filled and the other items keep their values. The list is never
        // empty here, because processInvoiceItem adds an item when none exist.
        if (allZero && totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) != 0) {
            InvoiceItemVO invoiceItemVO = invoiceItemVOs.get(0);
            invoiceItemVO.setTaxRate(invoiceVO.getTaxRate());
            BigDecimal taxAmount = BigDecimal.ZERO;
            // Example: a total of 113 with a head tax of 13 gives detail 100 and tax 13. If that
            // tax is zero and the total tax is 13, the result is the same. If both are zero or
            // null, the result is detail 113 and tax 0.
            if (invoiceVO.getTaxAmount() != null && BigDecimal.ZERO.compareTo(invoiceVO.getTaxAmount()) != 0) {
                // 优先取税额，其次取总税额
                taxAmount = invoiceVO.getTaxAmount();
            } else if (invoiceVO.getTotalTaxAmount() != null && BigDecimal.ZERO.compareTo(invoiceVO.getTotalTaxAmount()) != 0) {
                taxAmount = invoiceVO.getTotalTaxAmount();
            }
            invoiceItemVO.setTaxAmount(taxAmount);
            invoiceItemVO.setDetailAmount(totalAmount.subtract(taxAmount));
            // The flag is reset to true without summing the items again.
            invoiceItemEqual = true;
            ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("invoice[%s] all items amount=0, filled from head: excludeTax=%s, tax=%s", invoiceVO.getSerialNo(), totalAmount.subtract(taxAmount), taxAmount), "info"));
        }
        // Stored as false only when the sums differ and the all-zero repair did not apply.
        invoiceVO.setInvoiceItemEqual(invoiceItemEqual);
    }

    /**
     * 创建发票明细
     */
    private void createInvoiceItem(InvoiceVO invoiceVO) {
        InvoiceItemVO invoiceItemVO = new InvoiceItemVO();
        BigDecimal totalAmount = invoiceVO.getTotalAmount();
        BigDecimal taxAmount = BigDecimal.ZERO;
        // Proforma types take the total tax field. key_21, compared case-insensitively, keeps tax
        // at zero so the whole total goes to the detail amount. All other types take the tax
        // field. A null field leaves tax at zero. Example: a total of 106 with tax 6 gives a unit
        // price and detail amount of 100 with quantity 1.
        if (proformaInvoiceType.contains(invoiceVO.getInvoiceType())) {
            // 形式发票取默认总税额字段
            if (invoiceVO.getTotalTaxAmount() != null) {
                taxAmount = invoiceVO.getTotalTaxAmount();
            }
        } else if (!InvoiceTypeEnum.key_21.getValue().equalsIgnoreCase(invoiceVO.getInvoiceType()) &&
                invoiceVO.getTaxAmount() != null) {
            // key_21 类型不扣减税额，其余类型取税额字段
            taxAmount = invoiceVO.getTaxAmount();
        }
        BigDecimal excludedTaxAmount = ObjectUtils.defaultIfNull(totalAmount, BigDecimal.ZERO).subtract(taxAmount);
        invoiceItemVO.setTaxRate(invoiceVO.getTaxRate());
        invoiceItemVO.setUnitPrice(excludedTaxAmount);
        invoiceItemVO.setDetailAmount(excludedTaxAmount);
        invoiceItemVO.setTaxAmount(taxAmount);
        invoiceItemVO.setUnit("");
        invoiceItemVO.setSpecModel("");
        // The goods code carries the invoice type code, while name, unit and spec are blank
        // strings.
        invoiceItemVO.setGoodsCode(invoiceVO.getInvoiceType());
        invoiceItemVO.setGoodsName("");
        invoiceItemVO.setNum(BigDecimal.ONE);
        List<InvoiceItemVO> items = invoiceVO.getItems();
        // A new list is created only when none exists; otherwise the item is appended to the
        // invoice's existing list.
        if (items == null) {
            items = new ArrayList<>(1);
            invoiceVO.setItems(items);
        }
        items.add(invoiceItemVO);
        log.info("【发票云】PreHandleInvoiceServiceImpl createInvoiceItem:" + JSON.toJSONString(invoiceItemVO));
    }

    private void processWhenDetailTaxRateIsNull(InvoiceVO invoiceVO, List<InvoiceItemVO> invoiceItemVOs, InvoiceProcessResult ipr) {
        for (InvoiceItemVO invoiceItemVO : invoiceItemVOs) {
            BigDecimal taxRate = invoiceItemVO.getTaxRate();
            BigDecimal taxAmount = invoiceItemVO.getTaxAmount();
            // Only items that have a nonzero tax but a zero or missing rate are filled in.
            if ((taxRate == null || BigDecimal.ZERO.compareTo(taxRate) == 0) && (taxAmount != null && BigDecimal.ZERO.compareTo(taxAmount) != 0)) {
                // 税率为空 && 税额不为0
                String taxRate1 = formatDecimalStr(invoiceVO.getTaxRate1());
                String taxRate2 = formatDecimalStr(invoiceVO.getTaxRate2());
                String taxRate3 = formatDecimalStr(invoiceVO.getTaxRate3());
                String taxRate4 = formatDecimalStr(invoiceVO.getTaxRate4());
                String taxRate5 = formatDecimalStr(invoiceVO.getTaxRate5());
                // The five head rates are normalized to percent strings, so "13%" and "0.13"
                // become the same entry. A set then keeps only distinct values.
                Set<String> taxRateSet = Sets.newHashSet(taxRate1, taxRate2, taxRate3, taxRate4, taxRate5);
                taxRateSet.remove("");
                taxRateSet.remove(null);
                // A rate is applied only when exactly one distinct head rate remains. Example:
                // {"13", "13", null, "", ""} leaves {"13"}, which gives 0.13. Two different rates,
                // or none, leave the item unchanged.
                if (taxRateSet.size() == 1) {
                    String next = taxRateSet.iterator().next();
                    // Dividing by 100 always ends in a finite decimal, so this division without a
                    // rounding mode cannot throw.
                    BigDecimal newTaxRate = new BigDecimal(next).divide(new BigDecimal(100));
                    invoiceItemVO.setTaxRate(newTaxRate);
                    ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("invoice[%s] item taxRate is null, set from head taxRate: %s", invoiceVO.getSerialNo(), newTaxRate), "info"));
                }
            }
        }
    }

    /**
     * 将税率字符串转为百分数形式的数字字符串（"13%" 与 "0.13" 均得到 "13"）
     */
    private String formatDecimalStr(String taxRateStr) {
        // Null and empty values are returned unchanged, and the caller then drops them from its
        // set.
        if (StringUtils.isEmpty(taxRateStr)) {
            return taxRateStr;
        }
        String formatStr = taxRateStr;
        BigDecimal taxRate = BigDecimal.ZERO;
        if (StringUtils.isNotEmpty(formatStr)) {
            // With a percent sign the value is already a percentage, so every '%' is removed and
            // the number is kept. Example: "13.00%" gives "13".
            if (formatStr.endsWith("%")) {
                formatStr = formatStr.replace("%", "");
                return new BigDecimal(formatStr).stripTrailingZeros().toPlainString();
            } else {
                // Without a percent sign the value is read as a fraction and later multiplied by
                // 100. Text that cannot be parsed becomes zero and yields "0", which the caller
                // counts as a real rate.
                try {
                    taxRate = new BigDecimal(formatStr);
                } catch (Exception exception) {
                    taxRate = BigDecimal.ZERO;
                }
            }
        }
        // stripTrailingZeros makes 0.130 and 0.13 both produce "13". toPlainString keeps a value
        // such as 10 from printing as "1E+1", so equal rates give identical strings.
        String taxRatePlainStr = taxRate.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
        return taxRatePlainStr;
    }

}
