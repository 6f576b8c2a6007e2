/*
 * Validates the invoice images attached to travel-related bills and writes the results onto them,
 * by one of two routes: an invoice-cloud recognition service driven by the paying company's
 * configuration, or an upload route driven by a user key. Both routes split the bill's
 * comma-separated image links and check each link on its own. They then write back a comma-joined
 * list of this run's serial numbers, a pass flag and an error message. Each serial number is also
 * added to a caller-supplied set, so one set can gather results across several bills. setOrderBill
 * copies such results from collected bills onto order bills with the same order number, while
 * getFileType and getSuffix derive the file-type code sent with each link and getSubStr caps
 * messages at 500 characters.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * * 差旅相关单据发票工具
 * <p>
 * 1、提供设置单据采集对象
 * 2、提供校验发票
 *
 */

public class TripInvoiceUtils {
    private static final Log logger = LogFactory.getLog(TripInvoiceUtils.class);

    public static Boolean checkingInvoiceIdentifyNew(DynamicObject bill) {

        // Delegates with field marking on and a throwaway serial-number set, so the results are
        // visible only in the bill's own fields and the returned flag.
        return checkingInvoiceIdentify(bill, Boolean.TRUE, new HashSet<>());
    }


    /**
     * 对当前单据进行发票校验
     *
     * @param bill 单据
     * @return 全部发票校验通过时为 true
     */
    public static Boolean checkingInvoiceIdentify(DynamicObject bill) {
        return checkingInvoiceIdentify(bill, Boolean.TRUE, new HashSet<>());
    }

    public static Boolean checkingInvoiceIdentify(DynamicObject bill, InvoiceService instanceService) {
        return checkingInvoiceIdentify(bill, Boolean.TRUE, new HashSet<>());
    }

    /**
     * Cuts msg to at most length characters; a null or empty msg, or a negative length, comes back
     * unchanged. For example getSubStr("abcdef", 4) gives "abcd", and a 3-character message with
     * length 500 is returned as is.
     */
    public static String getSubStr(String msg, int length) {
        if (StringUtils.isNotEmpty(msg) && length >= 0) {
            if (msg.length() >= length) {
                msg = msg.substring(0, length);
            }
        }
        return msg;
    }

    /**
     * Maps a link's suffix to the type code sent as fileType in the recognition request: png, jpg,
     * jpeg and gif give "2", ofd gives "4", and pdf or anything else gives "1". A null or empty
     * link gives an empty string instead of a code.
     */
    public static String getFileType(String fileDownUrl) {
        if (StringUtils.isEmpty(fileDownUrl)) {
            return "";
        }
        String fileType = getSuffix(fileDownUrl);
        switch (fileType) {
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
                return "2";
            case "ofd":
                return "4";
            case "pdf":
            default:
                return "1";
        }
    }

    /**
     * 获取文件后缀名
     *
     * @param downLoadLink 文件链接
     * @return 后缀名，未匹配时为 pdf
     */
    public static String getSuffix(String downLoadLink) {
        // The pattern finds the first dot followed by one of these suffixes anywhere in the link,
        // not only at its end, and it ignores case. For "a.jpg?sig=1" the match is ".jpg", so
        // "jpg" is returned; for "a.PNG" the suffix is returned in lower case as "png".
        String tempSuffixes = "jpeg|jpg|png|pdf|gif|ofd";
        Pattern pat = Pattern.compile("[\\.](" + tempSuffixes + ")", Pattern.CASE_INSENSITIVE);
        Matcher mc = pat.matcher(downLoadLink);
        if (mc.find()) {
            String name = mc.group();
            return name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
        }
        return "pdf";
    }

    /**
     * 对当前单据进行发票校验
     *
     * @param bill 单据
     * @param setProp true 表示标记字段，false 表示不标记字段
     * @return 全部发票校验通过时为 true
     */
    public static Boolean checkingInvoiceIdentify(DynamicObject bill, InvoiceService instanceService, boolean setProp, Set<String> serialNos) {
        return checkingInvoiceIdentify(bill, setProp, serialNos);
    }

