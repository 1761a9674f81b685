/*
 * Turns a reference string such as "=Gn1v3" into the list of corpus verse indices it names, or an
 * empty list when any part fails to parse or resolve. resoudre strips the leading '=', splits the
 * book code from the rest with extraireCodeLivre and resolves the code to a book id through
 * ResolutionLivres. The rest then takes one of three forms: a chapter range containing 'a'
 * (handled by resoudrePlageDeChapitres and borne), a whole chapter, or a chapter followed by 'v'
 * and a comma list of verses and verse ranges. All numbers go through chiffresAscii, so only plain
 * ASCII digits are accepted.
 */
package fr.lanretor.rechbible.moteur.reference;

import fr.lanretor.rechbible.moteur.Corpus;
import fr.lanretor.rechbible.moteur.CorpusCharge;
import fr.lanretor.rechbible.moteur.format.VerseMeta;
import fr.lanretor.rechbible.moteur.livres.ResolutionLivres;

import java.util.ArrayList;
import java.util.List;

public final class ResolveurReference {

    private ResolveurReference() {
    }

    /** Retourne la liste des candidats pour une reference =CODE, sinon une liste vide. */
    public static List<Integer> resoudre(CorpusCharge cc, String motClef) {
        List<Integer> vide = new ArrayList<>();
        // Empty input or input without a leading '=' gives an empty list rather than null, so
        // callers can always iterate the result.
        if (motClef.isEmpty() || motClef.charAt(0) != '=') {
            return vide;
        }
        String body = motClef.substring(1);
        // For body "1Co13v4" the code is "1Co" and the rest is "13v4"; a body with no digit after
        // its first two characters leaves an empty rest, which later fails chiffresAscii and
        // yields an empty list.
        String[] codeReste = extraireCodeLivre(body);
        if (codeReste == null) {
            return vide;
        }
        int idLivre = ResolutionLivres.idLivreParReference(cc.corpus, cc.catalogueLivres.livres(), cc.accents,
                codeReste[0]);
        if (idLivre < 0) {
            return vide;
        }
        String reste = codeReste[1];

        // 'a' is tested before 'v', so "3v4a5v2" is treated as a chapter range even though it
        // contains 'v'.
        int ap = reste.indexOf('a');
        if (ap >= 0) {
            return resoudrePlageDeChapitres(cc, idLivre, reste.substring(0, ap), reste.substring(ap + 1));
        }

        int vPos = reste.indexOf('v');
        // Without 'v' the whole chapter is collected by a linear scan of metaVersets, so the
        // indices come out in corpus order.
        if (vPos < 0) {
            Integer chap = chiffresAscii(reste);
            if (chap == null) {
                return vide;
            }
            List<Integer> out = new ArrayList<>();
            for (int i = 0; i < cc.corpus.metaVersets.size(); i++) {
                VerseMeta m = cc.corpus.metaVersets.get(i);
                if (m.idLivre == idLivre && m.chapitre == chap) {
                    out.add(i);
                }
            }
            return out;
        }

        Integer chap = chiffresAscii(reste.substring(0, vPos));
        if (chap == null) {
            return vide;
        }
        String liste = reste.substring(vPos + 1);
        List<Integer> out = new ArrayList<>();
        // The -1 limit keeps empty items such as the one in "3,,5", and they are then skipped.
        // Output follows item order and keeps duplicates, so "3,3" adds the same index twice.
        // Items with non-digits and verses missing from the chapter are dropped silently.
        for (String itemBrut : liste.split(",", -1)) {
            String item = itemBrut.trim();
            if (item.isEmpty()) {
                continue;
            }
            int tiret = item.indexOf('-');
            if (tiret >= 0) {
                Integer a = chiffresAscii(item.substring(0, tiret).trim());
                Integer b = chiffresAscii(item.substring(tiret + 1).trim());
                if (a == null || b == null) {
                    continue;
                }
                // Reversed bounds are swapped, so "5-3" yields verses 3 to 5. Verse numbers never
                // exceed 65535 (CorpusCharge), so the upper bound stops there.
                int lo = Math.min(a, b);
                int hi = Math.min(Math.max(a, b), 65535);
                for (int v = lo; v <= hi; v++) {
                    int vi = cc.indiceVerset(idLivre, chap, v);
                    if (vi >= 0) {
                        out.add(vi);
                    }
                }
            } else {
                Integer v = chiffresAscii(item);
                if (v != null) {
                    int vi = cc.indiceVerset(idLivre, chap, v);
                    if (vi >= 0) {
                        out.add(vi);
                    }
                }
            }
        }
        return out;
    }

