/*
 * Builds a LoginViewModel for ViewModelProvider from the four dependencies given to the
 * constructor, and throws IllegalArgumentException for any class that LoginViewModel cannot be
 * assigned to.
 */
package com.quavebex.corp.msc15.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quavebex.corp.msc15.login.data.ProxyRepositoryContract
import com.quavebex.corp.msc15.login.interactors.AppSetup
import com.quavebex.corp.msc15.login.interactors.EnterpriseSync

class LoginViewModelFactory(
    private val proxyRepository: ProxyRepositoryContract,
    private val funcionesMSCFacade: AppSetup,
    private val webServiceGeneralFacade: EnterpriseSync,
    private val loginErrorsBuilder: ErrorFactory
) : ViewModelProvider.Factory {

    /**
     * The cast is unchecked because T is erased, but the isAssignableFrom test ensures
     * LoginViewModel fits T, so asking for LoginViewModel or a supertype such as ViewModel
     * succeeds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
        LoginViewModel(proxyRepository, funcionesMSCFacade, webServiceGeneralFacade, loginErrorsBuilder) as T
    }
    else {
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
