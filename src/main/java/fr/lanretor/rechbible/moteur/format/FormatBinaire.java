package fr.lanretor.rechbible.moteur.format;

import java.io.ByteArrayOutputStream;

/** Constantes du format et utilitaires varint partagés par l'encodeur et le décodeur. */
public final class FormatBinaire {
  public static final byte[] MAGIC = {'B', 'S', 'C', '2'};

  private FormatBinaire() {}

  /** Écrit une valeur varint (LEB128 non signé, 7 bits de données par octet). */
  public static void ecrireVarint(ByteArrayOutputStream out, long v) {
    // The do-while writes one byte for 0. Example: 300 is written as 0xAC 0x02.
    do {
      int octet = (int) (v & 0x7F);
      // The unsigned shift lets negative values end, after ten bytes.
      v >>>= 7;
      if (v != 0) {
        octet |= 0x80;
      }
      out.write(octet);
    } while (v != 0);
  }

  /** Lit une valeur varint depuis {@code data} à {@code pos} ; renvoie valeur et nouvelle position. */
  public static Varint lireVarint(byte[] data, int pos) {
    long resultat = 0;
    int decalage = 0;
    while (pos < data.length) {
      int octet = data[pos++] & 0xFF;
      resultat |= (long) (octet & 0x7F) << decalage;
      if ((octet & 0x80) == 0) {
        return new Varint(resultat, pos);
      }
      decalage += 7;
      // Ten bytes that all carry the continuation bit are rejected.
      if (decalage >= 64) {
        throw new FormatInvalideException("varint invalide (trop long)");
      }
    }
    // The data ran out before a byte without the continuation bit.
    throw new FormatInvalideException("varint tronqué");
  }

  /** Résultat d'une lecture varint : la valeur et la position du prochain octet. */
  public static final class Varint {
    public final long valeur;
    public final int position;

    public Varint(long valeur, int position) {
      this.valeur = valeur;
      this.position = position;
    }
  }
}
