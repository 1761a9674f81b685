/*
 * Builds the sample corpus from the asset files the way the app does, combining the binary corpus
 * with the book catalogue and the accent table, and flattens a corpus into strings so two corpora
 * can be compared.
 */
package fr.lanretor.rechbible.moteur;

import fr.lanretor.rechbible.moteur.format.VerseMeta;
import fr.lanretor.rechbible.moteur.livres.CatalogueLivres;
import fr.lanretor.rechbible.moteur.normalisation.TableAccents;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Le corpus d'exemple chargé comme l'application le charge, pour les tests du moteur. */
public final class Exemple {

    private Exemple() {
    }

    /**
     * Paths are resolved from the working directory, which the asset paths below expect to be the
     * module root.
     */
    public static String lire(String chemin) throws IOException {
        return new String(Files.readAllBytes(Paths.get(chemin)), StandardCharsets.UTF_8);
    }

    public static CorpusCharge charger() throws IOException {
        return CorpusCharge.construire(
                ChargeurCorpus.depuisBinaireAsset(Files.readAllBytes(Paths.get("src/main/assets/corpus.dat"))),
                CatalogueLivres.analyser(lire("src/main/assets/livres.txt")),
                TableAccents.analyser(lire("src/main/assets/accents.txt")));
    }

    /** Description complète d'un corpus, pour comparer deux corpus. */
    public static List<String> decrire(Corpus corpus) {
        List<String> out = new ArrayList<>();
        // Two corpora describe equal only if their book trigrams, their full text and every
        // verse's start, book, chapter and verse all agree.
        out.add(String.valueOf(corpus.trigrammesLivres));
        out.add(corpus.texte);
        for (VerseMeta m : corpus.metaVersets) {
            out.add(m.debutCaractere + " " + m.idLivre + " " + m.chapitre + " " + m.verset);
        }
        return out;
    }
}
