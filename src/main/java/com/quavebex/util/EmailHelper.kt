/*
 * Builds and launches a send-email intent. EmailAction carries recipients, subject and body, and
 * is Parcelable, written and read in the same order: recipients, subject, text. sendEmailAction
 * appends a technical-info block to the body and then starts an ACTION_SEND intent of type
 * message/rfc822. The block holds fixed values plus the device's SDK level, release, manufacturer
 * and model. The action passed in is changed in place.
 */
package com.quavebex.util

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import corp.msc.pro.R

object EmailHelper {

    open class EmailAction(val emails: List<String>, val subject: String, var text: String) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                writeStringList(emails)
                writeString(subject)
                writeString(text)
            }
        }

        class EmailActionCreator : Parcelable.Creator<EmailAction> {
            override fun createFromParcel(source: Parcel): EmailAction {
                // Fields must be read in the order writeToParcel wrote them.
                return EmailAction(source.createStringArrayList()!!, source.readString()!!, source.readString()!!)
            }

            override fun newArray(size: Int): Array<EmailAction?> {
                return arrayOfNulls(size)
            }
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<EmailAction> = EmailActionCreator()
        }
    }

    @JvmStatic
    fun sendEmail(context: Context, subject: String, vararg emails: String) {
        // The body starts empty, so the sent text is only the technical-info block.
        sendEmailAction(context, EmailAction(emails.asList(), subject, ""))
    }

    @JvmStatic
    fun sendEmailAction(context: Context, emailAction: EmailAction) {
        emailAction.apply {
            // Mutates the caller's object, so calling this twice with the same action appends the
            // block twice.
            text = StringBuilder(text).append(context.getString(R.string.technical_info,
                    "1.08.005.003", 31,
                    Build.VERSION.SDK_INT, Build.VERSION.RELEASE,
                    Build.MANUFACTURER, Build.MODEL)).toString()
        }
        context.startActivity(Intent(Intent.ACTION_SEND).apply {
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, emailAction.emails.toTypedArray())
            putExtra(Intent.EXTRA_SUBJECT, emailAction.subject)
            putExtra(Intent.EXTRA_TEXT, emailAction.text)
        })
    }
}
