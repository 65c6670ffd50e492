/*
 * Plays a delayed test call. On start, the service goes foreground with a low-importance waiting
 * notification, then after ATTENTE_MS posts a call through Appels.sonner and stops itself. The
 * handler holds at most one pending test: each start clears it and schedules again, so starting
 * several times in a row produces a single call. onTimeout and onDestroy clear it, so no test
 * fires after the service ends.
 */
package fr.zenlatra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Essai de la sonnerie : un service de premier plan attend quelques secondes
 * puis déclenche un appel d'essai.
 */
public class EssaiSonnerieService extends Service {

    /**
     * Ten seconds between starting the test and the call.
     */
    static final long ATTENTE_MS = 10_000;

    private static final String CANAL_ESSAI = "essai";
    /**
     * Id of the waiting notification; the test call itself uses 72, so the two never replace each
     * other.
     */
    private static final int NUMERO_ATTENTE = 71;

    private final Handler minuterie = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intention, int drapeaux, int debut) {
        NotificationManager mgr = getSystemService(NotificationManager.class);

        // Notification d'attente exigée par le service de premier plan.
        Notification.Builder attente = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, canalEssai(mgr))
                : new Notification.Builder(this);
        attente.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.essai_attente))
                .setOngoing(true);
        // From Android 14 the service declares the short-service type, which the system ends
        // through onTimeout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NUMERO_ATTENTE, attente.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else {
            startForeground(NUMERO_ATTENTE, attente.build());
        }

        // L'appel d'essai part après l'attente.
        minuterie.removeCallbacksAndMessages(null);
        // Runs on the main thread: the call is posted first, then arreter removes the waiting
        // notification and stops the service.
        minuterie.postDelayed(() -> {
            sonner(mgr);
            arreter();
        }, ATTENTE_MS);
        // If the process is killed, the service is not restarted and the pending test is lost.
        return START_NOT_STICKY;
    }

    private void sonner(NotificationManager mgr) {
        String titre = getString(R.string.essai_titre);
        String texte = getString(R.string.essai_texte);
        Intent reglages = new Intent(this, ReglagesAppelsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Appels.creerCanaux(this, mgr);
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, Appels.CANAL)
                : new Notification.Builder(this);
        // Tapping the test call opens the call settings (request code 2).
        b.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(titre)
                .setContentText(texte)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 2, reglages,
                        PendingIntent.FLAG_IMMUTABLE));
        // Calls Appels.sonner directly with a fixed address, so DelegationService's tag parsing is
        // not involved; the tag and id still reach AppelActivity, which silences and removes the
        // test like a real call.
        Appels.sonner(this, mgr, "lf-appel-essai", 72, b, titre, texte,
                "https://" + getString(R.string.hote) + "/notifications/reglages");
    }

    private String canalEssai(NotificationManager mgr) {
        // Created once, at low importance and without a badge, so the waiting notice stays quiet.
        if (mgr.getNotificationChannel(CANAL_ESSAI) == null) {
            NotificationChannel canal = new NotificationChannel(CANAL_ESSAI,
                    getString(R.string.canal_essai), NotificationManager.IMPORTANCE_LOW);
            canal.setShowBadge(false);
            mgr.createNotificationChannel(canal);
        }
        return CANAL_ESSAI;
    }

    private void arreter() {
        // STOP_FOREGROUND_REMOVE also removes the waiting notification (id 71).
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onTimeout(int debut) {
        // Called when the short service runs out of time: any pending test is dropped before
        // stopping.
        minuterie.removeCallbacksAndMessages(null);
        arreter();
    }

    @Override
    public void onDestroy() {
        minuterie.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intention) {
        return null;
    }
}
