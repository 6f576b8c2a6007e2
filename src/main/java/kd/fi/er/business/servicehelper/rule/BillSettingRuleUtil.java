/*
 * Applies per-bill-type form setting rules to expense forms and their data. It finds the field
 * that drives rule selection for a bill type, falling back to a parent bill type, and builds a
 * BillSettingRuleInfo from that field's value and the company. The rule info then retitles the
 * form, renames captions, and hides, requires or locks fields on PC and mobile views. Conditional
 * locks evaluate an expression in a Rhino JavaScript scope filled from row values, for every row
 * when the form loads or for one changed row. checkMustInput turns blank required values into
 * localized messages.
 */
package kd.fi.er.business.servicehelper.rule;

import com.google.common.collect.ArrayListMultimap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.js.ErContextFactory;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo.LockConditionInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo.MustInputField;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stateless static helpers. The only shared state is the logger and the JavaScript context
 * factory, so every method depends only on its arguments and the backing services.
 */
public class BillSettingRuleUtil {

    private static Log log = LogFactory.getLog(BillSettingRuleUtil.class);

    /**
     * 获取表单配置规则信息（前端使用）
     * 
     * @param model
     * @return
     */
    public static BillSettingRuleInfo getBillSettingRuleInfo(IDataModel model){
        BillSettingRuleInfo billSettingRuleInfo = null;
        String billtype = model.getDataEntityType().getName();
        // The control field comes from the er_setting_group row whose number equals the bill type
        // name. When no field is found the form gets no rule info, and the callers treat null as
        // "no rules".
        String controlfield = getControlField(billtype);
        if(controlfield == null){
            return null;
        }
        // The configured field can be missing from this form's model. Returning null here avoids
        // reading a property the model does not have.
        if (model.getProperty(controlfield) == null) {
            return null;
        }
        // A rule is always chosen per company, so a bill without a company yields null even when
        // the control field has a value.
        DynamicObject company = (DynamicObject)model.getValue("company");
        if(company != null){
            Object value = model.getValue(controlfield);
            billSettingRuleInfo = BillSettingRuleInfo.getInstance(controlfield, value, ErCommonUtils.getPk(company), billtype);
        }
        return billSettingRuleInfo;
    }

    private static String getControlField(String billtype){
        DynamicObject queryOne =
            QueryServiceHelper.queryOne("er_setting_group", "controlfield", new QFilter[] {new QFilter("number", "=", billtype)});
        if (queryOne != null) {
            String controlField = queryOne.getString("controlfield");
            if (StringUtils.isNotBlank(controlField)) {
                return controlField;
            }
        }
        // 控制字段如果没找到则去拿父级单据的控制字段
        String srcBillType = null;
        if (ErEntityTypeUtils.isDailyApplyBill(billtype)) {
            srcBillType = "er_dailyapplybill";
        } else if (ErEntityTypeUtils.isDailyReimburseBill(billtype)) {
            srcBillType = "er_dailyreimbursebill";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(billtype)) {
            srcBillType = "er_publicreimbursebill";
        }
        // Falls back once to the base bill type of the same family, so a derived daily apply bill
        // type without its own row uses er_dailyapplybill's field. The equals check stops the
        // recursion when the base type itself has no configured field.
        if (StringUtils.isNotBlank(srcBillType) && !billtype.equals(srcBillType)) {
            return getControlField(srcBillType);
        }
        log.info("{} not exist controlfield", billtype);
        return null;
    }

    /**
     * 获取表单配置规则信息
     * 
     * @param dataEntity
     * @return
     */
    public static BillSettingRuleInfo getBillSettingRuleInfo(DynamicObject dataEntity){
        BillSettingRuleInfo billSettingRuleInfo = null;
        String billtype = dataEntity.getDynamicObjectType().getName();
        String controlfield = getControlField(billtype);
        if (dataEntity.getDynamicObjectType().getProperty(controlfield) == null) {
            return null;
        }
        DynamicObject company = (DynamicObject)dataEntity.get("company");
        if(company != null){
            Object value = dataEntity.get(controlfield);
            // Unlike the model overload, the company primary key is cast straight to Long, so it
            // must already be a Long here.
            billSettingRuleInfo = BillSettingRuleInfo.getInstance(controlfield, value, (Long)company.getPkValue(), billtype);
        }
        return billSettingRuleInfo;
    }

