/*
 * Maps each travel service supplier to the form controls that show its orders by business kind.
 * Each constant pairs a supplier name, taken from the Supplier enum, with a map from a business
 * key (domair, intair, hotel, inthotel, car, train, home) plus "flexpanel" to a control key. A
 * caller can find a constant by supplier name and then fetch the control for one business kind.
 * Suppliers differ in which keys they carry, and a key absent from a map means that supplier has
 * no such control.
 */
package kd.fi.er.business.trip.enums;

import java.util.Map;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.MapBuilder;

/**
 * 服务商字段映射枚举类
 */
public enum SupplierTab {

     /**
      * Has no home or inthotel entry, so lookups for those kinds find nothing for this supplier.
      */
     ZHONGXING(Supplier.ZHONGXING.name(),MapBuilder.of(
            "domair", "flex_beedomair",
            "intair",  "flex_beeintair",
            "hotel", "flex_beehotel",
            "train", "flex_beetrain",
            "car", "flex_beecar",
            "flexpanel", "beetabpageap" )),

    /**
     * 携程
     */
    XIECHENG(Supplier.XIECHENG.name(),MapBuilder.of(
            "domair", "flex_corpdomair",
            "intair", "flex_corpintair",
            "hotel", "flex_corphotel",
            "inthotel", "flex_corpinthotel",
            "car", "flex_corpcar",
    "train", "flex_corptrain",
    "flexpanel", "corptabpageap",
            "home", "flex_corphome")),

    /**
     * 差旅一号
     */
    CHAILVYIHAO(Supplier.CHAILVYIHAO.name(),MapBuilder.of(
            "domair", "flex_travelnoonedomair",
            "hotel", "flex_travelnoonehotel",
            "car", "flex_travelnoonecar",
    "train", "flex_travelnoonetrain",
    "flexpanel", "travelnoonetabpageap")),

    /**
     * 滴滴
     */
    DIDI(Supplier.DIDI.name(),MapBuilder.of(
            "car", "flex_didicar",
            "home", "flex_didihome",
    "flexpanel", "diditabpageap",
            "domair", "flex_dididomair",
            "hotel", "flex_dididomhotel",
            "train", "flex_diditrain")),

    /**
     * 高德
     */
    GAODE(Supplier.GAODE.name(),MapBuilder.of(
            "car", "flex_gaodecar",
    "flexpanel", "gaodetabpageap")),

    /**
     * 同程
     */
    TONGCHENG(Supplier.TONGCHENG.name(),MapBuilder.of(
            "flexpanel", "tongchengtab",
            "domair","flex_dtg_plane_in",
            "intair","flex_dtg_plane_out",
            "hotel","flex_dtg_hotel_in",
            "inthotel","flex_dtg_hotel_out",
            "car","flex_dtg_car",
            "train","flex_dtg_train",
            "home","flex_dtg_home")),

    /**
     * 阿里
     */
    ALI(Supplier.ALI.name(),MapBuilder.of(
            "flexpanel", "alitab",
            "domair","flex_ali_plane",
            "hotel","flex_ali_hotel",
            "car","flex_ali_car",
            "train","flex_ali_train",
            "home","flex_ali_home")),

    QICHENG(Supplier.QICHENG.name(),MapBuilder.of(
            "domair","flex_qichengdomair",
            "intair","flex_qichengintair",
            "hotel","flex_qichengdomhotel",
            "train","flex_qichengtrain",
            "car","flex_qichengcar",
            "flexpanel", "qichengtabpageap",
            "home","flex_qichenghome")),

    FANJIA(Supplier.FANJIA.name(),MapBuilder.of(
            "domair","flex_fjdomair",
            "intair","flex_fjintair",
            "hotel","flex_fjdomhotel",
            "train","flex_fjtrain",
            "car","flex_fjcar",
            "flexpanel","fjtabpageap",
            "home","flex_fjhome")),

    /**
     * Has no car or intair entry, so a car lookup for this supplier finds nothing, unlike the
     * other suppliers listed above.
     */
    MEIYA(Supplier.MEIYA.name(),MapBuilder.of(
            "flexpanel", "meiyatab",
            "domair","flex_meiya_plane",
            "hotel","flex_meiya_hotel",
            "train","flex_meiya_train",
            "home","flex_meiya_home")),

    /**
     * This constant and MEITUAN_NEW take their name from Supplier.getValue() rather than name(),
     * so a caller matching on supplierName must compare against that value for these two.
     */
    TRIPBIZ(Supplier.TRIPBIZ.getValue(),MapBuilder.of(
            "domair","flex_tripbizdomair",
            "hotel","flex_tripbizhotel",
            "train","flex_tripbiztrain",
            "flexpanel", "tripbiztabpageap",
            "home","flex_tripbizhome")),

    /**
     * 美团新
     */
    MEITUAN_NEW(Supplier.MEITUAN_NEW.getValue(),MapBuilder.of(
            "domair","flex_mtdomair",
            "hotel","flex_mthotel",
            "train","flex_mttrain",
            "flexpanel", "mttabpageap",
            "home","flex_mthome")),

    /**
     * Carries the full set of business keys, including both domestic and international air and
     * hotel.
     */
    CHENGXI(Supplier.CHENGXI.name(),MapBuilder.of(
           "flexpanel", "cxtab",
           "domair","flex_cx_plane_in",
           "intair","flex_cx_plane_out",
           "hotel","flex_cx_hotel_in",
           "inthotel","flex_cx_hotel_out",
           "car","flex_cx_car",
           "train","flex_cx_train",
           "home","flex_cx_home"));


    /**
     * Key used to find the constant for a supplier; values from name() and from getValue() share
     * this one field.
     */
    private final String supplierName;
    /**
     * Maps business key to control key; built once per constant and shared by every caller of
     * getTabConfig.
     */
    private final Map<String, String> tabConfig;

    SupplierTab(String supplierName, Map<String, String> tabConfig) {
        this.supplierName = supplierName;
        this.tabConfig = tabConfig;
    }

    public String getSupplierName() {
        return supplierName;
    }

    /**
     * Returns the stored map itself, not a copy, so whether callers can change it depends on the
     * map that MapBuilder.of builds.
     */
    public Map<String, String> getTabConfig() {
        return tabConfig;
    }
}
