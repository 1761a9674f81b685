package fr.lanretor.rechbible.moteur.format;

/** Erreur de format sur une donnée externe (corpus corrompu, tronqué, mal formé). */
public class FormatInvalideException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so decoding errors propagate without throws clauses. The message names the defect.
   */
  public FormatInvalideException(String message) {
    super(message);
  }
}