    private static List<Integer> resoudrePlageDeChapitres(CorpusCharge cc, int idLivre, String avant,
            String apres) {
        List<Integer> vide = new ArrayList<>();
        Bound b1 = borne(avant);
        Bound b2 = borne(apres);
        // The end chapter must be strictly greater than the start chapter, so "3a3" and "5a3" both
        // give an empty list.
        if (b1 == null || b2 == null || b2.chapitre <= b1.chapitre) {
            return vide;
        }
        Corpus corpus = cc.corpus;
        final int startVi;
        if (b1.verset != null) {
            startVi = cc.indiceVerset(idLivre, b1.chapitre, b1.verset);
            if (startVi < 0) {
                return vide;
            }
        } else {
            int[] bornes = corpus.bornesChapitre(idLivre, b1.chapitre);
            if (bornes == null) {
                return vide;
            }
            startVi = bornes[0];
        }
        final int endVi;
        if (b2.verset != null) {
            endVi = cc.indiceVerset(idLivre, b2.chapitre, b2.verset);
            if (endVi < 0) {
                return vide;
            }
        } else {
            int[] bornes = corpus.bornesChapitre(idLivre, b2.chapitre);
            if (bornes == null) {
                return vide;
            }
            endVi = bornes[1];
        }
        List<Integer> out = new ArrayList<>();
        // Every corpus index from startVi to endVi inclusive is added, so bornes[1] is used as the
        // last included index. With a start verse placed after the end, as in "3v9a4v1" when
        // chapter 4 comes first, nothing is added.
        if (startVi <= endVi) {
            for (int vi = startVi; vi <= endVi; vi++) {
                out.add(vi);
            }
        }
        return out;
    }

    private static Bound borne(String s) {
        int vp = s.indexOf('v');
        if (vp < 0) {
            Integer chap = chiffresAscii(s);
            return chap != null ? new Bound(chap, null) : null;
        }
        Integer chap = chiffresAscii(s.substring(0, vp));
        if (chap == null) {
            return null;
        }
        String apresV = s.substring(vp + 1);
        int finChiffres = 0;
        // Verse digits stop at the first non-digit and any trailing text is ignored: "2v3x" gives
        // chapter 2 verse 3, while "2vx" gives null.
        while (finChiffres < apresV.length() && estChiffreAscii(apresV.charAt(finChiffres))) {
            finChiffres++;
        }
        if (finChiffres == 0) {
            return null;
        }
        Integer vers = chiffresAscii(apresV.substring(0, finChiffres));
        return vers != null ? new Bound(chap, vers) : null;
    }

    /**
     * A null verset marks a bound covering the whole chapter: its first verse for a start bound,
     * its last for an end bound.
     */
    private static final class Bound {
        final int chapitre;
        final Integer verset;

        Bound(int chapitre, Integer verset) {
            this.chapitre = chapitre;
            this.verset = verset;
        }
    }

    /**
     * Extrait le code livre du corps d'une reference : le prefixe (au moins 2 caracteres)
     * jusqu'au premier chiffre ASCII suivant. Retourne {code, reste} ou null.
     */
    static String[] extraireCodeLivre(String body) {
        if (body.length() < 2) {
            return null;
        }
        int fin = body.length();
        // The scan starts at index 2, so digits among the first two characters stay in the code,
        // as in "1Co" from "1Co13".
        for (int i = 2; i < body.length(); i++) {
            if (estChiffreAscii(body.charAt(i))) {
                fin = i;
                break;
            }
        }
        return new String[] { body.substring(0, fin), body.substring(fin) };
    }

    private static boolean estChiffreAscii(char c) {
        return c >= '0' && c <= '9';
    }

    /** Chiffres ASCII purs uniquement ; null si vide, non-chiffre ou hors limites. */
    private static Integer chiffresAscii(String s) {
        // The digit check rejects signs and non-ASCII digits that Integer.parseInt would otherwise
        // accept. Values too large for an int make parseInt throw, and that case is caught and
        // returned as null.
        if (s.isEmpty()) {
            return null;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!estChiffreAscii(s.charAt(i))) {
                return null;
            }
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
