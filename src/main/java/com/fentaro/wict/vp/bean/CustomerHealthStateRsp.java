package com.fentaro.wict.vp.bean;

/**
 * state arrives as a String, even though the sample value is numeric.
 */
public class CustomerHealthStateRsp {

    /**
     * needUpdate : true
     * state : 1
     * message : 有更新
     * canUpdate : true
     */

    public boolean needUpdate;
    public String state;
    public String message;
    public boolean canUpdate;
}
