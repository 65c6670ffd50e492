/*
 * Checks how DelegationService reworks notifications that the browser hands over. Ordinary ones
 * move to CANAL_NOTIFICATIONS. Tags starting with lf-appel- become insistent full-screen calls on
 * CANAL. The stub library's plain posting is the fallback when that rework is refused. Every case
 * goes through remettre and then reads the shadowed manager; adresseDeduiteDeLEtiquette tests the
 * tag-to-address rule on its own.
 */
package fr.zenlatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** Le navigateur remet les notifications de l'application web au service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSysteme.class)
public class NotificationsTest {

    private DelegationService service;
    private NotificationManager mgr;
    private ShadowNotificationManager notifications;

    @Before
    public void preparer() {
        ShadowSysteme.reinitialiser();
        service = Robolectric.setupService(DelegationService.class);
        mgr = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        notifications = shadowOf(mgr);
    }

    /** Le navigateur remet une notification au service, sur son canal « Général ». */
    static boolean remettre(DelegationService service, String etiquette, int numero, String titre) {
        // Package-visible and static so that AppelActivityTest posts calls the same way. The
        // builder's channel navigateur is replaced by whichever channel the service chooses.
        Notification notification = new Notification.Builder(service, "navigateur")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(titre)
                .setContentText("Texte")
                .build();
        // Passes on the service's answer: false means nothing was posted.
        return service.onNotifyNotificationWithChannel(etiquette, numero, notification, "Général");
    }

    @Test
    public void notificationOrdinaireRepasseSurLeCanalFort() {
        // Channels under these older IDs must be deleted by the service, while CANAL and
        // CANAL_EN_COURS are created.
        mgr.createNotificationChannel(new NotificationChannel("appels", "a", NotificationManager.IMPORTANCE_HIGH));
        mgr.createNotificationChannel(new NotificationChannel("notifications", "n", NotificationManager.IMPORTANCE_HIGH));

        assertTrue(remettre(service, "message-4", 4, "Bonjour"));

        Notification postee = notifications.getNotification("message-4", 4);
        assertEquals(Appels.CANAL_NOTIFICATIONS, postee.getChannelId());
        assertEquals("Bonjour", postee.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(0, postee.flags & Notification.FLAG_INSISTENT);
        assertNull(mgr.getNotificationChannel("appels"));
        assertNull(mgr.getNotificationChannel("notifications"));
        assertNotNull(mgr.getNotificationChannel(Appels.CANAL));
        assertNotNull(mgr.getNotificationChannel(Appels.CANAL_EN_COURS));
    }

    @Test
    public void notificationsCoupeesRienNEstAffiche() {
        notifications.setNotificationsEnabled(false);

        // With notifications switched off the service returns false and posts nothing, not even
        // through the fallback.
        assertFalse(remettre(service, "lf-appel-3", 3, "Appel"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void echecDeReconstructionPasseParLeCheminOrdinaire() {
        // The next notify throws SecurityException. The flag clears after one refusal, so the
        // fallback posting that follows succeeds, using the channel name from remettre as its ID.
        ShadowSysteme.refuserUnePublication = true;

        assertTrue(remettre(service, "lf-appel-3", 3, "Appel"));

        Notification postee = notifications.getNotification("lf-appel-3", 3);
        assertEquals("Général", postee.getChannelId());
    }

    @Test
    public void appelSonneEnPleinEcran() {
        assertTrue(remettre(service, "lf-appel-12~video~x%2Fy", 12, "Marie"));

        Notification appel = notifications.getNotification("lf-appel-12~video~x%2Fy", 12);
        assertEquals(Appels.CANAL, appel.getChannelId());
        // 45 s, the same delay after which AppelActivityTest sees the call screen close.
        assertEquals(45_000, appel.getTimeoutAfter());
        assertEquals(Notification.CATEGORY_CALL, appel.category);
        assertEquals(Notification.VISIBILITY_PUBLIC, appel.visibility);
        assertTrue((appel.flags & Notification.FLAG_INSISTENT) != 0);
        Intent ecran = shadowOf(appel.fullScreenIntent).getSavedIntent();
        assertEquals(AppelActivity.class.getName(), ecran.getComponent().getClassName());
        assertEquals("Marie", ecran.getStringExtra(AppelActivity.TITRE));
        assertEquals("Texte", ecran.getStringExtra(AppelActivity.TEXTE));
        // Tag and number travel with the screen intent, so the screen can rework and cancel this
        // very notification.
        assertEquals("lf-appel-12~video~x%2Fy", ecran.getStringExtra(AppelActivity.ETIQUETTE));
        assertEquals(12, ecran.getIntExtra(AppelActivity.NUMERO, 0));
        assertEquals("https://zenlatra.example/notifications?id=12&mode=video&lien=x%2Fy",
                ecran.getStringExtra(AppelActivity.ADRESSE));
        // The lf-plein-ecran notice is posted only when full screen is refused.
        assertNull(notifications.getNotification("lf-plein-ecran", 1));
    }

    @Test
    public void pleinEcranRefuseProposeLesReglagesUneSeuleFois() {
        // Full screen refused: the call still rings insistently but without a full-screen intent.
        // A notice at tag lf-plein-ecran, number 1, opens ReglagesAppelsActivity.
        ShadowSysteme.pleinEcran = false;

        remettre(service, "lf-appel-1", 1, "Appel");
        Notification appel = notifications.getNotification("lf-appel-1", 1);
        assertNull(appel.fullScreenIntent);
        assertTrue((appel.flags & Notification.FLAG_INSISTENT) != 0);
        Notification avis = notifications.getNotification("lf-plein-ecran", 1);
        assertEquals(ReglagesAppelsActivity.class.getName(),
                shadowOf(avis.contentIntent).getSavedIntent().getComponent().getClassName());

        // Once the notice has been dismissed, a later refused call does not post it again.
        mgr.cancel("lf-plein-ecran", 1);
        remettre(service, "lf-appel-2", 2, "Appel");
        assertNotNull(notifications.getNotification("lf-appel-2", 2));
        assertNull(notifications.getNotification("lf-plein-ecran", 1));
    }

    @Test
    public void adresseDeduiteDeLEtiquette() {
        String base = "https://zenlatra.example";
        // Tags without lf-appel- give the root. After the number, fields split on ~ into at most
        // mode and lien, so lf-appel-5~audio~a~b keeps a~b whole. An empty mode is left out and a
        // web: prefix is skipped. lien is copied as given, so %2F and %20 stay as they are. In a12
        // the letter does not reach id.
        assertEquals(base + "/", service.adresse("message-7"));
        assertEquals(base + "/notifications?id=12&lien=x%2Fy", service.adresse("lf-appel-a12~~x%2Fy"));
        assertEquals(base + "/notifications?id=5&mode=audio&lien=a~b",
                service.adresse("web:lf-appel-5~audio~a~b"));
        assertEquals(base + "/notifications?id=9&lien=%2Fsalle%201", service.adresse("lf-appel-9~~%2Fsalle%201"));
    }
}
