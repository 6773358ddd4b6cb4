/*
 * Backs a RecyclerView with a Playlist, inflating one row per track from a caller-given layout and
 * binding its title, description and current-track highlight. The playlist can be null, which
 * shows no rows, and setPlaylist swaps it and redraws every row. Each row holder sends taps and
 * context-menu creation back through the two listeners, passing the row's current adapter
 * position.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track marked. A tap selects a
 * track and a long press opens its context menu, both through the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    /**
     * Told when a track is tapped.
     */
    public interface OnTrackSelectedListener
    {
        void onTrackSelected(int position);
    }

    /**
     * Fills the context menu of a long-pressed track.
     */
    public interface OnTrackMenuListener
    {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    private final int layoutResId;
    /**
     * Not final so setPlaylist can replace it; every read checks for null first.
     */
    private Playlist playlist;

    /**
     * Constructor.
     *
     * @param context The context to inflate rows with.
     * @param selectedListener Told of taps.
     * @param menuListener Fills the context menus.
     * @param playlist The playlist to show, or null.
     * @param layoutResId The row layout, holding the views row_title and row_description.
     */
    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
        OnTrackMenuListener menuListener, Playlist playlist, int layoutResId)
    {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutResId = layoutResId;
    }

    /**
     * Shows another playlist.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The whole list may differ in size and content, so all rows are invalidated rather than a
        // range.
        notifyDataSetChanged();
    }

    /**
     * @return The track at position, or null.
     */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's own params apply.
        return new TrackHolder(LayoutInflater.from(context).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // Computed once and used for both the bold title and the activated state, so the two
        // always agree.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        // Both branches set the typeface explicitly, so a recycled row that was once current does
        // not stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description, for example "", hides the view with GONE so the row takes
        // no space for it.
        holder.description.setVisibility(description != null && description.length() > 0 ?
            View.VISIBLE : View.GONE);
        // Also set on every bind, so a recycled row loses an activated state it had before.
        holder.itemView.setActivated(current);
    }

    /**
     * The views of one row.
     */
    class TrackHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        TrackHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at tap time, not kept from binding, so it follows later inserts
            // and removals; NO_POSITION, seen while a row is being removed or awaiting layout, is
            // ignored.
            int position = getAdapterPosition();
            if (selectedListener != null && position != RecyclerView.NO_POSITION)
            {
                selectedListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            // With no listener or no valid position, nothing is added and the menu stays empty.
            if (menuListener != null && position != RecyclerView.NO_POSITION)
            {
                menuListener.onTrackContextMenu(menu, position);
            }
        }
    }
}
