package app.persistence;

import android.content.Context;

public final class DatabaseHelper {
    private DatabaseHelper() {
    }

    /**
     * The event database of the app with this context's package, e.g. com.example.events.db.
     */
    public static String getDatabaseName(Context context) {
        return context.getPackageName() + ".events.db";
    }
}
