/*
 * Holds identifiers for one device plus creation and update times as longs, with a toString for
 * readable output.
 */
package com.fentaro.wict.vp.bean;

public class DeviceInfo {

    public String deviceId;
    public String btName;
    public String androidMacAddress;
    public String iosMacAddress;
    public String customerUuid;
    public String os;
    public long createTime;
    public long updateTime;

    /**
     * String fields are wrapped in single quotes and the times printed as raw numbers, so a null
     * field appears as 'null' in quotes.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "deviceId='" + deviceId + '\'' +
                ", btName='" + btName + '\'' +
                ", androidMacAddress='" + androidMacAddress + '\'' +
                ", iosMacAddress='" + iosMacAddress + '\'' +
                ", customerUuid='" + customerUuid + '\'' +
                ", os='" + os + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                '}';
    }
}
