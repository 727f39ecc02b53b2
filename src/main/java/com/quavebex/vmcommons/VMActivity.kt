/*
 * A base activity that inflates layoutResId through data binding, creates the view model via
 * createViewModel, and binds it to binding variable 1. It sets the activity as lifecycle owner so
 * LiveData in binding expressions updates. Subclasses must call super.onCreate before using
 * viewModel.
 */
package com.quavebex.vmcommons

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel

abstract class VMActivity<VM : ViewModel, BINDING : ViewDataBinding> : AppCompatActivity() {

    protected lateinit var viewModel: VM

    abstract val layoutResId: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView<BINDING>(this, layoutResId)
        // A new instance is created on every onCreate, including after a configuration change,
        // because it does not come from a ViewModelProvider.
        viewModel = createViewModel()
        binding.setVariable(1, viewModel)
        binding.setLifecycleOwner(this)
    }

    abstract fun createViewModel():VM
}
