/*
 * Shows each string as a checkbox in a grid and keeps the caller's list of checked indices in step
 * with taps. getView binds a new or recycled row and sets its check state from checkedPositions.
 * It then attaches a listener that edits that same list and posts a Message to the handler, with
 * "check_item" and "position" in its Bundle. The adapter stores the list object that was passed
 * in, so the caller sees every change it makes. Some unchecks are refused, and an uncheck here
 * never empties the list.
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

public final class CheckGridAdapter extends BaseAdapter {
    /**
     * May be null; getCount then reports 0 rows and getItem returns null.
     */
    public ArrayList<String> items = null;
    /**
     * The caller's list of Integer indices into items; each add through the listener first removes
     * any earlier copy of that index.
     */
    private ArrayList<Integer> checkedPositions = null;
    public Context context = null;
    public LayoutInflater inflater;
    private Handler handler;
    public CheckGridAdapter(Context context, ArrayList<String> items, Handler handler, ArrayList<Integer> checkedPositions) {
        this.context = context;
        this.items = items;
        this.handler = handler;
        this.checkedPositions = checkedPositions;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return this.items != null?this.items.size():0;
    }

    public Object getItem(int index) {
        return this.items != null?items.get(index):null;
    }

    public long getItemId(int index) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0L;
    }

    public View getView(final int index, View convertView, ViewGroup parent) {
        CheckGridAdapter.CheckViewHolder viewHolder = null;
        // Only a new row is inflated and gets a holder; a recycled row reuses the holder stored in
        // its tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.selector_item_grid_check, parent, false);
            viewHolder = new CheckGridAdapter.CheckViewHolder();
            viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.ck_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CheckGridAdapter.CheckViewHolder)convertView.getTag();
        }

        String station = this.items != null?this.items.get(index):null;
        // A recycled row still has the listener of its previous index; drop it before setChecked.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        // For a null item, the text and check state left from the row's previous use stay as they
        // are.
        if (station != null) {
            viewHolder.checkBox.setText(station + "");
            if (checkedPositions.contains(index)){
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        }

        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Message msg = Message.obtain();
                Bundle b = new Bundle();
                // Removing before adding keeps one copy of the index and moves it to the end of
                // the list; the message carries check_item true.
                if(isChecked){
                    b.putBoolean("check_item", isChecked);
                    b.putInt("position", index);
                    if (checkedPositions.contains(index)) {
                        checkedPositions.remove(Integer.valueOf(index));
                    }
                    checkedPositions.add(index);
                    msg.setData(b);
                    handler.sendMessage(msg);
                } else {
                    // Refuses the uncheck when the list has one entry or fewer. It also refuses
                    // when the list has two entries, one of them 0, and the box being cleared is
                    // not 0. Example: with [0, 3], clearing 3 is refused and clearing 0 leaves
                    // [3]; with [2, 5], clearing 5 leaves [2]; a list of three or more always
                    // allows it.
                    if (checkedPositions.size() <= 2 && (checkedPositions.size() != 2 || checkedPositions.contains(0)) && (checkedPositions.size() != 2 || !checkedPositions.contains(index) || index != 0)) {
                        // setChecked(true) fires this same listener with isChecked true, so the
                        // index moves to the end of the list and a checked message is sent.
                        buttonView.setChecked(true);
                    } else {
                        b.putBoolean("check_item", isChecked);
                        b.putInt("position", index);
                        msg.setData(b);
                        // Integer.valueOf makes this remove by value rather than by list position.
                        checkedPositions.remove(Integer.valueOf(index));
                        handler.sendMessage(msg);
                    }
                }
            }
        });
        return convertView;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static final class CheckViewHolder {
        CheckBox checkBox;
    }
}
