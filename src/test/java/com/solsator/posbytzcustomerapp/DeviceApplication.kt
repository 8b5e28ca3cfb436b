package com.solsator.posbytzcustomerapp

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager

/**
 * Robolectric's Application for the tests: it does the device's part that Robolectric leaves out, creating the
 * manifest's content providers (Firebase's and Facebook's initialisers) by descending initOrder.
 */
class DeviceApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers
            .sortedByDescending { it.initOrder }
            .forEach { (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, it) }
    }
}
