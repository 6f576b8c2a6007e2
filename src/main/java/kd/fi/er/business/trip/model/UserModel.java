/*
 * A user sent to a travel supplier, with the id of the user's department as text.
 */
package kd.fi.er.business.trip.model;

/**
 * A user sent to a travel supplier, with the id of the user's department as text.
 */
public class UserModel {

    private String deptId;

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }
}
