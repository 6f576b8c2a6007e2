/*
 * A user the applier of a bill may be changed to, with the departments the user works in.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A user the applier of a bill may be changed to, with the departments the user works in.
 */
public class SelectableApplierDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    private String phone;
    private List<DeptInfo> departments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public List<DeptInfo> getDepartments() {
        return departments;
    }

    public void setDepartments(List<DeptInfo> departments) {
        this.departments = departments;
    }

    /** One department of the user: id, name, whether it is a part-time job, and the position. */
    public static class DeptInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String deptId;
        private String deptName;
        private boolean isPartJob;
        private String position;

        public String getDeptId() {
            return deptId;
        }

        public void setDeptId(String deptId) {
            this.deptId = deptId;
        }

        public String getDeptName() {
            return deptName;
        }

        public void setDeptName(String deptName) {
            this.deptName = deptName;
        }

        public boolean getIsPartJob() {
            return isPartJob;
        }

        public void setIsPartJob(boolean isPartJob) {
            this.isPartJob = isPartJob;
        }

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }
    }
}
