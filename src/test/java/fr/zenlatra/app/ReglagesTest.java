/*
 * Exercises ReglagesAppelsActivity, a scrolling list of rows and cards, each card showing a state
 * and an open control, and the ringing test run by EssaiSonnerieService. Tests arrange system
 * state (channels, full-screen right, battery exemption, manufacturer, installed activities)
 * before building the page, because cards are chosen and filled when it is built or resumed. The
 * helpers find rows by the text of a string resource and depend on the page's view layout.
 */
package fr.zenlatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

/** La page des réglages et l'essai de sonnerie. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSysteme.class)
public class ReglagesTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void preparer() {
        // ShadowSysteme's static switches outlive a test, so they are reset first.
        ShadowSysteme.reinitialiser();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static ReglagesAppelsActivity page() {
        // A new page on every call, so its cards reflect the state arranged just before.
        return Robolectric.setupActivity(ReglagesAppelsActivity.class);
    }

    private static LinearLayout liste(ReglagesAppelsActivity page) {
        ViewGroup contenu = page.findViewById(android.R.id.content);
        // Assumes the content view holds a ScrollView wrapping one LinearLayout with every row;
        // any other layout makes these casts throw.
        return (LinearLayout) ((ScrollView) contenu.getChildAt(0)).getChildAt(0);
    }

    /** L’enfant de la liste qui porte ce texte : un texte, un bouton, ou une carte par son titre ; ou null. */
    private static View enfant(ReglagesAppelsActivity page, int texte) {
        LinearLayout liste = liste(page);
        for (int i = 0; i < liste.getChildCount(); i++) {
            View vue = liste.getChildAt(i);
            // Plain texts and buttons carry their own text, since Button is a TextView. Any other
            // row is treated as a card: its title is child 1, its state child 0 and its open
            // control the last child.
            View porteur = vue instanceof TextView ? vue : ((ViewGroup) vue).getChildAt(1);
            // Matches the resolved string, so a card is found by its title resource. Null when no
            // row matches, which is how tests check that a card is hidden.
            if (((TextView) porteur).getText().toString().equals(page.getString(texte))) return vue;
        }
        return null;
    }

    private static LinearLayout carte(ReglagesAppelsActivity page, int titre) {
        return (LinearLayout) enfant(page, titre);
    }

    private static String etat(LinearLayout carte) {
        return ((TextView) carte.getChildAt(0)).getText().toString();
    }

    private static void ouvrir(LinearLayout carte) {
        carte.getChildAt(carte.getChildCount() - 1).performClick();
    }

    private static Button bouton(ReglagesAppelsActivity page, int texte) {
        return (Button) enfant(page, texte);
    }

    /** Une activité installée qui répond à l'action donnée. */
    private void installer(String paquet, String action, String schema, String... categories)
            throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName composant = new ComponentName(paquet, paquet + ".Page");
        pm.addActivityIfNotPresent(composant);
        // Gives paquet.Page one filter, so that resolution finds it and, with checkActivities on,
        // startActivity does not throw. A null schema leaves the filter with no data scheme.
        IntentFilter filtre = new IntentFilter(action);
        if (schema != null) filtre.addDataScheme(schema);
        for (String categorie : categories) filtre.addCategory(categorie);
        pm.addIntentFilterForActivity(composant, filtre);
    }

    @Test
    public void pageListeLesPointsEtOuvreLaPageSysteme() {
        ActivityController<ReglagesAppelsActivity> controle =
                Robolectric.buildActivity(ReglagesAppelsActivity.class).setup();
        ReglagesAppelsActivity page = controle.get();
        int vues = liste(page).getChildCount();

        assertNotNull(enfant(page, R.string.reglages_titre));
        assertNotNull(enfant(page, R.string.reglages_intro));
        // Robolectric has notifications on, and ShadowSysteme allows full screen, so both cards
        // read réglé. The battery card reads à régler because the app is not exempt. With no
        // browser installed there is no browser battery card, and the default manufacturer gets no
        // Honor card.
        assertEquals("réglé", etat(carte(page, R.string.reglages_notifications)));
        assertEquals("réglé", etat(carte(page, R.string.reglages_plein_ecran)));
        assertNull(carte(page, R.string.reglages_batterie_chrome));
        assertNull(carte(page, R.string.reglages_lancement_honor));
        LinearLayout batterie = carte(page, R.string.reglages_batterie_app);
        assertEquals("à régler", etat(batterie));

        ouvrir(batterie);
        Intent ouverte = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ouverte.getAction());
        assertEquals("package:fr.zenlatra.app", ouverte.getDataString());

        shadowOf(page.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(page.getPackageName(), true);
        // Resuming rereads the states. The battery card turns réglé in place with 3 children, and
        // the row count does not change, so nothing is appended twice.
        controle.pause().resume();
        assertEquals("réglé", etat(carte(page, R.string.reglages_batterie_app)));
        assertEquals(3, carte(page, R.string.reglages_batterie_app).getChildCount());
        assertEquals(vues, liste(page).getChildCount());
    }

    @Test
    public void appelsRognesOuPleinEcranRefuseSontARegler() {
        NotificationManager mgr = app.getSystemService(NotificationManager.class);
        // A CANAL created below high importance counts as trimmed calls. An app cannot raise the
        // importance of a channel that already exists.
        mgr.createNotificationChannel(new NotificationChannel(Appels.CANAL, "Appels",
                NotificationManager.IMPORTANCE_DEFAULT));
        ShadowSysteme.pleinEcran = false;
        ReglagesAppelsActivity page = page();

        LinearLayout notifs = carte(page, R.string.reglages_notifications);
        assertEquals("à régler", etat(notifs));
        assertEquals("à régler", etat(carte(page, R.string.reglages_plein_ecran)));
        ouvrir(notifs);
        Intent ouverte = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ouverte.getAction());
        assertEquals("fr.zenlatra.app", ouverte.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void chaqueFamilleDeMarqueASaCarte() {
        // The page is rebuilt after each manufacturer change because the cards are chosen when it
        // is built. HONOR gets the Honor launch and screen cards; Xiaomi gets only its own; vivo
        // falls under the Oppo card.
        ShadowBuild.setManufacturer("HONOR");
        ReglagesAppelsActivity page = page();
        assertEquals("à vérifier", etat(carte(page, R.string.reglages_lancement_honor)));
        assertNotNull(carte(page, R.string.reglages_ecran_honor));
        assertNull(carte(page, R.string.reglages_lancement_xiaomi));

        ShadowBuild.setManufacturer("Xiaomi");
        page = page();
        assertEquals("à vérifier", etat(carte(page, R.string.reglages_lancement_xiaomi)));
        assertNull(carte(page, R.string.reglages_lancement_honor));

        ShadowBuild.setManufacturer("vivo");
        assertEquals("à vérifier", etat(carte(page(), R.string.reglages_lancement_oppo)));
    }

    @Test
    public void ouvrirDescendLaListeJusquAuxReglagesGeneraux() throws Exception {
        // With checkActivities on, starting an intent that nothing resolves throws. The Xiaomi
        // card must therefore walk down its candidate intents; with only general settings
        // installed, it ends there.
        shadowOf(app).checkActivities(true);
        installer("com.android.settings", Settings.ACTION_SETTINGS, null, Intent.CATEGORY_DEFAULT);
        ShadowBuild.setManufacturer("Xiaomi");
        ouvrir(carte(page(), R.string.reglages_lancement_xiaomi));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        installer("org.navigateur", Intent.ACTION_VIEW, "https",
                Intent.CATEGORY_BROWSABLE, Intent.CATEGORY_DEFAULT);
        installer("com.android.details", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package",
                Intent.CATEGORY_DEFAULT);
        // An https browser now makes the browser battery card appear. With app details settings
        // present, the same Xiaomi card opens that browser's details page instead of general
        // settings.
        ReglagesAppelsActivity page = page();
        assertEquals("à régler", etat(carte(page, R.string.reglages_batterie_chrome)));
        ouvrir(carte(page, R.string.reglages_lancement_xiaomi));
        assertEquals("package:org.navigateur", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void retourSeuleDansSaTacheRelanceLAccueil() {
        ReglagesAppelsActivity page = page();
        // A page started on its own is alone in its task, so leaving it both finishes it and
        // starts the launcher.
        bouton(page, R.string.reglages_retour).performClick();
        assertTrue(page.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void essaiLanceLeServiceEtBloqueLeBouton30s() {
        ReglagesAppelsActivity page = page();
        Button essai = bouton(page, R.string.reglages_essai_bouton);

        // The click starts EssaiSonnerieService and locks the button with the launched text.
        // Exactly 30 s later it is enabled again with its first text.
        essai.performClick();

        assertEquals(EssaiSonnerieService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(essai.isEnabled());
        assertEquals(page.getString(R.string.reglages_essai_lance), essai.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(essai.isEnabled());
        assertEquals(page.getString(R.string.reglages_essai_bouton), essai.getText().toString());
    }

    @Test
    public void essaiSonneApres10sPuisSArrete() {
        EssaiSonnerieService service =
                Robolectric.buildService(EssaiSonnerieService.class).create().startCommand(0, 1).get();
        assertEquals(71, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("essai", shadowOf(service).getLastForegroundNotification().getChannelId());

        // The test call is due at 10 s: absent at 9.9 s, posted at tag lf-appel-essai, number 72,
        // after 0.1 s more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_900));
        assertNull(notifications.getNotification("lf-appel-essai", 72));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Notification appel = notifications.getNotification("lf-appel-essai", 72);
        assertEquals(Appels.CANAL, appel.getChannelId());
        assertTrue((appel.flags & Notification.FLAG_INSISTENT) != 0);
        // The full-screen intent carries the settings address, and tapping the notification
        // reopens this page. Once the call is posted, the service stops itself and leaves the
        // foreground.
        assertEquals("https://zenlatra.example/notifications/reglages", shadowOf(appel.fullScreenIntent)
                .getSavedIntent().getStringExtra(AppelActivity.ADRESSE));
        assertEquals(ReglagesAppelsActivity.class.getName(),
                shadowOf(appel.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void finDuDelaiArreteSansSonner() {
        EssaiSonnerieService service =
                Robolectric.buildService(EssaiSonnerieService.class).create().startCommand(0, 1).get();

        // onTimeout is the platform's foreground time-limit callback. After it the service stops,
        // and the pending call never posts, even 10 s later.
        service.onTimeout(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(notifications.getNotification("lf-appel-essai", 72));
    }
}
