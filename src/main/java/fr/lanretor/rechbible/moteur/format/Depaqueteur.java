package fr.lanretor.rechbible.moteur.format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Décodeur binaire : enveloppe gzip, en-tête et reconstruction du corpus. */
public final class Depaqueteur {
  private Depaqueteur() {}

  /** Résultat du décodage du format binaire : numérotation décodée et texte brut. */
  public static final class CorpusBrut {
    public final List<String> trigrammesLivres;
    public final String texte;
    public final List<VerseMeta> metaVersets;

    public CorpusBrut(List<String> trigrammesLivres, String texte, List<VerseMeta> metaVersets) {
      this.trigrammesLivres = trigrammesLivres;
      this.texte = texte;
      this.metaVersets = metaVersets;
    }
  }

  /**
   * Décode le format binaire : en-tête, jetons de structure, puis textes versets joints par un saut
   * de ligne. Rejette les numérotations invalides.
   */
  public static CorpusBrut depaqueter(byte[] data) {
    // Five bytes is the minimum: the four magic bytes plus the book-count byte read next.
    if (data.length < 5
        || data[0] != FormatBinaire.MAGIC[0]
        || data[1] != FormatBinaire.MAGIC[1]
        || data[2] != FormatBinaire.MAGIC[2]
        || data[3] != FormatBinaire.MAGIC[3]) {
      throw new FormatInvalideException("en-tête invalide (magic bytes)");
    }
    int pos = 4;
    // Table des livres (ids implicites 0..n-1 par position).
    int nLivres = data[pos] & 0xFF;
    pos++;
    List<String> trigrammes = new ArrayList<>(nLivres);
    for (int i = 0; i < nLivres; i++) {
      if (pos + 3 > data.length) {
        throw new FormatInvalideException("corpus tronqué (trigramme)");
      }
      trigrammes.add(new String(data, pos, 3, StandardCharsets.US_ASCII));
      pos += 3;
    }
    // Nombre total de versets.
    FormatBinaire.Varint vNVersets = FormatBinaire.lireVarint(data, pos);
    // Each verse takes at least one structure byte, so a larger count cannot be read.
    if (vNVersets.valeur < 0 || vNVersets.valeur > data.length - vNVersets.position) {
      throw new FormatInvalideException("corpus tronqué (jeton)");
    }
    // This count drives the structure loop. The text stream must then hold exactly this many
    // verses.
    int nVersets = (int) vNVersets.valeur;
    pos = vNVersets.position;
    // Flux de structure : numérotation (livre, chapitre, verset) par verset.
    List<int[]> numeros = new ArrayList<>(nVersets);
    // No book is current at the start. A first token 0 or 1 leaves idLivre at -1 and is rejected,
    // so the first verse needs token 2 or token 3.
    int idLivre = -1;
    int chapitre = 0;
    int verset = 0;
    for (int i = 0; i < nVersets; i++) {
      if (pos >= data.length) {
        throw new FormatInvalideException("corpus tronqué (jeton)");
      }
      int jeton = data[pos] & 0xFF;
      pos++;
      switch (jeton) {
        case 0:
          verset++;
          break;
        case 1:
          chapitre++;
          verset = 1;
          break;
        case 2:
          idLivre++;
          chapitre = 1;
          verset = 1;
          break;
        case 3:
          // Token 3 sets absolute values: a u8 book id, then a varint chapter and a varint verse.
          if (pos >= data.length) {
            throw new FormatInvalideException("corpus tronqué (id de livre)");
          }
          idLivre = data[pos] & 0xFF;
          pos++;
          FormatBinaire.Varint vc = FormatBinaire.lireVarint(data, pos);
          chapitre = vc.valeur >= 0 && vc.valeur <= 65535 ? (int) vc.valeur : -1;
          pos = vc.position;
          FormatBinaire.Varint vv = FormatBinaire.lireVarint(data, pos);
          verset = vv.valeur >= 0 && vv.valeur <= 65535 ? (int) vv.valeur : -1;
          pos = vv.position;
          break;
        default:
          throw new FormatInvalideException("jeton de structure invalide");
      }
      // The check runs after every token, so a step past the book table or a number outside
      // 0..65535 fails at that verse.
      if (idLivre < 0 || idLivre >= nLivres || chapitre < 0 || verset < 0 || chapitre > 65535
          || verset > 65535) {
        throw new FormatInvalideException("numérotation invalide");
      }
      numeros.add(new int[] {idLivre, chapitre, verset});
    }
    // Flux de texte : versets joints par '\n'.
    String brut = new String(data, pos, data.length - pos, StandardCharsets.UTF_8);
    List<Integer> fins = new ArrayList<>();
    for (int i = 0; i < brut.length(); i++) {
      if (brut.charAt(i) == '\n') {
        fins.add(i + 1); // début du verset suivant
      }
    }
    // Les sauts de ligne deviennent des espaces ; les offsets restent inchangés.
    String texte = brut.replace('\n', ' ');
    List<VerseMeta> metaVersets = new ArrayList<>(nVersets);
    int debut = 0;
    int idxFin = 0;
    for (int i = 0; i < numeros.size(); i++) {
      // The first verse starts at 0, and each later verse at the next newline. n verses need
      // exactly n-1 newlines: too few fail in this loop, too many fail after it.
      if (i > 0) {
        if (idxFin >= fins.size()) {
          throw new FormatInvalideException("corpus invalide (nombre de versets)");
        }
        debut = fins.get(idxFin);
        idxFin++;
      }
      int[] numero = numeros.get(i);
      metaVersets.add(new VerseMeta(debut, numero[0], numero[1], numero[2]));
    }
    if (idxFin < fins.size()) {
      throw new FormatInvalideException("corpus invalide (nombre de versets)");
    }
    return new CorpusBrut(trigrammes, texte, metaVersets);
  }

  /**
   * Décompresse gzip si le flux en porte l'en-tête, et renvoie sinon l'entrée inchangée.
   */
  public static byte[] decompresser(byte[] data) {
    // Only the gzip magic 1F 8B triggers decompression, so raw and compressed corpora are both
    // accepted.
    if (data.length < 2 || (data[0] & 0xFF) != 0x1F || (data[1] & 0xFF) != 0x8B) {
      return data;
    }
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
      // The factor 5 is only an initial capacity; the buffer grows as needed.
      ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 5);
      byte[] buffer = new byte[8192];
      int lus;
      while ((lus = in.read(buffer)) != -1) {
        out.write(buffer, 0, lus);
      }
      return out.toByteArray();
    } catch (IOException e) {
      // I/O errors, including a truncated gzip stream, surface as format errors.
      throw new FormatInvalideException("flux gzip invalide");
    }
  }
}
