package fr.lanretor.rechbible.moteur.outils;

import fr.lanretor.rechbible.moteur.format.Empaqueteur;
import fr.lanretor.rechbible.moteur.format.VerseBrut;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Outil en ligne de commande : lit un corpus texte au format TSV (cf.
 * {@link VerseBrut}), l'empaquette avec {@link fr.lanretor.rechbible.moteur.format.Empaqueteur},
 * puis écrit le résultat compressé en gzip.
 *
 * <p>Usage : {@code java EmpaqueterCorpus [entree] [sortie]} (défaut :
 * {@code data/corpus.txt} → {@code app/src/main/assets/corpus.dat}).
 */
public final class EmpaqueterCorpus {

    private EmpaqueterCorpus() {
    }

    public static void main(String[] args) throws IOException {
        // The default paths are relative to the working directory.
        String entree = args.length > 0 ? args[0] : "data/corpus.txt";
        String sortie = args.length > 1 ? args[1] : "app/src/main/assets/corpus.dat";

        String tsv = new String(Files.readAllBytes(Paths.get(entree)), StandardCharsets.UTF_8);
        List<VerseBrut> versets = new ArrayList<>();
        for (String rawLigne : tsv.split("\n", -1)) {
            String ligne = rawLigne.endsWith("\r") ? rawLigne.substring(0, rawLigne.length() - 1) : rawLigne;
            // Only whitespace-only lines are skipped. Other lines are not trimmed, so the first
            // field keeps any surrounding blanks.
            if (ligne.trim().isEmpty()) {
                continue;
            }
            // Au plus quatre champs séparés par des tabulations ; le dernier peut manquer.
            String[] parts = ligne.split("\t", 4);
            // One short line aborts the whole run before anything is written.
            if (parts.length < 3) {
                throw new IllegalArgumentException("ligne TSV incomplète : " + ligne);
            }
            // The second and third fields must be integers after trimming. Otherwise parseInt
            // throws and the run stops.
            versets.add(new VerseBrut(
                    parts[0],
                    Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()),
                    parts.length > 3 ? parts[3] : ""));
        }
        // An input with no verses is rejected, so no empty file is produced.
        if (versets.isEmpty()) {
            throw new IllegalStateException("corpus vide : " + entree);
        }

        byte[] empaquete = Empaqueteur.empaqueter(versets);
        Path chemin = Paths.get(sortie);
        // A bare file name has no parent, and then no directory is created.
        if (chemin.getParent() != null) {
            Files.createDirectories(chemin.getParent());
        }
        // Files.newOutputStream truncates an existing file. Closing the gzip stream writes its
        // trailer.
        try (GZIPOutputStream gz = new GZIPOutputStream(Files.newOutputStream(chemin))) {
            gz.write(empaquete);
        }
        // The size is read after the stream is closed, so it counts the complete gzip file.
        System.out.println(versets.size() + " versets -> " + sortie
                + " (" + Files.size(chemin) + " octets gzippés, " + empaquete.length + " avant compression)");
    }
}
