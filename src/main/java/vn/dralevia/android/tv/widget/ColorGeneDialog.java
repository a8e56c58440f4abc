/*
 * Shows a dialog listing program genres, each with a colour swatch and a checkbox, for editing
 * either text colours or background colours. hideScreenOptions picks the mode: true means text
 * colours with the two screen checkboxes hidden, and false means background colours with them
 * shown. Every change is saved at once. The swatch opens an AmbilWarna colour picker and the
 * checkbox toggles an active flag; both update the row's PgColorGene, save it through
 * GenreDatabase and ask AppController to reload genre colours. Reset asks for confirmation and
 * hands the rebuild to ColorGeneResetCallback, which reads this dialog's package-private fields.
 */
package vn.dralevia.android.tv.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tv.calleza.AppConstants;
import tv.belteren.AppController;
import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.common.GenreDatabase;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.model.PgColorGene;

public final class ColorGeneDialog
{
    /**
     * CLASS variables
     */
    private int selectedIndex = 0;
    private int selectedPosition = 0;
    private String title = "";
    /**
     * True selects text-colour mode for both the adapter and the reset callback; false selects
     * background-colour mode.
     */
    Boolean hideScreenOptions;
    GenreDatabase colorStore;
    /**
     * Static, so the list passed to the latest constructor, or the one the reset rebuilds, is
     * shared by all instances.
     */
    static ArrayList<PgColorGene> genes;
    ListView listView;
    /**
     * Set to false by ColorGeneResetCallback while it rebuilds the rows, and back to true
     * afterwards.
     */
    Boolean updating = true;

    /**
     * CLASS objects
     */
    final Context context;

    ColorGeneAdapter adapter;

    public ColorGeneDialog(Context context, ArrayList<PgColorGene> genes, String title, Boolean hideScreenOptions)
    {
        this.context = context;
        selectedIndex = 0;
        ColorGeneDialog.genes = genes;
        this.title = title;
        this.hideScreenOptions = hideScreenOptions;
        this.colorStore = new GenreDatabase(context);
    }

