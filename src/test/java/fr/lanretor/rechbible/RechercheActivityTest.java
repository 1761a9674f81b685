/*
 * Drives RechercheActivity through its views the way a user would, against the bundled sample
 * corpus. The tests check the result list, spinners, status line, options panel, help dialog,
 * navigation and Back handling. Each test starts the screen with demarrer, which waits for the
 * load, and then acts through small helpers. These helpers set text, click, pick spinner positions
 * or inject touch sequences, and idle the main looper so posted work lands before the assertions.
 * EcranRetenu holds the asset read behind a latch so the loading state can be seen, and can make
 * that read fail.
 */
package fr.lanretor.rechbible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.lanretor.rechbible.adapters.ResultatsAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Les tâches de l'écran, menées comme un utilisateur les mène, sur le corpus d'exemple. */
@RunWith(RobolectricTestRunner.class)
public class RechercheActivityTest {

    /**
     * Kept so a test can fetch the activity again after a configuration change recreates it.
     */
    private ActivityController<? extends RechercheActivity> controleur;
    private RechercheActivity ecran;

    private void demarrer() throws Exception {
        controleur = Robolectric.buildActivity(RechercheActivity.class).setup();
        ecran = controleur.get();
        // Must come after setup, because the loader thread only exists once the activity has been
        // created.
        Lanceur.attendreChargement();
    }

    private <T extends View> T vue(int id) {
        return ecran.findViewById(id);
    }

