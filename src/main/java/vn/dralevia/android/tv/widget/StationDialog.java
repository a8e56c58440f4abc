/*
 * Lets the user pick one TvListStation from a list in a dialog. show finds the row whose id equals
 * the given station id, then checks and scrolls to it. It fills the list through StationAdapter,
 * which shows each station's label. A tap looks the station up through the adapter, passes it to
 * the listener and then closes the dialog. No button is wired, so a row tap is the only way this
 * code closes the dialog.
 */
package vn.dralevia.android.tv.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tv.belteren.R;

import vn.dralevia.android.tv.model.TvListStation;

public final class StationDialog {
    /**
     * Static and shared by all instances, so the last constructor call decides the list.
     */
    private static ArrayList<TvListStation> stations;
    private int stationId = 0;
    private String title = "";
    private final Context context;

    public StationDialog(Context context, int station_id, ArrayList<TvListStation> stations, String title) {
        this.context = context;
        this.stationId = station_id;
        StationDialog.stations = stations;
        this.title = title;
    }

    private TvListStation selectedStation;
    private OnStationSelectListener listener;

    public final StationDialog setListener(StationDialog.OnStationSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public final void show() throws IOException {
        int i = this.stationId;
        int pos = 0;
        // The first station with a matching id wins; with no match or an empty list, pos stays 0.
        // Example: ids [4, 9, 9] and station_id 9 give pos 1.
        for (int j = 0; j < stations.size(); j++) {
            if (stations.get(j).id == i) {
                pos = j;
                break;
            }
        }
        final Dialog dialog = new Dialog(this.context);
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.custom_dialog_station);
        dialog.getWindow().setLayout(-2, -2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(this.title);
        final ListView listView = (ListView) dialog.findViewById(R.id.lstItem);
        final StationAdapter adapter = new StationAdapter(context, stations);

        listView.setAdapter(adapter);
        // Checks and scrolls to the same row.
        listView.setItemChecked(pos, true);
        listView.setSelection(pos);
        dialog.findViewById(R.id.btn_yes);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectedStation stays on the instance after the dialog closes.
                selectedStation = adapter.getStation(position);
                if (listener != null) {
                    try {
                        // Runs before dismiss; an exception from the listener is swallowed and the
                        // dialog still closes.
                        listener.onStationSelected(selectedStation);
                    } catch (Throwable t) {
                    }
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public interface OnStationSelectListener {
        void onStationSelected(TvListStation station);
    }

    /**
     * A non-static inner class, so each adapter holds a reference to its StationDialog. It shows
     * one CheckedTextView per station and keeps the view in a holder in the row tag, so recycled
     * rows skip findViewById.
     */
    public final class StationAdapter extends BaseAdapter {

        public ArrayList<TvListStation> stations = null;
        public ArrayList<String> stationNames = null;
        public Context context = null;
        public LayoutInflater inflater;
        private Handler handler;

        public StationAdapter(Context context, ArrayList stations) {
            this.context = context;
            this.stations = stations;
            // No handler is used; the field stays null.
            this.handler = null;
            inflater = LayoutInflater.from(context);
        }

        public final TvListStation getStation(int index) {
            // Returns null only when the list itself is null; an index outside the list throws
            // IndexOutOfBoundsException.
            return this.stations != null ? this.stations.get(index) : null;
        }

        public int getCount() {
            return stations != null ? stations.size() : 0;
        }

        public Object getItem(int index) {
            return this.getStation(index);
        }

        public long getItemId(int index) {
            // Every row reports id 0.
            return 0L;
        }

        public View getView(final int index, View convertView, ViewGroup parent) {
            StationViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.selector_item, parent, false);
                viewHolder = new StationViewHolder();
                viewHolder.textView = (CheckedTextView) convertView.findViewById(R.id.text1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (StationViewHolder) convertView.getTag();
            }

            TvListStation station = this.stations != null ? this.stations.get(index) : null;

            if (station != null) {
                // Concatenating with "" turns a null label into the text "null".
                viewHolder.textView.setText(station.label + "");
            }

            return convertView;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        final class StationViewHolder {
            CheckedTextView textView;

            StationViewHolder() {
            }
        }
    }
}
