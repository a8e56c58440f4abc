/*
 * Lists saved search keywords from SearchHistoryStorage and deletes a chosen set after the user
 * confirms. KeywordAdapter receives the handler. Any message on that handler makes the activity
 * show the delete button only while adapter.selected holds at least one keyword. After a delete,
 * the keywords are read from storage again and a new adapter replaces the old one.
 */
package tv.calleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import tv.belteren.R;

import vn.dralevia.android.tv.model.SearchHistoryStorage;
import vn.dralevia.android.tv.widget.KeywordAdapter;

public class KeywordManagerActivity extends Activity {

    private ArrayList<String> keywords = new ArrayList<String>();
    private ListView listView;
    KeywordAdapter adapter;
    Button deleteButton;
    /**
     * Created while the activity is built on the main thread, so messages are handled there. The
     * message content is ignored: each message only re-checks adapter.selected and shows or hides
     * the delete button. Before setupAdapter has run, the adapter is null and nothing happens.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (adapter != null) {
                if (adapter.selected != null && adapter.selected.size() > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Replaces the whole keyword list with what storage holds. On IOException the previous list
     * stays in place, so the screen keeps showing the old data.
     */
    final void loadKeywords() {
        try {
            this.keywords = new SearchHistoryStorage(this,
                    "").loadAll();
        } catch (IOException e) {
        }
    }

    /**
     * Always builds a new adapter instead of updating the old one, so after a reload the old
     * adapter's selection is dropped with it. If loadAll returned null, nothing is changed.
     * listView must already be set, so this can only run after onCreate's findViewById.
     */
    final void setupAdapter() {
        if (keywords != null) {
            adapter = new KeywordAdapter(this, keywords, handler);
            listView.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyword);
        final Activity activity = this;
        listView = (ListView) findViewById(R.id.lst_keyword);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.delete_keyword_title))
                        .setMessage(activity.getString(R.string.delete_keyword_message))
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Without an adapter there is no selection to delete, so
                                        // the confirmation does nothing.
                                        if (adapter != null) {
                                            try {
                                                // The removal goes through storage first and the
                                                // list is then rebuilt from storage. The button is
                                                // hidden directly because the handler only updates
                                                // it when the adapter sends a message. On
                                                // IOException nothing after the removal runs, so the
                                                // list and button stay as they were.
                                                new SearchHistoryStorage(activity,
                                                        "").removeAll(adapter.selected);
                                                loadKeywords();
                                                setupAdapter();
                                                deleteButton.setVisibility(View.GONE);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                null).show();
            }
        });
        // Keywords must be loaded before setupAdapter, which builds the adapter from the current
        // list.
        loadKeywords();
        setupAdapter();
    }
}
