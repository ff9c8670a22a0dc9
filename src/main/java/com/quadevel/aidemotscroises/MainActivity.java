/*
 * An activity that helps with crossword searches. The user types capital letters, and any other
 * character acts as an unknown letter. The button sends this pattern as a GET query on a
 * background task, which stores the raw reply in the shared field retour_DownloadTask. A repeating
 * timer then copies that field into textview3 on the UI thread, turning server markers into French
 * messages. At start-up the activity records first use and the install hour in private files,
 * sends one statistics request half a second later, and loads the ad banner unless a private file
 * holds the code word that turns ads off.
 */
package com.quadevel.aidemotscroises;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    ImageView     img1;
    EditText      editText1;

    TextView      textview;
    TextView      textview0;
    TextView      textview2;
    TextView      textview3;
    Button        bouton1;

    /**
     * Screen width in pixels, read in onCreate before MiseEnPage, which sizes every text from it.
     */
    int           largeur_ecran   = 0;
    int           nb_mots;
    /**
     * Last text shown in textview3, rebuilt from retour_DownloadTask on each tick of the first
     * timer.
     */
    String        resultat_textvieuw3 = "";
    public static final String TAG = "Network Connect";
    /**
     * Shared between the network thread, which writes the reply here, and the UI thread, which
     * reads it every 300 ms; setting it to "" clears the result area on the next tick.
     */
    String retour_DownloadTask = "";
    /**
     * Exact number of characters loadFromNetwork reads from every reply, and also the size of its
     * buffer.
     */
    int max_size_download = 10000;
    /**
     * True when ads are turned off, either by the file read in onCreate or by a code word typed in
     * OnBouton1.
     */
    boolean no_pub = false;
    /**
     * Set only when the marker file was missing at this start, so the statistics request can tag a
     * first launch.
     */
    boolean flag_premiere_utilisation = false;

    /**
     * Prefix of every private file name and part of the statistics string.
     */
    String num_volume = "07998";
    String app_version = "2";

    /**
     * Both handlers are created on the UI thread, so runnables posted from timer threads run there
     * and may touch views.
     */
    final Handler handler1 = new Handler();
    final Handler handler2 = new Handler();
    Timer myTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Measured before MiseEnPage is called below, because MiseEnPage divides this width.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        largeur_ecran = displayMetrics.widthPixels;


        img1 =  findViewById(R.id.imageView28);
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlusDeGrilles();
            }
        });


        editText1   = findViewById(R.id.editText1);
        textview0    = findViewById(R.id.textView0);
        textview    = findViewById(R.id.textView);
        textview2   = findViewById(R.id.textView2);
        textview3   = findViewById(R.id.textView3);
        editText1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        bouton1     = findViewById(R.id.button1);
        bouton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnBouton1();
            }
        });
        editText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Each edit refreshes the pattern summary and clears both result strings, so the old
        // answer disappears on the next timer tick.
        editText1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                final String text = editText1.getText().toString();
                String texte_recherche = FormatageRecherche(text);
                String rechecher_info_texte = "Recherche : ";
                // The formatted text has the same length as the input, so "AB" shows "Recherche :
                // 2 Lettres AB".
                if (texte_recherche.length()>=2)
                    rechecher_info_texte = rechecher_info_texte + String.valueOf(texte_recherche.length()) + " Lettres " + texte_recherche;
                textview2.setText(rechecher_info_texte);
                resultat_textvieuw3 = "";
                retour_DownloadTask = "";
        }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });


        textview2.setText("Recherche : ");
        MiseEnPage();
        // Result polling starts after 2 s and repeats every 300 ms until onDestroy.
        StartTimer1(2000,300);


        // PREMIERE UTILISATION ???
        String info_volume;
        // LectureFichier returns "" for a missing file, so a fresh install fails the contains test
        // and writes the marker.
        info_volume = LectureFichier(num_volume + ".ini");
        if (!info_volume.contains("Initialise=OUI")) {
            info_volume = "Initialise=OUI";
            EcritureFichier(num_volume + ".ini", info_volume);
            flag_premiere_utilisation = true;
        }


        // DATE INITIALISATION...
        String date_initialisation = LectureFichier("install_" + num_volume + ".dat");
        if (date_initialisation.contentEquals("")) {
            Long formatted;
            // Stored as whole hours since the epoch; GetTempsDepuisInitialisation subtracts this
            // value from the current hour count.
            formatted = System.currentTimeMillis()/3600000;
            date_initialisation = formatted.toString();
            EcritureFichier("install_" + num_volume + ".dat", date_initialisation);
        }
        // One-shot after 500 ms; the posted runnable runs after onCreate returns, so
        // flag_premiere_utilisation, the install file and no_pub are all set by then.
        StartTimer2(500,0);

        // PAS VOLONTAIREMENT BLOQUE...???
        String fichier_no_pub = LectureFichier(num_volume + "_adds.ini");
        if (fichier_no_pub.contentEquals("SIDEQUADBIKE")) no_pub = true;


        // ---- ADMOB ----
        AdView mAdView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner is skipped only by the file state read at start; typing a code word later
        // does not change a banner that is already loaded.
        if (!no_pub) mAdView.loadAd(adRequest);


    } // ONCREATE

    @Override
    protected void onDestroy() {
        // Only the polling timer is held in a field; the statistics timer is one-shot.
        myTimer.cancel();
        super.onDestroy();
    }

    public void PlusDeGrilles() {
        Intent intentplus = new Intent(this, Plus.class);
        startActivity(intentplus);
    }

    /**
     * Returns the number of hours since the stored install hour, or 9999999 when the file is empty
     * or missing. For example, a stored 480000 and a current 480024 give 24.
     */
    public int GetTempsDepuisInitialisation(){
        String date_initialisation = LectureFichier("install_" + num_volume + ".dat");
        int temps_use = 0;
        if (date_initialisation.contentEquals("")) {
            temps_use = 9999999;
        }else {
            // The value is parsed from the file text, then cut to int.
            BigInteger number = new BigInteger(date_initialisation);
            int jour_init = number.intValue();
            Long formatted;
            formatted = System.currentTimeMillis()/3600000;
            int jour_now = formatted.intValue();
            temps_use = jour_now - jour_init;
        }
        return temps_use;
    }



    // ENVOI UNE REQUETTE VERS LE SERVEUR POUR LES STATS..
    private void EnvoiStats() {
        // DONNEES A AJOUTER :
        String str_temps_depuis_init;
        // Builds one query string, such as
        // "Apli=07998INIT_Device:Brand_Model_Ser:..._OS:..._V:2_T:0". INIT_ appears only on a
        // first launch.
        String numero_volume = "Apli=" + num_volume;
        if (flag_premiere_utilisation) numero_volume = numero_volume + "INIT_";
        int temps_depuis_init = GetTempsDepuisInitialisation();
        str_temps_depuis_init = String.valueOf(temps_depuis_init);

        String fabricant = Build.BRAND;
        if (fabricant.contentEquals("")) fabricant = Build.MANUFACTURER;

        numero_volume = numero_volume + "Device:" + fabricant + "_" + Build.MODEL +
                        "_Ser:" + Build.SERIAL + "_OS:" + Build.VERSION.RELEASE +
                        "_V:" + app_version + "_T:" + str_temps_depuis_init;
                if (no_pub) numero_volume = numero_volume + "_NO_PUB";

        // The order matters: " - " and " :" are shortened before the remaining spaces become "_".
        // So "Pixel 7 - Pro" becomes "Pixel_7-Pro", not "Pixel_7_-_Pro".
        numero_volume = numero_volume.replace("/","|");
        numero_volume = numero_volume.replace(" - ","-");
        numero_volume = numero_volume.replace(" :",":");
        numero_volume = numero_volume.replace(" ","_");

        retour_DownloadTask = "";
        new DownloadTask().execute("http://www.sample-maker.example/stats/stats2010_hor_java.php?" + numero_volume);
    }


    /**
     * Keeps each ASCII capital letter and replaces every other character with '?'. For example,
     * "AB C1" becomes "AB?C?". Accented capitals also become '?', and the output length always
     * equals the input length.
     */
    public String FormatageRecherche(String texte_fonction){
        String resultat_texte;
        resultat_texte = "";
        for (int i=0; i<texte_fonction.length(); i++){
            if ((texte_fonction.charAt(i) >= 'A')&&(texte_fonction.charAt(i) <= 'Z')){
                resultat_texte = resultat_texte + texte_fonction.charAt(i);
            }else{
                resultat_texte = resultat_texte + "?";
            }
        }
        return resultat_texte;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            PlusDeGrilles();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    public void MiseEnPage(){
        editText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeur_ecran/10);
        // AllCaps makes typed letters upper case, so FormatageRecherche keeps them rather than
        // turning them into '?'.
        editText1.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        textview2.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeur_ecran/20);
        textview0.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeur_ecran/15);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeur_ecran/20);
        textview3.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeur_ecran/20);
        bouton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeur_ecran/10);
    }

    public void OnBouton1() {
        // These code words are matched before the length check, so they never reach the server.
        // Each one writes the ads file, sets no_pub and replaces the text field, which fires
        // afterTextChanged.
        if (editText1.getText().toString().contentEquals("SIDEQUADBIKE")){
                EcritureFichier(num_volume + "_adds.ini", "SIDEQUADBIKE");
                no_pub = true;
                editText1.setText("SAVED_OK");
            }else{
                if (editText1.getText().toString().contentEquals("BIKEQUADSIDE")){
                        EcritureFichier(num_volume + "_adds.ini", "_______");
                        no_pub = true;
                        editText1.setText("UNSAVED_OK");
                    }else{
                        // The length bounds use the raw text, wildcards included, so 2 to 14
                        // characters pass.
                        if ((editText1.getText().toString().length() < 2) || (editText1.getText().toString().length() > 14)) {
                                retour_DownloadTask = "La recherche doit contenir entre 2 et 14 lettres.";
                            }else{
                                String requette = "http://www.samplemaker.example/fr/motscroises/aidemotscroises/recherche.php?req=" + FormatageRecherche(editText1.getText().toString());
                                SendRequette(requette);
                            }
                        }
            }
    }



    /// WEB ------------------------------------------------------------------------
    private void SendRequette(String reqte_fonction){
        // This text is shown by the polling timer until the background task overwrites the field.
        retour_DownloadTask = "Recherche en cours...";
        new DownloadTask().execute(reqte_fonction);
    }

    /**
     * Only logs the result in onPostExecute; the display is updated by polling retour_DownloadTask
     * instead.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Returned only when loadFromNetwork throws an IOException; in that case its finally
            // block has already stored NO_CONNECT in the shared field.
            String resultat = "NO_CONNECT";
            try {
                resultat = loadFromNetwork(urls[0]);
            } catch (IOException e) {
            }
            return resultat;
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, result);
        }
    }

    /**
     * Reads exactly max_size_download characters, one byte at a time. Bytes are cast to char with
     * no charset decoding. Runs of spaces are then collapsed, and the text is stored in
     * retour_DownloadTask as well as returned.
     */
    private String loadFromNetwork(String urlString) throws IOException {
        InputStream stream = null;
        String str = null;
        // Load Data...
        try {
            stream = downloadUrl(urlString);
            char[] buffer = new char[max_size_download];
            int i = 0;
            int j = 0;
            for (i=0; i<max_size_download; i++){
                // At the end of the stream, read returns -1, which casts to char 65535. The test
                // below turns that into a space, so short replies are padded with spaces.
                char c1 = (char) stream.read();
                // NUL bytes and end-of-stream values both become spaces, so the buffer never holds
                // zero characters.
                if ((c1 > 255) || (c1 < 1)) c1 = ' ';
                buffer[j] = c1;
                j++;
            }
            str = new String(buffer);
            // The loop runs until no double space is left. For example, the padding after a short
            // reply collapses to a single trailing space.
            while (str.contains("  ")){
                str = str.replace("  "," ");
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
            // str is still null when any step above threw, so the UI shows the connection message;
            // on success, the line below overwrites this field.
            if (str == null) retour_DownloadTask = "NO_CONNECT";
        }
        retour_DownloadTask = str;
        return str;
    }


    // OUVRE UNE CONNEXION...
    private InputStream downloadUrl(String urlString) throws IOException {
        // Failures to connect, or a read that exceeds these timeouts, surface as IOException to
        // doInBackground.
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(20000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        InputStream stream = conn.getInputStream();
        return stream;
    }


    /**
     * Runs on the UI thread every 300 ms. It turns '#' into line breaks, then replaces the text
     * with a fixed message when a server marker appears. The checks run in order, so NO_CONNECT
     * wins over _vide_, and _vide_ wins over _depassement_.
     */
    public void MiseAJourResultat(){
        resultat_textvieuw3 = retour_DownloadTask;
        resultat_textvieuw3 = resultat_textvieuw3.replace("#", "\n");
        if (resultat_textvieuw3.contains("_depassement_")) resultat_textvieuw3 =  "Il existe un trop grand nombre de correspondances. Veuillez affiner votre recherche.";
        if (resultat_textvieuw3.contains("_vide_"))        resultat_textvieuw3 = "Aucune correspondance n'a été trouvée.";
        if (resultat_textvieuw3.contains("NO_CONNECT"))    resultat_textvieuw3 = "Soit votre appareil n'est pas connecté soit le serveur n'a pas pu répondre. Veuillez connecter votre appareil ou réessayer ultérieurement.";
        textview3.setText(resultat_textvieuw3);
    }



    /**
     * Replaces myTimer, and that field is what onDestroy cancels; calling this twice leaves the
     * first Timer uncancelled.
     */
    public void StartTimer1(long time_initial, final long time_repet){
        myTimer = new Timer();
        // A zero repeat means one run after time_initial; otherwise it repeats every time_repet
        // ms. onDestroy cancels the Timer.
        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer1();
                }
            }, time_initial);
        }else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer1();
                }
            }, time_initial, time_repet);
        }
    }
    /**
     * Timer threads may not touch views, so the update is posted to the UI thread.
     */
    private void OnTimer1(){
        handler1.post(new Runnable() {
            public void run() {
                MiseAJourResultat();
            }
        });
    }


    /**
     * Same scheduling as StartTimer1, except that the Timer is held only locally, and each tick
     * posts EnvoiStats.
     */
    public void StartTimer2(long time_initial, final long time_repet){
        Timer myTimer2 = new Timer();
        if (time_repet == 0) {
            myTimer2.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer2();
                }
            }, time_initial);
        }else {
            myTimer2.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimer2();
                }
            }, time_initial, time_repet);
        }
    }
    private void OnTimer2(){
        handler2.post(new Runnable() {
            public void run() {
                EnvoiStats();
            }
        });
    }






    // EN INTERNE DANS UN PHONE

    // ECRITURE
    private void EcritureFichier(String nomFichier,String monText){
        // Writes into the app-private directory "ToutMesFichiers" and replaces any previous
        // content. Errors are printed and otherwise ignored, so callers cannot tell that a write
        // failed.
        File newfile = null;
        BufferedWriter output = null;
        try {
            // ECRITURE
            File dir = getDir("ToutMesFichiers",Context.MODE_PRIVATE);
            newfile = new File (dir.getAbsolutePath() +File.separator+nomFichier);
            // The file is created if it is absent; FileOutputStream then truncates it.
            newfile.createNewFile();
            output = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(newfile)));
            output.write(monText);
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }// EcritureFichier
    // LECTURE
    private String LectureFichier(String nomFichier){
        File newfile;
        String monText ="";
        // The same directory as EcritureFichier, so names written there can be read back here.
        File dir = getDir("ToutMesFichiers",Context.MODE_PRIVATE);
        newfile = new File (dir.getAbsolutePath()+File.separator+nomFichier);
        BufferedReader input = null;
        try {
            input = new BufferedReader(new InputStreamReader(
                    new FileInputStream(newfile)));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            // Lines are joined with no separator; for example, "a\nb" reads back as "ab".
            while ((line = input.readLine()) != null)
            {
                buffer.append(line);
            }
            // Any error, including a missing file, is caught and leaves the result as "", which
            // callers treat as not set.
            monText = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return monText;
    } //////////// LectureFichier //////////////////////////////////////////////////////////////
}
