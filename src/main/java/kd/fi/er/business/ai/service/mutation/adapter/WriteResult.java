/*
 * The outcome of a write through an internal tool.
 */
package kd.fi.er.business.ai.service.mutation.adapter;

import java.io.Serializable;
import java.util.Map;

/**
 * The outcome of a write through an internal tool: success with the tool's response, or failure
 * with a message.
 */
public class WriteResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String message;
    private final Map<String, Object> data;

    private WriteResult(boolean success, String message, Map<String, Object> data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static WriteResult success(Map<String, Object> data) {
        return new WriteResult(true, null, data);
    }

    public static WriteResult failed(String message) {
        return new WriteResult(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
