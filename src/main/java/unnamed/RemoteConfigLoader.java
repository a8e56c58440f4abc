/*
 * Fetches remote settings over HTTP and applies them to default shared preferences, a local genre
 * database and static fields of app screens. parseColorGenes turns a JSON array string into
 * PgColorGene objects. fetchColorGenes saves the genreList JSON and a default color, passes the
 * parsed genres to the callback, and only on the first such success seeds the database and the
 * selected-genre ids. fetchAdSettings sends the device id and copies each key it finds into
 * preferences or static fields. Errors raised while handling a response are printed and otherwise
 * dropped.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.tabA.SearchFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.DeviceUtils;
import vn.dralevia.android.tv.common.GenreDatabase;
import vn.dralevia.android.tv.model.PgColorGene;

public final class RemoteConfigLoader {

	/**
	 * Returns null for null or empty input, otherwise one PgColorGene per array element, in order.
	 * On a caught failure it returns what was built so far: an empty list if the array text does
	 * not parse, or the elements before the failing index. For example, if element 2 of 3 fails,
	 * only element 1 is returned.
	 */
	public static ArrayList<PgColorGene> parseColorGenes(String cacheData) {
		ArrayList<PgColorGene> list = null;
		try {
			if (cacheData != null && cacheData.length() != 0) {
				list = new ArrayList<PgColorGene>();
				JSONArray array = new JSONArray(cacheData);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					PgColorGene gene = new PgColorGene(object);
					list.add(gene);
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Sends no parameters. Start and failure events do nothing, so the callback is reached only
	 * through a successful, well-formed response.
	 */
	public static void fetchColorGenes(final Context context, String url, final ColorGeneCallback callback) {
		RequestLauncher.launch(url, null, new AsyncResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(String response) {
				ArrayList<PgColorGene> list = new ArrayList<PgColorGene>();
				try {
					// An empty body returns before the callback is called, and nothing is stored.
					if (response == null || response.length() == 0)
						return;
					JSONObject rootObject = new JSONObject(response);
					// genreList, default and code are all read before anything is written. A
					// missing default object or code throws JSONException into the catch below,
					// and then neither preference is saved.
					if (rootObject.has("genreList")) {
						String cacheData = rootObject.getString("genreList");
						JSONObject defaultObject = rootObject.getJSONObject("default");
						String defaultColorCode = defaultObject.getString("code");
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putString("prefKeyUpdateGenreList", cacheData).commit();
						// The stored color gets a '#' prefix; for example, code "FF0000" is saved
						// as "#FF0000". commit writes to disk synchronously.
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putString("prefKeyDefaultGenreColor", "#" + defaultColorCode).commit();
						// An empty genreList string makes parseColorGenes return null, and that
						// null is passed on to the callback.
						list = parseColorGenes(cacheData);
						callback.onColorGenes(list);
						Boolean isSetListGenre = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
								"prefKeyListGenreDefault", false);
						// The flag is committed before the database work, so if anything below
						// throws, seeding is not attempted again on a later fetch.
						if (!isSetListGenre) {
							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putBoolean("prefKeyListGenreDefault", true).commit();
							if (list != null) {
								GenreDatabase dB = new GenreDatabase(context);
								// Ids are collected in list order, so the saved selection lists
								// every seeded genre.
								ArrayList<Integer> arrayList = new ArrayList<Integer>();
								for (int j = 0; j < list.size(); j++) {
									arrayList.add(list.get(j).getId());
								}
								AppPreferences.setLastSelectedGenreIds(context, arrayList);
								dB.insertGenres(list);
								// The app keeps the genres it read at its start; it reads the seeded ones.
								tv.belteren.AppController.getInstance().reloadColorGenes();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error) {
			}
		});
	}

	/**
	 * Sends the device identifier as the device_id parameter. Start events do nothing.
	 */
	public static void fetchAdSettings(final Context context, String url, final ColorGeneCallback callback) {
		RequestParams mparams = new RequestParams();
		mparams.put("device_id", DeviceUtils.getDeviceIdentifier(context));
		new StringBuilder().append(DeviceUtils.getDeviceIdentifier(context));
		RequestLauncher.launch(url, mparams, new AsyncResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(String response) {
				ArrayList<PgColorGene> list = new ArrayList<PgColorGene>();
				new StringBuilder().append(response);
				try {
					if (response == null || response.length() == 0)
						return;
					JSONObject rootObject = new JSONObject(response);
					// Each key is optional and handled in sequence inside one try. Values are read
					// as strings and parsed with Integer.parseInt, so a JSON 30 or "30" works, but
					// "30.5" throws NumberFormatException and every later key is skipped.
					if (rootObject.has("time")) {
						Integer timeShowAd = Integer.parseInt(rootObject.getString("time"));
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putInt("prefKeyTimeShowAd", timeShowAd).commit();
						new StringBuilder().append(timeShowAd);
					}
					if (rootObject.has("show_when_add_key")) {
						Integer timeShowAdAddKey = Integer.parseInt(rootObject.getString("show_when_add_key"));
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putInt("prefKeyTimeShowAdAddKey", timeShowAdAddKey).commit();
						new StringBuilder().append(timeShowAdAddKey);
					}
					if (rootObject.has("show_when_search")) {
						Integer timeShowAdSearch = Integer.parseInt(rootObject.getString("show_when_search"));
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putInt("prefKeyTimeShowAdSearch", timeShowAdSearch).commit();
						new StringBuilder().append(timeShowAdSearch);
					}
					if (rootObject.has("number_item_show_ad")) {
						Integer numberItemShowAd = Integer.parseInt(rootObject.getString("number_item_show_ad"));
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putInt("prefKeyNumberItemShowAd", numberItemShowAd).commit();
						new StringBuilder().append(numberItemShowAd);
						// The item count goes to preferences and to SearchFragment's static field,
						// so it applies within the running process at once.
						SearchFragment.numberItemShowAd = numberItemShowAd;
					}
					if (rootObject.has("status")) {
						Integer status = Integer.parseInt(rootObject.getString("status"));
						// 0 sets adsRemoved to true and any other integer sets it to false; a
						// missing status leaves the field unchanged.
						if (status == 0) {
							AppMainTabActivity.adsRemoved = true;
						} else {
							AppMainTabActivity.adsRemoved = false;
						}
						new StringBuilder().append(status);
					}
					if (rootObject.has("api_load_setting")) {
						String api_load_setting = rootObject.getString("api_load_setting");
						new StringBuilder().append(api_load_setting);
						// This and the string keys below are assigned to static fields only and
						// are not written to preferences, so they last only for the life of the
						// process.
						AppMainTabActivity.shareUrl = api_load_setting;
					}
					if (rootObject.has("api_load_setting_twitter")) {
						String api_load_setting_twitter = rootObject.getString("api_load_setting_twitter");
						new StringBuilder().append(api_load_setting_twitter);
						AppMainTabActivity.shareUrlPublic = api_load_setting_twitter;
					}
					if (rootObject.has("guide_share_app_vn")) {
						String guide_share_app_vn = rootObject.getString("guide_share_app_vn");
						new StringBuilder().append(guide_share_app_vn);
						AppMainTabActivity.hideAdMessageVi = guide_share_app_vn;
					}
					if (rootObject.has("guide_share_app_en")) {
						String guide_share_app_en = rootObject.getString("guide_share_app_en");
						new StringBuilder().append(guide_share_app_en);
						AppMainTabActivity.hideAdMessageEn = guide_share_app_en;
					}
					if (rootObject.has("share_content_en")) {
						String share_content_en = rootObject.getString("share_content_en");
						new StringBuilder().append(share_content_en);
						AppMainTabActivity.hashtagLocal = share_content_en;
					}
					if (rootObject.has("share_content_vn")) {
						String share_content_vn = rootObject.getString("share_content_vn");
						new StringBuilder().append(share_content_vn);
						AppMainTabActivity.hashtagDefault = share_content_vn;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				new StringBuilder().append(error.getMessage());
			}
		});

	}

}
