/*
 * Plain holder pairing an area id with its display label.
 */
package vn.dralevia.android.tv.model;

/**
 * 地域データ
 */
public class TvListArea {
	public int id;
	public String label;
}
