/*
 * Carries one parsed response as an integer code, a message and a data payload, and its setters
 * return the same instance so that ResponseParser can chain them.
 */
package com.lantevik.plugin.demo;

import java.io.Serializable;

public class ApiResult implements Serializable {

    private int code;

    private String message;

    /**
     * Holds whatever ResponseParser extracts: a string, or null when the type has no matching
     * field.
     */
    private Object data;

    public int getCode() {
        return code;
    }

    public ApiResult setCode(int code) {
        this.code = code;
        return this;
    }

    public ApiResult setData(Object data) {
        this.data = data;
        return this;
    }

    public ApiResult setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
