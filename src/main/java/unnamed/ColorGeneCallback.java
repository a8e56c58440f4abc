/*
 * Defines the callback that receives a list of PgColorGene objects.
 */
package unnamed;

import java.util.ArrayList;

import vn.dralevia.android.tv.model.PgColorGene;

public interface ColorGeneCallback {

    void onColorGenes(ArrayList<PgColorGene> colorGenes);

}
