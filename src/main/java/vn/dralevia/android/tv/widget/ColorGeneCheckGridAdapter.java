/*
 * Binds a grid of check boxes, one per PgColorGene, each checked when checkedIds holds that gene's
 * id. The adapter keeps the checkedIds list it was given and edits it in place on each click, then
 * tells the handler through a Message whose bundle carries check_item and the gene id under the
 * key position. When checkable is false the boxes are disabled and get no listener.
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

import java.util.ArrayList;

import tv.belteren.R;

import vn.dralevia.android.tv.model.PgColorGene;

public final class ColorGeneCheckGridAdapter extends BaseAdapter {

	public LayoutInflater inflater;
	public Context context;
	public ArrayList<PgColorGene> items = null;
	public ArrayList<Integer> checkedIds = null;
	private Boolean checkable = true;
	private Handler handler;

	public ColorGeneCheckGridAdapter(Context context, ArrayList<PgColorGene> items,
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

	/**
	 * Reuses the row and its holder when convertView is given; when checkable, a fresh listener is
	 * set on every bind so a recycled row acts on its current item.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckViewHolder holder;
		PgColorGene item;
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
		if (item != null) {
			holder.checkBox.setText(item.getGene() + "");
			if (checkedIds.contains((Integer) item.getId())) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
		}

		if (checkable) {

			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Message msg = Message.obtain();
					Bundle b = new Bundle();

					// The box has already toggled when onClick runs, so state is the new value.
					Boolean state = ((CheckBox) v).isChecked();

					if (state) {
						b.putBoolean("check_item", state);
						b.putInt("position", item.getId());
						checkedIds.add(item.getId());
						msg.setData(b);
						handler.sendMessage(msg);

					} else {

						// keep at least one item checked
						if (checkedIds.size() > 1) {
							b.putBoolean("check_item", state);
							b.putInt("position", item.getId());
							msg.setData(b);
							// Integer.valueOf makes this remove by value; an int argument would
							// remove by index.
							checkedIds.remove(Integer.valueOf(item.getId()));
							handler.sendMessage(msg);
						} else {
							((CheckBox) v).setChecked(true);
						}

					}

				}
			});
		} else {
			holder.checkBox.setEnabled(false);
		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
