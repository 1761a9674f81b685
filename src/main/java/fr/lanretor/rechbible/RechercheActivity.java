package fr.lanretor.rechbible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.lanretor.rechbible.adapters.LigneAffichee;
import fr.lanretor.rechbible.adapters.ResultatsAdapter;
import fr.lanretor.rechbible.moteur.CorpusCharge;
import fr.lanretor.rechbible.moteur.affichage.Chapitres;
import fr.lanretor.rechbible.moteur.affichage.Lecture;
import fr.lanretor.rechbible.moteur.affichage.LigneVerset;
import fr.lanretor.rechbible.moteur.format.VerseMeta;
import fr.lanretor.rechbible.moteur.recherche.MoteurEtOu;
import fr.lanretor.rechbible.moteur.recherche.RechInput;
import fr.lanretor.rechbible.moteur.recherche.RechercheMotCle;
import fr.lanretor.rechbible.moteur.recherche.Tokenisation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Écran principal : recherche des mots-clefs et consultation des chapitres.
 *
 * RESPONSABILITÉ. Orchestrer le chargement du moteur, déclencher les recherches,
 * et afficher soit la liste des résultats soit la lecture d'un chapitre en replaçant
 * le contenu du RecyclerView géré par {@link ResultatsAdapter}.
 *
 * MODES.
 * <ul>
 *   <li>RECHERCHE — la liste contient les résultats (un bloc par occurrence).</li>
 *   <li>CHAPITRE — la liste contient le texte d'un chapitre entier, le verset
 *       servant d'entrée (double-tap) est centré à l'écran.
 *       Le balayage horizontal, le toucher de bord et les boutons
 *       de navigation permettent de passer d'un chapitre à l'autre.
 *       Le bouton Retour système revient à la liste des résultats.</li>
 * </ul>
 */
public class RechercheActivity extends AppCompatActivity {

    private static final String PREFS_NOM = "fr.lanretor.rechbib.preferences";
    private static final String CLE_TAILLE_NORMALE = "taille_police_normale";

    /** Facteur d'échelle de police appliqué à toute l'activité. */
    private static final float ECHELLE_NORMALE = 1.0f;
    private static final float ECHELLE_PETITE = 0.85f;

    private TextView texteStatut;
    private EditText champTermes;
    private Button boutonRechercher;
    private Button boutonOptions;
    private Button boutonAide;
    private SwitchCompat toggleTaillePolice;
    private Button boutonVider;
    private View blocOptions;

    private CheckBox caseCasse;
    private CheckBox caseAccent;
    private CheckBox casePonct;
    private CheckBox caseDebutMot;
    private CheckBox caseFinMot;
    private CheckBox caseOrdre;
    private CheckBox caseOu;
    private EditText champNbPlage;
    private EditText champNbRes;

    private Spinner spinnerLivreDebut;
    private Spinner spinnerChapitreDebut;
    private Spinner spinnerLivreFin;
    private Spinner spinnerChapitreFin;

    private RecyclerView listeResultats;
    private final ResultatsAdapter adaptateur = new ResultatsAdapter();

    private CorpusCharge corpusCharge;

    /** Chapitres proposés par les Spinners chapitre de début et de fin, recalculés à chaque choix de livre. */
    private List<Integer> chapitresSpinnerDebut = Collections.emptyList();
    private List<Integer> chapitresSpinnerFin = Collections.emptyList();

    /**
     * Dernier affichage de la liste des résultats. Sert à restaurer l'écran
     * Résultats quand l'utilisateur quitte un chapitre via le bouton Retour
     * système.
     */
    private List<LigneAffichee> dernieresLignesResultats = Collections.emptyList();

    private boolean modeChapitre = false;
    /** État courant en MODE CHAPITRE — utilisé par les boutons de navigation. */
    private int chapLivreCourant = -1;
    private int chapNumeroCourant = -1;

    /** Vrai tant que le dialogue d'aide est ouvert — évite de déclencher la navigation. */
    private boolean dialogueAideOuvert = false;

    private static final long DELAI_AVANT_FONDU_MS = 500;
    private static final long DUREE_FONDU_MS = 1500;

