/*
 * Loads invoices and one-click reimbursement settings for form plugins. The two queryInvoice
 * overloads split a comma-separated serial-number string and add the invoice org and entity id to
 * a parameter map. They call InvoiceSwitchService, and on any exception they show the message and
 * return an empty list. getQuickConfigs picks one er_bill_setting row per group and bizitem,
 * left-joins the enabled default er_invoicepginfo rows on bizitem and group, and folds the joined
 * rows into QuickConfigBo objects through buildConfigModel. getSortConfigs then reorders those
 * configs by how often the current user filed each bizitem in recent months.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.invoicepackage.model.PackageConstant;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.common.model.RegisterPlugin;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.OperationConfigBo;
import kd.fi.er.common.model.invoice.QuickConfigBo;

import org.apache.commons.lang3.StringUtils;

/**
 * <h1>一键报销相关的工具类</h1>
 */
public class QuickReimUtil {
    private static final Log log = LogFactory.getLog(QuickReimUtil.class);

    public static final List<InvoiceVO> queryInvoice(String serialNosStr, InvoiceCloudCfgBO config, IFormView view) {
        Map<String, Object> param = new HashMap<>();
        // 过滤为null的serialNo
        String[] split = StringUtils.split(serialNosStr, ",");
        // The lang3 split merges adjacent commas, so "A,,B" becomes [A, B] with no empty entries.
        // The list put in the map is backed by that array.
        param.put("serialNos", Arrays.asList(split));
        param.put("invoiceOrgId", config.getInvoiceOrgId());
        param.put("pluginName", view.getEntityId());
        try {
            // The service receives the full current data entity together with the map, and each
            // returned invoice is logged before the list is handed back.
            List<InvoiceVO> invoiceVOs = InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(view.getModel().getDataEntity(true),
                    param);
            invoiceVOs.forEach(vo -> {
                log.info("【Invoice folder】query original invoice data：" + vo);
            });
            return invoiceVOs;
        } catch (Exception e) {
            log.error(e);
            view.showErrorNotification(e.getMessage());
            // Exceptions are not rethrown. The user sees the message, and the caller gets the
            // shared immutable empty list, the same value it would get if nothing matched.
            return Collections.EMPTY_LIST;
        }
    }


