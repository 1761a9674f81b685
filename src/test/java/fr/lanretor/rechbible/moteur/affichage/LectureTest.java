/*
 * Checks the display helpers against the sample corpus. Lecture turns character ranges or
 * occurrences into verse text and highlighted fragments. Chapitres lists chapters, finds
 * neighbouring chapters and gives chapter bounds. Offsets are built from each verse's
 * debutCaractere, so the tests follow the corpus text.
 */
package fr.lanretor.rechbible.moteur.affichage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fr.lanretor.rechbible.moteur.CorpusCharge;
import fr.lanretor.rechbible.moteur.Exemple;
import fr.lanretor.rechbible.moteur.recherche.RechercheMotCle.Occurrence;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LectureTest {

    private final CorpusCharge cc;
    private final String texte;

    /**
     * JUnit builds a new instance for each test, so the corpus is loaded again for each one.
     */
    public LectureTest() throws Exception {
        cc = Exemple.charger();
        texte = cc.corpus.texte;
    }

    /**
     * Character offset where the verse at index vi starts; index 0 is Gn 1, 1.
     */
    private int debut(int vi) {
        return cc.corpus.metaVersets.get(vi).debutCaractere;
    }

    @Test
    public void lectDonneLesVersetsQueCouvrentLesPaires() {
        int gn12 = debut(1);
        int gn13 = debut(2);
        // Une paire à cheval sur deux versets, une paire inversée dans un seul, une paire qui
        // s'arrête pile au début d'un verset.
        List<String> lus = Lecture.lect(cc, Arrays.asList(
                new int[] {gn12 + 3, gn13 + 5},
                new int[] {gn13 + 9, gn13 + 2},
                new int[] {debut(0), gn12}));
        // The straddling pair yields both verses it covers, and the inverted pair is read as if
        // reversed. A pair ending exactly at Gn 1, 2's start stops at Gn 1, 1, duplicates are
        // kept, and each text ends one character before the next verse's start.
        assertEquals(Arrays.asList(
                texte.substring(gn12, gn13 - 1),
                texte.substring(gn13, debut(3) - 1),
                texte.substring(gn13, debut(3) - 1),
                "Au tout début, Dieu fit le ciel et la terre."), lus);
        // A pair at the very end of the text maps to the last verse.
        assertEquals("Maintenant demeurent la foi, l’espérance et l’amour ; mais le plus grand, c’est l’amour.",
                Lecture.lect(cc, Collections.singletonList(new int[] {texte.length(), texte.length()})).get(0));
    }

    @Test
    public void marquesDonneLesFragmentsSurlignesDuVerset() {
        int gn11 = debut(0);
        int gn12 = debut(1);
        // « ciel », deux zones qui se touchent (« et », « la »), une occurrence qui déborde sur
        // Gn 1, 2 et une vide, dans le désordre.
        LigneVerset ligne = Lecture.ligne(cc, 0, Arrays.asList(
                new Occurrence(gn11 + 38, gn12 + 8),
                new Occurrence(gn11 + 34, gn11 + 37),
                new Occurrence(gn11 + 27, gn11 + 31),
                new Occurrence(gn11 + 32, gn11 + 34),
                new Occurrence(gn11 + 5, gn11 + 5)));
        // Fragments come back in text order with the empty one dropped; touching zones merge into
        // "et la", and the zone overflowing into Gn 1, 2 is cut at the verse's end.
        assertEquals(Arrays.asList("ciel", "et la", "terre."), ligne.marques());
        assertEquals("Gn 1, 1", ligne.libelle);
        // The reference is written as book trigram, chapter, "v", then verse.
        assertEquals("GEN1v1", ligne.reference);

        List<LigneVerset> groupe = Lecture.afficherGroupe(cc, Arrays.asList(
                new Occurrence(gn11 + 27, gn11 + 31), new Occurrence(gn12 + 3, gn12 + 8)));
        // afficherGroupe gives one line per verse hit, each carrying only its own fragments.
        assertEquals(2, groupe.size());
        assertEquals(Arrays.asList("ciel"), groupe.get(0).marques());
        assertEquals(Arrays.asList("terre"), groupe.get(1).marques());
    }

    @Test
    public void chapitresVoisinsEtBornes() {
        // Book index 3 has only chapters 1 and 13 in the sample.
        assertEquals(Arrays.asList(1, 13), Chapitres.chapitresDuLivre(cc, 3));
        // Neighbours come back as {book index, chapter} and cross book boundaries in both
        // directions.
        assertArrayEquals(new int[] {1, 1}, Chapitres.chapitreAdjacent(cc, 0, 3, true));
        assertArrayEquals(new int[] {3, 13}, Chapitres.chapitreAdjacent(cc, 3, 1, true));
        assertArrayEquals(new int[] {0, 3}, Chapitres.chapitreAdjacent(cc, 1, 1, false));
        // Null beyond either end of the corpus, and for a chapter the book lacks.
        assertNull(Chapitres.chapitreAdjacent(cc, 3, 13, true));
        assertNull(Chapitres.chapitreAdjacent(cc, 0, 1, false));
        assertNull(Chapitres.chapitreAdjacent(cc, 0, 9, true));
        // -1 when the chapter is absent from the book.
        assertEquals(-1, Chapitres.indiceDebutChapitre(cc, 1, 2));
        // The last chapter ends at the text length; any other chapter ends where the next
        // chapter's first verse starts.
        assertEquals(texte.length(), Chapitres.indiceFinChapitre(cc, 3, 13));
        assertEquals(debut(13), Chapitres.indiceFinChapitre(cc, 0, 3));
    }
}
