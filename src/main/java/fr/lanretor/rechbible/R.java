package fr.lanretor.rechbible;

public final class R {
  private R() {}

  public static final class drawable {
    public static int bordure = 2131165263;

    public static int cercle = 2131165272;

    private drawable() {}
  }

  public static final class id {
    public static int blocOptions = 2131230783;

    public static int boutonAide = 2131230786;

    public static int boutonChapPrecedent = 2131230787;

    public static int boutonChapSuivant = 2131230788;

    public static int boutonOptions = 2131230789;

    public static int boutonRechercher = 2131230790;

    public static int boutonVider = 2131230791;

    public static int caseAccent = 2131230793;

    public static int caseCasse = 2131230794;

    public static int caseDebutMot = 2131230795;

    public static int caseFinMot = 2131230796;

    public static int caseOrdre = 2131230797;

    public static int caseOu = 2131230798;

    public static int casePonct = 2131230799;

    public static int champNbPlage = 2131230801;

    public static int champNbRes = 2131230802;

    public static int champTermes = 2131230803;

    public static int listeResultats = 2131230839;

    public static int racine = 2131230855;

    public static int spinnerChapitreDebut = 2131230881;

    public static int spinnerChapitreFin = 2131230882;

    public static int spinnerLivreDebut = 2131230883;

    public static int spinnerLivreFin = 2131230884;

    public static int texte = 2131230909;

    public static int texteStatut = 2131230910;

    public static int toggleTaillePolice = 2131230915;

    private id() {}
  }

  public static final class layout {
    public static int activity_recherche = 2131427356;

    public static int item_espacement = 2131427360;

    public static int item_ligne = 2131427361;

    public static int spinner_item_ferme = 2131427371;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int aide_bouton_description = 2131558427;

    public static int aide_texte_navigation = 2131558428;

    public static int aide_texte_options = 2131558429;

    public static int aide_texte_presentation = 2131558430;

    public static int aide_texte_texte_biblique = 2131558431;

    public static int aide_texte_utilisation = 2131558432;

    public static int aide_titre = 2131558433;

    public static int aide_titre_navigation = 2131558434;

    public static int aide_titre_options = 2131558435;

    public static int aide_titre_presentation = 2131558436;

    public static int aide_titre_texte_biblique = 2131558437;

    public static int aide_titre_utilisation = 2131558438;

    public static int aucun_resultat = 2131558440;

    public static int btn_chap_precedent = 2131558441;

    public static int btn_chap_precedent_description = 2131558442;

    public static int btn_chap_suivant = 2131558443;

    public static int btn_chap_suivant_description = 2131558444;

    public static int btn_options = 2131558445;

    public static int btn_rechercher = 2131558446;

    public static int effacer_termes_description = 2131558454;

    public static int erreur_recherche = 2131558455;

    public static int exemple_taille_police = 2131558456;

    public static int indication_termes = 2131558457;

    public static int label_chapitre = 2131558458;

    public static int label_debut = 2131558459;

    public static int label_fin = 2131558460;

    public static int label_livre = 2131558461;

    public static int label_nb_plage = 2131558462;

    public static int label_nb_res = 2131558463;

    public static int label_termes_recherches = 2131558464;

    public static int label_termes_sont = 2131558465;

    public static int nom_app = 2131558466;

    public static int nombre_resultats = 2131558467;

    public static int opt_accent = 2131558468;

    public static int opt_casse = 2131558469;

    public static int opt_debut_mot = 2131558470;

    public static int opt_fin_mot = 2131558471;

    public static int opt_ordre = 2131558472;

    public static int opt_ou = 2131558473;

    public static int opt_ponct = 2131558474;

    public static int option_debut_texte = 2131558475;

    public static int option_fin_texte = 2131558476;

    public static int option_tout_livre = 2131558477;

    public static int statut_chargement = 2131558480;

    public static int statut_erreur_chargement = 2131558481;

    public static int statut_pret = 2131558482;

    public static int toggle_taille_police_description = 2131558483;

    private string() {}
  }
}
