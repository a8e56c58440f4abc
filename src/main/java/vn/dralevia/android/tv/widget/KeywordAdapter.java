/*
 * Lists keywords, each with a check box that marks it for deletion. Marked keywords are tracked by
 * value in selected, a list the adapter creates and callers can read. Every click updates it and
 * sends the handler a Message with check_delete set to true whatever the new state, so the
 * receiver reads selected for the current marks.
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
import android.widget.TextView;

import java.util.ArrayList;

import tv.belteren.R;

public final class KeywordAdapter extends BaseAdapter {

	public LayoutInflater inflater;
	public Context context;
	public ArrayList<String> items = null;
	private Handler handler;
	public ArrayList<String> selected = null;

	public KeywordAdapter(Context context, ArrayList<String> items,
			Handler handler) {
		this.context = context;
		this.items = items;
		this.selected = new ArrayList<String>();
		this.handler = handler;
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

	static final class KeywordViewHolder {
		CheckBox deleteCheck;
		TextView keywordText;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		KeywordViewHolder holder;
		String keyword;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.keyword_item, parent, false);

			holder = new KeywordViewHolder();
			holder.keywordText = (TextView) convertView
					.findViewById(R.id.keyword);
			holder.deleteCheck = (CheckBox) convertView
					.findViewById(R.id.check_delete);
			convertView.setTag(holder);
		} else {
			holder = (KeywordViewHolder) convertView.getTag();
		}

		keyword = (items != null ? items.get(position) : null);
		if (keyword != null) {
			holder.keywordText.setText(keyword);
			// Matching is by string value, so two equal keywords in items show the same check
			// state.
			if (selected.contains(keyword)) {
				holder.deleteCheck.setChecked(true);
			} else {
				holder.deleteCheck.setChecked(false);
			}
		}

		// Fixed copy of this row's keyword for the listener; each bind replaces the listener, so a
		// recycled row marks its current keyword.
		final String str = keyword;
		holder.deleteCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					selected.add(str);
				} else {
					// remove drops only the first equal string, one per uncheck.
					selected.remove(str);
				}
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putBoolean("check_delete", true);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		});

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
