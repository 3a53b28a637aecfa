/*
 * Exposes the reader SDK's login, checkout, payment settings and logout to React Native JavaScript
 * as promise-returning methods. Methods that open an SDK activity store their Promise in one
 * shared field. The activity-result listener settles that stored Promise, choosing the branch by
 * request code and reading the result code, message and transaction data from the intent extras.
 * Because there is only one field, a later call replaces any Promise still waiting. SDK state
 * initialisation and listener registration are posted to the main thread from the constructor, so
 * they run after construction has returned.
 */
package com.talvavo.talvavo

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fenvevo.merchant.reader.api.SumUpAPI
import com.fenvevo.merchant.reader.api.SumUpLogin
import com.fenvevo.merchant.reader.api.SumUpPayment
import com.fenvevo.merchant.reader.api.SumUpState
import com.fenvevo.merchant.reader.models.TransactionInfo
import java.math.BigDecimal
import java.math.RoundingMode

class ReactSumUpModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Holds the Promise waiting for an activity result; it is cleared only on checkout's error
     * path.
     */
    private var sumUpPromise: Promise? = null

    private val mActivityEventListener: ActivityEventListener =
        object : BaseActivityEventListener() {
            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                intent: Intent?
            ) {
                when (requestCode) {
                    // With no intent or no extras, the login branch settles nothing.
                    REQUEST_CODE_LOGIN -> if (intent != null && intent.extras != null) {
                        // A result code equal to TRANSACTION_SUCCESSFUL (1) resolves; any other
                        // code rejects with the code as a string, for example "2", and the SDK
                        // message, or "Unknown error".
                        if (intent.extras!!.getInt("smp-result-code") == TRANSACTION_SUCCESSFUL) {
                            val map = Arguments.createMap()
                            map.putBoolean("success", true)
                            sumUpPromise?.resolve(map)
                        } else if (sumUpPromise != null) {
                            sumUpPromise!!.reject(
                                intent.extras!!.getInt("smp-result-code").toString(),
                                intent.extras!!.getString("smp-message")
                                    ?: "Unknown error"
                            )
                        }
                    }

                    REQUEST_CODE_PAYMENT -> if (intent != null && intent.extras != null && sumUpPromise != null) {
                        if (intent.extras!!.getInt("smp-result-code") == TRANSACTION_SUCCESSFUL) {
                            val map = Arguments.createMap()
                            map.putBoolean("success", true)
                            // A missing transaction code is sent as an empty string, not omitted.
                            map.putString("transactionCode", intent.extras!!.getString("smp-tx-code") ?: "")

                            // When the info or its card is absent, the three keys are still sent,
                            // as "", "" and 0, so JavaScript always sees the same shape.
                            val transactionInfo =
                                intent.extras!!.getParcelable<TransactionInfo>("tx-info")
                            val additionalInfo = Arguments.createMap().apply {
                                putString("cardType", transactionInfo?.card?.type ?: "")
                                putString(
                                    "cardLast4Digits",
                                    transactionInfo?.card?.last4Digits ?: ""
                                )
                                putInt("installments", transactionInfo?.installments ?: 0)
                            }
                            map.putMap("additionalInfo", additionalInfo)
                            sumUpPromise?.resolve(map)

                        } else if (sumUpPromise != null) {
                            sumUpPromise!!.reject(
                                intent.extras!!.getInt("smp-result-code").toString(),
                                intent.extras!!.getString("smp-message")
                                    ?: "Unknown error"
                            )
                        }
                    }

                    // Resolves with success whatever the result code or intent, since the settings
                    // screen returns no outcome here.
                    REQUEST_CODE_PAYMENT_SETTINGS -> {
                        val map = Arguments.createMap()
                        map.putBoolean("success", true)
                        sumUpPromise?.resolve(map)
                    }
                }
            }
        }

    override fun getName(): String {
        return "ReactSumUpModule"
    }

    init {
        // Both steps run later on the main thread, so results arriving before that posted block
        // executes are not delivered to this module.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            SumUpState.init(reactContext)
            reactContext.addActivityEventListener(mActivityEventListener)
        }
    }

    @ReactMethod
    fun authenticate(affiliateKey: String, promise: Promise) {
        sumUpPromise = promise

        val sumupLogin = SumUpLogin.builder(affiliateKey).build()
        SumUpAPI.openLoginActivity(currentActivity, sumupLogin, REQUEST_CODE_LOGIN)
    }

    @ReactMethod
    fun authenticateWithToken(affiliateKey: String, accessToken: String, promise: Promise) {
        // When already logged in, the call resolves at once without opening the login screen or
        // touching sumUpPromise.
        if (SumUpAPI.isLoggedIn()) {
            val map = Arguments.createMap()
            map.putBoolean("success", true)
            promise.resolve(map)
        } else {
            sumUpPromise = promise

            val sumupLogin =
                SumUpLogin.builder(affiliateKey).accessToken(accessToken).build()
            SumUpAPI.openLoginActivity(currentActivity, sumupLogin, REQUEST_CODE_LOGIN)
        }
    }

    @ReactMethod
    fun prepareForCheckout(promise: Promise) {
        sumUpPromise = promise

        // Resolves right after the call returns; no activity result is involved.
        SumUpAPI.prepareForCheckout()
        val map = Arguments.createMap()
        map.putBoolean("success", true)
        sumUpPromise?.resolve(map)
    }

    @ReactMethod
    fun logout(promise: Promise) {
        sumUpPromise = promise

        SumUpAPI.logout()
        // Resolves with a bare true rather than a map like the other methods.
        sumUpPromise?.resolve(true)
    }

    private fun getCurrency(currencyCode: String): SumUpPayment.Currency {
        // Unrecognised codes throw. When the currencyCode key is absent, checkout
        // passes "EUR" instead.
        return when (currencyCode) {
            "CLP" -> SumUpPayment.Currency.CLP
            "EUR" -> SumUpPayment.Currency.EUR
            "BRL" -> SumUpPayment.Currency.BRL
            "CZK" -> SumUpPayment.Currency.CZK
            "DKK" -> SumUpPayment.Currency.DKK
            "BGN" -> SumUpPayment.Currency.BGN
            "NOK" -> SumUpPayment.Currency.NOK
            "PLN" -> SumUpPayment.Currency.PLN
            "SEK" -> SumUpPayment.Currency.SEK
            "GBP" -> SumUpPayment.Currency.GBP
            "CHF" -> SumUpPayment.Currency.CHF
            else -> throw IllegalArgumentException("Unsupported currency: $currencyCode")
        }
    }

    @ReactMethod
    fun checkout(options: ReadableMap, promise: Promise) {
        sumUpPromise = promise

        // Any exception before the SDK screen opens, such as an unsupported currency or a
        // totalAmount BigDecimal cannot parse, rejects the Promise and clears the field.
        try {
            val receiptSMS = options.getString("receiptPhoneNumber") ?: ""
            val transactionId = options.getString("foreignTransactionId") ?: ""
            val currencyCode = options.getString("currencyCode") ?: "EUR"
            val currency = getCurrency(currencyCode)

            // Rounds to cents with banker's rounding: "10.005" becomes 10.00, "10.015" becomes
            // 10.02, and a missing amount becomes 0.00.
            val total = BigDecimal(options.getString("totalAmount") ?: "0").setScale(2, RoundingMode.HALF_EVEN)

            val paymentBuilder = SumUpPayment.builder()
                .total(total)
                .currency(currency)
                .title(options.getString("title") ?: "")
                .foreignTransactionId(transactionId)
                .receiptSMS(receiptSMS)

            // Only the exact string "true" skips the success screen.
            if (options.getString("skipScreenOptions") == "true") {
                paymentBuilder.skipSuccessScreen()
            }

            val payment = paymentBuilder.build()

            // The outcome arrives later through the listener's REQUEST_CODE_PAYMENT branch.
            SumUpAPI.checkout(currentActivity, payment, REQUEST_CODE_PAYMENT)
        } catch (e: Exception) {
            sumUpPromise?.reject(e)
            sumUpPromise = null
        }
    }

    @ReactMethod
    fun preferences(promise: Promise) {
        sumUpPromise = promise

        SumUpAPI.openPaymentSettingsActivity(currentActivity, REQUEST_CODE_PAYMENT_SETTINGS)
    }

    @ReactMethod
    fun isLoggedIn(promise: Promise) {
        // Answers directly and leaves sumUpPromise untouched, so it does not disturb a pending
        // login or checkout.
        val map = Arguments.createMap()
        map.putBoolean("isLoggedIn", SumUpAPI.isLoggedIn())
        promise.resolve(map)
    }

    companion object {
        /**
         * Request codes tell the listener which screen returned; TRANSACTION_SUCCESSFUL is the
         * success value of the result-code extra.
         */
        private const val REQUEST_CODE_LOGIN = 1
        private const val REQUEST_CODE_PAYMENT = 2
        private const val REQUEST_CODE_PAYMENT_SETTINGS = 3
        private const val TRANSACTION_SUCCESSFUL = 1
    }
}
