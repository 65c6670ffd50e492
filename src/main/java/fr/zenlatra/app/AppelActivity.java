/*
 * Shows an incoming-call screen over the lock screen, rings it, and opens the web app at the
 * call's address when the user answers. The extras that Appels.sonner puts on the full-screen
 * intent drive all of this: title and text for display, the address to open, and the tag and id of
 * the call notification. sonner reposts that notification on the silent channel, raises the alarm
 * volume, then starts a looping player and a vibration; taire undoes all three and restores the
 * saved volume. A main-thread timer closes the screen after Appels.DUREE_MS, and onNewIntent
 * reuses the open screen for a new call and restarts that timer.
 */
package fr.zenlatra.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.io.IOException;

/**
 * L'écran « appel entrant », affiché même écran verrouillé. Répondre ouvre
 * l'application à l'adresse propre à cet appel.
 */
public class AppelActivity extends Activity {

    /**
     * Extra keys: Appels.sonner writes each one on the intent, and afficher, sonner, arreter and
     * repondre read them back through getIntent().
     */
    static final String TITRE = "titre";
    static final String TEXTE = "texte";
    static final String ADRESSE = "adresse";
    static final String ETIQUETTE = "etiquette";
    static final String NUMERO = "numero";

    private static final String JOURNAL = "ZenlaTra";
    /** Part minimale du volume d'alarme pendant la sonnerie. */
    private static final float VOLUME_MINIMUM = 0.75f;

