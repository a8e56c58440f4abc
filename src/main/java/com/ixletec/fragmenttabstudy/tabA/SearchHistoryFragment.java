/*
 * Lists saved search keywords and deletes the selected ones after the user confirms. loadKeywords
 * reads the stored keywords, and refreshList wraps them in a new KeywordAdapter that is given
 * adapterHandler. Messages on that handler show or hide the delete button according to
 * adapter.selected. The select-all checkbox fills or empties that selection. On confirm, the
 * selection is removed from storage and the list is reloaded and rebuilt. The view is built once
 * and reused, and on resume the screen pops itself while either AppMainTabActivity flag is set.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import java.io.IOException;
import java.util.ArrayList;

import tv.belteren.R;

import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.model.SearchHistoryStorage;
import vn.dralevia.android.tv.widget.KeywordAdapter;

/**
 * 検索履歴 削除のFragment
 */
public final class SearchHistoryFragment extends BaseTabFragment {

    /**
     * Starts empty; when loading throws IOException, the previous contents remain, and refreshList
     * skips a null list.
     */
    private ArrayList<String> keywords = new ArrayList<String>();
    KeywordAdapter adapter;
    View rootView;
    Button deleteButton;
    private ListView keywordList;
    private CheckBox deleteAllCheck;

    /**
     * Opens storage with an empty name, the same as the delete path; IOException is swallowed, so
     * keywords keeps its prior value.
     */
    void loadKeywords() {
        try {
            var fname = "";
            var storage = new SearchHistoryStorage(mainActivity, fname);
            keywords = storage.loadAll();
        } catch (IOException e) {
        }
    }

    /**
     * A new adapter is built on each call, so any selection held by the previous adapter no longer
     * affects the button or the deletion.
     */
    void refreshList() {
        if (keywords != null) {
            adapter = new KeywordAdapter(mainActivity, keywords, adapterHandler);
            keywordList.setAdapter(adapter);

            if (keywords.size() == 0) {
                // The select-all checkbox is hidden once the list is empty; nothing here makes it
                // visible again.
                deleteAllCheck.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Message contents are ignored: any message makes the handler recheck adapter.selected,
     * showing the delete button when at least one keyword is selected.
     */
    private Handler adapterHandler = new Handler() {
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

    public void selectAll(Boolean isChecked) {
        // Clearing first keeps selection free of duplicates when select-all is checked twice.
        adapter.selected.clear();

        if (isChecked) {
            for (int i = 0; i < keywords.size(); i++) {
                adapter.selected.add(keywords.get(i));
            }

            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        // Redraws the rows so their check state matches the new selection.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_keyword, container, false);
            keywordList = (ListView) rootView.findViewById(R.id.lst_keyword);
            deleteButton = (Button) rootView.findViewById(R.id.btn_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupDialogs.showConfirmDialog(mainActivity,
                            getString(R.string.delete_keyword_title),
                            mainActivity.getString(R.string.delete_keyword_message), Gravity.NO_GRAVITY, new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            if (adapter != null) {
                                try {
                                    var storage = new SearchHistoryStorage(mainActivity, "");
                                    // Entries are removed by their keyword strings, and the list
                                    // is then reloaded from storage so that it matches what was
                                    // kept.
                                    storage.removeAll(adapter.selected);
                                    loadKeywords();

                                    refreshList();
                                    deleteButton.setVisibility(View.GONE);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            });

            deleteAllCheck = (CheckBox) rootView.findViewById(R.id.check_delete_all);
            deleteAllCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAll(((CheckBox)view).isChecked());
                }
            });

            // The initial load and display run only on the first creation of the view.
            loadKeywords();

            refreshList();
        } else {
            if (rootView != null) {
                if (rootView.getParent() != null) {
                    ((ViewGroup) rootView.getParent()).removeView(rootView);
                }
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // While either flag is set, this screen closes itself as soon as it resumes.
        if (AppMainTabActivity.returnToMyAreaList || AppMainTabActivity.closeSettingsPagesOnResume) {
            super.onResume();
            mainActivity.popFragment();
        } else {
            super.onResume();
        }
    }
}
