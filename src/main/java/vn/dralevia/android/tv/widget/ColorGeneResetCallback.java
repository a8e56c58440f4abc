/*
 * Restores default genre colours after the user confirms a reset from ColorGeneDialog, in the
 * dialog's mode: default text colours when hideScreenOptions is true, default background colours
 * otherwise. It reloads every genre from the database and replaces the stored genres with the
 * reset copies. It then rebuilds the dialog's adapter, so the rows and, in text mode, the ticked
 * ids are read afresh.
 */
package vn.dralevia.android.tv.widget;

import java.util.ArrayList;

import tv.belteren.AppController;

import vn.dralevia.android.tv.common.ConfirmCallback;
import vn.dralevia.android.tv.model.PgColorGene;

final class ColorGeneResetCallback implements ConfirmCallback
{
    final ColorGeneDialog dialog;

    ColorGeneResetCallback(ColorGeneDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onConfirm()
    {
        dialog.updating = false;
        ArrayList<PgColorGene> oldColors = dialog.colorStore.loadGenres();
        ArrayList<PgColorGene> newColor = new ArrayList<PgColorGene>();
        if (dialog.hideScreenOptions)
        {
            for (PgColorGene color : oldColors)
            {
                color.setColorCode(color.getDefaultColor());
                newColor.add(color);
            }
        }
        else
        {
            for (PgColorGene color : oldColors)
            {
                color.setBgCode(color.getDefaultBackgroundColor());
                newColor.add(color);
            }
        }

        dialog.colorStore.clearGenres();
        dialog.colorStore.insertGenres(newColor);
        ColorGeneDialog.genes = newColor;
        // A new adapter is needed because the old one still holds the previous list.
        dialog.adapter = dialog.new ColorGeneAdapter(dialog.context, ColorGeneDialog.genes, dialog.hideScreenOptions);
        dialog.listView.setAdapter(dialog.adapter);
        dialog.updating = true;
        AppController.getInstance().reloadColorGenes();
    }

    @Override
    public void onCancel()
    {

    }
}
