/*
 * Builds a settings checklist that shows what must be set for calls to ring, with a button on each
 * item that opens the matching system page. onCreate sets up the scrolling container once.
 * onResume calls afficher, which clears and refills the list so every state is read again. Each
 * item is built by point from a title, a detail, a three-state status and an action. Actions go
 * through ouvrir, which tries candidate pages in order and ends on the general settings page. A
 * test button starts EssaiSonnerieService and stays disabled for 30 seconds.
 */
package fr.zenlatra.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.TwaProviderPicker;

import java.util.Locale;

/**
 * Page de reglages qui liste ce qu'il faut verifier pour que les appels sonnent,
 * avec un bouton vers la page systeme correspondante et un essai de sonnerie.
 */
public class ReglagesAppelsActivity extends Activity {

    /**
     * Status colours: VERT marks a setting that is already right and also fills the primary
     * button. ORANGE marks a setting still to change. GRIS marks a state that cannot be read and
     * is also used for secondary text.
     */
    private static final int VERT = Color.rgb(0x1E, 0x6B, 0x43);
    private static final int ORANGE = Color.rgb(0xB4, 0x5A, 0x09);
    private static final int GRIS = Color.rgb(0x5F, 0x66, 0x62);

    /**
     * Vertical container inside the ScrollView. It is created in onCreate and emptied and refilled
     * by afficher, so afficher can only run after onCreate.
     */
    private LinearLayout liste;

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);

        // Cree les canaux avant d'en lire l'etat.
        NotificationManager gestion = getSystemService(NotificationManager.class);
        // Channel creation is skipped when the manager is unavailable; afficher then reports
        // notifications as not set.
        if (gestion != null) {
            Appels.creerCanaux(this, gestion);
        }

        ScrollView defilement = new ScrollView(this);
        defilement.setBackgroundColor(Color.rgb(0xF6, 0xF4, 0xEF));
        liste = new LinearLayout(this);
        liste.setOrientation(LinearLayout.VERTICAL);
        int marge = dp(20);
        liste.setPadding(marge, dp(28), marge, dp(36));
        defilement.addView(liste);
        setContentView(defilement);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconstruite a chaque retour : les reglages ont pu changer entre-temps.
        afficher();
    }

    private void afficher() {
        liste.removeAllViews();

        NotificationManager gestion = getSystemService(NotificationManager.class);
        PowerManager energie = getSystemService(PowerManager.class);
        // Lowercased with Locale.ROOT so the lowercase family names match whatever the device
        // locale is. A null manufacturer becomes "", which matches no family, so no brand-specific
        // item is shown.
        String marque = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        // Null when no browser provider could be picked; the browser battery item is then hidden
        // and detailsDe yields null entries that ouvrir skips.
        String navigateur = navigateur();

        texte(getString(R.string.reglages_titre), 26, true, Color.rgb(0x12, 0x16, 0x14), 0);
        texte(getString(R.string.reglages_intro), 16, false, GRIS, dp(8));

        // Notifications : si elles sont coupees ou rognees, aucun appel ne peut sonner.
        boolean notifications = gestion != null && gestion.areNotificationsEnabled() && canalSonne(gestion);
        // Counted as set only when the manager exists, notifications are enabled for the app, and
        // canalSonne accepts the call channel.
        point(getString(R.string.reglages_notifications), getString(R.string.reglages_notifications_detail),
                notifications, () -> ouvrir(notificationsDeLApplication()));

        // Plein ecran : permet au telephone de sonner par-dessus un ecran verrouille.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Shown only on API 34 and later; on older versions the item is absent from the list.
            point(getString(R.string.reglages_plein_ecran), getString(R.string.reglages_plein_ecran_detail),
                    Appels.peutPleinEcran(gestion),
                    () -> ouvrir(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + getPackageName()))));
        }

        // Impossible a lire de l'exterieur : on ne propose que la page a ouvrir.
        if (estDeLaFamille(marque, "honor", "huawei")) {
            // A null status shows "to check" in grey and always keeps the button. The action tries
            // the Honor page, then the two Huawei pages, then the browser's app details, then
            // general settings.
            point(getString(R.string.reglages_lancement_honor), getString(R.string.reglages_lancement_honor_detail),
                    null, () -> ouvrir(lancementHonor(), detailsDe(navigateur)));
            point(getString(R.string.reglages_ecran_honor), getString(R.string.reglages_ecran_honor_detail),
                    null, () -> ouvrir(new Intent(Settings.ACTION_SETTINGS)));
        } else if (estDeLaFamille(marque, "xiaomi", "redmi", "poco")) {
            // Same fallback pattern for Xiaomi: the autostart page first, then the browser's
            // details, then general settings.
            point(getString(R.string.reglages_lancement_xiaomi), getString(R.string.reglages_lancement_xiaomi_detail),
                    null, () -> ouvrir(
                            composant("com.miui.securitycenter",
                                    "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                            detailsDe(navigateur)));
        } else if (estDeLaFamille(marque, "oppo", "realme", "oneplus", "vivo")) {
            // The ColorOS page is tried before the Oplus page, then the browser's details, then
            // general settings.
            point(getString(R.string.reglages_lancement_oppo), getString(R.string.reglages_lancement_oppo_detail),
                    null, () -> ouvrir(
                            composant("com.coloros.safecenter",
                                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                            composant("com.oplus.battery",
                                    "com.oplus.startupapp.view.StartupAppListActivity"),
                            detailsDe(navigateur)));
        }

        // Le navigateur choisi pour la TWA doit lui aussi etre exempte de l'optimisation de batterie.
        if (navigateur != null && energie != null) {
            // Needs both a known browser package and a PowerManager; otherwise the item is
            // omitted.
            point(getString(R.string.reglages_batterie_chrome), getString(R.string.reglages_batterie_chrome_detail),
                    energie.isIgnoringBatteryOptimizations(navigateur),
                    () -> ouvrir(detailsDe(navigateur)));
        }

        if (energie != null) {
            // The per-app request dialog is tried first; if it cannot start, the general exemption
            // list opens instead.
            point(getString(R.string.reglages_batterie_app), getString(R.string.reglages_batterie_app_detail),
                    energie.isIgnoringBatteryOptimizations(getPackageName()),
                    () -> ouvrir(
                            new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:" + getPackageName())),
                            new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
        }

        texte(getString(R.string.reglages_essai_titre), 19, true, Color.rgb(0x12, 0x16, 0x14), dp(28));
        texte(getString(R.string.reglages_essai_detail), 15, false, GRIS, dp(6));
        Button essai = bouton(getString(R.string.reglages_essai_bouton), true);
        essai.setOnClickListener(v -> {
            Intent service = new Intent(this, EssaiSonnerieService.class);
            // From API 26 a service started this way must promote itself to the foreground shortly
            // after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
            } else {
                startService(service);
            }
            // While disabled, further taps do nothing. The delayed callback restores the label on
            // this button instance only; a list rebuilt by onResume in the meantime already has a
            // fresh, enabled button.
            essai.setEnabled(false);
            essai.setText(R.string.reglages_essai_lance);
            essai.postDelayed(() -> {
                essai.setEnabled(true);
                essai.setText(R.string.reglages_essai_bouton);
            }, 30_000);
        });
        liste.addView(essai, largeur(dp(12)));

        Button retour = bouton(getString(R.string.reglages_retour), false);
        retour.setOnClickListener(v -> {
            // Without this, finishing the only activity in the task would leave nothing on screen.
            if (isTaskRoot()) {
                // Seule dans sa tache : on relance l'accueil avant de fermer.
                startActivity(new Intent(this, LauncherActivity.class));
            }
            finish();
        });
        liste.addView(retour, largeur(dp(12)));
    }

    private boolean canalSonne(NotificationManager gestion) {
        // Channels do not exist before API 26, so notifications that are enabled are taken as able
        // to ring.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel canal = gestion.getNotificationChannel(Appels.CANAL);
        // A missing channel counts as ringing. For example, IMPORTANCE_DEFAULT (3) is below
        // IMPORTANCE_HIGH (4) and gives false.
        return canal == null || canal.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
    }

    /**
     * From API 26 this opens the app's own notification page; earlier versions fall back to its
     * app details page.
     */
    private Intent notificationsDeLApplication() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        }
        return detailsDe(getPackageName());
    }

    /**
     * Candidates in the order ouvrir tries them: the Honor startup list first, then two Huawei
     * pages.
     */
    private static Intent[] lancementHonor() {
        return new Intent[] {
            composant("com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            composant("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            composant("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity")
        };
    }

    /**
     * Appends dernier after premiers; for example, three Honor intents plus one details intent
     * give an array of four. A null dernier is kept and later skipped.
     */
    private void ouvrir(Intent[] premiers, Intent dernier) {
        Intent[] tous = new Intent[premiers.length + 1];
        System.arraycopy(premiers, 0, tous, 0, premiers.length);
        tous[premiers.length] = dernier;
        ouvrir(tous);
    }

    /**
     * The first intent that starts without ActivityNotFoundException or SecurityException ends the
     * search. If every entry is null or fails, or the array is empty, general settings opens.
     * addFlags changes the given intent itself.
     */
    private void ouvrir(Intent... pages) {
        for (Intent page : pages) {
            if (page == null) continue;
            try {
                // NEW_TASK makes the system page open in its own task.
                startActivity(page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException | SecurityException absente) {
                // Page absente selon la version : on descend d'un cran.
            }
        }
        // Reached only when no candidate could be started.
        startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Explicit intent to a fixed component; whether it exists is only learned when ouvrir starts
     * it.
     */
    private static Intent composant(String paquet, String classe) {
        return new Intent().setComponent(new ComponentName(paquet, classe));
    }

    private static Intent detailsDe(String paquet) {
        // A null package gives a null intent, which ouvrir skips.
        if (paquet == null) return null;
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + paquet));
    }

    private String navigateur() {
        try {
            // Any RuntimeException from the picker is treated as having no browser.
            return TwaProviderPicker.pickProvider(getPackageManager()).provider;
        } catch (RuntimeException absent) {
            return null;
        }
    }

    /**
     * Matches by substring, so a manufacturer string that contains any listed name counts.
     * afficher checks the honor/huawei family before the others, so that branch wins on overlap.
     */
    private static boolean estDeLaFamille(String marque, String... noms) {
        for (String nom : noms) {
            if (marque.contains(nom)) return true;
        }
        return false;
    }

    /**
     * regle has three states. Null shows "to check" in grey, TRUE shows "set" in green, and FALSE
     * shows "to set" in orange.
     */
    private void point(String titre, String detail, Boolean regle, Runnable action) {
        LinearLayout carte = new LinearLayout(this);
        carte.setOrientation(LinearLayout.VERTICAL);
        carte.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable fond = new GradientDrawable();
        fond.setColor(Color.WHITE);
        fond.setCornerRadius(dp(14));
        fond.setStroke(dp(1), Color.rgb(0xE2, 0xDF, 0xD6));
        carte.setBackground(fond);

        TextView etat = new TextView(this);
        etat.setText(regle == null ? R.string.reglages_a_verifier
                : regle ? R.string.reglages_regle : R.string.reglages_a_regler);
        etat.setTextColor(regle == null ? GRIS : regle ? VERT : ORANGE);
        etat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        etat.setTypeface(Typeface.DEFAULT_BOLD);
        carte.addView(etat);

        TextView t = new TextView(this);
        t.setText(titre);
        t.setTextColor(Color.rgb(0x12, 0x16, 0x14));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        carte.addView(t, largeur(dp(2)));

        TextView d = new TextView(this);
        d.setText(detail);
        d.setTextColor(GRIS);
        d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        carte.addView(d, largeur(dp(4)));

        // Only a setting known to be right loses its button; unknown states keep it.
        if (!Boolean.TRUE.equals(regle)) {
            Button b = bouton(getString(R.string.reglages_ouvrir), false);
            b.setOnClickListener(v -> action.run());
            carte.addView(b, largeur(dp(10)));
        }
        // Each card is appended in call order, so the order of calls in afficher is the on-screen
        // order.
        liste.addView(carte, largeur(dp(14)));
    }

    /**
     * haut is a top margin in pixels; callers convert it with dp.
     */
    private void texte(String s, int taille, boolean gras, int couleur, int haut) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, taille);
        t.setTextColor(couleur);
        if (gras) t.setTypeface(Typeface.DEFAULT_BOLD);
        liste.addView(t, largeur(haut));
    }

    /**
     * A primary button is green with white text; any other is light grey with dark text.
     */
    private Button bouton(String s, boolean principal) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(52));
        GradientDrawable fond = new GradientDrawable();
        fond.setCornerRadius(dp(12));
        fond.setColor(principal ? VERT : Color.rgb(0xEC, 0xEA, 0xE3));
        b.setBackground(fond);
        b.setTextColor(principal ? Color.WHITE : Color.rgb(0x12, 0x16, 0x14));
        // Removes the default press elevation so the flat rounded background has no shadow.
        b.setStateListAnimator(null);
        return b;
    }

    /**
     * Full width, content height, with the given top margin in pixels.
     */
    private LinearLayout.LayoutParams largeur(int haut) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = haut;
        return p;
    }

    /**
     * Converts density-independent pixels to rounded pixels; for example, 20 dp at density 2.0
     * gives 40 px.
     */
    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics()));
    }
}
