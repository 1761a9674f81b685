/*
 * Carries one verse as the encoder receives it: book trigram, chapter, verse number, and text,
 * which must hold no line break.
 */
package fr.lanretor.rechbible.moteur.format;

/** Un verset tel que fourni à l'encodeur. */
public final class VerseBrut {
  public final String trigramme;
  public final int chapitre;
  public final int verset;
  public final String texte;

  public VerseBrut(String trigramme, int chapitre, int verset, String texte) {
    this.trigramme = trigramme;
    this.chapitre = chapitre;
    this.verset = verset;
    this.texte = texte;
  }
}
