// Stand-in for the app's two servers, which can't be had here: recherche.php (the search) and
// stats2010_hor_java.php (the start-up stats). A small working replacement that searches a word
// list and records the stats requests. Start it with a port and a word list:
//   java -cp target/classes serveur.ServeurFactice 8080 /usr/share/dict/french
// The app reaches it through its JVM's proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080.
// It reads the request line itself, so that a '|' in the stats query is taken.
package serveur;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServeurFactice extends Thread {
    // The app reads at most max_size_download characters of a reply.
    static final int TAILLE_MAX = 10000;

    final ServerSocket socket;
    final Set<String> mots = new LinkedHashSet<>();
    public final List<String> stats = new CopyOnWriteArrayList<>();

    public ServeurFactice(int port, List<String> liste) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // Capitals without accents; an entry holding anything but letters is left out.
        for (String entree : liste) {
            String mot = Normalizer.normalize(entree.trim(), Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
            if (mot.matches("[A-Z]+")) mots.add(mot);
        }
        setDaemon(true);
    }

    public int port() {
        return socket.getLocalPort();
    }

    // Waits for the thread too: an accept() still under way when the socket closes may take
    // one more connection.
    public void fermer() throws IOException, InterruptedException {
        socket.close();
        join();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader entree = new BufferedReader(
                        new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                String[] ligne = String.valueOf(entree.readLine()).split(" ");
                for (String entete = entree.readLine(); entete != null && !entete.isEmpty(); entete = entree.readLine()) {
                    // the headers are not used
                }
                String corps = ligne.length > 1 ? repondre(ligne[1]) : null;
                byte[] octets = (corps == null ? "" : corps).getBytes(StandardCharsets.US_ASCII);
                OutputStream sortie = client.getOutputStream();
                sortie.write(((corps == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK")
                        + "\r\nContent-Type: text/plain\r\nContent-Length: " + octets.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                sortie.write(octets);
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    String repondre(String url) {
        int q = url.indexOf('?');
        String chemin = q < 0 ? url : url.substring(0, q);
        String requete = q < 0 ? "" : url.substring(q + 1);
        if (chemin.endsWith("/stats2010_hor_java.php")) {
            System.out.println("stats: " + requete);
            stats.add(requete);
            return "";
        }
        if (chemin.endsWith("/recherche.php") && requete.startsWith("req=")) return rechercher(requete.substring(4));
        return null;
    }

    // '?' stands for any one letter; the words that fit are joined by '#'.
    String rechercher(String motif) {
        StringBuilder reponse = new StringBuilder();
        for (String mot : mots) {
            boolean va = mot.length() == motif.length();
            for (int i = 0; va && i < mot.length(); i++) va = motif.charAt(i) == '?' || motif.charAt(i) == mot.charAt(i);
            if (va) reponse.append(reponse.length() == 0 ? "" : "#").append(mot);
        }
        if (reponse.length() == 0) return "_vide_";
        return reponse.length() > TAILLE_MAX ? "_depassement_" : reponse.toString();
    }

    public static void main(String[] args) throws IOException {
        new ServeurFactice(Integer.parseInt(args[0]), Files.readAllLines(Paths.get(args[1]))).run();
    }
}
