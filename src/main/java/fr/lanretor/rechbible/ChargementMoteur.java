package fr.lanretor.rechbible;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import fr.lanretor.rechbible.moteur.ChargeurCorpus;
import fr.lanretor.rechbible.moteur.Corpus;
import fr.lanretor.rechbible.moteur.CorpusCharge;
import fr.lanretor.rechbible.moteur.livres.CatalogueLivres;
import fr.lanretor.rechbible.moteur.normalisation.TableAccents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Chargement du moteur (corpus binaire + catalogue + table des accents) à partir des assets.
 *
 * <p>Tout le travail (lecture, décompression, indexation) s'exécute dans un thread de fond, jamais
 * sur le thread principal. Le rappel est ramené sur le thread principal via un {@link Handler}.
 */
public final class ChargementMoteur {

    private ChargementMoteur() {
    }

    /** Rappel appelé sur le thread principal, en cas de succès ou d'échec. */
    public interface Rappel {
        void surCharge(CorpusCharge corpus);

        void surErreur(Exception erreur);
    }

    /** Lance le chargement dans un thread de fond et rappelle sur le thread principal. */
    public static void charger(Context contexte, Rappel rappel) {
        Handler principal = new Handler(Looper.getMainLooper());
        // The application context is captured so that the background thread never holds on to the
        // context passed in, which may be an Activity.
        Context appContexte = contexte.getApplicationContext();
        new Thread(() -> {
            try {
                AssetManager assets = appContexte.getAssets();
                // All three assets are read in full before any parsing starts. A missing asset, a
                // read failure or a parse failure all end up in the single catch below.
                byte[] corpusAsset = lireTout(assets.open("corpus.dat"));
                String livresTxt = new String(lireTout(assets.open("livres.txt")), StandardCharsets.UTF_8);
                String accentsTxt = new String(lireTout(assets.open("accents.txt")), StandardCharsets.UTF_8);

                Corpus corpus = ChargeurCorpus.depuisBinaireAsset(corpusAsset);
                CatalogueLivres livres = CatalogueLivres.analyser(livresTxt);
                TableAccents accents = TableAccents.analyser(accentsTxt);
                CorpusCharge charge = CorpusCharge.construire(corpus, livres, accents);
                // Posting through the main-looper Handler runs the callback on the main thread.
                // Exactly one of surCharge or surErreur is posted for each load.
                principal.post(() -> rappel.surCharge(charge));
            } catch (Exception e) {
                principal.post(() -> rappel.surErreur(e));
            }
        }, "chargement-moteur").start();
    }

    private static byte[] lireTout(InputStream in) throws IOException {
        // The stream passed in is closed here, even when reading fails.
        try (InputStream source = in;
                ByteArrayOutputStream sortie = new ByteArrayOutputStream()) {
            byte[] tampon = new byte[8192];
            int lus;
            while ((lus = source.read(tampon)) != -1) {
                sortie.write(tampon, 0, lus);
            }
            return sortie.toByteArray();
        }
    }
}
