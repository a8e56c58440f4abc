/*
 * Binds a grid of string check boxes, each checked when checkedIds holds its row position. The
 * adapter edits that list in place and messages the handler with check_item and position on each
 * change. An uncheck that would leave the list empty is undone instead.
 */
package vn.dralevia.android.tv.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import tv.belteren.R;

/**
 * Works like ColorGeneCheckGridAdapter, but checkedIds holds row positions of the strings. They stay
 * meaningful only while items keeps its order.
 */
public final class StringCheckGridAdapter extends BaseAdapter {

	public LayoutInflater inflater;
	public Context context;
	public ArrayList<String> items = null;
	private Handler handler;
	private ArrayList<Integer> checkedIds = null;
	private Boolean checkable = true;

	public StringCheckGridAdapter(Context context, ArrayList<String> items,
			Handler handler, ArrayList<Integer> checkedIds, Boolean checkable) {
		this.context = context;
		this.items = items;
		this.handler = handler;
		this.checkedIds = checkedIds;
		this.checkable = checkable;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	static final class CheckViewHolder {
		CheckBox checkBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckViewHolder holder;
		String item;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.selector_item_grid_check,
					parent, false);

			holder = new CheckViewHolder();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.ck_item);
			convertView.setTag(holder);
		} else {
			holder = (CheckViewHolder) convertView.getTag();
		}

		item = (items != null ? items.get(position) : null);
		// A recycled row still has the listener of its previous position; drop it before setChecked.
		holder.checkBox.setOnCheckedChangeListener(null);
		if (item != null) {
			holder.checkBox.setText(item);
			if (checkedIds.contains((Integer) position)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
		}

		if (checkable) {
			// OnCheckedChangeListener also fires on programmatic setChecked, including the revert
			// below: with checkedIds [2], unchecking row 2 calls setChecked(true), which re-enters
			// with state true, leaves the list as [2] and sends a check_item true message for
			// position 2.
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean state) {
							Message msg = Message.obtain();
							Bundle b = new Bundle();
							if (state) {
								b.putBoolean("check_item", state);
								b.putInt("position", position);
								// Removing first keeps each position listed once; the re-added
								// position moves to the end, so [1, 3] with 1 re-checked becomes
								// [3, 1].
								if (checkedIds.contains(Integer
										.valueOf(position))) {
									checkedIds.remove(Integer
											.valueOf(position));
								}
								checkedIds.add(position);
								msg.setData(b);
								handler.sendMessage(msg);

							} else {

								// keep at least one item checked
								if (checkedIds.size() > 1) {
									b.putBoolean("check_item", state);
									b.putInt("position", position);
									msg.setData(b);
									// Integer.valueOf removes the position by value, not the
									// element at that index.
									checkedIds.remove(Integer.valueOf(position));
									handler.sendMessage(msg);
								} else {
									buttonView.setChecked(true);
								}

							}
						}
					});
		} else {
			// A disabled box gets no listener on this bind, since the listener was cleared above.
			holder.checkBox.setEnabled(false);
		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
