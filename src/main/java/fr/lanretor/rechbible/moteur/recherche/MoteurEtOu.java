/*
 * Answers a keyword query against the corpus and returns groups of occurrences, as offsets in the
 * original text. In reference mode, each "=" keyword is resolved to verses and each verse becomes
 * a zero-length group. Otherwise the keywords and the search range are normalized, each keyword's
 * occurrences are collected through RechercheMotCle.chercher, and they are assembled per window of
 * nbPlage verses: AND mode places every positive keyword without overlap (or in the given order),
 * OR mode keeps each occurrence alone, and excluded keywords veto a window. The binary-search
 * helpers require each occurrence list to be sorted by increasing start. A single static cache
 * entry, shared by all callers, keeps the last range normalization.
 */
package fr.lanretor.rechbible.moteur.recherche;

import fr.lanretor.rechbible.moteur.Corpus;
import fr.lanretor.rechbible.moteur.CorpusCharge;
import fr.lanretor.rechbible.moteur.normalisation.Normalisateur;
import fr.lanretor.rechbible.moteur.reference.ResolveurReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Recherche ET/OU sur le thread appelant.
// Une entrée de cache "dernière normalisation" : si la recherche est appelée avec
// le même texte, le même intervalle et les mêmes drapeaux, on réutilise le texte
// normalisé + l'index original au lieu de tout recalculer.
public final class MoteurEtOu {

    private MoteurEtOu() {}

    // Cache : (texte, deb, fin, casse, accent, ponct) -> normalisation associée.
    private static volatile EntreeCache cache = null;

    /**
     * Returns the cached normalization on a hit. On a miss, it normalizes and replaces the single
     * entry, so alternating between two ranges or flag sets recomputes every time.
     */
    private static Normalisateur.Normalisation normalisationEnCache(
            CorpusCharge cc, String texte, int deb, int fin,
            boolean casse, boolean accent, boolean ponct) {
        // The field is read once into a local, so the check and the returned value come from the
        // same entry even if another call replaces the cache in between.
        EntreeCache c = cache;
        if (c != null && c.correspond(texte, deb, fin, casse, accent, ponct)) {
            return c.normalisation;
        }
        Normalisateur.Normalisation norm =
                Normalisateur.normaliser(texte, deb, fin, casse, accent, ponct, cc.accents);
        cache = new EntreeCache(texte, deb, fin, casse, accent, ponct, norm);
        return norm;
    }

