package fr.lanretor.rechbible.moteur.livres;

import fr.lanretor.rechbible.moteur.Corpus;
import fr.lanretor.rechbible.moteur.normalisation.TableAccents;

import java.util.List;

/**
 * Résolution du texte qui désigne un livre dans une référence :
 *
 * <ol>
 *   <li>recherche dans les livres du catalogue par trigramme, libellé long
 *       ou alias : {@link #idLivreParReference} ;</li>
 *   <li>à défaut, trigramme exact du corpus :
 *       {@link #idLivre(Corpus, TableAccents, String)}.</li>
 * </ol>
 *
 * Les accents et la casse sont toujours ignorés ({@link TableAccents#foldRef}).
 */
public final class ResolutionLivres {

    private ResolutionLivres() {
    }

    /** Résolution stricte par trigramme ; -1 si aucun livre du corpus ne correspond. */
    public static int idLivre(Corpus corpus, TableAccents accents, String code) {
        // The result is a position in corpus.trigrammesLivres. Both sides are folded, so "GEN" and
        // "gen" match.
        String cible = accents.foldRef(code);
        for (int i = 0; i < corpus.trigrammesLivres.size(); i++) {
            if (accents.foldRef(corpus.trigrammesLivres.get(i)).equals(cible)) {
                return i;
            }
        }
        return -1;
    }

    /** Résolution tolérante d'un livre désigné dans une référence. */
    public static int idLivreParReference(Corpus corpus, List<Livre> livres, TableAccents accents, String code) {
        String codeF = accents.foldRef(code);
        for (Livre l : livres) {
            // Catalogue order decides, and the first book whose trigram, long label or alias
            // matches wins. The short label is never compared.
            boolean correspond = accents.foldRef(l.trigramme).equals(codeF)
                    || accents.foldRef(l.libelleLong).equals(codeF);
            if (!correspond) {
                for (String a : l.alias) {
                    if (accents.foldRef(a).equals(codeF)) {
                        correspond = true;
                        break;
                    }
                }
            }
            if (correspond) {
                // A catalogue match returns the corpus lookup for its trigram, even if that is -1.
                // The raw code is then not tried.
                return idLivre(corpus, accents, l.trigramme);
            }
        }
        // Ni trigramme, ni libellé, ni alias du catalogue : essai direct sur le corpus.
        return idLivre(corpus, accents, code);
    }
}
