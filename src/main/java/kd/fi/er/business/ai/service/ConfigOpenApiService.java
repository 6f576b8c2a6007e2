/*
 * Looks up a global parameter by key through ErStdConfig, logging whether a value was found; the
 * result is null when none is.
 */
package kd.fi.er.business.ai.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * @description: 全局参数
 */
public class ConfigOpenApiService {

    private static final Log logger = LogFactory.getLog(ConfigOpenApiService.class);

    public String queryByKey(String key) {
        String value = ErStdConfig.get(key);
        logger.info("查询全局参数, key={}, found={}", key, value != null);
        return value;
    }
}
