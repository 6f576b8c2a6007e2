/*
 * Provides shared helpers for GPT-driven daily reimbursement actions. One helper resolves expense
 * item names from AI-extracted detail rows to ids; the other copies a JSON bill payload onto a
 * form data model. getExpenseItem writes expenseitemId into the matching rows of the passed array
 * in place, and returns candidate lists for names it cannot resolve to a single item.
 * setBillFieldValue fills header fields, sizes the expenseentryentity grid and writes each row;
 * setEntryFieldVal reads the expenseitemId that getExpenseItem stored, so the lookup has to run
 * first. When existInvoice is true, amount and expense item are not written and no rows are added.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsCosmicDailyReimburseAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(AbsCosmicDailyReimburseAction.class);

    @Deprecated
    JSONObject getExpenseItem(JSONArray jsonArray) {
        return new JSONObject();
    }

    /**
     * Returns an empty object when the array is null or empty, or when every name resolved.
     * Otherwise it wraps the unresolved names under matchResult, for example {matchResult:
     * {"Travel": [{name, id}, ...]}}.
     */
    JSONObject getExpenseItem(String billType, Long costDeptId, JSONArray jsonArray) {
        JSONObject expenseResult = new JSONObject();
        if (jsonArray == null || jsonArray.size() == 0) {
            return expenseResult;
        }
        //1.将明细中的费用项目名称查询出来
        Set<String> expenseNames = jsonArray.stream().map(m -> ((JSONObject) m).getString("expenseitem")).collect(Collectors.toSet());
        //2.1根据费用项目名称去查询对应的费用项目
        for (String exp : expenseNames) {
            if (StringUtils.isEmpty(exp)) {
                continue;
            }
            // Candidates are leaf expense items passing the bill-type relation filter whose name
            // contains the extracted text, so "Travel" can match both "Travel" and "Domestic
            // travel".
            QFilter qFilter = ExpenseItemServiceHelper.getRelBillFilter(billType);
            qFilter.and(QFilter.of("isleaf=?", Boolean.TRUE));
            qFilter.and(new QFilter("name", "like", "%" + exp + "%" ));
            //不过滤费用承担部门
            //上面qfilter加了过滤，下面就不用判断filters为空了
            Map<Object, DynamicObject> expenses = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit", "id, number, name", new QFilter[]{qFilter});
            //先判断是否有完全匹配的
            Optional<DynamicObject> optional = expenses.values().stream().filter(m -> exp.equals(m.getLocaleString("name").getLocaleValue())).findAny();
            if (optional.isPresent()) { //有显示给出
                // Every row carrying this name gets the id, written into the caller's JSON objects
                // in place.
                jsonArray.stream().filter(m -> exp.equals(((JSONObject) m).getString("expenseitem"))).collect(Collectors.toList())
                        .forEach(n -> ((JSONObject) n).put("expenseitemId", ErCommonUtils.getPk(optional.get().getLong("id"))));
            } else {
                //2.2搜索出来的结果只有一条数据的，默认赋值给单据
                if (expenses.size() == 1) {
                    jsonArray.stream().filter(m -> exp.equals(((JSONObject) m).getString("expenseitem"))).collect(Collectors.toList())
                            .forEach(n -> ((JSONObject) n).put("expenseitemId", ErCommonUtils.getPk(expenses.keySet().iterator().next())));
                } else {
                    //2.3有多个匹配结果的，则生成弹框数据，供员工选择 [{name: 差旅费员工，id: 191652224604578816l},{},{},。。。。。。]
                    JSONArray array = new JSONArray(expenses.size());
                    for (DynamicObject expense : expenses.values()) {
                        JSONObject e = new JSONObject();
                        e.put("name", expense.getLocaleString("name") == null ? "" : expense.getLocaleString("name").getLocaleValue());
                        e.put("id", ErCommonUtils.getPk(expense));
                        array.add(e);
                    }
                    expenseResult.put(exp, array);
                }
            }
        }
        // An empty result is returned without the matchResult wrapper, so an empty object means
        // every name was resolved.
        if (expenseResult.size() == 0) {
            return expenseResult;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("matchResult", expenseResult);
        return jsonObject;
    }

    /**
     * Header keys that name a model property are written first. Nested objects and arrays, null
     * values and empty values are skipped, and property types other than basedata, text, combo and
     * boolean are ignored.
     */
    void setBillFieldValue(boolean existInvoice, IDataModel model, JSONObject billParam) {
        if (billParam == null) {
            return;
        }
        for (String s : billParam.keySet()) {
            IDataEntityProperty property = model.getProperty(s);
            Object val = billParam.get(s);
            if (property != null) {
                if (val instanceof JSONObject || val instanceof JSONArray || val == null || StringUtils.isEmpty(val.toString())) {
                    continue;
                }
                // Basedata values are looked up among enabled records by number or by name, for
                // example "D001" or "Sales". If no record is found, the field keeps its old value.
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    QFilter qFilter = new QFilter("enable", "=", "1");
                    qFilter = qFilter.and(new QFilter("number", "=", val).or(new QFilter("name", "=", val)));
                    DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(baseEntityId, new QFilter[]{qFilter});
                    if (dyn != null) {
                        model.setValue(s, dyn);
                    }
                } else if (property instanceof TextProp || property instanceof ComboProp || property instanceof BooleanProp) {
                    // Values are set in string form, so a boolean true arrives as "true".
                    model.setValue(s, billParam.getString(s));
                }
            }
        }
        // A missing or empty entry array stops here, after the header has been set.
        JSONArray entry = billParam.getJSONArray("expenseentryentity");
        if (entry == null || entry.size() == 0) {
            return;
        }
        int entryCount = entry.size();
        // Without invoices the grid grows to at least the payload's row count: 2 old rows and 5
        // entries add 3 rows. With invoices no rows are ever added.
        if (!existInvoice && entryCount > 0) {
            int oldRows = model.getEntryRowCount("expenseentryentity");
            if (oldRows < entryCount) {
                model.batchCreateNewEntryRow("expenseentryentity", entryCount - oldRows);
            }
        }
        // Entries beyond the grid size are dropped, so with invoices, 3 rows and 5 entries write
        // only the first 3.
        int size = model.getEntryRowCount("expenseentryentity");
        for (int i = 0; i < entry.size(); i++) {
            JSONObject expense = entry.getJSONObject(i);
            int finalI = i;
            if (finalI >= size) {
                return;
            }
            for (String key : expense.keySet()) {
                Object val = expense.get(key);
                if (val == null || StringUtils.isEmpty(val.toString())) {
                    continue;
                }
                // A failure on one field, such as an unparsable amount or date, is logged, and the
                // remaining fields and rows are still written.
                try {
                    setEntryFieldVal(existInvoice, model, expense, finalI, key);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }

    }

    /**
     * Keys not listed in the switch, including expenseitemId itself, are ignored; finalI selects
     * the grid row to write.
     */
    private void setEntryFieldVal(boolean existInvoice, IDataModel model, JSONObject expense, int finalI, String key) {
        switch (key) {
            //字段值和类型完全相同的可以一起赋值
            case "meetitem":
            case "treatway":
                model.setValue(key, expense.getString(key), finalI);
                break;
            case "expenseamount":
                if (!existInvoice) {
                    //报销金额赋值
                    model.setValue("expenseamount", new BigDecimal(expense.getString("expenseamount")), finalI);
                }
                break;
            case "happendate":
                String happendata = expense.getString("happendate");
                if (StringUtils.isNotEmpty(happendata)) {
                    //取发生日期所在月的月末
                    int year = Integer.parseInt(happendata.split("-")[0]);
                    int month = Integer.parseInt(happendata.split("-")[1]);
                    Date date = DateUtils.getLastDayOfMonth(year, month);
                    model.setValue("happendate", date, finalI);
                }
                break;
            case "expenseitem":
                if (!existInvoice) {
                    // Uses the id stored by getExpenseItem rather than the name under this key. A
                    // name with no resolved id leaves the field unchanged, and a non-numeric id
                    // throws NumberFormatException.
                    String expenseitemId = expense.getString("expenseitemId");
                    Long id = 0L;
                    if (StringUtils.isNotEmpty(expenseitemId)) {
                        id = Long.valueOf(expenseitemId);
                    }
                    logger.info("匹配的费用项目为: {}", id);
                    if (id != null && id > 0) {
                        model.setValue("expenseitem", id, finalI);
                    }
                }
                break;
        }
    }

}
