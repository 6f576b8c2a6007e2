/*
 * Lists the departments of one user as UserDTOs, one for each entry row that has a department.
 * Each DTO carries the department id, the part-time flag, and the company and cost company derived
 * from that department, all as strings. A missing user or a user with no entry rows yields an
 * empty list.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.service.dto.UserDTO;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * 用户信息 OpenApi 服务
 */
public class UserOpenApiService {

    private static final Log logger = LogFactory.getLog(UserOpenApiService.class);

    public List<UserDTO> queryDeptByUserId(Long userId) {
        DynamicObject user = CommonServiceHelper.getUser(userId);
        if (user == null) {
            logger.info("未查询到用户信息, userId={}", userId);
            return Collections.emptyList();
        }

        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        if (userEntrys == null || userEntrys.isEmpty()) {
            logger.info("用户无部门信息, userId={}", userId);
            return Collections.emptyList();
        }

        List<UserDTO> list = new ArrayList<>();
        for (DynamicObject entry : userEntrys) {
            DynamicObject dept = entry.getDynamicObject("dpt");
            // Rows without a department are skipped, so the result can be shorter than the entry
            // collection.
            if (dept == null) {
                continue;
            }
            UserDTO dto = new UserDTO();
            long deptId = dept.getLong("id");
            dto.setDeptId(String.valueOf(deptId));
            dto.setPartJob(entry.getBoolean("ispartjob"));

            // The company and the cost company are left unset on the DTO when their helpers return
            // null for this department.
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
            if (companyId != null) {
                dto.setCompany(String.valueOf(companyId));
            }
            Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId);
            if (costCompanyId != null) {
                dto.setCostCompany(String.valueOf(costCompanyId));
            }
            list.add(dto);
        }
        // When every row was skipped, the shared immutable empty list is returned, so callers
        // cannot add to it.
        return list.isEmpty() ? Collections.emptyList() : list;
    }
}
