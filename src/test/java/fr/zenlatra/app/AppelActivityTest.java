/*
 * Drives AppelActivity, the call screen, from calls posted through DelegationService, and checks
 * the launcher it hands off to. Each test posts a notification whose tag starts with lf-appel- and
 * pulls the full-screen intent that posting attached. It then opens the screen at a chosen alarm
 * volume and checks the text, ringing, vibration, volume and what gets started. ShadowSysteme
 * keeps static switches, so preparer resets them before anything else.
 */
package fr.zenlatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Le lanceur, l'écran d'appel, répondre et ignorer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSysteme.class)
public class AppelActivityTest {

    private Application app;
    private DelegationService service;
    /**
     * Reads what the service published: the service posts to the same NotificationManager that
     * this shadows.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void preparer() {
        ShadowSysteme.reinitialiser();
        app = RuntimeEnvironment.getApplication();
        // A fresh service for each test; whatever it posts is read back through notifications.
        service = Robolectric.setupService(DelegationService.class);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Sans elle, le lecteur de Robolectric refuse la sonnerie et l'écran reste muet. Une sonnerie
     * en boucle bloque l'horloge de Robolectric : seuls les tests qui ne l'avancent pas l'appellent.
     */
    private void sonnerieConnue() {
        // Registers a 2000 ms duration with no preparation delay, keyed on the data source built
        // from Appels.sonnerie. The screen's player must ask for that same URI, or this entry does
        // not match it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Appels.sonnerie(app)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** L'intention plein écran de l'appel que le navigateur remet. */
    private Intent appel(String etiquette, int numero, String titre) {
        NotificationsTest.remettre(service, etiquette, numero, titre);
        // The saved intent inside the full-screen PendingIntent carries the extras the screen
        // reads. This helper therefore only works where full screen is allowed and
        // fullScreenIntent is not null.
        return shadowOf(notifications.getNotification(etiquette, numero).fullScreenIntent)
                .getSavedIntent();
    }

    /** L'écran d'appel, volume d'alarme réglé avant l'ouverture. */
    private ActivityController<AppelActivity> ecran(Intent intention, int volume) {
        ActivityController<AppelActivity> controle = Robolectric.buildActivity(AppelActivity.class, intention);
        AudioManager audio = controle.get().getSystemService(AudioManager.class);
        // Max 7 and the starting volume are set before setup because the screen reads them while
        // it opens. Starting at 1, the tests below see the volume raised to 6.
        shadowOf(audio).setStreamMaxVolume(7);
        shadowOf(audio).setStreamVolume(volume);
        return controle.setup();
    }

    private static String texte(AppelActivity ecran, int id) {
        return ((TextView) ecran.findViewById(id)).getText().toString();
    }

    private static int volume(AppelActivity ecran) {
        return ecran.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_ALARM);
    }

    private static MediaPlayer lecteur(AppelActivity ecran) {
        // Reads the private field lecteur by reflection, so renaming that field in AppelActivity
        // breaks these tests. Null means the screen has released its player.
        return ReflectionHelpers.getField(ecran, "lecteur");
    }

