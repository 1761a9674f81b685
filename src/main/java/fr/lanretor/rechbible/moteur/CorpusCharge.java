package fr.lanretor.rechbible.moteur;

import fr.lanretor.rechbible.moteur.format.VerseMeta;
import fr.lanretor.rechbible.moteur.livres.CatalogueLivres;
import fr.lanretor.rechbible.moteur.normalisation.TableAccents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Un {@link Corpus} complété par des index précalculés (versets identifiés par livre/chapitre/verset),
 * le nombre de caractères et les libellés de livre, tous construits une seule fois au chargement.
 */
public final class CorpusCharge {

    public final Corpus corpus;
    private final Map<Long, Integer> indexVerset;

    /** Nombre de caractères (points de code) du corpus. */
    public final int nCaracteres;
    public final List<String> libelleCourtParLivre;
    public final List<String> libelleLongParLivre;
    /** Parallèle à la liste des livres : vrai si le livre ne comporte qu'un seul chapitre. */
    public final List<Boolean> livreChapitreUnique;

    /** Catalogue des livres. */
    public final CatalogueLivres catalogueLivres;

    /** Table des accents. */
    public final TableAccents accents;

    private CorpusCharge(Corpus corpus, Map<Long, Integer> indexVerset, int nCaracteres,
            List<String> libelleCourtParLivre, List<String> libelleLongParLivre,
            List<Boolean> livreChapitreUnique, CatalogueLivres catalogueLivres, TableAccents accents) {
        this.corpus = corpus;
        this.indexVerset = indexVerset;
        this.nCaracteres = nCaracteres;
        this.libelleCourtParLivre = libelleCourtParLivre;
        this.libelleLongParLivre = libelleLongParLivre;
        this.livreChapitreUnique = livreChapitreUnique;
        this.catalogueLivres = catalogueLivres;
        this.accents = accents;
    }

    /** Construit l'index et les libellés à partir des parties du corpus et du catalogue des livres. */
    public static CorpusCharge construire(Corpus corpus, CatalogueLivres catalogueLivres,
            TableAccents accents) {
        // A capacity of twice the verse count stays under the default 0.75 load factor, so filling
        // the map never rehashes.
        Map<Long, Integer> indexVerset = new HashMap<>(corpus.metaVersets.size() * 2);
        for (int i = 0; i < corpus.metaVersets.size(); i++) {
            VerseMeta m = corpus.metaVersets.get(i);
            // If two verses share the same book, chapter and verse, the later index wins.
            indexVerset.put(cleVerset(m.idLivre, m.chapitre, m.verset), i);
        }
        // Counts code points, so a supplementary character counts once. This can be less than
        // texte.length().
        int nCaracteres = corpus.texte.codePointCount(0, corpus.texte.length());

        List<String> court = new ArrayList<>(corpus.nombreLivres());
        List<String> longLabel = new ArrayList<>(corpus.nombreLivres());
        for (String tri : corpus.trigrammesLivres) {
            // libelles must return at least two entries: short label first, then long label.
            String[] l = catalogueLivres.libelles(tri);
            court.add(l[0]);
            longLabel.add(l[1]);
        }

        // Détermine, pour chaque livre, s'il ne comporte qu'un seul chapitre.
        List<Boolean> chapitreUnique = new ArrayList<>(Collections.nCopies(corpus.nombreLivres(), true));
        // Every idLivre in the metadata must be below nombreLivres(), or these arrays throw.
        int[] premierChapitre = new int[corpus.nombreLivres()];
        Arrays.fill(premierChapitre, -1);
        for (VerseMeta m : corpus.metaVersets) {
            // A book counts as multi-chapter as soon as any verse's chapter differs from its
            // first. A book with no verses stays true.
            if (premierChapitre[m.idLivre] == -1) {
                premierChapitre[m.idLivre] = m.chapitre;
            } else if (premierChapitre[m.idLivre] != m.chapitre) {
                chapitreUnique.set(m.idLivre, false);
            }
        }
        return new CorpusCharge(corpus, indexVerset, nCaracteres, court, longLabel, chapitreUnique,
                catalogueLivres, accents);
    }

    private static long cleVerset(int idLivre, int chapitre, int verset) {
        // Chapter and verse each get 16 bits, so values must lie in 0..65535 to avoid colliding.
        // Book 1, chapter 2, verse 3 gives 0x0000_0001_0002_0003.
        return ((long) idLivre << 32) | ((long) chapitre << 16) | verset;
    }

    /** Index d'un verset à partir de livre/chapitre/verset, ou -1 s'il n'existe pas. */
    public int indiceVerset(int idLivre, int chapitre, int verset) {
        Integer i = indexVerset.get(cleVerset(idLivre, chapitre, verset));
        return i != null ? i : -1;
    }

    public int nombreVersets() {
        return corpus.nombreVersets();
    }
}
