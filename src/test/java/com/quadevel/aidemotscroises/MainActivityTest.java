/*
 * Runs MainActivity under Robolectric against a ServeurFactice on the loopback. The app reaches
 * that server because the JVM proxy properties send all its HTTP requests there, whatever the
 * host. AsyncTasks are only queued in taches and Timers tick in real time, so each check follows
 * one order: act on the screen, call executerTaches to send the queued requests, then call
 * attendre so that what the timers posted reaches the views.
 */
package com.quadevel.aidemotscroises;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import serveur.ServeurFactice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ServeurFactice serveur;
    // The app's DownloadTasks wait here until the test runs them, so that their order is known.
    final List<Runnable> taches = new ArrayList<>();

    @Before
    public void demarrerServeur() throws IOException {
        // Every 3-letter word, so that "???" fits too much, and a few of the test's own.
        List<String> mots = IntStream.range(0, 26 * 26 * 26).mapToObj(n ->
                "" + (char) ('A' + n / 676) + (char) ('A' + n / 26 % 26) + (char) ('A' + n % 26))
                .collect(Collectors.toList());
        // The server upper-cases and drops repeats, so maison and Maison give one MAISON, and mais
        // on, with its space, is left out; list order puts MAISON before MASSON.
        mots.addAll(List.of("maison", "Maison", "masson", "mais on"));
        serveur = new ServeurFactice(0, mots);
        serveur.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serveur.port()));
        // From here on, background work is only queued, so no request leaves before executerTaches
        // runs it.
        ShadowPausedAsyncTask.overrideExecutor(taches::add);
    }

    @After
    public void arreterServeur() throws Exception {
        serveur.fermer();
    }

    MainActivity lancer() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void executerTaches() {
        while (!taches.isEmpty()) taches.remove(0).run();
    }

    // Lets real time pass for the app's Timers, then runs what they posted.
    void attendre(long ms) throws InterruptedException {
        // The Timers fire on their own threads in real time, so only a real sleep lets them run;
        // idle() then runs what they posted to the paused main looper.
        Thread.sleep(ms);
        shadowOf(getMainLooper()).idle();
    }

    void taper(MainActivity activite, String texte) {
        activite.editText1.setText(texte);
        activite.bouton1.performClick();
    }

    String texte(MainActivity activite, int id) {
        return ((TextView) activite.findViewById(id)).getText().toString();
    }

    String lire(File dossier, String nom) throws IOException {
        return new String(Files.readAllBytes(new File(dossier, nom).toPath()));
    }

    @Test
    public void demarrage() throws IOException {
        MainActivity activite = lancer();
        assertEquals("Aide aux mots croisés", texte(activite, R.id.textView0));
        assertTrue(texte(activite, R.id.textView).contains("de 2 à 14 lettres"));
        assertEquals("Recherche : ", texte(activite, R.id.textView2));
        assertEquals("Rechercher", texte(activite, R.id.button1));
        int largeur = activite.getResources().getDisplayMetrics().widthPixels;
        // widthPixels is divided as an int before the float compare, so a width of 325 gives 32,
        // not 32.5.
        assertEquals(largeur / 10, activite.editText1.getTextSize(), 0);
        assertEquals(largeur / 15, activite.textview0.getTextSize(), 0);

        File dossier = activite.getDir("ToutMesFichiers", Context.MODE_PRIVATE);
        assertEquals("Initialise=OUI", lire(dossier, "07998.ini"));
        // The file holds hours since the epoch; a gap of 1 is allowed in case an hour boundary
        // falls between writing and reading.
        long heure = Long.parseLong(lire(dossier, "install_07998.dat"));
        assertTrue(System.currentTimeMillis() / 3600000 - heure <= 1);
        // The AdView stub sets this text only in loadAd, so its presence proves an ad was
        // requested.
        assertEquals("Publicité", texte(activite, R.id.adView));
    }

    @Test
    public void ligneDeRecherche() {
        MainActivity activite = lancer();
        activite.editText1.setText("ab3d");
        assertEquals("AB3D", activite.editText1.getText().toString());
        assertEquals("Recherche : 4 Lettres AB?D", texte(activite, R.id.textView2));
        activite.editText1.setText("a");
        assertEquals("Recherche : ", texte(activite, R.id.textView2));
    }

    @Test
    public void recherche() throws Exception {
        ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activite = controleur.get();
        // Runs the start's stats task first, so the next executerTaches sends only the search, and
        // uses 600 ms of Timer1's 2 s: 600 + 1600 = 2200 ms.
        statsDuLancement(); // the stats request of the start goes first
        taper(activite, "ma son");
        attendre(1600); // the first tick of Timer1, 2 s after the start
        assertEquals("Recherche en cours...", texte(activite, R.id.textView3));
        executerTaches();
        attendre(450);
        assertEquals("MAISON\nMASSON ", texte(activite, R.id.textView3));

        taper(activite, "ZZ");
        executerTaches();
        attendre(450);
        // Only 3- and 6-letter words are served, so ZZ fits nothing and the server answers _vide_.
        assertEquals("Aucune correspondance n'a été trouvée.", texte(activite, R.id.textView3));

        taper(activite, "???");
        executerTaches();
        attendre(450);
        // ??? fits all 17576 three-letter words, over TAILLE_MAX, so the reply is _depassement_.
        assertEquals("Il existe un trop grand nombre de correspondances. Veuillez affiner votre recherche.",
                texte(activite, R.id.textView3));

        for (String longueur : new String[] {"A", "ABCDEFGHIJKLMNO"}) {
            taper(activite, longueur);
            // These entries have 1 and 15 letters, outside 2 to 14, so no request is queued.
            assertTrue(taches.isEmpty());
            attendre(450);
            assertEquals("La recherche doit contenir entre 2 et 14 lettres.", texte(activite, R.id.textView3));
        }

        serveur.fermer();
        taper(activite, "MAISON");
        executerTaches();
        attendre(450);
        assertTrue(texte(activite, R.id.textView3).startsWith("Soit votre appareil n'est pas connecté"));

        // Recreated, as on a rotation: the old screen's timer stops with it.
        controleur.recreate();
        shadowOf(getMainLooper()).idle();
        // activite still refers to the destroyed instance; if its timer still ran, this one-letter
        // entry would replace the error text with the length message.
        taper(activite, "A");
        attendre(450);
        assertTrue(texte(activite, R.id.textView3).startsWith("Soit votre appareil n'est pas connecté"));
    }

    // The stats requests that reach the server once the start's Timer2 has fired.
    List<String> statsDuLancement() throws InterruptedException {
        // Counts what is already recorded, so the returned view holds only the requests that
        // arrive during this call.
        int avant = serveur.stats.size();
        attendre(600);
        executerTaches();
        return serveur.stats.subList(avant, serveur.stats.size());
    }

    @Test
    public void statistiques() throws Exception {
        lancer();
        assertTrue(statsDuLancement().stream().anyMatch(s -> s.matches("Apli=07998INIT_Device:\\S+_V:2_T:0")));
        lancer();
        assertTrue(statsDuLancement().get(0).matches("Apli=07998Device:\\S+_V:2_T:0"));
        // This launch's Timer2 has not fired before the next launch, so both launches' requests
        // arrive in the wait below; the second is expected to end in _NO_PUB.
        taper(lancer(), "SIDEQUADBIKE");
        lancer();
        List<String> envoyees = statsDuLancement();
        assertEquals(2, envoyees.size());
        assertTrue(envoyees.get(1).matches("Apli=07998Device:\\S+_V:2_T:0_NO_PUB"));
    }

    @Test
    public void codesSansPublicite() {
        MainActivity activite = lancer();
        taper(activite, "sidequadbike");
        assertEquals("SAVED_OK", activite.editText1.getText().toString());
        // After the code, a new launch shows no placeholder text, so loadAd was not called; the
        // reversed code brings it back.
        assertEquals("", texte(lancer(), R.id.adView));
        taper(activite, "BIKEQUADSIDE");
        assertEquals("UNSAVED_OK", activite.editText1.getText().toString());
        assertEquals("Publicité", texte(lancer(), R.id.adView));
    }

    @Test
    public void plusDeGrilles() {
        MainActivity activite = lancer();
        activite.findViewById(R.id.imageView28).performClick();
        Intent intent = shadowOf(activite).getNextStartedActivity();
        assertEquals(Plus.class.getName(), intent.getComponent().getClassName());
        RoboMenu menu = new RoboMenu(activite);
        activite.onCreateOptionsMenu(menu);
        assertEquals("Plus de grilles", menu.findItem(R.id.action_settings).getTitle());
        shadowOf(activite).clickMenuItem(R.id.action_settings);
        assertEquals(Plus.class.getName(), shadowOf(activite).getNextStartedActivity().getComponent().getClassName());

        Plus plus = Robolectric.buildActivity(Plus.class, intent).setup().get();
        // The content view's first child is the layout root, whose first two children are the
        // title and a TextView carrying a URL span.
        ViewGroup ecran = (ViewGroup) ((ViewGroup) plus.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Plus de grilles", ((TextView) ecran.getChildAt(0)).getText().toString());
        assertEquals("http://www.samplemaker.example/fr/motscroises/",
                ((TextView) ecran.getChildAt(1)).getUrls()[0].getURL());
    }
}
