/*
 * Pulls orders from the Ctrip supplier.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.dao.AbstractOrderDao;
import kd.fi.er.business.trip.dao.IDataHandleDao;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * Pulls orders from the Ctrip supplier: process fetches the supplier's answer for the inputs,
 * convert turns it into order models, and saveInfos stores them through their DAOs after looking up
 * the request bills and users they name. params is the caller's map, so what convert puts there
 * (for example the order numbers) reaches the caller. The ext hooks let a customisation adjust each
 * converted order or the query.
 */
public abstract class CTripOrderInvoke {

    protected Map<String, Object> params = new HashMap<>();
    protected TripSyncLogParam tripSyncLogParam;

    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    /** The supplier's answer for the inputs. */
    protected abstract JSONObject process(Map params) throws TripException;

    /** The order models of the answer. */
    protected abstract Object convert(Object value) throws TripException;

    protected void handlePlaneOrderExtCovert(PlaneOrderModel model, JSONObject source) {
    }

    protected void handleHotelOrderExtCovert(HotelOrderModel model, JSONObject source) {
    }

    protected void handleTrainOrderExtCovert(TrainOrderModel model, JSONObject source) {
    }

    protected void handleCarOrderExtCovert(VehicleOrderModel model, JSONObject source) {
    }

    protected void handleQueryParamsExt(String url, JSONObject postJson, Map<String, Object> queryParams) {
    }

    /** Fetches, converts and stores the orders; returns the order models. */
    public Object execute(Map<String, Object> params) throws TripException {
        this.params = params == null ? new HashMap<>() : params;
        RequestContext ctx = RequestContext.get();
        tripSyncLogParam = new TripSyncLogParam(ctx == null ? null : ctx.getTraceId(), supplier(), "orders");
        tripSyncLogParam.setServernumber(supplier());
        tripSyncLogParam.setSynctime(new Date());
        try {
            Object models = convert(process(this.params));
            saveInfos(models);
            return models;
        } catch (RuntimeException e) {
            tripSyncLogParam.setStatus(TripSyncLogParam.FAIL_STATE);
            tripSyncLogParam.setMessage(e);
            throw e;
        } finally {
            List<TripSyncLogParam> logs = new ArrayList<>();
            logs.add(tripSyncLogParam);
            TripSyncLogUtils.saveErrorLog(logs);
        }
    }

    /** Stores the order models of the list; each DAO saves its order. */
    protected void saveInfos(Object models) throws TripException {
        if (!(models instanceof List) || ((List<?>) models).isEmpty()) {
            return;
        }
        ExistDataModel existData = new ExistDataModel() {
            @Override
            public void save() {
            }
        };
        existData.setServer(supplier());
        List<AbstractOrderModel> orders = new ArrayList<>();
        for (Object item : (List<?>) models) {
            if (item instanceof AbstractOrderModel) {
                AbstractOrderModel order = (AbstractOrderModel) item;
                order.addExistDataFilter(existData);
                orders.add(order);
            }
        }
        existData.query();
        for (AbstractOrderModel order : orders) {
            IDataHandleDao dao = order.getOrderHandle() != null ? order.getOrderHandle() : new PlainOrderDao();
            dao.setExistDataModel(existData);
            dao.generateData(order);
        }
    }

    /** Stores orders of forms without their own DAO: the copied fields only. */
    private static class PlainOrderDao extends AbstractOrderDao {
        @Override
        protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        }
    }
}
