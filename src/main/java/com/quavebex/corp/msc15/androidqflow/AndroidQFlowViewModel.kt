/*
 * Exposes a payload-less event stream; emitDone signals completion by posting null.
 */
package com.quavebex.corp.msc15.androidqflow

import androidx.lifecycle.ViewModel
import com.quavebex.corp.msc15.login.SingleLiveEvent

class AndroidQFlowViewModel : ViewModel() {
    val events = SingleLiveEvent<Void>()
    fun emitDone(){
        events.value = null
    }
}
