/*
 * Finds billing-pool records whose expected reimbursement date is a configured number of days in
 * the past, and either messages the responsible person or turns them into reimbursement bills.
 * execute loads the enabled configurations. processConfig works out the date threshold and queries
 * the matching records, then processPools branches on the push mode. Mode "0" groups records by
 * recipient and sends one summary message per person. Any other mode groups records by applier,
 * business item and cost company, and hands each group to a background job. That job fills a new
 * bill through the quick-reimbursement parameters, splits invoices onto entries, may save or
 * submit the bill, and copies attachments. Failures are logged per configuration and per group
 * without stopping the others.
 */
package kd.fi.er.business.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.utils.EntrySplitUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.FilterConditionUtil;
import kd.fi.er.common.model.RegisterPlugin;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.QuickConfigBo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 账单池超时自动生成费用报销单
 */
public class AutoPushBillingPoolReimburseTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AutoPushBillingPoolReimburseTask.class);

    /**
     * Only these properties are loaded on the records that processPools groups and reads; the
     * background job reloads full records by id in buildQuickReimParam.
     */
    private static final String POOL_SELECT_FIELDS =
        "id,billno,billstatus,oribalanceamount,expectedreimbursedate,applier,bizitem,costcompany,creator";

    private static final Logger log = LoggerFactory.getLogger(AutoPushBillingPoolReimburseTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        List<DynamicObject> configs = loadAutoCreateConfigs();

        if (configs.isEmpty()) {
            logger.info("账单池自动生成费用报销单：未查询到启用的配置");
            return;
        }

        // Each configuration runs in its own try block, so an exception in one is logged with its
        // id and the remaining configurations still run.
        for (DynamicObject config : configs) {
            try {
                processConfig(config);
            } catch (Exception e) {
                logger.error("账单池自动生成费用报销单：处理配置异常，配置ID={}", config.getLong("id"), e);
            }
        }
    }

    /**
     * 加载账单池自动生成费用报销单的配置列表（er_tripreim_autocreate，srcbilltype=er_billingpool,启用状态=1）
     */
    List<DynamicObject> loadAutoCreateConfigs() {
        // Selects configurations whose source is the billing pool, whose target is the daily
        // reimbursement bill and whose enable flag is "1".
        QFilter configFilter = new QFilter("srcbilltype", "=", "er_billingpool")
                .and(new QFilter("tarbilltype", "=", "er_dailyreimbursebill"))
                .and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> configCache = BusinessDataServiceHelper.loadFromCache("er_tripreim_autocreate", new QFilter[]{configFilter});
        // A null or empty result becomes an empty list, so execute only has to test isEmpty.
        if(configCache==null|| configCache.isEmpty()){
            return Collections.emptyList();
        }
        return new ArrayList<>(configCache.values());
    }

    /**
     * 处理单个自动生成报销单配置：
     * 1.按自动生成时间（天）计算时间阈值
     * 2.查询阈值之前符合条件的账单池记录
     * 3.按推送方式发送提醒或创建报销单
     */
    void processConfig(DynamicObject config) {
        // pushtime counts days; for example 3 yields midnight three days before today as the
        // cutoff for expected reimbursement dates.
        int pushDays = config.getInt("pushtime");
        Date threshold = calcTimeThreshold(pushDays);
        DynamicObject[] pools = loadEligibleBillingPools(threshold, config);
        if (pools == null || pools.length == 0) {
            logger.info("账单池自动生成费用报销单：未查询到符合条件的账单池记录，配置ID={}",
                    config.getLong("id"));
            return;
        }
        // The target bill type becomes the entity of the new bills and the billcreator key becomes
        // their creator. pushmode chooses between reminding, saving and submitting. pushperson is
        // passed on as the field key whose reference on each record names the message recipient.
        processPools(pools, config.getString("tarbilltype"),
                ErCommonUtils.getPk(config.get("billcreator")),
                config.getString("pushmode"), config.getString("pushperson"));
    }

    public void processPools(DynamicObject[] pools, String entityId, Long user, String pushMode, String pushperson) {
        if(pools==null || pools.length==0){
            logger.info("账单池自动生成费用报销单：传入的账单池记录为空");
            return;
        }

        // Mode "0" only sends reminders and creates no bills.
        if("0".equals(pushMode)){
            //如果是提醒  发消息
            Map<Long, List<DynamicObject>> personGroups = Arrays.stream(pools)
                    .filter(p -> getRefPk(p, pushperson) != null)
                    .collect(Collectors.groupingBy(p -> getRefPk(p, pushperson)));
            for (Map.Entry<Long, List<DynamicObject>> personEntry : personGroups.entrySet()) {
                Long personId = personEntry.getKey();
                // Counts records per business item name for one person, keeping first-seen order
                // in a LinkedHashMap; for example items Taxi, Taxi, Meal give {Taxi=2, Meal=1},
                // and each record adds one to its item's count.
                Map<String, Long> bizitemCountMap = personEntry.getValue().stream()
                        .map(p -> p.getDynamicObject("bizitem"))
                        .filter(Objects::nonNull)
                        .map(biz -> biz.getString("name"))
                        .filter(StringUtils::isNotEmpty)
                        .collect(java.util.stream.Collectors.groupingBy(
                                name -> name, LinkedHashMap::new, java.util.stream.Collectors.counting()));
                // A person whose records carry no named business item receives no message.
                if (bizitemCountMap.isEmpty()) {
                    continue;
                }
                // Each item becomes one localized fragment; the fragments are joined with the
                // Chinese enumeration comma and then wrapped in the sentence template.
                String content = bizitemCountMap.entrySet().stream()
                        .map(e -> ResManager.loadKDString("%1$s（已关联%2$d张发票）", "EXP-D-033584", "fi-er-business",
                                e.getKey(), e.getValue()))
                        .collect(java.util.stream.Collectors.joining("、"));
                content = ResManager.loadKDString("您的%1$s可报销。", "EXP-D-373506", "fi-er-business", content);
                sendReimburseRemind(personId, content);
            }
        }else{
            // Invalid records are dropped first, so every group key has a non-zero business item
            // and cost company, and each bill holds records of one applier, item and company.
            Map<String, List<DynamicObject>> groups = Arrays.stream(pools)
                    .filter(this::isValidForGrouping)
                    .collect(Collectors.groupingBy(this::buildGroupKey));
            logger.info("账单池自动生成费用报销单：符合条件{}条，有效分组{}个", pools.length, groups.size());
            // The context is captured on the scheduler thread and given to ThreadService, so each
            // job runs under the same request context.
            RequestContext requestContext = RequestContext.get();
            for (Map.Entry<String, List<DynamicObject>> entry : groups.entrySet()) {
                List<DynamicObject> groupPools = entry.getValue();
                // Jobs are queued asynchronously, so processPools returns before any bill is
                // built; a failed group is logged with its bill numbers and does not affect other
                // groups.
                ThreadService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reimburseFromBillingPool(groupPools.stream().map(p -> p.getLong("id")).collect(Collectors.toList()), entityId, user, pushMode);
                        } catch (Exception e) {
                            List<String> billNos = groupPools.stream().map(p -> p.getString("billno")).collect(Collectors.toList());
                            logger.error("账单池自动生成费用报销单异常，账单编号={}", billNos, e);
                        }
                    }
                }, TaskType.ER_WORK_TASK, requestContext);
            }
        }
    }

    /**
     * 计算时间阈值：当前日期减去天数后的当天 00:00:00
     */
    Date calcTimeThreshold(int pushDays) {
        // The result is the start of the day pushDays before now; for example, run at 14:20 on the
        // 15th with pushDays 3, it returns the 12th at 00:00:00.000.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -pushDays);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 加载符合条件的账单池记录：
     * 单据状态为E或J、原币余额&gt;0、期望报销时间≤阈值、公司=配置创建组织、满足业务事项条件
     */
    DynamicObject[] loadEligibleBillingPools(Date threshold, DynamicObject config) {
        // By default only records with a non-zero business item qualify.
        QFilter bizitemQfilter = new QFilter("bizitem", "!=", 0L);
        String json = config.getString("userdefinerule");
        if(StringUtils.isNotEmpty(json)) {
            // Every quoted "bizitem" token in the stored rule is rewritten to "bizitem.number", so
            // the rule compares item numbers. The converted filter replaces the default non-zero
            // check.
            json=json.replaceAll("\"bizitem\"","\"bizitem.number\"");
            bizitemQfilter = FilterConditionUtil.convertStringToQFilter(json, "er_billingpool").getQFilter();
        }
        // Records qualify when status is E or J, original balance is positive, expected date is on
        // or before the threshold and company equals the configuration's creating organization.
        QFilter[] poolFilters = {
                new QFilter("billstatus", "in", new String[]{"E", "J"}),
                new QFilter("oribalanceamount", ">", BigDecimal.ZERO),
                new QFilter("expectedreimbursedate", "<=", threshold),
                new QFilter("company", "=", ErCommonUtils.getPk(config.get("createorg"))),
                bizitemQfilter
        };
        // At most 1000 records are returned, newest created first; matching records beyond that
        // cap are not processed in this run.
        return BusinessDataServiceHelper.load("er_billingpool", POOL_SELECT_FIELDS, poolFilters, "createtime desc", 1000);
    }

    /**
     * 判断账单池记录是否满足分组条件：业务事项、费用承担公司均不为空
     */
    boolean isValidForGrouping(DynamicObject pool) {
        Long bizItemId = getRefPk(pool, "bizitem");
        // A zero key is treated the same as a missing reference.
        if (bizItemId == null || bizItemId == 0L) {
            logger.info("账单池记录业务事项为空，跳过分组，billno={}", pool.getString("billno"));
            return false;
        }
        Long costCompanyId = getRefPk(pool, "costcompany");
        if (costCompanyId == null || costCompanyId == 0L) {
            logger.info("账单池记录费用承担公司为空，跳过分组，billno={}", pool.getString("billno"));
            return false;
        }
        return true;
    }

    /**
     * 构建分组Key：申请人_业务事项_费用承担公司
     */
    String buildGroupKey(DynamicObject pool) {
        Long creatorId = getRefPk(pool, "applier");
        Long bizItemId = getRefPk(pool, "bizitem");
        Long costCompanyId = getRefPk(pool, "costcompany");
        // Missing parts become 0, and after isValidForGrouping only the applier can be 0; for
        // example applier 101, item 7 and cost company 55 give "101_7_55".
        return (creatorId == null ? 0L : creatorId) + "_"
                + (bizItemId == null ? 0L : bizItemId) + "_"
                + (costCompanyId == null ? 0L : costCompanyId);
    }

    /**
     * 获取引用字段主键
     */
    private Long getRefPk(DynamicObject obj, String fieldKey) {
        Object fieldVal = obj.get(fieldKey);
        return ErCommonUtils.getPk(fieldVal);
    }

    private void sendReimburseRemind(Long userId, String content) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTag(ResManager.loadKDString("账单池报销", "EXP-D-827118", "fi-er-business"));
        messageInfo.setTitle(ResManager.loadKDString("报销提醒", "TripReimBillOverdueRemindTask_1", "fi-er-business"));
        messageInfo.setContent(content);
        // Each message goes to exactly one user, wrapped in a mutable list.
        messageInfo.setUserIds(new ArrayList<>(Collections.singletonList(userId)));
        messageInfo.setType("message");
        messageInfo.setMobContentUrl("");
        // Notification channels are taken from the channels configured for the "message" type.
        String messageChannels = MessageCenterServiceHelper.getChannelsOfMsgType("message");
        messageInfo.setNotifyType(messageChannels);
        messageInfo.setPubaccNumber("systempubacc");
        // A send failure is logged as a warning and not rethrown, so the loop in processPools
        // continues with the next person.
        try {
            MessageCenterServiceHelper.sendMessage(messageInfo);
            logger.info("账单池报销提醒：发送成功，userId={}, content={}", userId, content);
        } catch (Exception e) {
            logger.warn("账单池报销提醒：发送失败，userId={}", userId, e);
        }
    }

    /**
     * 批量账单池数据填入一个单据并创建报销单
     *
     */
    private static void reimburseFromBillingPool(List<Long> billingPoolIds, String entityId , Long user,String pushMode) {
        // A new blank view of the target bill type; it is always closed in the finally block,
        // whatever the outcome.
        IFormView view = ErAIUtils.getAddView(entityId);
        try {
            IDataModel model = view.getModel();
            //1.创建人
            model.setValue("creator",user);
            //2.参数
            Map<String, Object> customParam = buildQuickReimParam(billingPoolIds,view, entityId);
            // The parameters must be in the show parameter before loadData, so that loading and
            // the afterBindData plugins can read them.
            view.getFormShowParameter().getCustomParams().putAll(customParam);
            //3.触发表单查询数据
            IFormController formController = view.getService(IFormController.class);
            // Loading data and then firing afterBindData replays the steps of opening the form,
            // letting the form's plugins fill the bill from the parameters.
            formController.loadData();
            //4.触发表单插件中的afterBindData方法
            FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
            pluginProxy.fireAfterBindData(new EventObject(view));

            // The invoice list that buildQuickReimParam serialized is parsed back and split onto
            // the bill's entries.
            String invoiceStr = (String)customParam.get("selectedInvoiceInfoBo");
            if (invoiceStr != null) {
                SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSON.parseObject(invoiceStr, SelectedInvoiceInfoBO.class);
                if (selectedInvoiceInfoBO != null) {
                    //发票拆分到分录上
                    EntrySplitUtil.dispatchSpecialBillSplit(view, selectedInvoiceInfoBO.getInvoiceVOs());
                    BillingPoolUtils.setInvoiceEntryBillingPoolIds(model, BusinessDataServiceHelper.load(billingPoolIds.toArray(),
                            EntityMetadataCache.getDataEntityType("er_billingpool")));
                }
            }
            // Mode "1" saves and mode "2" saves and then submits; any other non-zero mode only
            // fills the view, which is then closed without saving.
            if("1".equals(pushMode)|| "2".equals(pushMode)){
                //保存
                OperationResult opResult = view.invokeOperation("save");
                if (opResult.isSuccess()) {
                    logger.info("账单池：{}，执行保存，billno: {}", billingPoolIds, opResult.getBillNos());
                    try {
                        // Attachments go to the first saved primary key. A copy failure is only
                        // logged, so the bill stays saved.
                        syncAttachemnt(user,billingPoolIds,entityId,opResult.getSuccessPkIds().get(0));
                    } catch (Exception e) {
                        logger.warn("单据：{}，执行同步附件， errorMsg: {}", opResult.getBillNos(), e.getMessage());
                    }
                } else {
                    logger.warn("账单池：{}，执行保存， errorMsg: {}", billingPoolIds, SerializationUtils.toJsonString(opResult));
                }
                if("2".equals(pushMode)){
                    //提交
                    opResult = view.invokeOperation("submit");
                    if (opResult.isSuccess()) {
                        logger.info("执行提交，billno: {}", opResult.getBillNos());
                    } else {
                        logger.warn("执行提交，errorMsg: {}", SerializationUtils.toJsonString(opResult));
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure in this job, including a missing quick configuration, ends here as a
            // log entry, and the view is still closed.
            logger.error(ex.getMessage(), ex);
        } finally {
            view.close();
        }
    }

    /**
     * 构建一键报销参数
     *
     */
    private static Map<String, Object> buildQuickReimParam(List<Long> billingPoolIds, IFormView view, String entityId) {
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("er_billingpool");
        // Full records are reloaded by id. The first returned record supplies company, cost
        // company, business item and head fields for the whole group.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billingPoolIds.toArray(new Object[0]),entityType);
        DynamicObject pool = bills[0];
        // The currency put on the bill is the base currency derived from the record's company and
        // cost company.
        Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(ErCommonUtils.getPk(pool.get("company")), ErCommonUtils.getPk(pool.get("costcompany")));
        DynamicObject bizObj = pool.getDynamicObject("bizitem");
        String bizItemNumber = bizObj.getString("number");
        // A quick-reimbursement configuration must belong to the target bill type and to this
        // business item; only the first match is used.
        QFilter qFilter = new QFilter("group.number", "=", entityId);
        qFilter.and("bizitem", "=", ErCommonUtils.getPk(bizObj));
        List<QuickConfigBo> quickConfigs = QuickReimUtil.getQuickConfigs(ErCommonUtils.getPk(pool.get("company")), false, view, qFilter);
        if (quickConfigs.isEmpty()) {
            logger.error("通过单据：{}、业务事项：{}查询一键报销未找到配置", entityId, bizItemNumber);
            // This exception is caught and logged in reimburseFromBillingPool, so the group
            // produces no bill.
            throw new KDBizException("quickconfig not found");
        } else {
            QuickConfigBo quickConfigBo = quickConfigs.get(0);
            Map<String, Object> customParam = new HashMap<>(16);
            customParam.put("fromAiReimburse", "true");
            // Plugin path, client type and registered plugins come from the chosen configuration's
            // operation; the plugin list is only added when present.
            customParam.put("PACKAGE_SIGN", quickConfigBo.getOperation().getPluginPath());
            customParam.put("PACKAGE_CLIENT_SIGN", quickConfigBo.getOperation().getClientType());
            List<RegisterPlugin> registerPlugins = quickConfigBo.getOperation().getRegisterPlugins();
            if (registerPlugins != null) {
                customParam.put("PACKAGE_PLUGIN_LIST_SIGN", JSONObject.parseArray(JSON.toJSONString(registerPlugins)));
            }
            // All records of the group are converted to invoice data. Its "invoiceData" array is
            // mapped to InvoiceVO objects and stored as a JSON string under selectedInvoiceInfoBo.
            JSONObject invoiceData = BillingPoolUtils.billingPoolConvertToJson(bills);
            SelectedInvoiceInfoBO selectedInvoiceInfoBO = new SelectedInvoiceInfoBO();
            selectedInvoiceInfoBO.setInvoiceVOs(JSONArray.parseArray(invoiceData.getJSONArray("invoiceData").toJSONString(), InvoiceVO.class));
            customParam.put("selectedInvoiceInfoBo", JSON.toJSONString(selectedInvoiceInfoBO));
            customParam.put("bizitem", bizItemNumber);
            // Head field values are copied as they stand from the first record.
            List<String> headFields = Arrays.asList("applier", "costdept", "org", "company", "costcompany");
            for(String field : headFields) {
                customParam.put(field, pool.get(field));
            }
            customParam.put("currency", baseCurrencyId);
            return customParam;
        }
    }

    private static void syncAttachemnt(Long user, List<Long> poolIds, String entityId, Object billId) {
        // Gathers the attachment panel files of every pool record in the group.
        Map<String, List<Map<String, Object>>> map = AttachmentServiceHelper.getAttachments("er_billingpool", poolIds.toArray(), "attachmentpanel", true);
        List<Map<String, Object>> newAttachments = new ArrayList<>(100);
        for(Map.Entry<String, List<Map<String, Object>>> entry : map.entrySet()) {
            List<Map<String, Object>> attachments = entry.getValue();
            for(Map<String, Object> attachment : attachments) {
                Map<String, Object> newAttachment = new HashMap<>(16);
                String relativeUrl = (String)attachment.get("relativeUrl");
                String name = (String)attachment.get("name");
                // Each file's content is stored again under a path built for the new bill, so the
                // new attachment gets its own URL.
                String tempUrl = saveAsTempFile(relativeUrl, name, entityId, billId);
                newAttachment.put("url", tempUrl);
                // A fresh uid is generated for every copied file.
                newAttachment.put("uid", AttachmentServiceHelper.generateUid());
                newAttachment.put("name", name);
                newAttachment.put("size", attachment.get("size"));
                newAttachment.put("status", attachment.get("status"));
                newAttachment.put("entityNum", entityId);
                // 46 is the character code of '.', so the type is the text after the last dot;
                // "receipt.pdf" gives "pdf", and a name without a dot gives the whole name.
                String type = name.substring(name.lastIndexOf(46) + 1);
                newAttachment.put("type", type);
                newAttachment.put("billPkId", billId);
                newAttachment.put("assignCreatorId",user);
                newAttachments.add(newAttachment);
            }
        }
        // All copied attachments are attached to the new bill's attachment panel in a single call.
        AttachmentServiceHelper.upload(entityId, billId, "attachmentpanel", newAttachments);
    }

    private static String saveAsTempFile(String url, String name, String entityId, Object billId) {
        try {
            InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            // Keeps the first error so that a failure while closing the stream is added to it as
            // suppressed rather than replacing it.
            Throwable primaryError = null;
            try {
                FileService service = FileServiceFactory.getAttachmentFileService();
                RequestContext requestContext = RequestContext.get();
                // The storage path is built from tenant, account, the "em" segment, target entity,
                // bill id and file name.
                String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), "em", entityId, billId, name);
                FileItem fileItem = new FileItem(name, pathParam, inputStream);
                return service.upload(fileItem);
            } catch (Throwable e) {
                primaryError = e;
                throw e;
            } finally {
                if (inputStream != null) {
                    if (primaryError != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable e) {
                            primaryError.addSuppressed(e);
                        }
                    } else {
                        inputStream.close();
                    }
                }
            }
        } catch (IOException e) {
            // IO failures are rethrown as KDBizException, which propagates through syncAttachemnt
            // to the warning log in reimburseFromBillingPool.
            throw new KDBizException("saveAsTempFile failed: " + e.getMessage());
        }
    }
}
