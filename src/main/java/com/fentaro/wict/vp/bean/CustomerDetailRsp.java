/*
 * Carries a customer's details and a nested tree of disease entries, and makes the whole object
 * Parcelable so it can be passed through an Android Parcel. writeToParcel writes each field in a
 * fixed order and the Parcel constructor reads them back in exactly that order, since a Parcel
 * carries no field names. The disease list goes through writeList and readList, which is why every
 * nested bean implements Serializable.
 */
package com.fentaro.wict.vp.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomerDetailRsp implements Parcelable {

    public int id;
    public String serialNo;
    public String uuid;
    public String benchUserUuid;
    public String name;
    public String mobile;
    public String idType;
    public String idCode;
    public String sex;
    public String country;
    public String hometown;
    public String hometownAddress;
    public String currentAddress;
    /**
     * Held as a byte and parcelled with writeByte and readByte, so only values from -128 to 127
     * fit.
     */
    public byte state;
    public int provinceId;
    public String provinceName;
    public int cityId;
    public String cityName;
    public int districtId;
    public String districtName;
    public List<DiseaseInfoListBean> diseaseInfoList;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each write here pairs with the read at the same position in the Parcel constructor, so
     * adding, removing or moving a field means changing both places identically, or every later
     * field is read from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.serialNo);
        dest.writeString(this.uuid);
        dest.writeString(this.benchUserUuid);
        dest.writeString(this.name);
        dest.writeString(this.mobile);
        dest.writeString(this.idType);
        dest.writeString(this.idCode);
        dest.writeString(this.sex);
        dest.writeString(this.country);
        dest.writeString(this.hometown);
        dest.writeString(this.hometownAddress);
        dest.writeString(this.currentAddress);
        dest.writeByte(this.state);
        dest.writeInt(this.provinceId);
        dest.writeString(this.provinceName);
        dest.writeInt(this.cityId);
        dest.writeString(this.cityName);
        dest.writeInt(this.districtId);
        dest.writeString(this.districtName);
        // writeList stores each element as a generic value, and DiseaseInfoListBean is not
        // Parcelable, so it is written through Java serialization.
        dest.writeList(this.diseaseInfoList);
    }

    /**
     * Empty constructor for building an instance and filling its public fields directly.
     */
    public CustomerDetailRsp() {
    }

    /**
     * Called by CREATOR; reads the fields in the same order writeToParcel wrote them.
     */
    protected CustomerDetailRsp(Parcel in) {
        this.id = in.readInt();
        this.serialNo = in.readString();
        this.uuid = in.readString();
        this.benchUserUuid = in.readString();
        this.name = in.readString();
        this.mobile = in.readString();
        this.idType = in.readString();
        this.idCode = in.readString();
        this.sex = in.readString();
        this.country = in.readString();
        this.hometown = in.readString();
        this.hometownAddress = in.readString();
        this.currentAddress = in.readString();
        this.state = in.readByte();
        this.provinceId = in.readInt();
        this.provinceName = in.readString();
        this.cityId = in.readInt();
        this.cityName = in.readString();
        this.districtId = in.readInt();
        this.districtName = in.readString();
        // A fresh list is always assigned before readList fills it, so diseaseInfoList is never
        // null on an unparcelled object.
        this.diseaseInfoList = new ArrayList<DiseaseInfoListBean>();
        // The bean's class loader is passed so the serialized nested classes can be resolved when
        // the values are read back.
        in.readList(this.diseaseInfoList, DiseaseInfoListBean.class.getClassLoader());
    }

    /**
     * Android looks up this public static CREATOR field to rebuild the object from a Parcel;
     * removing or renaming it breaks unparcelling.
     */
    public static final Creator<CustomerDetailRsp> CREATOR = new Creator<CustomerDetailRsp>() {
        @Override
        public CustomerDetailRsp createFromParcel(Parcel source) {
            return new CustomerDetailRsp(source);
        }

        @Override
        public CustomerDetailRsp[] newArray(int size) {
            return new CustomerDetailRsp[size];
        }
    };

    /**
     * Serializable so writeList can store it; every object it reaches, including ReportBean,
     * DetailListBean, LogListBean and the List instances themselves, must also be serializable, or
     * writing the parcel fails.
     */
    public static class DiseaseInfoListBean implements Serializable {

        public String diseaseName;
        public ReportBean report;
        public int diseaseId;
        public int id;
        public List<LogListBean> logList;

        public static class ReportBean implements Serializable {

            public String diseaseName;
            public int diseaseId;
            public String customerName;
            public int customerId;
            public String state;
            public long createTime;
            public long updateTime;
            public int id;
            public List<DetailListBean> detailList;

            public static class DetailListBean implements Serializable {
                /**
                 * customerId : 2080
                 * customerHealthReportId : 69
                 * infoId : 1
                 * infoTitle : 体温
                 * infoName : 36
                 * isWarning : 0
                 * createTime : 1583808249000
                 * diseaseId : 2
                 * id : 141
                 * updateTime : 1583808249000
                 */

                public int customerId;
                public int customerHealthReportId;
                public int infoId;
                public String infoTitle;
                public String infoName;
                public int isWarning;
                public long createTime;
                public int diseaseId;
                public int id;
                public long updateTime;
            }
        }

        public static class LogListBean implements Serializable {
            /**
             * customerId : 2080
             * diseaseId : 2
             * diseaseName : 新冠病毒
             * reportId : 30
             * eventId : 2
             * id : 2030
             * operatorName : h5
             * operatorUuid : h5
             * createTime : 1583986551000
             * updateTime : 1583986551000
             */

            public int customerId;
            public int diseaseId;
            public String diseaseName;
            public int reportId;
            public int eventId;
            public int id;
            public String operatorName;
            public String operatorUuid;
            public long createTime;
            public String oldState;
            public String newState;
            public String remark;
            public long updateTime;
        }
    }
}
