/*
 * Shows the details of one alarm, picked by the StationId and StartTime extras of the launching
 * intent. onCreate may first forward to the main tab activity, then binds the layout views and
 * wires the buttons to dialogs, calendar, share and search. A background thread searches the
 * manual alarm storage and then the auto one, and posts the result to the main thread through
 * mHandler. The intent field is the token that ties a result to its request: onNewIntent replaces
 * it and starts a new lookup, and a posted result whose intent no longer matches is dropped.
 */
package tv.calleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.jalreza.AdstirTerminate;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;

import java.util.ArrayList;

import tv.belteren.R;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.GenreDatabase;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.common.ProgramFormatter;
import vn.dralevia.android.tv.model.PgColorGene;
import vn.dralevia.android.tv.model.TvAlarmItem;
import vn.dralevia.android.tv.model.TvAlarmStorage;
import vn.dralevia.android.tv.model.TvListIntentUtility;

/**
 * ## アラーム詳細画面
 *
 */
public class AlarmDetailsScreen extends Activity {
	/**
	 * Stays null until a lookup result is posted and applied on the main thread; the dialog,
	 * calendar, share and search handlers read it.
	 */
	TvAlarmItem alarmItem = null;
	View detailsView;
	TextView titleView;
	TextView timeView;
	TextView channelView;
	private TextView genreView;
	private View genreColorView;
	View descriptionDivider;
	TextView descriptionView;
	TextView creditsView;
	TextView actorMoreView;
	private TextView moreView;
	private Button moreDetailButton;
	private Button moreActorButton;
	View creditsDivider;
	private View alarmView;
	private View calendarView;
	private View sendView;
	private View titleSearchView;
	View loadingView;
	/**
	 * Holds the intent of the newest lookup; each posted result compares its own intent with this
	 * reference and applies itself only on an exact match.
	 */
	private Intent intent = null;
	private ArrayList<PgColorGene> genre_colors = new ArrayList<>();
	/**
	 * Created in onCreate on the main thread, so the Runnables posted to it from the loader
	 * threads run on the UI thread, where views may be touched.
	 */
	private Handler mHandler;
	private GenreDatabase colorGeneLoader;

	/**
	 * Scans linearly and returns the first item whose station id and start time both equal the
	 * arguments, or null when none matches; an empty array gives null.
	 */
	private static TvAlarmItem findAlarmItem(final TvAlarmItem[] alarm_list, final int staId, final long staTime) {
		TvAlarmItem as = null;
		for (final TvAlarmItem i : alarm_list) {
			if (i.stationId == staId && i.start == staTime) {
				as = i;
				break;
			}
		}
		return as;
	}

