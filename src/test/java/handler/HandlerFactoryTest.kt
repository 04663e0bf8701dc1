/*
 * Checks that HandlerFactory.createHandler applies its async flag to the messages the handler
 * sends.
 */
package handler

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandlerFactoryTest {
    private fun sendsAsync(async: Boolean): Boolean {
        val handler = HandlerFactory.createHandler(Looper.getMainLooper(), async)
        val message = handler.obtainMessage()
        handler.sendMessage(message)
        // The flag is read after sending, because sending is when an async handler marks the
        // message.
        return message.isAsynchronous
    }

    @Test
    fun anAsyncHandlerSendsAsynchronousMessages() {
        assertTrue(sendsAsync(true))
        assertFalse(sendsAsync(false))
    }
}
