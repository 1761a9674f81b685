/*
 * Holds one verse as displayed: its index, technical reference, display label, text, and the
 * highlight zones as a read-only view, which marques turns back into the highlighted fragments.
 */
package fr.lanretor.rechbible.moteur.affichage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Ligne affichée d'un verset, surlignage inclus. */
public final class LigneVerset {
  public final int indiceVerset;
  public final String reference;
  public final String libelle;
  public final String texte;
  public final List<int[]> zones;

  public LigneVerset(int indiceVerset, String reference, String libelle, String texte, List<int[]> zones) {
    this.indiceVerset = indiceVerset;
    this.reference = reference;
    this.libelle = libelle;
    this.texte = texte;
    this.zones = Collections.unmodifiableList(zones);
  }

  /** Fragments de texte des zones surlignées. */
  public List<String> marques() {
    List<String> out = new ArrayList<>(zones.size());
    for (int[] z : zones) {
      // Each zone is {start, end} into texte with end exclusive, so zone {0, 3} over "Au
      // commencement" yields "Au ".
      out.add(texte.substring(z[0], z[1]));
    }
    return out;
  }
}
