package com.quavebex.encuestasV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Opens the signature screen with the signature name and whether external storage is mounted.
 */
class SignatureClickListener implements View.OnClickListener
{
	final frmEncuesta encuesta;
	final String      signatureName;

	SignatureClickListener(final frmEncuesta encuesta, final String signatureName)
	{
		this.encuesta = encuesta;
		this.signatureName = signatureName;
	}

	@Override
	public void onClick(final View view)
	{
		encuesta.analyticsParams = new Bundle();
		encuesta.analyticsParams.putString("module_id", "dynamics_forms");
		encuesta.analyticsParams.putString("view_type", "horizontal_view_type");
		encuesta.analyticsParams.putString("question_type", "firm_question");

		encuesta.analytics.logEvent(encuesta.getApplicationContext(), "add_item", encuesta.analyticsParams);

		final long memoria = FileManager.getFreeSpaceMb();

		// Under 100 MB free, the user is warned and the screen does not open.
		if(memoria < 100L)
		{
			frmEncuesta.showNoSpaceMessage(encuesta);
			return;
		}

		// Creamos el intento para lanzar el activity de firma
		final Intent intento = new Intent(encuesta, Firma.class);

		final Bundle params = new Bundle();
		// Enviamos si la memoria del telefono esta montada en memoria externa
		params.putBoolean("memoria", FileManager.isExternalStorageMounted());
		// Enviamos el nombre de la firma a tomar
		params.putString("nombrefirma", signatureName);

		// Colocamos los parametros en el intento
		intento.putExtras(params);

		encuesta.startActivity(intento);
	}
}
