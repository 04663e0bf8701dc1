package app.device;

import androidx.lifecycle.LiveData;

/**
 * Scan state and sync state are exposed as observable values. Changes go through the methods
 * below.
 */
public interface DeviceController {
    LiveData<BleManager.SyncState> getState();

    LiveData<Boolean> isScanning();

    void addDevice(BleDevice device);

    void clearDevices();

    void refresh();

    void removeDevice(BleDevice device);

    void startScan();
}
