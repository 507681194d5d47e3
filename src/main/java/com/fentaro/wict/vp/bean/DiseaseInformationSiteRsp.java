/*
 * Flat record of a site entry; the times and isDefault stay strings, so nothing here parses them.
 */
package com.fentaro.wict.vp.bean;

public class DiseaseInformationSiteRsp {

    public int id;
    public int diseaseId;
    public String name;
    public String url;
    public String areaType;
    public int areaId;
    public String state;
    public String createTime;
    public String updateTime;
    public String isDefault;
}
