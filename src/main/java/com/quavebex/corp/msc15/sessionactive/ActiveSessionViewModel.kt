/*
 * Holds two single-shot events observed by ActiveSessionNoticeActivity; emitting one with a null
 * payload makes that activity finish with the matching result.
 */
package com.quavebex.corp.msc15.sessionactive

import androidx.lifecycle.ViewModel
import com.quavebex.corp.msc15.login.SingleLiveEvent

class ActiveSessionViewModel : ViewModel() {

    val canceledEvent = SingleLiveEvent<Void>()
    val confirmedEvent = SingleLiveEvent<Void>()

    fun emitConfirmed() = confirmedEvent.setValue(null)

    fun emitCanceled() = canceledEvent.setValue(null)
}
