/*
 * Flattens several titled adapters into one list adapter in which each section takes one header
 * row followed by its adapter's rows. Every position method walks the sections in insertion order
 * and subtracts 1 + count per section until the position falls inside one; position 0 within a
 * section is its header. View types are offset so each section gets its own range after the shared
 * header type. Headers are reported as disabled, and subclasses supply only the header view.
 */
package tv.calleza;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeAdapter extends BaseAdapter {
    /**
     * Type 0 is reserved for headers, so item types start at 1.
     */
    private static int headerViewType = 0;
    private final List<Section> sections = new ArrayList<>();

    public final void addSection(final String title, final Adapter adapter) {
        sections.add(new Section(title, adapter));
    }

    protected abstract View getHeaderView(String title, View view);

    @Override
    public int getCount() {
        int count = 0;

        for (final Section section : sections) {
            // E.g. sections of 2 and 3 items give 3 + 4 = 7 rows.
            count += 1 + section.adapter.getCount();
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        for (final Section section : sections) {
            if (position == 0) {
                // A header position returns the Section object itself, not a data item.
                return section;
            }

            final int size = 1 + section.adapter.getCount();

            if (position < size) {
                return section.adapter.getItem(position - 1);
            }

            // With sections of 2 and 3 items, position 4 becomes 1 after the first section, which
            // maps to item 0 of the second section.
            position -= size;
        }

        // Positions past the last row return null.
        return null;
    }

    @Override
    public long getItemId(final int position) {
        // Ids are the positions, so they shift when sections change.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int type = headerViewType + 1; // reserve the headerViewType

        for (final Section section : sections) {
            if (position == 0) {
                return headerViewType;
            }

            final int size = 1 + section.adapter.getCount();

            if (position < size) {
                // E.g. if the first section has 2 view types and the second has 1, first-section
                // items get 1 or 2 and second-section items get 3, which fits the getViewTypeCount
                // of 4.
                return type + section.adapter.getItemViewType(position - 1);
            }

            position -= size;
            type += section.adapter.getViewTypeCount();
        }

        // -1 marks a position outside all sections.
        return -1;
    }

    @Override
    public View getView(int position, final View view, final ViewGroup parent) {
        for (final Section section : sections) {
            if (position == 0) {
                return getHeaderView(section.title, view);
            }

            final int size = 1 + section.adapter.getCount();

            if (position < size) {
                // The recycled view is passed on unchanged; ListView offers only views of the same
                // type, so each adapter receives views it created.
                return section.adapter.getView(position - 1, view, parent);
            }

            position -= size;
        }

        return null;
    }

    @Override
    public int getViewTypeCount() {
        int count = 1; // reserve the headerViewType

        for (final Section section : sections) {
            count += section.adapter.getViewTypeCount();
        }

        return count;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Header rows cannot be clicked or selected.
        return getItemViewType(position) != headerViewType;
    }

    final class Section {
        Adapter adapter;
        String title;

        Section(final String title, final Adapter adapter) {
            this.title = title;
            this.adapter = adapter;
        }
    }
}
