package fr.lanretor.rechbible.moteur.format;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodeur binaire : numérotation compacte, puis textes versets joints par {@code '\n'}.
 */
public final class Empaqueteur {
  private Empaqueteur() {}

  /**
   * Encode une liste de versets en corpus binaire, dans l'ordre donné.
   *
   * <p>Format : magic bytes <code>BSC2</code>, table des livres (nombre puis trigrammes),
   * nombre total de versets, flux de structure (u8-id + varint), puis les textes versets
   * joints par <code>'\n'</code>.
   */
  public static byte[] empaqueter(List<VerseBrut> versets) {
    // Table des livres en ordre d'apparition (ids : position 0..n-1).
    List<String> trigrammes = new ArrayList<>();
    // Ids follow the order of first appearance. This matches the decoder's implicit ids 0..n-1.
    for (VerseBrut v : versets) {
      if (!trigrammes.contains(v.trigramme)) {
        trigrammes.add(v.trigramme);
      }
    }
    // The count and each book id are written as a single byte.
    if (trigrammes.size() > 255) {
      throw new IllegalArgumentException("plus de 255 livres non supporté (id de livre : u8)");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 1024);
    // En-tête.
    out.write(FormatBinaire.MAGIC, 0, FormatBinaire.MAGIC.length);
    out.write(trigrammes.size());
    for (String t : trigrammes) {
      byte[] octets = t.getBytes(StandardCharsets.US_ASCII);
      // The check is on encoded bytes, so the decoder's fixed 3-byte read stays aligned. A
      // non-ASCII character would be encoded as '?', so it is refused too.
      if (octets.length != 3 || !StandardCharsets.US_ASCII.newEncoder().canEncode(t)) {
        throw new IllegalArgumentException("le trigramme '" + t + "' doit faire exactement 3 octets ASCII");
      }
      out.write(octets, 0, 3);
    }
    FormatBinaire.ecrireVarint(out, versets.size());
    // Flux de structure : 0 = verset suivant, 1 = chapitre suivant, 2 = livre suivant, 3 =
    // nouveau repère (u8 id de livre + varint chapitre + varint verset).
    int precedentIdLivre = -1;
    int precedentChapitre = 0;
    int precedentVerset = 0;
    for (VerseBrut v : versets) {
      int idLivre = trigrammes.indexOf(v.trigramme);
      int chapitre = v.chapitre;
      int verset = v.verset;
      // The cheapest matching step is chosen. Example: after 3:16 in the same book, 3:17 gives 0,
      // 4:1 gives 1 and 4:5 gives 3.
      if (idLivre == precedentIdLivre && chapitre == precedentChapitre && verset == precedentVerset + 1) {
        out.write(0);
      } else if (idLivre == precedentIdLivre && chapitre == precedentChapitre + 1 && verset == 1) {
        out.write(1);
      } else if (idLivre == precedentIdLivre + 1 && chapitre == 1 && verset == 1) {
        out.write(2);
      } else {
        out.write(3);
        out.write(idLivre);
        // The decoder rejects chapters or verses above 65535.
        FormatBinaire.ecrireVarint(out, chapitre);
        FormatBinaire.ecrireVarint(out, verset);
      }
      precedentIdLivre = idLivre;
      precedentChapitre = chapitre;
      precedentVerset = verset;
    }
    // Textes versets joints par '\n'.
    for (int i = 0; i < versets.size(); i++) {
      VerseBrut v = versets.get(i);
      // Newline is the verse separator, so it cannot appear inside a verse.
      if (v.texte.indexOf('\n') >= 0) {
        throw new IllegalArgumentException("un verset ne peut pas contenir de saut de ligne");
      }
      // There is a separator only between verses, so n verses produce n-1 newlines.
      if (i > 0) {
        out.write('\n');
      }
      byte[] octetsTexte = v.texte.getBytes(StandardCharsets.UTF_8);
      out.write(octetsTexte, 0, octetsTexte.length);
    }
    return out.toByteArray();
  }

}