	/**
	 * 検索先選択メニュー表示処理
	 *
	 * @param ctx
	 */
	public static void showSearchMenu(final Context ctx, final String keyword) {
		// Item positions in the search_target_menu array decide the branch: 0 searches inside the
		// app, 1 to 3 go to the web, and any other position does nothing.
		new AlertDialog.Builder(ctx).setItems(ctx.getResources().getStringArray(R.array.search_target_menu), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				switch (which) {
					case 0:
						Bundle bundle = new Bundle();
						bundle.putString("SearchKeyword", keyword);

						// Area ids are added in the fixed order 101, 102, 103, 105, 104 and copied
						// into an int array, because Intent and Bundle take int[] and not a List.
						ArrayList<Integer> target = new ArrayList<>();
						final int main_target = AppPreferences.getLastSelectedSearchAreaId(ctx);
						target.add(101);
						target.add(102);
						target.add(103);
						target.add(105);
						target.add(104);

						int[] targets = new int[target.size()];
						for (int temp = 0; temp < targets.length; temp++) {
							targets[temp] = target.get(temp);
						}
						bundle.putIntArray("SearchTargetArea", targets);
						bundle.putInt("SearchMainArea", main_target);

						// NEW_TASK is needed because ctx may not be an Activity, and CLEAR_TASK,
						// which only works together with NEW_TASK, empties the existing task
						// first.
						Intent i = new Intent(ctx, AppMainTabActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						i.putExtra("tab_selected", 4);
						i.putExtra("SEARCH_FROM_DETAIL_WIDGET", true);

						// which is always 0 inside this case, so search_selected is always 0 here.
						i.putExtra("search_selected", which);
						i.putExtra("SearchKeyword", keyword);
						i.putExtra("SearchTargetArea", targets);
						i.putExtra("SearchMainArea", main_target);

						// The bundle has the same keys and values as the extras set just above, so
						// merging it overwrites them with identical data.
						i.putExtras(bundle);
						ctx.startActivity(i);
						break;
					case 1:
						// Case 1 hands the raw keyword to searchToWeb, while cases 2 and 3 build a
						// full URL from it.
						TvListIntentUtility.searchToWeb(ctx, keyword);
						break;
					case 2:
						// Uri.encode percent-escapes the keyword so it is safe inside the query,
						// for example "a b" becomes "a%20b".
						TvListIntentUtility.searchToWeb(ctx, "http://search.yahoo.co.jp/search?p=" + Uri.encode(keyword));
						break;
					case 3:
						TvListIntentUtility.searchToWeb(ctx, "http://ja.wikipedia.org/wiki/" + Uri.encode(keyword));
						break;
					default:
						break;
				}
			}
		}).show();
	}

	/**
	 * Must only be reached after the loader has set alarmItem, since its fields are read without a
	 * null check; title and time are concatenated with "" to turn them into strings.
	 */
	public final void showDetailDialog() {
		final Dialog dialog = new Dialog(AlarmDetailsScreen.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dialog_detail);

		((TextView) dialog.findViewById(R.id.details_title)).setText(alarmItem.title + "");
		((TextView) dialog.findViewById(R.id.details_time)).setText(ProgramFormatter.formatAlarmTime(alarmItem) + "");
		((TextView) dialog.findViewById(R.id.details_description)).setText(alarmItem.description != null ? alarmItem.description : "");
		final TextView moreText = (TextView) dialog.findViewById(R.id.details_content);
		// The content text is set only when it is non-empty and not the literal text "null";
		// otherwise the layout's own text in details_content stays.
		if (alarmItem.content != null && alarmItem.content.length() > 0 && !alarmItem.content.equals("null")) {
			moreText.setText(alarmItem.content + "");
		}

		dialog.show();
	}

	/**
	 * The credits dialog receives the currently loaded alarmItem; the actor text link and the
	 * actor button both call here.
	 */
	public final void showActors() {
		PopupDialogs.showCreditsDialog(this, alarmItem);
	}

	/**
	 * Order matters: the redirect check runs before setContentView, the views are looked up before
	 * listeners are attached, and the intent field is set just before the loader thread starts so
	 * that its posted result passes the token check.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		colorGeneLoader = new GenreDatabase(this);
		genre_colors = colorGeneLoader.loadGenres();

		mHandler = new Handler();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key_to_detail reads as false, so any launch with extras but without that
			// flag set to true forwards to the main tab activity; a launch with no extras at all
			// stays here.
			final boolean goToDetail = extras.getBoolean("key_to_detail");
			if (!goToDetail) {
				final Intent goToHome = new Intent(AlarmDetailsScreen.this,
						AppMainTabActivity.class);
				if (extras != null) {
					if (extras.containsKey("InitialDateTime")) {
						goToHome.putExtra("InitialDateTime",
								extras.getLong("InitialDateTime"));
					}
				}
				goToHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// putExtras then copies every original extra, InitialDateTime included, into the
				// forwarding intent.
				goToHome.putExtras(extras);
				startActivity(goToHome);
				finish();
			}
		}
		// Runs even when the redirect above has fired, so the views below always exist for the
		// loader's posted block.
		setContentView(R.layout.alarm_details);

		// set graphical components
		detailsView = findViewById(R.id.details);

		titleView = (TextView) findViewById(R.id.details_title);
		timeView = (TextView) findViewById(R.id.details_time);
		channelView = (TextView) findViewById(R.id.details_channel);
		genreView = (TextView) findViewById(R.id.details_genre);
		genreColorView = findViewById(R.id.details_genre_color);
		descriptionDivider = findViewById(R.id.details_description_divider);
		descriptionView = (TextView) findViewById(R.id.details_description);
		creditsView = (TextView) findViewById(R.id.details_credits);
		calendarView = findViewById(R.id.details_calendar);
		alarmView = findViewById(R.id.details_alarm);
		sendView = findViewById(R.id.details_send);
		titleSearchView = findViewById(R.id.details_title_search);
		creditsDivider = findViewById(R.id.details_credits_divider);
		actorMoreView = (TextView) findViewById(R.id.tv_view_more_actor);
		moreView = (TextView) findViewById(R.id.tv_view_more);

		// The text links and the buttons lead to the same two actions: the actor entries call
		// showActors and the more entries call showDetailDialog.
		actorMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showActors();
			}
		});

		moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showDetailDialog();
			}
		});

		moreDetailButton = (Button) findViewById(R.id.btn_view_more_detail);
		moreDetailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showDetailDialog();
			}
		});

		moreActorButton = (Button) findViewById(R.id.btn_view_more_actor);
		moreActorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showActors();
			}
		});

		loadingView = findViewById(R.id.loading);
		// Taps that reach the root view close the screen; the child views with their own listeners
		// handle their taps first.
		findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		calendarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				TvListIntentUtility.sendToCalendar(AlarmDetailsScreen.this,
						alarmItem);
			}
		});

		sendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				TvListIntentUtility.sendProgramInfo(AlarmDetailsScreen.this,
						alarmItem);
			}
		});

		titleSearchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Opens the search target menu with the loaded title as keyword, so it depends on
				// alarmItem already being set.
				showSearchMenu(AlarmDetailsScreen.this, alarmItem.title);
			}

		});

		// Set before the thread starts so the posted result's comparison with loadIntent succeeds
		// unless onNewIntent has replaced the field in the meantime.
		intent = getIntent();
		// Storage is read off the main thread; any Throwable from the lookup is swallowed, in
		// which case nothing is posted and the loading view stays as it is.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Intent loadIntent = intent;
					final int stationId = loadIntent.getIntExtra("StationId", 0);
					final long staTime = loadIntent.getLongExtra("StartTime", 0);

					final TvAlarmStorage autoStorage = new TvAlarmStorage(
							getApplicationContext(), "auto");
					final TvAlarmStorage manualStorage = new TvAlarmStorage(
							getApplicationContext(), "manual");

					// Manual alarms take precedence: the auto storage is read only when no manual
					// alarm matches, so a manual and an auto alarm with the same station and time
					// resolve to the manual one.
					final TvAlarmItem[] manual_items = manualStorage.getAll();
					TvAlarmItem found = findAlarmItem(manual_items, stationId, staTime);

					if (found == null) {
						final TvAlarmItem[] auto_items = autoStorage.getAll();
						found = findAlarmItem(auto_items, stationId, staTime);
					}
					final TvAlarmItem loaded = found;
					// When no alarm matched, loaded is null here; the posted block then hides the
					// loading view.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Drops a stale result when onNewIntent has replaced the intent field
							// while this lookup was running.
							if (loadIntent != intent) {
								return;
							}
							alarmItem = loaded;
							// Skips all view work once the activity is finishing, for example
							// after the redirect in onCreate or a tap on the root view.
							if (!isFinishing()) {
								try {
									if (alarmItem != null) {
										titleView
												.setText(alarmItem.title != null ? alarmItem.title
														: "");
										// Visibility depends only on null, so an empty description
										// still leaves the view visible with empty text.
										descriptionView
												.setVisibility(alarmItem.description != null ? View.VISIBLE
														: View.GONE);
										if (alarmItem.description != null) {
											descriptionView
													.setText(alarmItem.description != null ? alarmItem.description
															: "");
										}
										creditsView
												.setVisibility(alarmItem.credits != null ? View.VISIBLE
														: View.GONE);
										if (alarmItem.credits != null) {
											creditsView.setText(alarmItem.credits
													+ "");
										}

										// The actor link and the credits divider need non-empty
										// credits, unlike creditsView itself, which is shown for
										// any non-null value.
										actorMoreView.setVisibility((alarmItem.credits != null && alarmItem.credits.length() > 0)
												? View.VISIBLE : View.GONE);

										creditsDivider.setVisibility((alarmItem.credits != null && alarmItem.credits.length() != 0)
												? View.VISIBLE : View.GONE);

										// Hidden only when both texts are null or empty:
										// description "" with credits null hides it, while
										// description "" with credits "X" shows it.
										descriptionDivider
												.setVisibility(((alarmItem.description == null || alarmItem.description
														.length() == 0) && (alarmItem.credits == null || alarmItem.credits
														.length() == 0)) ? View.GONE
														: View.VISIBLE);
										timeView.setText(ProgramFormatter
												.formatAlarmTime(alarmItem) + "");
										channelView
												.setText(ProgramFormatter
														.describeAlarm(
																alarmItem.stationName,
																alarmItem)
														+ "");
										// The fade-out listener sets the loading view to GONE when
										// the animation ends, so it stops covering the details
										// after the fade.
										final Animation hide = AnimationUtils
												.loadAnimation(
														AlarmDetailsScreen.this,
														R.anim.hide_alpha);
										hide.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(
													final Animation animation) {
											}

											@Override
											public void onAnimationRepeat(
													final Animation animation) {
											}

											@Override
											public void onAnimationEnd(
													final Animation animation) {
												loadingView
														.setVisibility(View.GONE);
											}
										});

										final Animation show = AnimationUtils
												.loadAnimation(
														AlarmDetailsScreen.this,
														R.anim.show_details);
										// Details must be VISIBLE before the show animation
										// starts; the loading view fades out at the same time.
										detailsView.setVisibility(View.VISIBLE);
										detailsView.startAnimation(show);
										loadingView.startAnimation(hide);
									} else {
										detailsView.setVisibility(View.GONE);
										loadingView.setVisibility(View.GONE);
									}
								} catch (final Throwable e) {
									// Any failure while binding hides the details, and the loading
									// view keeps its current visibility.
									detailsView.setVisibility(View.GONE);
								}
							}
						}

					});

				} catch (final Throwable ignored) {
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A failure from this teardown call is swallowed so that onDestroy always completes.
		try {
			AdstirTerminate.a(this);
		} catch (final Exception ignored) {
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Replacing the token first makes any result still in flight for the old intent fail its
		// check and be dropped.
		this.intent = intent;
		// Returns the screen to its loading state until the new lookup posts.
		detailsView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// Reads from the new intent parameter, which shadows the field, so this lookup
					// always uses the intent it was started for.
					final int stationId = intent.getIntExtra("StationId", 0);
					final long staTime = intent.getLongExtra("StartTime", 0);

					final TvAlarmStorage autoStorage = new TvAlarmStorage(
							getApplicationContext(), "auto");
					final TvAlarmStorage manualStorage = new TvAlarmStorage(
							getApplicationContext(), "manual");

					final TvAlarmItem[] manual_items = manualStorage.getAll();
					TvAlarmItem found = findAlarmItem(manual_items, stationId, staTime);

					if (found == null) {
						final TvAlarmItem[] auto_items = autoStorage.getAll();
						found = findAlarmItem(auto_items, stationId, staTime);
					}
					final TvAlarmItem loaded = found;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Same staleness check as in onCreate: only the result for the most
							// recent onNewIntent call is applied.
							if (AlarmDetailsScreen.this.intent != intent) {
								return;
							}
							alarmItem = loaded;
							if (!isFinishing()) {
								try {
									if (alarmItem != null) {
										titleView
												.setText(alarmItem.title != null ? alarmItem.title
														: "");
										descriptionView
												.setVisibility(alarmItem.description != null ? View.VISIBLE
														: View.GONE);
										if (alarmItem.description != null) {
											descriptionView
													.setText(alarmItem.description != null ? alarmItem.description
															: "");
										}
										creditsView
												.setVisibility(alarmItem.credits != null ? View.VISIBLE
														: View.GONE);
										if (alarmItem.credits != null) {
											creditsView.setText(alarmItem.credits
													+ "");
										}

										actorMoreView.setVisibility((alarmItem.credits != null && alarmItem.credits.length() > 0)
												? View.VISIBLE : View.GONE);

										creditsDivider.setVisibility((alarmItem.credits != null && alarmItem.credits.length() != 0)
												? View.VISIBLE : View.GONE);

										descriptionDivider
												.setVisibility(((alarmItem.description == null || alarmItem.description
														.length() == 0) && (alarmItem.credits == null || alarmItem.credits
														.length() == 0)) ? View.GONE
														: View.VISIBLE);
										timeView.setText(ProgramFormatter
												.formatAlarmTime(alarmItem) + "");
										channelView
												.setText(ProgramFormatter
														.describeAlarm(
																alarmItem.stationName,
																alarmItem)
														+ "");
										final Animation hide = AnimationUtils
												.loadAnimation(
														AlarmDetailsScreen.this,
														R.anim.hide_alpha);

										hide.setAnimationListener(new Animation.AnimationListener() {
											public void onAnimationStart(
													final Animation animation) {
											}

											public void onAnimationRepeat(
													final Animation animation) {
											}

											public void onAnimationEnd(
													final Animation animation) {
												loadingView
														.setVisibility(View.GONE);
											}
										});

										final Animation show = AnimationUtils
												.loadAnimation(
														AlarmDetailsScreen.this,
														R.anim.show_details);

										detailsView.setVisibility(View.VISIBLE);
										detailsView.startAnimation(show);
										loadingView.startAnimation(hide);
									} else {
										detailsView.setVisibility(View.GONE);
										loadingView.setVisibility(View.GONE);
									}
								} catch (final Throwable e) {
									detailsView.setVisibility(View.GONE);
								}
							}
						}

					});

				} catch (final Throwable ignored) {
				}
			}
		}).start();
	}

	/**
	 * Hands the loaded alarm item, possibly null, to the instance re-created after a configuration
	 * change through the platform's retained-instance mechanism.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return alarmItem;
	}
}
