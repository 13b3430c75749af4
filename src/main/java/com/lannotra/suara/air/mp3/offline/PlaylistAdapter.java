/*
 * Adapts a Playlist to a RecyclerView and treats a null playlist as empty, so getItemCount gives 0
 * and getItem gives null. setPlaylist swaps the list and rebinds every row. Each row holder gets
 * its click and context-menu listeners once, when it is created. Because holders are reused, those
 * listeners read the row's position only when the event fires. Binding fills both texts and marks
 * the current track with bold and the activated state.
 */
package com.lannotra.suara.air.mp3.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, from the screen's row layout (@id/title, @id/description).
 * The current track's row is marked. A click and a long press (the row's context menu) are passed
 * on with the row's position; the menu's item selection then reaches onContextItemSelected.
 */
class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Takes the adapter position of the clicked row.
	 */
	interface OnItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Lets the screen fill a row's context menu, given that row's adapter position.
	 */
	interface OnCreateContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnCreateContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null until setPlaylist is called; only setPlaylist replaces it after construction.
	 */
	private Playlist playlist;

	PlaylistAdapter(Context context, OnItemClickListener clickListener, OnCreateContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at this position, or null. */
	AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
		// only so the layout params resolve.
		final Row row = new Row(inflater.inflate(rowLayoutRes, parent, false));
		row.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, not at creation, since a holder moves
				// between positions; the listener receives it as returned, including
				// RecyclerView.NO_POSITION.
				clickListener.onItemClick(row.getAdapterPosition());
			}
		});
		row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateContextMenu(menu, row.getAdapterPosition());
			}
		});
		return row;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final Row row = (Row) holder;
		final AudioItem item = getItem(position);
		// playlist is non-null here, because with a null playlist getItemCount is 0 and no row is
		// bound.
		final boolean current = playlist.isCurrentIndex(position);
		row.title.setText(item != null ? item.title : null);
		// Every bind sets the style, so a reused row that was current goes back to normal weight.
		row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		row.description.setText(item != null ? item.description : null);
		// The activated state lets a state-list background on the row mark the current track.
		row.itemView.setActivated(current);
	}

	static final class Row extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		Row(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			description = (TextView) view.findViewById(R.id.description);
		}
	}
}