    /**
     * Outside reference mode, the result is sorted by the start of each group's first occurrence,
     * keeps one group per start, and is cut to nbRes. Reference mode returns earlier without
     * sorting or limiting.
     */
    public static List<List<RechercheMotCle.Occurrence>> rechercher(
            CorpusCharge cc, RechInput input) {
        Corpus corpus = cc.corpus;
        String texte = corpus.texte;
        int n = texte.length();

        // Bounds outside the text are clamped and reversed bounds are swapped, so (deb, fin) =
        // (500, 20) on a 100-char text becomes [20, 100].
        int deb = clamp(input.debRech != null ? input.debRech : 0, 0, n);
        int fin = clamp(input.finRech != null ? input.finRech : n, 0, n);
        if (deb > fin) { int tmp = deb; deb = fin; fin = tmp; }

        List<List<RechercheMotCle.Occurrence>> resultats = new ArrayList<>();

        // Only the first keyword decides the mode. Later keywords without "=" get one prepended,
        // so "=Mt 1" followed by "Lc 2" resolves both.
        boolean modeReference = !input.motsClefs.isEmpty()
                && input.motsClefs.get(0).startsWith("=");

        if (modeReference) {
            // Les mots-clés introduisent des références (=Mt 1, 1-2) ; on ne filtre pas par
            // intervalle de sélection. On crée un groupe d'occurrences (une seule, de longueur 0)
            // par verset adressé.
            for (String kw : input.motsClefs) {
                String refStr = kw.startsWith("=") ? kw : ("=" + kw);
                for (int vi : ResolveurReference.resoudre(cc, refStr)) {
                    // Start and end are the same offset, so the group marks the verse start
                    // without covering any text.
                    int debutVerset = corpus.metaVersets.get(vi).debutCaractere;
                    List<RechercheMotCle.Occurrence> groupe = new ArrayList<>(1);
                    groupe.add(new RechercheMotCle.Occurrence(debutVerset, debutVerset));
                    resultats.add(groupe);
                }
            }
        } else {
        List<String> motsPositifs = new ArrayList<>();
        List<String> motsEvites = new ArrayList<>();
        // Records the typed order of positive and excluded keywords, each element pointing into
        // its own list. Only the ordered search reads it.
        List<Elem> sequence = new ArrayList<>();
        for (String kw : input.motsClefs) {
            boolean evite = kw.startsWith("-");
            String contenu = evite ? kw.substring(1) : kw;
            if (contenu.startsWith("\"")) contenu = contenu.substring(1);  // enlever le guillemet ouvrant
            // A lone "-" or a lone quote leaves nothing to search and is dropped without taking an
            // index.
            if (contenu.isEmpty()) continue;
            if (evite) {
                sequence.add(new Elem(true, motsEvites.size()));
                motsEvites.add(contenu);
            } else {
                sequence.add(new Elem(false, motsPositifs.size()));
                motsPositifs.add(contenu);
            }
        }

        // A query with only excluded keywords, or an empty range, yields no group at all.
        if (!motsPositifs.isEmpty() && fin > deb) {
            List<char[]> normPositifs = new ArrayList<>(motsPositifs.size());
            for (String k : motsPositifs) {
                normPositifs.add(Normalisateur.normaliserMotCle(
                        k, input.casse, input.accent, input.ponct, cc.accents));
            }
            List<char[]> normEvites = new ArrayList<>(motsEvites.size());
            for (String k : motsEvites) {
                normEvites.add(Normalisateur.normaliserMotCle(
                        k, input.casse, input.accent, input.ponct, cc.accents));
            }
            // The whole [deb, fin[ range is normalized once, and every keyword is searched in that
            // same normalization.
            Normalisateur.Normalisation norm = normalisationEnCache(
                    cc, texte, deb, fin, input.casse, input.accent, input.ponct);

            List<List<RechercheMotCle.Occurrence>> parMotPositif =
                    new ArrayList<>(normPositifs.size());
            for (char[] mc : normPositifs) {
                parMotPositif.add(RechercheMotCle.chercher(
                        texte, norm, mc, input.debut, input.fin));
            }
            List<List<RechercheMotCle.Occurrence>> parMotEvite =
                    new ArrayList<>(normEvites.size());
            for (char[] mc : normEvites) {
                parMotEvite.add(RechercheMotCle.chercher(
                        texte, norm, mc, input.debut, input.fin));
            }

            // Zero or negative nbPlage still gives windows one verse wide.
            int nbPlage = Math.max(1, input.nbPlage);

            if (!input.ou) {
                // FENÊTRES GLISSANTES.
                int vDebut = corpus.indiceVersetContenant(deb);
                for (int wi = vDebut; wi < corpus.metaVersets.size(); wi++) {
                    int wstart = corpus.metaVersets.get(wi).debutCaractere;
                    if (wstart >= fin) break;
                    // The window ends at the start of the verse nbPlage further on, or at the end
                    // of the text past the last verse. For example, with 10 verses, nbPlage 3 and
                    // wi 8, wendVerse is 10, so wend = n.
                    int wendVerse = Math.min(wi + nbPlage, corpus.metaVersets.size());
                    int wend = (wendVerse < corpus.metaVersets.size())
                            ? corpus.metaVersets.get(wendVerse).debutCaractere : n;
                    List<RechercheMotCle.Occurrence> picks;
                    if (input.ordre) {
                        picks = new ArrayList<>(motsPositifs.size());
                        if (!affecterOrdre(sequence, wstart, wend, parMotPositif, parMotEvite, picks)) {
                            picks = null;
                        }
                    } else if (auMoinsUnEviteDansFenetre(parMotEvite, wstart, wend)) {
                        picks = null;
                    } else {
                        picks = affecterSansChevauchement(parMotPositif, wstart, wend);
                    }
                    if (picks != null) resultats.add(picks);
                }
            } else {
                // FENÊTRES À PARTIR DU VERSET DE CHAQUE OCCURRENCE.
                for (List<RechercheMotCle.Occurrence> occs : parMotPositif) {
                    for (RechercheMotCle.Occurrence o : occs) {
                        // Each window is anchored on the verse containing the occurrence itself,
                        // not on the sliding windows of AND mode.
                        int[] fenetre = fenetrePourPosition(corpus, o.debut, nbPlage, n);
                        int wstart = fenetre[0];
                        int wend = fenetre[1];
                        // With nbPlage 1, an occurrence that runs into the next verse exceeds wend
                        // and is dropped.
                        if (o.fin > wend) continue;
                        if (auMoinsUnEviteDansFenetre(parMotEvite, wstart, wend)) continue;
                        List<RechercheMotCle.Occurrence> groupe = new ArrayList<>(1);
                        groupe.add(o);
                        resultats.add(groupe);
                    }
                }
            }
        }
        }

        if (modeReference) {
            // Un verset n'apparaît qu'une fois, même si plusieurs références s'y rapportent.
            List<List<RechercheMotCle.Occurrence>> sansDoublon = new ArrayList<>();
            Set<Integer> dejaVus = new HashSet<>();
            for (List<RechercheMotCle.Occurrence> g : resultats) {
                // Zero-length groups are compared by verse start, so the first reference reaching
                // a verse wins and the resolution order is kept.
                if (dejaVus.add(g.get(0).debut)) sansDoublon.add(g);
            }
            return sansDoublon;
        }

        // The comparator looks only at element 0. For unordered AND mode, that is the first
        // positive keyword's pick, not necessarily the earliest occurrence in the group.
        Collections.sort(resultats, new Comparator<List<RechercheMotCle.Occurrence>>() {
            @Override
            public int compare(List<RechercheMotCle.Occurrence> a, List<RechercheMotCle.Occurrence> b) {
                return Integer.compare(a.get(0).debut, b.get(0).debut);
            }
        });
        // Sorting is stable and equal starts are adjacent after it, so only the first group for
        // each start survives. For example, two OR keywords matching at the same offset give one
        // group.
        List<List<RechercheMotCle.Occurrence>> dedupliques = new ArrayList<>();
        int dernierDebut = -1;
        boolean premier = true;
        for (List<RechercheMotCle.Occurrence> g : resultats) {
            int d = g.get(0).debut;
            if (premier || d != dernierDebut) {
                dedupliques.add(g);
                dernierDebut = d;
                premier = false;
            }
        }
        // A negative nbRes counts as zero and returns an empty list.
        int limite = Math.max(0, input.nbRes);
        if (dedupliques.size() > limite) {
            return new ArrayList<>(dedupliques.subList(0, limite));
        }
        return dedupliques;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(v, hi));
    }

    /**
     * Returns {start, end[} of the nbPlage verses that begin with the verse containing pos, using
     * the same end rule as the sliding windows.
     */
    private static int[] fenetrePourPosition(Corpus corpus, int pos, int nbPlage, int longueurTexte) {
        int vi = corpus.indiceVersetContenant(pos);
        int wstart = corpus.metaVersets.get(vi).debutCaractere;
        int wendVerse = Math.min(vi + nbPlage, corpus.metaVersets.size());
        int wend = (wendVerse < corpus.metaVersets.size())
                ? corpus.metaVersets.get(wendVerse).debutCaractere : longueurTexte;
        return new int[]{wstart, wend};
    }

    private static boolean auMoinsUnEviteDansFenetre(
            List<List<RechercheMotCle.Occurrence>> parMotEvite, int wstart, int wend) {
        for (List<RechercheMotCle.Occurrence> m : parMotEvite) {
            if (premiereOccurrenceEntierementDans(m, wstart, wend) != null) return true;
        }
        return false;
    }

    /**
     * Scans from the first occurrence starting at or after from, and stops once a start reaches
     * wend. An occurrence that starts inside but ends past wend is skipped, not accepted.
     */
    private static RechercheMotCle.Occurrence premiereOccurrenceEntierementDans(
            List<RechercheMotCle.Occurrence> matches, int from, int wend) {
        int pos = premierIndexDepuis(matches, from);
        while (pos < matches.size()) {
            RechercheMotCle.Occurrence o = matches.get(pos);
            if (o.debut >= wend) break;
            if (o.fin <= wend) return o;
            pos++;
        }
        return null;
    }

    /**
     * Unlike the previous helper, starting before wend is enough, even if the occurrence ends past
     * it.
     */
    private static RechercheMotCle.Occurrence premiereOccurrenceCommencantDans(
            List<RechercheMotCle.Occurrence> matches, int from, int wend) {
        int pos = premierIndexDepuis(matches, from);
        if (pos < matches.size()) {
            RechercheMotCle.Occurrence o = matches.get(pos);
            if (o.debut < wend) return o;
        }
        return null;
    }

    /**
     * Lower-bound binary search: returns the first index whose start is at least x, or the size if
     * none. For starts [3, 10, 10, 20] and x = 10, it returns 1.
     */
    private static int premierIndexDepuis(List<RechercheMotCle.Occurrence> matches, int x) {
        int lo = 0, hi = matches.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (matches.get(mid).debut < x) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /**
     * Returns one occurrence per positive keyword, in keyword order, or null when no pairwise
     * non-overlapping choice fits in the window.
     */
    private static List<RechercheMotCle.Occurrence> affecterSansChevauchement(
            List<List<RechercheMotCle.Occurrence>> parMot, int wstart, int wend) {
        List<RechercheMotCle.Occurrence> pris = new ArrayList<>(parMot.size());
        return recurseSansChevauchement(parMot, 0, wstart, wend, pris) ? pris : null;
    }

    /**
     * Backtracking search: for keyword idx, each occurrence inside the window that overlaps no
     * earlier pick is tried in turn, and the rest is solved recursively.
     */
    private static boolean recurseSansChevauchement(
            List<List<RechercheMotCle.Occurrence>> parMot, int idx,
            int wstart, int wend,
            List<RechercheMotCle.Occurrence> pris) {
        if (idx == parMot.size()) return true;
        List<RechercheMotCle.Occurrence> matches = parMot.get(idx);
        int pos = premierIndexDepuis(matches, wstart);
        while (pos < matches.size()) {
            RechercheMotCle.Occurrence m = matches.get(pos);
            if (m.debut >= wend) break;
            boolean chevauche = false;
            for (RechercheMotCle.Occurrence p : pris) {
                // Half-open intervals overlap exactly when each starts before the other ends. This
                // means the same keyword typed twice needs two distinct occurrences.
                if (m.debut < p.fin && p.debut < m.fin) { chevauche = true; break; }
            }
            if (m.fin <= wend && !chevauche) {
                pris.add(m);
                if (recurseSansChevauchement(parMot, idx + 1, wstart, wend, pris)) return true;
                // The pick is undone before the next candidate, so pris holds exactly the choices
                // along the current path.
                pris.remove(pris.size() - 1);
            }
            pos++;
        }
        return false;
    }

    private static boolean affecterOrdre(
            List<Elem> sequence, int cursor, int wend,
            List<List<RechercheMotCle.Occurrence>> parMotPositif,
            List<List<RechercheMotCle.Occurrence>> parMotEvite,
            List<RechercheMotCle.Occurrence> picks) {
        List<Integer> positifs = new ArrayList<>();
        List<List<Integer>> evitesAvant = new ArrayList<>();
        List<Integer> enAttente = new ArrayList<>();
        // Attaches each excluded keyword to the next positive one and leaves the trailing ones in
        // enAttente. For example, "a -b c -d" gives positifs [a, c], evitesAvant [[], [b]], queue
        // [d].
        for (Elem e : sequence) {
            if (e.evite) {
                enAttente.add(e.indice);
            } else {
                positifs.add(e.indice);
                evitesAvant.add(new ArrayList<>(enAttente));
                enAttente.clear();
            }
        }
        return recurseOrdre(positifs, evitesAvant, enAttente, 0, cursor, wend,
                parMotPositif, parMotEvite, picks);
    }

    /**
     * Picks, for positive k, an occurrence starting at or after cursor, where cursor is the
     * previous pick's end or the window start. The picks are therefore in order and never overlap.
     */
    private static boolean recurseOrdre(
            List<Integer> positifs, List<List<Integer>> evitesAvant, List<Integer> queue,
            int k, int cursor, int wend,
            List<List<RechercheMotCle.Occurrence>> parMotPositif,
            List<List<RechercheMotCle.Occurrence>> parMotEvite,
            List<RechercheMotCle.Occurrence> picks) {
        // After the last positive keyword, the trailing excluded keywords must not start anywhere
        // in [cursor, wend[.
        if (k >= positifs.size()) {
            for (int j : queue) {
                if (premiereOccurrenceCommencantDans(parMotEvite.get(j), cursor, wend) != null) {
                    return false;
                }
            }
            return true;
        }
        int i = positifs.get(k);
        List<Integer> evites = evitesAvant.get(k);
        List<RechercheMotCle.Occurrence> matches = parMotPositif.get(i);
        int pos = premierIndexDepuis(matches, cursor);
        while (pos < matches.size()) {
            RechercheMotCle.Occurrence m = matches.get(pos);
            if (m.debut >= wend) break;
            // An occurrence crossing the window end is skipped, but a later one may still fit.
            if (m.fin > wend) { pos++; continue; }

            boolean ok = true;
            for (int j : evites) {
                if (premiereOccurrenceCommencantDans(parMotEvite.get(j), cursor, m.debut) != null) {
                    ok = false; break;
                }
            }
            // Failing here abandons every remaining candidate. Later candidates start no earlier,
            // so the gap [cursor, m.debut[ only grows and would still contain the same excluded
            // occurrence.
            if (!ok) return false;

            picks.add(m);
            if (recurseOrdre(positifs, evitesAvant, queue, k + 1, m.fin, wend,
                    parMotPositif, parMotEvite, picks)) {
                return true;
            }
            picks.remove(picks.size() - 1);
            pos++;
        }
        return false;
    }

    /**
     * evite tells which list indice points into: motsEvites when true, motsPositifs otherwise.
     */
    private static final class Elem {
        final boolean evite;
        final int indice;
        Elem(boolean evite, int indice) { this.evite = evite; this.indice = indice; }
    }

    private static final class EntreeCache {
        final String texte;
        final int deb, fin;
        final boolean casse, accent, ponct;
        final Normalisateur.Normalisation normalisation;
        EntreeCache(String texte, int deb, int fin,
                    boolean casse, boolean accent, boolean ponct,
                    Normalisateur.Normalisation normalisation) {
            this.texte = texte; this.deb = deb; this.fin = fin;
            this.casse = casse; this.accent = accent; this.ponct = ponct;
            this.normalisation = normalisation;
        }
        boolean correspond(String texte, int deb, int fin,
                           boolean casse, boolean accent, boolean ponct) {
            // The text is compared by reference, not by content, so a hit needs the same String
            // object as the previous call.
            return this.texte == texte
                    && this.deb == deb && this.fin == fin
                    && this.casse == casse && this.accent == accent && this.ponct == ponct;
        }
    }
}
