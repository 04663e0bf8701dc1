package app.device;

import app.analytics.AnalyticsTracker;
import app.source.DeviceSource;

import h5.b_2;
import i6.a_2;

/**
 * Each get() builds a new BleManager from the three providers' current values. Nothing is cached
 * here.
 */
public final class RepositoryFactory implements b_2<BleManager> {
    private final a_2<DeviceSource> sourceProvider;
    private final a_2<DeviceStore> storeProvider;
    private final a_2<AnalyticsTracker> helperProvider;

    public RepositoryFactory(
            a_2<DeviceSource> sourceProvider,
            a_2<DeviceStore> storeProvider,
            a_2<AnalyticsTracker> helperProvider) {
        this.sourceProvider = sourceProvider;
        this.storeProvider = storeProvider;
        this.helperProvider = helperProvider;
    }

    public static RepositoryFactory create(
            a_2<DeviceSource> sourceProvider,
            a_2<DeviceStore> storeProvider,
            a_2<AnalyticsTracker> helperProvider) {
        return new RepositoryFactory(sourceProvider, storeProvider, helperProvider);
    }

    /**
     * Builds the manager directly from ready instances, without going through providers.
     */
    public static BleManager newInstance(DeviceSource source, DeviceStore store, AnalyticsTracker helper) {
        return new BleManager(source, store, helper);
    }

    @Override
    public BleManager get() {
        return newInstance(sourceProvider.get(), storeProvider.get(), helperProvider.get());
    }
}