    public void show() throws IOException
    {
        // selectedIndex is 0 after construction, so position comes out 0 and selectedPosition 1.
        // Non-zero values are decoded with AppConstants.decodeAreaId, falling back to
        // selectedIndex - 1 when that gives -1.
        int position = selectedIndex == 0 ? 0 : AppConstants.decodeAreaId(selectedIndex);
        if (position == -1)
        {
            position = selectedIndex + 0 - 1;
        }
        selectedPosition = position < 0 ? AppConstants.encodeAreaId(position) : position + 0 + 1;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_color);
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(this.title);

        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.check_other_screen);
        if (hideScreenOptions)
        {
            checkBox.setVisibility(View.GONE);
        }
        else
        {
            checkBox.setVisibility(View.VISIBLE);
        }
        // Each screen checkbox starts from its stored preference and writes it back on every
        // toggle, without waiting for the dialog to close.
        checkBox.setChecked(AppPreferences.getDisplayBgInList(context));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                AppPreferences.setDisplayBgInList(context, b);
            }
        });

        CheckBox checkSearchScreen = (CheckBox) dialog.findViewById(R.id.check_search_screen);
        if (hideScreenOptions)
        {
            checkSearchScreen.setVisibility(View.GONE);
        }
        else
        {
            checkSearchScreen.setVisibility(View.VISIBLE);
        }
        checkSearchScreen.setChecked(AppPreferences.getDisplayBgInSearch(context));
        checkSearchScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                AppPreferences.setDisplayBgInSearch(context, b);
            }
        });


        listView = (ListView) dialog.findViewById(R.id.lstItem);
        // The adapter's textMode is hideScreenOptions, so text-colour mode goes with hidden screen
        // checkboxes.
        adapter = new ColorGeneAdapter(context, genes, hideScreenOptions);
        listView.setAdapter(adapter);

        listView.setItemChecked(selectedIndex, true);
        listView.setSelection(position);

        Button btnReset = (Button) dialog.findViewById(R.id.btn_reset);

        // Row clicks do nothing; edits happen only through the swatch and the checkbox inside each
        // row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    String resetTitle = context.getString(R.string.pg_gene_color_setting);
                    // The confirmation title names background colours when the screen options are
                    // shown, and text colours otherwise.
                    if (!hideScreenOptions)
                    {
                        resetTitle = context.getString(R.string.pg_gene_bg_color_setting);
                    }

                    ConfirmCallback callback = new ColorGeneResetCallback(ColorGeneDialog.this);
                    PopupDialogs.showCustomConfirmDialog(context, resetTitle, context.getString(R.string.reset_color_confirm), callback);
                }
                catch (Throwable ex)
                {

                }
            }
        });
        dialog.show();
    }

    /**
     * Adapter over the shared genre list that binds one row per PgColorGene; its click handlers
     * edit that gene in place and save it.
     */
    public final class ColorGeneAdapter extends BaseAdapter
    {
        public Context context;
        public LayoutInflater inflater = null;
        public ArrayList<PgColorGene> genes = null;
        /**
         * Gene ids, as strings, that are saved as the comma-separated genre colour setting in
         * text-colour mode; the list stays empty in background mode.
         */
        public ArrayList<String> selectedIds = null;
        private Boolean textMode;
        private Handler handler = null;

        public ColorGeneAdapter(Context context, ArrayList<PgColorGene> genes, Boolean textMode)
        {
            this.context = context;
            this.genes = genes;
            this.textMode = textMode;

            String color_setting = AppPreferences.getGenreColorSetting(context);
            selectedIds = new ArrayList<String>();
            if (textMode)
            {
                // A stored setting of "-1" stands for every gene, so every gene id is added. Any
                // other non-empty value is split on commas, so "3,7" gives "3" and "7".
                if (color_setting.equals("-1"))
                {
                    for (int i = 0; i < genes.size(); i++)
                    {
                        selectedIds.add(genes.get(i).getId() + "");
                    }
                }
                else if (color_setting != null && color_setting.length() > 0)
                {
                    String[] ids = color_setting.split(",");
                    for (int i = 0; i < ids.length; i++)
                    {
                        selectedIds.add(ids[i]);
                    }
                }
            }

            handler = null;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (genes != null)
            {
                return genes.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (genes != null)
            {
                return genes.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ColorGeneViewHolder holder;

            // A new row view is inflated only when no recycled view is supplied; the holder kept
            // in its tag saves repeated findViewById lookups.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.color_gene_item, parent, false);
                holder = new ColorGeneViewHolder();
                holder.keyword = (TextView) convertView.findViewById(R.id.keyword);
                holder.colorDemo = convertView.findViewById(R.id.color_demo);
                holder.deleteCheck = (CheckBox) convertView.findViewById(R.id.check_delete);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ColorGeneViewHolder) convertView.getTag();
            }

            PgColorGene item = null;
            if (genes != null)
            {
                item = genes.get(position);
            }

            if (item != null)
            {
                holder.keyword.setText(item.getGene() + "");

                String color = item.getColorCode() + "---";

                // Text mode shows the gene's colour code and its activeColor flag. Background mode
                // shows its background code, left unchanged when null, and its active flag.
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                if (textMode)
                {
                    holder.colorDemo.setBackgroundColor(Color.parseColor(item.getColorCode() + ""));

                    // The box is checked only when the flag equals AppConstants.GENE_ACTIVE.
                    // The click handlers below write 1 or 0.
                    if (item.getActiveColor() == AppConstants.GENE_ACTIVE)
                    {
                        holder.deleteCheck.setChecked(true);
                    }
                    else
                    {
                        holder.deleteCheck.setChecked(false);
                    }
                }
                else
                {
                    if (item.getBgCode() != null)
                    {
                        holder.colorDemo.setBackgroundColor(Color.parseColor(item.getBgCode() + ""));
                    }

                    if (item.getActive() == AppConstants.GENE_ACTIVE)
                    {
                        holder.deleteCheck.setChecked(true);
                    }
                    else
                    {
                        holder.deleteCheck.setChecked(false);
                    }
                }

            }

            // The final copy lets the click handlers below act on the gene bound to this row.
            final PgColorGene c = item;
            holder.colorDemo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The picker starts at the current text colour, or at the background colour,
                    // or at white when no background is set.
                    yuku.ambilwarna.AmbilWarnaDialog colorPicker = new yuku.ambilwarna.AmbilWarnaDialog(context, textMode ? Color.parseColor(c.getColorCode()) : (c.getBgCode() != null ? Color.parseColor(c.getBgCode()) : Color.WHITE), new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                        }

                        @Override
                        public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                            // The mask drops the alpha byte, so a picked 0xFF336699 becomes
                            // "#336699".
                            String hexString = String.format("#%06X", (0xFFFFFF & color));

                            if (textMode)
                            {
                                c.setColorCode(hexString);
                            }
                            else
                            {
                                c.setBgCode(hexString);
                            }

                            // The edited gene is put back at its row, the list redrawn, the gene
                            // saved and the app-wide colours reloaded, in that order.
                            genes.set(position, c);
                            ColorGeneAdapter.this.notifyDataSetChanged();
                            colorStore.updateGenre(c);
                            AppController.getInstance().reloadColorGenes();
                        }
                    });
                    colorPicker.show();
                }
            });

            holder.deleteCheck.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // In text mode the ticked state also updates selectedIds and rewrites the
                    // whole setting. With ids 3 and 7 ticked it becomes "3,7", which replaces a
                    // stored "-1" with the explicit list.
                    if (textMode)
                    {
                        if (((CheckBox) v).isChecked())
                        {
                            selectedIds.add(c.getId() + "");
                        }
                        else
                        {
                            // remove(Object) drops the first string equal to this id.
                            selectedIds.remove(c.getId() + "");
                        }

                        StringBuffer sb = new StringBuffer();
                        if (selectedIds != null)
                        {
                            for (int i = 0; i < selectedIds.size(); i++)
                            {
                                if (i > 0)
                                {
                                    sb.append(",");
                                }
                                sb.append(selectedIds.get(i));
                            }
                            AppPreferences.setGenreColorSetting(context, sb.toString());
                        }
                        else
                        {
                            AppPreferences.setGenreColorSetting(context, "");
                        }

                        // The flag is stored as 1 when ticked and 0 when not.
                        c.setActiveColor(((CheckBox) v).isChecked() ? 1 : 0);
                        genes.set(position, c);
                        ColorGeneAdapter.this.notifyDataSetChanged();
                        colorStore.updateGenre(c);
                        AppController.getInstance().reloadColorGenes();
                    }
                    else
                    {
                        // Background mode changes only the active flag and leaves the genre colour
                        // setting untouched.
                        c.setActive(((CheckBox) v).isChecked() ? 1 : 0);
                        genes.set(position, c);
                        ColorGeneAdapter.this.notifyDataSetChanged();
                        colorStore.updateGenre(c);
                        AppController.getInstance().reloadColorGenes();
                    }
                }
            });
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Caches the three views of a row so a recycled view can be rebound without lookups.
         */
        final class ColorGeneViewHolder {
            TextView keyword;
            CheckBox deleteCheck;
            View colorDemo;
        }
    }
}
