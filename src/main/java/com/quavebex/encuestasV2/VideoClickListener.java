/*
 * Handles a tap that opens the video recorder from the form. It logs an "add_item" event and shows
 * the no-space message when free space is under 100. It ignores taps within one second of the last
 * accepted one. It opens the recorder only when both camera and microphone permissions are
 * granted; otherwise it marks videoRequested and asks for the camera permission first, then audio.
 */
package com.quavebex.encuestasV2;

import timber.log.Timber;

import android.Manifest.permission;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.quavebex.permission.PermissionManager;

class VideoClickListener implements View.OnClickListener
{
	final frmEncuesta encuesta;

	VideoClickListener(final frmEncuesta encuesta)
	{
		this.encuesta = encuesta;
	}

	@Override
	public void onClick(final View view)
	{
		encuesta.analyticsParams = new Bundle();
		encuesta.analyticsParams.putString("module_id", "dynamics_forms");
		encuesta.analyticsParams.putString("view_type", "horizontal_view_type");
		encuesta.analyticsParams.putString("question_type", "video_question");

		encuesta.analytics.logEvent(encuesta.getApplicationContext(), "add_item", encuesta.analyticsParams);

		final long memoria = FileManager.getFreeSpaceMb();

		try
		{
			if(memoria < 100L)
			{
				frmEncuesta.showNoSpaceMessage(encuesta);
			}
			else
			{
				// encuesta.timestamp is shared state on the form; a tap 400 ms after the last
				// accepted one returns here without updating it.
				if((SystemClock.elapsedRealtime() - encuesta.timestamp) < 1000)
				{
					return;
				}
				encuesta.timestamp = SystemClock.elapsedRealtime();

				if(PermissionManager.getInstance(encuesta).isPermissionGranted(permission.CAMERA) &&
						PermissionManager.getInstance(encuesta).isPermissionGranted(permission.RECORD_AUDIO))
				{
					encuesta.openVideoRecorder();
				}
				else
				{
					encuesta.videoRequested = true;

					if(!PermissionManager.getInstance(encuesta).isPermissionGranted(permission.CAMERA))
					{
						encuesta.requestCameraPermission();
					}
					else
					{
						encuesta.requestAudioPermission();
					}
				}
			}
		}
		catch(final Exception ex)
		{
			Timber.e(ex);
		}
	}
}
