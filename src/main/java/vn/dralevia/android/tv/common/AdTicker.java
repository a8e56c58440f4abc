package vn.dralevia.android.tv.common;

import android.app.Activity;
import android.view.View;

/**
 * Ad ticker: the ad strip a screen attaches once its layout is set up (TopScreen and MainScreen
 * with the activity, ProgramGuideFragment and ChannelGuideFragment with the tab activity and the
 * fragment's root view). Ads show nothing in this build, so it adds no view and loads nothing.
 */
public final class AdTicker {

	public AdTicker(Activity activity) {
		this(activity, null);
	}

	public AdTicker(Activity activity, View rootView) {
	}
}
