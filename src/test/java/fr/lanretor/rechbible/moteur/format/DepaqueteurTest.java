package fr.lanretor.rechbible.moteur.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class DepaqueteurTest {

    /** En-tête BSC2, un livre GEN, puis les octets donnés (nombre de versets, jetons, texte). */
    private static byte[] corpus(int... suite) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FormatBinaire.MAGIC, 0, 4);
        out.write(1);
        out.write(new byte[] {'G', 'E', 'N'}, 0, 3);
        for (int b : suite) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private static void rejete(String message, byte[] donnees) {
        FormatInvalideException e = assertThrows(FormatInvalideException.class,
                () -> Depaqueteur.depaqueter(donnees));
        assertEquals(message, e.getMessage());
    }

    @Test
    public void jetonsDeStructureEtTexte() {
        // 4 versets : jeton 2 (livre suivant), 0 (verset suivant), 1 (chapitre suivant),
        // 3 (repère absolu : livre 0, chapitre 300, verset 7).
        byte[] d = corpus(4, 2, 0, 1, 3, 0, 0xAC, 0x02, 7, 'a', '\n', 'b', '\n', '\n', 'c');
        Depaqueteur.CorpusBrut c = Depaqueteur.depaqueter(d);
        assertEquals("a b  c", c.texte);
        int[][] attendu = {{0, 0, 1, 1}, {2, 0, 1, 2}, {4, 0, 2, 1}, {5, 0, 300, 7}};
        for (int i = 0; i < 4; i++) {
            VerseMeta m = c.metaVersets.get(i);
            assertArrayEquals(attendu[i], new int[] {m.debutCaractere, m.idLivre, m.chapitre, m.verset});
        }
    }

    @Test
    public void numerotationEtEnTeteInvalidesRejetees() {
        rejete("en-tête invalide (magic bytes)", "BSC1\u0001GEN".getBytes(StandardCharsets.US_ASCII));
        rejete("en-tête invalide (magic bytes)", Arrays.copyOf(FormatBinaire.MAGIC, 4));
        rejete("corpus tronqué (trigramme)", Arrays.copyOf(corpus(), 7));
        rejete("corpus tronqué (jeton)", corpus(2, 2));
        rejete("jeton de structure invalide", corpus(1, 4));
        rejete("numérotation invalide", corpus(1, 0, 'a'));
        rejete("numérotation invalide", corpus(2, 2, 2, 'a', '\n', 'b'));
        rejete("numérotation invalide", corpus(1, 3, 0, 0x80, 0x80, 0x04, 1, 'a'));
        rejete("corpus tronqué (id de livre)", corpus(1, 3));
        rejete("corpus invalide (nombre de versets)", corpus(2, 2, 0, 'a'));
        rejete("corpus invalide (nombre de versets)", corpus(1, 2, 'a', '\n', 'b'));
        rejete("varint tronqué", corpus(0x81));
        rejete("varint invalide (trop long)", corpus(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
    }

    @Test
    public void decompresserNeTouchePasAuBrutEtRejetteUnGzipAbime() {
        byte[] brut = corpus(0);
        assertSame(brut, Depaqueteur.decompresser(brut));
        FormatInvalideException e = assertThrows(FormatInvalideException.class,
                () -> Depaqueteur.decompresser(new byte[] {0x1F, (byte) 0x8B, 8, 0, 1, 2}));
        assertEquals("flux gzip invalide", e.getMessage());
    }

    @Test
    public void empaqueteurRefuseCeQueLeFormatNePortePas() {
        assertThrows(IllegalArgumentException.class, () -> Empaqueteur.empaqueter(
                Arrays.asList(new VerseBrut("GENE", 1, 1, "a"))));
        assertThrows(IllegalArgumentException.class, () -> Empaqueteur.empaqueter(
                Arrays.asList(new VerseBrut("GEN", 1, 1, "a\nb"))));
    }
}
