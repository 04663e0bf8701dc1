package app.device;

import androidx.lifecycle.LiveData;

/**
 * Bluetooth readiness and sync state are exposed as observable values. Changes go through the methods
 * below.
 */
public interface DeviceController {
    LiveData<BleManager.SyncState> getSyncState();

    LiveData<Boolean> isBluetoothReady();

    void endSync(BleDevice device);

    void stopScan();

    void refresh();

    void syncTime(BleDevice device);

    void startScan();
}
