/*
 * Classifies a free-text weather description into one of five coarse weather types; the
 * description may be English or a localized term loaded through ResManager. getTypeByMain tries
 * each type's keyword list in a fixed order and returns the first type whose list contains the
 * exact string, defaulting to sunny. getTypeList builds these keyword lists fresh on every call,
 * so the localized terms follow the current language. The list held by each constant starts empty
 * and is not read by either lookup method. The type and list fields of each constant can be
 * changed through public setters, and such a change is shared by every user of the enum.
 */
package kd.fi.er.business.ai.common;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

public enum WeatherEnum {
    SUNNY("sunny", Lists.newArrayList()),
    SNOW("snow", Lists.newArrayList()),
    CLOUDY("cloudy", Lists.newArrayList()),
    RAIN("rain", Lists.newArrayList()),
    RAINSTORM("rainstorm", Lists.newArrayList());
    /**
     * Starts as an empty list for every constant; only getMain and setMain touch it.
     */
    private ArrayList<String> main; // 天气描述
    /**
     * Key that getTypeList uses to pick a keyword list, and the value that getTypeByMain returns.
     */
    private String type; // 天气类型

    WeatherEnum(String type, ArrayList<String> main) {
        this.type = type;
        this.main = main;
    }

    public ArrayList<String> getMain() {
        return main;
    }

