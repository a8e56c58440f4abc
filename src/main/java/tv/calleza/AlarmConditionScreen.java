/*
 * Lists the stored alarm conditions, each a keyword plus a set of area IDs, and lets the user
 * search with them, delete them and add new ones. onResume reloads from the "default"
 * TvAlarmConditionStorage on a worker thread only when storage was edited after the last load;
 * loadConditions reads storage on its calling thread and then posts the list, empty-message and
 * loading-overlay updates to the main-thread handler. Both delete paths remove from storage, set
 * updating through startAutoUpdate, reload and raise MainScreen.reloadRequested. Service callbacks
 * clear updating, which blocks the back key while set.
 */
package tv.calleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalreza.AdstirTerminate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.model.TvAlarmCondition;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.widget.ChannelLabels;

/**
 * Alarm condition configuration screen
 */
public class AlarmConditionScreen extends Activity {

	/*
	 * Variables
	 */
	private Handler handler;
	private Resources resources;
	/**
	 * Last list read from storage; null when the read threw IOException. It is written on the
	 * loading thread and read by the runnable that loading posts to the main thread.
	 */
	private List<TvAlarmCondition> conditions;
	private ListView listView;
	private Button addButton;
	public Button deleteButton;
	private View emptyMessageView;
	View loadingView;
	View popupMenuView;
	private View menuView;
	/**
	 * Created on the first posted UI update and reused after that, so the list view keeps one
	 * adapter and later loads only notify it.
	 */
	private AlarmConditionAdapter adapter = null;
	/**
	 * Built from the "NewKeyword"/"NewAreaIds" extras in onCreate and handed to the adapter on
	 * every load as the highlighted row; it is reset to null when that same condition is deleted
	 * from its row menu.
	 */
	TvAlarmCondition newCondition = null;
	/**
	 * Zero means nothing has been loaded yet; onResume reloads only when this is zero or older
	 * than the storage's last edit time.
	 */
	private long lastLoadTime = 0;
	/** Whether an update is running; back press is refused while set */
	private Boolean updating = false;
	/**
	 * Filled with the menu button's on-screen coordinates on every window focus change.
	 */
	private Point menuLocation;
	/** List of delete-checked items*/
	public ArrayList<TvAlarmCondition> checkedConditions = new ArrayList<TvAlarmCondition>();



	/**
	 * Open preferences screen
	 */
	final void openPreferences() {
		// Once the activity is finishing no new screen is started from it.
		if (!isFinishing()) {
			startActivity(new Intent(getApplicationContext(),
					PreferencesAlarmScreen.class));
		}
	}

	/**
	 * Load conditions and update the list in the main thread
	 */
	final void loadConditions() {
		// A finishing activity neither reads storage nor posts a UI update.
		if (!isFinishing()) {
			// The read runs on whichever thread called: onResume calls this from a new thread, the
			// delete dialogs call it from the UI thread.
			try {
				TvAlarmConditionStorage stg = new TvAlarmConditionStorage(
						getApplicationContext(), "default");
				conditions = stg.getAll();
				// The timestamp is taken after the read, so an edit made during the read can still
				// leave storage's edit time later than this value and trigger another reload on
				// the next resume.
				lastLoadTime = System.currentTimeMillis();
			} catch (final IOException e) {
				// A failed read is treated like an empty list: the posted update shows the empty
				// message.
				conditions = null;
			}

			// Update UI in the main thread 
			handler.post(new Runnable() {

				public void run() {
					if (!isFinishing()) {
						if (adapter == null) {
							adapter = new AlarmConditionAdapter();
						}

						if (conditions == null) {
							adapter.setConditions(new TvAlarmCondition[] {});
						}
						else {
							adapter.setConditions(conditions
									.toArray(new TvAlarmCondition[] {}));
						}

						// The highlight is re-applied on every load; getView compares each row to
						// it with equals, so a condition read freshly from storage can still match
						// the one built from the intent extras.
						adapter.setSelectedCondition(newCondition);

						// The first load attaches the adapter; later loads notify it and
						// invalidate the views so every visible row is rebound, including its
						// delete checkbox state.
						if (listView.getAdapter() == null) {
							listView.setAdapter(adapter);							
						}
						else {
							adapter.notifyDataSetChanged();
							listView.invalidateViews();
						}
						
						// Both a failed read and an empty storage hide the list and show the empty
						// message.
						if (conditions == null || conditions.size() == 0) {
							listView.setVisibility(View.GONE);
							emptyMessageView.setVisibility(View.VISIBLE);
						}
						else {
							listView.setVisibility(View.VISIBLE);
							emptyMessageView.setVisibility(View.GONE);
						}

						// The loading overlay fades out with the hide_alpha animation and becomes
						// GONE only when the animation ends, so it does not vanish abruptly.
						Animation anim = AnimationUtils.loadAnimation(
								AlarmConditionScreen.this, R.anim.hide_alpha);

						anim.setAnimationListener(new Animation.AnimationListener() {

							public void onAnimationStart(Animation animation) {
								// do nothing
							}

							public void onAnimationRepeat(Animation animation) {
								// do nothing
							}

							public void onAnimationEnd(Animation animation) {
								loadingView.setVisibility(View.GONE);
							}
						});

						loadingView.startAnimation(anim);
					}
				}
			});
		}
	}

