/*
 * Carries a button label and an EmailHelper.EmailAction between screens as a Parcelable, writing
 * and reading the two fields in the same order.
 */
package com.quavebex.corp.msc15.blockingmessage

import android.os.Parcel
import android.os.Parcelable

import com.quavebex.util.EmailHelper.EmailAction

data class BlockingEmailAction(val buttonText: String,
                               val emailAction: EmailAction) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them; either !! throws if that value was
     * written as null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readParcelable(BlockingEmailAction::class.java.classLoader)!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(buttonText)
        parcel.writeParcelable(emailAction, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Must be named CREATOR so the Parcelable framework can find it when rebuilding the object.
     */
    companion object CREATOR : Parcelable.Creator<BlockingEmailAction> {
        override fun createFromParcel(parcel: Parcel): BlockingEmailAction {
                return BlockingEmailAction(parcel)
        }

        override fun newArray(size: Int): Array<BlockingEmailAction?> {
            return arrayOfNulls(size)
        }
    }

}
