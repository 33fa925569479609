package org.evritia

import android.app.Application
import org.evritia.di.AppContainer

class EvriTiaApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
