/*
 * One choice of a drop-down field: its stored value and its shown name.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * One choice of a drop-down field: its stored value and its shown name.
 */
public class ComboDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
