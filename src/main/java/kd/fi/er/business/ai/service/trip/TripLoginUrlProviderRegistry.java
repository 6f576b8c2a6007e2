/*
 * Builds a fixed table of login-URL providers, keyed by supplier code, and serves lookups from it.
 * The static block runs once, when the class is initialised, and fills the map with one provider
 * per supplier. Each provider lists the business types it supports, and most also take a callback
 * that turns the requested business type and device into supplier-specific login parameters. After
 * initialisation the map is only read, through getProvider and getSupportedSuppliers.
 */
package kd.fi.er.business.ai.service.trip;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;

/**
 * 商旅供应商登录URL提供者注册表
 * 注册所有供应商的登录URL提供实现
 */
public class TripLoginUrlProviderRegistry {

    /**
     * Written only by register during static initialisation and read-only afterwards, which is why
     * a plain HashMap is used with no locking.
     */
    private static final Map<String, TripLoginUrlProvider> PROVIDERS = new HashMap<>(16);

    static {
        register(new DiDiLoginUrlProvider());
        // This provider and the next differ in their supplier code, their service name and their
        // business-type list. The next one also passes an extra true flag to the constructor.
        register(new OldArchLoginUrlProvider(Supplier.CHAILVYIHAO.getValue(), "TTripService",
                Arrays.asList("home", "domair", "hotel", "car", "train", "meal", "orderlist", "guide")));
        register(new OldArchLoginUrlProvider(Supplier.XIECHENG.getValue(), "CTripService",
                Arrays.asList("home", "domair", "intair", "hotel", "inthotel", "car", "train", "starai"), true));
        // A mapping number is given and the function is null, so
        // V2LoginUrlProvider.loadFieldMapping finds the mapping by number alone.
        register(new V2LoginUrlProvider(Supplier.TONGCHENG.getValue(), null, TripMappingNumber.DTG_LOGIN.getCode(),
                Arrays.asList("home", "domair", "intair", "hotel", "inthotel", "train", "car", "orderlist"),
                (params, businessType, isPC) -> {
                    // The entrance codes are passed to the supplier unchanged. "home", and any
                    // type not listed in the switch, keeps 0.
                    int entrance = 0;
                    // A switch on a null String throws NullPointerException. getLoginUrl catches
                    // it and returns null.
                    switch (businessType) {
                        case "domair": entrance = 11; break;
                        case "intair": entrance = 22; break;
                        case "hotel": entrance = 33; break;
                        case "inthotel": entrance = 44; break;
                        case "train": entrance = 55; break;
                        case "car": entrance = 66; break;
                        case "orderlist": entrance = 80; break;
                    }
                    params.put("entrance", entrance);
                }));
        // The function is "er_triplogin" and the number is null, so the mapping is looked up by
        // this supplier's code plus that function.
        register(new V2LoginUrlProvider(Supplier.ALI.getValue(), "er_triplogin", null,
                Arrays.asList("home", "domair", "hotel", "train", "car", "orderlist"),
                (params, businessType, isPC) -> {
                    // The defaults apply to "home": 7 on PC or 4 on mobile, with type 1. For
                    // example, "hotel" on PC gives action_type 10 and type 3. "car" ignores isPC,
                    // and "orderlist" keeps type 1.
                    int actionType = isPC ? 7 : 4;
                    int type = 1;
                    switch (businessType) {
                        case "domair": actionType = isPC ? 10 : 1; type = 1; break;
                        case "hotel": actionType = isPC ? 10 : 1; type = 3; break;
                        case "train": actionType = isPC ? 10 : 1; type = 2; break;
                        case "car": actionType = 1; type = 4; break;
                        case "orderlist": actionType = 14; break;
                    }
                    params.put("action_type", actionType);
                    params.put("type", type);
                }));
        register(new V2LoginUrlProvider(Supplier.MEIYA.getValue(), "er_triplogin", null,
                Arrays.asList("home", "domair", "hotel", "train", "orderlist"),
                (params, businessType, isPC) -> {
                    // The default "I" covers "home". The device only changes the code for flights,
                    // hotels and trains: "hotel" gives "HC" on PC and "H" on mobile.
                    String pageCode = "I";
                    switch (businessType) {
                        case "domair": pageCode = isPC ? "FI" : "F"; break;
                        case "hotel": pageCode = isPC ? "HC" : "H"; break;
                        case "train": pageCode = isPC ? "TI" : "T"; break;
                        case "orderlist": pageCode = "L"; break;
                    }
                    params.put("pageCode", pageCode);
                }));
        register(new V2LoginUrlProvider(Supplier.MEITUAN_NEW.getValue(), "er_triplogin", null,
                Arrays.asList("home", "domair", "hotel", "train"),
                (params, businessType, isPC) -> {
                    String productType = "sqt_home";
                    switch (businessType) {
                        case "domair": productType = "mt_plane"; break;
                        case "hotel": productType = "mt_hotel"; break;
                        case "train": productType = "mt_train"; break;
                    }
                    params.put("content.productType", productType);
                    // The key is always built from the raw business type, even for "home", which
                    // gives "mt_home".
                    params.put("key", "mt_" + businessType);
                }));
        register(new V2LoginUrlProvider(Supplier.TRIPBIZ.getValue(), null, TripMappingNumber.TripBiz_LOGIN.getCode(),
                Arrays.asList("home", "domair", "hotel"),
                (params, businessType, isPC) -> {
                    // Any type other than "domair" and "hotel", including "home", opens the "Home"
                    // page.
                    String initPage = "Home";
                    switch (businessType) {
                        case "domair": initPage = "Flight"; break;
                        case "hotel": initPage = "Hotel"; break;
                    }
                    params.put("InitPage", initPage);
                }));
        register(new V2LoginUrlProvider(Supplier.CHENGXI.getValue(), null, TripMappingNumber.CX_LOGIN.getCode(),
                Arrays.asList("home", "domair", "intair", "hotel", "inthotel", "train", "car"),
                (params, businessType, isPC) -> {
                    String initPage = "Home";
                    switch (businessType) {
                        case "domair": initPage = "FlightHome"; break;
                        case "intair": initPage = "FlightIntlHome"; break;
                        case "hotel": initPage = "HotelHome"; break;
                        case "inthotel": initPage = "HotelIntlHome"; break;
                        case "train": initPage = "TrainHome"; break;
                        case "car": initPage = "CarHome"; break;
                    }
                    params.put("InitPage", initPage);
                }));
        // There is no callback and there is neither a function nor a number. Only the common
        // parameters are sent, and the mapping is matched by supplier code alone.
        register(new V2LoginUrlProvider(Supplier.GAODE.getValue(), null, null,
                Collections.singletonList("car")));
        register(new V2LoginUrlProvider(Supplier.QICHENG.getValue(), "er_triplogin", null,
                Arrays.asList("home", "domair", "intair", "hotel", "train", "car"),
                (params, businessType, isPC) -> params.put("client", RequestContext.get().getClient())));
        register(new V2LoginUrlProvider(Supplier.FANJIA.getValue(), "er_triplogin", null,
                Arrays.asList("domair", "hotel", "train", "car"),
                (params, businessType, isPC) -> {
                    // Types without a case leave page null, and then no "page" key is sent at all.
                    // "device" is always set.
                    String page = null;
                    switch (businessType) {
                        case "domair": case "intair": page = "FLIGHT"; break;
                        case "hotel": page = "HOTEL"; break;
                        case "train": page = "TRAIN"; break;
                        case "car": page = "CAR"; break;
                    }
                    if (page != null) {
                        params.put("page", page);
                    }
                    params.put("device", isPC ? "PC" : "MOBILE");
                }));
    }

    /**
     * A second provider with the same supplier code replaces the first one.
     */
    private static void register(TripLoginUrlProvider provider) {
        PROVIDERS.put(provider.getSupplierCode(), provider);
    }

    public static TripLoginUrlProvider getProvider(String supplierCode) {
        // Returns null for a supplier code that was never registered.
        return PROVIDERS.get(supplierCode);
    }

    public static Set<String> getSupportedSuppliers() {
        // A read-only view of the registered codes; callers cannot add or remove suppliers through
        // it.
        return Collections.unmodifiableSet(PROVIDERS.keySet());
    }
}
