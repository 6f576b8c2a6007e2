/*
 * The user and department a new bill is made for (page parameter userInfo).
 */
package kd.fi.er.common.model;

/**
 * 页面参数 userInfo：按指定用户和部门生成单据数据
 */
public class UserCurrentDeptInfo {

    private String userId;
    private String deptId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }
}
