/*
 * The user an authorisation code stands for.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * The user an authorisation code stands for.
 */
public class AuthUserDTO implements Serializable {

    /**
     * Fixed serialVersionUID, so serialized users stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset id reads as 0 rather than null; callers cannot tell "no user"
     * from id 0 by this field alone.
     */
    private long userId;
    private String userName;
    /**
     * The string fields default to null, and the setters store values as given with no trimming or
     * format check.
     */
    private String name;
    private String workNumber;
    private String mobile;
    private String email;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWorkNumber() {
        return workNumber;
    }

    public void setWorkNumber(String workNumber) {
        this.workNumber = workNumber;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
