/*
 * Feeds a RecyclerView from a list of LigneAffichee rows. remplacer swaps in a whole new list.
 * getItemViewType passes each row's type through, so onCreateViewHolder can inflate a blank
 * spacing layout for TYPE_ESPACEMENT and item_ligne wrapped in a VueLigne for every other type.
 * onBindViewHolder then styles that VueLigne according to the row type. Verse rows are built as a
 * spannable with a bold label and highlighted zones.
 */
package fr.lanretor.rechbible.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.lanretor.rechbible.R;
import fr.lanretor.rechbible.moteur.affichage.LigneVerset;

import java.util.Collections;
import java.util.List;

/**
 * Adaptateur de l'écran résultats : versets (libellé gras, zones surlignées en jaune pâle),
 * ligne blanche de séparation, ligne du compte des résultats (gras, centrée, fond cyan clair)
 * et lignes de texte simples.
 */
public final class ResultatsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int COULEUR_ACTIF = 0xFFE0E0E0;      // gris clair (verset actif)
    private static final int COULEUR_COMPTE = 0xFFE0FFFF;     // cyan clair (ligne du compte)
    private static final int COULEUR_SURLIGNAGE = 0xFFFFF59D; // jaune pâle sur les zones surlignées

    private List<LigneAffichee> lignes = Collections.emptyList();

    /**
     * The list is kept as given, not copied, so changing it later without calling remplacer again
     * leaves the view out of step. notifyDataSetChanged rebinds every row.
     */
    public void remplacer(List<LigneAffichee> nouvellesLignes) {
        this.lignes = nouvellesLignes;
        notifyDataSetChanged();
    }

    /**
     * Returns null rather than throwing when the position is outside the list, for example -1 or a
     * stale index after a replacement.
     */
    public LigneAffichee ligne(int position) {
        return position >= 0 && position < lignes.size() ? lignes.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        return lignes.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Spacing rows get an empty anonymous holder because onBindViewHolder returns early for
        // them and never touches their view.
        if (viewType == LigneAffichee.TYPE_ESPACEMENT) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_espacement, parent, false)) {
            };
        }
        return new VueLigne(inflater.inflate(R.layout.item_ligne, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder porteur, int position) {
        LigneAffichee l = lignes.get(position);
        if (l.type == LigneAffichee.TYPE_ESPACEMENT) {
            return;
        }
        // This cast holds only because onCreateViewHolder builds a VueLigne for every type except
        // TYPE_ESPACEMENT.
        VueLigne vueLigne = (VueLigne) porteur;
        if (l.type == LigneAffichee.TYPE_VERSET) {
            LigneVerset v = l.verset;
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(v.libelle).append(" : ");
            // The bold span covers only the label and " : ". It is applied before the verse text
            // is appended, so sb.length() still ends at the prefix.
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int debutTexte = sb.length();
            sb.append(v.texte);
            // Zones are [start, end) offsets into v.texte, shifted past the prefix. With the label
            // "Gn 1, 1" the prefix is 10 characters, so zone {3, 8} becomes 13..18. A zone outside
            // the text makes setSpan throw.
            for (int[] zone : v.zones) {
                sb.setSpan(new BackgroundColorSpan(COULEUR_SURLIGNAGE),
                        debutTexte + zone[0], debutTexte + zone[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Typeface and background are set on every bind because a recycled VueLigne may still
            // carry a count row's bold style or cyan fill.
            vueLigne.texte.setTypeface(null, Typeface.NORMAL);
            vueLigne.texte.setText(sb);
            vueLigne.itemView.setBackgroundColor(l.actif ? COULEUR_ACTIF : Color.TRANSPARENT);
        } else if (l.type == LigneAffichee.TYPE_COMPTE) {
            vueLigne.texte.setTypeface(null, Typeface.BOLD);
            vueLigne.texte.setText(l.texte);
            vueLigne.texte.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            vueLigne.itemView.setBackgroundColor(COULEUR_COMPTE);
        } else {
            // Plain text rows reset the gravity to START, undoing the centring a recycled count
            // row may have left.
            vueLigne.texte.setTypeface(null, Typeface.BOLD);
            vueLigne.texte.setText(l.texte);
            vueLigne.texte.setGravity(Gravity.START);
            vueLigne.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return lignes.size();
    }

    /**
     * Holds the TextView with id texte, looked up once when the holder is created instead of on
     * each bind.
     */
    static final class VueLigne extends RecyclerView.ViewHolder {
        final TextView texte;

        VueLigne(View v) {
            super(v);
            texte = v.findViewById(R.id.texte);
        }
    }
}
