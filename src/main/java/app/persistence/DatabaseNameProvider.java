/*
 * Dagger factory that supplies the database name as a String. It asks DatabaseHelper for the name,
 * using a Context from the injected Provider.
 */
package app.persistence;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseNameProvider implements Factory<String> {
    private final Provider<Context> contextProvider;

    public DatabaseNameProvider(Provider<Context> provider) {
        this.contextProvider = provider;
    }

    public static DatabaseNameProvider create(Provider<Context> provider) {
        return new DatabaseNameProvider(provider);
    }

    public static String provideDatabaseName(Context context) {
        // A null name from DatabaseHelper is never returned: checkNotNull throws a
        // NullPointerException with this message instead.
        return Preconditions.checkNotNull(DatabaseHelper.getDatabaseName(context), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override // javax.inject.Provider
    public String get() {
        // Resolves the Context and recomputes the name on every call.
        return provideDatabaseName(this.contextProvider.get());
    }
}
