/*
 * A base data record offered for a field: id, name and the fields a customizer adds.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * A base data record offered for a field: id, name and the fields a customizer adds.
 */
public class BaseDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private Map<String, Object> extFields;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getExtFields() {
        return extFields;
    }

    public void setExtFields(Map<String, Object> extFields) {
        this.extFields = extFields;
    }
}
