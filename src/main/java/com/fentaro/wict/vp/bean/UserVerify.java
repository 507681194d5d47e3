/*
 * Holds numeric ids for province, city, district and community, names for the first three, and
 * identity and address strings, with no logic.
 */
package com.fentaro.wict.vp.bean;

public class UserVerify {

    public int id;
    public String name;
    public int provinceId;
    public String provinceName;
    public int cityId;
    public String cityName;
    public int districtId;
    public String districtName;
    public int communityId;
    public String sex;
    public String hometown;
    public String hometownAddress;
    public String currentAddress;
    public String country;
    public String idCode;
    public String idType;
}
