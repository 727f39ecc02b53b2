/*
 * Finishes with RESULT_OK or RESULT_CANCELED when its view model fires the confirmed or canceled
 * event. The VMActivity base inflates the layout and creates the view model in onCreate. Each
 * NoticeObserver carries a kind code: 0 finishes as confirmed and 1 as canceled.
 */
package com.quavebex.corp.msc15.sessionactive

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Observer
import com.quavebex.corp.msc15.databinding.ActiveSessionNoticeBinding
import com.quavebex.vmcommons.VMActivity
import corp.msc.pro.R

class ActiveSessionNoticeActivity : VMActivity<ActiveSessionViewModel, ActiveSessionNoticeBinding>() {

    override val layoutResId = R.layout.act_active_session_notice

    companion object {

        private fun finishCanceled(activity: ActiveSessionNoticeActivity) {
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        }

        private fun finishConfirmed(activity: ActiveSessionNoticeActivity) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        /**
         * The emitted value is ignored; only the arrival of an event matters. A kind other than 0
         * or 1 throws when the event fires.
         */
        private class NoticeObserver(val kind: Int, val activity: ActiveSessionNoticeActivity) : Observer<Any?> {
            override fun onChanged(ignored: Any?) {
                when (kind) {
                    0 -> finishConfirmed(activity)
                    1 -> finishCanceled(activity)
                    else -> throw NullPointerException()
                }
            }
        }
    }

    private fun observeViewModel() {
        // Both observers are tied to this activity's lifecycle, so LiveData delivers events to
        // them only while the activity is at least started.
        viewModel.canceledEvent.observe(this, NoticeObserver(1, this))
        viewModel.confirmedEvent.observe(this, NoticeObserver(0, this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run after super.onCreate, which assigns the lateinit viewModel; observing earlier
        // would throw UninitializedPropertyAccessException.
        observeViewModel()
    }

    override fun createViewModel() = ActiveSessionViewModel()
}
