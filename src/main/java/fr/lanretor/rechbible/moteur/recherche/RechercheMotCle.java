package fr.lanretor.rechbible.moteur.recherche;

import fr.lanretor.rechbible.moteur.normalisation.Normalisateur;

import java.util.ArrayList;
import java.util.List;

// Recherche exacte NORMALISÉE d'un mot-clé (via String.indexOf).
// Retourne la liste des positions d'occurrence dans le TEXTE ORIGINAL du corpus,
// filtrées par les drapeaux debut/fin :
//   debut = true  -> l'occurrence ne peut commencer qu'aux frontières de mot
//   fin   = true  -> l'occurrence ne peut finir qu'aux frontières de mot
public final class RechercheMotCle {

    private RechercheMotCle() {}

    // Représentation d'une occurrence dans le texte original (intervalle [debut, fin[).
    public static final class Occurrence {
        public final int debut, fin;
        public Occurrence(int debut, int fin) { this.debut = debut; this.fin = fin; }
        @Override public boolean equals(Object o) {
            if (!(o instanceof Occurrence)) return false;
            Occurrence x = (Occurrence) o;
            return debut == x.debut && fin == x.fin;
        }
        @Override public int hashCode() { return debut * 31 + fin; }
        @Override public String toString() { return "[" + debut + "," + fin + "[" ; }
    }

    // Retourne les occurrences de motClef dans la normalisation déjà produite.
    public static List<Occurrence> chercher(
            String texteOriginal,
            Normalisateur.Normalisation normalisation,
            char[] motClefNorm,
            boolean debut,
            boolean fin) {
        // MoteurEtOu binary-searches the returned list by debut.
        List<Occurrence> resultats = new ArrayList<>();
        // An empty keyword, or one with no letter or digit (punctuation only), finds nothing.
        if (motClefNorm.length == 0 || !contientLettreOuChiffre(motClefNorm)) return resultats;

        String normalise = new String(normalisation.normalise);
        String motif = new String(motClefNorm);

        int[] idxMap = normalisation.indexOriginal;
        int from = 0;
        int pos;
        while ((pos = normalise.indexOf(motif, from)) >= 0) {
            int charFinExclu = pos + motif.length();
            // Advancing by one rather than by the motif length keeps overlapping hits: "aa" in
            // "aaa" is found at 0 and at 1.
            from = pos + 1;

            int origDebut = idxMap[pos];
            // The end is one past the original position of the last matched character.
            int origFin = idxMap[charFinExclu - 1] + 1;

            // Word boundaries are tested on the original text, not on the normalized one.
            if (debut && !Normalisateur.frontiereAvant(texteOriginal, origDebut)) continue;
            if (fin && !Normalisateur.frontiereA(texteOriginal, origFin)) continue;

            resultats.add(new Occurrence(origDebut, origFin));
        }
        return resultats;
    }

    private static boolean contientLettreOuChiffre(char[] s) {
        for (char c : s) if (Character.isLetterOrDigit(c)) return true;
        return false;
    }
}
