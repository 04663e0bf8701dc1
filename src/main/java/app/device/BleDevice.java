/*
 * Holds one immutable sensor reading from a Bluetooth device: timestamp, address, name, signal
 * strength, temperature, humidity, battery, background, a time string and a DeviceType. Instances
 * travel between Android components as Parcelables, so writeToParcel and CREATOR must write and
 * read the ten fields in the same order. Changes are made by copying. copy builds a new instance
 * from ten explicit values, and copyDefaults takes each value from either the original or the
 * arguments, chosen by bit mask. Equality and hashing cover all ten fields.
 */
package app.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import app.util.DateFormats;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BleDevice implements Parcelable {
    /**
     * Epoch milliseconds, as passed to Date in getFormattedTime, and kept apart from the time
     * string.
     */
    private final long timeStamp;
    private final String deviceAddress;
    private final String name;
    private final int rssi;
    private final float temp;
    private final float humidity;
    private final int battery;
    private final int background;
    private final String time;
    private final DeviceType type;

    public BleDevice(long timeStamp, String deviceAddress, String name, int rssi, float temp, float humidity, int battery, int background, String time, DeviceType type) {
        // Address, name, time and type must be non-null, and the check throws before any field is
        // assigned.
        Intrinsics.checkNotNullParameter(deviceAddress, "deviceAddress");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(time, "time");
        Intrinsics.checkNotNullParameter(type, "type");
        this.timeStamp = timeStamp;
        this.deviceAddress = deviceAddress;
        this.name = name;
        this.rssi = rssi;
        this.temp = temp;
        this.humidity = humidity;
        this.battery = battery;
        this.background = background;
        this.time = time;
        this.type = type;
    }

    // Copies the device; every field whose bit is set in the mask is taken from the original.
    public static BleDevice copyDefaults(BleDevice bleDevice, long timeStamp, String deviceAddress, String name, int rssi, float temp, float humidity, int battery, int background, String time, DeviceType type, int mask, Object marker) {
        // Bits follow declaration order: 1 timeStamp, 2 deviceAddress, 4 name, 8 rssi, 16 temp, 32
        // humidity, 64 battery, 128 background, 256 time, 512 type. SettingsDeviceStore passes
        // 1019, which sets every bit except 4, so only the name comes from the arguments. The
        // marker argument is not read.
        return bleDevice.copy((mask & 1) != 0 ? bleDevice.timeStamp : timeStamp, (mask & 2) != 0 ? bleDevice.deviceAddress : deviceAddress, (mask & 4) != 0 ? bleDevice.name : name, (mask & 8) != 0 ? bleDevice.rssi : rssi, (mask & 16) != 0 ? bleDevice.temp : temp, (mask & 32) != 0 ? bleDevice.humidity : humidity, (mask & 64) != 0 ? bleDevice.battery : battery, (mask & 128) != 0 ? bleDevice.background : background, (mask & 256) != 0 ? bleDevice.time : time, (mask & 512) != 0 ? bleDevice.type : type);
    }

    public final BleDevice copy(long timeStamp, String deviceAddress, String name, int rssi, float temp, float humidity, int battery, int background, String time, DeviceType type) {
        Intrinsics.checkNotNullParameter(deviceAddress, "deviceAddress");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(time, "time");
        Intrinsics.checkNotNullParameter(type, "type");
        return new BleDevice(timeStamp, deviceAddress, name, rssi, temp, humidity, battery, background, time, type);
    }

    public final int getBackground() {
        return this.background;
    }

    public final int getBattery() {
        return this.battery;
    }

    public final String getDeviceAddress() {
        return this.deviceAddress;
    }

    public final String getFormattedTime() {
        // Formats the timestamp, read as milliseconds, with the shared formatter from DateFormats;
        // the stored time string plays no part.
        return DateFormats.Companion.getFormat().format(new Date(this.timeStamp));
    }

    public final float getHumidity() {
        return this.humidity;
    }

    public final String getName() {
        return this.name;
    }

    public final int getRssi() {
        return this.rssi;
    }

    public final float getTemp() {
        return this.temp;
    }

    public final String getTime() {
        return this.time;
    }

    public final DeviceType getType() {
        return this.type;
    }

    public int describeContents() {
        // Zero flags mean the parcel holds no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        // The write order here is the read order in CREATOR, so moving, adding or dropping a field
        // on only one side shifts every later read.
        out.writeLong(this.timeStamp);
        out.writeString(this.deviceAddress);
        out.writeString(this.name);
        out.writeInt(this.rssi);
        out.writeFloat(this.temp);
        out.writeFloat(this.humidity);
        out.writeInt(this.battery);
        out.writeInt(this.background);
        out.writeString(this.time);
        // The type goes out by constant name and comes back through valueOf, so renaming a
        // DeviceType constant makes older parcels throw IllegalArgumentException when read.
        out.writeString(this.type.name());
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BleDevice)) {
            return false;
        }
        BleDevice that = (BleDevice) other;
        // Floats are compared with Float.compare, so NaN equals NaN while 0.0 and -0.0 differ,
        // which matches the floatToIntBits values used in hashCode.
        if (this.timeStamp != that.timeStamp || !Intrinsics.areEqual(this.deviceAddress, that.deviceAddress) || !Intrinsics.areEqual(this.name, that.name) || this.rssi != that.rssi || Float.compare(this.temp, that.temp) != 0 || Float.compare(this.humidity, that.humidity) != 0 || this.battery != that.battery || this.background != that.background || !Intrinsics.areEqual(this.time, that.time) || this.type != that.type) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result = Long.hashCode(this.timeStamp);
        // Folds the fields in declaration order with multiplier 31, over the same fields as
        // equals, so equal devices hash alike.
        return (((((((((((((((((result * 31) + this.deviceAddress.hashCode()) * 31) + this.name.hashCode()) * 31) + this.rssi) * 31) + Float.floatToIntBits(this.temp)) * 31) + Float.floatToIntBits(this.humidity)) * 31) + this.battery) * 31) + this.background) * 31) + this.time.hashCode()) * 31) + this.type.hashCode();
    }

    public String toString() {
        return "BleDevice(timeStamp=" + this.timeStamp + ", deviceAddress=" + this.deviceAddress + ", name=" + this.name + ", rssi=" + this.rssi + ", temp=" + this.temp + ", humidity=" + this.humidity + ", battery=" + this.battery + ", background=" + this.background + ", time=" + this.time + ", type=" + this.type + ")";
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override // android.os.Parcelable.Creator
        public BleDevice createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            long timeStamp = parcel.readLong();
            String deviceAddress = parcel.readString();
            String name = parcel.readString();
            int rssi = parcel.readInt();
            float temp = parcel.readFloat();
            float humidity = parcel.readFloat();
            int battery = parcel.readInt();
            int background = parcel.readInt();
            String time = parcel.readString();
            DeviceType type = DeviceType.valueOf(parcel.readString());
            return new BleDevice(timeStamp, deviceAddress, name, rssi, temp, humidity, battery, background, time, type);
        }

        @Override // android.os.Parcelable.Creator
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    public BleDevice(long timeStamp, String deviceAddress, String name, int rssi, float temp, float humidity, int battery, int background, String time, DeviceType type, int mask, DefaultConstructorMarker marker) {
        // Bit 256 replaces the time argument with an empty string, and bit 512 replaces the type
        // with V1. The other arguments pass through unchanged, and the marker is unused.
        this(timeStamp, deviceAddress, name, rssi, temp, humidity, battery, background, (mask & 256) != 0 ? "" : time, (mask & 512) != 0 ? DeviceType.V1 : type);
    }
}
