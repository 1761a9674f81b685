/*
 * Checks the AND/OR search engine against the sample corpus from Exemple.charger. JUnit 4 makes a
 * new instance for each test method, so each test loads the corpus again in the constructor. The
 * chercher helper turns a query and an options string into a RechInput and runs
 * MoteurEtOu.rechercher. It then reports each result group by the verse that holds its first
 * occurrence. The assertions compare whole lists, so order and duplicates count as part of the
 * expected behaviour.
 */
package fr.lanretor.rechbible.moteur.recherche;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fr.lanretor.rechbible.moteur.CorpusCharge;
import fr.lanretor.rechbible.moteur.Exemple;
import fr.lanretor.rechbible.moteur.affichage.Chapitres;
import fr.lanretor.rechbible.moteur.affichage.Libelles;
import fr.lanretor.rechbible.moteur.normalisation.Normalisateur;
import fr.lanretor.rechbible.moteur.normalisation.TableAccents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MoteurEtOuTest {

    private final CorpusCharge cc;

    public MoteurEtOuTest() throws Exception {
        cc = Exemple.charger();
    }

    /** Références des versets où commence chaque résultat. */
    private List<String> chercher(String termes, String options, int nbPlage, int nbRes,
            Integer deb, Integer fin) {
        // Each flag is set by substring containment, so "ou debut" sets both flags whatever the
        // order or separator. The order of the booleans must follow the RechInput constructor.
        RechInput entree = new RechInput(Tokenisation.tokeniserMotsClefs(termes),
                options.contains("casse"), options.contains("accent"), options.contains("ponct"),
                options.contains("ordre"), options.contains("debut"), options.contains("fin"),
                options.contains("ou"), nbPlage, nbRes, deb, fin);
        List<String> out = new ArrayList<>();
        // Only the start offset of a group's first occurrence is used. A group that spans several
        // verses is therefore listed once, under the verse where it begins.
        for (List<RechercheMotCle.Occurrence> groupe : MoteurEtOu.rechercher(cc, entree)) {
            out.add(Libelles.referenceTechnique(cc, cc.corpus.indiceVersetContenant(groupe.get(0).debut)));
        }
        return out;
    }

    /**
     * Defaults are a one-verse window, at most 50 results, and no chapter bounds.
     */
    private List<String> chercher(String termes, String options) {
        return chercher(termes, options, 1, 50, null, null);
    }

    @Test
    public void normalisationGardeLesPositionsDOrigine() {
        // La première entrée d'un caractère l'emporte ; clé ASCII et valeur vide sont ignorées.
        TableAccents accents = TableAccents.analyser("é;e\nœ;oe\r\nœ;x\na;b\nÉ;\nÀ;A\n");
        String texte = "xÀ l’œil, Été";
        // Worked trace over indices 1 to 12 of the text. À becomes a through the À;A entry and is
        // mapped to 1. The ’ at 4 becomes a space. œ at 5 expands to oe, so 5 appears twice. The
        // comma and space at 8–9 give one space mapped to 8. É stays an accented é because its
        // entry with an empty value was dropped.
        Normalisateur.Normalisation n = Normalisateur.normaliser(texte, 1, 13, false, false, false, accents);
        assertEquals("a l oeil éte", new String(n.normalise));
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 5, 6, 7, 8, 10, 11, 12}, n.indexOriginal);
        // With all three flags set, the slice keeps its case, accents and punctuation. Only the
        // typographic apostrophe becomes ASCII.
        n = Normalisateur.normaliser(texte, 1, 13, true, true, true, accents);
        assertEquals("À l'œil, Été", new String(n.normalise));
        // foldRef folds À to a through the table and lowercases; b passes unchanged.
        assertEquals("ab", accents.foldRef("Àb"));
    }

    @Test
    public void fenetresEtDeVersetsOrdreEtExclusions() {
        assertEquals(Arrays.asList("GEN1v4", "GEN1v5", "JEA1v3"), chercher("lumière ténèbres", ""));
        assertEquals(Arrays.asList(), chercher("serpent fruit", ""));
        // With a window of two verses the two terms are found together, and the result is reported
        // at the window's first verse.
        assertEquals(Arrays.asList("GEN3v1"), chercher("serpent fruit", "", 2, 50, null, null));
        // Chaque terme prend sa propre occurrence : « lumière » deux fois dans Gn 1, 3 et 1, 4.
        assertEquals(Arrays.asList("GEN1v3", "GEN1v4"), chercher("lumière lumière", ""));
        assertEquals(Arrays.asList("GEN1v3", "GEN1v4", "JEA1v2", "JEA1v3"), chercher("lumière -nuit", ""));
        // A query made only of exclusions yields nothing.
        assertEquals(Arrays.asList(), chercher("-lumière", ""));
        // Dans l'ordre, une exclusion ne compte qu'à sa place : entre les deux termes, ou après.
        assertEquals(Arrays.asList("GEN1v4", "GEN1v5", "JEA1v3"), chercher("lumière ténèbres", "ordre"));
        assertEquals(Arrays.asList("GEN1v4", "JEA1v3"), chercher("lumière -jour ténèbres", "ordre"));
        assertEquals(Arrays.asList("GEN1v4", "GEN1v5", "JEA1v3"), chercher("-nuit lumière ténèbres", "ordre"));
        assertEquals(Arrays.asList("GEN1v4", "JEA1v3"), chercher("lumière ténèbres -nuit", "ordre"));
    }

    @Test
    public void ouBornesEtNombreDeResultats() {
        // In OR mode either term is enough, so each book contributes its own match.
        assertEquals(Arrays.asList("ABD1v1", "1CO1v1"), chercher("abdias paul", "ou"));
        // OU : un résultat par occurrence (deux dans Gn 1, 5) ; Gn 2, 4 a « ciel ».
        assertEquals(Arrays.asList("GEN1v5", "GEN1v5", "GEN2v2", "GEN2v3", "GEN3v4", "JEA2v1"),
                chercher("jour -ciel", "ou debut"));
        int debutJean = Chapitres.indiceDebutChapitre(cc, 2, 1);
        int finJean = Chapitres.indiceFinChapitre(cc, 2, 2);
        // The bounds are passed end-first here, yet the search still stays within John 1–2.
        assertEquals(Arrays.asList("JEA1v3"), chercher("lumière ténèbres", "", 1, 50, finJean, debutJean));
        assertEquals(Arrays.asList("JEA2v1"), chercher("jour", "", 1, 50, debutJean, finJean));
        assertEquals(Arrays.asList("GEN1v5", "GEN2v2"), chercher("jour", "", 1, 2, null, null));
        // A negative result limit gives an empty list.
        assertEquals(Arrays.asList(), chercher("jour", "", 1, -1, null, null));
        // Les références ignorent nbRes et les bornes, et ne donnent un verset qu'une fois.
        assertEquals(Arrays.asList("ABD1v2", "ABD1v1", "ABD1v3"),
                chercher("=Abd1v2 Abd1v1-2,3", "", 1, 1, debutJean, finJean));
    }

    @Test
    public void optionsDeCasseAccentsPonctuationEtBordsDeMot() {
        assertEquals(Arrays.asList("JEA1v1"), chercher("PAROLE", ""));
        assertEquals(Arrays.asList(), chercher("PAROLE", "casse"));
        assertEquals(Arrays.asList("GEN3v3"), chercher("Ève", "casse accent"));
        assertEquals(Arrays.asList("GEN2v1", "GEN3v3", "ABD1v4"), chercher("Eve", ""));
        assertEquals(Arrays.asList("ABD1v3"), chercher("coeur", ""));
        assertEquals(Arrays.asList("GEN1v1", "GEN2v1", "GEN2v4"), chercher("\"ciel et\"", ""));
        assertEquals(Arrays.asList("GEN2v1"), chercher("\"ciel, et\"", "ponct"));
        assertEquals(Arrays.asList("GEN1v2", "ABD1v3"), chercher("l'abîme -ciel l’orgueil", "ou ponct"));
        assertEquals(Arrays.asList(), chercher(",;", "ponct"));
        // Les bords de mot se lisent sur le texte d'origine ; l'apostrophe en est un.
        assertEquals(Arrays.asList(), chercher("our", "debut"));
        assertEquals(Arrays.asList(), chercher("jou", "fin"));
        assertEquals(Arrays.asList("1CO13v4"), chercher("hui", "debut fin"));
        assertEquals(Arrays.asList("1CO1v2", "1CO13v3"), chercher("toujours", "debut fin"));
    }

    @Test
    public void tokenisationDesTermes() {
        // Quoted text becomes one token that keeps its opening quote and its leading minus, loses
        // the closing quote, and has its inner spaces collapsed. A lone "-" is dropped. An empty
        // pair "" leaves a single quote. An unclosed quote runs to the end with a trailing space
        // trimmed. A quote inside a word stays in that word.
        assertEquals(Arrays.asList("-\"le roi", "Dieu", "a-b", "x\"y", "\"", "\"fin ouverte"),
                Tokenisation.tokeniserMotsClefs(" -\"le   roi\"Dieu - a-b x\"y \"\" \"fin  ouverte "));
    }
}