    public static final List<InvoiceVO> queryInvoice(String serialNosStr, InvoiceCloudCfgBO config, AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        // Unlike the IFormView overload, String.split keeps empty middle tokens, so "A,,B" gives
        // [A, "", B]. Only the whole string is trimmed, so spaces around each number stay. This
        // runs before the try, so an exception here is not caught below.
        String[] serialNoArray = serialNosStr.trim().split(",");
        List<String> serialNos = Arrays.stream(serialNoArray).collect(Collectors.toList());
        Map<String, Object> param = new HashMap<>();
        param.put("serialNos", serialNos);
        // 影像组织
        param.put("invoiceOrgId", config.getInvoiceOrgId());
        param.put("pluginName", view.getEntityId());

        try {

            List<InvoiceVO> invoiceVOs = InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(view.getModel().getDataEntity(true),
                    param);
            invoiceVOs.forEach(vo -> {
                log.info("【Invoice folder】query original invoice data：" + vo);
            });
            return invoiceVOs;
        } catch (Exception e) {
            log.error(e);
            view.showErrorNotification(e.getMessage());
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * <h2>构建查询发票明细数据参数</h2>
     * @param serialNosStr
     * @param config
     * @param view
     * @return {@link QueryInvoiceReqExtParam }
     */
    private static final QueryInvoiceReqExtParam buildQueryInvoiceDetailBO(String serialNosStr, InvoiceCloudCfgBO config, IFormView view) {
        QueryInvoiceReqExtParam queryInvoiceReq = new QueryInvoiceReqExtParam();
        // 过滤为null的serialNo
        String[] split = StringUtils.split(serialNosStr, ",");
        // The bill id is the current model's primary key, turned into text with String.valueOf.
        queryInvoiceReq.setBillId(String.valueOf(view.getModel().getDataEntity().getPkValue()));
        queryInvoiceReq.setSerialNos(Arrays.asList(split));
        queryInvoiceReq.setInvoiceOrgId(config.getInvoiceOrgId());
        return queryInvoiceReq;
    }

    /**
     * <h2>构建查询发票明细数据参数</h2>
     * @param serialNos
     * @param config
     * @param plugin
     * @return {@link QueryInvoiceReqExtParam }
     */
    private static final QueryInvoiceReqExtParam buildQueryInvoiceReqParam(List<String> serialNos, InvoiceCloudCfgBO config, AbstractFormPlugin plugin) {
        QueryInvoiceReqExtParam queryInvoiceDetailBO = new QueryInvoiceReqExtParam();
        queryInvoiceDetailBO.setCurrentPluginClassName(plugin.getPluginName());
        queryInvoiceDetailBO.setSerialNos(serialNos);
        // Here the bill id is the fixed text "no" instead of a model key, and the plugin name is
        // recorded as the current plugin class.
        queryInvoiceDetailBO.setBillId("no");
        queryInvoiceDetailBO.setInvoiceOrgId(config.getInvoiceOrgId());
        return queryInvoiceDetailBO;
    }
    
	/**
	 * Returns an empty list, and shows a tip when needMeg is true, at each of three points: when
	 * no setting matches the filters, when none survives the per-bizitem choice, or when building
	 * the models yields nothing.
	 */
	public static final List<QuickConfigBo> getQuickConfigs(Long companyId, boolean needMeg, IFormView view,
			QFilter otherFilter) {
		// Starts from the base data filter that decides which er_bill_setting rows the company can
		// see. The conditions below narrow it to enabled fast-reimburse rows that have a bizitem,
		// and leave out groups whose control field is reimbursetype.
		QFilter settingFilter = BaseDataServiceHelper.getBaseDataFilter("er_bill_setting", companyId);
		settingFilter.and("fastreimburse", "=", true);
		settingFilter.and("group.controlfield", "!=", "reimbursetype");// 业务事项组隐藏业务类型
		settingFilter.and("bizitem", "!=", 0);
		settingFilter.and("enable", "=", "1");
		//拓展筛选
		if(otherFilter != null){
			settingFilter.and(otherFilter);
		}
		
		
		
		// 查询报销单配置
		DynamicObjectCollection billSettingCollection = QueryServiceHelper.query("er_bill_setting",
				"id,number,name,reimbursetype,bizitem,formtitle,group,group.number,group.controlfield,fastreimburse,picturefield,createorg,createtime",
				new QFilter[] { settingFilter });

		if (billSettingCollection.isEmpty()) {
			if (needMeg) {
				view.showTipNotification(
						ResManager.loadKDString("当前组织业务事项未启用向导式发起，请联系管理员配置。", "QuickReimburseListMob_3",
								"fi-er-formplugin", new Object[] {}));
			}
			return Collections.emptyList();
		}

		List<DynamicObject> settingResult = new ArrayList<>();
		// 1、根据业务事项组进行分组
		Map<Object, List<DynamicObject>> groupCollection = billSettingCollection.stream()
				.collect(Collectors.groupingBy(setting -> setting.getLong("group")));

		// 2、通过业务事项id对业务事项组进行分组
		groupCollection.forEach((key, value) -> {
			// Within one group, rows are grouped again by bizitem, so each group and bizitem pair
			// yields at most one setting.
			Map<Long, List<DynamicObject>> bizItemGroup = value.stream()
					.collect(Collectors.groupingBy(groupSetting -> groupSetting.getLong("bizitem")));

			// 3、当前组织有值返回当前组织的
			bizItemGroup.forEach((bizItemKey, bizItemGroupValues) -> {
				Optional<DynamicObject> currentCompanyValue = bizItemGroupValues.stream()
						.filter(bizItemValue -> bizItemValue.getLong("createorg") == companyId).findFirst();

				// Suppose group 1 with bizitem 5 has rows from org 100 and org 200. If companyId
				// is 200, the org 200 row is chosen. If companyId is 300, neither row matches, and
				// the row with the later createtime is chosen.
				if (currentCompanyValue.isPresent()) {
					settingResult.add(currentCompanyValue.get());
				} else {// 4、当前组织无值时取创建时间最晚的配置
					Optional<DynamicObject> createTimeValue = bizItemGroupValues.stream()
							.max(Comparator.comparing(a -> a.getDate("createtime")));
					if (createTimeValue.isPresent()) {
						settingResult.add(createTimeValue.get());
					}
				}
			});
		});

		List<Long> settingPkList = settingResult.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());

		if (CollectionUtils.isEmpty(settingPkList)) {
			if (needMeg) {
				view.showTipNotification(
						ResManager.loadKDString("当前组织业务事项未启用向导式发起，请联系管理员配置。", "QuickReimburseListMob_3",
								"fi-er-formplugin", new Object[] {}));
			}
			return Collections.emptyList();
		}
		// 查询表单单据按钮配置
		QFilter idsFilter = new QFilter("id", "in", settingPkList);

		try (
				DataSet billSetting = QueryServiceHelper.queryDataSet("QuickReimUtil", "er_bill_setting",
						"id,formtitle,group,group.name as groupname,group.number as groupnumber,bizitem,reimbursetype,fastreimburse,picturefield,createorg,createtime",
						new QFilter[] { idsFilter }, null)) {

			// Mobile views join plugin rows with clienttype "0", and other views join rows with
			// "1". Only enabled default plugin rows take part.
			boolean isMob = view instanceof IMobileView;
			QFilter qFilter = new QFilter("clienttype", "=", isMob ? PackageConstant.CLIENT_TYPE_MOB : PackageConstant.CLIENT_TYPE_PC);
			qFilter.and("enable", "=", "1");
			qFilter.and("isdefault", "=", true);
			try (// 查询单据的插件配置
					DataSet pluginInfo = QueryServiceHelper.queryDataSet("QuickReimUtil", "er_invoicepginfo",
							"id as pgid,number,name,clienttype,bizitem as pgbizitem,billgroup,isdefault,pluginpath,clicksign,"
									+ "pluginentry.invoicepluginpath as invoicepluginpath, pluginentry.invoiceclicksign as invoiceclicksign, pluginentry.invokemethod as invokemethod, pluginentry.invoketype as invoketype, pluginentry.pluginenable as pluginenable,enable",
							new QFilter[] { qFilter }, null);
					DataSet resultDataSet = billSetting.leftJoin(pluginInfo).on("bizitem", "pgbizitem")
							.on("group", "billgroup").select(new String[] { "id", "pgid", "formtitle", "group",
									"groupname", "billgroup", "groupnumber", "bizitem", "pgbizitem", "reimbursetype",
									"fastreimburse", "clienttype", "picturefield", "createorg", "createtime",
									"isdefault", "pluginpath", "clicksign", "invoicepluginpath", "invoiceclicksign",
									"invokemethod", "invoketype", "pluginenable" })
							.finish()) {
				// The left join keeps every chosen setting. A setting with no plugin row gets
				// empty pgid, pluginpath and entry columns. A setting whose plugin has several
				// plugin entries appears once per entry. Both DataSets are closed when this block
				// exits.
				List<QuickConfigBo> result = buildConfigModel(resultDataSet);
				if (CollectionUtils.isEmpty(result)) {
					if (needMeg) {
						view.showTipNotification(ResManager.loadKDString("未设置一键报销操作，请联系管理员设置一键报销操作配置。",
								"QuickReimburseListMob_4", "fi-er-formplugin", new Object[] {}));
					}
					return Collections.emptyList();
				}
				return result;
			}
		}

	}

    /**
     * <h2>获取报销单配置</h2>
     * @param companyId
     * @param needMeg
     * @param view
     * @return {@link List< QuickConfigBo > }
     */
    public static final List<QuickConfigBo> getQuickConfigs(Long companyId, boolean needMeg, IFormView view) {
        // Same as the four-argument version with no extra filter.
        return getQuickConfigs(companyId, needMeg, view, null);
    }
    
    
    /**
     * Folds the joined rows into one QuickConfigBo per setting id. The first row seen for an id
     * sets the basic fields and possibly the operation. Every row, the first included, may add a
     * RegisterPlugin.
     */
    private static List<QuickConfigBo> buildConfigModel(DataSet billSettingPg) {
        List<QuickConfigBo> list = new ArrayList<>();
        if(billSettingPg == null){
            return list;
        }

        Map<Long,QuickConfigBo> configMap = new HashMap<>();
        for (Row configDo : billSettingPg) {
            log.info("【一键报销】加载配置项：" + configDo);
            Long id = configDo.getLong("id");
            Long pgId = configDo.getLong("pgid");
            Long billGroup = configDo.getLong("billgroup");
            Long pgBizItem = configDo.getLong("pgbizitem");
            String pluginPath = configDo.getString("pluginpath");
            String clickSign = configDo.getString("clicksign");
            String invoicePluginPath = configDo.getString("invoicepluginpath");

            QuickConfigBo bo;
            // Later rows for an id already seen skip the field setup and only feed the
            // register-plugin step below.
            if(configMap.containsKey(id)){
                bo = configMap.get(id);
            }else {
                bo = new QuickConfigBo();
                bo.setId(id);
                bo.setBizItem(configDo.getLong("bizitem"));
                // When formtitle is empty, the name falls back to the group name.
                bo.setName(StringUtils.isNotEmpty(configDo.getString("formtitle"))?configDo.getString("formtitle"):configDo.getString("groupname"));
                bo.setReimburseType(configDo.getString("reimbursetype"));
                bo.setFastReimburse(configDo.getBoolean("fastreimburse"));
                bo.setGroup(configDo.getLong("group"));
                bo.setSrcFormId(configDo.getString("groupnumber"));
                bo.setMenuImg(configDo.getString("picturefield"));
                bo.setCreateOrg(configDo.getLong("createorg"));
                bo.setCreateTime(configDo.getDate("createtime"));

                // 报销单的单据操作配置
                if (pgId != null && pgId != 0L && billGroup!= null && billGroup!=0L && pgBizItem != null && pgBizItem != 0L
                        && (!StringUtils.isEmpty(pluginPath) || !StringUtils.isEmpty(clickSign) || StringUtils.isNotEmpty(invoicePluginPath))) {
                    // The operation is filled only when pgid, billgroup and pgbizitem are all
                    // nonzero and at least one of pluginpath, clicksign or invoicepluginpath has
                    // text. Its client type is taken from the row's clienttype.
                    OperationConfigBo operation = bo.getOperation();
                    bo.setInvoicePlugin(configDo.getLong("pgid"));
                    operation.setId(pgId);
                    operation.setBillGroup(billGroup);
                    operation.setBizItem(pgBizItem);
                    operation.setPluginPath(pluginPath);
                    operation.setDefault(configDo.getBoolean("isdefault"));
                    operation.setClickSign(clickSign);
                    operation.setClientType(configDo.getString("clienttype"));
                }
                configMap.put(bo.getId(),bo);
            }
            
            
            // Each row with an invoice plugin path adds one RegisterPlugin, so a setting with
            // three plugin-entry rows ends up with three, in row order.
            if(StringUtils.isNotEmpty(invoicePluginPath)){
                List<RegisterPlugin> registerPlugins = bo.getOperation().getRegisterPlugins();
                RegisterPlugin plugin = new RegisterPlugin();
                plugin.setInvoicePluginPath(invoicePluginPath);
                plugin.setInvoiceClickSign(configDo.getString("invoiceclicksign"));
                plugin.setInvokeMethod(configDo.getString("invokemethod"));
                plugin.setInvokeType(configDo.getString("invoketype"));
                plugin.setPluginEnable(configDo.getBoolean("pluginenable"));
                registerPlugins.add(plugin);
            }
        }
        // The result follows HashMap iteration order, not the order of the DataSet rows.
        list = new ArrayList<>(configMap.values());
        return list;
    }

    /**
     * Counts the current user's er_reimbursebill_ds rows per bizitem since a start date. Configs
     * for bizitems the user has used come first, from most to least used, and all the other
     * configs follow.
     */
    public static final List<QuickConfigBo> getSortConfigs(List<QuickConfigBo> input) {
        // 用当前登录人的id和6个月前的月初日，查出er_reimbursebill_ds的业务事项id
        List<Long> bizItemIds = input.stream().map(config -> config.getBizItem())
            .collect(Collectors.toList());
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());

        QFilter filter = new QFilter("applier", "=", currentUserId);
        filter.and("bizitem", "in", bizItemIds);

        LocalDate now = LocalDate.now();

        // The start is midnight, in the system time zone, on the first day of the month six months
        // back. For example, from any day in month M it is day 1 of month M-6.
        Date startDate = Date.from(now.plusMonths(-6).
                with(TemporalAdjusters.firstDayOfMonth()).
                atStartOfDay().
                atZone(ZoneId.systemDefault()).
                toInstant());

        filter.and("bizdate", ">=", startDate);
        log.info(String.format("【一键报销】排序条件：%s，%s，%s。", currentUserId, bizItemIds, startDate));

        DynamicObjectCollection bizItemCollection = QueryServiceHelper.query("er_reimbursebill_ds", "bizitem",
                new QFilter[] { filter });

        // When the user has no matching records, the input list itself is returned unchanged.
        if(CollectionUtils.isEmpty(bizItemCollection)){
            return input;
        }

        // 根据bizitem_id进行分组
        Map<Long, List<DynamicObject>> bizItem_group = bizItemCollection.stream().filter(bizItem->bizItem.getLong("bizitem")!=0L).collect(Collectors.groupingBy(bizItem -> bizItem.getLong("bizitem")));

        // 按使用次数从大到小排序
        List<Map.Entry<Long, List<DynamicObject>>> list = new ArrayList<>(bizItem_group.entrySet());
        // Sorts in descending order of record count. If bizitem 7 has 3 rows and bizitem 9 has 1
        // row, 7 comes first. Collections.sort is stable, so ties keep the grouping map's
        // iteration order. Rows with bizitem 0 were dropped just above.
        Collections.sort(list, (o1, o2) -> {
            if (o1.getValue().size() > o2.getValue().size()) {
                return -1;
            } else if (o1.getValue().size() < o2.getValue().size()) {
                return 1;
            }
            return 0;
        });

        List<Long> sortBizItemIds = list.stream().map(obj
                -> obj.getKey()).collect(Collectors.toList());
        List<QuickConfigBo> output = new ArrayList<>(sortBizItemIds.size());
        List<QuickConfigBo> noMatch = new ArrayList<>(sortBizItemIds.size());
        // For each used bizitem, in sorted order, all input configs with that bizitem are
        // appended, so several configs that share a bizitem stay together.
        for (Long sortBizItemId : sortBizItemIds) {
            List<QuickConfigBo> bizItemCollect = input.stream().filter(obj
                    -> obj.getBizItem().equals(sortBizItemId)).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(bizItemCollect)){
                output.addAll(bizItemCollect);
            }else{
                noMatch.addAll(bizItemCollect);
            }
        }
        // 近期未使用的配置排在最后
        for (QuickConfigBo config : input) {
            // Configs whose bizitem the user has not used in the period keep their input order and
            // go after the sorted ones.
            if (!sortBizItemIds.contains(config.getBizItem())) {
                noMatch.add(config);
            }
        }
        output.addAll(noMatch);
        return output;
    }
}
