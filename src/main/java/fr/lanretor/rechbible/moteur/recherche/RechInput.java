package fr.lanretor.rechbible.moteur.recherche;

import java.util.Collections;
import java.util.List;

// Entrée du moteur.
// Les drapeaux :
//   casse    : majuscules/minuscules comptées comme différentes
//   accent   : lettres avec accent distinctes de leur pendant non accentué
//   ponct    : ponctuation significative
//   ordre    : les mots-clés doivent apparaître dans l'ordre donné
//   debut    : le mot-clé doit commencer sur un début de mot
//   fin      : le mot-clé doit finir sur une fin de mot
//   ou       : booléen OU (au lieu du défaut ET)
//   nbPlage  : nombre de versets par fenêtre
//   nbRes    : nombre maximal de résultats renvoyés
//
// Les limites debRech/finRech bornent la recherche dans le texte ; absentes (null),
// elles valent le début et la fin du texte.
public final class RechInput {
    public final List<String> motsClefs;
    public final boolean casse, accent, ponct, ordre;
    public final boolean debut, fin, ou;
    /**
     * The engine uses nbPlage below 1 as 1 and nbRes below 0 as 0.
     */
    public final int nbPlage;
    public final int nbRes;
    /**
     * Both bounds are clamped into the text and swapped if reversed before use.
     */
    public final Integer debRech;
    public final Integer finRech;

    public RechInput(List<String> motsClefs,
                     boolean casse, boolean accent, boolean ponct,
                     boolean ordre, boolean debut, boolean fin, boolean ou,
                     int nbPlage, int nbRes,
                     Integer debRech, Integer finRech) {
        // This is an unmodifiable view: the engine cannot change the list, but later changes to
        // the caller's list still show through.
        this.motsClefs = Collections.unmodifiableList(motsClefs);
        this.casse = casse;
        this.accent = accent;
        this.ponct = ponct;
        this.ordre = ordre;
        this.debut = debut;
        this.fin = fin;
        this.ou = ou;
        this.nbPlage = nbPlage;
        this.nbRes = nbRes;
        this.debRech = debRech;
        this.finRech = finRech;
    }
}
