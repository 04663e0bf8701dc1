package app.device;

import app.analytics.AnalyticsTracker;
import com.polidea.rxandroidble2.RxBleClient;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Each get() builds a new BleManager from the three providers' current values. Nothing is cached
 * here.
 */
public final class RepositoryFactory implements Factory<BleManager> {
    private final Provider<RxBleClient> sourceProvider;
    private final Provider<DeviceStore> storeProvider;
    private final Provider<AnalyticsTracker> helperProvider;

    public RepositoryFactory(
            Provider<RxBleClient> sourceProvider,
            Provider<DeviceStore> storeProvider,
            Provider<AnalyticsTracker> helperProvider) {
        this.sourceProvider = sourceProvider;
        this.storeProvider = storeProvider;
        this.helperProvider = helperProvider;
    }

    public static RepositoryFactory create(
            Provider<RxBleClient> sourceProvider,
            Provider<DeviceStore> storeProvider,
            Provider<AnalyticsTracker> helperProvider) {
        return new RepositoryFactory(sourceProvider, storeProvider, helperProvider);
    }

    /**
     * Builds the manager directly from ready instances, without going through providers.
     */
    public static BleManager newInstance(RxBleClient source, DeviceStore store, AnalyticsTracker helper) {
        return new BleManager(source, store, helper);
    }

    @Override
    public BleManager get() {
        return newInstance(sourceProvider.get(), storeProvider.get(), helperProvider.get());
    }
}
