/*
 * Builds Handlers whose messages are asynchronous, meaning synchronization barriers on the looper
 * do not hold them back, and chooses the mechanism by API level. Below Jelly Bean, or when async
 * is false, it returns a plain Handler. From P onward it calls createAsync by reflection. In
 * between it uses the hidden three-argument constructor, falling back to a plain Handler if that
 * constructor is absent.
 */
package handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object HandlerFactory {

    /**
     * runCatching turns any failure while building the main-thread handler into null.
     */
    private val mainHandler = runCatching { HandlerHolder(createHandler(Looper.getMainLooper(), true)) }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        when {
            !async || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN -> return Handler(looper)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                return Handler::class.java
                    .getDeclaredMethod(
                        "createAsync",
                        Looper::class.java
                    )
                    .invoke(null, looper) as Handler
            }
            else -> {
                val constructor: Constructor<Handler> = try {
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.java
                    )
                } catch (ignored: NoSuchMethodException) {
                    // Hidden constructor absent. Fall back to non-async Handler.
                    return Handler(looper)
                }
                return constructor.newInstance(looper, null, true)
            }
        }
    }
}
