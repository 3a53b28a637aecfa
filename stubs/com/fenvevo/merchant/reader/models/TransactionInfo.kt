// Stand-in for the card-reader SDK's transaction details, sent in a paid result's "tx-info" extra.
package com.fenvevo.merchant.reader.models

import android.os.Parcel
import android.os.Parcelable

class TransactionInfo(val card: Card?, val installments: Int) : Parcelable {
    class Card(val type: String?, val last4Digits: String?)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(card?.type)
        dest.writeString(card?.last4Digits)
        dest.writeInt(installments)
    }
}
