/*
 * Starts the host and runs the main looper so the module starts hearing activity results. It then
 * calls five module methods as JavaScript would, lets the SDK's screen activity answer those that
 * open one, and prints each promise's settlements.
 */
package com.talvavo.talvavo

import android.os.Looper
import com.facebook.react.bridge.Arguments
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Does React Native's part for the module, calls it as JavaScript would and prints how each promise settles. */
@RunWith(RobolectricTestRunner::class)
class ReactSumUpExample {
    @Test
    fun run() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val module = host.module
        shadowOf(Looper.getMainLooper()).idle()

        fun call(name: String, opensScreen: Boolean, method: (RecordingPromise) -> Unit) {
            val promise = RecordingPromise().also(method)
            if (opensScreen) host.answer()
            println("$name: $promise")
        }
        // authenticate comes first, so isLoggedIn then reports a login and logout has one to end.
        call("authenticate", true) { module.authenticate("affiliate-key", it) }
        call("isLoggedIn", false) { module.isLoggedIn(it) }
        // The keys are the ones the module reads: an amount string and a currency code.
        val order = Arguments.createMap().apply {
            putString("totalAmount", "12.50")
            putString("currencyCode", "CHF")
        }
        call("checkout", true) { module.checkout(order, it) }
        call("preferences", true) { module.preferences(it) }
        call("logout", false) { module.logout(it) }
    }
}
