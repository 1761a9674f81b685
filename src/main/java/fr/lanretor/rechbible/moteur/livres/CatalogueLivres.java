package fr.lanretor.rechbible.moteur.livres;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Catalogue des livres : trigramme → (libellé court, libellé long), avec des
 * alias facultatifs. Sert à l'affichage des libellés d'un livre via
 * {@link #libelles} et fournit la liste de livres utilisée par
 * {@link ResolutionLivres#idLivreParReference}.
 * Champs séparés par {@code ;}, libellés optionnellement entre guillemets.
 */
public final class CatalogueLivres {

    private final List<Livre> livres;

    private CatalogueLivres(List<Livre> livres) {
        this.livres = livres;
    }

    /** Les livres, dans l'ordre de la source analysée (liste non modifiable). */
    public List<Livre> livres() {
        return Collections.unmodifiableList(livres);
    }

    public static CatalogueLivres analyser(String source) {
        List<Livre> livres = new ArrayList<>();
        // Splitting with -1 keeps trailing empty lines. Those lines have fewer than three fields,
        // so they are skipped below. A "\r" left by CRLF endings is removed on the next line.
        for (String rawLine : source.split("\n", -1)) {
            String line = rawLine.endsWith("\r") ? rawLine.substring(0, rawLine.length() - 1) : rawLine;
            // A byte order mark is removed before splitting. Left in place, it would make the
            // first trigram four characters long, and that line would be rejected.
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            // The limit of 4 keeps everything after the third ';' in the alias field. For example,
            // "Gen;Gn;Genèse;Gn,Ge" gives four parts.
            String[] parts = line.split(";", 4);
            if (parts.length < 3) {
                continue;
            }
            String tri = champ(parts[0]);
            String court = champ(parts[1]);
            String longLabel = champ(parts[2]);
            // The trigram must be exactly three characters after trimming and quote removal. This
            // is what skips a header line.
            if (tri.length() != 3 || court.isEmpty() || longLabel.isEmpty()) {
                continue; // en-tête ou ligne illisible
            }
            List<String> alias = new ArrayList<>();
            if (parts.length > 3) {
                // Alias optionnels, séparés par des virgules, éventuellement
                // entre guillemets.
                for (String a : champ(parts[3]).split(",", -1)) {
                    String t = a.trim();
                    if (!t.isEmpty()) {
                        alias.add(t);
                    }
                }
            }
            // Duplicate trigrams are all kept, and lookups return the first one.
            livres.add(new Livre(tri, court, longLabel, alias));
        }
        return new CatalogueLivres(livres);
    }

    /** Champ sans blancs de bord ni guillemets de bord. */
    private static String champ(String s) {
        String t = s.trim();
        int debut = 0;
        int fin = t.length();
        // All leading and trailing quotes are removed, not just one pair. For example, ` "Genèse"
        // ` gives Genèse and `""` gives an empty string.
        while (debut < fin && t.charAt(debut) == '"') {
            debut++;
        }
        while (fin > debut && t.charAt(fin - 1) == '"') {
            fin--;
        }
        return t.substring(debut, fin);
    }

    /** {libellé court, libellé long} ; repli sur le code si inconnu. */
    public String[] libelles(String trigrammeCorpus) {
        for (Livre l : livres) {
            if (l.trigramme.equalsIgnoreCase(trigrammeCorpus)) {
                return new String[] {l.libelleCourt, l.libelleLong};
            }
        }
        // An unknown code is returned unchanged as both labels.
        return new String[] {trigrammeCorpus, trigrammeCorpus};
    }
}