    private void chercher(String termes) {
        ((EditText) vue(R.id.champTermes)).setText(termes);
        // Failing here when Search is disabled keeps a refused search from passing silently with
        // the previous results still shown.
        assertTrue(vue(R.id.boutonRechercher).isEnabled());
        vue(R.id.boutonRechercher).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView liste() {
        return vue(R.id.listeResultats);
    }

    /**
     * Rendered text of every row, non-verse rows included.
     */
    private List<String> lignes() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < liste().getAdapter().getItemCount(); i++) {
            out.add(Lanceur.texteLigne(liste(), i));
        }
        return out;
    }

    /** Libellés des versets affichés, dans l'ordre. */
    private List<String> libelles() {
        ResultatsAdapter adaptateur = (ResultatsAdapter) liste().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adaptateur.getItemCount(); i++) {
            // Rows without a verset, such as the count line, are skipped, so the list holds only
            // verse labels.
            if (adaptateur.ligne(i).verset != null) {
                out.add(adaptateur.ligne(i).verset.libelle);
            }
        }
        return out;
    }

    private void choisir(int idSpinner, int position) {
        Spinner spinner = vue(idSpinner);
        spinner.setSelection(position);
        // Idling lets any listener work posted by the selection run, so dependent spinners and the
        // Search button are up to date.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void toucher(int action, float x, float y, long debut, long instant) {
        // debut is the gesture's down time and instant is the event time, so every event of one
        // gesture must share debut; the last argument is the meta state.
        MotionEvent e = MotionEvent.obtain(debut, instant, action, x, y, 0);
        liste().dispatchTouchEvent(e);
        // Dispatch is synchronous, so the event is no longer needed and goes back to the pool.
        e.recycle();
    }

    private void doubleToucher(int position) {
        // Idles first so the list has laid out its rows; otherwise findViewByPosition returns
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        View ligne = liste().getLayoutManager().findViewByPosition(position);
        float y = ligne.getTop() + ligne.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two taps at x = 100, each held 50 ms, with downs at t and t+150, which keeps the second
        // tap inside Android's default 300 ms double-tap timeout.
        toucher(MotionEvent.ACTION_DOWN, 100, y, t, t);
        toucher(MotionEvent.ACTION_UP, 100, y, t, t + 50);
        toucher(MotionEvent.ACTION_DOWN, 100, y, t + 150, t + 150);
        toucher(MotionEvent.ACTION_UP, 100, y, t + 150, t + 200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void balayer(float dx) {
        long t = SystemClock.uptimeMillis();
        // Swipes from the list's horizontal centre; with dx = -300 the finger moves 300 px left
        // over 40 ms, reaching the halfway point at 20 ms.
        float x = liste().getWidth() / 2f;
        toucher(MotionEvent.ACTION_DOWN, x, 100, t, t);
        toucher(MotionEvent.ACTION_MOVE, x + dx / 2, 100, t, t + 20);
        toucher(MotionEvent.ACTION_UP, x + dx, 100, t, t + 40);
        // Idles for a simulated second so that delayed work started by the swipe also runs, not
        // just the work posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Écran dont la lecture des assets attend le feu du test, puis échoue si une panne est donnée. */
    public static class EcranRetenu extends RechercheActivity {
        /**
         * Static because Robolectric instantiates the activity itself; demarrerRetenu sets it
         * before each build.
         */
        static CountDownLatch feu;
        /**
         * Null lets the read go through; otherwise its text becomes the IllegalStateException
         * message.
         */
        static String panne;

        @Override
        public Context getApplicationContext() {
            // Only getAssets is intercepted. setup returns while the latch is still closed, as
            // demarrerRetenu relies on, so the blocking wait never holds up the test thread.
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public AssetManager getAssets() {
                    try {
                        feu.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    if (panne != null) {
                        throw new IllegalStateException(panne);
                    }
                    return super.getAssets();
                }
            };
        }
    }

    private TextView demarrerRetenu(String panne) throws Exception {
        // A new latch for each start; an already counted-down one would let the load through
        // before the loading state is checked.
        EcranRetenu.feu = new CountDownLatch(1);
        EcranRetenu.panne = panne;
        controleur = Robolectric.buildActivity(EcranRetenu.class).setup();
        ecran = controleur.get();
        TextView statut = vue(R.id.texteStatut);
        assertEquals(ecran.getString(R.string.statut_chargement), statut.getText().toString());
        assertFalse(vue(R.id.boutonRechercher).isEnabled());
        // Opening the latch releases the load; attendreChargement then joins the loader and
        // delivers its callback.
        EcranRetenu.feu.countDown();
        Lanceur.attendreChargement();
        return statut;
    }

    @Test
    public void demarreChargeLeCorpusEtRemplitLesLivres() throws Exception {
        TextView statut = demarrerRetenu(null);
        assertEquals(ecran.getString(R.string.statut_pret, 31, 2292), statut.getText().toString());
        // After a successful load the status text is filled but hidden.
        assertEquals(View.GONE, statut.getVisibility());
        for (int id : new int[] {R.id.spinnerLivreDebut, R.id.spinnerLivreFin}) {
            Spinner livres = vue(id);
            List<Object> items = new ArrayList<>();
            // Position 0 holds the placeholder option, so book names are read from position 1 on;
            // both spinners must list the same four books in the same order.
            for (int i = 1; i < livres.getCount(); i++) {
                items.add(livres.getItemAtPosition(i));
            }
            assertEquals(Arrays.asList("Genèse", "Abdias", "Jean", "1 Corinthiens"), items);
        }
        assertEquals(ecran.getString(R.string.option_debut_texte),
                ((Spinner) vue(R.id.spinnerLivreDebut)).getItemAtPosition(0));
        assertEquals(ecran.getString(R.string.option_fin_texte),
                ((Spinner) vue(R.id.spinnerLivreFin)).getItemAtPosition(0));

        // Rechercher : désactivé sans termes ni livre de début ; le livre de fin seul ne suffit pas.
        assertFalse(vue(R.id.boutonRechercher).isEnabled());
        ((EditText) vue(R.id.champTermes)).setText("  ");
        // Terms made only of spaces count as empty.
        assertFalse(vue(R.id.boutonRechercher).isEnabled());
        ((EditText) vue(R.id.champTermes)).setText("jour");
        assertTrue(vue(R.id.boutonRechercher).isEnabled());
        ((EditText) vue(R.id.champTermes)).setText("");
        choisir(R.id.spinnerLivreFin, 2);
        assertFalse(vue(R.id.boutonRechercher).isEnabled());
        // Position 2 is Abdias.
        choisir(R.id.spinnerLivreDebut, 2);
        assertTrue(vue(R.id.boutonRechercher).isEnabled());
    }

    @Test
    public void unEchecDeChargementResteAfficheAvecSonErreur() throws Exception {
        // The shown error is the exception's toString with its class name, and unlike a successful
        // load the status stays visible.
        TextView statut = demarrerRetenu("assets absents");
        assertEquals(ecran.getString(R.string.statut_erreur_chargement,
                "java.lang.IllegalStateException: assets absents"), statut.getText().toString());
        assertEquals(View.VISIBLE, statut.getVisibility());
        assertFalse(vue(R.id.boutonRechercher).isEnabled());
    }

    @Test
    public void rechercheParMotsAvecCompteLibellesEtSurlignage() throws Exception {
        demarrer();
        EditText champ = vue(R.id.champTermes);
        champ.setText("lumière ténèbres");
        // The keyboard's search action triggers the same search as the button.
        champ.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> lignes = lignes();
        // Row 0 is the result count; verse rows read as label, " : ", then text.
        assertEquals(ecran.getString(R.string.nombre_resultats, 3), lignes.get(0));
        assertEquals("Gn 1, 4 : Dieu vit que la lumière était bonne, et il sépara la lumière des ténèbres.",
                lignes.get(2));
        assertEquals(Arrays.asList("Gn 1, 4", "Gn 1, 5", "Jn 1, 3"), libelles());
        ResultatsAdapter adaptateur = (ResultatsAdapter) liste().getAdapter();
        // One background-colour span is drawn per highlighted fragment.
        assertEquals(Arrays.asList("lumière", "ténèbres"), adaptateur.ligne(2).verset.marques());
        Spanned affiche = (Spanned) ((TextView) liste().getLayoutManager().findViewByPosition(2)
                .findViewById(R.id.texte)).getText();
        assertEquals(2, affiche.getSpans(0, affiche.length(), BackgroundColorSpan.class).length);

        // A word found only in Abdias.
        chercher("orgueil");
        assertEquals(Arrays.asList("Abd 3"), libelles());
    }

    @Test
    public void nombreDeVersetsParPlageEtDeResultatsAvecReplis() throws Exception {
        demarrer();
        EditText plage = vue(R.id.champNbPlage);
        EditText nbRes = vue(R.id.champNbRes);
        chercher("serpent fruit");
        // Without a range setting the two words give no hit; with a range of 2 verses they match
        // across Gn 3, 1 and Gn 3, 2.
        assertEquals(ecran.getString(R.string.nombre_resultats, 0), lignes().get(0));
        plage.setText("2");
        chercher("serpent fruit");
        assertEquals(Arrays.asList("Gn 3, 1", "Gn 3, 2"), libelles());
        // A non-numeric range value gives an empty verse list.
        plage.setText("abc");
        chercher("serpent fruit");
        assertEquals(Arrays.asList(), libelles());

        // A value of 2 keeps only the first two "jour" verses; -4 does not limit the count, so all
        // nine come back.
        nbRes.setText("2");
        chercher("jour");
        assertEquals(Arrays.asList("Gn 1, 5", "Gn 2, 2"), libelles());
        nbRes.setText("-4");
        chercher("jour");
        assertEquals(9, libelles().size());
    }

    @Test
    public void optionsDuPanneauExclusionsEtPhrases() throws Exception {
        demarrer();
        // The options button toggles the panel between GONE and VISIBLE.
        View bloc = vue(R.id.blocOptions);
        assertEquals(View.GONE, bloc.getVisibility());
        vue(R.id.boutonOptions).performClick();
        assertEquals(View.VISIBLE, bloc.getVisibility());
        vue(R.id.boutonOptions).performClick();
        assertEquals(View.GONE, bloc.getVisibility());

        // Chaque case, ses termes, le nombre de résultats sans puis avec elle.
        Object[][] cas = {
                {R.id.caseCasse, "parole", 1, 0},
                {R.id.caseAccent, "eve", 3, 0},
                {R.id.casePonct, "\"ciel et\"", 3, 2},
                {R.id.caseDebutMot, "our", 12, 0},
                {R.id.caseFinMot, "jou", 9, 0},
                {R.id.caseOrdre, "ténèbres lumière", 3, 0},
                {R.id.caseOu, "abdias paul", 0, 2},
        };
        // Each row holds a checkbox id, the terms, the verse count with the box off, then the
        // count with it on; for example, caseCasse turns one "parole" hit into none.
        for (Object[] c : cas) {
            CheckBox caseOption = vue((Integer) c[0]);
            chercher((String) c[1]);
            assertEquals(c[1].toString(), c[2], libelles().size());
            // The panel is closed at this point, so it is opened before the box is clicked; the
            // search then closes it again.
            vue(R.id.boutonOptions).performClick();
            caseOption.performClick();
            chercher((String) c[1]);
            assertEquals(c[1].toString(), c[3], libelles().size());
            assertEquals(View.GONE, bloc.getVisibility());
            // Cleared again so that each case measures only its own option.
            caseOption.setChecked(false);
        }

        // A leading minus excludes verses that contain the term; quotes make a phrase, and
        // exclusions also work on phrases.
        chercher("lumière -nuit");
        assertEquals(Arrays.asList("Gn 1, 3", "Gn 1, 4", "Jn 1, 2", "Jn 1, 3"), libelles());
        chercher("\"la terre\" -\"le ciel\"");
        assertEquals(Arrays.asList("Gn 1, 2", "Gn 2, 4"), libelles());
    }

    @Test
    public void lesLivresEtChapitresBornentLaRecherche() throws Exception {
        demarrer();
        // Picking Genèse gives the start-chapter spinner four entries, with position 3 being
        // chapter "3".
        choisir(R.id.spinnerLivreDebut, 1);
        Spinner chapitres = vue(R.id.spinnerChapitreDebut);
        assertEquals(4, chapitres.getCount());
        assertEquals("3", chapitres.getItemAtPosition(3));
        // Bounds the search from Genèse chapter 2 to Jean at chapter position 1, so earlier and
        // later matches drop out.
        choisir(R.id.spinnerChapitreDebut, 2);
        choisir(R.id.spinnerLivreFin, 3);
        choisir(R.id.spinnerChapitreFin, 1);
        chercher("jour");
        assertEquals(Arrays.asList("Gn 2, 2", "Gn 2, 3", "Gn 2, 4", "Gn 3, 4"), libelles());

        // Starting at Jean and resetting the end chapter to position 0 leaves only Jn 1, 3 of the
        // three earlier matches.
        choisir(R.id.spinnerLivreDebut, 3);
        choisir(R.id.spinnerChapitreFin, 0);
        chercher("lumière ténèbres");
        assertEquals(Arrays.asList("Jn 1, 3"), libelles());
    }

    @Test
    public void referencesSansLigneDeCompte() throws Exception {
        demarrer();
        // A leading "=" reads the terms as references made of book, chapter, "v", then verses as
        // ranges and lists, here 1 to 3 and 5; no count row comes first, so row 0 is the first
        // verse.
        chercher("=Gn1v1-3,5");
        assertEquals(Arrays.asList("Gn 1, 1", "Gn 1, 2", "Gn 1, 3", "Gn 1, 5"), libelles());
        assertEquals("Gn 1, 1 : Au tout début, Dieu fit le ciel et la terre.", lignes().get(0));
        // Upper case and the accented full name still match, "a" spans from chapter 1 to verse 1
        // of chapter 2, and several references are joined in order.
        chercher("=GENÈSE1a2v1 =1co13v4");
        assertEquals(Arrays.asList("Gn 1, 1", "Gn 1, 2", "Gn 1, 3", "Gn 1, 4", "Gn 1, 5", "Gn 2, 1",
                "1 Co 13, 4"), libelles());
        // A chapter absent from the corpus leaves only the aucun_resultat row.
        chercher("=Gn9");
        assertEquals(Arrays.asList(ecran.getString(R.string.aucun_resultat)), lignes());

        // Sans termes : le chapitre choisi du livre de début, ou son premier.
        ((EditText) vue(R.id.champTermes)).setText("");
        choisir(R.id.spinnerLivreDebut, 2);
        // The result is asserted right after the click with no idle, so the chapter is filled
        // synchronously.
        vue(R.id.boutonRechercher).performClick();
        assertEquals(Arrays.asList("Abd 1", "Abd 2", "Abd 3", "Abd 4"), libelles());
        choisir(R.id.spinnerLivreDebut, 4);
        choisir(R.id.spinnerChapitreDebut, 2);
        vue(R.id.boutonRechercher).performClick();
        assertEquals(5, libelles().size());
        assertEquals("1 Co 13, 1", libelles().get(0));
    }

    @Test
    public void doubleToucherOuvreLeChapitreDuVerset() throws Exception {
        demarrer();
        chercher("cœur");
        // Double-tapping the row at position 2 replaces the results with that verse's whole
        // chapter, where row i is Abd i+1 and only the tapped verse's row is actif.
        doubleToucher(2);
        assertEquals(Arrays.asList("Abd 1", "Abd 2", "Abd 3", "Abd 4"), libelles());
        ResultatsAdapter adaptateur = (ResultatsAdapter) liste().getAdapter();
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 2, adaptateur.ligne(i).actif);
        }
        // Dans un chapitre, le double toucher ne fait rien.
        doubleToucher(0);
        assertEquals(4, libelles().size());
    }

    @Test
    public void navigationEntreChapitresEtLivres() throws Exception {
        demarrer();
        chercher("serpent");
        // Row 2 of a "serpent" search opens Genèse 3.
        doubleToucher(2);
        assertEquals("Gn 3, 1", libelles().get(0));

        // A leftward swipe moves to the next chapter, here Abdias; a rightward swipe goes back.
        balayer(-300);
        assertEquals(Arrays.asList("Abd 1", "Abd 2", "Abd 3", "Abd 4"), libelles());
        balayer(300);
        assertEquals("Gn 3, 1", libelles().get(0));

        View suivant = vue(R.id.boutonChapSuivant);
        View precedent = vue(R.id.boutonChapPrecedent);
        assertEquals(View.GONE, suivant.getVisibility());
        long t = SystemClock.uptimeMillis();
        // While a finger rests near the right edge only the next-chapter button shows.
        toucher(MotionEvent.ACTION_DOWN, liste().getWidth() - 2, 50, t, t);
        assertEquals(View.VISIBLE, suivant.getVisibility());
        assertEquals(View.GONE, precedent.getVisibility());
        toucher(MotionEvent.ACTION_UP, liste().getWidth() - 2, 50, t, t + 10);
        suivant.performClick();
        // Three simulated seconds let the chapter change finish and the button hide again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Abd 1", libelles().get(0));
        assertEquals(View.GONE, suivant.getVisibility());
        precedent.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Gn 3, 1", libelles().get(0));

        // Rien au-delà des bouts du corpus.
        chercher("cymbale");
        doubleToucher(2);
        balayer(-300);
        assertEquals("1 Co 13, 1", libelles().get(0));
        chercher("tout début");
        doubleToucher(2);
        balayer(300);
        assertEquals("Gn 1, 1", libelles().get(0));
        assertEquals(5, libelles().size());
    }

    @Test
    public void retourDUnChapitreAuxDerniersResultatsPuisRetourSysteme() throws Exception {
        demarrer();
        chercher("lumière ténèbres");
        List<String> resultats = lignes();
        // The first Back returns from the chapter to the exact rows of the last search without
        // finishing the activity; the second Back finishes it.
        doubleToucher(4);
        assertEquals(5, libelles().size());
        ecran.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(resultats, lignes());
        assertFalse(ecran.isFinishing());
        ecran.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ecran.isFinishing());
        // Si le système ne fait que mettre l'application en arrière-plan, Retour sert encore.
        doubleToucher(4);
        ecran.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(resultats, lignes());
    }

    @Test
    public void aideEnCinqSectionsFermeeParUnToucher() throws Exception {
        demarrer();
        vue(R.id.boutonAide).performClick();
        // The help is an AlertDialog whose custom view is a ScrollView holding a single TextView.
        AlertDialog dialogue = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogue.isShowing());
        ScrollView defilement = (ScrollView) ((ViewGroup) dialogue.findViewById(android.R.id.custom)).getChildAt(0);
        TextView contenu = (TextView) defilement.getChildAt(0);
        String texte = contenu.getText().toString();
        for (int titre : new int[] {R.string.aide_titre_presentation, R.string.aide_titre_utilisation,
                R.string.aide_titre_options, R.string.aide_titre_texte_biblique, R.string.aide_titre_navigation}) {
            // Each section title must be followed by a line break in the help text.
            assertTrue(texte.contains(ecran.getString(titre) + "\n"));
        }
        contenu.performClick();
        assertFalse(dialogue.isShowing());
    }

    @Test
    public void tailleDuTexteGardeeEtEcranRecree() throws Exception {
        demarrer();
        SwitchCompat interrupteur = vue(R.id.toggleTaillePolice);
        // The switch is on by default.
        assertTrue(interrupteur.isChecked());
        interrupteur.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The switch recreates the activity; the controller returns the new instance, which has
        // fontScale 0.85 and the switch left off.
        RechercheActivity recree = controleur.get();
        assertTrue(recree != ecran);
        assertEquals(0.85f, recree.getResources().getConfiguration().fontScale, 0.001f);
        assertFalse(((SwitchCompat) recree.findViewById(R.id.toggleTaillePolice)).isChecked());
    }

    @Test
    public void viderEffaceLesTermesEtRendLeCurseur() throws Exception {
        demarrer();
        EditText champ = vue(R.id.champTermes);
        champ.setText("lumière");
        // Focus is moved away first, so the check proves that Vider gives focus back to the terms
        // field.
        vue(R.id.boutonOptions).requestFocus();
        vue(R.id.boutonVider).performClick();
        assertEquals("", champ.getText().toString());
        assertTrue(champ.hasFocus());
    }
}
