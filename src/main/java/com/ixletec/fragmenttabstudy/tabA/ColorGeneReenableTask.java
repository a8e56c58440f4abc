/*
 * Posted three seconds after a colour-setting tap to release the fragment's shared tap lock so
 * both colour buttons respond again.
 */
package com.ixletec.fragmenttabstudy.tabA;

final class ColorGeneReenableTask implements Runnable {
	private final SettingsFragment fragment;

	ColorGeneReenableTask(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		this.fragment.colorGeneLoadAllowed = true;
	}
}
