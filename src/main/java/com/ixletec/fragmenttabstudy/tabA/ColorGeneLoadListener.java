/*
 * Receives genre colour entries fetched remotely, stores them as the fragment's current list and
 * opens the colour dialog, with the flag choosing the text-colour or background-colour variant.
 */
package com.ixletec.fragmenttabstudy.tabA;

import java.util.ArrayList;

import unnamed.ColorGeneCallback;

import vn.dralevia.android.tv.model.PgColorGene;

final class ColorGeneLoadListener implements ColorGeneCallback {
	private final SettingsFragment fragment;
	private final Boolean isColorSetting;

	ColorGeneLoadListener(SettingsFragment fragment, Boolean isColorSetting) {
		this.fragment = fragment;
		this.isColorSetting = isColorSetting;
	}

	@Override
	public void onColorGenes(ArrayList<PgColorGene> newColorGenes) {
		this.fragment.colorGenes = newColorGenes;
		this.fragment.showColorGeneDialog(isColorSetting);
	}
}
