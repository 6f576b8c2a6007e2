/*
 * All that is needed to generate one billing pool record.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.List;
import java.util.Map;

/**
 * 生成一张票据池单据所需的全部信息
 */
public class PoolGenerateModel {

    /**
     * Each part starts null and no constructor fills it, so every getter returns null until its
     * setter has run.
     */
    private PoolHeadModel poolHeadModel;
    private PoolSellerPurchaserModel poolSellerPurchaserModel;
    private PoolTravelModel poolTravelModel;
    private PoolAmountModel poolAmountModel;
    /**
     * The list is kept as given, without a copy, and is null if never set, so callers should check
     * it before iterating.
     */
    private List<PoolExpenseModel> poolExpenseModels;
    private PoolOtherModel poolOtherModel;
    /**
     * Treated the same way as the expense list: no copy is made, and the value is null until it is
     * set.
     */
    private List<PoolRelationModel> poolRelationModels;
    /**
     * Unlike customFields on InvoiceItemEntryBO, this map has no default and stays null until set.
     */
    private Map<String, Object> extMap;

    public PoolHeadModel getPoolHeadModel() {
        return poolHeadModel;
    }

    public void setPoolHeadModel(PoolHeadModel poolHeadModel) {
        this.poolHeadModel = poolHeadModel;
    }

    public PoolSellerPurchaserModel getPoolSellerPurchaserModel() {
        return poolSellerPurchaserModel;
    }

    public void setPoolSellerPurchaserModel(PoolSellerPurchaserModel poolSellerPurchaserModel) {
        this.poolSellerPurchaserModel = poolSellerPurchaserModel;
    }

    public PoolTravelModel getPoolTravelModel() {
        return poolTravelModel;
    }

    public void setPoolTravelModel(PoolTravelModel poolTravelModel) {
        this.poolTravelModel = poolTravelModel;
    }

    public PoolAmountModel getPoolAmountModel() {
        return poolAmountModel;
    }

    public void setPoolAmountModel(PoolAmountModel poolAmountModel) {
        this.poolAmountModel = poolAmountModel;
    }

    public List<PoolExpenseModel> getPoolExpenseModels() {
        return poolExpenseModels;
    }

    /**
     * Stores the caller's list itself, so items the caller adds later also appear here.
     */
    public void setPoolExpenseModels(List<PoolExpenseModel> poolExpenseModels) {
        this.poolExpenseModels = poolExpenseModels;
    }

    public PoolOtherModel getPoolOtherModel() {
        return poolOtherModel;
    }

    public void setPoolOtherModel(PoolOtherModel poolOtherModel) {
        this.poolOtherModel = poolOtherModel;
    }

    public List<PoolRelationModel> getPoolRelationModels() {
        return poolRelationModels;
    }

    public void setPoolRelationModels(List<PoolRelationModel> poolRelationModels) {
        this.poolRelationModels = poolRelationModels;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }
}
