/*
 * Builds whatever activity the manifest marks MAIN/LAUNCHER, as a home screen would, and prints
 * the first address it starts, so a test run shows where the app opens. The class is loaded by
 * name from the resolved launch intent rather than fixed in code.
 */
package fr.zenlatra.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Le démarrage : joue l'hôte, lance l'activité que le manifeste nomme MAIN/LAUNCHER et affiche
 * l'adresse qu'elle ouvre. Lancé par « mvn test -Dtest=Demarrage » (voir README).
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void demarrer() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent lancement = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("aucune activité MAIN/LAUNCHER", lancement);
        // asSubclass throws ClassCastException if the launcher component is not an Activity, which
        // fails the run before setup.
        Class<? extends Activity> classe = Class.forName(lancement.getComponent().getClassName())
                .asSubclass(Activity.class);
        Robolectric.buildActivity(classe, lancement).setup();
        Intent ouverte = shadowOf(app).getNextStartedActivity();
        assertNotNull("aucune adresse ouverte", ouverte);
        System.out.println("Adresse ouverte : " + ouverte.getData());
    }
}
