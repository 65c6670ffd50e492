/*
 * On Android O and later, takes over notifications the web app posts through the browser helper's
 * delegation service. When the tag contains the call prefix, title and text are read from the
 * extras, an address is built from the tag, and Appels.sonner posts it as a ringing call; any
 * other notification is reposted on the loud ordinary channel. Below O, or when any step throws,
 * it falls back to the superclass path.
 */
package fr.zenlatra.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Reçoit les notifications de l'application web : les appels sonnent comme
 * des appels, le reste passe sur le canal des notifications.
 */
public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {

    private static final String JOURNAL = "ZenlaTra";

    @Override
    public boolean onNotifyNotificationWithChannel(String platformTag, int platformId,
            Notification notification, String channelName) {
        // Below Android O there are no channels to reroute to.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return super.onNotifyNotificationWithChannel(
                    platformTag, platformId, notification, channelName);
        }
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr == null || !mgr.areNotificationsEnabled()) {
            // false reports that nothing was shown while notifications are off.
            return false;
        }
        // En cas d'échec, la notification passe par le chemin ordinaire.
        try {
            // The prefix may appear anywhere in the tag, not only at its start.
            boolean appel = platformTag != null && platformTag.contains("lf-appel-");
            Notification.Builder construction = Notification.Builder
                    .recoverBuilder(this, notification);
            if (appel) {
                CharSequence titre = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
                CharSequence texte = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                // The tag and id pass through unchanged, so AppelActivity later finds and silences
                // this exact notification.
                Appels.sonner(this, mgr, platformTag, platformId, construction,
                        titre != null ? titre.toString() : null,
                        texte != null ? texte.toString() : null,
                        adresse(platformTag));
            } else {
                Appels.creerCanaux(this, mgr);
                mgr.notify(platformTag, platformId,
                        construction.setChannelId(Appels.CANAL_NOTIFICATIONS).build());
            }
        } catch (RuntimeException echec) {
            Log.w(JOURNAL, "Notification affichée sans nos réglages", echec);
            return super.onNotifyNotificationWithChannel(
                    platformTag, platformId, notification, channelName);
        }
        return true;
    }

    /**
     * L'adresse où décrocher, déduite de l'étiquette de la notification
     * (« lf-appel-5~mode~lien » → /notifications?id=5&mode=mode&lien=lien).
     */
    String adresse(String etiquette) {
        // Example: "lf-appel-x12~~a%2Fb" splits into "x12", "" and "a%2Fb"; the id becomes "12",
        // the empty mode is skipped, and the link decodes to "a/b" and is encoded back, giving
        // base + "/notifications?id=12&lien=a%2Fb".
        String base = "https://" + getString(R.string.hote);
        int debut = etiquette.indexOf("lf-appel-");
        if (debut < 0) {
            return base + "/";
        }
        // A limit of 3 leaves any further tildes inside the link.
        String[] morceaux = etiquette.substring(debut + "lf-appel-".length()).split("~", 3);
        // Non-digits are removed, so a tag like "lf-appel-essai" yields an empty id.
        StringBuilder adresse = new StringBuilder(base)
                .append("/notifications?id=").append(Uri.encode(morceaux[0].replaceAll("[^0-9]", "")));
        if (morceaux.length > 1 && !morceaux[1].isEmpty()) {
            adresse.append("&mode=").append(Uri.encode(morceaux[1]));
        }
        // Le lien arrive encodé dans l'étiquette : décodé puis ré-encodé.
        if (morceaux.length > 2 && !morceaux[2].isEmpty()) {
            adresse.append("&lien=").append(Uri.encode(Uri.decode(morceaux[2])));
        }
        return adresse.toString();
    }
}
