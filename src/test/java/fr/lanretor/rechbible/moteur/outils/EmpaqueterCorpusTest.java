/*
 * Runs the EmpaqueterCorpus command-line tool on temporary TSV files. It checks that the tool's
 * output, read back through the app's binary loader, describes the same corpus the TSV loader
 * builds. It also checks that malformed input stops the tool before any output file exists, and
 * that the shipped corpus.dat matches data/corpus.txt.
 */
package fr.lanretor.rechbible.moteur.outils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.lanretor.rechbible.moteur.ChargeurCorpus;
import fr.lanretor.rechbible.moteur.Exemple;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmpaqueterCorpusTest {

    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    private Path tsv(String contenu) throws Exception {
        Path p = dossier.newFile().toPath();
        Files.write(p, contenu.getBytes(StandardCharsets.UTF_8));
        return p;
    }

    @Test
    public void empaquetteUnTsvEnCorpusQueLApplicationRelit() throws Exception {
        // The input mixes CRLF, a blank line, a tab inside the text, an empty verse text, a second
        // book, and a return to GEN that jumps to chapter 5, so the comparison covers each of
        // these.
        String texte = "GEN\t1\t1\tAu début.\r\n\nGEN\t1\t2\tLa terre\tvide.\nGEN\t2\t1\t\n"
                + "ABD\t1\t1\tVision d’Abdias.\nGEN\t5\t3\tReprise\n";
        Path entree = tsv(texte);
        // The assets directory does not exist yet, so the tool has to create it.
        Path sortie = dossier.getRoot().toPath().resolve("assets/corpus.dat");
        EmpaqueterCorpus.main(new String[] {entree.toString(), sortie.toString()});

        byte[] octets = Files.readAllBytes(sortie);
        // 0x1F is the first gzip magic byte, so the output is compressed.
        assertEquals(0x1F, octets[0] & 0xFF);
        assertEquals(Exemple.decrire(ChargeurCorpus.depuisTsv(texte)),
                Exemple.decrire(ChargeurCorpus.depuisBinaireAsset(octets)));
    }

    @Test
    public void uneLigneCourteOuUneEntreeVideArreteLOutil() throws Exception {
        Path sortie = dossier.getRoot().toPath().resolve("corpus.dat");
        IllegalArgumentException courte = assertThrows(IllegalArgumentException.class, () -> EmpaqueterCorpus.main(
                new String[] {tsv("GEN\t1\t1\tAu début.\nGEN\t1\n").toString(), sortie.toString()}));
        // The error message quotes the offending line.
        assertTrue(courte.getMessage().contains("GEN\t1"));
        assertThrows(IllegalStateException.class, () -> EmpaqueterCorpus.main(
                new String[] {tsv(" \n\n").toString(), sortie.toString()}));
        assertThrows(NumberFormatException.class, () -> EmpaqueterCorpus.main(
                new String[] {tsv("GEN\tun\t1\tAu début.\n").toString(), sortie.toString()}));
        // None of the three failures leaves an output file.
        assertFalse(Files.exists(sortie));
    }

    @Test
    public void leCorpusDatLivreEstCeluiDeDataCorpusTxt() throws Exception {
        // Both paths are relative to the module root.
        assertEquals(Exemple.decrire(ChargeurCorpus.depuisTsv(Exemple.lire("data/corpus.txt"))),
                Exemple.decrire(Exemple.charger().corpus));
    }
}
