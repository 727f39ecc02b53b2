/*
 * Forwards contact-button clicks to FaqActivity.onContactClicked for the activity given at
 * construction.
 */
package com.quavebex.corp.msc15.faq

import android.view.View

internal class FaqEmailClickListener(private val activity: FaqActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        FaqActivity.onContactClicked(activity)
    }
}
