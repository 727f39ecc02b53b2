/*
 * Shows the FAQ screen with a toolbar titled from resources and an up button that closes the
 * activity. The contact button's FaqEmailClickListener calls onContactClicked. That call runs
 * sendContactEmail, which passes a resource string and a fixed support address to
 * EmailHelper.sendEmail and shows a toast if no app can handle it.
 */
package com.quavebex.corp.msc15.faq

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.google.android.material.appbar.MaterialToolbar
import com.quavebex.corp.orders.ViewIds
import com.quavebex.util.EmailHelper

import corp.msc.pro.R

class FaqActivity : AppCompatActivity() {

    companion object {
        internal fun onContactClicked(activity: FaqActivity) {
            activity.sendContactEmail()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_faq)


        val toolbar = findViewById<MaterialToolbar>(ViewIds.toolbar)!!


        toolbar.title = getString(R.string.faq)


        // supportActionBar stays null until a toolbar is set here, so the home-as-up flags below
        // would have no effect without it.
        setSupportActionBar(findViewById(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)


        findViewById<AppCompatButton>(ViewIds.btnContactar)!!.setOnClickListener(FaqEmailClickListener(this))
    }

    override fun onSupportNavigateUp(): Boolean {
        // The activity is finished before the default up handling runs.
        finish()
        return super.onSupportNavigateUp()
    }

    private fun sendContactEmail() {
        try {
            EmailHelper.sendEmail(this, getString(R.string.consulta_faq), "support@company.example")
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.sin_correo_configurado), Toast.LENGTH_LONG).show()
        }
    }
}
