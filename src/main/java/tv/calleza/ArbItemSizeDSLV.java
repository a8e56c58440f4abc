package tv.calleza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import tv.belteren.R;

/**
 * Drag Sort List View <br>
 * <br>
 * List items are music artists, each shown with its albums.
 */
public class ArbItemSizeDSLV extends Activity {

	/**
	 * Filled once in onCreate and shared with the adapter, so drag and remove edits through the
	 * adapter change this list too.
	 */
	private ArtistAdapter adapter;
	private ArrayList<ArtistItem> items;

	private String[] artistNames;
	private String[] albumNames;

	/**
	 * New data structure to hold items
	 */
	private final class ArtistItem {
		public String artistName;
		public String albumName;

		/**
		 * ArrayAdapter's built-in text binding and filtering read item text through toString.
		 */
		@Override
		public String toString() {
			return artistName;
		}

	}

	/**
	 * ViewHolder pattern
	 */
	private final class ArtistViewHolder {
		public TextView artistNameView;

	}

	/**
	 * Standard Android Adapter pattern
	 */
	private final class ArtistAdapter extends ArrayAdapter<ArtistItem> {

		private Context context;

		public ArtistAdapter(List<ArtistItem> items, Context context) {
			super(	ArbItemSizeDSLV.this, R.layout.jazz_artist_list_item,
					R.id.artist_name_textview, items);
			this.context = context;
		}

		/**
		 * Standard Android Adapter pattern
		 * 
		 * @return the updated or inflated View
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ArtistViewHolder holder;

			// Use View Holder pattern
			if (v == null) {
				holder = new ArtistViewHolder();

				LayoutInflater inflater = LayoutInflater.from(context);
				// Passing false with the parent gives the row the parent's layout params without
				// attaching it. ListView attaches rows itself.
				v = inflater.inflate(	R.layout.jazz_artist_list_item, parent,
										false);

				holder.artistNameView = (TextView) v.findViewById(R.id.artist_name_textview);
				v.setTag(holder);
			} else {
				// A recycled row carries the holder set when it was first inflated, so
				// findViewById runs once per row view.
				holder = (ArtistViewHolder) v.getTag();
			}

			ArtistItem item = getItem(position);

			holder.artistNameView.setText(item.artistName);

			return v;
		}
	}

	/**
	 * Standard Android initialization
	 * 
	 * @param savedInstanseState
	 */
	@Override
	public void onCreate(Bundle savedInstanseState) {
		super.onCreate(savedInstanseState);

		setContentView(R.layout.hetero_main);

		DragSortListView lv = (DragSortListView) findViewById(R.id.lst_my_area);

		// Hooking up the move/drop listener
		lv.setDropListener(moveListener);

		// Hooking up the remove listener
		lv.setRemoveListener(removeListener);

		// Creating the arrays of List items
		artistNames = getResources().getStringArray(R.array.jazz_artist_names);
		albumNames = getResources().getStringArray(R.array.jazz_artist_albums);

		// Wrapping artist data into ArrayList
		items = new ArrayList<ArbItemSizeDSLV.ArtistItem>();
		for 	(int i = 0;i < artistNames.length; i++) 
		{
			ArtistItem artistItem = new ArtistItem();
			artistItem.artistName = artistNames[i];

			// Artists and albums pair by index. With 5 artists and 3 albums, the last 2 artists
			// get the placeholder; extra albums past the artist count are dropped.
			if (i < albumNames.length) {
				artistItem.albumName = albumNames[i];
			} else {
				artistItem.albumName = "No albums listed";
			}

			items.add(artistItem);
		}

		// Initializing our custom adapter
		adapter = new ArtistAdapter(items, ArbItemSizeDSLV.this);

		// Setting the adapter to the ListView
		lv.setAdapter(adapter);

	}

	/**
	 * Moves ArtistItems
	 */
	private DragSortListView.DropListener moveListener = new DragSortListView.DropListener() {
		// The item is removed before it is inserted, so "to" counts positions after the removal.
		// Moving from 1 to 3 in A B C D E gives A C D B E.
		@Override
		public void drop(int from, int to) {

			ArtistItem item = adapter.getItem(from);

			adapter.remove(item);
			adapter.insert(item, to);
		}		
	};

	/**
	 * Removes ArtistItems
	 */
	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// ArtistItem does not override equals, so removal matches by identity. Two rows with
			// equal names are still told apart.
			adapter.remove(adapter.getItem(which));
		}
	};
}
