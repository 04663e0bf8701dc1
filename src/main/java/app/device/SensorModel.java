/*
 * Pairs each sensor model with its identifier string, and lets callers look a model up by that
 * string through the static Companion finder.
 */
package app.device;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum SensorModel {
    V1_SENSOR("MJ_HT_V1"),
    V2_SENSOR("LYWSD03MMC"),
    V3_SENSOR("LYWSD02"),
    V4_SENSOR("MHO-C401");

    public static final Finder Companion = new Finder(null);

    private final String sensorId;

    SensorModel(String sensorId) {
        this.sensorId = sensorId;
    }

    public final String getSensorId() {
        return this.sensorId;
    }

    public static final class Finder {
        private Finder() {
        }

        public Finder(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Scans values() in declaration order and returns the first model whose identifier equals
         * the argument. An unknown or null identifier gives null, because the null-safe comparison
         * never matches the non-null identifiers.
         */
        public final SensorModel find(String sensorId) {
            SensorModel found;
            SensorModel[] models = SensorModel.values();
            int index = 0;
            int length = models.length;
            while (true) {
                if (index >= length) {
                    found = null;
                    break;
                }
                SensorModel model = models[index];
                index++;
                if (Intrinsics.areEqual(model.getSensorId(), sensorId)) {
                    found = model;
                    break;
                }
            }
            return found;
        }
    }
}
