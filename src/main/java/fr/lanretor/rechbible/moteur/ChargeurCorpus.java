package fr.lanretor.rechbible.moteur;

import fr.lanretor.rechbible.moteur.format.Depaqueteur;
import fr.lanretor.rechbible.moteur.format.VerseMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * Construit le {@link Corpus} à partir de deux formats : le texte TSV et le binaire compressé
 * (format servi à l'application).
 */
public final class ChargeurCorpus {

    private ChargeurCorpus() {
    }

    /** Analyse un texte TSV (colonnes : livre, chapitre, verset et, facultatif, texte). */
    public static Corpus depuisTsv(String tsv) {
        List<String> trigrammesLivres = new ArrayList<>();
        StringBuilder texte = new StringBuilder();
        List<VerseMeta> meta = new ArrayList<>();

        // The -1 limit keeps trailing empty pieces, which the blank-line check then skips. A
        // trailing "\r" is stripped so that CRLF input also parses.
        for (String rawLine : tsv.split("\n", -1)) {
            String line = rawLine.endsWith("\r") ? rawLine.substring(0, rawLine.length() - 1) : rawLine;
            if (line.trim().isEmpty()) {
                continue;
            }
            // A limit of 4 keeps any tabs inside the verse text in parts[3].
            String[] parts = line.split("\t", 4);
            if (parts.length < 3) {
                throw new IllegalArgumentException("ligne TSV incomplète : " + line);
            }
            String tri = parts[0];
            // A non-numeric chapter or verse throws NumberFormatException.
            int chap = Integer.parseInt(parts[1].trim());
            int vers = Integer.parseInt(parts[2].trim());
            String vtext = parts.length > 3 ? parts[3] : "";

            // Book IDs are assigned in order of first appearance.
            int idLivre = trigrammesLivres.indexOf(tri);
            if (idLivre < 0) {
                trigrammesLivres.add(tri);
                idLivre = trigrammesLivres.size() - 1;
            }
            // Verses are joined by one space, with none before the first. With "Au" then "Et",
            // texte is "Au Et" and the second verse starts at 3.
            if (!meta.isEmpty()) {
                texte.append(' ');
            }
            meta.add(new VerseMeta(texte.length(), idLivre, chap, vers));
            texte.append(vtext);
        }
        return new Corpus(trigrammesLivres, texte.toString(), meta);
    }

    /** Construit le corpus à partir de l'asset binaire compressé (format servi à l'application). */
    public static Corpus depuisBinaireAsset(byte[] donneesAsset) {
        byte[] brut = Depaqueteur.decompresser(donneesAsset);
        Depaqueteur.CorpusBrut c = Depaqueteur.depaqueter(brut);
        return new Corpus(c.trigrammesLivres, c.texte, c.metaVersets);
    }
}
