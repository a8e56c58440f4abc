package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A list of the days to tick, in the style of the app's other list dialogs (custom_dialog layout:
 * title, list, OK and cancel). A day is its position in labels (0 = the first label). With multi,
 * rows are ticked and OK reports every ticked position in ascending order; without it, a row tap
 * reports that one position at once. Cancel reports nothing. The selection passed in is not
 * changed; the callback gets a new list.
 */
public final class DayListDialog {

    /**
     * Receives the chosen positions.
     */
    public interface DayListCallback {
        void onDaysSelected(ArrayList<Integer> selectedDays);
    }

    private final Activity activity;
    private final ArrayList<String> labels;
    private final ArrayList<Integer> selected;
    private final String title;
    private final Boolean multi;
    private DayListCallback callback;

    public DayListDialog(Activity activity, ArrayList<String> labels, ArrayList<Integer> selected, String title, Boolean multi) {
        this.activity = activity;
        this.labels = labels;
        this.selected = selected;
        this.title = title;
        this.multi = multi;
    }

    public void setCallback(DayListCallback callback) {
        this.callback = callback;
    }

    private void report(Dialog dialog, ArrayList<Integer> days) {
        dialog.dismiss();
        if (callback != null) {
            callback.onDaysSelected(days);
        }
    }

    public void show() throws IOException {
        final boolean multiple = multi != null && multi;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.getWindow().setLayout(-2, -2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(title);

        final ListView listView = (ListView) dialog.findViewById(R.id.lstItem);
        if (multiple) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setAdapter(new ArrayAdapter<String>(activity, R.layout.selector_item_multi, R.id.text1, labels));
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(new ArrayAdapter<String>(activity, R.layout.selector_item, labels));
        }
        if (selected != null) {
            for (Integer day : selected) {
                if (day != null && day >= 0 && day < labels.size()) {
                    listView.setItemChecked(day, true);
                }
            }
        }

        if (!multiple) {
            // As in ListChoiceDialog, a row tap closes the list and reports that row.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ArrayList<Integer> days = new ArrayList<Integer>();
                    days.add(position);
                    report(dialog, days);
                }
            });
        }

        Button btnOK = (Button) dialog.findViewById(R.id.btn_yes);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Integer> days = new ArrayList<Integer>();
                for (int i = 0; i < labels.size(); i++) {
                    if (listView.isItemChecked(i)) {
                        days.add(i);
                    }
                }
                report(dialog, days);
            }
        });

        Button btnNO = (Button) dialog.findViewById(R.id.btn_no);
        btnNO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
