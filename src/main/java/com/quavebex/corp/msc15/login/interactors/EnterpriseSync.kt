/*
 * Runs the enterprise, label, menu and user synchronization steps against the app's web service
 * and local SQLite stores. syncEnterprise may log in from a stored USR row, then sends the temp
 * user's name and phone. If the service consumed the request, it sets the Eij flag. It then
 * requires EMPPARAM to have a row. syncUsers throws a BusinessApiException when the call fails or
 * TMPUSR ends up empty.
 */
package com.quavebex.corp.msc15.login.interactors

import android.content.Context
import com.quavebex.common.exceptions.BusinessApiException
import com.quavebex.corp.orders.appPedidos
import corp.msc.pro.R
import timber.log.Timber

class EnterpriseSync(private val context: Context) {

    private val app get() = context.applicationContext as appPedidos

    fun syncEnterprise() {
        Timber.d("Synchronizing Enterprise")
        val pedidos = app

        // Only the first USR row with a non-empty log is used to log in again.
        val logC = pedidos.userRepository.query("Select log, con, ide from USR where log <> ''")
        if (logC.moveToFirst()) {
            var uniqueId = 0
            val c2 = pedidos.userRepository.query("Select rem from TMPUSR")
            // uniqueId stays 0 when TMPUSR has no row.
            if (c2.moveToFirst()) uniqueId = c2.getInt(0)
            c2.close()
            pedidos.userRepository.loginUser(logC.getString(logC.getColumnIndex("log")), logC.getString(logC.getColumnIndex("con")), uniqueId)
        }
        logC.close()

        val (login, phone) = tmpUserCredentials(pedidos)

        val response = pedidos.webService.syncParameters(login, phone, context)
        if (response.esConsumido()) {
            // A return value of 1 sets Eij to true; any other value sets it to false.
            val isEij = response.getValorRetornoMetodo() == 1
            appPedidos.Companion.setEij(isEij)
        }

        if (response.esConsumido().not()) {
            throw BusinessApiException(context.getString(R.string.sync_enterprise_failed), "Error getting enterprise data, check logs", "N/A")
        }

        val query = "SELECT 1 FROM EMPPARAM"
        val empParamsC = app.parameterStore.rawQuery(query)
        val exists = empParamsC.moveToFirst()
        empParamsC.close()
        // Even after a consumed response, an empty EMPPARAM table stops login with a user-facing
        // error.
        if (exists.not()) {
            throw BusinessApiException(context.getString(R.string.user_without_enterprise), "enterprise not exists in sqlite db", "N/A")
        }
    }

    fun syncLabels() {
        Timber.d("Synchronizing Labels")
        val pedidos = app
        val (login, phone) = tmpUserCredentials(pedidos)
        pedidos.webService.syncLabels(login, phone, context)
    }

    fun syncModulesMenu() {
        Timber.d("Synchronizing Modules Menu")
        val pedidos = app
        pedidos.webService.loadMenu(context)
    }

    fun syncUsers() {
        Timber.d("Synchronizing Users")
        val pedidos = app
        // The lower bound is always 0; the upper bound is the highest stored user id.
        val fakeFrom = 0L
        val response = pedidos.webService.syncUsersWithState(fakeFrom, pedidos.userRepository.maxUserId, context)

        if (response.esConsumido().not()) {
            throw BusinessApiException(context.getString(R.string.sync_users_failed), "Error getting user data, check logs", "N/A")
        }

        val query = "SELECT 1 FROM TMPUSR"
        val usrC = app.userRepository.query(query)
        val exists = usrC.moveToFirst()
        usrC.close()
        // A consumed response that left TMPUSR empty still counts as failure.
        if (exists.not()) {
            throw BusinessApiException(context.getString(R.string.not_exists_users), "user not exists in sqlite db, is user active?, has active device?", "N/A")
        }
    }

    private fun tmpUserCredentials(pedidos: appPedidos): Pair<String, String> {
        val tmpUser = pedidos.userRepository.tempUser
        return Pair(tmpUser.name, tmpUser.phone)
    }
}
