/*
 * Shows the current play list in a bottom-anchored, full-width dialog and lets the user jump to
 * another entry. onCreate sizes and positions the window, then attaches an inner adapter that
 * reads its rows straight from the list held by BookPlayManager. Each row shows a portrait, a name
 * and either a playing icon or the audio length. Tapping a row closes the dialog and asks
 * BookPlayManager to start that entry. Callers use refresh to redraw rows after the shared list or
 * its playing flags change.
 */
package com.kk.kkpicbook.ui.main.player;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.entity.BookPlayerItemBean;
import com.kk.kkpicbook.util.ImageLoader;

import java.util.List;

public class PlayerListDialog extends Dialog {
    private Context context;
    private RecyclerView recyclerView;
    private PlayerListAdapter adapter;

    public PlayerListDialog(@NonNull Context context) {
        super(context, R.style.translucentDialogTheme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before getWindow attributes are changed and before findViewById,
        // or the RecyclerView lookup returns null.
        setContentView(R.layout.book_player_list_pop);

        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Gravity BOTTOM together with MATCH_PARENT width and WRAP_CONTENT height makes the dialog
        // a sheet along the bottom edge, with its height set by the list content; x and y of 0
        // mean no offset from that edge.
        window.setGravity(Gravity.BOTTOM);
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.x = 0;
        wl.y = 0;
        window.setWindowAnimations(R.style.anim_bottom_show);
        // The edited attributes only take effect once they are written back with setAttributes.
        window.setAttributes(wl);
        recyclerView = findViewById(R.id.rvList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new PlayerListAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * The adapter is created in onCreate, so this must only be called after the dialog has been
     * shown at least once. It rebinds every visible row, which is how a change of the playing item
     * moves the icon.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    private class PlayerListAdapter extends RecyclerView.Adapter<PlayerListAdapter.ItemViewHolder> {

        /**
         * This holds the list reference returned by getPlayList without copying it, so the row
         * count and contents follow that list.
         */
        private List<BookPlayerItemBean> items;
        private PlayerListAdapter() {
            this.items = BookPlayManager.getInstance().getPlayList();
        }

        private BookPlayerItemBean getItem(int position) {
            // Returns null instead of throwing for an index outside 0..size-1; for example,
            // position 3 in a two-item list gives null.
            return position < 0 || position >= items.size() ? null : items.get(position);
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.book_player_list_pop_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            holder.bind(getItem(position));
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private ImageView portrait;
            private TextView nameText;
            private TextView timeText;
            private ImageView playingIcon;
            /**
             * This is the entry last passed to bind. The click listener reads it at tap time, so a
             * recycled holder starts whichever entry it now shows.
             */
            private BookPlayerItemBean item;

            public ItemViewHolder(View itemView) {
                super(itemView);
                portrait = itemView.findViewById(R.id.portrait);
                nameText = itemView.findViewById(R.id.name);
                timeText = itemView.findViewById(R.id.time);
                playingIcon = itemView.findViewById(R.id.playing_icon);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before playback starts, so it is already closing
                        // when the manager switches entries.
                        PlayerListDialog.this.dismiss();
                        BookPlayManager.getInstance().startItem(item);
                    }
                });
            }

            public void bind(BookPlayerItemBean item) {
                // With a null item the holder keeps the views and item from its previous binding.
                if (item == null) {
                    return;
                }
                this.item = item;
                ImageLoader.load(context, portrait, item.getImageUrl());
                nameText.setText(item.getConditionUnitName());
                // Exactly one of the playing icon and the time text is visible, so the currently
                // playing row shows the icon in place of its length.
                if (item.isPlaying()) {
                    playingIcon.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.GONE);
                } else {
                    playingIcon.setVisibility(View.GONE);
                    timeText.setVisibility(View.VISIBLE);
                    timeText.setText(item.getAudioLength());
                }
            }
        }
    }
}
