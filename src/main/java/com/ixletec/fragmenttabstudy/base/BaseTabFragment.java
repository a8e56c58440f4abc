/*
 * Base class for tab fragments. It caches the hosting activity, cast to AppMainTabActivity, in
 * onCreate, ignores activity results, and by default reports that it cannot go back.
 */
package com.ixletec.fragmenttabstudy.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseTabFragment extends Fragment{
	public AppMainTabActivity mainActivity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (AppMainTabActivity) getActivity();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	public boolean canGoBack(){
		return false;
	}
}
