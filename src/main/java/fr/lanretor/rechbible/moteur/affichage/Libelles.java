package fr.lanretor.rechbible.moteur.affichage;

import fr.lanretor.rechbible.moteur.CorpusCharge;
import fr.lanretor.rechbible.moteur.format.VerseMeta;

/** Libellés techniques et d'affichage d'un verset. */
public final class Libelles {
  private Libelles() {}

  /** Référence technique stable, sans espace : <code>EXO20v3</code>. */
  public static String referenceTechnique(CorpusCharge c, int vi) {
    VerseMeta m = c.corpus.metaVersets.get(vi);
    // idLivre is the position in the trigram table, so the table order fixes the prefix.
    return c.corpus.trigrammesLivres.get(m.idLivre) + m.chapitre + "v" + m.verset;
  }

  /** Libellé d'affichage : <code>Ex 20, 3</code>, ou <code>Abd 1</code> (livres à 1 chapitre). */
  public static String libelleAffichage(CorpusCharge c, int vi) {
    VerseMeta m = c.corpus.metaVersets.get(vi);
    String court = c.libelleCourtParLivre.get(m.idLivre);
    // For books with a single chapter, the chapter number is left out of the label.
    if (c.livreChapitreUnique.get(m.idLivre)) {
      return court + " " + m.verset;
    }
    return court + " " + m.chapitre + ", " + m.verset;
  }
}
