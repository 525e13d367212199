/*
 * Shows a list of saved favourite stops as draggable cards, for one of two networks (CTS or CTBR),
 * and turns taps on those cards into searches. The kind of the first list entry picks the card
 * layout and the holder's view ids, so the list is expected to hold a single subclass. A tap
 * starts a search for the current time. A long press opens a menu to edit CTS modes, delete the
 * favourite, or pick a custom departure time, and also a date for CTBR. Drag reordering arrives
 * through the ItemMoveCallback contract: touching the handle asks StartDragListener to begin a
 * drag, and onRowMoved reorders the shared list and saves each entry's new index as its weight.
 */
package com.talrorio.straslines.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorio.straslines.R;
import com.talrorio.straslines.interfaces.StartDragListener;
import com.talrorio.straslines.objects.ArretCTBR;
import com.talrorio.straslines.objects.ArretCTS;
import com.talrorio.straslines.objects.Favori;
import com.talrorio.straslines.objects.FavoriCTBR;
import com.talrorio.straslines.objects.FavoriCTS;
import com.talrorio.straslines.objects.RechercheCTBR;
import com.talrorio.straslines.objects.RechercheCTS;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Adaptateur des cartes de favoris CTS
 * Adaptateur des cartes de favoris CTBR
 */

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> implements ItemMoveCallback.ItemTouchHelperContract {

    /*Déclaration de la liste des favoris*/
    private ArrayList<Favori> favoris;
    /**
     * Drag helper that is told which holder to pick up when the user presses a card's handle.
     */
    private final StartDragListener mStartDragListener;
    /**
     * Context for dialogs, resources, toasts, connectivity checks and persistence calls made by
     * the favourites.
     */
    private Activity mActivity;

    /*Constructeur*/
    public RecyclerViewAdapter(ArrayList<Favori> favoris, StartDragListener dragListener, Activity activity) {
        // The reference is kept, not copied. Deletes and drag swaps below change this list in
        // place, so the caller's list changes with it.
        this.favoris = favoris;
        this.mStartDragListener = dragListener;
        this.mActivity = activity;
    }

    /*Création d'un "viewHolder"*/
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflater des cartes de favoris
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Stays null when the list is empty or holds neither subclass, because no layout is
        // inflated in that case.
        View view = null;
        // RecyclerView calls this with a viewType, but here the layout is chosen from the list's
        // first entry instead. Every card therefore gets that entry's layout.
        Favori favori = null;
        if (favoris != null && favoris.size() > 0) favori = favoris.get(0);
        //Choix de la carte selon le type de favori
        if (favori instanceof FavoriCTS)
            //Inflater carte de favori CTS
            view = layoutInflater.inflate(R.layout.item_favoris_cts, parent, false);
        else if (favori instanceof FavoriCTBR)
            //Inflater carte de favori CTBR
            view = layoutInflater.inflate(R.layout.item_favoris_ctbr, parent, false);
        // The favourite is passed so the holder can look up the view ids that belong to the chosen
        // layout.
        return new MyViewHolder(view, favori);
    }

    /**
     * Fills a card and rebinds its listeners on every bind. A recycled holder then always acts on
     * the favourite now at this position and not on an earlier one.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Made final so the anonymous listeners below can capture it.
        final Favori favori = favoris.get(position);
        // A null entry gets no text and no click handlers, but its drag handle is still wired
        // further down.
        if (favori != null) {
            if (favori instanceof FavoriCTS) {
                // CTS card: the stop name, plus the enabled modes as text.
                holder.nom_favori.setText(((FavoriCTS) favori).stop_name);
                // Builds the mode label. With bus and tram both set it is "Bus" + mot_et + "Tram",
                // with only bus it is "Bus", with only tram it is "Tram", and with neither it is
                // empty.
                String checked_modes = "" + (((FavoriCTS) favori).check_bus ? "Bus" : "") +
                        ((((FavoriCTS) favori).check_bus && ((FavoriCTS) favori).check_tram) ? holder.info_favori.getContext().getString(R.string.mot_et) : "") +
                        (((FavoriCTS) favori).check_tram ? "Tram" : "");
                holder.info_favori.setText(checked_modes);
            } else if (favori instanceof FavoriCTBR) {
                // CTBR card: the stop name, the line label, and a line picture.
                holder.nom_favori.setText(((FavoriCTBR) favori).stop_name);
                holder.info_favori.setText(holder.info_favori.getContext().getString(R.string.mot_ligne) + " " + ((FavoriCTBR) favori).ligne);
                // The drawable is looked up by name at run time, so line "3" resolves the resource
                // named "ctbr3". Each line needs a matching drawable in the package.
                holder.line_pic.setImageResource(holder.line_pic.getResources().getIdentifier("ctbr" + ((FavoriCTBR) favori).ligne, "drawable", holder.line_pic.getContext().getPackageName()));
            }

            //Réponse au clic sur la carte
            holder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        // A tap searches departures from this stop starting at the current hour
                        // and minute.
                        @Override
                        public void onClick(View v) {
                            // No search is built without a connection. The user only gets a long
                            // message instead.
                            if (Utils.isInternetOk(mActivity)) {
                                if (favori instanceof FavoriCTS) {
                                    // The locale only affects calendar conventions. Hour and
                                    // minute still come from the device's default time zone.
                                    Calendar now = Calendar.getInstance(Locale.FRANCE);
                                    // The CTS search takes only hour and minute, plus the
                                    // favourite's current bus and tram flags.
                                    construireRechercheCTS(mActivity, (FavoriCTS) favori, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)).lancerRecherche(mActivity);
                                } else if (favori instanceof FavoriCTBR) {
                                    // The CTBR search takes a full Calendar, so date and time
                                    // travel together.
                                    Calendar now = Calendar.getInstance(Locale.FRANCE);
                                    // lancerRecherche runs the search built with its progress
                                    // dialog, using the activity as context.
                                    construireRechercheCTBR(mActivity, (FavoriCTBR) favori, now).lancerRecherche(mActivity);
                                }
                            } else Message.showLong(mActivity, R.string.no_internet);
                        }
                    }
            );

            //Réponse au clic long sur la carte
            holder.itemView.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        // A long press opens an options menu. The items come from a string array,
                        // and their order must match the index checks below.
                        @Override
                        public boolean onLongClick(View v) {
                            // CTS menu order: 0 edits the modes, 1 deletes, 2 picks a custom time.
                            if (favori instanceof FavoriCTS) {
                                final FavoriCTS favoriSelectionneCTS = (FavoriCTS) favori;
                                // This array must list exactly the options handled by the indices
                                // 0 to 2 below.
                                String[] menu_favoris = mActivity.getResources().getStringArray(R.array.favori_cts_menu_items);
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.options);
                                builder.setItems(menu_favoris,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int item) {
                                                // The mode editor shows three choices: Bus, Tram,
                                                // and Bus and Tram.
                                                if (item == 0) {
                                                    /**
                                                     * Option de modification des filtres de recherche du favori
                                                     */
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                    //Initialisation du choix de mode comme dans le favori
                                                    int initialchoix = -1;
                                                    // Maps the saved flags to a choice index. Both flags
                                                    // give 2, tram only gives 1, bus only gives 0. With
                                                    // neither flag the index stays -1, so no choice
                                                    // starts checked.
                                                    if (favoriSelectionneCTS.check_bus && favoriSelectionneCTS.check_tram)
                                                        initialchoix = 2;
                                                    else {
                                                        if (favoriSelectionneCTS.check_tram)
                                                            initialchoix = 1;
                                                        else if (favoriSelectionneCTS.check_bus)
                                                            initialchoix = 0;
                                                    }
                                                    // These copies are needed because the single-choice
                                                    // listener below writes straight into the favori on
                                                    // every tap. Cancel, back and an outside tap put these
                                                    // values back.
                                                    final boolean bus = favoriSelectionneCTS.check_bus;
                                                    final boolean tram = favoriSelectionneCTS.check_tram;
                                                    // The order here fixes the meaning of the index: 0
                                                    // bus, 1 tram, 2 both.
                                                    final CharSequence[] modetransport = new CharSequence[]{"Bus", "Tram", "Bus" + mActivity.getString(R.string.mot_et) + "Tram"};
                                                    // Each tap writes the flags immediately. For
                                                    // example, which = 2 sets both flags, and which = 1
                                                    // sets tram only.
                                                    builder.setSingleChoiceItems(modetransport, initialchoix, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Bus is on for choices 0 and 2.
                                                            favoriSelectionneCTS.check_bus = (which == 0 || which == 2);
                                                            // Tram is on for choices 1 and 2.
                                                            favoriSelectionneCTS.check_tram = (which == 1 || which == 2);
                                                        }
                                                    });
                                                    // Cancel restores the flags captured before the
                                                    // dialog opened, then dismisses.
                                                    builder.setNegativeButton(R.string.cancel,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    // Restoring matters because the in-memory favourite
                                                                    // feeds both the card text and the next search.
                                                                    favoriSelectionneCTS.check_bus = bus;
                                                                    favoriSelectionneCTS.check_tram = tram;
                                                                    dialog.dismiss();
                                                                }
                                                            }
                                                    );
                                                    // Back or a tap outside the dialog counts as Cancel.
                                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            favoriSelectionneCTS.check_bus = bus;
                                                            favoriSelectionneCTS.check_tram = tram;
                                                        }
                                                    });
                                                    // Valider is the only path that saves the edited
                                                    // flags to storage.
                                                    builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Saves the flags already written by the choice
                                                            // listener.
                                                            favoriSelectionneCTS.updateFavori(mActivity);
                                                            // Rebinds every card so the mode label shows the new
                                                            // flags.
                                                            RecyclerViewAdapter.this.notifyDataSetChanged();
                                                            Message.showShort(mActivity, R.string.favori_updated);
                                                        }
                                                    });
                                                    // Opens the mode editor on top of the options menu.
                                                    builder.show();
                                                } else if (item == 1) {
                                                    /**
                                                     * Option de suppression du favori
                                                     */
                                                    favoriSelectionneCTS.deleteFavori(mActivity);
                                                    // Removes the same object from the in-memory list
                                                    // after deleting it from storage, then refreshes the
                                                    // whole list.
                                                    RecyclerViewAdapter.this.favoris.remove(favoriSelectionneCTS);
                                                    RecyclerViewAdapter.this.notifyDataSetChanged();
                                                    Message.showShort(mActivity, R.string.remove_favori);
                                                } else if (item == 2) {
                                                    /**
                                                     * Option de personnalisation de l'heure de départ
                                                     */
                                                    Calendar now = Calendar.getInstance(Locale.FRANCE);
                                                    // Starts at the current time in 24-hour format.
                                                    // Choosing a time runs a search for that hour and
                                                    // minute.
                                                    TimePickerDialog timePickerDialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                                                        @Override
                                                        public void onTimeSet(TimePicker view, int hour, int minute) {
                                                            // Connectivity is checked again here because the
                                                            // picker may stay open for some time.
                                                            if (Utils.isInternetOk(mActivity))
                                                                construireRechercheCTS(mActivity, favoriSelectionneCTS, hour, minute).lancerRecherche(mActivity);
                                                            else Message.showLong(mActivity, R.string.no_internet);
                                                        }
                                                    }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
                                                    // Not cancelable, so the dialog closes only through
                                                    // its own buttons and not through back or an outside
                                                    // tap.
                                                    timePickerDialog.setCancelable(false);
                                                    timePickerDialog.show();
                                                }
                                            }
                                        }
                                );
                                // Fermer has no listener, so it just closes the menu.
                                builder.setNegativeButton(R.string.fermer, null);
                                builder.show();
                            } else if (favori instanceof FavoriCTBR) {
                                // CTBR menu order: 0 deletes, 1 picks a date and then a time.
                                // There is no mode editor.
                                final FavoriCTBR favoriSelectionneCTBR = (FavoriCTBR) favori;
                                String[] menu_favoris = mActivity.getResources().getStringArray(R.array.favori_ctbr_menu_items);
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.options);
                                builder.setItems(menu_favoris,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int item) {
                                                // These indices must match the order of
                                                // favori_ctbr_menu_items.
                                                if (item == 0) {
                                                    /**
                                                     * Option de suppression du favori
                                                     */
                                                    favoriSelectionneCTBR.deleteFavori(mActivity);
                                                    // Keeps the displayed list in step with the deletion
                                                    // in storage.
                                                    RecyclerViewAdapter.this.favoris.remove(favoriSelectionneCTBR);
                                                    RecyclerViewAdapter.this.notifyDataSetChanged();
                                                    Message.showShort(mActivity, R.string.remove_favori);
                                                } else if (item == 1) {
                                                    /**
                                                     * Option de personnalisation de l'heure de départ
                                                     */
                                                    final Calendar date_heure_ctbr = Calendar.getInstance(Locale.FRANCE);
                                                    // Built first but shown only after a date is chosen,
                                                    // which lets the date and time steps run in order.
                                                    final TimePickerDialog timePickerDialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                                                        @Override
                                                        public void onTimeSet(TimePicker view, int hour, int minute) {
                                                            // Overwrites only hour and minute, so the date set
                                                            // earlier is kept.
                                                            date_heure_ctbr.set(Calendar.HOUR_OF_DAY, hour);
                                                            date_heure_ctbr.set(Calendar.MINUTE, minute);
                                                            if (Utils.isInternetOk(mActivity))
                                                                construireRechercheCTBR(mActivity, favoriSelectionneCTBR, date_heure_ctbr).lancerRecherche(mActivity);
                                                            else Message.showLong(mActivity, R.string.no_internet);
                                                        }
                                                    }, date_heure_ctbr.get(Calendar.HOUR_OF_DAY), date_heure_ctbr.get(Calendar.MINUTE), true);
                                                    // Shown first. Choosing a date stores it and then
                                                    // opens the time picker.
                                                    final DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                                                        @Override
                                                        public void onDateSet(DatePicker view, int year, int month, int day) {
                                                            // The month is zero-based both from the picker and
                                                            // in Calendar.set, so it is passed on unchanged.
                                                            date_heure_ctbr.set(year, month, day);
                                                            // Chains the second step. Without this call, no time
                                                            // would be asked for and no search would run.
                                                            timePickerDialog.show();
                                                        }
                                                    }, date_heure_ctbr.get(Calendar.YEAR), date_heure_ctbr.get(Calendar.MONTH), date_heure_ctbr.get(Calendar.DATE));
                                                    // A clone is used so that moving the minimum back
                                                    // one day leaves the shared calendar untouched.
                                                    Calendar min_date = (Calendar) date_heure_ctbr.clone();
                                                    min_date.add(Calendar.DATE, -1);
                                                    // The earliest date offered is one day before today.
                                                    datePickerDialog.getDatePicker().setMinDate(min_date.getTimeInMillis());
                                                    // Neither picker can be dismissed with back or an
                                                    // outside tap. Each closes only through its own
                                                    // buttons.
                                                    datePickerDialog.setCancelable(false);
                                                    timePickerDialog.setCancelable(false);
                                                    // Starts the chain: date picker, then time picker,
                                                    // then search.
                                                    datePickerDialog.show();
                                                }
                                            }
                                        }
                                );
                                builder.setNegativeButton(R.string.fermer, null);
                                builder.show();
                            }
                            // Returning true marks the long press as handled.
                            return true;
                        }
                    }
            );
        }
        //Réponse à l'appui sur la poignée
        holder.drag_handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The drag starts as soon as the finger touches the handle, without waiting for a
                // long press.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mStartDragListener.requestDrag(holder);
                }
                // Returning false leaves the touch unconsumed, so other handling of the event
                // still runs.
                return false;
            }
        });
    }


    /**
     * Création d'une recherche CTS
     */
    private RechercheCTS construireRechercheCTS(Activity activity, FavoriCTS favoriCTS, int hour, int minute) {
        // The search uses the favourite's current flags, so it reflects the last edit made through
        // the mode dialog.
        return new RechercheCTS(
                new ArretCTS(favoriCTS.stop_code, favoriCTS.stop_name),
                hour,
                minute,
                favoriCTS.check_bus,
                favoriCTS.check_tram,
                Utils.creerProgressDialog(
                        activity,
                        R.string.title_activity_result_cts,
                        R.string.wait_recherche
                )
        );
    }

    /**
     * Création d'une recherche CTBR
     */
    private RechercheCTBR construireRechercheCTBR(Activity activity, FavoriCTBR favoriCTBR, Calendar date_heure) {
        // The Calendar is passed as given: the current time for a tap, or the shared picker
        // calendar for a custom search.
        return new RechercheCTBR(
                new ArretCTBR(favoriCTBR.ligne, favoriCTBR.stop_code, favoriCTBR.stop_name),
                date_heure,
                Utils.creerProgressDialog(
                        activity,
                        R.string.title_activity_result_ctbr,
                        R.string.wait_recherche
                )
        );
    }


    /**
     * The count is the size of the shared list, so removals made by the menu show up after the
     * notify calls.
     */
    @Override
    public int getItemCount() {
        return favoris.size();
    }

    /**
     * Called during a drag. Moves the entry step by step and then saves every position as a
     * weight.
     */
    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        // Equal positions leave the list and weights untouched, but notifyItemMoved still runs.
        if (fromPosition != toPosition) {
            if (favoris != null && favoris.size() > 0) {
                // Moving down uses adjacent swaps. With [A,B,C,D] from 1 to 3: swap(1,2) gives
                // [A,C,B,D], and swap(2,3) gives [A,C,D,B].
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++)
                        Collections.swap(favoris, i, i + 1);
                } else {
                    // Moving up uses the mirrored swaps. With [A,B,C,D] from 3 to 1: swap(3,2)
                    // gives [A,B,D,C], and swap(2,1) gives [A,D,B,C].
                    for (int i = fromPosition; i > toPosition; i--)
                        Collections.swap(favoris, i, i - 1);
                }
                // The first entry decides the subclass, and every entry is then cast to it. The
                // list must therefore hold a single kind.
                Favori favoriPourTestStanceof = favoris.get(0); //nécessaire car upcasting
                if (favoriPourTestStanceof instanceof FavoriCTS) {
                    // Stores each entry's index as its weight, so the saved order matches the list
                    // after the move.
                    for (int index = 0; index < favoris.size(); index++) {
                        FavoriCTS favoriCTS = (FavoriCTS) favoris.get(index);
                        favoriCTS.setPoids(mActivity, index);
                    }
                } else if (favoriPourTestStanceof instanceof FavoriCTBR) {
                    for (int index = 0; index < favoris.size(); index++) {
                        FavoriCTBR favoriCTBR = (FavoriCTBR) favoris.get(index);
                        favoriCTBR.setPoids(mActivity, index);
                    }
                }
            }
        }
        // Tells RecyclerView about the move so it animates the card rather than rebinding the
        // whole list.
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Highlights the card being dragged.
     */
    @Override
    public void onRowSelected(MyViewHolder myViewHolder) {
        myViewHolder.rowView.setBackgroundColor(Color.parseColor("#8B5C74A8"));
    }

    /**
     * Resets the card to white when the drag ends or is released.
     */
    @Override
    public void onRowClear(MyViewHolder myViewHolder) {
        myViewHolder.rowView.setBackgroundColor(Color.WHITE);
    }

    /*Déclaration du "viewHolder"*/
    public class MyViewHolder extends RecyclerView.ViewHolder {
        //Informations à afficher
        View rowView;
        /**
         * line_pic exists only in the CTBR layout. It stays null for CTS cards and is only read
         * when binding a CTBR favourite.
         */
        private ImageView drag_handle, line_pic;
        private TextView nom_favori, info_favori;

        /**
         * Finds views using the ids of the layout that onCreateViewHolder chose for the same
         * favourite kind.
         */
        public MyViewHolder(View itemView, Favori favori) {
            super(itemView);
            //Initialisation des attributs du "viewHolder"
            this.rowView = itemView;
            // The CTS layout has no line picture.
            if (favori instanceof FavoriCTS) {
                nom_favori = (TextView) itemView.findViewById(R.id.favori_name_cts);
                info_favori = (TextView) itemView.findViewById(R.id.favori_info_cts);
                line_pic = null;
            } else if (favori instanceof FavoriCTBR) {
                nom_favori = (TextView) itemView.findViewById(R.id.favori_name_ctbr);
                info_favori = (TextView) itemView.findViewById(R.id.favori_info_ctbr);
                line_pic = (ImageView) itemView.findViewById(R.id.line_pic);
            }
            // Both layouts use the same handle id, so this lookup works for either kind.
            drag_handle = (ImageView) itemView.findViewById(R.id.drag_handle);
        }
    }

}
