/*
 * Starts the app's launcher activity under Robolectric and waits for the background corpus load to
 * finish and reach the main looper. If the termes system property is set, it then types those
 * terms and presses Search. Finally it prints the status text, every start-book spinner entry and
 * every result row to standard output. The two static helpers are reused by RechercheActivityTest:
 * attendreChargement must run after the activity is set up, and texteLigne renders any row without
 * relying on what is laid out on screen.
 */
package fr.lanretor.rechbible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Démarrage de l'application sous Robolectric, hôte Android ici : lance l'activité de l'entrée
 * MAIN/LAUNCHER du manifeste, laisse le corpus se charger, puis, si {@code -Dtermes} est donné,
 * tape les termes et appuie sur Rechercher. Affiche l'écran ; ne vérifie rien.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    @Test
    public void demarrer() throws Exception {
        Context contexte = RuntimeEnvironment.getApplication();
        // Resolves the MAIN/LAUNCHER entry of the merged manifest; getLaunchIntentForPackage
        // returns null when none is declared, and the next line would then throw
        // NullPointerException.
        Intent lancement = contexte.getPackageManager().getLaunchIntentForPackage(contexte.getPackageName());
        Class<? extends Activity> classe = Class.forName(lancement.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so the views exist and the
        // corpus load has started before the wait below.
        Activity ecran = Robolectric.buildActivity(classe, lancement).setup().get();
        attendreChargement();

        String termes = System.getProperty("termes");
        if (termes != null) {
            ((EditText) ecran.findViewById(R.id.champTermes)).setText(termes);
            ((Button) ecran.findViewById(R.id.boutonRechercher)).performClick();
            // The click may only post work to the paused main looper; idling runs it so the
            // printed rows reflect the search.
            shadowOf(Looper.getMainLooper()).idle();
        }

        TextView statut = ecran.findViewById(R.id.texteStatut);
        System.out.println("Statut : " + statut.getText()
                + (statut.isShown() ? "" : " (caché)"));
        Spinner livres = ecran.findViewById(R.id.spinnerLivreDebut);
        for (int i = 0; i < livres.getCount(); i++) {
            System.out.println("Livre de début : " + livres.getItemAtPosition(i));
        }
        RecyclerView liste = ecran.findViewById(R.id.listeResultats);
        RecyclerView.Adapter<?> adaptateur = liste.getAdapter();
        for (int i = 0; i < adaptateur.getItemCount(); i++) {
            System.out.println("| " + texteLigne(liste, i));
        }
    }

    /** Attend le thread de chargement du moteur, puis exécute ses rappels sur le thread principal. */
    static void attendreChargement() throws InterruptedException {
        // Looks the loader up by thread name; a loader that already ended is no longer listed,
        // which is fine because there is then nothing to wait for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("chargement-moteur")) {
                t.join();
            }
        }
        // Joining alone is not enough: the loader's callbacks sit queued on the paused main looper
        // until it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texte d'une ligne de la liste tel que l'écran l'affiche (vide pour un séparateur). */
    static String texteLigne(RecyclerView liste, int position) {
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adaptateur = (RecyclerView.Adapter<RecyclerView.ViewHolder>) liste.getAdapter();
        // Builds and binds a throwaway holder of the row's view type, so the text comes from the
        // adapter even for rows that are scrolled off screen.
        RecyclerView.ViewHolder porteur = adaptateur.createViewHolder(liste, adaptateur.getItemViewType(position));
        adaptateur.bindViewHolder(porteur, position);
        TextView texte = porteur.itemView.findViewById(R.id.texte);
        // The null check covers row layouts that have no R.id.texte view.
        return texte == null ? "" : texte.getText().toString();
    }
}
