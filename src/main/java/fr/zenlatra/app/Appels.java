/*
 * Holds the shared settings for call notifications (alarm audio attributes, timeout, vibration
 * patterns, channel ids) and the helpers built on them. creerCanaux deletes old channel ids and
 * creates the call, ordinary and silent channels, each only if it is absent. sonner turns a
 * builder into an insistent call notification and, when allowed, adds a full-screen intent to
 * AppelActivity carrying the call's extras; taire later reposts that same notification on the
 * silent channel once the screen rings by itself. Both call creerCanaux first, so the target
 * channel exists before notify.
 */
package fr.zenlatra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

/**
 * Canaux, sonnerie et vibration des appels de ZenlaTra.
 */
final class Appels {

    /** Son des appels, sur le flux d'alarme. */
    static final AudioAttributes SON_APPEL = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

    /** Durée d'un appel laissé sans réponse avant de disparaître. */
    static final long DUREE_MS = 45_000;

    /** Anciens canaux, effacés s'ils existent encore. */
    private static final String[] ANCIENS_CANAUX = {"appels", "notifications"};

    /** Vibration courte des notifications ordinaires. */
    private static final long[] VIBRATION_COURTE = {0, 250, 120, 250};

    /** Vibration longue et insistante, pour les appels. */
    static final long[] VIBRATION = {0, 700, 300, 700, 300, 700};

    /** Canal des appels. */
    static final String CANAL = "appels-fort";

    /** Canal des notifications ordinaires, sans plein écran. */
    static final String CANAL_NOTIFICATIONS = "notifications-fort";

    /** Canal d'un appel en cours : ni son ni vibration. */
    static final String CANAL_EN_COURS = "appel-en-cours";

    private Appels() {
    }

    /**
     * The same raw resource URI serves as the call channel's sound and as AppelActivity's player
     * source, so both ring with the same file.
     */
    static Uri sonnerie(Context contexte) {
        return Uri.parse("android.resource://" + contexte.getPackageName()
                + "/" + R.raw.sonnerie_appel);
    }

    /** Crée nos canaux et efface les anciens. */
    static void creerCanaux(Context contexte, NotificationManager mgr) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Each block below runs only when its id is missing, so an existing channel keeps whatever
        // sound, vibration and importance it was created with.
        for (String ancien : ANCIENS_CANAUX) {
            if (mgr.getNotificationChannel(ancien) != null) {
                mgr.deleteNotificationChannel(ancien);
            }
        }
        // Call channel: high importance, the ringtone on the alarm usage, the long vibration, and
        // fully visible on the lock screen.
        if (mgr.getNotificationChannel(CANAL) == null) {
            NotificationChannel canal = new NotificationChannel(
                    CANAL, contexte.getString(R.string.canal_appels),
                    NotificationManager.IMPORTANCE_HIGH);
            canal.setDescription(contexte.getString(R.string.canal_appels_detail));
            canal.setSound(sonnerie(contexte), SON_APPEL);
            canal.enableVibration(true);
            canal.setVibrationPattern(VIBRATION);
            canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mgr.createNotificationChannel(canal);
        }
        // Ordinary channel: its own raw sound on the notification usage, the short vibration, and
        // private on the lock screen.
        if (mgr.getNotificationChannel(CANAL_NOTIFICATIONS) == null) {
            NotificationChannel canal = new NotificationChannel(
                    CANAL_NOTIFICATIONS,
                    contexte.getString(R.string.canal_notifications),
                    NotificationManager.IMPORTANCE_HIGH);
            canal.setDescription(contexte.getString(R.string.canal_notifications_detail));
            canal.setSound(Uri.parse("android.resource://" + contexte.getPackageName()
                    + "/" + R.raw.notification_forte),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            canal.enableVibration(true);
            canal.setVibrationPattern(VIBRATION_COURTE);
            canal.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mgr.createNotificationChannel(canal);
        }
        // Silent channel that taire moves ringing calls onto: low importance, with sound and
        // vibration turned off.
        if (mgr.getNotificationChannel(CANAL_EN_COURS) == null) {
            NotificationChannel canal = new NotificationChannel(
                    CANAL_EN_COURS,
                    contexte.getString(R.string.canal_en_cours),
                    NotificationManager.IMPORTANCE_LOW);
            canal.setSound(null, null);
            canal.enableVibration(false);
            canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mgr.createNotificationChannel(canal);
        }
    }

