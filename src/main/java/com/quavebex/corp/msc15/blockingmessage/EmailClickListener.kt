/*
 * Forwards contact-button clicks to BlockingMessageActivity.launchEmail, passing the activity and
 * action given at construction.
 */
package com.quavebex.corp.msc15.blockingmessage

import android.view.View

internal class EmailClickListener(private val activity: BlockingMessageActivity,
                                  private val action: BlockingEmailAction) : View.OnClickListener {
    override fun onClick(v: View?) {
        BlockingMessageActivity.launchEmail(activity, action)
    }
}
