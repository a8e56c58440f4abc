/*
 * Holds the area, age and sex settings, each both as an int and as a String.
 */
package vn.dralevia.android.tv.model;

/**
 * 各種設定
 */
public class InitSettingDat {

	public int i_area;
	public int i_age;
	public int i_sex;
	public String s_area;
	public String s_sex;
	public String s_age;
}
