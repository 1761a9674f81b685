package fr.lanretor.rechbible.moteur.recherche;

import java.util.ArrayList;
import java.util.List;

// Découpe la chaîne des mots-clés saisis en tokens
//   - séparés par espaces
//   - une phrase = "deux mots" entre guillemets doubles
//   - un mot (ou une phrase) peut être précédé d'un trait d'union (-) qui
//     indique un mot-clé EXCLU
//   - le guillemet ouvrant est CONSERVÉ dans le token final ; le moteur
//     l'enlève plus tard.
public final class Tokenisation {

    private Tokenisation() {}

    /**
     * Example: -"le   roi"  Dieu gives -"le roi and Dieu. Space runs inside the quotes collapse to
     * one, leading and trailing spaces go, and the closing quote is not kept.
     */
    public static List<String> tokeniserMotsClefs(String s) {
        final char GUILLEMET = '"';
        final char[] chars = s.toCharArray();
        final int n = chars.length;

        int i = 0;
        List<String> tokens = new ArrayList<>();

        while (i < n) {
            while (i < n && Character.isWhitespace(chars[i])) i++;
            if (i >= n) break;
            StringBuilder token = new StringBuilder();

            // - marks exclusion only at the very start of a token; anywhere else it is an ordinary
            // character.
            if (chars[i] == '-') { token.append('-'); i += 1; }

            if (i < n && chars[i] == GUILLEMET) {
                token.append(GUILLEMET); i += 1;
                StringBuilder phrase = new StringBuilder();
                boolean dernierEtaitEspace = false;
                // A missing closing quote runs the phrase to the end of the input.
                while (i < n && chars[i] != GUILLEMET) {
                    if (Character.isWhitespace(chars[i])) {
                        if (!dernierEtaitEspace && phrase.length() > 0) phrase.append(' ');
                        dernierEtaitEspace = true;
                        i += 1;
                    } else {
                        phrase.append(chars[i]);
                        dernierEtaitEspace = false;
                        i += 1;
                    }
                }
                // Text right after the closing quote starts a new token, even with no space
                // between.
                if (i < n && chars[i] == GUILLEMET) i += 1;
                // Retire les espaces de fin
                while (phrase.length() > 0 && phrase.charAt(phrase.length() - 1) == ' ') {
                    phrase.deleteCharAt(phrase.length() - 1);
                }
                token.append(phrase);
            } else {
                // A quote inside an unquoted word stays part of that word.
                while (i < n && !Character.isWhitespace(chars[i])) {
                    token.append(chars[i]);
                    i += 1;
                }
            }

            String t = token.toString();
            // A lone - is dropped. A lone quote is kept as a token, and the engine skips it later
            // as empty.
            if (!t.equals("-") && !t.isEmpty()) tokens.add(t);
        }

        return tokens;
    }
}
