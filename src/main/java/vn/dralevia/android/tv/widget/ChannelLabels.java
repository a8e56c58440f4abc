package vn.dralevia.android.tv.widget;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import tv.calleza.AppConstants;
import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.TvListDatabase;
import vn.dralevia.android.tv.model.TvListWave;

/**
 * Static helpers that turn indices into display labels.
 */
public final class ChannelLabels {

    /**
     * Get the label of the wave with given index.
     * 
     * @param context The application {@link Context}.
     * @param index The wave index.
     * @return The label.
     * @throws IOException
     * @throws ArrayIndexOutOfBoundsException
     */
    public static String findWaveLabel(final Context context, final int index) throws IOException, ArrayIndexOutOfBoundsException {
        String label = "";
        // All waves are loaded on every call, even when the index is not a wave id.
        final TvListDatabase db = new TvListDatabase(context);
        final ArrayList <TvListWave>waves = db.loadAll();
        // Indices below 1001 are wave ids, and an unknown id gives "". Larger indices are offset
        // by 1001 before going to ChannelPickerDialog.
        if (index < 1001) {
            for (int i = 0; i < waves.size(); i++) {
                final TvListWave w = waves.get(i);
                if (index == w.getId()) {
                    label = w.getLabel();
                    break;
                }
            }
        } else if (index == AppConstants.ALL_AREAS_ID) {
            label = context.getString(R.string.search_all);
        } else {
            label = ChannelPickerDialog.getLabelOrDefault(context, index-1001);
        }
        return label;
    }

    /**
     * Get the name of the area at the given position of the stored area list.
     * 
     * @param context The application {@link Context}.
     * @param index The position in the area list.
     * @return The name.
     * @throws IOException
     */
    public static String getChannelName(final Context context, final int index) throws IOException {        
        String tmp = null;
        // The stored list is comma-separated ids. Integer.parseInt throws on an entry that is not
        // numeric.
        String[] list_area_ids = AppPreferences.getListAreaId(context)
           .split(",");
        if(null!=list_area_ids && list_area_ids.length>index){            
               tmp =
                  AreaStorage.loadAreaName(context, Integer.parseInt(list_area_ids[index]));
        }
        
        // Falls back to the default name when the index is past the list or no name was found.
        return (tmp == null) ? AppConstants.getAreaDefaultName(context, index) : tmp;

      }
    }
