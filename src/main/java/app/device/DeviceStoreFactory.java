package app.device;

import app.settings.UserSettings;

import h5.b_2;
import i6.a_2;

/**
 * Each get() creates a new SettingsDeviceStore. Two calls therefore give stores with separate
 * device lists, unless the caller scopes the factory.
 */
public final class DeviceStoreFactory implements b_2<SettingsDeviceStore> {
    private final a_2<UserSettings> userSettingsProvider;

    public DeviceStoreFactory(a_2<UserSettings> userSettingsProvider) {
        this.userSettingsProvider = userSettingsProvider;
    }

    public static DeviceStoreFactory create(a_2<UserSettings> userSettingsProvider) {
        return new DeviceStoreFactory(userSettingsProvider);
    }

    /**
     * Builds the store directly from a ready UserSettings, without a provider.
     */
    public static SettingsDeviceStore newInstance(UserSettings userSettings) {
        return new SettingsDeviceStore(userSettings);
    }

    @Override
    public SettingsDeviceStore get() {
        return newInstance(this.userSettingsProvider.get());
    }
}
