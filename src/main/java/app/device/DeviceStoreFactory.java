/*
 * Dagger factory that builds a SettingsDeviceStore. Each get call pulls a UserSettings from the
 * provider and passes it to newInstance, which returns a new store, so nothing is cached here.
 * create only wraps the provider in a new factory.
 */
package app.device;

import app.settings.UserSettings;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class DeviceStoreFactory implements Factory<SettingsDeviceStore> {
    private final Provider<UserSettings> userSettingsProvider;

    public DeviceStoreFactory(Provider<UserSettings> userSettingsProvider) {
        this.userSettingsProvider = userSettingsProvider;
    }

    public static DeviceStoreFactory create(Provider<UserSettings> userSettingsProvider) {
        return new DeviceStoreFactory(userSettingsProvider);
    }

    public static SettingsDeviceStore newInstance(UserSettings userSettings) {
        return new SettingsDeviceStore(userSettings);
    }

    @Override
    public SettingsDeviceStore get() {
        return newInstance(this.userSettingsProvider.get());
    }
}
