/*
 * Pulls a supplier's checking (settlement) bills.
 */
package kd.fi.er.business.trip.service.function;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.dao.AbstractCheckingDetailDao;
import kd.fi.er.business.trip.dao.IDataHandleDao;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.CheckingBillExistDataModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.CheckingBillModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;

/**
 * Pulls a supplier's checking (settlement) bills: process fetches the supplier's answer for the
 * inputs, convert turns it into checking bill models, and saveInfos stores each bill (head in
 * er_checkingbill, rows in the detail forms through their DAOs). The run is logged in
 * tripSyncLogParam. The ext hooks let a customisation adjust each converted row or the query.
 *
 * @param <T> the supplier's answer
 */
public abstract class AbstractCheckingInvoke<T> {

    protected Map<String, Object> params;
    protected TripSyncLogParam tripSyncLogParam;

    public AbstractCheckingInvoke() {
        this(null);
    }

    public AbstractCheckingInvoke(Map<String, ? extends Object> params) {
        this.params = params == null ? new HashMap<>() : new HashMap<>(params);
    }

    protected abstract String supplier();

    protected abstract JSONObject process(Map params) throws TripException;

    protected abstract Object convert(Object value) throws TripException;

    protected void handleHotelCheckingExtCovert(HotelCheckingBillDetailModel model, JSONObject source) {
    }

    protected void handlePlaneCheckingExtCovert(PlaneCheckingBillDetailModel model, JSONObject source) {
    }

    protected void handleCarCheckingExtCovert(VehicleCheckingBillDetailModel model, JSONObject source) {
    }

    protected void handleTrainCheckingExtCovert(TrainCheckingBillDetailModel model, JSONObject source) {
    }

    protected void handleQueryParamsExt(String url, JSONObject postJson, Map<String, Object> queryParams) {
    }

    /** Fetches, converts and stores the checking bills for the inputs; returns the bill models (or null). */
    public Object execute(Map<String, Object> params) throws TripException {
        if (params != null) {
            this.params = params;
        }
        RequestContext ctx = RequestContext.get();
        tripSyncLogParam = new TripSyncLogParam(ctx == null ? null : ctx.getTraceId(), supplier(), "er_checkingbill");
        tripSyncLogParam.setServernumber(supplier());
        tripSyncLogParam.setFunctionnumber("er_checkingbill");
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

    /** Stores each checking bill model of the list with its rows, one bill per transaction. */
    protected void saveInfos(Object models) throws TripException {
        if (!(models instanceof List)) {
            return;
        }
        for (Object item : (List<?>) models) {
            if (item instanceof CheckingBillModel) {
                save((CheckingBillModel) item);
            }
        }
    }

    private void save(CheckingBillModel billModel) throws TripException {
        CheckingBillHeaderModel header = billModel.getCheckingBillHeaderModel();
        if (header == null) {
            throw new TripException("checking bill without head");
        }
        CheckingBillExistDataModel existData = new CheckingBillExistDataModel();
        existData.setServer(header.getServer());
        existData.billNums.add(header.getBillNo());
        for (AbstractCheckingBillDetailModel detail : billModel.getCheckingBillDetailModels()) {
            existData.checkingbillType.add(detail.getBillFormId());
            existData.checingBillFilter.computeIfAbsent(detail.getBillFormId(), k -> new HashSet<>()).add(detail.getOrderNum());
            detail.addExistDataFilter(existData);
        }
        existData.query();
        DynamicObject bill = existData.checkingbill.get(header.getBillNo());
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject("er_checkingbill");
            bill.set("billnum", header.getBillNo());
            bill.set("server", header.getServer());
            existData.checkingbill.put(header.getBillNo(), bill);
        }
        bill.set("periodstartdate", header.getPeriodStartDate());
        bill.set("periodenddate", header.getPeriodEndDate());
        // The bill keeps the settlements of earlier pulls (another main account's): a row pulled
        // again takes its stored amount out before the header's sum is added.
        BigDecimal held = bill.getBigDecimal("settlementamount");
        for (AbstractCheckingBillDetailModel detail : billModel.getCheckingBillDetailModels()) {
            DynamicObject stored = existData.checkingbillDetailMapping.get(detail.getOrderNum());
            held = stored == null ? held : held.subtract(stored.getBigDecimal("totalamount"));
        }
        bill.set("settlementamount", held.add(header.getSettlementAmount()));
        bill.set("billstatusname", header.getBillstatusname());
        for (AbstractCheckingBillDetailModel detail : billModel.getCheckingBillDetailModels()) {
            IDataHandleDao dao = detail.getHandle() != null ? detail.getHandle() : new PlainCheckingDetailDao();
            dao.setExistDataModel(existData);
            dao.generateData(detail);
        }
        existData.save();
    }

    /** Stores the rows of forms without their own DAO: the copied fields only. */
    private static class PlainCheckingDetailDao extends AbstractCheckingDetailDao {
        @Override
        protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        }
    }
}
