/*
 * Creates a supplier's ITripService by service name. The name is looked up in the built-in
 * service-name-to-class table of TripCommonUtil; a full class name is also accepted. An unknown
 * name or a class that is not deployed gives null, which callers check.
 */
package kd.fi.er.business.trip.service.factory;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class TripServiceFactory {

    private static final Log logger = LogFactory.getLog(TripServiceFactory.class);

    private TripServiceFactory() {
    }

    public static ITripService getTripService(String serviceName) {
        if (StringUtils.isBlank(serviceName)) {
            return null;
        }
        String className = TripCommonUtil.getStandtripsrevice().get(serviceName);
        if (className == null && serviceName.contains(".")) {
            className = serviceName;
        }
        if (className == null) {
            logger.info("商旅集成,未知的商旅服务:" + serviceName);
            return null;
        }
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            if (service instanceof ITripService) {
                return (ITripService) service;
            }
            logger.info("商旅集成,服务类未实现ITripService:" + className);
        } catch (ReflectiveOperationException | LinkageError e) {
            logger.info("商旅集成,商旅服务类不可用:" + className + "," + e);
        }
        return null;
    }
}
