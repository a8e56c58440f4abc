/*
 * Orders stations by their channelNumber strings; the selector uses it to sort BS/CS stations.
 */
package com.ixletec.fragmenttabstudy.tabA;

import java.util.Comparator;

import vn.dralevia.android.tv.model.TvListStation;

/**
 * Comparator for comparing stations in ascending order of channels.
 *
 */
final class StationChannelComparator implements Comparator {
    public int compare(Object o1, Object o2)
    {
        TvListStation d1 = (TvListStation) o1;
        TvListStation d2 = (TvListStation) o2;

        // The comparison is between strings, so 103 sorts before 21 because the character 1 comes
        // before 2.
        if (d1.channelNumber.equals(d2.channelNumber)) {
            return 0;
        } else  if (d1.channelNumber.compareTo(d2.channelNumber) > 0) {
            return 1;
        } else {
            return -1;
        }
    }
}
