/*
 * Maps the string codes used for organisation filters to enum constants; from matches a code
 * exactly and case-sensitively and returns null for a null or unknown code, so "dept" gives DEPT
 * but "Dept" gives null.
 */
package kd.fi.er.formplugin.web.tripboards.enums;

public enum OrgType {
    ALL("all"),  // 所有
    DEPT("dept"),// 部门
    COMPANY("company"),  // 公司
    APPLIER_COMPANY("applierCompany"), //申请人所在公司
    APPLIER_DEPT("applierDept");  // 申请人所在部门
    private final String type;

    OrgType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static OrgType from(String type) {
        if (type == null) {
            return null;
        }
        for (OrgType orgType : OrgType.values()) {
            if (orgType.getType().equals(type)) {
                return orgType;
            }
        }
        return null;
    }
}
