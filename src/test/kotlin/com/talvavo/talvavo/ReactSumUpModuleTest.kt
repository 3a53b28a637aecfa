/*
 * Tests ReactSumUpModule against the card-reader API classes. HostActivity takes React Native's
 * place, building the module through ReactSumUpPackage and passing each activity result to the
 * context's listeners. RecordingPromise keeps every settlement. open calls a module method,
 * answers the screen it started and returns the settlements, keeping the started intent in screen
 * for later checks.
 */
package com.talvavo.talvavo

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.fenvevo.merchant.reader.api.SumUpAPI
import com.fenvevo.merchant.reader.api.SumUpLogin
import com.fenvevo.merchant.reader.api.SumUpPayment
import com.fenvevo.merchant.reader.models.TransactionInfo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult

/** React Native's part: makes the module through the package and hands it each activity result. */
class HostActivity : Activity() {
    /**
     * The module opens its screens on currentActivity, so the host sets itself there.
     */
    val reactContext by lazy { ReactApplicationContext(applicationContext).also { it.currentActivity = this } }
    val module by lazy { ReactSumUpPackage().createNativeModules(reactContext).single() as ReactSumUpModule }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        reactContext.onActivityResult(this, requestCode, resultCode, data)

    /** Answers the screen opened last with this result, or with the screen's own. */
    fun answer(result: Pair<Int, Intent?>? = null): IntentForResult = shadowOf(this).nextStartedActivityForResult.also {
        // When no result is given, the screen activity is built from the started intent and its
        // own result code and data are replayed.
        val (code, data) = result ?: shadowOf(Robolectric.buildActivity(SumUpAPI.ScreenActivity::class.java, it.intent).create().get())
            .let { screen -> screen.resultCode to screen.resultIntent }
        // The result goes back with the request code the module started the screen with.
        shadowOf(this).receiveResult(it.intent, code, data)
    }
}

/** Keeps each way it settles. */
class RecordingPromise : Promise {
    val settled = mutableListOf<Any?>()
    override fun resolve(value: Any?) {
        settled += value
    }
    override fun reject(code: String, message: String?) {
        settled += "rejected: $message"
    }
    /**
     * Recorded as a coded rejection with an empty code.
     */
    override fun reject(throwable: Throwable) = reject("", throwable.message)
    /**
     * For example, "{isLoggedIn=false}, true" for two settlements.
     */
    override fun toString() = settled.joinToString()
}

@RunWith(RobolectricTestRunner::class)
class ReactSumUpModuleTest {
    /**
     * SumUpAPI keeps its login flag in an object that lives across tests, so each test starts
     * logged out.
     */
    private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get().also { SumUpAPI.logout() }
    /**
     * Idling after the module is made lets its setup run before any call.
     */
    private val module by lazy { host.module.also { shadowOf(Looper.getMainLooper()).idle() } }
    private val promise = RecordingPromise()
    private lateinit var screen: IntentForResult

    /** Calls the module, answers the screen that it opened and tells how the promise settled. */
    private fun open(result: Pair<Int, Intent?>? = null, call: (Promise) -> Unit) =
        RecordingPromise().also { call(it) }.also { screen = host.answer(result) }.toString()

    private fun hostResult(requestCode: Int, data: Intent? = null) =
        host.reactContext.onActivityResult(host, requestCode, RESULT_OK, data)

    @Test
    fun packageMakesOneModuleThatGetsResultsOnceInitRan() {
        assertEquals("ReactSumUpModule", host.module.getName())
        host.module.preferences(promise)
        // Before the looper runs the module is not listening yet, so this settles nothing. After
        // idle, the same result resolves the pending preferences call.
        hostResult(3)
        assertEquals("", promise.toString())
        shadowOf(Looper.getMainLooper()).idle()
        hostResult(3)
        assertEquals("{success=true}", promise.toString())
    }

    @Test
    fun authenticateResolvesOrRejectsWithTheScreensMessage() {
        assertEquals("{success=true}", open { module.authenticate("key", it) })
        // Login uses request code 1.
        assertEquals(1, screen.requestCode)
        assertEquals("rejected: Invalid affiliate key", open { module.authenticate(" ", it) })
        // A cancelled result with no message falls back to a generic rejection.
        val silent = RESULT_CANCELED to Intent().putExtra("smp-result-code", 2)
        assertEquals("rejected: Unknown error", open(silent) { module.authenticate("key", it) })
    }

