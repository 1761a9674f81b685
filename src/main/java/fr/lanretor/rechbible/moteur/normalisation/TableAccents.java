package fr.lanretor.rechbible.moteur.normalisation;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Table de pliage des caractères non ASCII vers leur forme sans accent,
 * analysée depuis un texte au format {@code clé;valeur}. Tout caractère
 * absent de la table est conservé tel quel.
 */
public final class TableAccents {

    private final Map<Character, String> table;

    private TableAccents(Map<Character, String> table) {
        this.table = table;
    }

    public static TableAccents analyser(String source) {
        Map<Character, String> table = new LinkedHashMap<>();
        for (String rawLine : source.split("\n", -1)) {
            String line = rawLine.endsWith("\r") ? rawLine.substring(0, rawLine.length() - 1) : rawLine;
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            // The split is at the first ';' only, so a value may contain ';'. A value can be
            // several characters, as in "œ;oe".
            int sep = line.indexOf(';');
            if (sep < 0) {
                continue; // ligne sans séparateur
            }
            String cle = line.substring(0, sep).trim();
            String val = line.substring(sep + 1).trim();
            // The key must be exactly one char after trimming. A character stored as a surrogate
            // pair is two chars and is skipped.
            if (cle.length() != 1) {
                continue;
            }
            char c = cle.charAt(0);
            // ASCII keys and empty values are ignored. If a key repeats, the later entries are
            // ignored.
            if (c < 0x80 || val.isEmpty() || table.containsKey(c)) {
                continue; // ASCII jamais plié ; la première entrée d'un caractère l'emporte
            }
            table.put(c, val);
        }
        return new TableAccents(table);
    }

    /** Forme pliée d'un caractère : non accentuée pour un accentué connu, sinon lui-même. */
    public String plier(char c) {
        // ASCII is returned without a lookup, which matches the table never holding ASCII keys.
        if (c < 0x80) {
            return String.valueOf(c);
        }
        String remplacement = table.get(c);
        return remplacement != null ? remplacement : String.valueOf(c);
    }

    /**
     * Forme de <i>référence</i> d'une chaîne : chaque caractère est plié par
     * {@link #plier}, puis mis en minuscules. Sert à comparer des codes et
     * libellés de livres sans tenir compte des accents ni de la casse.
     */
    public String foldRef(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            // Locale.ROOT keeps lowercasing independent of the device locale, so Turkish dotless-i
            // rules never apply.
            out.append(plier(s.charAt(i)).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }
}
