/*
 * Plain record of version fields; forceUpdate and publishTime are held as strings, not parsed.
 */
package com.fentaro.wict.vp.bean;

public class CustomerVersionRsp {

    public String version;
    public int versionCode;
    public String os;
    public String description;
    public String downloadUrl;
    public String forceUpdate;
    public String publishTime;
}
