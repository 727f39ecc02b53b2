/*
 * Receives activity recognition results from Google Play services, takes the most probable
 * detected activity and rebroadcasts it as an "ImActive" intent. Three helpers translate the same
 * activity type into a display name, an app-specific id and a moving state, so a new type has to
 * be added to each switch. For example, walking (7) goes out with activity "Caminando", idactivity
 * 6 and moving 1.
 */
package com.quavebex.corp.msc15.location.Logistica;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionIntentService extends IntentService {

    public static final String TAG = ActivityRecognitionIntentService.class.getSimpleName();

    public ActivityRecognitionIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored and produce no broadcast.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            int confidence = mostProbableActivity.getConfidence();
            int activityType = mostProbableActivity.getType();
            String activityName = getActivityName(activityType);
            int movingType = getMovingState(activityType);
            int idActivity = getActivityType(activityType);

            // The broadcast sets only an action, so it reaches receivers registered for
            // "ImActive".
            Intent i = new Intent("ImActive");
            i.putExtra("idactivity", idActivity);
            i.putExtra("activity", activityName);
            i.putExtra("confidence", confidence);
            i.putExtra("moving", movingType);
            sendBroadcast(i);
        }
    }

    //Método para obtener el nombre de las actividades
    protected String getActivityName(int activityType) {
        // Types not listed below, such as 6, keep "N/A".
        String strReturn = "N/A";
        switch (activityType) {
            case 0: // in vehicle
                strReturn = "En Vehiculo";
                break;
            case 1: // on bicycle
                strReturn = "En Bicicleta";
                break;
            case 2: // on foot
                strReturn = "Movimiento a Pie";
                break;
            case 4: // unknown
                strReturn = "Desconocido";
                break;
            case 5: // tilting
                strReturn = "Inclinado";
                break;
            case 3: // still
                strReturn = "Quieto";
                break;
            case 7: // walking
                strReturn = "Caminando";
                break;
            case 8: // running
                strReturn = "Corriendo";
                break;
        }
        return strReturn;
    }

    protected int getActivityType(int activityType) {
        // Unlisted types fall back to 1, the same id that still (3) produces, so the two cannot be
        // told apart from idactivity alone.
        int strReturn = 1;
        switch (activityType) {
            case 0: // in vehicle
                strReturn = 4;
                break;
            case 1: // on bicycle
                strReturn = 5;
                break;
            case 2: // on foot
                strReturn = 2;
                break;
            case 4: // unknown
                strReturn = 8;
                break;
            case 5: // tilting
                strReturn = 7;
                break;
            case 3: // still
                strReturn = 1;
                break;
            case 7: // walking
                strReturn = 6;
                break;
            case 8: // running
                strReturn = 3;
                break;
        }
        return strReturn;
    }

    //Método para saber si se esta moviendo (1), quieto (0) o indeterminado (2)
    protected int getMovingState(int activityType) {
        // Only still gives 0, and only unknown or tilting give 2. Every other type, listed or not,
        // counts as moving.
        int state = 1;
        switch (activityType) {
            case 4: // unknown
            case 5: // tilting
                state = 2;
                break;
            case 3: // still
                state = 0;
        }
        return state;
    }
}
