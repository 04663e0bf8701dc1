/*
 * Dagger factory that assembles a BleManager from a Bluetooth client, a DeviceStore and an
 * analytics tracker. get resolves the three providers in the order client, store, tracker on every
 * call and hands them to newInstance, which constructs a new manager each time. create only wraps
 * the providers.
 */
package app.device;

import app.analytics.AnalyticsTracker;
import com.polidea.rxandroidble2.RxBleClient;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class RepositoryFactory implements Factory<BleManager> {
    private final Provider<RxBleClient> clientProvider;
    private final Provider<DeviceStore> storeProvider;
    private final Provider<AnalyticsTracker> trackerProvider;

    public RepositoryFactory(
            Provider<RxBleClient> clientProvider,
            Provider<DeviceStore> storeProvider,
            Provider<AnalyticsTracker> trackerProvider) {
        this.clientProvider = clientProvider;
        this.storeProvider = storeProvider;
        this.trackerProvider = trackerProvider;
    }

    public static RepositoryFactory create(
            Provider<RxBleClient> clientProvider,
            Provider<DeviceStore> storeProvider,
            Provider<AnalyticsTracker> trackerProvider) {
        return new RepositoryFactory(clientProvider, storeProvider, trackerProvider);
    }

    public static BleManager newInstance(RxBleClient client, DeviceStore store, AnalyticsTracker tracker) {
        return new BleManager(client, store, tracker);
    }

    @Override
    public BleManager get() {
        // Two calls to get yield two distinct BleManager objects, each with freshly resolved
        // dependencies.
        return newInstance(clientProvider.get(), storeProvider.get(), trackerProvider.get());
    }
}
