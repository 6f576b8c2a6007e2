/*
 * Finds the trip reimbursement bills created downstream from a trip request, using the bill-flow
 * tracker, and opens the first one that is not in status H. It opens that bill for editing or
 * read-only, in a desktop or mobile form that matches the calling view. It also has static helpers
 * for push and conversion code. These fill a target bill's default payee account row, build a
 * one-row multi-select basedata value, and copy multi-select basedata reference ids from source
 * trip entry rows to target rows by index. The class holds no state of its own. Each helper works
 * only on the objects passed to it.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IMobileListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅单据关联工具类
 */
@KSObject
public class BillRelateUtils {
	
	/**
	 * 判断申请单是否存在已关联的报销单
	 * @param tripreqbillInfo
	 * @param view
	 * @return
	 */
	@SdkDeprecated  
	public static boolean existReimburse(DynamicObject tripreqbillInfo, IFormView view) {
		// When isloan is true, no lookup happens and the method returns false without opening any
		// form.
		boolean isloan = tripreqbillInfo.getBoolean("isloan");
		if(!isloan) {
			// 查找是否已有下游单据，有则跳转显示
			int existReimburseCount = BillRelateUtils.showExistTripReimburseBills(view,
					(Long) tripreqbillInfo.getPkValue());
			// A positive count means showExistTripReimburseBills has already opened the first
			// downstream bill, so true also signals that a form was shown.
			if (existReimburseCount > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取下游差旅报销单
	 */
	@SuppressWarnings("Duplicates")
	public static DynamicObjectCollection getExistReimburseBills(Long sourceBillId) {
		// findTargetBills groups downstream ids by target entity. Only the er_tripreimbursebill
		// group is used, so other downstream bill types never count.
		Map<String, HashSet<Long>> targetBillGroup = BFTrackerServiceHelper.findTargetBills("er_tripreqbill",
				new Long[] { sourceBillId }); // 查询下游单据
		QFilter qFilter = new QFilter("id", "in", targetBillGroup.get("er_tripreimbursebill")); // 差旅报销单
		// Bills in status H are excluded. A request whose only reimbursements are in status H is
		// treated as having none.
		qFilter = qFilter.and(new QFilter("billstatus", "!=", "H"));
		// Only id and billstatus are selected, which are the two fields showExistReimburseBills
		// reads.
		DynamicObjectCollection existReimburseBills = QueryServiceHelper.query("er_tripreimbursebill","id,billstatus",new QFilter[] { qFilter });// 状态不为H的单据
		return existReimburseBills;
	}
	
	/**
	 * 获取下游差旅报销单
	 */
	@SuppressWarnings("Duplicates")
	private static DynamicObjectCollection getExistTripReimburseBills(Long tripReqId) {
		Map<String, HashSet<Long>> targetBillGroup = BFTrackerServiceHelper.findTargetBills("er_tripreqbill",
				new Long[] { tripReqId }); // 查询下游单据
		QFilter qFilter = new QFilter("id", "in", targetBillGroup.get("er_tripreimbursebill")); // 差旅报销单
		qFilter = qFilter.and(new QFilter("billstatus", "!=", "H"));
		// This query also selects billkind, which showExistTripReimburseBills needs to choose
		// between the grid form and the standard form for er_tripreqbill sources.
		DynamicObjectCollection existReimburseBills = QueryServiceHelper.query("er_tripreimbursebill","id,billstatus,billkind",new QFilter[] { qFilter });// 状态不为H的单据
		return existReimburseBills;
	}

	/**
	 * 获取下游差旅报销单（新）
	 */
	@SuppressWarnings("Duplicates")
	private static DynamicObjectCollection getExistTripReimburseBillInters(Long tripReqId) {
		// This is the same lookup with a different pairing: the source entity is
		// er_tripreqbill_inter and the target is er_tripreimburse_cardgrid.
		Map<String, HashSet<Long>> targetBillGroup = BFTrackerServiceHelper.findTargetBills("er_tripreqbill_inter",
				new Long[] { tripReqId }); // 查询下游单据
		QFilter qFilter = new QFilter("id", "in", targetBillGroup.get("er_tripreimburse_cardgrid")); // 差旅报销单
		qFilter = qFilter.and(new QFilter("billstatus", "!=", "H"));
		DynamicObjectCollection existReimburseBills = QueryServiceHelper.query("er_tripreimburse_cardgrid","id,billstatus,billkind",new QFilter[] { qFilter });// 状态不为H的单据
		return existReimburseBills;
	}
	
	/**
	 * Returns the number of downstream bills that are not in status H, and opens the first one in
	 * targetFormId when there is one. The query always starts from er_tripreqbill, whatever
	 * targetFormId is. On mobile views, getShowParameter adds the _mob suffix, so callers pass the
	 * desktop form id.
	 */
	@KSMethod
	public static int showExistReimburseBills(IFormView view, String targetFormId, Long sourceBillId) {
		DynamicObjectCollection existReimburseBills = getExistReimburseBills(sourceBillId);
		int existReimburseCount = existReimburseBills.size();
		if (existReimburseCount > 0) {
			// Only the first row is opened, in whatever order the query returns rows.
			DynamicObject existReimburseBill = existReimburseBills.get(0);
			String existBillStatus = existReimburseBill.getString("billstatus");
			OperationStatus status = null;
			// Status A or D, in any case, opens the bill for editing. Any other status, null
			// included, opens it read-only. For example, "d" gives EDIT and "C" gives VIEW.
			if ("A".equalsIgnoreCase(existBillStatus) || "D".equalsIgnoreCase(existBillStatus)) {
				status = OperationStatus.EDIT;
			} else {   // 查看
				status = OperationStatus.VIEW;
			}
			Long existReimburseId = existReimburseBill.getLong("id");
			BillShowParameter billShowParameter = getShowParameter(targetFormId, view, existReimburseId, status);
			view.showForm(billShowParameter);
		}
		return existReimburseCount;
	}
	
	/**
	 * 查找申请单的下游报销单，存在则打开第一张
	 * 
	 * @param view            前端视图
	 * @param tripReqId       申请单id
	 * @return 下游报销单数量
	 */
	@SuppressWarnings("Duplicates")
	private static int showExistTripReimburseBills(IFormView view, Long tripReqId) {
		String formId = "er_tripreqbill";
		// List views report the bill form they list, and card views report their own form id.
		// Either way formId names the source form shown to the user.
		if (view instanceof ListView) {   // 列表页面
			ListView listView = (ListView) view;
			formId = listView.getBillFormId();
		}
		else { // 卡片页面
			formId = view.getFormShowParameter().getFormId();
		}
		DynamicObjectCollection existReimburseBills = new DynamicObjectCollection();
		// Every form id other than er_tripreqbill, er_tripreqbill_inter included, goes through the
		// inter lookup.
		if(formId.equals("er_tripreqbill")) {
			existReimburseBills = getExistTripReimburseBills(tripReqId);
		}else {
			existReimburseBills = getExistTripReimburseBillInters(tripReqId);
		}
		int existReimburseCount = existReimburseBills.size();
		// With no downstream bills, nothing is opened and 0 is returned.
		if (existReimburseCount > 0) {
			DynamicObject existReimburseBill = existReimburseBills.get(0);
			String existBillStatus = existReimburseBill.getString("billstatus");
			OperationStatus status = null;
			if ("A".equalsIgnoreCase(existBillStatus) || "D".equalsIgnoreCase(existBillStatus)) {
				status = OperationStatus.EDIT;
			} else {   // 查看
				status = OperationStatus.VIEW;
			}
			
			BillShowParameter billShowPrameter = new BillShowParameter();
			ShowType showType;
			Long existReimburseId = existReimburseBill.getLong("id");		 
			// formId is still the source form id here. It is then overwritten with the target form
			// to open, so both branches must assign it.
			if(formId.equals("er_tripreqbill")) {
				// 先看报销单种类
				String billKind = existReimburseBill.getString("billkind");
				
				// 手机端使用手机端单据			
				boolean isMobVer = view instanceof IMobileListView || view instanceof IMobileView;
				// On mobile, billkind "1" selects the grid mobile form and any other kind selects
				// the standard mobile form. On desktop, billkind "1" gives er_tripreimbill_grid.
				if (isMobVer) {
					billShowPrameter = new MobileBillShowParameter();
					showType = ShowType.Floating;
					formId = StringUtils.equals(billKind, "1") ? "er_tripreim_grid_mb" : "er_tripreimbursebill_mob"; // 手机端单据	
				} else {
					// The desktop branch reuses the calling view's show type, so the bill opens
					// the same way as the current form.
					showType = view.getFormShowParameter().getFormConfig().getShowType();
					formId = StringUtils.equals(billKind, "1") ? "er_tripreimbill_grid" : "er_tripreimbursebill"; // 电脑端单据
				}
			}else {
				// 手机端使用手机端单据			
				boolean isMobVer = view instanceof IMobileListView || view instanceof IMobileView;
				// For inter sources, the same cardgrid form is used on mobile and desktop; only
				// the parameter class and the show type differ.
				if (isMobVer) {
					billShowPrameter = new MobileBillShowParameter();
					showType = ShowType.Floating;
					formId = "er_tripreimburse_cardgrid";    // 手机端并没有区分报销方式
				} else {
					showType = view.getFormShowParameter().getFormConfig().getShowType();
					formId = "er_tripreimburse_cardgrid";  // 电脑端单据
				}
			}
			
			// The parent form id is taken from the current view, so the opened bill hangs under
			// the same parent.
			billShowPrameter.setParentFormId(view.getFormShowParameter().getParentFormId());
			billShowPrameter.getOpenStyle().setShowType(showType);
			billShowPrameter.setFormId(formId);
			billShowPrameter.setStatus(status);
			billShowPrameter.setPkId(existReimburseId);
			
			// The caption is read from the target form's metadata, so this must run after formId
			// holds its final value.
			billShowPrameter.setCaption(FormMetadataCache.getFormConfig(formId).

					getCaption().getLocaleValue());
			view.showForm(billShowPrameter);						
		}
		return existReimburseCount;			
	}
	
	/**
	 * On mobile views, the parameter is replaced by a MobileBillShowParameter and "_mob" is
	 * appended to entityId. For example, er_tripreimbursebill becomes er_tripreimbursebill_mob. A
	 * fixed caption is set only for the desktop er_tripreimbursebill form.
	 */
	private static BillShowParameter getShowParameter(String entityId, IFormView view, Long billid, OperationStatus operationStatus) {
		BillShowParameter billShowPrameter = new BillShowParameter();
		ShowType showType;
		// 手机端使用手机端单据			
		boolean isMobVer = view instanceof IMobileListView || view instanceof IMobileView;
		if (isMobVer) {
			// The swap happens before any setter is called, so no earlier setting is lost on the
			// replaced object.
			billShowPrameter = new MobileBillShowParameter();
			showType = ShowType.Floating;
			entityId = entityId + "_mob";
		} else {
			showType = view.getFormShowParameter().getFormConfig().getShowType();
			if (entityId.equals("er_tripreimbursebill")) {
				// The caption comes from the localized resource entry BillRelateUtils_0 in
				// fi-er-business.
				billShowPrameter.setCaption(ResManager.loadKDString("差旅报销单", "BillRelateUtils_0", "fi-er-business", new Object[0]));
			}
		 }
		billShowPrameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		billShowPrameter.getOpenStyle().setShowType(showType);
		billShowPrameter.setFormId(entityId);
		billShowPrameter.setStatus(operationStatus);
		billShowPrameter.setPkId(billid);  
		return billShowPrameter;
	}
	
	@KSMethod
	public static void cancelF7MulSelect(AbstractFormPlugin formPlugin) {
		// The view must contain a basedata control keyed "payer". The cast fails for any other
		// control type.
		BasedataEdit payerF7 = formPlugin.getView().getControl("payer");
		// The listener runs before every F7 selection list opens and turns off multi-select, so
		// only one payer can be picked each time.
		payerF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setMultiSelect(false);
		});
	}

	/**
	 * 已废弃，返回空集合
	 *
	 * @param targetTripEntry
	 * @return
	 */
	@Deprecated
	public static Set<Long> getTargetTravelerIdSet(DynamicObject targetTripEntry) {
		// Always returns a new, empty, mutable set and ignores the argument.
		Set<Long> travelerIdSet = new HashSet<>();
		return travelerIdSet;
	}

	/**
     * 默认账户
     * @param userId
     * @param targetBill
     * @param billDataEntity
     */
    public static void setDefaultAccount(Long userId, DynamicObject targetBill, ExtendedDataEntity billDataEntity) {
        // 账户分录设置默认值
		DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount(userId);

		// The first account row is reused. When the entry is empty, a row is added, so exactly one
		// row gets the default values.
		DynamicObjectCollection accounts = targetBill.getDynamicObjectCollection("accountentry");
		// 取第一行
		DynamicObject account = (accounts.size() > 0) ? accounts.get(0) : accounts.addNew();
		// When the user has no default account, only paymode may be filled, and any existing payer
		// fields are kept.
		if (defaultAccount != null) {
			account.set("payeraccount02", defaultAccount.getString("payeraccount02"));
			account.set("payeraccount",defaultAccount.getString("payeraccount"));
			account.set("payeraccount01",defaultAccount.getString("payeraccount01"));
			account.set("payer", defaultAccount);
			account.set("payerbank_id", defaultAccount.getLong("payerbank_id"));
			account.set("payername", defaultAccount.getString("outpayer"));

			// The currency is copied only when the bill's iscurrency flag is true and the account
			// has a CURRENCY value. The row gets its primary key, not the object.
			boolean isCurrency = targetBill.getBoolean("iscurrency");
			if (isCurrency) {
				DynamicObject currency = defaultAccount.getDynamicObject("CURRENCY");
				if (currency != null) {
					account.set("accountcurrency", currency.getPkValue());
				}
			}
		}

        // A default paymode is set only when the row has none, so a paymode already present is
        // never overwritten.
        if(account.get("paymode")==null){
            DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
            account.set("paymode", payMode);
        }
        // The edited collection is written back through the extended data entity so the target
        // bill data carries the row.
        billDataEntity.setValue("accountentry", accounts);
    }
    
	/**
	 * 生成多选基础资料属性值
	 * 
	 * @param entity     实体
	 * @param subEntity  子实体
	 * @param propName   属性名
	 * @param baseData   基础资料数据
	 * @return 多选基础资料属性值
	 */
	@SdkDeprecated
	public static DynamicObjectCollection generateMultiPropValue(DynamicObject entity, DynamicObject subEntity,
			String propName, DynamicObject baseData) {
		// entity must be an entry row. Its type's parent names the bill, whose metadata is looked
		// up, and its own type names the entry.
		String formID = entity.getDataEntityType().getParent().getName();
		String entityName = entity.getDataEntityType().getName();

		IDataEntityProperty currentProperty;
		// subEntity only decides the metadata path, through the sub-entry keyed "entryentity". Its
		// contents are otherwise unused.
		if (subEntity != null) {
			// 属性位于分录下的子分录entryentity中
			IDataEntityProperty subEntry = ((EntryProp) EntityMetadataCache.getDataEntityType(formID).getProperties()
					.get(entityName)).getDynamicCollectionItemPropertyType().getProperties().get("entryentity");
			currentProperty = ((SubEntryProp) subEntry).getDynamicCollectionItemPropertyType().getProperties()
					.get(propName);
		} else {
			currentProperty = ((EntryProp) EntityMetadataCache.getDataEntityType(formID).getProperties().get(entityName))
					.getDynamicCollectionItemPropertyType().getProperties().get(propName);
		}
		// The property must be a multi-select basedata property, or the cast throws.
		DynamicObjectType currentProType = ((MulBasedataProp) currentProperty).getDynamicCollectionItemPropertyType();
		// The map only ever holds baseData. The result is therefore a collection owned by entity,
		// with exactly one row that points to baseData.
		Map<Object, DynamicObject> rowsByBaseDataId = new HashMap<>();
		DynamicObject newObj = new DynamicObject(currentProType);
		newObj.set("fbasedataid", baseData);
		// Both the referenced object and its id are set on the new row.
		newObj.set("fbasedataid_id", baseData.getPkValue());
		rowsByBaseDataId.put(baseData.getPkValue(), newObj);
		DynamicObjectCollection collection = new DynamicObjectCollection(currentProType, entity);
		for (Map.Entry<Object, DynamicObject> entry : rowsByBaseDataId.entrySet()) {
			collection.add(entry.getValue());
		}
		return collection;
	}
	
	 /**
     * 下游单据对应几行，从源单获取对应几行的多选基础资料的refID
     * @param mulFieldKey  多选基础资料标识
     * @param sourceBillObject  源对象
     * @param srcMainType   源实体
     * @param tgtMainType   目标实体
     * @param targetBill   目标对象
     */
    public static void getTargetTripentryMulFieldKeyInfo(String mulFieldKey,DynamicObject sourceBillObject,BillEntityType srcMainType, BillEntityType tgtMainType,
                                                          DynamicObject targetBill){
        // 根据行号,获取下游单据、源单相同字段的属性
        MulBasedataProp targetFieldProp = (MulBasedataProp)tgtMainType.findProperty(mulFieldKey);
        // Both entity types must declare mulFieldKey as a multi-select basedata property on their
        // trip entry.
        MulBasedataProp sourceFieldProp = (MulBasedataProp)srcMainType.findProperty(mulFieldKey);

        // 源单与下游单据的出差行
        DynamicObjectCollection sourceBillTripentrys=sourceBillObject.getDynamicObjectCollection("tripentry");
        DynamicObjectCollection targetBillTripentrys=targetBill.getDynamicObjectCollection("tripentry");

        // 多出来的源单数据限制到下游单据最后一行
        for (int i = 0; i < sourceBillTripentrys.size(); i++) {
            // Extra source rows map to the last target row. For example, with 3 source rows and 2
            // target rows, i=2 maps to j=1. The target must have at least one tripentry row.
            int j=i<targetBillTripentrys.size() ? i : targetBillTripentrys.size() - 1;   // 取最后一行
            // 获取下游行的行项目
            DynamicObject targetBillTripentry = targetBillTripentrys.get(j);
            DynamicObjectCollection targetFieldRows = targetBillTripentry.getDynamicObjectCollection(mulFieldKey);
            // The target row is cleared on every pass. When several source rows map to the last
            // target row, only the last source row's values remain there.
            targetFieldRows.clear();//清空
            DynamicObject sourceBillTripentry = sourceBillTripentrys.get(i);
            // 获取源行行项目
            DynamicObjectCollection sourceFieldRows = sourceBillTripentry.getDynamicObjectCollection(mulFieldKey);

            for (DynamicObject srcFieldRow : sourceFieldRows) {
                DynamicObject targetFieldRow = new DynamicObject(targetFieldProp.getDynamicCollectionItemPropertyType());
                // 取源行多选基础资料的id
                targetFieldProp.getRefIdProp().setValue(targetFieldRow, sourceFieldProp.getRefIdProp().getValue(srcFieldRow));
                targetFieldRows.add(targetFieldRow);
            }
        }
    }
    
	/**
	 * 已废弃，返回空列表
	 *
	 * @param targetBill
	 * @param targetTripEntry
	 * @param travelerIdSet
	 * @param tripExpenseItemMap
	 * @param tripOrders
	 * @param montrhEntryMap
	 * @param isShowInvoiceEntry
	 * @return
	 */
	@Deprecated
	public static List<Map<String, Object>> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry,
			Set<Long> travelerIdSet, Map<String, List<DynamicObject>> tripExpenseItemMap,
			List<Map<String, Object>> tripOrders, Map<String, Object> montrhEntryMap, boolean isShowInvoiceEntry) {
		// Always returns a new, empty list and ignores every argument.
		return new ArrayList<>();
	}
  