    /**
     * 校验电子票并标记字段
     * @param bill 单据
     * @param setProp 是否标记字段
     * @param serialNos 收集校验通过的发票流水号
     * @return 全部发票校验通过时为 true
     */
    public static Boolean checkingInvoiceIdentify(DynamicObject bill, boolean setProp, Set<String> serialNos) {
        // Starts false and becomes true only when every link passes. Any exception, including the
        // missing-configuration one below, is caught at the end and leaves it false.
        boolean identifyFlag = Boolean.FALSE;
        try {
            String imageDownLoadLink = null;
            // When both link fields exist, downloadurl is read last and wins over downloadlink. A
            // bill with neither field, or with a null value, returns false without any field being
            // touched.
            if (bill.containsProperty("downloadlink")) {
                imageDownLoadLink = bill.getString("downloadlink");
            }
            if (bill.containsProperty("downloadurl")) {
                imageDownLoadLink = bill.getString("downloadurl");
            }
            if (imageDownLoadLink == null) {
                return identifyFlag;
            }
            //单据多个发票图片链接
            String[] urlArr = imageDownLoadLink.split(",");

            //费用承担公司
            Long orgId = 0L;
            //费用承担公司 expcommitcomnum
            if (bill.containsProperty("expcommitcomnum")) {
                orgId = ErCommonUtils.getPk(bill.get("expcommitcomnum"));
            }
            //用款支用公司 settlemain 优先
            if (bill.containsProperty("settlemain")) {
                orgId = ErCommonUtils.getPk(bill.get("settlemain"));
            }


            // With neither company field present, orgId stays 0 and the lookup runs with 0. A null
            // config throws, but the catch below turns that into a false result and, when setProp
            // is true, into an error message on the bill.
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
            if (config == null) {
                throw new KDBizException(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "InvoiceService_0", "fi-er-business",
                        new Object[0]));
            }
            String taxRegnum = config.getTaxRegnum();
            String companyName = config.getFirmname();

            // Tax numbers and company names are stored as "="-separated lists and paired by
            // position; extra entries in the longer list are dropped. For example, "T1=T2" with
            // "N1" yields one entry: {taxNo T1, name N1}.
            List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
            List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
            int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();

            List<Map<String, Object>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
            for (int i = 0; i < companyInfoCount; i++) {
                Map<String, Object> companyInfo = new HashMap<>(2);
                companyInfo.put("taxNo", taxNoList.get(i));
                companyInfo.put("name", companyNameList.get(i));
                companyInfos.add(companyInfo);
            }

            // Keyed by link, so a link listed twice is checked twice but counts once, and the
            // later result is kept.
            Map<String, Boolean> identifyMap = new HashMap<>(urlArr.length);
            StringBuilder msgBuilder = new StringBuilder();
            Set<String> currentCheckingSerialNos = new HashSet<>();
            for (String imageUrl : urlArr) {
                // 获取文件类型
                String fileType = getFileType(imageUrl);
                Map<String, Object> param = new HashMap<>(3);
                param.put("fileDownUrl", imageUrl);
                param.put("fileType", fileType);
                param.put("invoiceOrgId", orgId);
                param.put("companyInfo", companyInfos);
                // Each link is sent separately with the same org and company list. The response's
                // isPass, msg and invoiceVo fields decide which of the three outcomes below
                // applies.
                Map<String, Object> response = InvoiceSwitchService.getInstanceService().recognitionCheckInvoice(bill, param);
                // A null response fails the link without adding any text to the message.
                if (response == null) {
                    identifyMap.put(imageUrl, Boolean.FALSE);
                } else if (!((Boolean) response.get("isPass"))) {
                    msgBuilder.append(response.get("msg")).append(";");
                    identifyMap.put(imageUrl, Boolean.FALSE);
                } else {
                    InvoiceVO invoiceVO = (InvoiceVO) response.get("invoiceVo");
                    String serialNo = invoiceVO.getSerialNo();
                    // A passing response without a serial number still counts as a failure, and
                    // its msg is recorded.
                    if (StringUtils.isNotEmpty(serialNo)) {
                        // serialNos keeps growing across calls that share it, while
                        // currentCheckingSerialNos holds only this call's numbers.
                        serialNos.add(serialNo);
                        currentCheckingSerialNos.add(serialNo);
                        identifyMap.put(imageUrl, Boolean.TRUE);
                    } else {
                        msgBuilder.append(response.get("msg")).append(";");
                        identifyMap.put(imageUrl, Boolean.FALSE);
                    }
                }
            }
            // This field is written even when setProp is false, and it is replaced rather than
            // appended, so serial numbers from earlier runs are dropped. The order inside the
            // joined string follows HashSet iteration, not link order.
            if (bill.containsProperty("serialno")) {
                // 发票云校验单据成功返回的流水号
                // 只保存本次校验通过的发票流水号
                bill.set("serialno", String.join(",", currentCheckingSerialNos));
            }
            //判断标记是否有发票校验不通过 true:不通过
            if (!identifyMap.containsValue(Boolean.FALSE)) {
                // The flag is set to 1 here and reset to 0 when the check fails.
                // identityerrormsg is written without the containsProperty check used for
                // invoiceidentityflag.
                if (setProp) {
                    if (bill.containsProperty("invoiceidentityflag")) {
                        bill.set("invoiceidentityflag", 1);
                    }
                    bill.set("identityerrormsg", "");
                }
                identifyFlag = Boolean.TRUE;
            } else {
                if (setProp) {
                    String msg = msgBuilder.toString();
                    // The message is capped at 500 characters. Entries take the form "msg;", so
                    // two failures read like "a;b;".
                    msg = getSubStr(msg, 500);
                    if (bill.containsProperty("invoiceidentityflag")) {
                        bill.set("invoiceidentityflag", 0);
                    }
                    bill.set("identityerrormsg", msg);
                }
            }
        } catch (Exception e) {
            if (setProp) {
                if (bill.containsProperty("invoiceidentityflag")) {
                    bill.set("invoiceidentityflag", 0);
                }
                // e.getMessage() may be null, and getSubStr passes a null through unchanged.
                bill.set("identityerrormsg", getSubStr(e.getMessage(), 500));
            }
            logger.error("error", e);
        }
        return identifyFlag;
    }

    /**
     * 按订单号将采集单据的发票数据赋给对应的订单单据
     * @param datas 采集单据
     * @return 赋值后的订单单据，无数据时为 null
     **/
    public static DynamicObject[] setOrderBill(Set<DynamicObject> datas) {
        //订单号集合
        Map<String, List<DynamicObject>> checkingBillMap = datas.stream().
                filter(dy -> StringUtils.isNotEmpty(dy.getString("allorderbase.ordernum")))
                .collect(Collectors.groupingBy(dy -> dy.getString("allorderbase.ordernum")));
        //订单单据实体
        Optional<String> optional = datas.stream().findFirst().map(dy -> dy.getString("allorderbase.orderformid"));
        // The order form id is read from whichever element the set yields first, so all collected
        // bills are expected to share one order form. An empty set and a null form id both give an
        // empty Optional, and the method returns null.
        if (!optional.isPresent()) {
            return null;
        }
        String orderFormId = optional.get();
        // Only the order number and the four copied fields are loaded. The bills are returned
        // without being saved.
        DynamicObject[] orderBills = BusinessDataServiceHelper.load(orderFormId,
                "ordernum,serialno,identityerrormsg,kddownloadlink,downloadlink",
                new QFilter[]{new QFilter("ordernum", "in", checkingBillMap.keySet())});
        //订单单据赋值采集数据
        for (DynamicObject orderBill : orderBills) {
            String orderNum = orderBill.getString("ordernum");
            if (checkingBillMap.containsKey(orderNum)) {
                List<DynamicObject> dynamicObjects = checkingBillMap.get(orderNum);
                // When several collected bills share an order number, only the first one in its
                // group is copied.
                DynamicObject checkingBill = dynamicObjects.get(0);
                orderBill.set("serialno", checkingBill.getString("serialno"));
                orderBill.set("identityerrormsg", checkingBill.getString("identityerrormsg"));
                orderBill.set("kddownloadlink", checkingBill.getString("kddownloadlink"));
                orderBill.set("downloadlink", checkingBill.getString("downloadlink"));
            }
        }
        return orderBills;
    }

    /*--------------------------------------------------Aws start-----------------------------------------------------*/

    public static boolean checkInvoiceIdentifyByAwsNew(DynamicObject bill) {
        // The company is chosen as in the main check: settlemain overrides expcommitcomnum, and 0
        // is used when neither field exists.
        Long orgId = 0L;
        //费用承担公司 expcommitcomnum
        if (bill.containsProperty("expcommitcomnum")) {
            orgId = ErCommonUtils.getPk(bill.get("expcommitcomnum"));
        }
        //用款支用公司 settlemain 优先
        if (bill.containsProperty("settlemain")) {
            orgId = ErCommonUtils.getPk(bill.get("settlemain"));

        }
        String orderNum = bill.getString("ordernum");
        // The key passed to getCommonUserKey is the bill's entity name followed by its order
        // number.
        String bxdKey = bill.getDataEntityType().getName() + orderNum;
        String userKey = "";
        logger.info("fapiao1:{}", orderNum);
        try {
            // A failure here is only logged. The upload then still runs with an empty user key,
            // and its per-link errors end up in identityerrormsg.
            userKey = APIHelper.getCommonUserKey(orgId, bxdKey, orderNum);
        } catch (Exception e) {
            logger.error("aws invoicecloud 获取userkey error", e);
        }
        logger.info("fapiao2:{}", orderNum);
        return checkInvoiceIdentifyByAws(bill, userKey, new HashSet<>());
    }

    /**
     * 上传发票图片识别，并设置流水号、识别标记和错误信息
     *
     * @param bill 单据
     * @param userKey 发票云用户标识
     * @param serialNos 收集识别成功的流水号
     * @return 全部识别成功时为 true
     */

    public static boolean checkInvoiceIdentifyByAws(DynamicObject bill, String userKey, Set<String> serialNos) {
        boolean identifyFlag = Boolean.FALSE;
        try {
            //带校验的图片链接
            String downloadlink = bill.getString("downloadlink");
            //发票校验成功会返回流水号
            if (bill.containsProperty("serialno")) {
                // Both fields are reset before any link is tried. A failure part way through,
                // including a null downloadlink, therefore leaves the bill with no serial numbers
                // and the flag at 0 rather than old values.
                bill.set("serialno", "");
            }
            if (bill.containsProperty("invoiceidentityflag")) {
                bill.set("invoiceidentityflag", 0);
            }
            logger.info("fapiao3");
            String[] linkArr = downloadlink.split(",");
            StringBuilder msgBuilder = new StringBuilder();
            Map<String, Boolean> identifyMap = new HashMap<>(linkArr.length);
            Set<String> currentCheckingSerialNos = new HashSet<>();
            for (String linkUrl : linkArr) {
                String serialNo = "";
                String msg = "";
                try {
                    // An upload exception is caught per link so the remaining links are still
                    // tried; its message becomes this link's entry.
                    serialNo = APIHelper.uploadImage(linkUrl, userKey);
                } catch (Exception e) {
                    msg = e.getMessage();
                }
                // A blank serial number counts as a failure even when no exception was thrown.
                if (StringUtils.isNotBlank(serialNo)) {
                    identifyMap.put(linkUrl, Boolean.TRUE);
                    serialNos.add(serialNo);
                    currentCheckingSerialNos.add(serialNo);
                } else {
                    identifyMap.put(linkUrl, Boolean.FALSE);
                }
                // Every link adds an entry, passing ones too. A first link that passes and a
                // second that fails with "x" give ";x;", and a null exception message appends as
                // "null". Each entry is capped at 500 characters, but the joined text is not.
                msg = getSubStr(msg, 500);
                msgBuilder.append(msg).append(";");
            }
            if (bill.containsProperty("serialno")) {
                // As in the main check, this replaces the field with only this run's serial
                // numbers.
                bill.set("serialno", String.join(",", currentCheckingSerialNos));
            }
            //判断标记是否有发票校验不通过 true:不通过
            if (!identifyMap.containsValue(Boolean.FALSE)) {
                if (bill.containsProperty("invoiceidentityflag")) {
                    bill.set("invoiceidentityflag", 1);
                }

                identifyFlag = Boolean.TRUE;
            }
            // Unlike the main check, the message is written whether or not all links passed, and
            // only when the field exists.
            if (bill.containsProperty("identityerrormsg")) {
                bill.set("identityerrormsg", msgBuilder.toString());
            }
        } catch (Exception ex) {
            logger.error("aws发票识别失败:", ex);
        }
        return identifyFlag;
    }
    /*--------------------------------------------------Aws end-----------------------------------------------------*/
}