    /**
     * Each row pairs a title string with its text string, shown in this order.
     */
    private static final int[][] SECTIONS_AIDE = {
            { R.string.aide_titre_presentation, R.string.aide_texte_presentation },
            { R.string.aide_titre_utilisation, R.string.aide_texte_utilisation },
            { R.string.aide_titre_options, R.string.aide_texte_options },
            { R.string.aide_titre_texte_biblique, R.string.aide_texte_texte_biblique },
            { R.string.aide_titre_navigation, R.string.aide_texte_navigation },
    };

    /**
     * Lit la préférence de taille AVANT que le Context soit utilisé pour inflater
     * la vue — indispensable pour que le fontScale soit appliqué dès le layout.
     */
    private static boolean tailleNormale(Context contexte) {
        return contexte.getSharedPreferences(PREFS_NOM, Context.MODE_PRIVATE)
                .getBoolean(CLE_TAILLE_NORMALE, true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The scale must be set on the base context before super is called, so every view inflated
        // afterwards uses it. Changing the preference only takes effect after recreate(), which
        // runs this again.
        float echelle = tailleNormale(newBase) ? ECHELLE_NORMALE : ECHELLE_PETITE;
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = echelle;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recherche);

        View racine = findViewById(R.id.racine);
        // The root is padded by the system bar insets so content does not sit under them.
        ViewCompat.setOnApplyWindowInsetsListener(racine, (vue, insets) -> {
            Insets barres = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            vue.setPadding(barres.left, barres.top, barres.right, barres.bottom);
            return insets;
        });

        // Thresholds are converted from dp to pixels once, using the current screen density.
        seuilBalayagePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        seuilBordPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());

        lierVues();
        configurerListeResultats();
        configurerEcouteurs();

        champTermes.requestFocus();