    /**
     * 设置表单名称（pc端）
     * 
     * @param billSettingRuleInfo
     * @param view
     */
    public static void setFormTitleForPC(BillSettingRuleInfo billSettingRuleInfo, IFormView view){
        // The title is only replaced when the rule carries a non-blank localized title; otherwise
        // the designed title stays.
        if (billSettingRuleInfo != null && billSettingRuleInfo.getFormTitle() != null
            && StringUtils.isNotBlank(billSettingRuleInfo.getFormTitle().getLocaleValue())) {
            view.setFormTitle(new LocaleString(billSettingRuleInfo.getFormTitle().getLocaleValue()));
        }
    }
    /**
     * 设置表单名称（移动端）
     * 
     * @param billSettingRuleInfo
     * @param view
     */
    public static void setFormTitleForMob(BillSettingRuleInfo billSettingRuleInfo, IFormView view){
        if (billSettingRuleInfo != null && billSettingRuleInfo.getFormTitle() != null
            && StringUtils.isNotBlank(billSettingRuleInfo.getFormTitle().getLocaleValue())) {
            // Mobile views are retitled through the client command setCaption rather than
            // setFormTitle.
            view.executeClientCommand("setCaption", new Object[] {
                    billSettingRuleInfo.getFormTitle().getLocaleValue()
            });
        }
    }

    /**
     * 设置字段名称（pc端）
     * 
     * @param billSettingRuleInfo
     * @param view
     */
    public static void setFieldNameForPC(BillSettingRuleInfo billSettingRuleInfo, IFormView view){
        if (billSettingRuleInfo == null) {
            return;
        }
        setFieldName(billSettingRuleInfo, view, false);
    }

    private static void setFieldName(BillSettingRuleInfo billSettingRuleInfo, IFormView view, boolean isMob){
        Map<String, ILocaleString> fieldCaption = billSettingRuleInfo.getFieldCaption();
        for (Entry<String, ILocaleString> entry : fieldCaption.entrySet()) {
            String fieldName = entry.getKey();
            // A key such as "a.b" addresses column b of grid a, and a plain key addresses a header
            // field. Only the first two segments are used.
            String[] arr = fieldName.split("\\.");
            if (arr.length > 1) {
                // EntryGrid.setColumnProperty
                EntryGrid entrytGrid = view.getControl(arr[0]);
                if (entrytGrid != null) {
                    // On mobile the column caption is pushed as control metadata for the column
                    // field itself, not as a grid column property.
                    if (isMob) {// 移动端处理
                        setColumnProperty(view, arr[1], entry.getValue());
                    } else {
                        entrytGrid.setColumnProperty(arr[1], "header", entry.getValue().getLocaleValue());
                    }
                }
            } else {
                // FieldEdit.setCaption
                FieldEdit fieldEdit = view.getControl(fieldName);
                if (fieldEdit != null) {
                    fieldEdit.setCaption(new LocaleString(entry.getValue().getLocaleValue()));
                }
            }
        }
    }
    /**
     * 设置字段名称（移动端）
     * 
     * @param billSettingRuleInfo
     * @param view
     */
    public static void setFieldNameForMob(BillSettingRuleInfo billSettingRuleInfo, IFormView view){
        if (billSettingRuleInfo == null) {
            return;
        }
        setFieldName(billSettingRuleInfo, view, true);
        
    }

