/*
 * Handles a tap that moves the form to its next item: it replaces the form's shared analytics
 * bundle, logs a "nav_to_next_item" event, hides the keyboard, then calls the form's static
 * preguntaSiguiente.
 */
package com.quavebex.encuestasV2;

import android.os.Bundle;
import android.view.View;

class NextItemClickListener implements View.OnClickListener
{
	final frmEncuesta encuesta;

	NextItemClickListener(final frmEncuesta encuesta)
	{
		this.encuesta = encuesta;
	}

	@Override
	public void onClick(final View v)
	{
		encuesta.analyticsParams = new Bundle();
		encuesta.analyticsParams.putString("module_id", "dynamics_forms");
		encuesta.analyticsParams.putString("view_type", "horizontal_view_type");

		encuesta.analytics.logEvent(encuesta.getApplicationContext(), "nav_to_next_item", encuesta.analyticsParams);

		encuesta.ocultarTeclado();

		frmEncuesta.preguntaSiguiente(encuesta);
	}
}
