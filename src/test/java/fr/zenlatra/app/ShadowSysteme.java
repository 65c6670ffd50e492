/*
 * Replaces two NotificationManager behaviours in every test class that names this shadow, each
 * controlled by a static switch set before acting. Being static, the switches carry over between
 * tests unless reinitialiser runs.
 */
package fr.zenlatra.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Ce que Robolectric ne règle pas : le droit au plein écran (refusé par défaut sous Robolectric)
 * et un refus du système à la prochaine publication.
 */
@Implements(NotificationManager.class)
public class ShadowSysteme extends ShadowNotificationManager {

    static boolean pleinEcran = true;
    static boolean refuserUnePublication;

    /**
     * Applies only from API 34, where canUseFullScreenIntent exists.
     */
    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    protected boolean canUseFullScreenIntent() {
        return pleinEcran;
    }

    @Implementation
    @Override
    protected void notify(String etiquette, int numero, Notification notification) {
        if (refuserUnePublication) {
            // Cleared before throwing, so only the next publication fails and the one after goes
            // through.
            refuserUnePublication = false;
            throw new SecurityException("publication refusée");
        }
        super.notify(etiquette, numero, notification);
    }

    /** Robolectric ne remet pas à zéro une ombre de test : chaque test l'appelle. */
    static void reinitialiser() {
        pleinEcran = true;
        refuserUnePublication = false;
    }
}