    public void setMain(ArrayList<String> main) {
        this.main = main;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Matching is exact and case-sensitive through List.contains. For example, "Light rain" hits
     * the rain list and yields "rain", while "light rain" matches nothing and falls through to the
     * sunny default. Null, empty or blank input also yields sunny.
     */
    public static String getTypeByMain(String main) {
        String res = SUNNY.type;
        if (main== null || StringUtils.isBlank(main)) {
            return res;
        }
        // If a term appeared in two lists, the first list checked in this chain would win. Each
        // branch rebuilds its list, so an input that misses all five lists costs five list
        // constructions and their resource lookups.
        if (getTypeList(SUNNY.type).contains(main)) {
            res = SUNNY.type;
        }else if (getTypeList(RAIN.type).contains(main)) {
            res = RAIN.type;
        }else if (getTypeList(SNOW.type).contains(main)) {
            res = SNOW.type;
        }else if (getTypeList(CLOUDY.type).contains(main)) {
            res = CLOUDY.type;
        }else if (getTypeList(RAINSTORM.type).contains(main)) {
            res = RAINSTORM.type;
        }
        return res;
    }

    /**
     * Returns a new mutable list on each call, so a caller may change it without affecting later
     * lookups. A null, blank or "sunny" type returns the sunny list; an unrecognised type returns
     * the empty list created here.
     */
    public static ArrayList<String> getTypeList(String type) {
        ArrayList<String> mainList = Lists.newArrayList();
        // 类型为空时按晴天处理
        if(type== null || StringUtils.isBlank(type) || SUNNY.type.equals(type)){
            // Each localized term is loaded by resource key at call time, so a description in the
            // current language matches alongside the fixed English terms.
            return Lists.newArrayList(
                    "Sunny","Clear","Fog","Duststorm","Dust","Sand","Sandstorm","Dense fog","Tornado","Mist","Heavy dense fog","Haze","Moderate haze","Severe haze","Hazardous haze","Heavy fog","Extra-heavy dense fog",
                    ResManager.loadKDString("晴","EM-P-736617","fi-er-business",new Object[0]),
                    ResManager.loadKDString("雾","EM-P-863517","fi-er-business",new Object[0]),
                    ResManager.loadKDString("沙尘暴","EM-P-408781","fi-er-business",new Object[0]),
                    ResManager.loadKDString("浮尘","EM-P-673212","fi-er-business",new Object[0]),
                    ResManager.loadKDString("扬沙","EM-P-647541","fi-er-business",new Object[0]),
                    ResManager.loadKDString("强沙尘暴","EM-P-348431","fi-er-business",new Object[0]),
                    ResManager.loadKDString("浓雾","EM-P-117840","fi-er-business",new Object[0]),
                    ResManager.loadKDString("龙卷风","EM-P-467356","fi-er-business",new Object[0]),
                    ResManager.loadKDString("轻雾","EM-P-812408","fi-er-business",new Object[0]),
                    ResManager.loadKDString("强浓雾","EM-P-065408","fi-er-business",new Object[0]),
                    ResManager.loadKDString("霾","EM-P-164583","fi-er-business",new Object[0]),
                    ResManager.loadKDString("中度霾","EM-P-143102","fi-er-business",new Object[0]),
                    ResManager.loadKDString("重度霾","EM-P-268588","fi-er-business",new Object[0]),
                    ResManager.loadKDString("严重霾","EM-P-448244","fi-er-business",new Object[0]),
                    ResManager.loadKDString("大雾","EM-P-777300","fi-er-business",new Object[0]),
                    ResManager.loadKDString("特强浓雾","EM-P-274010","fi-er-business",new Object[0])
            );
        }

        // Types are compared case-sensitively, so "Rain" does not select this list and ends with
        // the empty list.
        if(RAIN.getType().equals(type)){
            return Lists.newArrayList(
                    "Shower","Thundershower","Thundershower with hail","Light rain","Moderate rain","Heavy rain","Ice rain","Light to moderate rain","Moderate to heavy rain","Rain",
                    ResManager.loadKDString("阵雨","EM-P-321046","fi-er-business",new Object[0]),
                    ResManager.loadKDString("雷阵雨","EM-P-182735","fi-er-business",new Object[0]),
                    ResManager.loadKDString("雷阵雨伴有冰雹","EM-P-147671","fi-er-business",new Object[0]),
                    ResManager.loadKDString("小雨","EM-P-004136","fi-er-business",new Object[0]),
                    ResManager.loadKDString("中雨","EM-P-500213","fi-er-business",new Object[0]),
                    ResManager.loadKDString("大雨","EM-P-505363","fi-er-business",new Object[0]),
                    ResManager.loadKDString("冻雨","EM-P-257506","fi-er-business",new Object[0]),
                    ResManager.loadKDString("小到中雨","EM-P-436252","fi-er-business",new Object[0]),
                    ResManager.loadKDString("中到大雨","EM-P-244328","fi-er-business",new Object[0]),
                    ResManager.loadKDString("雨","EM-P-411557","fi-er-business",new Object[0])
            );
        }

        if(SNOW.getType().equals(type)){
            return Lists.newArrayList(
                    "Sleet","Snow flurry","Light snow","Moderate snow","Heavy snow","Snowstorm","Light to moderate snow","Moderate to heavy snow","Heavy snow to snowstorm","Weak high blow snow","Snow",
                    ResManager.loadKDString("雨夹雪","EM-P-820757","fi-er-business",new Object[0]),
                    ResManager.loadKDString("阵雪","EM-P-071587","fi-er-business",new Object[0]),
                    ResManager.loadKDString("小雪","EM-P-730401","fi-er-business",new Object[0]),
                    ResManager.loadKDString("中雪","EM-P-313851","fi-er-business",new Object[0]),
                    ResManager.loadKDString("大雪","EM-P-862268","fi-er-business",new Object[0]),
                    ResManager.loadKDString("暴雪","EM-P-514275","fi-er-business",new Object[0]),
                    ResManager.loadKDString("小到中雪","EM-P-634154","fi-er-business",new Object[0]),
                    ResManager.loadKDString("中到大雪","EM-P-561157","fi-er-business",new Object[0]),
                    ResManager.loadKDString("大到暴雪","EM-P-011508","fi-er-business",new Object[0]),
                    ResManager.loadKDString("弱高吹雪","EM-P-858557","fi-er-business",new Object[0]),
                    ResManager.loadKDString("雪","EM-P-332503","fi-er-business",new Object[0])

            );
        }

        if(CLOUDY.getType().equals(type)){
            return Lists.newArrayList(
                    "Cloudy","Overcast",
                    ResManager.loadKDString("多云","EM-P-222513","fi-er-business",new Object[0]),
                    ResManager.loadKDString("阴","EM-P-500041","fi-er-business",new Object[0])

            );
        }

        if(RAINSTORM.getType().equals(type)){
            return Lists.newArrayList(
                    "Storm","Heavy storm","Severe storm","Heavy rain to storm","Storm to heavy storm","Heavy to severe storm",
                    ResManager.loadKDString("暴雨","EM-P-134202","fi-er-business",new Object[0]),
                    ResManager.loadKDString("大暴雨","EM-P-750470","fi-er-business",new Object[0]),
                    ResManager.loadKDString("特大暴雨","EM-P-038328","fi-er-business",new Object[0]),
                    ResManager.loadKDString("大到暴雨","EM-P-243765","fi-er-business",new Object[0]),
                    ResManager.loadKDString("暴雨到大暴雨","EM-P-606548","fi-er-business",new Object[0]),
                    ResManager.loadKDString("大暴雨到特大暴雨","EM-P-486375","fi-er-business",new Object[0])
            );
        }

        // Reached only for a non-blank type that matches none of the five constants; getTypeByMain
        // finds nothing in this empty list.
        return mainList;
    }

}