    /**
     * Holds only the pending finish for an unanswered call; it is cleared in onNewIntent and
     * onDestroy so a stale delay never closes the screen.
     */
    private final Handler minuterie = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while ringing: sonner returns early when it is set, and taire stops,
     * releases and nulls it.
     */
    private MediaPlayer lecteur;
    private Vibrator vibreur;
    /**
     * Alarm volume before monterLeVolume raised it, or -1 if it was left alone; taire restores it
     * only when it is 0 or more, then resets it to -1, so each raise is restored once.
     */
    private int volumeAvant = -1;

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Affichage par-dessus le verrou, écran rallumé.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the display on for as long as the call screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.appel);
        afficher(getIntent());

        findViewById(R.id.repondre).setOnClickListener(v -> repondre());
        // Ignoring silences the ring and removes the call notification, but opens nothing.
        findViewById(R.id.ignorer).setOnClickListener(v -> {
            arreter();
            finish();
        });

        // Un appel resté sans réponse ferme l'écran tout seul.
        minuterie.postDelayed(this::finish, Appels.DUREE_MS);

        sonner();
    }

    @Override
    protected void onNewIntent(Intent intention) {
        // setIntent is required because sonner, arreter and repondre read getIntent(); without it
        // they would act on the first call's tag, id and address.
        super.onNewIntent(intention);
        setIntent(intention);
        afficher(intention);
        // Le délai sans réponse repart de ce nouvel appel.
        minuterie.removeCallbacksAndMessages(null);
        minuterie.postDelayed(this::finish, Appels.DUREE_MS);
        // On a screen that is already ringing, this only silences the new call's notification:
        // lecteur is non-null, so sonner returns before touching the volume or the player again.
        sonner();
    }

    @Override
    protected void onDestroy() {
        // Also runs after the timeout's finish, so sound, vibration and the raised volume never
        // outlive the screen.
        minuterie.removeCallbacksAndMessages(null);
        taire();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent touche) {
        // Les boutons de volume font taire la sonnerie.
        if (code == KeyEvent.KEYCODE_VOLUME_UP
                || code == KeyEvent.KEYCODE_VOLUME_DOWN
                || code == KeyEvent.KEYCODE_VOLUME_MUTE) {
            taire();
            // Returning true consumes the key, so the press only silences the call and does not
            // also change the volume; the screen stays open.
            return true;
        }
        return super.onKeyDown(code, touche);
    }

    /**
     * A missing or empty title falls back to the appel_entete string; a missing text shows as
     * empty.
     */
    private void afficher(Intent intention) {
        String titre = intention.getStringExtra(TITRE);
        ((TextView) findViewById(R.id.titre))
                .setText(titre != null && !titre.isEmpty() ? titre : getString(R.string.appel_entete));
        String texte = intention.getStringExtra(TEXTE);
        ((TextView) findViewById(R.id.texte)).setText(texte != null ? texte : "");
    }

    private void sonner() {
        // La notification d'appel passe sur un canal muet : c'est cet écran
        // qui sonne désormais.
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr != null) {
            // Does nothing below Android O or when the intent carries no tag.
            Appels.taire(this, mgr,
                    getIntent().getStringExtra(ETIQUETTE),
                    getIntent().getIntExtra(NUMERO, 0));
        }

        // Sonnerie en boucle sur le flux d'alarme, jusqu'à réponse ou refus.
        if (lecteur != null) {
            return;
        }
        // Reached only when nothing is ringing yet, so the volume is saved once per ring.
        monterLeVolume();
        // setDataSource and prepare can throw IOException; a player in the wrong state throws a
        // RuntimeException; both are handled the same way.
        try {
            lecteur = new MediaPlayer();
            lecteur.setAudioAttributes(Appels.SON_APPEL);
            lecteur.setDataSource(this, Appels.sonnerie(this));
            lecteur.setLooping(true);
            lecteur.prepare();
            lecteur.start();
        } catch (IOException | RuntimeException echec) {
            // Sans son, l'écran reste utile : c'est lui qu'on verra.
            Log.w(JOURNAL, "Sonnerie impossible", echec);
            // Released, then left null so that taire and a later sonner treat the screen as silent.
            if (lecteur != null) {
                lecteur.release();
            }
            lecteur = null;
        }
        try {
            vibreur = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibreur != null && vibreur.hasVibrator()) {
                // Avant Oreo, pas de VibrationEffect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A repeat index of 0 loops the waveform from its start until cancel().
                    vibreur.vibrate(
                            VibrationEffect.createWaveform(Appels.VIBRATION, 0),
                            Appels.SON_APPEL);
                } else {
                    vibreur.vibrate(Appels.VIBRATION, 0);
                }
            }
        } catch (RuntimeException echec) {
            Log.w(JOURNAL, "Vibration impossible", echec);
            // Nulled so that taire skips the cancel.
            vibreur = null;
        }
    }

    private void monterLeVolume() {
        AudioManager audio = getSystemService(AudioManager.class);
        if (audio == null) {
            return;
        }
        try {
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            int actuel = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            // Example: with max 7, voulu = ceil(7 × 0.75) = ceil(5.25) = 6; a current volume of 3
            // is raised to 6 and 3 is remembered, while 6 or 7 is left as is and volumeAvant stays
            // -1. Flags 0 means no volume panel is shown.
            int voulu = (int) Math.ceil(max * VOLUME_MINIMUM);
            if (actuel < voulu) {
                audio.setStreamVolume(
                        AudioManager.STREAM_ALARM, voulu, 0);
                volumeAvant = actuel;
            }
        } catch (RuntimeException echec) {
            // Volume d'alarme inaccessible : on sonne au volume actuel.
        }
    }

    /**
     * Idempotent: each part is guarded by null or -1 and reset afterwards, so a second call does
     * nothing. It leaves the notification alone; arreter removes that.
     */
    private void taire() {
        if (lecteur != null) {
            try {
                // stop() throws if the player never reached a started state; release() still runs
                // after the catch.
                lecteur.stop();
            } catch (RuntimeException deja) {
                // Déjà arrêté : sans effet.
            }
            lecteur.release();
            lecteur = null;
        }
        if (vibreur != null) {
            try {
                vibreur.cancel();
            } catch (RuntimeException deja) {
                // Rien ne vibrait.
            }
            vibreur = null;
        }
        if (volumeAvant >= 0) {
            AudioManager audio = getSystemService(AudioManager.class);
            if (audio != null) {
                try {
                    audio.setStreamVolume(
                            AudioManager.STREAM_ALARM, volumeAvant, 0);
                } catch (RuntimeException echec) {
                    // Volume laissé tel quel.
                }
            }
            volumeAvant = -1;
        }
    }

    /**
     * Silences first, then removes the call notification by the tag and id taken from the extras.
     */
    private void arreter() {
        taire();
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr != null) {
            mgr.cancel(getIntent().getStringExtra(ETIQUETTE),
                    getIntent().getIntExtra(NUMERO, 0));
        }
    }

    private void repondre() {
        // Silenced before unlocking, so the ring stops even if the unlock is refused.
        arreter();
        // LauncherActivity ouvre l'application à l'adresse de l'appel.
        Runnable ouvrir = () -> {
            Intent intention = new Intent(AppelActivity.this,
                    LauncherActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String adresse = getIntent().getStringExtra(ADRESSE);
            // Without an address, LauncherActivity is started with no data.
            if (adresse != null) {
                intention.setData(Uri.parse(adresse));
            }
            startActivity(intention);
            finish();
        };
        // Écran verrouillé : on demande d'abord de le déverrouiller.
        KeyguardManager verrou = getSystemService(KeyguardManager.class);
        // requestDismissKeyguard needs Android O; below that, or when the device is unlocked, the
        // app opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && verrou != null
                && verrou.isKeyguardLocked()) {
            // Only a successful unlock opens the app; on cancel or error the screen stays up,
            // silent, until the timer closes it.
            verrou.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    ouvrir.run();
                }
            });
        } else {
            ouvrir.run();
        }
    }
}