        // Gestion du bouton retour :
        // - en MODE CHAPITRE, le retour restaure l'écran Résultats ;
        // - sinon, le callback se désactive et délègue au comportement système.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // In chapter mode, Back rebuilds the screen from the saved results list without
                // running the search again.
                if (modeChapitre) {
                    quitterModeChapitre();
                    adaptateur.remplacer(dernieresLignesResultats);
                    return;
                }
                // Disabling the callback before re-dispatching makes the dispatcher fall through
                // to the system behaviour. With the callback still enabled, onBackPressed() would
                // come straight back here forever. It is enabled again afterwards, for when the
                // system only moves the app to the background.
                this.setEnabled(false);
                RechercheActivity.this.getOnBackPressedDispatcher().onBackPressed();
                this.setEnabled(true);
            }
        });

        ChargementMoteur.charger(this, new ChargementMoteur.Rappel() {
            @Override
            public void surCharge(CorpusCharge charge) {
                onMoteurCharge(charge);
            }

            @Override
            public void surErreur(Exception erreur) {
                texteStatut.setText(getString(R.string.statut_erreur_chargement, String.valueOf(erreur)));
            }
        });
    }

    private void lierVues() {
        texteStatut = findViewById(R.id.texteStatut);
        champTermes = findViewById(R.id.champTermes);
        boutonRechercher = findViewById(R.id.boutonRechercher);
        boutonOptions = findViewById(R.id.boutonOptions);
        boutonAide = findViewById(R.id.boutonAide);
        toggleTaillePolice = findViewById(R.id.toggleTaillePolice);
        boutonVider = findViewById(R.id.boutonVider);
        blocOptions = findViewById(R.id.blocOptions);

        caseCasse = findViewById(R.id.caseCasse);
        caseAccent = findViewById(R.id.caseAccent);
        casePonct = findViewById(R.id.casePonct);
        caseDebutMot = findViewById(R.id.caseDebutMot);
        caseFinMot = findViewById(R.id.caseFinMot);
        caseOrdre = findViewById(R.id.caseOrdre);
        caseOu = findViewById(R.id.caseOu);
        champNbPlage = findViewById(R.id.champNbPlage);
        champNbRes = findViewById(R.id.champNbRes);

        spinnerLivreDebut = findViewById(R.id.spinnerLivreDebut);
        spinnerChapitreDebut = findViewById(R.id.spinnerChapitreDebut);
        spinnerLivreFin = findViewById(R.id.spinnerLivreFin);
        spinnerChapitreFin = findViewById(R.id.spinnerChapitreFin);

        listeResultats = findViewById(R.id.listeResultats);

        boutonChapPrecedent = findViewById(R.id.boutonChapPrecedent);
        boutonChapSuivant = findViewById(R.id.boutonChapSuivant);
    }

    // -------------------------------------------------------------------------
    //  Chargement et remplissage des Spinners
    // -------------------------------------------------------------------------

    private void onMoteurCharge(CorpusCharge charge) {
        // Once the corpus is loaded, the status line is hidden. On a loading error it stays
        // visible with the message.
        this.corpusCharge = charge;
        texteStatut.setText(getString(
                R.string.statut_pret, charge.nombreVersets(), charge.nCaracteres));
        texteStatut.setVisibility(View.GONE);

        // Spinners livre : un placeholder suivi des libellés longs des livres.
        remplirSpinnerLivres(spinnerLivreDebut, R.string.option_debut_texte);
        remplirSpinnerLivres(spinnerLivreFin, R.string.option_fin_texte);

        // Spinners chapitre : seulement le placeholder « tout le livre » au départ.
        spinnerChapitreDebut.setAdapter(adaptateurChapitrePlaceholder());
        spinnerChapitreFin.setAdapter(adaptateurChapitrePlaceholder());

        // The search button remains disabled until this point.
        majEtatBoutonRechercher();
    }

    private void remplirSpinnerLivres(Spinner spinner, int idChainePlaceholder) {
        List<String> items = new ArrayList<>();
        items.add(getString(idChainePlaceholder));
        items.addAll(corpusCharge.libelleLongParLivre);
        ArrayAdapter<String> adaptateurSpinner = new ArrayAdapter<>(
                this, R.layout.spinner_item_ferme, items);
        adaptateurSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adaptateurSpinner);
    }

    private ArrayAdapter<String> adaptateurChapitrePlaceholder() {
        ArrayAdapter<String> adaptateurChapitre = new ArrayAdapter<>(
                this, R.layout.spinner_item_ferme,
                Collections.singletonList(getString(R.string.option_tout_livre)));
        adaptateurChapitre.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adaptateurChapitre;
    }

    // -------------------------------------------------------------------------
    //  Écouteurs
    // -------------------------------------------------------------------------

    private void configurerEcouteurs() {
        boutonRechercher.setOnClickListener(v -> lancerRecherche());

        champTermes.setOnEditorActionListener((vue, actionId, evenement) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                lancerRecherche();
                return true;
            }
            return false;
        });

        champTermes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                majEtatBoutonRechercher();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        boutonOptions.setOnClickListener(v -> afficherOptions(blocOptions.getVisibility() != View.VISIBLE));
        boutonAide.setOnClickListener(v -> afficherAide());

        // The initial state is set before the listener is attached. Otherwise restoring the saved
        // value would write the preference and call recreate() on every creation.
        toggleTaillePolice.setChecked(tailleNormale(this));
        toggleTaillePolice.setOnCheckedChangeListener((bouton, normale) -> {
            getSharedPreferences(PREFS_NOM, MODE_PRIVATE)
                    .edit().putBoolean(CLE_TAILLE_NORMALE, normale).apply();
            // Recreating is needed because the font scale is applied only in attachBaseContext.
            recreate();
        });

        boutonVider.setOnClickListener(v -> {
            champTermes.setText("");
            champTermes.requestFocus();
        });

        // Spinners chapitre repeuplés selon le livre choisi
        spinnerLivreDebut.setOnItemSelectedListener(nouvelEcouteurLivre(spinnerChapitreDebut, true));
        spinnerLivreFin.setOnItemSelectedListener(nouvelEcouteurLivre(spinnerChapitreFin, false));

        // Boutons de navigation chapitre
        boutonChapPrecedent.setOnClickListener(v -> {
            montrerBoutonTemporairement(boutonChapPrecedent, fondreBoutonPrecedent);
            naviguerChapitre(false);
        });
        boutonChapSuivant.setOnClickListener(v -> {
            montrerBoutonTemporairement(boutonChapSuivant, fondreBoutonSuivant);
            naviguerChapitre(true);
        });
    }

    /**
     * Crée un {@link AdapterView.OnItemSelectedListener} qui repeuple le Spinner
     * chapitre associé au Spinner livre sélectionné.
     *
     * @param spinnerChapitre le Spinner chapitre à repeupler
     * @param estDebut        true pour le Spinner de début, false pour celui de fin
     */
    private AdapterView.OnItemSelectedListener nouvelEcouteurLivre(Spinner spinnerChapitre, boolean estDebut) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                List<String> items = new ArrayList<>();
                items.add(getString(R.string.option_tout_livre));
                List<Integer> chapitres;

                // Position 0 is the placeholder, so book ids are shifted by one. Position 3 gives
                // idLivre 2. With no corpus loaded, the chapter spinner stays disabled with only
                // its placeholder.
                if (position > 0 && corpusCharge != null) {
                    int idLivre = position - 1;
                    chapitres = Chapitres.chapitresDuLivre(corpusCharge, idLivre);
                    for (int numero : chapitres) {
                        items.add(String.valueOf(numero));
                    }
                    spinnerChapitre.setEnabled(true);
                } else {
                    chapitres = Collections.emptyList();
                    spinnerChapitre.setEnabled(false);
                }

                // The chosen chapter numbers are kept so a chapter-spinner position can be mapped
                // back. Position p (p > 0) means chapitres.get(p - 1).
                if (estDebut)
                    chapitresSpinnerDebut = chapitres;
                else
                    chapitresSpinnerFin = chapitres;

                ArrayAdapter<String> adaptateurSpinner = new ArrayAdapter<>(
                        RechercheActivity.this, R.layout.spinner_item_ferme, items);
                adaptateurSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerChapitre.setAdapter(adaptateurSpinner);

                // Choosing a start book alone can enable searching with an empty text field.
                majEtatBoutonRechercher();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /** Active le bouton Rechercher si le champ est non vide OU un livre est choisi. */
    private void majEtatBoutonRechercher() {
        // Searching is impossible before the corpus is loaded, whatever the input.
        if (corpusCharge == null) {
            boutonRechercher.setEnabled(false);
            return;
        }
        boolean texteVide = champTermes.getText().toString().trim().isEmpty();
        boolean livreDebutChoisi = spinnerLivreDebut.getSelectedItemPosition() > 0;
        // The search needs either non-blank text or a chosen start book. The end book alone is not
        // enough.
        boutonRechercher.setEnabled(!texteVide || livreDebutChoisi);
    }

    private void afficherOptions(boolean visible) {
        blocOptions.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void afficherAide() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Each help section is a bold title followed by its text, with a blank line between
        // sections.
        for (int i = 0; i < SECTIONS_AIDE.length; i++) {
            if (i > 0)
                sb.append("\n\n");
            int debutTitre = sb.length();
            sb.append(getString(SECTIONS_AIDE[i][0]));
            // The bold span covers only the title. With exclusive bounds, the text appended
            // afterwards is not bold.
            sb.setSpan(new StyleSpan(Typeface.BOLD), debutTitre, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("\n").append(getString(SECTIONS_AIDE[i][1]));
        }

        TextView contenu = new TextView(this);
        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        contenu.setPadding(padding, padding, padding, padding);
        contenu.setText(sb);

        // ScrollView : le contenu peut dépasser la hauteur de l'écran.
        ScrollView defilement = new ScrollView(this);
        defilement.addView(contenu);

        AlertDialog dialogue = new AlertDialog.Builder(this)
                .setTitle(R.string.aide_titre)
                .setView(defilement)
                .setCancelable(true)
                .create();

        dialogue.setCanceledOnTouchOutside(true);

        // Tap sur le texte ou la ScrollView ferme le dialogue. Le tap hors-boîte et
        // le bouton Retour le ferment aussi (annulable).
        contenu.setOnClickListener(v -> dialogue.dismiss());
        defilement.setOnClickListener(v -> dialogue.dismiss());

        // The flag is set before show() and cleared on any dismissal, including Back or a tap
        // outside. While it is true, swipes and edge touches are ignored.
        dialogue.setOnDismissListener(d -> dialogueAideOuvert = false);
        dialogueAideOuvert = true;
        dialogue.show();
    }

    // -------------------------------------------------------------------------
    //  Recherche
    //
    //  Construit un {@link RechInput} à partir de la saisie et des options,
    //  puis lance le moteur.
    // -------------------------------------------------------------------------

    private void lancerRecherche() {
        // Options are hidden and the text selected even when the corpus is not yet loaded, so the
        // next typing replaces the terms.
        afficherOptions(false);
        champTermes.requestFocus();
        champTermes.selectAll();
        if (corpusCharge == null) {
            return;
        }

        String texteSaisi = champTermes.getText().toString().trim();

        List<String> motsClefs;
        if (texteSaisi.isEmpty()) {
            // Sans texte : référence au chapitre choisi (ou au premier) du livre de début.
            int posLivre = spinnerLivreDebut.getSelectedItemPosition();
            // With empty text and no start book there is nothing to search.
            if (posLivre <= 0)
                return;
            // The start spinner lists books in the same order as trigrammesLivres, shifted by the
            // placeholder at position 0.
            String trigramme = corpusCharge.corpus.trigrammesLivres.get(posLivre - 1);
            int posChap = spinnerChapitreDebut.getSelectedItemPosition();
            // Without a chosen chapter, the reference points to chapter 1. For chapter 3 the
            // keyword is "=" followed by the book's trigram and "3".
            String chapitre = (posChap > 0)
                    ? String.valueOf(chapitresSpinnerDebut.get(posChap - 1))
                    : "1";
            motsClefs = Collections.singletonList("=" + trigramme + chapitre);
        } else {
            motsClefs = Tokenisation.tokeniserMotsClefs(texteSaisi);
        }

        // Any first keyword starting with "=" counts as a reference, including one typed by the
        // user.
        boolean estReference = !motsClefs.isEmpty() && motsClefs.get(0).startsWith("=");

        Integer debRech = null;
        Integer finRech = null;
        // The book and chapter range applies only to word searches. A reference keeps both bounds
        // null.
        if (!estReference) {
            debRech = indexDebut(spinnerLivreDebut, chapitresSpinnerDebut, spinnerChapitreDebut);
            finRech = indexFin(spinnerLivreFin, chapitresSpinnerFin, spinnerChapitreFin);
        }

        // Empty, non-numeric, zero or negative input falls back to the default. "0", "-4" and
        // "abc" all give 1 here and 50 for the next field.
        int nbPlage = lireEntierPositif(champNbPlage, 1);
        int nbRes = lireEntierPositif(champNbRes, 50);

        RechInput entree = new RechInput(
                motsClefs,
                caseCasse.isChecked(),
                caseAccent.isChecked(),
                casePonct.isChecked(),
                caseOrdre.isChecked(),
                caseDebutMot.isChecked(),
                caseFinMot.isChecked(),
                caseOu.isChecked(),
                nbPlage,
                nbRes,
                debRech,
                finRech);

        // A failure in the engine replaces the list with one error line. That line is also saved
        // as the last results, so Back from a chapter shows it again.
        try {
            List<List<RechercheMotCle.Occurrence>> resultats = MoteurEtOu.rechercher(corpusCharge, entree);
            afficherResultats(resultats, estReference);
        } catch (RuntimeException e) {
            quitterModeChapitre();
            dernieresLignesResultats = Collections.singletonList(
                    LigneAffichee.texte(getString(R.string.erreur_recherche, String.valueOf(e))));
            adaptateur.remplacer(dernieresLignesResultats);
        }
    }

    private static int lireEntierPositif(EditText champ, int valeurParDefaut) {
        try {
            int valeur = Integer.parseInt(champ.getText().toString().trim());
            return (valeur >= 1) ? valeur : valeurParDefaut;
        } catch (NumberFormatException e) {
            return valeurParDefaut;
        }
    }

    /**
     * Renvoie l'indice global du début de l'intervalle demandé, ou {@code null}
     * si aucun livre n'est choisi ou si l'indice est introuvable.
     */
    private Integer indexDebut(Spinner spinnerLivre, List<Integer> chapitresDisponibles, Spinner spinnerChapitre) {
        int posLivre = spinnerLivre.getSelectedItemPosition();
        if (posLivre <= 0)
            return null;
        int idLivre = posLivre - 1;

        int posChap = spinnerChapitre.getSelectedItemPosition();
        int chapitre;
        // With no chapter chosen, the range starts at the book's first listed chapter. An empty
        // list, or a negative index from Chapitres, gives null, meaning no lower bound.
        if (posChap > 0) {
            chapitre = chapitresDisponibles.get(posChap - 1);
        } else {
            if (chapitresDisponibles.isEmpty())
                return null;
            chapitre = chapitresDisponibles.get(0);
        }
        int idx = Chapitres.indiceDebutChapitre(corpusCharge, idLivre, chapitre);
        return (idx >= 0) ? idx : null;
    }

    /**
     * Renvoie l'indice global du dernier verset ciblé, ou {@code null}
     * si aucun livre n'est choisi ou si l'indice est introuvable.
     */
    private Integer indexFin(Spinner spinnerLivre, List<Integer> chapitresDisponibles, Spinner spinnerChapitre) {
        int posLivre = spinnerLivre.getSelectedItemPosition();
        if (posLivre <= 0)
            return null;
        int idLivre = posLivre - 1;

        int posChap = spinnerChapitre.getSelectedItemPosition();
        int chapitre;
        if (posChap > 0) {
            chapitre = chapitresDisponibles.get(posChap - 1);
        } else {
            if (chapitresDisponibles.isEmpty())
                return null;
            // With no chapter chosen, the range ends at the book's last listed chapter.
            chapitre = chapitresDisponibles.get(chapitresDisponibles.size() - 1);
        }
        int idx = Chapitres.indiceFinChapitre(corpusCharge, idLivre, chapitre);
        return (idx >= 0) ? idx : null;
    }

    // -------------------------------------------------------------------------
    //  Affichage des résultats
    // -------------------------------------------------------------------------

    private void afficherResultats(List<List<RechercheMotCle.Occurrence>> resultats,
            boolean estReference) {
        // Sortie du MODE CHAPITRE si actif.
        quitterModeChapitre();

        List<LigneAffichee> affichage = new ArrayList<>();
        // The count line and spacing appear only for word searches. An empty search therefore
        // shows "0" results, while an empty reference shows the "no result" line instead.
        if (!estReference) {
            affichage.add(LigneAffichee.compte(
                    getString(R.string.nombre_resultats, resultats.size())));
            affichage.add(LigneAffichee.espacement());
        }
        if (resultats.isEmpty()) {
            if (estReference) {
                affichage.add(LigneAffichee.texte(getString(R.string.aucun_resultat)));
            }
        } else {
            for (int i = 0; i < resultats.size(); i++) {
                // Blank spacing separates occurrence groups only in word searches. Reference
                // output runs on as continuous text.
                if (i > 0 && !estReference) {
                    affichage.add(LigneAffichee.espacement());
                }
                for (LigneVerset ligne : Lecture.afficherGroupe(corpusCharge, resultats.get(i))) {
                    affichage.add(LigneAffichee.verset(ligne,
                            /* actif= */ false,
                            /* cliquable= */ true));
                }
            }
        }
        // The list is saved before display because the Back handler restores exactly this list.
        dernieresLignesResultats = affichage;
        adaptateur.remplacer(affichage);
        listeResultats.scrollToPosition(0);
    }

    private void configurerListeResultats() {
        listeResultats.setLayoutManager(new LinearLayoutManager(this));
        listeResultats.setAdapter(adaptateur);

        GestureDetector detecteur = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return traiterDoubleTap(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                return traiterBalayage(e1, e2);
            }
        });

        listeResultats.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Détecte un effleurement en bordure de liste pour afficher temporairement
                // le bouton de navigation correspondant. On n'affiche rien si le
                // dialogue d'aide est ouvert.
                if (modeChapitre && e.getActionMasked() == MotionEvent.ACTION_DOWN && !dialogueAideOuvert) {
                    detecterEffleurementBord(e.getX());
                }
                detecteur.onTouchEvent(e);
                // Returning false keeps normal scrolling. The gesture detector still sees every
                // event through this method.
                return false; // ne consomme pas : laisse le RecyclerView défiler normalement
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                detecteur.onTouchEvent(e);
            }
        });
    }

    /**
     * Traite un double-tap sur la liste. Seules les lignes de verset cliquables
     * (résultats de recherche) ouvrent leur chapitre ; les autres sont ignorées.
     */
    private boolean traiterDoubleTap(MotionEvent e) {
        View vue = listeResultats.findChildViewUnder(e.getX(), e.getY());
        if (vue == null)
            return false;
        int position = listeResultats.getChildAdapterPosition(vue);
        LigneAffichee ligne = adaptateur.ligne(position);
        // Only verse lines marked clickable open a chapter. Chapter lines are built with cliquable
        // false, so a double-tap inside a chapter does nothing.
        if (ligne == null || ligne.type != LigneAffichee.TYPE_VERSET || !ligne.cliquable) {
            return false;
        }
        afficherChapitreDepuisResultat(ligne.verset.indiceVerset);
        return true;
    }

    // -------------------------------------------------------------------------
    //  Navigation entre chapitres
    // -------------------------------------------------------------------------

    /**
     * Seuil de distance horizontale (px) au-delà duquel un fling est reconnu
     * comme changement de chapitre. Calculé à l'init selon la densité
     * pour respecter ~60 dp quelle que soit la résolution.
     */
    private float seuilBalayagePx;

    /**
     * Largeur de la bande latérale (px) détectée comme « bord » pour l'affichage
     * temporaire des boutons de navigation. ~32 dp.
     */
    private float seuilBordPx;

    private Button boutonChapPrecedent;
    private Button boutonChapSuivant;

    private final Handler handlerNav = new Handler(Looper.getMainLooper());
    private final Runnable fondreBoutonPrecedent = () -> fondreBouton(boutonChapPrecedent);
    private final Runnable fondreBoutonSuivant = () -> fondreBouton(boutonChapSuivant);

    /**
     * Balayage horizontal dans la liste (MODE CHAPITRE uniquement) — bascule
     * vers le chapitre précédent (balayage vers la droite) ou suivant (vers la gauche).
     * Détection minimale : seuil fixe sur la distance horizontale + rapport
     * horizontal/vertical &gt;= 1,5.
     */
    private boolean traiterBalayage(MotionEvent e1, MotionEvent e2) {
        // Swipes are ignored outside chapter mode, while help is open, when the fling has no start
        // event, and for multi-touch gestures.
        if (!modeChapitre || dialogueAideOuvert || e1 == null || e2 == null)
            return false;
        if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
            return false;

        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // The horizontal distance must reach about 60 dp and be at least 1.5 times the vertical
        // distance. At density 2 the threshold is 120 px: dx = -200, dy = 100 passes, since 200 >=
        // 150, while dx = -200, dy = 150 fails.
        if (Math.abs(dx) < seuilBalayagePx)
            return false;
        if (Math.abs(dx) < Math.abs(dy) * 1.5f)
            return false;

        // A leftward swipe (dx < 0) goes to the next chapter.
        boolean versSuivant = dx < 0;
        naviguerChapitre(versSuivant);
        return true;
    }

    /**
     * Affiche brièvement le bouton correspondant à la bande latérale effleurée.
     */
    private void detecterEffleurementBord(float x) {
        // The left band is the first seuilBordPx pixels and the right band the last ones. At
        // density 3 that is 96 px; on a 1080 px wide list the right band starts after x = 984.
        // Touches in between show nothing.
        if (x < seuilBordPx) {
            montrerBoutonTemporairement(boutonChapPrecedent, fondreBoutonPrecedent);
        } else if (x > listeResultats.getWidth() - seuilBordPx) {
            montrerBoutonTemporairement(boutonChapSuivant, fondreBoutonSuivant);
        }
    }

    /**
     * Rend le bouton visible et opaque, puis programme son fondu après un délai.
     */
    private void montrerBoutonTemporairement(Button bouton, Runnable lancerFondu) {
        // The running fade is cancelled and the button reset to opaque, so a fade in progress does
        // not keep lowering it. Removing the pending Runnable restarts the 500 ms delay on each
        // touch. Each button has its own Runnable, so the other button's timer is untouched.
        bouton.animate().cancel();
        bouton.setAlpha(1f);
        bouton.setVisibility(View.VISIBLE);
        handlerNav.removeCallbacks(lancerFondu);
        handlerNav.postDelayed(lancerFondu, DELAI_AVANT_FONDU_MS);
    }

    private void fondreBouton(Button bouton) {
        bouton.animate()
                .alpha(0f)
                .setDuration(DUREE_FONDU_MS)
                .withEndAction(() -> bouton.setVisibility(View.GONE))
                .start();
    }

    /**
     * Affiche le chapitre du verset cliqué et centre la liste sur ce verset.
     */
    private void afficherChapitreDepuisResultat(int indiceVerset) {
        // The verse's global index gives its book and chapter, and the chapter opens centred on
        // that verse.
        VerseMeta meta = corpusCharge.corpus.metaVersets.get(indiceVerset);
        afficherChapitre(meta.idLivre, meta.chapitre, indiceVerset);
    }

    /**
     * Passe au chapitre adjacent avec une transition animée.
     *
     * @param versSuivant true = chapitre suivant (glissement vers la gauche)
     * false = chapitre précédent (vers la droite)
     */
    private void naviguerChapitre(boolean versSuivant) {
        if (!modeChapitre)
            return;
        // voisin is {book id, chapter number}. null means there is no chapter in that direction,
        // and nothing happens.
        int[] voisin = Chapitres.chapitreAdjacent(
                corpusCharge, chapLivreCourant, chapNumeroCourant, versSuivant);
        if (voisin == null)
            return;
        // -1 opens the neighbour chapter at its top with no highlighted verse.
        animerTransitionChapitre(versSuivant, () -> afficherChapitre(voisin[0], voisin[1], -1));
    }

    /**
     * Glissement + fondu : 120 ms de sortie (décalage de 25 % + alpha 0,3),
     * échange du contenu, puis 150 ms d'entrée depuis l'autre côté.
     */
    private void animerTransitionChapitre(boolean versSuivant, Runnable echangerContenu) {
        float largeur = listeResultats.getWidth();
        // The list moves a quarter of its width towards the swipe direction. On a 1000 px wide
        // list, "next" slides out to -250 px, then enters from +250 px back to 0.
        float decalage = (versSuivant ? -1 : 1) * largeur * 0.25f;
        // Cancelling first stops rapid swipes from stacking animations on the list.
        listeResultats.animate().cancel();
        listeResultats.animate()
                .translationX(decalage)
                .alpha(0.3f)
                .setDuration(120)
                .withEndAction(() -> {
                    // The content is swapped only at the end of the exit animation, while the list
                    // is shifted and dimmed.
                    echangerContenu.run();
                    listeResultats.setTranslationX(-decalage);
                    listeResultats.animate()
                            .translationX(0f)
                            .alpha(1f)
                            .setDuration(150)
                            .start();
                })
                .start();
    }

    /**
     * @param indiceVersetActif indice global à mettre en évidence et à centrer,
     *                          ou {@code -1} si la lecture s'ouvre simplement
     *                          sur le début du chapitre.
     */
    private void afficherChapitre(int idLivre, int chapitre, int indiceVersetActif) {
        List<LigneVerset> lignesChapitre = Chapitres.lireChapitre(corpusCharge, idLivre, chapitre);
        List<LigneAffichee> affichage = new ArrayList<>(lignesChapitre.size());
        int positionActive = -1;

        for (LigneVerset ligne : lignesChapitre) {
            // At most the line whose global index equals indiceVersetActif is marked. If none
            // matches, positionActive stays -1 and the list scrolls to the top.
            boolean actif = ligne.indiceVerset == indiceVersetActif;
            if (actif)
                positionActive = affichage.size();
            affichage.add(LigneAffichee.verset(ligne, actif, /* cliquable= */ false));
        }

        // The mode and current chapter are recorded here, so later navigation always starts from
        // the displayed chapter.
        modeChapitre = true;
        chapLivreCourant = idLivre;
        chapNumeroCourant = chapitre;
        adaptateur.remplacer(affichage);

        if (positionActive >= 0) {
            defilerVersLeMilieu(positionActive);
        } else {
            listeResultats.scrollToPosition(0);
        }
    }

    private void defilerVersLeMilieu(int position) {
        // Posting waits for the new rows to be laid out so the height is known. The offset places
        // the row's top at mid-height: with a 1600 px list it lands 800 px from the top.
        listeResultats.post(() -> {
            LinearLayoutManager lm = (LinearLayoutManager) listeResultats.getLayoutManager();
            if (lm == null)
                return;
            int decalage = listeResultats.getHeight() / 2;
            lm.scrollToPositionWithOffset(position, decalage);
        });
    }

    /**
     * Quitte le MODE CHAPITRE et masque les boutons de navigation. Appelé quand
     * on revient aux Résultats (nouvelle recherche, retour système).
     */
    private void quitterModeChapitre() {
        modeChapitre = false;
        chapLivreCourant = -1;
        chapNumeroCourant = -1;
        // Pending fades are dropped and the buttons reset to opaque but hidden. This way the next
        // reveal starts from a clean state.
        handlerNav.removeCallbacks(fondreBoutonPrecedent);
        handlerNav.removeCallbacks(fondreBoutonSuivant);
        boutonChapPrecedent.animate().cancel();
        boutonChapSuivant.animate().cancel();
        boutonChapPrecedent.setAlpha(1f);
        boutonChapSuivant.setAlpha(1f);
        boutonChapPrecedent.setVisibility(View.GONE);
        boutonChapSuivant.setVisibility(View.GONE);
    }

}
