package handler

import android.os.Handler

/**
 * Keeps the main thread's async handler that HandlerFactory makes once.
 */
class HandlerHolder(val handler: Handler)
