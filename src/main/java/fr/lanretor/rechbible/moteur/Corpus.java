package fr.lanretor.rechbible.moteur;

import fr.lanretor.rechbible.moteur.format.VerseMeta;

import java.util.List;

/**
 * Le corpus : texte biblique concaténé, métadonnées par verset et table des livres. Les positions
 * de caractères de {@link VerseMeta} pointent sur {@link #texte}.
 */
public final class Corpus {
    /** Trigrammes des livres, indexés par ID de livre. */
    public final List<String> trigrammesLivres;
    /** Texte complet du corpus. */
    public final String texte;
    /** Métadonnées de chaque verset. */
    public final List<VerseMeta> metaVersets;

    public Corpus(List<String> trigrammesLivres, String texte, List<VerseMeta> metaVersets) {
        this.trigrammesLivres = trigrammesLivres;
        this.texte = texte;
        this.metaVersets = metaVersets;
    }

    public int nombreVersets() {
        return metaVersets.size();
    }

    public int nombreLivres() {
        return trigrammesLivres.size();
    }

    /** Index du verset contenant la position de caractère {@code pos} (recherche binaire). */
    public int indiceVersetContenant(int pos) {
        int lo = 0;
        int hi = metaVersets.size();
        while (lo < hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            if (metaVersets.get(mid).debutCaractere <= pos) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int idx = lo - 1;
        return Math.max(0, Math.min(idx, metaVersets.size() - 1));
    }

    /** Plage d'index de versets [début, fin] du chapitre ({@code idLivre}, {@code chapitre}), ou null. */
    public int[] bornesChapitre(int idLivre, int chapitre) {
        int premier = -1;
        int dernier = -1;
        for (int i = 0; i < metaVersets.size(); i++) {
            VerseMeta m = metaVersets.get(i);
            if (m.idLivre == idLivre && m.chapitre == chapitre) {
                if (premier == -1) {
                    premier = i;
                }
                dernier = i;
            }
        }
        return premier == -1 ? null : new int[] { premier, dernier };
    }
}