    /**
     * Fait taire une notification d'appel en la passant sur le canal muet.
     */
    static void taire(Context contexte, NotificationManager mgr,
            String etiquette, int numero) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || etiquette == null) {
            return;
        }
        // Makes sure CANAL_EN_COURS exists before the repost targets it.
        creerCanaux(contexte, mgr);
        // Matches on both tag and id; if the call is no longer active (timed out or dismissed),
        // nothing is posted, so a finished call is not brought back.
        for (StatusBarNotification n : mgr.getActiveNotifications()) {
            if (etiquette.equals(n.getTag()) && n.getId() == numero) {
                // recoverBuilder rebuilds from the live notification, keeping its content;
                // setOnlyAlertOnce keeps the update from alerting again.
                Notification silencieuse = Notification.Builder
                        .recoverBuilder(contexte, n.getNotification())
                        .setChannelId(CANAL_EN_COURS)
                        .setOnlyAlertOnce(true)
                        .build();
                // Plus d'insistance ni de plein écran pour cette notification.
                silencieuse.flags &= ~Notification.FLAG_INSISTENT;
                // The insistent flag was set on the built object in sonner, so the recovered copy
                // carries it and it must be cleared here; without the full-screen intent, the
                // repost has nothing that starts AppelActivity.
                silencieuse.fullScreenIntent = null;
                // Same tag and id, so the ringing notification is replaced in place.
                mgr.notify(etiquette, numero, silencieuse);
                return;
            }
        }
    }

    /**
     * Fait sonner une notification comme un appel.
     *
     * <p>Sans droit au plein écran, propose une seule fois d'ouvrir les
     * réglages.</p>
     */
    static void sonner(Context contexte, NotificationManager mgr,
            String etiquette, int numero, Notification.Builder notification,
            String titre, String texte, String adresse) {
        creerCanaux(contexte, mgr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the same DUREE_MS as AppelActivity's timer, so the notification and the screen
            // expire together.
            notification.setChannelId(CANAL).setTimeoutAfter(DUREE_MS);
        }
        // PRIORITY_MAX only matters below Android O, where there are no channels.
        notification.setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX);

        if (peutPleinEcran(mgr)) {
            // Plein écran : l'écran d'appel s'affiche par-dessus le verrou.
            Intent ecran = new Intent(contexte, AppelActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION
                            | Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(AppelActivity.TITRE, titre)
                    .putExtra(AppelActivity.TEXTE, texte)
                    .putExtra(AppelActivity.ADRESSE, adresse)
                    .putExtra(AppelActivity.ETIQUETTE, etiquette)
                    .putExtra(AppelActivity.NUMERO, numero);
            // Using the id as request code gives each call its own PendingIntent, since extras do
            // not count when PendingIntents are compared; FLAG_UPDATE_CURRENT refreshes the extras
            // when the same id rings again. The final true requests the high-priority behaviour.
            notification.setFullScreenIntent(PendingIntent.getActivity(contexte,
                    numero, ecran,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE), true);
        } else {
            // Without full screen, the notification still rings through its channel; the user is
            // only offered the settings.
            proposerReglages(contexte, mgr);
        }

        Notification construite = notification.build();
        // Set on the built notification: the sound repeats until the notification is cancelled or
        // replaced.
        construite.flags |= Notification.FLAG_INSISTENT;
        mgr.notify(etiquette, numero, construite);
    }

    /** Le plein écran est-il permis ? */
    static boolean peutPleinEcran(NotificationManager mgr) {
        // Below Android 14 full screen is taken as allowed; from 14 on, the manager reports
        // whether the user granted it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || mgr.canUseFullScreenIntent();
    }

    /** Une seule fois, propose d'ouvrir les réglages des appels. */
    private static void proposerReglages(Context contexte, NotificationManager mgr) {
        SharedPreferences prefs = contexte.getSharedPreferences("appels", Context.MODE_PRIVATE);
        // Below Android 14 full screen is always allowed, so there is nothing to propose;
        // otherwise it returns once the flag is stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || prefs.getBoolean("plein-ecran-propose", false)) {
            return;
        }
        // The flag is written before posting, so the offer is never repeated even if notify fails.
        prefs.edit().putBoolean("plein-ecran-propose", true).apply();
        Intent ouvrir = new Intent(contexte, ReglagesAppelsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification avis = new Notification.Builder(contexte, CANAL_NOTIFICATIONS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(contexte.getString(R.string.plein_ecran_titre))
                .setContentText(contexte.getString(R.string.plein_ecran_texte))
                .setStyle(new Notification.BigTextStyle()
                        .bigText(contexte.getString(R.string.plein_ecran_texte)))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(contexte, 1, ouvrir,
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        // A fixed tag and id, so any repost replaces this notice instead of stacking.
        mgr.notify("lf-plein-ecran", 1, avis);
    }
}
