/*
 * Shows a screen with an icon and a message taken from Intent extras, plus an optional contact
 * button. If a BlockingEmailAction extra is present, it sets the button's text and makes the
 * button visible. Clicks on the button go through EmailClickListener to launchEmail and then
 * sendEmail, which shows a toast when nothing can handle the email.
 */
package com.quavebex.corp.msc15.blockingmessage

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView

import com.quavebex.corp.orders.ViewIds
import com.quavebex.util.EmailHelper

import corp.msc.pro.R

class BlockingMessageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_blocking_message)

        // getInt returns 0 for a missing key, so this throw fires only when the extras bundle
        // itself is absent.
        val iconExtra = intent?.extras?.getInt("ICON_EXTRA") ?: throw RuntimeException("Image Icon must be setted")
        findViewById<AppCompatImageView>(ViewIds.ivIcon)!!.setImageResource(iconExtra)

        val message = intent?.extras?.getString("MESSAGE_EXTRA") ?: throw RuntimeException("Text Message must be setted")
        val tvTextMessage = findViewById<TextView>(ViewIds.tvTextMessage)!!
        tvTextMessage.text = message

        // Without this extra, the button keeps the visibility set in the layout.
        val emailAction = intent?.extras?.getParcelable<BlockingEmailAction>("EMAIL_ACTION_EXTRA")
        emailAction?.let {
            findViewById<Button>(ViewIds.btnContactar)!!.text = emailAction.buttonText
            findViewById<Button>(ViewIds.btnContactar)!!.visibility = View.VISIBLE
            findViewById<Button>(ViewIds.btnContactar)!!.setOnClickListener(EmailClickListener(this, emailAction))
        }
    }

    companion object {

        internal fun launchEmail(activity: BlockingMessageActivity, action: BlockingEmailAction) {
            activity.sendEmail(action)
        }
    }

    private fun sendEmail(action: BlockingEmailAction) {
        try {
            EmailHelper.sendEmailAction(this, action.emailAction)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.sin_correo_configurado), Toast.LENGTH_LONG).show()
        }
    }
}
