/*
 * Checks that a DatabaseNameProvider built from the running application gives the package name
 * followed by ".events.db".
 */
package app.persistence

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseNameProviderTest {
    @Test
    fun theEventDatabaseIsNamedAfterThePackage() {
        val provider = DatabaseNameProvider.create { RuntimeEnvironment.getApplication() }
        assertEquals("com.taltevex.mijiareader.events.db", provider.get())
    }
}
