package com.fentaro.wict.vp.bean;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Generic reply wrapper. success is a boxed Boolean, so it can be null.
 */
public class ApiResponse<T> {

    public String message;
    public String code;
    public String description;
    public Boolean success;
    public T data;

    /**
     * Reads a reply body as the given ApiResponse type. An empty body, one that is not such JSON
     * (a gateway's error page, say) or one without a code gives null.
     */
    public static <T> ApiResponse<T> parse(String json, Type type) {
        try {
            ApiResponse<T> response = new Gson().fromJson(json, type);
            return response == null || response.code == null ? null : response;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
