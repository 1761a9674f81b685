/*
 * Immutable row model for the results list. Each of the four static factories fixes the type and
 * fills only the fields that type uses: text and count rows carry a message, spacing rows carry
 * nothing, and only verse rows carry a LigneVerset plus the actif and cliquable flags.
 * ResultatsAdapter reads type to choose the layout and the styling.
 */
package fr.lanretor.rechbible.adapters;

import fr.lanretor.rechbible.moteur.affichage.LigneVerset;

/** Une ligne de l'écran résultats : texte, verset, séparateur blanc ou compte rendu. */
public final class LigneAffichee {
    /**
     * These values are passed straight through as RecyclerView view types. Only TYPE_ESPACEMENT
     * gets its own layout.
     */
    public static final int TYPE_TEXTE = 0;
    public static final int TYPE_VERSET = 1;
    public static final int TYPE_ESPACEMENT = 2;
    public static final int TYPE_COMPTE = 3;

    public final int type;
    public final String texte;
    public final LigneVerset verset;
    /**
     * When true, the adapter paints the verse row's background light grey.
     */
    public final boolean actif;
    public final boolean cliquable;

    private LigneAffichee(int type, String texte, LigneVerset verset, boolean actif, boolean cliquable) {
        this.type = type;
        this.texte = texte;
        this.verset = verset;
        this.actif = actif;
        this.cliquable = cliquable;
    }

    public static LigneAffichee texte(String message) {
        return new LigneAffichee(TYPE_TEXTE, message, null, false, false);
    }

    public static LigneAffichee espacement() {
        return new LigneAffichee(TYPE_ESPACEMENT, null, null, false, false);
    }

    public static LigneAffichee compte(String message) {
        return new LigneAffichee(TYPE_COMPTE, message, null, false, false);
    }

    public static LigneAffichee verset(LigneVerset v, boolean actif, boolean cliquable) {
        return new LigneAffichee(TYPE_VERSET, null, v, actif, cliquable);
    }
}
