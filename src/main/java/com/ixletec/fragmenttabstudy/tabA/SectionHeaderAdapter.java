/*
 * Builds section headers for the backup/restore selector list. It reuses the given view as a
 * TextView when one is passed, otherwise inflates section_header, then sets the caption. The logic
 * matches the fragment's sectionAdapter field but reaches the inflater through the fragment
 * reference.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.view.View;
import android.widget.TextView;

import tv.calleza.CompositeAdapter;
import tv.belteren.R;

final class SectionHeaderAdapter extends CompositeAdapter {

    private final SettingsFragment fragment;

    SectionHeaderAdapter(final SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected final View getHeaderView(final String caption, final View convertView) {
        TextView result = (TextView) convertView;
        if (null != convertView) {
            result = (TextView) convertView;
        } else {
            result = (TextView) fragment.mainActivity.getLayoutInflater().inflate(R.layout.section_header, null);
        }
        result.setText(caption);
        return result;
    }
}
