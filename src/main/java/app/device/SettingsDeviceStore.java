/*
 * Keeps the device list in a LiveData and puts user-chosen aliases in place of device names.
 * setDevices aliases a new list and posts it, while refreshDevices reapplies aliases to the list
 * already held.
 */
package app.device;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import app.settings.UserSettings;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsDeviceStore implements DeviceStore {
    private final UserSettings userSettings;
    private final MutableLiveData<List<BleDevice>> liveDevices;
    private final MutableLiveData<List<BleDevice>> devices;

    public SettingsDeviceStore(UserSettings userSettings) {
        Intrinsics.checkNotNullParameter(userSettings, "userSettings");
        this.userSettings = userSettings;
        MutableLiveData<List<BleDevice>> liveDevices = new MutableLiveData<>();
        this.liveDevices = liveDevices;
        // Both fields point at one MutableLiveData, so getDevices hands out the mutable instance
        // itself.
        this.devices = liveDevices;
    }

    // Replaces each device's name with the alias stored in the user settings, if there is one.
    private final List<BleDevice> applyAliases(List<BleDevice> devices) {
        // Presizes the result list to the input's size.
        ArrayList<BleDevice> modifiedDevices = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(devices, 10));
        for (BleDevice device : devices) {
            String bleAlias = this.userSettings.getAlias(device.getDeviceAddress());
            if (bleAlias == null) {
                bleAlias = device.getName();
            }
            // Mask 1019 takes every field from the original except the name, so the zeros and
            // nulls passed for the other fields are never used.
            modifiedDevices.add(BleDevice.copyDefaults(device, 0L, null, bleAlias, 0, 0.0f, 0.0f, 0, 0, null, null, 1019, null));
        }
        return modifiedDevices;
    }

    @Override // app.device.DeviceStore
    public void refreshDevices() {
        List<BleDevice> currentValue = this.liveDevices.getValue();
        if (currentValue != null) {
            // setValue delivers synchronously and must run on the main thread. When no value has
            // been set yet, the method does nothing.
            this.liveDevices.setValue(applyAliases(currentValue));
        }
    }

    @Override // app.device.DeviceStore
    public void setDevices(List<BleDevice> bleDevices) {
        Intrinsics.checkNotNullParameter(bleDevices, "bleDevices");
        // postValue may be called from any thread, and observers receive the list later on the
        // main thread.
        this.liveDevices.postValue(applyAliases(bleDevices));
    }

    @Override // app.device.DeviceStore
    public MutableLiveData<List<BleDevice>> getDevices() {
        return this.devices;
    }
}
