/*
 * Looks up the rebound data id for a billValue id through TripSyncDataMappingUtil, scoped by the
 * connection number taken from params.fieldmap.server. Both methods return null when bill or
 * billValue is missing. getDataMappingIdById uses the field mapping's function number as the
 * mapping type, while getDataMappingIdByUserId always uses bos_user.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;

/**
 * 换绑数据映射相关插件
 *
 */
public class DataMappingPlugin {

    private static final Log logger  = LogFactory.getLog(DataMappingPlugin.class);

    public static DataMappingPlugin getInstance(){
        return loadClass.service;
    }


    private static class loadClass{
        private static DataMappingPlugin service = new DataMappingPlugin();
    }




    /**
     * 方法描述：根据billValue和当前功能获取换绑后的数据id
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getDataMappingIdById(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {


        // The bill is only checked for null; none of its fields are read.
        DynamicObject user = (DynamicObject)map.get("bill");
        if(null==user){
            return null;
        }

        if(null==map.get("billValue")){
            return null;
        }
        //根据数据库的换绑信息，查询对应的数据id

        Long pk = Long.valueOf(map.getOrDefault("billValue","").toString());
        if(null== pk){
            return null;
        }
        Set<Long> ids = new HashSet<>();
        ids.add(pk);
        //获取业务对接
        Object paramsob = map.get("params");
        Map<String, Object> params = (Map<String, Object>) paramsob;
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        DynamicObject server = fieldmapping.getDynamicObject("server");

        String function = fieldmapping.getDynamicObject("function").getString("number");

        // Passes a set holding the single id and reads the result back with the same Long key;
        // null means no mapping exists for that id.
        HashMap<Object, Object> functionMap = TripSyncDataMappingUtil.getNumbersDataMappingMapById(server.getString("number"), function, ids);

        return functionMap.get(pk);
    }

    /**
     * 方法描述：根据billValue获取用户换绑后的数据id
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getDataMappingIdByUserId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {


        DynamicObject user = (DynamicObject)map.get("bill");
        if(null==user){
            return null;
        }

        if(null==map.get("billValue")){
            return null;
        }
        //根据数据库的换绑信息，查询对应的数据id

        Long pk = Long.valueOf(map.getOrDefault("billValue","").toString());
        if(null== pk){
            return null;
        }
        Set<Long> ids = new HashSet<>();
        ids.add(pk);
        //获取业务对接
        Object paramsob = map.get("params");
        Map<String, Object> params = (Map<String, Object>) paramsob;
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        DynamicObject server = fieldmapping.getDynamicObject("server");

        // Fixed to bos_user, so the field mapping's function is not consulted here.
        String function = "bos_user";

        HashMap<Object, Object> functionMap = TripSyncDataMappingUtil.getNumbersDataMappingMapById(server.getString("number"), function, ids);

        return functionMap.get(pk);
    }



}
