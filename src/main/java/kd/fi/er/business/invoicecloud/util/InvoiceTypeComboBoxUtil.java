/*
 * Fills invoice-type dropdowns with the enabled invoice types, both on edit forms and in list
 * filter columns. Both builders map the view's entity id to a canonical id through getEntityId.
 * They then ask MetaDataInvoiceTypeEntryEnum which fields hold invoice types, and give each
 * matching control or column the items built by loadInvoiceTypesComboItems. That loader returns
 * ComboItem or ValueMapItem objects keyed by invoice type number, and it aborts with an exception
 * when two types share a number.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.MetaDataInvoiceTypeEntryEnum;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;

/**
 * 发票类型下拉框工具类
 *              <p> 用于构建下拉框.
 */
public class InvoiceTypeComboBoxUtil {
    private static String ER_INVOICE_TYPE = "er_invoicetype";

    private InvoiceTypeComboBoxUtil() {}
    /**
     * 构建表单发票类型下拉单
     * @param model
     * @param view
     */
    public static void constructFormInvoiceTypeComboBox(final IDataModel model, final IFormView view) {
        String entityId = getEntityId(view.getEntityId());
        List<MetaDataInvoiceTypeEntryEnum> invoiceTypeNode =
                MetaDataInvoiceTypeEntryEnum.getInvoiceTypeNode(entityId);
        // The error is only shown and execution continues; with no configured fields, the loop
        // below does nothing.
        if (invoiceTypeNode.isEmpty()) 
            view.showErrorNotification(ResManager.loadKDString("当前元数据未设置发票类型，请设置发票类型为基础资料【发票类型(发票云)】，并关闭InvoiceTypeComboBoxPlugin插件。","InvoiceTypeComboBoxUtil_1","fi-er-business",new Object[0]));
        // Items are loaded once here and the same list is handed to every matching control.
        List loadInvoiceTypesComboItems = loadInvoiceTypesComboItems(1);
        for (final MetaDataInvoiceTypeEntryEnum metaData : invoiceTypeNode) {
            ComboEdit comboEdit= view.getControl(metaData.getFieldName());
            // A configured field with no control on this view is skipped.
            if (null!=comboEdit)  comboEdit.setComboItems(loadInvoiceTypesComboItems);
        }

    }

    public static void constructListFilterInvoiceTypeComboBox(final IDataModel model, final IFormView view,
            final List<FilterColumn> filterColumns) {
        String entityId;
        // For a list view, the bill form's id is used instead of the view's own entity id to find
        // the invoice-type fields.
        if (view instanceof ListView) {
            entityId = getEntityId(((ListView) view).getBillFormId());
        } else {
            entityId = getEntityId(view.getEntityId());
        }
        List<MetaDataInvoiceTypeEntryEnum> invoiceTypeNode =
                MetaDataInvoiceTypeEntryEnum.getInvoiceTypeNode(entityId);
        if (invoiceTypeNode.isEmpty()) 
            view.showErrorNotification(ResManager.loadKDString("当前元数据未设置发票类型，请设置发票类型为基础资料【发票类型(发票云)】，并关闭InvoiceTypeComboBoxPlugin插件。","InvoiceTypeComboBoxUtil_1","fi-er-business",new Object[0]));
        for (final MetaDataInvoiceTypeEntryEnum metaData : invoiceTypeNode) {
            // Only the first filter column with the matching field name gets items.
            Optional<FilterColumn> first =
                    filterColumns.stream().filter(column -> column.getFieldName().equals(metaData.getFieldName()))
                            .findFirst();
            if (first.isPresent()) {
                // The check passes when the column's runtime class is CommonFilterColumn or one of
                // its supertypes; columns matching neither branch are left unchanged. Items are
                // reloaded for every column that gets them.
                if (first.get().getClass().isAssignableFrom(CommonFilterColumn.class)) {
                    ((CommonFilterColumn) first.get()).setComboItems(loadInvoiceTypesComboItems(1));
                } else if (first.get().getClass().isAssignableFrom(SchemeFilterColumn.class)) {
                    ((SchemeFilterColumn) first.get()).setComboItems(loadInvoiceTypesComboItems(1));
                }

            }
        }
    }

    public static List loadInvoiceTypesComboItems(final int returnType) {
        // Only enabled types are loaded, and the type with number "0" is excluded.
        final QFilter qFilter = new QFilter("enable", "=", "1");
        final QFilter nullFilter = new QFilter("number", "!=", "0");
        final DynamicObjectCollection values =
                InvoiceTypeUtils.loadInvoiceTypes(new QFilter[] {qFilter, nullFilter});
        Set<String> usedValues = new HashSet<>();
        List comboItems = new ArrayList<>(values.size());
        for (final DynamicObject type : values) {
            // A returnType of 1 builds ComboItems with captions, and 2 builds ValueMapItems with
            // names; any other value yields an empty list.
            if (returnType == 1) {
                final ComboItem item = new ComboItem();
                item.setValue(type.getString("number"));
                // For example, if two rows both have number "01", the second row throws and no
                // list is returned at all.
                if (usedValues.contains(type.getString("number"))) {
                    throw new KDBizException(ResManager.loadKDString("存在相同的发票类型编码，请检查发票类型列表。","EXP-E-438807","fi-er-business",new Object[0]));
                } 
                usedValues.add(type.getString("number"));
                final LocaleString cn = new LocaleString();
                // String.valueOf turns a missing name into the text "null" rather than an empty
                // caption.
                cn.setLocaleValue(String.valueOf(type.get("name")));
                item.setCaption(cn);
                item.setItemVisible(true);
                comboItems.add(item);
            } else if (returnType == 2) {
                final ValueMapItem item = new ValueMapItem();
                item.setValue(type.getString("number"));
                if (usedValues.contains(type.getString("number"))) {
                    throw new KDBizException(ResManager.loadKDString("存在相同的发票类型编码，请检查发票类型列表。","EXP-E-438807","fi-er-business",new Object[0]));
                } 
                usedValues.add(type.getString("number"));
                final LocaleString cn = new LocaleString();
                cn.setLocaleValue(String.valueOf(type.get("name")));
                item.setName(cn);
                item.setItemVisible(true);
                comboItems.add(item);
            }
        }
        return comboItems;
    }

    public static Map<String, ComboItem> loadInvoiceTypesComboItemsMap() {
        // Keys are invoice type numbers. toMap cannot meet a duplicate key here, because the
        // loader throws on duplicate numbers first.
        return (Map<String, ComboItem>) loadInvoiceTypesComboItems(1).stream()
                .collect(Collectors.toMap(item -> ((ComboItem) item).getValue(), item -> item));
    }

    private static String getEntityId(String entityId) {
        // For a known expense entity type, the first of its entity ids is returned; any other id
        // is returned unchanged.
        EntityTypeEnum entityType = ErEntityTypeUtils.getEntityType(entityId);
        if (null != entityType) {
            return entityType.getEntityIds()[0];
        }
        return entityId;
    }
}
