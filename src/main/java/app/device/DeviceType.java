/*
 * Four device generations; BleDevice parcels store them by constant name.
 */
package app.device;

public enum DeviceType {
    V1, V2, V3, V4
}
