package fr.lanretor.rechbible.moteur.format;

/** Métadonnées d'un verset dans le texte global. */
public final class VerseMeta {
  /** Offset (unités UTF-16) du premier caractère du verset dans le texte. */
  public final int debutCaractere;
  /** Id interne du livre : index dans la table des livres préfixée. */
  public final int idLivre;
  /**
   * After decoding, chapitre and verset are at most 65535. Tokens 0 to 2 keep them counting from
   * 1.
   */
  public final int chapitre;
  public final int verset;

  /**
   * debutCaractere values grow with the verse index, each one past the previous verse's separator.
   */
  public VerseMeta(int debutCaractere, int idLivre, int chapitre, int verset) {
    this.debutCaractere = debutCaractere;
    this.idLivre = idLivre;
    this.chapitre = chapitre;
    this.verset = verset;
  }
}