	/**
	 * Start service to trigger auto-update
	 */
	final void startAutoUpdate() {
		// Set before the service starts; only the update callbacks or onServiceDisconnected clear
		// it again, and until then onBackPressed ignores the back key.
		updating = true;
		startService(new Intent(AlarmConditionScreen.this,
				AutoAlarmUpdateNewService.class));
	}

	/**
	 * Notify widgets about the conditions were updated
	 */
	private synchronized void notifyWidgetUpdate() {
		// Unbinds first, then asks WidgetUpdaterService to refresh widgets with
		// UPDATE_WIDGET_ACTION; it shares the activity monitor with disconnectService, so the two
		// never interleave.
		unbindServiceQuietly();
		Intent intent = new Intent(AppConstants.UPDATE_WIDGET_ACTION);
		intent.setClass(getApplicationContext(), WidgetUpdaterService.class);
		startService(intent);
	}

	/**
	 * Disconnects from service gracefully
	 */
	private synchronized void disconnectService() {
		unbindServiceQuietly();
	}

	/**
	 * Disconnects from service quietly
	 */
	private void unbindServiceQuietly() {
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound;
			// swallowing it and any other Throwable lets both callers unbind repeatedly without
			// crashing.
			unbindService(serviceConnection);
		} catch (final IllegalArgumentException e) {
			// do nothing
		} catch (final Throwable e) {
			// do nothing
		}
	}


	/**
	 * Intercept back press to refuse the press when it is updating
	 */
	public void onBackPressed() {
		// While updating is true the back key does nothing; otherwise the activity finishes
		// directly without calling super.
		if (!updating) {
			finish();
		}
	}

	/*
	 * Overridden methods
	 */

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		this.handler = new Handler();
		this.resources = this.getResources();

		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Make it full screen if not in vertical mode.
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			// Any orientation other than portrait, landscape included, runs full screen.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		this.setContentView(R.layout.alarm_keyword_new);

		// Show tutorial dialog if necessary.
		if (AppPreferences.isDialogTutorialShown(this, 3)) {
			PopupDialogs.showTutorialDialog(this, 3,
					this.getString(R.string.tut_alarm_keyword));
		}

		// Setup components
		this.listView = (ListView) findViewById(R.id.list);
		this.addButton = (Button) findViewById(R.id.add);
		this.emptyMessageView = findViewById(R.id.empty_msg);
		this.loadingView = findViewById(R.id.loading);
		
		// popup menu settings
		this.popupMenuView = findViewById(R.id.popup_menu);
		// Tapping the popup overlay itself dismisses it.
		this.popupMenuView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupMenuView.setVisibility(View.GONE);
			}
		});

		TextView manual = (TextView) findViewById(R.id.manual);
		// Hides the header parts and the add button and shows the loading overlay before switching
		// to AlarmManagerScreen; finishing here keeps this screen out of the back stack.
		manual.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!isFinishing()) {
					findViewById(R.id.description).setVisibility(View.GONE);
					addButton.setVisibility(View.GONE);
					findViewById(R.id.list_title).setVisibility(View.GONE);
					findViewById(R.id.list_title_bottomline)
							.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
					startActivity(new Intent(getApplicationContext(),
							AlarmManagerScreen.class));
					finish();
				}
			}
		});

		this.menuView = findViewById(R.id.menu);
		this.menuView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The preferences entry's listener is set again on every open; choosing it opens
				// preferences and closes the popup.
				popupMenuView.setVisibility(View.VISIBLE);
				findViewById(R.id.popup_pref).setOnClickListener(
						new OnClickListener() {
							public void onClick(View v) {
								openPreferences();
								popupMenuView.setVisibility(View.GONE);
							}
						});
			}
		});
		
		// Delete
		// Associate ALL items in the conditions list with deleteButton, and make it VISIBLE
		// if there is 1 or more checked items in the list, 
		// otherwise, make it GONE
		this.deleteButton = (Button) findViewById(R.id.btn_delete);
		// Bulk delete of every condition checked in checkedConditions, guarded by a yes/no
		// confirmation.
		this.deleteButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				new AlertDialog.Builder(AlarmConditionScreen.this)
						.setTitle(getString(R.string.delete_keyword_title))
						.setMessage(
								getString(R.string.delete_keyword_message))
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										if (checkedConditions != null) {

											try {
												// Hidden first because the checked list is about to
												// be emptied; it reappears only when a row checkbox
												// is checked again.
												deleteButton
														.setVisibility(View.GONE);
												final TvAlarmConditionStorage stg = new TvAlarmConditionStorage(
														AlarmConditionScreen.this, "default");
												// If removeAll throws, the following steps are
												// skipped: the checked entries stay in the list, no
												// update starts and no reload happens, while the
												// button remains hidden.
												stg.removeAll(checkedConditions);
												// Cleared only after a successful removal, so the
												// reload rebinds every row unchecked.
												checkedConditions.clear();

												// The sync is marked unsuccessful before the auto
												// update starts, so the changed conditions are not
												// treated as already synced.
												AppPreferences
														.setSyncSuccess(
																getApplicationContext(),
																false);
												startAutoUpdate();
												loadConditions();

												// Static flag read by MainScreen so it reloads after
												// conditions change.
												MainScreen.reloadRequested = true;
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								}).setNegativeButton(android.R.string.no, null)
						.show();
			}
		});

		// Shows a hint toast, then opens SearchScreen so the user can search for a keyword to add.
		this.addButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!isFinishing()) {
					Toast.makeText(getApplicationContext(),
							R.string.alarm_keyword_add_message,
							Toast.LENGTH_LONG).show();
					final Intent intent = new Intent(getApplicationContext(),
							SearchScreen.class);
					int initTargetArea = AppPreferences
							.getLastSelectedAreaId(AlarmConditionScreen.this);
					ArrayList<Integer> initTargetList = new ArrayList<Integer>();
					initTargetList.add(101);
					initTargetList.add(102);
					initTargetList.add(103);
					initTargetList.add(104);

					int[] initAreaList = new int[initTargetList.size()];
					for (int i = 0; i < initAreaList.length; i++) {
						initAreaList[i] = initTargetList.get(i);
					}

					// Only the last selected area ID goes into the intent, as "SearchMainArea".
					intent.putExtra("SearchMainArea", initTargetArea);
					startActivity(intent);
				}
			}
		});

		// A new condition arrives through these extras, for example when this screen is opened
		// after a search.
		Intent intent = this.getIntent();

		// condition of new condition. search.
		String word = intent.getStringExtra("NewKeyword");
		int []areas = intent.getIntArrayExtra("NewAreaIds");

		// Both extras must be present; otherwise newCondition stays null and no row is
		// highlighted. Example: "NewKeyword" = "news" and "NewAreaIds" = {101, 5} give a condition
		// with word "news" and area IDs 101 and 5.
		if (word != null && areas != null) {
			this.newCondition = new TvAlarmCondition();
			this.newCondition.word = word;

			for (int areaId : areas) {
				this.newCondition.areaIds.add(areaId);
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alarm_keywords, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from this call is swallowed so teardown always completes.
			AdstirTerminate.a(this);
		} catch (Exception e) {
			// do nothing
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the preferences item is handled here; every other item goes to the superclass.
		switch (item.getItemId()) {
		case R.id.pref:
			openPreferences();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		final TvAlarmConditionStorage st = new TvAlarmConditionStorage(
				this, "default");

		// Example: lastLoadTime 1000 and a storage edit time of 1500 trigger a reload; an edit
		// time of 900 keeps the current list without touching storage again.
		if (lastLoadTime == 0
				|| lastLoadTime < st.getLastEditTime()) {
			// Shown before the thread starts and hidden by the fade-out at the end of
			// loadConditions; if the activity is finishing, loadConditions skips the update and
			// the overlay stays visible.
			this.loadingView.setVisibility(View.VISIBLE);
			(new Thread(new Runnable() {

				public void run() {
					loadConditions();
				}
			})).start();
		}
	}

	/*
	 * Other methods and callback handlers
	 */

	/**
	 * This list adapter is to adapts TvAlarmCondition[] with keywords listing.
	 */
	private final class AlarmConditionAdapter extends BaseAdapter {

		/*
		 * Lazily initialized helpers
		 */
		private Context context = null;
		/**
		 * Filled on the first getView call rather than in the constructor.
		 */
		private Resources resources = null;
		private LayoutInflater inflater = null;

		/*
		 * Variables
		 */
		private TvAlarmCondition[] conditions;
		/**
		 * Row drawn with the "added" background; compared with equals.
		 */
		private TvAlarmCondition selected;

		/**
		 * Instantiates this adapter
		 */
		/*package*/ AlarmConditionAdapter() {
			// do nothing	
		}

		/**
		 * Set target conditions to list
		 * 
		 * @param conditions
		 *            the array of conditions
		 */
		public final void setConditions(TvAlarmCondition[] conditions) {
			// Stored as given; the caller must notify the adapter or set it on the list for the
			// change to show.
			this.conditions = conditions;
		}

		/**
		 * Set the condition to be highlighted
		 * 
		 * @param condition
		 *            the condition that will be displayed specially
		 */
		public final void setSelectedCondition(TvAlarmCondition condition) {
			this.selected = condition;
		}

		/**
		 * Build the text of area list from area IDs in condition
		 * 
		 * @param condition
		 *            area IDs to be serialized into human-readable string
		 * @return human readable string
		 */
		private String buildAreaText(TvAlarmCondition condition) {
			// Returns "" if anything in the build throws. Labels for IDs 1–100 come first, in
			// iteration order, through ChannelLabels.findWaveLabel; then, at most once each, the
			// bs1, bs2, bs3 and bs4 labels for IDs 101, 102, 103 and 105, then the cs label for
			// 104. All are joined with commas. Example: {3, 104, 101} gives "<label for 3>,<bs1
			// label>,<cs label>". Any other ID, such as 0, 106 or a negative value, adds nothing.
			String ret = "";

			try {

				// Fetch human readable string
				final StringBuffer buf = new StringBuffer();
				boolean areaBS1 = false;
				boolean areaBS2 = false;
				boolean areaBS3 = false;
				boolean areaBS4 = false;
				boolean areaCS = false;
				// list for normal area (data broadcast wave channel)
				ArrayList<String> areaNameList = new ArrayList<String>();
				// Because the large areas only set flags here, their output order is fixed by the
				// appends below rather than by the order of areaIds.
				for (int areaId : condition.areaIds) {
					// format bigger area
					if (areaId == 104) {
						areaCS = true;
						continue;
					}

					if (areaId == 101) {
						areaBS1 = true;
						continue;
					}

					if (areaId == 102) {
						areaBS2 = true;
						continue;
					}
					if (areaId == 105) {
						areaBS4 = true;
						continue;
					}

					if (areaId == 103) {
						areaBS3 = true;
						continue;
					}
					
					// format normal area
					if (areaId > 0 && areaId <= 100) {
						// context is set by getView before this is called, so the lookup gets the
						// application context.
						areaNameList.add(ChannelLabels.findWaveLabel(context,
								areaId));
					}

				}

				// append normal area into buf
				for (String area : areaNameList) {
					// A comma is added only once something is already in the buffer, so the text
					// never starts with one.
					if (buf.length() > 0) {
						buf.append(",");
					}
					buf.append(area);
				}

				// append biggerarea into buf
				if (areaBS1) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					buf.append(resources
							.getString(R.string.alarm_keyword_item_area_bs1));
				}

				if (areaBS2) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					buf.append(resources
							.getString(R.string.alarm_keyword_item_area_bs2));
				}

				if (areaBS3) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					buf.append(resources
							.getString(R.string.alarm_keyword_item_area_bs3));
				}

				if (areaBS4) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					buf.append(resources
							.getString(R.string.alarm_keyword_item_area_bs4));
				}

				if (areaCS) {
					if (buf.length() > 0) {
						buf.append(",");
					}
					buf.append(resources
							.getString(R.string.alarm_keyword_item_area_cs));
				}

				ret = buf.toString();
			} catch (final Exception e) {
				// do nothing
			}

			// return value
			return ret;
		}

		/*
		 * Overridden methods
		 */

		public final int getCount() {
			// Null-safe, so the list shows no rows before the first setConditions call.
			return (this.conditions == null) ? 0 : this.conditions.length;
		}

		public final Object getItem(int position) {
			// The position must be inside the current array; there is no range or null check.
			return this.conditions[position];
		}

		public final long getItemId(int position) {
			// The position doubles as the row ID, so IDs are not stable across reloads.
			return position;
		}

		/**
		 * Binds one row: keyword, area text, delete checkbox state, click handlers and background.
		 * Every call assigns all of these because a recycled view carries the previous row's
		 * state.
		 */
		public final View getView(final int i, View v, ViewGroup vg) {
			// initialization resource
			if (this.context == null) {
				this.context = getApplicationContext();
			}
			if (this.resources == null) {
				this.resources = getResources();
			}
			if (this.inflater == null) {
				this.inflater = getLayoutInflater();
			}

			// A recycled view is reused as is; only a missing one is inflated.
			if (v == null) {
				v = this.inflater.inflate(R.layout.alarm_keyword_item, null);
			}

			final TvAlarmCondition condition = this.conditions[i];

			// Set keyword of condition
			TextView keywordTextView = (TextView) v.findViewById(R.id.title);
			keywordTextView.setText(condition.word);

			// Set "areaIds" of condition
			TextView areaIdListTextView = (TextView) v.findViewById(R.id.area);
			areaIdListTextView.setText(this.buildAreaText(condition));

			// Show "DELETE CHECK" box associating with ALL items of conditions LIST
			// checkBox will be saved BEFORE the user click on "DELETE" button
			final CheckBox checkBox = (CheckBox) v
					.findViewById(R.id.check_delete);

			// Both states are set explicitly so a recycled row never shows another condition's
			// checkbox state; contains uses equals.
			if (checkedConditions != null) {
				if (checkedConditions.contains(condition)) {
					checkBox.setChecked(true);
				}
				else {
					checkBox.setChecked(false);
				}
			}

			// Keeps the shared checked list in step with the box and shows the delete button while
			// at least one entry is checked, e.g. checking two rows and then unchecking one leaves
			// it visible.
			checkBox.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (checkBox.isChecked()) {
						checkedConditions.add(condition);
					} else {
						checkedConditions.remove(condition);
					}
					// Show  DELETE button if user checks 1 or more items
					// otherwise, make it invisible
					if (checkedConditions.size() > 0) {
						deleteButton.setVisibility(View.VISIBLE);
					} else {
						deleteButton.setVisibility(View.GONE);
					}
				}
			});

			// Item click behavior
			keywordTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final TvAlarmCondition item = (TvAlarmCondition) adapter
							.getItem(i);

					new AlertDialog.Builder(AlarmConditionScreen.this)
							.setTitle(item.word)
							.setItems(
									resources
											.getStringArray(R.array.alarm_keywords_context_menu_items),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											switch (which) {

											// Search menu
											case 0:
												if (!isFinishing()) {

													Intent intent = new Intent(
															getApplicationContext(),
															SearchScreen.class);

													if (item != null) {
														intent.putExtra(
																"SearchKeyword",
																item.word);

														// Areas
														if (item.areaIds != null
																&& item.areaIds
																		.size() > 0) {
															ArrayList<Integer> targetList = new ArrayList<Integer>();
															// The first element of areaIds becomes
															// "SearchMainArea".
															intent.putExtra(
																	"SearchMainArea",
																	item.areaIds
																			.first().intValue());
															Iterator<Integer> tIt = item.areaIds
																	.iterator();

															// Only IDs 101–105 go into "SearchTargetArea", in
															// iteration order. Example: areaIds {5, 101, 104}
															// give [101, 104], while 5 can still be the main
															// area.
															while (tIt
																	.hasNext()) {
																tIt.hasNext();
																int areaId = tIt
																		.next();
																if (areaId == 101) {
																	targetList
																			.add(101);
																}
																if (areaId == 102) {
																	targetList
																			.add(102);
																}
																if (areaId == 103) {
																	targetList
																			.add(103);
																}
																if (areaId == 104) {
																	targetList
																			.add(104);
																}
																if (areaId == 105) {
																	targetList
																			.add(105);
																}
															}
															// transform int list into int array
															int[] targetArray = new int[targetList
																	.size()];

															for (int j = 0; j < targetArray.length; j++) {
																targetArray[j] = targetList
																		.get(j);
															}

															intent.putExtra(
																	"SearchTargetArea",
																	targetArray);

														}
													}

													/*
													 * put "from alarm setting
													 * view" boolean indicate
													 * value into intent extra
													 */
													intent.putExtra(
															"FromAlarmSettingView",
															true);
													/*
													 * put search from zero
													 * boolean into intent extra
													 */
													intent.putExtra(
															"SearchFromZero",
															true);

													startActivity(intent);
												}
												break;

											/*
											 * Delete menu. After confirmation,
											 * the item will be deleted.
											 */
											case 1:
												if (!isFinishing()) {
													// The confirmation text has its "#word#" placeholder
													// replaced with the keyword.
													new AlertDialog.Builder(
															AlarmConditionScreen.this)
															.setTitle(
																	R.string.alarm_keyword_delete_msg_title)
															.setMessage(
																	getString(
																			R.string.alarm_keyword_delete_confirm)
																			.replace(
																					"#word#",
																					item.word))
															.setPositiveButton(
																	android.R.string.yes,
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			// On a storage error the deleted toast is not shown;
																			// the reload still runs, so the list shows whatever
																			// storage now holds.
																			boolean removed = false;
																			try {
																				final TvAlarmConditionStorage st = new TvAlarmConditionStorage(
																						AlarmConditionScreen.this, "default");
																				st.remove(item);
																				removed = true;

																				startAutoUpdate();

																				MainScreen.reloadRequested = true;
																			} catch (final Throwable t) {
																				t.printStackTrace();
																			}
																			if (!isFinishing()) {
																				if (removed)
																				Toast.makeText(
																						AlarmConditionScreen.this,
																						getString(
																								R.string.alarm_keyword_deleted)
																								.replace(
																										"#word#",
																										item.word),
																						Toast.LENGTH_SHORT)
																						.show();

																				// The highlight is cleared before the reload, so
																				// loadConditions passes null to the adapter instead
																				// of the deleted condition.
																				if (item.equals(newCondition)) {
																					newCondition = null;
																				}
																				// Runs on the UI thread here, so this storage read
																				// happens on the main thread.
																				loadConditions();
																			}
																		}
																	})
															.setNegativeButton(
																	android.R.string.no,
																	null).show();
												}
												break;
											}

										}
									}).show();
				}
			});

			// A tap on the area text opens the same menu as a keyword tap; this handler duplicates
			// that one, so a change to either must be made in both.
			areaIdListTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final TvAlarmCondition item = (TvAlarmCondition) adapter
							.getItem(i);

					new AlertDialog.Builder(AlarmConditionScreen.this)
							.setTitle(item.word)
							.setItems(
									resources
											.getStringArray(R.array.alarm_keywords_context_menu_items),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											switch (which) {

											// Search menu
											case 0:
												if (!isFinishing()) {

													Intent intent = new Intent(
															getApplicationContext(),
															SearchScreen.class);

													if (item != null) {
														intent.putExtra(
																"SearchKeyword",
																item.word);

														// Areas
														if (item.areaIds != null
																&& item.areaIds
																		.size() > 0) {
															ArrayList<Integer> targetList = new ArrayList<Integer>();
															intent.putExtra(
																	"SearchMainArea",
																	item.areaIds
																			.first().intValue());
															Iterator<Integer> tIt = item.areaIds
																	.iterator();

															while (tIt
																	.hasNext()) {
																tIt.hasNext();
																int areaId = tIt
																		.next();
																if (areaId == 101) {
																	targetList
																			.add(101);
																}
																if (areaId == 102) {
																	targetList
																			.add(102);
																}
																if (areaId == 103) {
																	targetList
																			.add(103);
																}
																if (areaId == 104) {
																	targetList
																			.add(104);
																}
																if (areaId == 105) {
																	targetList
																			.add(105);
																}
															}
															// transform int list into int array
															int[] targetArray = new int[targetList
																	.size()];

															for (int j = 0; j < targetArray.length; j++) {
																targetArray[j] = targetList
																		.get(j);
															}

															intent.putExtra(
																	"SearchTargetArea",
																	targetArray);

														}
													}

													/*
													 * put "from alarm setting
													 * view" boolean indicate
													 * value into intent extra
													 */
													intent.putExtra(
															"FromAlarmSettingView",
															true);
													/*
													 * put search from zero
													 * boolean into intent extra
													 */
													intent.putExtra(
															"SearchFromZero",
															true);

													startActivity(intent);
												}
												break;

											/*
											 * Delete menu. After confirmation,
											 * the item will be deleted.
											 */
											case 1:
												if (!isFinishing()) {
													new AlertDialog.Builder(
															AlarmConditionScreen.this)
															.setTitle(
																	R.string.alarm_keyword_delete_msg_title)
															.setMessage(
																	getString(
																			R.string.alarm_keyword_delete_confirm)
																			.replace(
																					"#word#",
																					item.word))
															.setPositiveButton(
																	android.R.string.yes,
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			boolean removed = false;
																			try {
																				final TvAlarmConditionStorage st = new TvAlarmConditionStorage(
																						AlarmConditionScreen.this, "default");
																				st.remove(item);
																				removed = true;

																				startAutoUpdate();

																				MainScreen.reloadRequested = true;
																			} catch (final Throwable t) {
																				t.printStackTrace();
																			}
																			if (!isFinishing()) {
																				if (removed)
																				Toast.makeText(
																						AlarmConditionScreen.this,
																						getString(
																								R.string.alarm_keyword_deleted)
																								.replace(
																										"#word#",
																										item.word),
																						Toast.LENGTH_SHORT)
																						.show();

																				if (item.equals(newCondition)) {
																					newCondition = null;
																				}
																				loadConditions();
																			}
																		}
																	})
															.setNegativeButton(
																	android.R.string.no,
																	null).show();
												}
												break;
											}

										}
									}).show();
				}
			});
			// change region color when condition is added.
			final View root = v.findViewById(R.id.root);
			
			// Both backgrounds are set explicitly because rows are recycled.
			if (condition.equals(this.selected)) {
				
					root.setBackgroundColor(this.resources
							.getColor(R.color.alarm_keyword_item_bg_added));
			} else {
					root.setBackgroundColor(this.resources
							.getColor(R.color.alarm_keyword_item_bg_default));
			}

			return v;
		}
	}

	/*
	 * Overridden methods
	 */

	/**
	 * Remember the screen position of the menu button
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		// get position menu by id
		int[] location = new int[2];
		// Runs on focus gain and loss alike, overwriting the stored position each time.
		findViewById(R.id.menu).getLocationOnScreen(location);
		menuLocation = new Point();
		menuLocation.x = location[0];
		menuLocation.y = location[1];
	}
	
	/**
	 * Callback for service events
	 */
	private NotifierServiceEvents.Stub updateCallback = new NotifierServiceEvents.Stub() {

		// Service events arrive off the main thread and are posted to the handler, so updating and
		// unbinding change only on the main thread. onAlarmStopped clears updating and unbinds.
		@Override
		public final void onAlarmStopped() throws RemoteException {
			handler.post(new Runnable() {

				public void run() {
					updating = false;
					disconnectService();
				}
			});
		}

		@Override
		public final void onAlarmStarted() throws RemoteException {
			// onAlarmStarted clears updating, unbinds and then requests a widget refresh.
			handler.post(new Runnable() {

				public void run() {
					updating = false;
					notifyWidgetUpdate();
				}
			});
		}
	};

	/**
	 * Service connection instance
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder is kept, then AutoAlarmUpdateNewService is started with
			// SETUP_AUTO_ALARM_ACTION.
			serviceBinder = (NotifierServiceBinder.Stub) service;

			Intent intent = new Intent(getApplicationContext(),
					AutoAlarmUpdateNewService.class)
					.setAction(AppConstants.SETUP_AUTO_ALARM_ACTION);
			startService(intent);
		}

		public final void onServiceDisconnected(ComponentName className) {
			// Clearing the flag lets the back key work again after the service connection is lost.
			updating = false;
		}
	};

	/**
	 * Service binder instance
	 */
	private NotifierServiceBinder.Stub serviceBinder;
}
