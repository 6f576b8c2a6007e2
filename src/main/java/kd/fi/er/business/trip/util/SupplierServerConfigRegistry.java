/*
 * Builds a fixed lookup from supplier key to a SupplierServerConfig, filled once when the class
 * loads. Each config is built from a map that pairs enable flag names (such as enablecar or
 * enablehotel) with a supplier-specific string, passed to MapBuilder.of as alternating key and
 * value arguments. Callers read CONFIG by supplier key. Nothing here adds or removes entries after
 * the static block has run.
 */
package kd.fi.er.business.trip.util;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.MapBuilder;

/**
 * Has no instance state; everything it holds is in the static CONFIG map.
 */
public class SupplierServerConfigRegistry {

    /**
     * Keyed by the supplier's enum name, except TRIPBIZ, which is keyed by getValue(). A lookup
     * must use the same form of key, or get returns null. The map is a plain HashMap that stays
     * modifiable, so any code holding it changes the shared entries for every caller.
     */
    final public static Map<String, SupplierServerConfig> CONFIG = new HashMap<>();

    static {
        // Each supplier lists only the flags it has, and the sets differ. Code reading a config
        // cannot assume a given flag name is present: ZHONGXING, for example, has
        // enableinternational but no enablehome.
        CONFIG.put(
                Supplier.ZHONGXING.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enableinternational", "bee_intair",
                                "enabledomestic", "bee_domair",
                                "enablehotel", "bee_hotel",
                                "enabletrain", "bee_train",
                                "enablecar", "bee_car"
                        )
                )
        );

        CONFIG.put(
                Supplier.CHAILVYIHAO.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enabledomestic", "travelnoone_domair",
                                "enablehotel", "travelnoone_hotel",
                                "enablecar", "travelnoone_car",
                                "enabletrain", "travelnoone_train",
                                "enablemeal", "travelnoone_meal",
                                "enablehome", "travelnoone_home"
                        )
                )
        );
        CONFIG.put(
                Supplier.XIECHENG.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enabledomestic", "corp_domair",
                                "enableinternational", "corp_intair",
                                "enablehotel", "corp_hotel",
                                "enableinternationalhotel", "corp_inthotel",
                                "enablecar", "corp_car",
                                "enabletrain", "corp_train",
                                "enablehome", "corp_home"
                        )
                )
        );
        CONFIG.put(
                Supplier.DIDI.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enablecar", "didi_car",
                                "enablehome", "didi_home",
                                "enabledomestic", "didi_domair",
                                "enablehotel", "didi_domhotel",
                                "enabletrain", "didi_train"
                        )
                )
        );
        // GAODE has a single pair, so its config covers only enablecar.
        CONFIG.put(Supplier.GAODE.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enablecar", "gaode_car")
                )
        );
        // TONGCHENG, like XIECHENG above and CHENGXI below, is one of only three configs that
        // include enableinternationalhotel. No other supplier has a value for that flag.
        CONFIG.put(
                Supplier.TONGCHENG.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enabledomestic", "dtg_plane_in",
                                "enableinternational", "dtg_plane_out",
                                "enablehotel", "dtg_hotel_in",
                                "enableinternationalhotel", "dtg_hotel_out",
                                "enablecar", "dtg_car",
                                "enabletrain", "dtg_train",
                                "enablehome", "dtg_home"
                        )
                )
        );
        CONFIG.put(
                Supplier.ALI.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enabledomestic", "ali_plane",
                                "enablehotel", "ali_hotel",
                                "enablecar", "ali_car",
                                "enabletrain", "ali_train",
                                "enablehome", "ali_home"
                        )
                )
        );
        CONFIG.put(
                Supplier.QICHENG.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enableinternational", "qicheng_intair",
                                "enabledomestic", "qicheng_domair",
                                "enablehotel", "qicheng_domhotel",
                                "enabletrain", "qicheng_train",
                                "enablecar", "qicheng_car",
                                "enablehome", "qicheng_home"
                        )
                )
        );
        CONFIG.put(
                Supplier.FANJIA.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enableinternational", "fj_intair",
                                "enabledomestic", "fj_domair",
                                "enablehotel", "fj_domhotel",
                                "enabletrain", "fj_train",
                                "enablecar", "fj_car",
                                "enablehome", "fj_home"
                        )
                )
        );
        CONFIG.put(
                Supplier.MEIYA.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enabledomestic", "meiya_plane",
                                "enablehotel", "meiya_hotel",
                                "enabletrain", "meiya_train",
                                "enablehome", "meiya_home"
                        )
                )
        );
        // MEITUAN and MEITUAN_NEW are separate keys with separate configs. The first has only
        // enabledinner; the second has enabledomestic, enablehotel, enabletrain and enablehome
        // alongside its own enabledinner value.
        CONFIG.put(
                Supplier.MEITUAN.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enabledinner", "meituan_dinner"
                        )
                )
        );
        CONFIG.put(
                Supplier.MEITUAN_NEW.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enabledomestic", "mt_domair",
                                "enablehotel", "mt_hotel",
                                "enabletrain", "mt_train",
                                "enablehome", "mt_home",
                                "enabledinner", "mt_dinner"
                        )
                )
        );
        // The key is getValue() rather than name(), so this entry is found only by that value. As
        // with any HashMap, a put with a key equal to an existing one replaces the earlier config.
        CONFIG.put(
                Supplier.TRIPBIZ.getValue(),
                new SupplierServerConfig(
                        MapBuilder.of("enabledomestic", "tripbiz_domair",
                                "enablehotel", "tripbiz_hotel",
                                "enabletrain", "tripbiz_train",
                                "enablehome", "tripbiz_home"
                        )
                )
        );

        //承昔数据接口
        CONFIG.put(
                Supplier.CHENGXI.name(),
                new SupplierServerConfig(
                        MapBuilder.of("enabledomestic", "cx_plane_in",
                                "enableinternational", "cx_plane_out",
                                "enablehotel", "cx_hotel_in",
                                "enableinternationalhotel", "cx_hotel_out",
                                "enablecar", "cx_car",
                                "enabletrain", "cx_train",
                                "enablehome", "cx_home"
                        )
                )
        );
    }
}
