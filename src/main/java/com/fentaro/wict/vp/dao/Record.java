package com.fentaro.wict.vp.dao;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Objects;

/**
 * One nearby device found by Bluetooth discovery. device_name, device_mac and rssi describe the
 * found device, btName is this phone's Bluetooth name at the time, date is when it was found.
 * writeToParcel and the Parcel constructor handle the same fields in the same order.
 */
@Entity
public class Record implements Parcelable {

    @PrimaryKey(autoGenerate = true)
    public long _id;
    public long date;
    public String ssid;
    public String location;
    public String mac;
    public String btName;
    public String device_name;
    public String device_mac;
    public short rssi;
    public int type;
    public boolean updated;

    public Record() {
    }

    @Ignore
    protected Record(Parcel in) {
        this._id = in.readLong();
        this.date = in.readLong();
        this.ssid = in.readString();
        this.location = in.readString();
        this.mac = in.readString();
        this.btName = in.readString();
        this.device_name = in.readString();
        this.device_mac = in.readString();
        this.rssi = (short) in.readInt();
        this.type = in.readInt();
        this.updated = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this._id);
        dest.writeLong(this.date);
        dest.writeString(this.ssid);
        dest.writeString(this.location);
        dest.writeString(this.mac);
        dest.writeString(this.btName);
        dest.writeString(this.device_name);
        dest.writeString(this.device_mac);
        dest.writeInt(this.rssi);
        dest.writeInt(this.type);
        dest.writeByte(this.updated ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Record> CREATOR = new Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel source) {
            return new Record(source);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };

    /**
     * The same found device is one record, whenever and however strongly it was seen.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Record)) return false;
        return Objects.equals(device_mac, ((Record) o).device_mac);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(device_mac);
    }
}