    /**
     * 通过客户端更新控件的metadata
     * 
     * @param view
     * @param field
     * @param header
     */
    private static void setColumnProperty(IFormView view, String field, ILocaleString header){
        // Only the zh_CN, en and zh_TW values of the header are sent, so other languages are not
        // updated on the client.
        Map<String, Object> arg = new HashMap<>();
        arg.put("zh_CN", header.getLocaleValue_zh_CN());
        arg.put("en", header.getLocaleValue_en());
        arg.put("zh_TW", header.getLocaleValue_zh_TW());
        Map<String, Object> map = new HashMap<>();
        map.put("header", arg);
        view.updateControlMetadata(field, map);
    }

    /**
     * 设置字段显示隐藏
     * 
     * @param billSettingRuleInfo
     * @param view
     */
    public static void setFieldHidden(BillSettingRuleInfo billSettingRuleInfo, IFormView view){
        // 获取该页面的所有字段
        Long companyid = ErCommonUtils.getPk(view.getModel().getValue("company"));
        String billtype = view.getModel().getDataEntityType().getName();
        // This map holds the fields hidden by any rule for this company and bill type, grouped by
        // header or entry key.
        ArrayListMultimap<String, String> allHiddenMultiMap = BillSettingRuleInfo.getAllHiddenMultiMap(companyid, billtype);
        ArrayListMultimap<String, String> hiddenMultiMap = null;
        if (billSettingRuleInfo != null) {
            hiddenMultiMap = billSettingRuleInfo.getHiddenMultiMap();
        } else {
            // With no rule for the current control value, nothing is exempted, so every field that
            // any rule hides stays hidden.
            hiddenMultiMap = ArrayListMultimap.create();
        }
        if (hiddenMultiMap != null) {
            // removeFields edits allHiddenMultiMap in place, and the fields listed in the current
            // rule are exempted from hiding. For example, head→[a,b,c] minus head→[b] hides only a
            // and c.
            removeFields(allHiddenMultiMap, hiddenMultiMap);
        }
        Set<String> keySet = allHiddenMultiMap.keySet();
        for (String entryName : keySet) {
            List<String> fields = allHiddenMultiMap.get(entryName);
            if (fields.isEmpty()) {// 该实体无需隐藏的字段
                continue;
            }
            Control control = view.getControl(entryName);// 实体/单据头的标识
            // Card entries on mobile need setChildVisible, where row -1 applies the change to all
            // rows. Other controls hide columns or header fields through the view.
            if (control instanceof CardEntry) {
                ((CardEntry)control).setChildVisible(false, -1, (fields.toArray(new String[0])));
            } else {
                // 隐藏字段列或单据头字段
                view.setVisible(false, fields.toArray(new String[0]));
            }
        }

        log.info("field hidden:{}", allHiddenMultiMap);
    }
    /***
     * 从allHiddenMultiMap中去除hiddenMultiMap
     * 
     * @param allHiddenMultiMap
     * @param hiddenMultiMap
     */
    private static void removeFields(ArrayListMultimap<String, String> allHiddenMultiMap,
                    ArrayListMultimap<String, String> hiddenMultiMap){
        Set<String> keySet = hiddenMultiMap.keySet();
        for (String entryName : keySet) {
            List<String> hiddenFieldsList = hiddenMultiMap.get(entryName);
            List<String> allHiddenFieldsList = allHiddenMultiMap.get(entryName);
            // ArrayListMultimap.get returns a live view, so removeAll changes allHiddenMultiMap
            // directly. A key missing from it gives an empty view, and nothing is removed.
            allHiddenFieldsList.removeAll(hiddenFieldsList);
        }
    }

    /**
     * 设置必录字段
     * 
     * @param billSettingRuleInfo
     * @param view
     */
    public static void setFieldMustInput(BillSettingRuleInfo billSettingRuleInfo, IFormView view){
        // Only the required marker is shown here. The values are enforced separately by
        // checkMustInput when the data is validated.
        if (billSettingRuleInfo != null) {
            ArrayListMultimap<String, MustInputField> mustInputMultiMap = billSettingRuleInfo.getMustInputMultiMap();
            // 设置字段必录显示
            Set<String> keySet = mustInputMultiMap.keySet();
            for (String entryName : keySet) {// 获取实体标识集合
                List<MustInputField> fields = mustInputMultiMap.get(entryName);// 获取指定实体标识的字段集合
                if (fields == null) {
                    continue;
                }

                for (MustInputField field : fields) {// 循环实体下的字段，设置显示为必录
                    Control fieldEdit = view.getControl(field.getField());
                    // Keys that do not resolve to a FieldEdit, such as entry keys, are skipped
                    // without error.
                    if (fieldEdit instanceof FieldEdit) {
                        ((FieldEdit) fieldEdit).setMustInput(true);
                    }
                }
            }
        }
    }

