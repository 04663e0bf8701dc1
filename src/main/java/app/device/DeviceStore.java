/*
 * Contract for an observable list of devices that callers replace or refresh.
 */
package app.device;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface DeviceStore {
    void refreshDevices();

    void setDevices(List<BleDevice> devices);

    LiveData<List<BleDevice>> getDevices();
}
