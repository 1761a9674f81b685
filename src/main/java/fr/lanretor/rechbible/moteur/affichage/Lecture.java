package fr.lanretor.rechbible.moteur.affichage;

import fr.lanretor.rechbible.moteur.Corpus;
import fr.lanretor.rechbible.moteur.CorpusCharge;
import fr.lanretor.rechbible.moteur.recherche.RechercheMotCle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lecture des versets et construction des lignes affichées, surlignées ou non.
 */
public final class Lecture {
	private Lecture() {
	}

	/**
	 * Bornes {@code { début, fin }} du verset, avec {@code fin} exclusif, hors saut
	 * de ligne final.
	 */
	public static int[] bornesVerset(CorpusCharge c, int vi) {
		Corpus corpus = c.corpus;
		int debut = corpus.metaVersets.get(vi).debutCaractere;
		// The -1 leaves out the separator before the next verse. Example: verses starting at 0 and
		// 12 give {0, 11}. The last verse has no separator, so it ends at the text length.
		int fin = (vi + 1 < corpus.metaVersets.size()) ? corpus.metaVersets.get(vi + 1).debutCaractere - 1 : corpus.texte.length();
		return new int[]{debut, fin};
	}

	/** Texte propre d'un verset (sans saut de ligne final). */
	public static String texteVerset(CorpusCharge c, int vi) {
		int[] b = bornesVerset(c, vi);
		return c.corpus.texte.substring(b[0], b[1]);
	}

	/** Enveloppe {@code { début, fin }} d'un groupe d'occurrences, avec {@code fin} exclusif. */
	public static int[] enveloppe(List<RechercheMotCle.Occurrence> groupe) {
		int debut = Integer.MAX_VALUE;
		int fin = 0;
		for (RechercheMotCle.Occurrence o : groupe) {
			debut = Math.min(debut, o.debut);
			// fin is exclusive, as versetsDesPaires reads it, so a one-character occurrence on the
			// first character of a verse keeps that verse. Example: [3,7) and [10,10) give {3, 10}.
			fin = Math.max(fin, o.fin);
		}
		// An empty group gives {0, 0}, not Integer.MAX_VALUE.
		return new int[]{groupe.isEmpty() ? 0 : debut, fin};
	}

	/**
	 * Indices des versets recouverts par les paires, dans l'ordre des paires.
	 */
	public static List<Integer> versetsDesPaires(CorpusCharge c, List<int[]> paires) {
		Corpus corpus = c.corpus;
		List<Integer> out = new ArrayList<>();
		if (corpus.metaVersets.isEmpty()) {
			return out;
		}
		int n = corpus.texte.length();
		for (int[] p : paires) {
			// The order of a pair's ends does not matter. Offsets are clamped to the text length
			// before the verse lookup.
			int debut = Math.min(p[0], p[1]);
			int fin = Math.max(p[0], p[1]);
			int viA = corpus.indiceVersetContenant(Math.min(debut, n));
			int viB = corpus.indiceVersetContenant(Math.min(fin, n));
			// The viB > viA guard keeps the verse of a pair that starts and ends on that verse's
			// first character.
			if (viB > viA && corpus.metaVersets.get(viB).debutCaractere == fin) {
				viB--; // paire s'arrêtant pile au début d'un verset : exclure ce verset
			}
			// Each pair is expanded on its own, so overlapping pairs repeat verse indices.
			for (int vi = viA; vi <= viB; vi++) {
				out.add(vi);
			}
		}
		return out;
	}

	/** Texte des versets contenant les paires (usage programmatique). */
	public static List<String> lect(CorpusCharge c, List<int[]> paires) {
		List<String> out = new ArrayList<>();
		for (int vi : versetsDesPaires(c, paires)) {
			out.add(texteVerset(c, vi));
		}
		return out;
	}

	/**
	 * Construit la ligne affichée d'un verset, avec les zones de surlignage
	 * restreintes et fusionnées (une occurrence débordant sur un verset voisin n'en
	 * marque que la partie propre au verset).
	 */
	public static LigneVerset ligne(CorpusCharge c, int vi, List<RechercheMotCle.Occurrence> spans) {
		int[] b = bornesVerset(c, vi);
		int debutVerset = b[0];
		int finVerset = b[1];
		List<int[]> pertinents = new ArrayList<>();
		for (RechercheMotCle.Occurrence o : spans) {
			// Empty or reversed occurrences mark nothing.
			if (o.fin <= o.debut) {
				continue;
			}
			// An occurrence that only touches the verse at a boundary is skipped.
			if (o.debut >= finVerset || o.fin <= debutVerset) {
				continue;
			}
			// Zones are relative to the verse start and clipped to its length. Example: a verse at
			// [100,140) with occurrence [95,110) gives {0, 10}.
			int s = Math.max(o.debut, debutVerset) - debutVerset;
			int e = Math.min(o.fin, finVerset) - debutVerset;
			pertinents.add(new int[]{s, e});
		}
		// Sorting by start, then end, lets the merge pass below see zones in order.
		Collections.sort(pertinents, new Comparator<int[]>() {
			@Override
			public int compare(int[] x, int[] y) {
				if (x[0] != y[0]) {
					return Integer.compare(x[0], y[0]);
				}
				return Integer.compare(x[1], y[1]);
			}
		});
		List<int[]> fusionnees = new ArrayList<>();
		for (int[] z : pertinents) {
			// Touching zones merge as well: {0,4} and {4,9} become {0,9}.
			if (!fusionnees.isEmpty() && z[0] <= fusionnees.get(fusionnees.size() - 1)[1]) {
				int[] derniere = fusionnees.get(fusionnees.size() - 1);
				derniere[1] = Math.max(derniere[1], z[1]);
			} else {
				fusionnees.add(z);
			}
		}
		return new LigneVerset(vi, Libelles.referenceTechnique(c, vi), Libelles.libelleAffichage(c, vi),
				c.corpus.texte.substring(debutVerset, finVerset), fusionnees);
	}

	/**
	 * Versets contenant un groupe, avec les zones de surlignage propres au groupe.
	 */
	public static List<LigneVerset> afficherGroupe(CorpusCharge c, List<RechercheMotCle.Occurrence> groupe) {
		List<LigneVerset> out = new ArrayList<>();
		if (groupe.isEmpty()) {
			return out;
		}
		// The single pair is the group's envelope, so every verse the group spans is listed.
		List<int[]> paires = new ArrayList<>(1);
		paires.add(enveloppe(groupe));
		for (int vi : versetsDesPaires(c, paires)) {
			out.add(ligne(c, vi, groupe));
		}
		return out;
	}
}
