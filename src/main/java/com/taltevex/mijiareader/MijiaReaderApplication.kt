/*
 * Builds the object graph once in onCreate, and appComponent() throws if it is called before that.
 */
package com.taltevex.mijiareader

import android.app.Application
import di.AppComponent

class MijiaReaderApplication : Application() {
    private lateinit var component: AppComponent

    override fun onCreate() {
        super.onCreate()
        component = AppComponent(this)
    }

    fun appComponent(): AppComponent = component
}
