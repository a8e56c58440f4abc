package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener for clicks to an item in the list of the area selector.
 */
final class StationItemClickListener
        implements AdapterView.OnItemClickListener {
    private final MyAreaEditorFragment editor;

    StationItemClickListener(MyAreaEditorFragment editor) {
        this.editor = editor;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id)
    {
        // The position is the row in the selector list and indexes the current StationAdapter
        // data.
        editor.onStationItemClick(position);
    }
}
