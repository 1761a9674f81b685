package fr.lanretor.rechbible.moteur.normalisation;

import java.util.ArrayList;
import java.util.List;

/**
 * Normalisation caractère par caractère d'un texte, chaque caractère étant
 * traité isolément.
 *
 * <p>La normalisation produit, pour chaque caractère du texte normalisé, un
 * pointeur dans le texte original, ce qui permet de retrouver les positions
 * d'origine des occurrences.
 *
 * <p>Traitements appliqués :
 * <ul>
 *   <li>apostrophe courbe U+2019 → apostrophe droite U+0027,</li>
 *   <li>ponctuation et blancs → un seul espace, si la ponctuation n'est pas respectée,</li>
 *   <li>accentué → forme pliée par la {@link TableAccents}, si l'accent n'est pas respecté,</li>
 *   <li>passage en minuscules, si la casse n'est pas respectée.</li>
 * </ul>
 */
public final class Normalisateur {

    /** U+2019, apostrophe courbe. */
    private static final char APOSTROPHE_COURBE = '\u2019';

    private Normalisateur() {
    }

    /** Vrai pour un caractère qui n'est ni lettre, ni chiffre, ni blanc. */
    public static boolean estPonctuation(char c) {
        // Any character that is neither a letter, a digit nor whitespace counts, including symbols
        // and control characters.
        return !Character.isLetterOrDigit(c) && !Character.isWhitespace(c);
    }

    /**
     * Résultat : le texte normalisé et, parallèlement, pour chaque caractère,
     * l'indice de la position dans le texte original. Les tableaux ont la même
     * longueur.
     */
    public static final class Normalisation {
        public final char[] normalise;
        public final int[] indexOriginal;

        Normalisation(char[] normalise, int[] indexOriginal) {
            this.normalise = normalise;
            this.indexOriginal = indexOriginal;
        }
    }

    /**
     * Normalise le sous-texte {@code texte[start, end)}.
     *
     * @param casse  vrai → casse conservée ; faux → abaisse la casse
     * @param accent vrai → accents conservés ; faux → plie les accents par la table
     * @param ponct  vrai → ponctuation conservée ; faux → ponctuation et blancs → un espace
     */
    public static Normalisation normaliser(String texte, int start, int end,
                                           boolean casse, boolean accent,
                                           boolean ponct, TableAccents accents) {
        // The capacity is only a hint. Folding can produce more characters than the input has.
        StringBuilder out = new StringBuilder(Math.max(0, end - start));
        List<Integer> idx = new ArrayList<>(Math.max(0, end - start));
        for (int i = start; i < end; i++) {
            char c = texte.charAt(i);
            // The curly apostrophe becomes a straight one before any test, so both are handled the
            // same way afterwards.
            if (c == APOSTROPHE_COURBE) {
                c = '\'';
            }
            // A run of punctuation or blanks becomes one space that points to the first character
            // of the run. For example, "a, b" gives "a b" with positions [0, 1, 3]. A leading run
            // also yields a space, because nothing is trimmed.
            if (!ponct && (estPonctuation(c) || Character.isWhitespace(c))) {
                // Ignorée : un espace unique remplace une suite de ponctuation/blancs.
                if (out.length() == 0 || out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                    idx.add(i);
                }
            } else {
                if (!accent) {
                    // A fold can expand one character into several. Each one gets the same
                    // original position, so indexOriginal can repeat values while keeping the same
                    // length as normalise.
                    String plie = accents.plier(c);
                    for (int k = 0; k < plie.length(); k++) {
                        char tc = plie.charAt(k);
                        if (!casse) {
                            // Lowercasing comes after folding, so an uppercase fold result is
                            // lowered too.
                            tc = Character.toLowerCase(tc);
                        }
                        out.append(tc);
                        idx.add(i);
                    }
                } else {
                    if (!casse) {
                        c = Character.toLowerCase(c);
                    }
                    out.append(c);
                    idx.add(i);
                }
            }
        }
        int[] indexOriginal = new int[idx.size()];
        for (int i = 0; i < indexOriginal.length; i++) {
            indexOriginal[i] = idx.get(i);
        }
        return new Normalisation(out.toString().toCharArray(), indexOriginal);
    }

    /** Normalise un mot-clé seul et ne renvoie que le texte normalisé, sans les pointeurs. */
    public static char[] normaliserMotCle(String motClef,
                                          boolean casse, boolean accent,
                                          boolean ponct, TableAccents accents) {
        // Pass the same flags used on the searched text so the keyword and text forms stay
        // comparable.
        return normaliser(motClef, 0, motClef.length(), casse, accent, ponct, accents).normalise;
    }

    /** Une frontière de mot : blanc ou ponctuation. */
    private static boolean estFrontiere(char c) {
        if (c == APOSTROPHE_COURBE) {
            c = '\'';
        }
        return Character.isWhitespace(c) || estPonctuation(c);
    }

    /** Vrai si le caractère précédant {@code pos} est une frontière (ou si {@code pos} est au début). */
    public static boolean frontiereAvant(String texte, int pos) {
        // Position 0 or less counts as a boundary, so a match at the start of the text is
        // accepted.
        return pos <= 0 || estFrontiere(texte.charAt(pos - 1));
    }

    /** Vrai si le caractère en {@code pos} est une frontière (ou la fin). */
    public static boolean frontiereA(String texte, int pos) {
        // Positions at or past the end count as a boundary.
        return pos >= texte.length() || estFrontiere(texte.charAt(pos));
    }
}