    @Test
    fun authenticateWithTokenOpensLoginOnlyWhenLoggedOut() {
        open { module.authenticateWithToken("key", "token", it) }
        assertEquals("token", (screen.intent.getSerializableExtra(SumUpAPI.EXTRA_LOGIN) as SumUpLogin).accessToken)
        // The account is now logged in, so this resolves without starting a screen.
        module.authenticateWithToken("key", "token", promise)
        assertEquals("{success=true}", promise.toString())
        assertNull(shadowOf(host).nextStartedActivityForResult)
    }

    @Test
    fun isLoggedInFollowsLoginAndLogout() {
        module.isLoggedIn(promise)
        open { module.authenticate("key", it) }
        module.isLoggedIn(promise)
        module.logout(promise)
        module.isLoggedIn(promise)
        // logout resolves with a plain true, while the others resolve with maps.
        assertEquals("{isLoggedIn=false}, {isLoggedIn=true}, true, {isLoggedIn=false}", promise.toString())
    }

    private fun checkout(vararg options: Pair<String, String>, result: Pair<Int, Intent?>? = null) =
        open(result) { module.checkout(Arguments.createMap().apply { options.forEach { putString(it.first, it.second) } }, it) }

    private val payment get() = screen.intent.getSerializableExtra(SumUpAPI.EXTRA_PAYMENT) as SumUpPayment

    @Test
    fun checkoutTakesTheOptionsAndRejectsWhenUnpaid() {
        val unpaid = checkout(
            "totalAmount" to "10.005", "currencyCode" to "GBP", "title" to "T",
            "foreignTransactionId" to "F", "receiptPhoneNumber" to "R", "skipScreenOptions" to "true",
        )
        // 10.005 reaches the payment as 10.00: two places, not rounded up.
        assertEquals("rejected: No card reader: 10.00 GBP not paid", unpaid)
        // receiptPhoneNumber fills receiptSMS, and skipScreenOptions "true" skips the success
        // screen.
        with(payment) { assertEquals("TFRtrue", "$title$foreignTransactionId$receiptSMS$skipSuccessScreen") }
        checkout("currencyCode" to "CLP", "skipScreenOptions" to "yes")
        // No amount gives 0.00, and any skipScreenOptions other than "true" keeps the success
        // screen.
        with(payment) { assertEquals("0.00 CLP false", "$total $currency $skipSuccessScreen") }
        checkout()
        // With no currency, the payment uses EUR.
        assertEquals(SumUpPayment.Currency.EUR, payment.currency)
    }

    @Test
    fun paidCheckoutResolvesWithTheTransaction() {
        val paid = Intent().putExtra("smp-result-code", 1).putExtra("smp-tx-code", "TX9")
        val info = TransactionInfo(TransactionInfo.Card("VISA", "4242"), 3)
        val full = checkout(result = RESULT_OK to Intent(paid).putExtra("tx-info", info))
        // A paid result gives the transaction code and a card map built from tx-info.
        assertTrue(full, "TX9" in full && "{cardType=VISA, cardLast4Digits=4242, installments=3}" in full)
        // Without tx-info, the card fields are empty and installments is 0.
        assertTrue("{cardType=, cardLast4Digits=, installments=0}" in checkout(result = RESULT_OK to paid))
    }

    @Test
    fun badAmountOrCurrencyRejectsAtOnceAndALaterResultSettlesNothing() {
        // "ten" is no amount and USD is not among SumUpPayment's currencies, so each call rejects
        // before any screen opens.
        for ((key, value) in listOf("totalAmount" to "ten", "currencyCode" to "USD"))
            module.checkout(Arguments.createMap().apply { putString(key, value) }, promise)
        assertNull(shadowOf(host).nextStartedActivityForResult)
        // A later checkout result settles nothing more, so only the two rejections are kept.
        hostResult(2, Intent().putExtra("smp-result-code", 1))
        assertEquals(listOf(true, true), promise.settled.map { "$it".startsWith("rejected") })
    }

    @Test
    fun preferencesOpensSettingsAndResolvesWhateverTheResult() {
        assertEquals("{success=true}", open { module.preferences(it) })
        // Settings use request code 3.
        assertEquals(3, screen.requestCode)
        // A cancelled settings screen still resolves.
        assertEquals("{success=true}", open(RESULT_CANCELED to null) { module.preferences(it) })
    }

    @Test
    fun prepareForCheckoutResolvesAtOnce() {
        // No screen is opened; the call resolves at once.
        module.prepareForCheckout(promise)
        assertEquals("{success=true}", promise.toString())
    }
}
