/*
 * Sends bill images to the invoice cloud and collects the serial numbers it returns. The current
 * methods first get a user key from APIHelper, using the cost-bearing company, a bill key and the
 * bill number, and then upload each download link with that key. The deprecated variants instead
 * send one recognition request per URL, carrying the company's paired tax numbers and names, and
 * keep the serial number of each passing result. Failures are mostly logged, and the methods
 * return whatever they collected.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public class ImageUtils {
    private static Log log = LogFactory.getLog(ImageUtils.class);

    public static String pushInvoiceCloud(DynamicObject bill, Long costcompany, Long reimbursebillPK) throws InvoiceCloudException {
        // A null or zero company id is logged against the order number and yields an empty string
        // without calling the cloud.
        if (null == costcompany || 0L == costcompany) {
            log.info("订单：{}影像信息推送发票云订单关联的差旅报销单费用承担公司为空。", bill.getString("ordernum"));
            return "";
        } else {
            // The bill key joins the trip reimbursement prefix with the primary key, so 1001 gives
            // er_tripreimbursebill_1001. The user key is requested with it, and uploadImage needs
            // that user key. An InvoiceCloudException from either call is not caught here and
            // reaches the caller.
            String bxd_key = "er_tripreimbursebill_" + reimbursebillPK;
            String billno = bill.getString("reimbursenum");
            String downloadlink = bill.getString("downloadlink");
            String userKey = APIHelper.getCommonUserKey(costcompany, bxd_key, billno);
            String serialNo = APIHelper.uploadImage(downloadlink, userKey);
            return serialNo;
        }

    }

    /**
     * 从电子发票云获取影像数据
     *
     * @param urls 影像url
     * @param costCompany 费用承担公司
     * @param bxdKey 报销key
     * @param billNo 单据编号
     * @return 电子发票影像数据
     */
    public static Set<String> fetchInvoiceData (Set<String> urls, Long costCompany, String bxdKey, String billNo) {
        // The result is a set sized to the URL count, so identical serial numbers returned for
        // different URLs are kept once.
        Set<String> result = Sets.newHashSetWithExpectedSize(urls.size());
        // One user key serves every URL. Any exception stops the loop and is logged, and the
        // serial numbers already gathered are still returned, so the result may hold fewer entries
        // than urls.
        try {
            String userKey = APIHelper.getCommonUserKey(costCompany, bxdKey, billNo);
            for (String url : urls) {
                result.add(APIHelper.uploadImage(url, userKey));
            }
        } catch (InvoiceCloudException e) {
            log.error("【发票云】" + e);
        } catch (Exception e) {
            log.error(e);
        }
        return result;
    }

    // 星瀚接口能力（弃用）
    @Deprecated
    public static Set<String> fetchXhInvoiceData (Set<String> urls, Long costCompany) {


        // The config check here runs inside the loop and inside the try block. A missing config
        // throws a KDBizException that the catch below passes on to the caller.
        Set<String> result = Sets.newHashSetWithExpectedSize(urls.size());
        try {
            for (String url : urls) {
                // 根据url获取附件类型（暂区分pdf和其他）
                String fileType = TripInvoiceUtils.getFileType(url);
                // 获取当前组织开通发票云的主体名称
                InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompany);
                if (config == null) {
                    throw new KDBizException(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "InvoiceService_0", "fi-er-business"));
                }
                String taxRegnum = config.getTaxRegnum();
                String companyName = config.getFirmname();
                // taxRegnum and firmname each hold several entries joined by '=', which are split
                // apart and then paired by position.
                List<String> taxNoList = Arrays.stream(taxRegnum.split("="))
                        .collect(Collectors.toList());
                List<String> companyNameList = Arrays.stream(companyName.split("="))
                        .collect(Collectors.toList());

                // Only as many pairs as the shorter list are built. For example, tax numbers "A=B"
                // with names "X" give one entry {taxNo A, name X}, and B is dropped.
                int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
                List<Map<String, Object>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
                for (int i = 0; i < companyInfoCount; i++) {
                    Map<String, Object> companyInfo = new HashMap<>(2);
                    companyInfo.put("taxNo", taxNoList.get(i));
                    companyInfo.put("name", companyNameList.get(i));
                    companyInfos.add(companyInfo);
                }

                Map<String, Object> param = new HashMap<>(3);
                param.put("fileDownUrl", url);
                param.put("fileType", fileType);
                param.put("invoiceOrgId", costCompany);
                param.put("companyInfo", companyInfos);

                // 调用星瀚发票云接口获取结果
                Map<String, Object> response = InvoiceSwitchService.getInstanceService().recognitionCheckInvoice(null, param);
                // A serial number is kept only when the response passes and carries an InvoiceVO
                // with a non-blank serial number. Otherwise the URL and the response message,
                // which is empty when there is no response, are logged and the loop goes on.
                if (response != null && (boolean) response.get("isPass")
                        && response.get("invoiceVo") != null && !StringUtils.isBlank(((InvoiceVO) response.get("invoiceVo")).getSerialNo())) {
                    result.add(((InvoiceVO) response.get("invoiceVo")).getSerialNo());
                } else {
                    String msg = response == null ? "" : (String) response.get("msg");
                    log.info(String.format("fetchXhInvoiceData failed, url: %s, reason: %s", url, msg));
                }
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error(e);
        }
        return result;
    }


    // 星瀚接口能力（弃用）
    @Deprecated
    public static Set<String> fetchXhInvoiceData (IFormView view, Set<String> urls, Long costCompany) {
        Set<String> result = Sets.newHashSetWithExpectedSize(urls.size());
        // Here the config is checked before the try block, so a missing config throws
        // KDBizException out to the caller. The company list is also built once and shared by
        // every request.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompany);
        if (config == null) {
            throw new KDBizException(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "InvoiceService_0", "fi-er-business"));
        }
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        List<String> taxNoList = Arrays.stream(taxRegnum.split("="))
                .collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("="))
                .collect(Collectors.toList());
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<Map<String, Object>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            Map<String, Object> companyInfo = new HashMap<>(2);
            companyInfo.put("taxNo", taxNoList.get(i));
            companyInfo.put("name", companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        try {
            for (String url : urls) {
                // 根据url获取附件类型（暂区分pdf和其他）
                String fileType = TripInvoiceUtils.getFileType(url);

                Map<String, Object> param = new HashMap<>(3);
                param.put("fileDownUrl", url);
                param.put("fileType", fileType);
                param.put("invoiceOrgId", costCompany);
                param.put("companyInfo", companyInfos);

                // 调用星瀚发票云接口获取结果
                Map<String, Object> response = InvoiceSwitchService.getInstanceService().recognitionCheckInvoice(null, param);
                if (response != null && (boolean) response.get("isPass")
                        && response.get("invoiceVo") != null && !StringUtils.isBlank(((InvoiceVO) response.get("invoiceVo")).getSerialNo())) {
                    result.add(((InvoiceVO) response.get("invoiceVo")).getSerialNo());
                } else {
                    String msg = response == null ? "" : (String) response.get("msg");
                    log.info(String.format("fetchXhInvoiceData failed, url: %s, reason: %s", url, msg));
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        return result;
    }
}
