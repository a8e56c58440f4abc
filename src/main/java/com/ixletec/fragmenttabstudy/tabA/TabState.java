package com.ixletec.fragmenttabstudy.tabA;

/**
 * Whether the tab screen (AppMainTabActivity) is alive: set when it is created, cleared when it is
 * destroyed.
 */
public final class TabState {
	public static boolean isActive = false;
}
