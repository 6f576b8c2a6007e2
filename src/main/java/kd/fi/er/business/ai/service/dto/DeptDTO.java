/*
 * A department found by name, with its chain of superior departments (nearest first).
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A department found by name, with its chain of superior departments (nearest first).
 */
public class DeptDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String code;
    private String name;
    private boolean hasChildren;
    private List<DeptDTO> ancestors;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public List<DeptDTO> getAncestors() {
        return ancestors;
    }

    public void setAncestors(List<DeptDTO> ancestors) {
        this.ancestors = ancestors;
    }
}