    /**
     * 设置字段锁定
     * 
     * @param billSettingRuleInfo
     * @param view
     */
    public static void setFieldLock(BillSettingRuleInfo billSettingRuleInfo, IFormView view){
        if (billSettingRuleInfo == null) {
            return;
        }
        Set<String> lockSets = billSettingRuleInfo.getLockSets();
        if (!lockSets.isEmpty()) {
            // These locks are unconditional, and row index -1 disables the field in every entry
            // row.
            setEnable(view, false, -1, lockSets.toArray(new String[0]));
        }

        Map<String, LockConditionInfo> lockMap = billSettingRuleInfo.getLockMap();
        if (lockMap.isEmpty()) {
            return;
        }
        // Each conditional lock is evaluated against all rows (-1), which the load-time path needs
        // because no row has changed yet.
        Iterator<Entry<String, LockConditionInfo>> iterator = lockMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, LockConditionInfo> entry = iterator.next();
            String fieldKey = entry.getKey();
            LockConditionInfo lockConditionInfo = entry.getValue();
            doLock(view, fieldKey, lockConditionInfo, -1);
        }
    }

    /**
     * 属性改变时通过表达式设置
     *
     * @param billSettingRuleInfo
     * @param view
     * @param fieldName
     * @param changeRowIndex
     */
    public static void setFieldLockByExprWhenPropertyChange(BillSettingRuleInfo billSettingRuleInfo, IFormView view,
        String fieldName, int changeRowIndex){
        // Re-evaluation happens only when the changed field is referenced by some lock condition,
        // so most property changes return at once.
        if (billSettingRuleInfo == null || !billSettingRuleInfo.getEffictiveFields().contains(fieldName)
            || billSettingRuleInfo.getLockMap().isEmpty()) {
            return;
        }
        List<LockConditionInfo> lockConditionInfos = billSettingRuleInfo.getLockConditionInfosByEffictiveField(fieldName);
        if (lockConditionInfos.isEmpty()) {
            return;
        }
        for (LockConditionInfo lockConditionInfo : lockConditionInfos) {
            String fieldKey = lockConditionInfo.getFieldKey();
            // The changed row index passes through, so only that row is re-evaluated. A header
            // field ignores it.
            doLock(view, fieldKey, lockConditionInfo, changeRowIndex);
        }
    }
    private static void doLock(IFormView view, String fieldKey, LockConditionInfo lockConditionInfo, int changeRowIndex){
        Control control = view.getControl(fieldKey);
        if (!(control instanceof FieldEdit)) {
            return;
        }
        FieldEdit fieldEdit = (FieldEdit)control;
        // The parent of the field's property tells whether the field lives on the header or in an
        // entry. RowDataModel is bound to that entity name, so the expression variables resolve
        // against the right row.
        String sourceName = fieldEdit.getProperty().getParent().getName();
        RowDataModel rowModel = new RowDataModel(sourceName, view.getModel());
        if (fieldEdit.getProperty().getParent() instanceof EntryType) {
            // -1 means that every current entry row is evaluated, and each row is enabled or
            // locked on its own.
            if (changeRowIndex == -1) {
                int entryRowCount = view.getModel().getEntryRowCount(sourceName);
                for (int row = 0; row < entryRowCount; row++) {
                    entryDoLock(view, fieldKey, lockConditionInfo, sourceName, rowModel, row);
                }
            } else {
                entryDoLock(view, fieldKey, lockConditionInfo, sourceName, rowModel, changeRowIndex);
            }
        } else {
            rowModel.setRowContext(view.getModel().getDataEntity());
            // A header field uses row index 0. The field is enabled exactly when the condition is
            // false: a true condition gives setEnable(false) and locks it.
            setEnable(view, !exprBoolean(rowModel, lockConditionInfo), 0, fieldKey);
        }
    }

    private static void entryDoLock(IFormView view, String fieldKey, LockConditionInfo lockConditionInfo, String entryName,
        RowDataModel rowModel, int row){
        DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entryName, row);
        // The same rowModel is re-pointed at each row, so the caller's loop relies on this call
        // replacing the previous row context.
        rowModel.setRowContext(entryRowEntity, row);
        setEnable(view, !exprBoolean(rowModel, lockConditionInfo), row, fieldKey);
    }
    /**
     * One factory is shared by all calls. Each evaluation still creates its own Context from it.
     */
    private static final ErContextFactory contextFactory = new ErContextFactory();

    private static boolean exprBoolean(RowDataModel rowModel, LockConditionInfo lockCondition){
        // A fresh context and a fresh standard-object scope are built on every call, so variables
        // from one evaluation never carry over into the next.
        Context context = contextFactory.makeContext();
        contextFactory.enterContext(context);
        try {
        ScriptableObject prototype = context.initStandardObjects();
        prototype.setParentScope(null);
        Scriptable scope = context.newObject(prototype);
        List<String> effictiveFields = lockCondition.getEffictiveFields();
        String express = lockCondition.getLockconditionexpr();
        for (String field : effictiveFields) {
            OutValue<Object> value = new OutValue<>();
            rowModel.tryGetValue(field, value);
            // Dates become "yyyy-MM-dd" strings, so expressions must compare dates as text in that
            // format.
            if (value.get() instanceof Date) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                value.set(df.format(value.get()));
            }
            // Null values become empty strings, so expressions see "" and not undefined for blank
            // fields.
            Object v = value.get() == null ? "" : value.get();
            // Dotted field names are not valid JavaScript identifiers. Both the expression text
            // and the variable name are rewritten with underscores: "a.b" becomes a_b, and ".id"
            // values are turned into strings first.
            if (field.contains(".")) {
                // 普通字段无需处理
                if (field.endsWith(".id")) {
                    v = String.valueOf(v);
                }
                String fileldName = field.replace(".", "_");
                express = express.replace(field, fileldName);
                field = fileldName;
            }
            scope.put(field, scope, v);
        }
        // The prototype is linked after the row variables are put, so standard objects resolve
        // through it while the row values stay on the scope itself.
        scope.setPrototype(prototype);
        Object result = context.evaluateString(scope, express, null, -1, null);
        // Only a real Boolean true counts as met. Any other result, including non-boolean values
        // the script returns, means the condition failed.
        return Boolean.TRUE.equals(result);
        } finally {
            Context.exit();
        }
    }

    private static void setEnable(IFormView view, boolean enable, int rowIndex, String... ctlKeys){
        for (String ctlKey : ctlKeys) {
            Control ctl = view.getControl(ctlKey);
            if (ctl instanceof FieldEdit) {
                ((FieldEdit)ctl).setEnable("", enable, rowIndex);
            }
        }
    }

    /**
     * 去掉字段名中的父实体标识<br>
     * 如：entryentity.caption -> caption
     * 
     * @param fieldname
     * @return
     */
    public static String getRealFieldName(String fieldname){
        // Only the first segment is removed, so "a.b.c" becomes "b.c", and a name without a dot
        // comes back unchanged.
        int indexOf = fieldname.indexOf('.');
        if (indexOf != -1) {
            return fieldname.substring(indexOf + 1);
        }
        return fieldname;
    }

    /**
     * 校验必录字段，返回错误信息
     * 
     * @param extendedDataEntity
     * @param billSettingRuleInfo
     * @return
     */
    public static List<String> checkMustInput(ExtendedDataEntity extendedDataEntity, BillSettingRuleInfo billSettingRuleInfo){
        // The returned list is never null. An empty list means every required value is present or
        // there is no rule.
        List<String> errorMessage = Lists.newArrayListWithExpectedSize(4);

        if (billSettingRuleInfo == null) {
            return errorMessage;
        }
        ArrayListMultimap<String, MustInputField> mustInputMultiMap = billSettingRuleInfo.getMustInputMultiMap();
        Set<String> keySet = mustInputMultiMap.keySet();
        for (String entryName : keySet) {// 获取实体标识集合
            List<MustInputField> fields = mustInputMultiMap.get(entryName);// 获取指定实体标识的字段集合
            if (fields == null) {
                continue;
            }
            // Key "head" checks header values. A key equal to the bill's own entity name lists
            // entries that must have at least one row. Any other key names an entry collection,
            // and each of its rows is checked.
            if ("head".equals(entryName)) {
                // 检查头
                checkValue(errorMessage, extendedDataEntity.getDataEntity(), fields);
            } else if (extendedDataEntity.getDataEntity().getDataEntityType().getName().equals(entryName)) {
                // 检查单据体
                checkEntry(errorMessage, extendedDataEntity.getDataEntity(), fields);
            } else {
                // 检查分录
                DynamicObjectCollection coll = extendedDataEntity.getDataEntity().getDynamicObjectCollection(entryName);
                checkValue(errorMessage, coll, fields);
            }
        }

        return errorMessage;
    }
    private static void checkEntry(List<String> errorMessage, DynamicObject dataEntity, List<MustInputField> fields){
        for (MustInputField entryname : fields) {
            // An entry fails only when it has no rows at all. The values inside the rows are not
            // checked here.
            if (dataEntity.getDynamicObjectCollection(entryname.getField()).isEmpty()) {
                errorMessage.add(String.format(
                    ResManager.loadKDString("请填写“%1s”", "FeeStandardControlOp_mustinputentrytips", "fi-er-opplugin"),
                    getDisplayName(dataEntity, entryname.getField())));
            }
        }
    }
    private static void checkValue(List<String> errorMessage, DynamicObjectCollection entryentities,
        List<MustInputField> fields){
        for (int i = 0; i < entryentities.size(); i++) {
            DynamicObject entry = entryentities.get(i);
            DynamicObjectType type = entry.getDynamicObjectType();
            for (MustInputField field : fields) {
                // A field missing from the row type is skipped, so a required field configured for
                // a different entry is ignored silently.
                if (type.getProperty(field.getField()) == null) {
                    // 字段属性不存在时跳过
                    continue;
                }
                Object value = entry.get(field.getField());
                // Null, an empty string and numeric zero all count as missing. For example, a
                // BigDecimal amount of 0.00 gives 0.0 and is reported.
                if (value == null || StringUtils.isEmpty(value.toString())
                    || (value instanceof Number && 0.0 == ((Number)value).doubleValue())) {
                    // 第%1s行，请填写“%2s”
                    errorMessage.add(String.format(
                        ResManager.loadKDString("第%1s行，请填写“%2s”。", "FeeStandardControlOp_mustinputtips", "fi-er-opplugin"), i + 1,
                        StringUtils.isNotBlank(field.getDiyname()) ? field.getDiyname() : getDisplayName(entry, field.getField())));
                }
            }
        }
    }
    private static void checkValue(List<String> errorMessage, DynamicObject dataEntity, List<MustInputField> fields){
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        for (MustInputField field : fields) {
            if (type.getProperty(field.getField()) == null) {
                // 字段属性不存在时跳过
                continue;
            }
            Object value = dataEntity.get(field.getField());
            // Header values follow the same emptiness rule as entry rows, so a zero number is also
            // reported as missing.
            if (value == null || StringUtils.isEmpty(value.toString())
                || (value instanceof Number && 0.0 == ((Number)value).doubleValue())) {
                errorMessage.add(String.format(
                    ResManager.loadKDString("请填写“%1s”", "FeeStandardControlOp_mustinputheadtips","fi-er-opplugin"),
                    StringUtils.isNotBlank(field.getDiyname()) ? field.getDiyname() : getDisplayName(dataEntity, field.getField())));
            }
        }
    }

    /**
     * 获取指定实体的字段名称
     * 
     * @param entry
     * @param field
     * @return
     */
    public static String getDisplayName(DynamicObject entry, String field){
        DynamicProperty property = entry.getDynamicObjectType().getProperty(field);
        if (property != null) {
            return property.getDisplayName().getLocaleValue();
        }

        // When the field is not on this object's own type, its display name is taken from the
        // parent entity's type, which lets a row-level call name a header field.
        return ((DynamicObject)entry.getParent()).getDynamicObjectType().getProperty(field).getDisplayName().getLocaleValue();
    }
    
    /**
     * 校验bill是否满足指定分录中配置的条件
     * 
     * @param bill
     * @param entry
     * @return
     */
    public static boolean matchByCondition(DynamicObject bill, DynamicObject entry) {
        IFormView view = null;
        try {
            String entityId = bill.getDataEntityType().getName();
            // A bill that came from the database is reloaded by primary key, so the expression
            // reads its stored state rather than the instance passed in.
            if (bill.getDataEntityState().getFromDatabase()) {
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entityId);
            }
            // The view only supplies a data model for RowDataModel, and it is always closed in
            // finally, even when the evaluation fails.
            view = ErAIUtils.getView(entityId);
            RowDataModel rowModel = new RowDataModel(entityId, view.getModel());
            rowModel.setRowContext(bill);

            Map<String, Set<String>> map = new HashMap<>(8);
            // Only the condition expression and condition columns of the entry matter here. The
            // field key stays empty because nothing is locked.
            LockConditionInfo lockConditionInfo = new LockConditionInfo("", entry.getString("conditionjs_tag"),
                entry.getString("condition_tag"), map);
            return exprBoolean(rowModel, lockConditionInfo);
        } catch (Exception e) {
            // Any failure is logged and counted as no match, so callers get false rather than an
            // exception.
            log.error(e.getMessage(), e);
        } finally {
            if (view != null) {
                view.close();
            }
        }

        return false;
    }

    /**
     * 提取指定BillSettingRuleInfo的必填字段信息
     * 
     * @param ruleInfo
     * @return key：实体key（head或者实体的标记），value：字段key(fieldKey)、字段名(displayName)
     */
    public static Map<String, List<Map<String, String>>> getMustInputFieldsAsMap(BillSettingRuleInfo ruleInfo) {
        // LinkedHashMap keeps the multimap's key order, so the head and entry keys come out in the
        // order they were configured.
        Map<String, List<Map<String, String>>> result = new LinkedHashMap<String, List<Map<String, String>>>(16);
        if (ruleInfo == null) {
            return result;
        }
        
        ArrayListMultimap<String, MustInputField> mustInputMap = ruleInfo.getMustInputMultiMap();
        if (mustInputMap == null || mustInputMap.isEmpty()) {
            return result;
        }
        
        // The map is rebuilt with a capacity equal to the number of entity keys, since every key
        // gets an entry.
        result = new LinkedHashMap<String, List<Map<String, String>>>(mustInputMap.keySet().size());
        for (String entryName : mustInputMap.keySet()) {
            List<MustInputField> entryFields = mustInputMap.get(entryName);
            List<Map<String, String>> fields = new ArrayList<>(entryFields.size());
            for (MustInputField field : entryFields) {
                Map<String, String> fieldInfo = new LinkedHashMap<String, String>(2);
                fieldInfo.put("fieldKey", field.getField());
                String diyname = field.getDiyname();
                // displayName is added only when a custom name exists, so consumers must handle
                // maps that hold only fieldKey, e.g. head→[{fieldKey: x}].
                if (diyname != null && !diyname.isEmpty()) {
                    fieldInfo.put("displayName", diyname);
                }
                fields.add(fieldInfo);
            }

            result.put(entryName, fields);
        }
        
        return result;
    }
}
