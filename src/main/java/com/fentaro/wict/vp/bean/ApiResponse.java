package com.fentaro.wict.vp.bean;

/**
 * Generic reply wrapper. success is a boxed Boolean, so it can be null.
 */
public class ApiResponse<T> {

    public String message;
    public String code;
    public String description;
    public Boolean success;
    public T data;
}
