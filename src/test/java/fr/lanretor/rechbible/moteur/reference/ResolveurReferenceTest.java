/*
 * Checks how textual references and book names resolve against the sample corpus. refs passes a
 * keyword to ResolveurReference.resoudre and turns each returned verse index into a technical
 * reference. The list keeps the resolver's order and repeats. The second test drives
 * ResolutionLivres directly with the corpus catalogue and with one parsed from CSV text.
 */
package fr.lanretor.rechbible.moteur.reference;

import static org.junit.Assert.assertEquals;

import fr.lanretor.rechbible.moteur.CorpusCharge;
import fr.lanretor.rechbible.moteur.Exemple;
import fr.lanretor.rechbible.moteur.affichage.Libelles;
import fr.lanretor.rechbible.moteur.livres.CatalogueLivres;
import fr.lanretor.rechbible.moteur.livres.Livre;
import fr.lanretor.rechbible.moteur.livres.ResolutionLivres;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ResolveurReferenceTest {

    private final CorpusCharge cc;

    public ResolveurReferenceTest() throws Exception {
        cc = Exemple.charger();
    }

    private List<String> refs(String motClef) {
        List<String> out = new ArrayList<>();
        for (int vi : ResolveurReference.resoudre(cc, motClef)) {
            out.add(Libelles.referenceTechnique(cc, vi));
        }
        return out;
    }

    @Test(timeout = 10000)
    public void formesDeReference() {
        assertEquals(Arrays.asList("GEN2v1", "GEN2v2", "GEN2v3", "GEN2v4"), refs("=Gn2"));
        // Worked case: 5-3 is walked upward as 3, 4, 5. The empty item between commas is skipped.
        // Verse 9 is absent from Gn 1 and adds nothing. The second 1 is kept, not deduplicated.
        assertEquals(Arrays.asList("GEN1v3", "GEN1v4", "GEN1v5", "GEN1v1", "GEN1v1"), refs("=Gn1v5-3,1,,9,1"));
        // An end verse far beyond the chapter stops at its last verse, Gn 1, 5.
        assertEquals(Arrays.asList("GEN1v4", "GEN1v5"), refs("=Gn1v4-2147483647"));
        // "a" joins a start and an end across chapters, here Gn 2, 4 through Gn 3, 2.
        assertEquals(Arrays.asList("GEN2v4", "GEN3v1", "GEN3v2"), refs("=Gn2v4a3v2"));
        assertEquals(Arrays.asList("JEA1v1", "JEA1v2", "JEA1v3", "JEA1v4", "JEA2v1"), refs("=Jn1a2v1"));
        assertEquals(Arrays.asList("1CO13v4"), refs("=1co13v4"));
        for (String vide : new String[] {"Gn1", "=G", "=Gn", "=Gnx", "=Gn1v", "=Gn2a2", "=Gn3a2",
                "=Gn1v9a2", "=Gn+1", "=Xyz1", "=Abd3", "=Gn99999999999"}) {
            // The form itself is the assertion message. Each one must resolve to an empty list.
            assertEquals(vide, Arrays.asList(), refs(vide));
        }
    }

    @Test
    public void livreParCodeAliasOuLibelleLongSansAccentNiCasse() {
        List<Livre> livres = cc.catalogueLivres.livres();
        for (String code : new String[] {"GEN", "gen", "Ge", "GENESE", "genèse"}) {
            // Code, alias and long label all resolve to book 0, ignoring case and accents.
            assertEquals(code, 0, ResolutionLivres.idLivreParReference(cc.corpus, livres, cc.accents, code));
        }
        assertEquals(3, ResolutionLivres.idLivreParReference(cc.corpus, livres, cc.accents, "1cor"));
        // A space inside the name stops it from matching.
        assertEquals(-1, ResolutionLivres.idLivreParReference(cc.corpus, livres, cc.accents, "1 Co"));
        // Hors du catalogue : le trigramme du corpus ; un livre du catalogue absent du corpus : rien.
        CatalogueLivres autre = CatalogueLivres.analyser("\uFEFFcode;court;long\r\n"
                + "\"EXO\";\"Ex\";\"Exode\";\" Ex , Exod\"\nGE;G;Genre\nABD;;Abdias\n");
        // Of the three rows after the BOM and header, only the EXO row becomes a book. Its alias
        // field is split on commas and trimmed.
        assertEquals(1, autre.livres().size());
        assertEquals(Arrays.asList("Ex", "Exod"), autre.livres().get(0).alias);
        // EXO is in this catalogue but not in the corpus, so it resolves to -1.
        assertEquals(-1, ResolutionLivres.idLivreParReference(cc.corpus, autre.livres(), cc.accents, "exod"));
        assertEquals(2, ResolutionLivres.idLivreParReference(cc.corpus, autre.livres(), cc.accents, "jea"));
        // An unknown code comes back as both labels.
        assertEquals(Arrays.asList("XYZ", "XYZ"), Arrays.asList(autre.libelles("XYZ")));
    }
}
