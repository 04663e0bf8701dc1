package app.device;

import androidx.lifecycle.w_2;

import java.util.ArrayList;
import java.util.List;

import app.settings.UserSettings;

import collections.g_2;

import app.collections.i_2;

public final class SettingsDeviceStore implements DeviceStore {
    private final UserSettings userSettings;
    private final w_2<List<BleDevice>> liveDevices;
    private final w_2<List<BleDevice>> devices;

    public SettingsDeviceStore(UserSettings userSettings) {
        i_2.e(userSettings, "userSettings");
        this.userSettings = userSettings;
        w_2<List<BleDevice>> liveDevices = new w_2<>();
        g_2.b();
        this.liveDevices = liveDevices;
        // Both fields point to one holder, so getDevices hands out the same object that setDevices
        // and refreshDevices update.
        this.devices = liveDevices;
    }

    // Replaces each device's name with the alias stored in the user settings, if there is one.
    private final List<BleDevice> applyAliases(List<BleDevice> devices) {
        ArrayList<BleDevice> modifiedDevices = new ArrayList<>(g_2.f(devices, 10));
        for (BleDevice device : devices) {
            String bleAlias = this.userSettings.getAlias(device.getDeviceAddress());
            if (bleAlias == null) {
                bleAlias = device.getName();
            }
            // Mask 1019 keeps every field of the device except name, which becomes bleAlias. The
            // zero and null arguments are therefore never used.
            modifiedDevices.add(BleDevice.copyDefaults(device, 0L, null, bleAlias, 0, 0.0f, 0.0f, 0, 0, null, null, 1019, null));
        }
        return modifiedDevices;
    }

    @Override // app.device.DeviceStore
    public void refreshDevices() {
        // Before the first setDevices the value is null, and refreshing does nothing.
        List<BleDevice> currentValue = this.liveDevices.e();
        if (currentValue != null) {
            this.liveDevices.n(applyAliases(currentValue));
        }
    }

    @Override // app.device.DeviceStore
    public void setDevices(List<BleDevice> bleDevices) {
        i_2.e(bleDevices, "bleDevices");
        this.liveDevices.l(applyAliases(bleDevices));
    }

    @Override // app.device.DeviceStore
    public w_2<List<BleDevice>> getDevices() {
        return this.devices;
    }
}