    private boolean vibre() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void lanceurOuvreLAdresseParDefaut() {
        // The manifest's MAIN/LAUNCHER entry must be the helper library's LauncherActivity. Its
        // intent has no data, so the launcher falls back to the DEFAULT_URL metadata, which gives
        // the bare root address.
        Intent lancement = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), lancement.getComponent().getClassName());

        Robolectric.buildActivity(LauncherActivity.class, lancement).setup();

        Intent ouverte = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ouverte.getAction());
        assertEquals("https://zenlatra.example/", ouverte.getDataString());
    }

    @Test
    public void ecranDAppelSonneEtReprendLaSonnerieDeLaNotification() {
        sonnerieConnue();
        // The ~audio suffix is part of the tag. Opening the screen moves that notification to
        // CANAL_EN_COURS, with no insistence and no full-screen intent.
        AppelActivity ecran = ecran(appel("lf-appel-7~audio", 7, "Marie"), 1).get();

        assertEquals("Marie", texte(ecran, R.id.titre));
        assertEquals("Texte", texte(ecran, R.id.texte));
        Notification calme = notifications.getNotification("lf-appel-7~audio", 7);
        assertEquals(Appels.CANAL_EN_COURS, calme.getChannelId());
        assertEquals(0, calme.flags & Notification.FLAG_INSISTENT);
        assertNull(calme.fullScreenIntent);
        assertTrue(lecteur(ecran).isPlaying());
        assertTrue(lecteur(ecran).isLooping());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(lecteur(ecran)).getAudioAttributes().getUsage());
        assertTrue(vibre());
        // Raised from the opening 1 to 6 of the 7 set in ecran.
        assertEquals(6, volume(ecran));

        // The volume key is consumed (true) and silences the call: the player is released,
        // vibration stops and the volume goes back to 1. The screen itself stays open.
        assertTrue(ecran.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertNull(lecteur(ecran));
        assertFalse(vibre());
        assertEquals(1, volume(ecran));
        assertFalse(ecran.isFinishing());
    }

    @Test
    public void volumeDejaHautResteTelQuel() {
        ActivityController<AppelActivity> controle = ecran(appel("lf-appel-7", 7, "Marie"), 7);
        // The screen opened at 7, so nothing was raised. The test then lowers the volume to 6
        // itself, and destroy must leave that 6 rather than write back 7.
        controle.get().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);

        controle.destroy();

        assertEquals(6, volume(controle.get()));
        assertFalse(vibre());
    }

    @Test
    public void sansTitreLEnteteEtFermetureApres45sDuDernierAppel() {
        // An empty TITRE falls back to the appel_entete header; a missing TEXTE shows as empty
        // text.
        Intent vide = new Intent(app, AppelActivity.class).putExtra(AppelActivity.TITRE, "");
        ActivityController<AppelActivity> controle = ecran(vide, 7);
        AppelActivity ecran = controle.get();
        assertEquals(app.getString(R.string.appel_entete), texte(ecran, R.id.titre));
        assertEquals("", texte(ecran, R.id.texte));

        // No sonnerieConnue here, because advancing the clock with a looping ringtone would block
        // it. The second call at 40 s restarts the 45 s close timer. After 44.9 s more the screen
        // is still open; 0.1 s later it finishes, 85 s after opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40_000));
        controle.newIntent(appel("lf-appel-8", 8, "Paul"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(44_900));
        assertFalse(ecran.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ecran.isFinishing());
    }

    @Test
    public void secondAppelArriveSurLEcranOuvert() {
        sonnerieConnue();
        ActivityController<AppelActivity> controle = ecran(appel("lf-appel-7", 7, "Marie"), 1);
        MediaPlayer premier = lecteur(controle.get());

        // The second call replaces the title and quiets its own notification too. It keeps the
        // same player and leaves the volume at the 6 already reached.
        controle.newIntent(appel("lf-appel-8", 8, "Paul"));

        assertEquals("Paul", texte(controle.get(), R.id.titre));
        assertEquals(Appels.CANAL_EN_COURS, notifications.getNotification("lf-appel-8", 8).getChannelId());
        assertSame(premier, lecteur(controle.get()));
        assertEquals(6, volume(controle.get()));
    }

    @Test
    public void repondreOuvreLApplicationALAdresseDeLAppel() {
        // The tag lf-appel-12~video~x%2Fy yields id=12, mode=video and lien=x%2Fy, the address
        // later handed to the launcher.
        AppelActivity ecran = ecran(appel("lf-appel-12~video~x%2Fy", 12, "Marie"), 1).get();

        ecran.findViewById(R.id.repondre).performClick();

        assertFalse(vibre());
        assertNull(notifications.getNotification("lf-appel-12~video~x%2Fy", 12));
        assertTrue(ecran.isFinishing());
        Intent lanceur = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), lanceur.getComponent().getClassName());
        // Only building the launcher from the intent the screen started turns it into a browser
        // view of the call's address.
        Robolectric.buildActivity(LauncherActivity.class, lanceur).setup();
        assertEquals("https://zenlatra.example/notifications?id=12&mode=video&lien=x%2Fy",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void repondreVerrouilleAttendLeDeverrouillage() {
        KeyguardManager verrou = app.getSystemService(KeyguardManager.class);
        shadowOf(verrou).setKeyguardLocked(true);
        AppelActivity ecran = ecran(appel("lf-appel-7", 7, "Marie"), 1).get();

        // With the keyguard locked, answering stops vibration but starts nothing and keeps the
        // screen open. Only after the shadow reports it unlocked does the launcher start and the
        // screen finish.
        ecran.findViewById(R.id.repondre).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(ecran.isFinishing());
        assertFalse(vibre());

        shadowOf(verrou).setKeyguardLocked(false);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ecran.isFinishing());
    }

    @Test
    public void ignorerArreteEtFerme() {
        AppelActivity ecran = ecran(appel("lf-appel-7", 7, "Marie"), 1).get();

        // Ignoring starts nothing and leaves the alarm volume at its opening value of 1.
        ecran.findViewById(R.id.ignorer).performClick();

        assertFalse(vibre());
        assertEquals(1, volume(ecran));
        assertNull(notifications.getNotification("lf-appel-7", 7));
        assertTrue(ecran.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
