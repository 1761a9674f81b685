package fr.lanretor.rechbible.moteur.livres;

import java.util.Collections;
import java.util.List;

/** Un livre : son trigramme, ses libellés, et les alias sous lesquels il
 *  peut être désigné dans une référence. */
public final class Livre {
    public final String trigramme;
    public final String libelleCourt;
    public final String libelleLong;
    /** Autres formes acceptées pour désigner le livre. */
    public final List<String> alias;

    public Livre(String trigramme, String libelleCourt, String libelleLong, List<String> alias) {
        this.trigramme = trigramme;
        this.libelleCourt = libelleCourt;
        this.libelleLong = libelleLong;
        // This is an unmodifiable view, not a copy. Later changes to the caller's list stay
        // visible through it.
        this.alias = Collections.unmodifiableList(alias);
    }
}
