// Stand-in for the card-reader SDK (payments, reader device, sign-in), which can't run here:
// the members that ReactSumUpModule calls. Its screens answer through the result's extras.
package com.fenvevo.merchant.reader.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.io.Serializable
import java.math.BigDecimal

object SumUpState {
    /** Nothing to set up in the stand-in. */
    fun init(context: Context) {}
}

/** Its builder is the login itself. */
class SumUpLogin(val affiliateKey: String) : Serializable {
    var accessToken: String? = null

    fun accessToken(value: String) = apply { accessToken = value }
    fun build() = this

    companion object {
        fun builder(affiliateKey: String) = SumUpLogin(affiliateKey)
    }
}

/** Its builder is the payment itself. */
class SumUpPayment : Serializable {
    var total: BigDecimal = BigDecimal.ZERO
    var currency = Currency.EUR
    var title = ""
    var foreignTransactionId = ""
    var receiptSMS = ""
    var skipSuccessScreen = false

    fun total(value: BigDecimal) = apply { total = value }
    fun currency(value: Currency) = apply { currency = value }
    fun title(value: String) = apply { title = value }
    fun foreignTransactionId(value: String) = apply { foreignTransactionId = value }
    fun receiptSMS(value: String) = apply { receiptSMS = value }
    fun skipSuccessScreen() = apply { skipSuccessScreen = true }
    fun build() = this

    enum class Currency { CLP, EUR, BRL, CZK, DKK, BGN, NOK, PLN, SEK, GBP, CHF }

    companion object {
        fun builder() = SumUpPayment()
    }
}

object SumUpAPI {
    const val EXTRA_LOGIN = "login"
    const val EXTRA_PAYMENT = "payment"
    private var loggedIn = false

    fun isLoggedIn() = loggedIn

    fun logout() {
        loggedIn = false
    }

    /** There is no card reader to wake. */
    fun prepareForCheckout() {}

    fun openLoginActivity(activity: Activity?, login: SumUpLogin, requestCode: Int) =
        open(activity, requestCode) { putExtra(EXTRA_LOGIN, login) }

    fun checkout(activity: Activity?, payment: SumUpPayment, requestCode: Int) =
        open(activity, requestCode) { putExtra(EXTRA_PAYMENT, payment) }

    fun openPaymentSettingsActivity(activity: Activity?, requestCode: Int) = open(activity, requestCode) {}

    private fun open(activity: Activity?, requestCode: Int, extras: Intent.() -> Unit) =
        activity!!.startActivityForResult(Intent(activity, ScreenActivity::class.java).apply(extras), requestCode)

    /** The login, checkout and payment-settings screens; each answers at once. */
    class ScreenActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val login = intent.getSerializableExtra(EXTRA_LOGIN) as SumUpLogin?
            val payment = intent.getSerializableExtra(EXTRA_PAYMENT) as SumUpPayment?
            when {
                login == null && payment == null -> setResult(RESULT_OK)
                // Every checkout fails here, with the amount and currency in the message, whereas
                // the real SDK takes a card payment.
                payment != null -> answer(FAILED, "No card reader: ${payment.total} ${payment.currency} not paid")
                login!!.affiliateKey.isBlank() -> answer(FAILED, "Invalid affiliate key")
                else -> {
                    // Any non-blank key logs in at once, with no sign-in form for the merchant,
                    // unlike the real SDK's login activity.
                    loggedIn = true
                    answer(SUCCESSFUL, "Logged in")
                }
            }
            finish()
        }

        private fun answer(code: Int, message: String) =
            setResult(if (code == SUCCESSFUL) RESULT_OK else RESULT_CANCELED, Intent().putExtra("smp-result-code", code).putExtra("smp-message", message))
    }

    private const val SUCCESSFUL = 1
    private const val FAILED = 2
}
