/*
 * Exchanges a one-time code for basic user details: the code is looked up in the login cache to
 * get a user id, the entry is removed so the code works only once, and the bos_user record is
 * loaded to fill an AuthUserDTO.
 */
package kd.fi.er.business.ai.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.AuthUserDTO;

import org.apache.commons.lang3.StringUtils;

public class AuthUserOpenApiService {
    private static final Log logger = LogFactory.getLog(AuthUserOpenApiService.class);
    private final LoginCacheService cacheService = new LoginCacheService();

    public AuthUserDTO getUserInfoByCode(String code) {
        // A blank code is a caller error and throws; an unknown or already used code is not an
        // error and returns null.
        if (StringUtils.isBlank(code)) {
            throw new IllegalArgumentException("code is null");
        }

        String userId = cacheService.get(code);
        if (StringUtils.isBlank(userId)) {
            logger.info(code + " is null");
            return null;
        } else {
            // The entry is removed before the user is loaded, so a second call with the same code
            // returns null even if the load below fails.
            cacheService.remove(code);
            logger.info(code + " is remove");
            // The cached value must be a numeric string; anything else makes Long.parseLong throw
            // NumberFormatException.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(Long.parseLong(userId), "bos_user");
            AuthUserDTO authUser = new AuthUserDTO();
            authUser.setUserId(Long.parseLong(userId));
            authUser.setEmail(user.getString("email"));
            authUser.setMobile(user.getString("phone"));
            authUser.setUserName(user.getString("username"));
            authUser.setName(user.getString("name"));
            authUser.setWorkNumber(user.getString("number"));
            return authUser;
        }
    }
}
