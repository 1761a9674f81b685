package fr.lanretor.rechbible.moteur.affichage;

import fr.lanretor.rechbible.moteur.Corpus;
import fr.lanretor.rechbible.moteur.CorpusCharge;
import fr.lanretor.rechbible.moteur.format.VerseMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/** Navigation par livre et chapitre. */
public final class Chapitres {
  private Chapitres() {}

  /** Chapitres distincts du livre, par ordre croissant. */
  public static List<Integer> chapitresDuLivre(CorpusCharge moteur, int idLivre) {
    // The TreeSet drops duplicate chapter numbers and sorts them. A book with no verses gives an
    // empty list.
    TreeSet<Integer> chapitres = new TreeSet<>();
    for (VerseMeta m : moteur.corpus.metaVersets) {
      if (m.idLivre == idLivre) {
        chapitres.add(m.chapitre);
      }
    }
    return new ArrayList<>(chapitres);
  }

  /** Offset de caractère de début du chapitre, ou -1 si absent. */
  public static int indiceDebutChapitre(CorpusCharge moteur, int idLivre, int chapitre) {
    int[] bornes = moteur.corpus.bornesChapitre(idLivre, chapitre);
    // bornes holds the indices of the chapter's first and last verse, both inclusive. The start is
    // the first verse's character offset.
    return bornes == null ? -1 : moteur.corpus.metaVersets.get(bornes[0]).debutCaractere;
  }

  /** Offset de caractère de fin (exclusif) du chapitre, ou -1 si absent. */
  public static int indiceFinChapitre(CorpusCharge moteur, int idLivre, int chapitre) {
    int[] bornes = moteur.corpus.bornesChapitre(idLivre, chapitre);
    if (bornes == null) {
      return -1;
    }
    Corpus corpus = moteur.corpus;
    // The end is the start of the verse after the chapter, so it includes the separating space.
    // After the corpus's last verse, the end is the text length.
    return bornes[1] + 1 < corpus.metaVersets.size()
        ? corpus.metaVersets.get(bornes[1] + 1).debutCaractere
        : corpus.texte.length();
  }

  /** Toutes les lignes d'un chapitre (surlignage neutre), dans l'ordre. */
  public static List<LigneVerset> lireChapitre(CorpusCharge moteur, int idLivre, int chapitre) {
    List<LigneVerset> out = new ArrayList<>();
    int[] bornes = moteur.corpus.bornesChapitre(idLivre, chapitre);
    if (bornes == null) {
      return out;
    }
    for (int vi = bornes[0]; vi <= bornes[1]; vi++) {
      out.add(Lecture.ligne(moteur, vi, Collections.emptyList()));
    }
    return out;
  }

  /**
   * Chapitre précédent ou suivant selon la position courante : { idLivre, chapitre } ou null si
   * borne atteinte. Suit l'ordre canonique (passé la fin d'un livre : début du suivant).
   */
  public static int[] chapitreAdjacent(
      CorpusCharge moteur, int idLivre, int chapitre, boolean suivant) {
    int[] bornes = moteur.corpus.bornesChapitre(idLivre, chapitre);
    if (bornes == null) {
      return null;
    }
    // One verse past either end lies in the neighbouring chapter, possibly of another book.
    // Backwards, this is the previous chapter's last verse.
    int idx = suivant ? bornes[1] + 1 : bornes[0] - 1;
    if (idx < 0 || idx >= moteur.corpus.metaVersets.size()) {
      return null;
    }
    VerseMeta m = moteur.corpus.metaVersets.get(idx);
    return new int[] {m.idLivre, m.chapitre};
  }
}
