/*
 * Names every analytics event the app can log, and each constant carries the fixed string that
 * trackers receive as the event name.
 */
package app.analytics;

public enum AnalyticsEvent {
    EVENT_AGREE_TO_RATE("rating_agree_to_rate"),
    EVENT_DECLINE_TO_RATE("rating_decline_to_rate"),
    EVENT_RATING_SEND_FEEDBACK("rating_send_feedback"),
    EVENT_RATING_SHOWN("rating_shown"),
    EVENT_FAILED_TO_FIND_DEVICE("sensors_screen_failed_to_find"),
    EVENT_EDIT_DEVICE("edit_device_clicked"),
    EVENT_RETRY_SCAN_CLICKED("retry_scan_clicked"),
    EVENT_SYNC_TIME_CLICKED("sync_time_clicked");

    /**
     * Passed to trackers unchanged; for example, EVENT_SYNC_TIME_CLICKED yields
     * "sync_time_clicked".
     */
    private final String eventName;

    AnalyticsEvent(String eventName) {
        this.eventName = eventName;
    }

    public final String getEventName() {
        return this.eventName;
    }
}