	 /**
     * 下游单据对应多个行项目，从源单的多个获取对应的多选基础资料的refID
     * @param mulFieldKey  多选基础资料标识
     * @param sourceBillObject  源对象
     * @param srcMainType   源实体
     * @param tgtMainType   目标实体
     * @param targetBill   目标对象
     */
	@SdkDeprecated
    public static void getTargetTripentryMulFieldKeyInfoMutiBOTP(String mulFieldKey,DynamicObject[] sourceBillObject,BillEntityType srcMainType, BillEntityType tgtMainType,
                                                          DynamicObject targetBill){
        // 根据行号,获取下游单据、源单相同字段的属性
        MulBasedataProp targetFieldProp = (MulBasedataProp)tgtMainType.findProperty(mulFieldKey);
        // Both types must define mulFieldKey as multi-select basedata. Rows from all source bills
        // are mapped by one running index.
        MulBasedataProp sourceFieldProp = (MulBasedataProp)srcMainType.findProperty(mulFieldKey);

        // 所有源单的出差行
		List<DynamicObject> sourceTripEntry = Arrays.stream(sourceBillObject)
				.flatMap(sourceBill -> sourceBill.getDynamicObjectCollection("tripentry").stream())
				.collect(Collectors.toList());

        // Source rows were concatenated bill by bill in array order. For example, bills with 2 and
        // 1 trip rows give indexes 0, 1 and 2.
        DynamicObjectCollection targetBillTripentrys=targetBill.getDynamicObjectCollection("tripentry");
    	// The target rows go through adjuestTripEntrys before index pairing, so the mapping uses
    	// the rows as that call leaves them.
    	TripReimburseServiceHelper.adjuestTripEntrys(targetBillTripentrys);
        for (int i = 0; i < sourceTripEntry.size(); i++) {
            // The clamping matches the single-source version: extra source rows overwrite the last
            // target row.
            int j=i<targetBillTripentrys.size() ? i : targetBillTripentrys.size() - 1;   // 取最后一行
            // 获取下游行的行项目
            DynamicObject targetBillTripentry = targetBillTripentrys.get(j);
            DynamicObjectCollection targetFieldRows = targetBillTripentry.getDynamicObjectCollection(mulFieldKey);
            // Clearing here means a target row keeps only the values of the last source row mapped
            // to it.
            targetFieldRows.clear();//清空
            DynamicObject sourceBillTripentry = sourceTripEntry.get(i);
            // 获取源行行项目
            DynamicObjectCollection sourceFieldRows = sourceBillTripentry.getDynamicObjectCollection(mulFieldKey);

            for (DynamicObject srcFieldRow : sourceFieldRows) {
                DynamicObject targetFieldRow = new DynamicObject(targetFieldProp.getDynamicCollectionItemPropertyType());
                // 取源行多选基础资料的id
                targetFieldProp.getRefIdProp().setValue(targetFieldRow, sourceFieldProp.getRefIdProp().getValue(srcFieldRow));
                targetFieldRows.add(targetFieldRow);
            }
        }
    }

	/**
	 * 已废弃，返回空列表
	 */
	@Deprecated
	public static List<DynamicObject> getDefaultExpenseItems(Long companyId, String isTrainEntry) {
		// Always returns a new, empty list and ignores both arguments.
		List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(1);
		return dynList;
	}

	/**
	 * 已废弃，不做任何处理
	 */
	@Deprecated
	public static void initDefaultTargetEntryData(List<DynamicObject> dynList, DynamicObject dynObj, String number, int index) {

	}

}
