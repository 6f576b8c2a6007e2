/*
 * Lists the travel suppliers as enum constants, each holding a string value, and builds a lookup
 * from short lowercase keys to those values. Every value equals the constant's name except
 * TRIPBIZ, whose value is "TripBiz".
 */
package kd.fi.er.business.trip.supplier;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 供应商
 *
 */
public enum Supplier {
  /** 众行 **/
  ZHONGXING("ZHONGXING"),
  /** 携程 **/
  XIECHENG("XIECHENG"),
  CHAILVYIHAO("CHAILVYIHAO"),
  /** 滴滴 **/
  DIDI("DIDI"),
  /** 美团 **/
  MEITUAN("MEITUAN"),
  /** 高德 **/
  GAODE("GAODE"),
  /** 同程 **/
  TONGCHENG("TONGCHENG"),
  ALI("ALI"),
  MEIYA("MEIYA"),
  QICHENG("QICHENG"),
  /** 美团（新） **/
  MEITUAN_NEW("MEITUAN_NEW"),
  /** 阿里企业码 **/
  ALIQIYEMA("ALIQIYEMA"),
  FANJIA("FANJIA"),
  TRIPBIZ("TripBiz"),
  CHENGXI("CHENGXI");

  Supplier(String value) {
    this.value = value;
  }

  private String value;

  @SdkDeprecated
  public String getValue() {
    return this.value;
  }

  /**
   * Builds a new HashMap on every call, so callers may change it without side effects. Each of the
   * fifteen constants gets exactly one key. For example, "corp" yields "XIECHENG", while "tripbiz"
   * yields "TripBiz" rather than TRIPBIZ.name().
   */
  public static Map<String, String> getSupplierKeyMap() {
    Map<String,String> supplierMap = new HashMap<>();
    supplierMap.put("bee",ZHONGXING.getValue());
    supplierMap.put("corp",XIECHENG.getValue());
    supplierMap.put("travelnoone",CHAILVYIHAO.getValue());
    supplierMap.put("didi",DIDI.getValue());
    supplierMap.put("meituan",MEITUAN.getValue());
    supplierMap.put("gaode",GAODE.getValue());
    supplierMap.put("dtg",TONGCHENG.getValue());
    supplierMap.put("ali",ALI.getValue());
    supplierMap.put("qicheng",QICHENG.getValue());
    supplierMap.put("meiya",MEIYA.getValue());
    supplierMap.put("mt",MEITUAN_NEW.getValue());
    supplierMap.put("qym",ALIQIYEMA.getValue());
    supplierMap.put("fj",FANJIA.getValue());
    supplierMap.put("tripbiz",TRIPBIZ.getValue());
    supplierMap.put("cx",CHENGXI.getValue());

    return supplierMap;
  }
}
