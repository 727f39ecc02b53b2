/*
 * Enumerates three pairings of restriction and notification settings.
 */
package com.quavebex.corp.msc15.actions;

public enum NotificationRestriction {
    SinRestriccion_SinNotificacion(1),
    SinRestriccion_ConNotificacion(2),
    ConRestriccion_ConNotificacion(3);

    NotificationRestriction(int code){
    }
}
