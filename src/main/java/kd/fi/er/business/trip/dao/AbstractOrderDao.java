/*
 * Stores integration orders.
 */
package kd.fi.er.business.trip.dao;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;

/**
 * Stores integration orders: the order of the model's form with the same order number and server
 * is loaded (or a new one made), the model's fields are copied onto it, the subclass completes the
 * parts it resolves itself (people, application bill, statuses), and the order is saved.
 */
public abstract class AbstractOrderDao implements IDataHandleDao {

    protected ExistDataModel existData;

    @Override
    public void setExistDataModel(ExistDataModel existData) {
        this.existData = existData;
    }

    @Override
    public void generateData(IDataModel model) throws TripException {
        AbstractOrderModel orderModel = (AbstractOrderModel) model;
        String formId = formId(orderModel, orderModel.getBillFormId());
        if (orderModel.getOrderNum() == null || orderModel.getOrderNum().isEmpty()) {
            throw new TripException("order number is empty: " + formId);
        }
        DynamicObject orderDynamic = BusinessDataServiceHelper.loadSingle(formId, new QFilter[]{
                new QFilter("ordernum", "=", orderModel.getOrderNum()),
                new QFilter("server", "=", orderModel.getServer())});
        if (orderDynamic == null) {
            orderDynamic = BusinessDataServiceHelper.newDynamicObject(formId);
        }
        copyFields(orderModel, orderDynamic);
        handleIndividrualData(orderModel, orderDynamic);
        SaveServiceHelper.save(new DynamicObject[]{orderDynamic});
    }

    /** Completes what the model's form needs beyond the copied fields. */
    protected abstract void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic);

    /** The user's main department (the first non-part-time job entry with a department). */
    protected DynamicObject getDept(Long userId) {
        return userDept(userId);
    }

    /** Sets the cost-bearing department and company (the department's accounting org) from the user. */
    protected void handleAccountOrg(DynamicObject user, DynamicObject orderDynamic) {
        setAccountOrg(user, orderDynamic);
    }

    static DynamicObject userDept(Long userId) {
        if (userId == null) {
            return null;
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (user == null || !user.containsProperty("entryentity")) {
            return null;
        }
        DynamicObjectCollection jobs = user.getDynamicObjectCollection("entryentity");
        DynamicObject fallback = null;
        for (DynamicObject job : jobs) {
            DynamicObject dept = job.getDynamicObject("dpt");
            if (dept == null) {
                continue;
            }
            if (!job.getBoolean("ispartjob")) {
                return dept;
            }
            if (fallback == null) {
                fallback = dept;
            }
        }
        return fallback;
    }

    static void setAccountOrg(DynamicObject user, DynamicObject orderDynamic) {
        DynamicObject dept = userDept(user == null ? null : (Long) user.getPkValue());
        if (dept == null) {
            return;
        }
        orderDynamic.set("expcommitdepnum", dept);
        Long companyId = CoreBaseBillServiceHelper.getAccountOrgId((Long) dept.getPkValue());
        if (companyId != null && companyId != 0L) {
            orderDynamic.set("expcommitcomnum", BusinessDataServiceHelper.loadSingleFromCache(companyId, "bos_org"));
        }
    }

    static String formId(Object model, String billFormId) {
        KDTripEntity entity = model.getClass().getAnnotation(KDTripEntity.class);
        return entity != null ? entity.name() : billFormId;
    }

    /**
     * Copies every field of the model (its class and superclasses) that is not marked ignored onto
     * the property of the same lower-case name; enum values are stored as their key. Fields
     * without a value leave the property as it is.
     */
    static void copyFields(Object model, DynamicObject target) {
        for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                KDTripField mark = field.getAnnotation(KDTripField.class);
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || (mark != null && mark.ignore())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(model);
                    if (value == null) {
                        continue;
                    }
                    if (value instanceof Enum) {
                        Method key = value.getClass().getMethod("getKey");
                        value = key.invoke(value);
                    }
                    target.set(field.getName().toLowerCase(Locale.ROOT), value);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot copy field " + field.getName(), e);
                }
            }
        }
    }
}
