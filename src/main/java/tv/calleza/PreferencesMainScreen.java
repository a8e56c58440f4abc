/*
 * Shows the main settings screen and backs up or restores the user's keywords, area files and
 * settings through two POST endpoints. Toggle rows write their preference at once, and the choice
 * rows open a list dialog whose selection is stored through AppPreferences. Backup and restore
 * both start from stored or prompted credentials, fetch the server copy, and show a sliding
 * selector listing what will be sent or restored. Confirming backup posts the local data;
 * confirming restore writes the fetched copy into preferences and files. The server copy is cached
 * in fields such as keyword, myAreaData, currentArea and the two settings JSON strings, so a
 * second press can open the selector without a network call.
 */
package tv.calleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalreza.AdstirTerminate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belteren.R;

import unnamed.EmailValidator;
import unnamed.FormValidator;
import unnamed.PostLoaderThread;
import unnamed.RequiredValidator;
import unnamed.StringJoiner;
import unnamed.TextFieldWrapper;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.FileStorage;
import vn.dralevia.android.tv.common.MinLengthValidator;
import vn.dralevia.android.tv.model.TvAlarmConditionStorage;
import vn.dralevia.android.tv.widget.ListChoiceDialog;

public class PreferencesMainScreen extends Activity {

	/**
	 * In-memory copies of the preferences, loaded by refreshSettingViews; buildMainSettingsJson
	 * reads several of them directly, so they must match the stored values before a backup is
	 * built.
	 */
	private boolean showPgListOnStart;
	private boolean showZoomButton;
	private boolean hideDescription;
	/**
	 * The four *Id fields are positions in their resource arrays, and they are passed to the
	 * choice dialog as the preselected row.
	 */
	private int fontSizeId;
	private int columnWidthId;
	private int currentTimeLineWidthId;
	private int touchWaitTimeId;
	private TextView versionText;
	private View showPgListOnStartRow;
	private CheckBox showPgListOnStartCheck;
	private View showZoomButtonRow;
	private CheckBox showZoomButtonCheck;
	private View fontSizeRow;
	private View columnWidthRow;
	private View hideDescriptionRow;
	private CheckBox hideDescriptionCheck;
	private View currentTimeLineWidthRow;
	private View touchWaitTimeRow;
	/**
	 * Created in onCreate, so it is bound to the main thread's looper and every runnable posted to
	 * it runs there.
	 */
	Handler handler;
	private static String[] symptomNames = { "Muscle Stiffness",
			"Vision Problems", "Weaknesss", "Depression" };
	private ListView stationsList = null;

	/**
	 * Opens a single-choice list built from the string array arrayId, with currentId preselected;
	 * kind picks which preference the chosen index updates (0 font size, 1 column width, 2 time
	 * line width, 3 touch wait time).
	 */
	private void showChoiceDialog(final int kind, final int titleId,
			final int arrayId, final int currentId) {
		final String[] labels = getResources().getStringArray(arrayId);
			final Integer[] values = new Integer[labels.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = i;
			}
			try {
				ListChoiceDialog dialog = new ListChoiceDialog(this,
						currentId, labels, getString(titleId));
				dialog.setListener(new ListChoiceDialog.OnListItemListener() {
					@Override
					public void onItemSelected(int index) {
						// Each case writes only when the index changed, so picking the current row
						// again causes no preference write.
						switch (kind) {
						case 0:
							if (fontSizeId != index) {
								fontSizeId = index;
								AppPreferences.setProgramListFontSizeId(
										PreferencesMainScreen.this, index);
							}
							break;
						case 1:
							if (columnWidthId != index) {
								columnWidthId = index;
								AppPreferences
										.setProgramListColumnWidthId(
												PreferencesMainScreen.this,
												index);
							}
							break;
						case 2:
							if ((currentTimeLineWidthId != index)) {
								currentTimeLineWidthId = index;
								// Stored as a float scale, not an index: the int cast happens
								// before the division, so a resource value of 150 becomes 150f /
								// 100 = 1.5. refreshSettingViews reverses this by dividing each
								// array entry the same way.
								float _width = (float) getResources()
										.getIntArray(
												R.array.main_current_time_line_width_values)[index] / 100;
								AppPreferences.setCurrentTimeLineWidth(
										PreferencesMainScreen.this, _width);
							}
							break;
						case 3:
							if ((touchWaitTimeId != index)) {
								touchWaitTimeId = index;
								// Stored as the raw value from the array at the chosen index, not
								// as the index; refreshSettingViews searches the array for this
								// value to rebuild touchWaitTimeId.
								int _width = getResources().getIntArray(
										R.array.main_touch_wait_time_values)[index];
								AppPreferences.setTouchWaitTime(
										PreferencesMainScreen.this, _width);
							}
							break;
						default:
							break;
						}

					}

				}).show();
			} catch (Throwable t) {
				// Ignore exception.
			}
	}

	/**
	 * Prompts for email and password, prefilled from stored credentials, and starts the account
	 * lookup when the form validates; backup says whether the lookup was started by the backup or
	 * the restore button.
	 */
	private void showAuthDialog(final Boolean backup) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// The view is inflated with the dialog_root_layout view as parent when one is found in
		// this activity's layout, otherwise with no parent.
		View layout = inflater.inflate(R.layout.dialog_authen,
				(ViewGroup) findViewById(R.id.dialog_root_layout));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setView(layout);

		final EditText emailEdit = (EditText) layout
				.findViewById(R.id.edt_email);
		String email = AppPreferences.getSetupEmail(this);
		if (email != null && email.length() > 0) {
			emailEdit.setText(email);
		}

		final EditText passwordEdit = (EditText) layout
				.findViewById(R.id.edt_password);
		String password = AppPreferences.getSetupPassword(this);
		if (password != null && password.length() > 0) {
			passwordEdit.setText(password);
		}

		final TextFieldWrapper emailWrapper = new TextFieldWrapper(emailEdit);
		final TextFieldWrapper passwordWrapper = new TextFieldWrapper(
				passwordEdit);

		// Email must be present and pass EmailValidator; the password must be present and pass
		// MinLengthValidator; FormValidator checks both fields together.
		emailWrapper.addValidator(new RequiredValidator(this));
		emailWrapper.addValidator(new EmailValidator(this));
		passwordWrapper.addValidator(new RequiredValidator(this));
		passwordWrapper.addValidator(new MinLengthValidator(this, (byte) 0));
		// initialise form
		final FormValidator form = new FormValidator();
		form.addField(emailWrapper);
		form.addField(passwordWrapper);

		builder.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					// can not use this will cause overrid exit dialog

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.setNegativeButton(getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// The click handler is set on the button only after show, because getButton returns the
		// button only once the dialog exists, and a listener set this way replaces the builder's
		// one that would close the dialog on every press.
		final AlertDialog dialog = builder.show();
		Button btn_dialog_yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		btn_dialog_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With invalid input the dialog stays open so the user can correct it; with valid
				// input the keyboard is hidden before the dialog is dismissed.
				if (form.isValid()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
					// Values are trimmed; retryable is false here, so ResponseHandler2 treats the
					// reply as a lookup and, on success, opens the selector.
					sendAccountRequest(emailEdit.getText().toString().trim(), passwordEdit.getText().toString().trim(), backup,false);
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Final confirmation step reached from the selector's yes button; its description text depends
	 * on backup, and yes stores the credentials before acting.
	 */
	private void showConfirmDialog(final Boolean backup, final String email,
			final String password) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.dialog_confirm_backup,
				(ViewGroup) findViewById(R.id.dialog_root_layout));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setView(layout);
		TextView m_description = (TextView) layout
				.findViewById(R.id.details_description);
		if (backup)
			m_description
					.setText(getString(R.string.confirm_backup_last_time));
		else
			m_description.setText(getString(R.string.confirm_restore_last_time));

		builder.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					// can not use this will cause overrid exit dialog

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Credentials are stored only after the user confirms, so later presses of
						// either button can skip the login dialog.
						AppPreferences.setSetupEmail(
								PreferencesMainScreen.this, email);
						AppPreferences.setSetupPassword(
								PreferencesMainScreen.this, password);
						// send request
						if (backup) {
							// Posts the local data; the reply is handled by the backup branch of
							// ResponseHandler2.
							sendBackupRequest(email, password);
						} else {
							// restore data
							AppPreferences
							.setListAreaId(
									PreferencesMainScreen.this,
									currentArea);
							AppPreferences.setListAreaIdOld(
											PreferencesMainScreen.this,
											oldArea);
							
							// Restore runs entirely on the main thread inside this click handler,
							// using the values cached by the last successful lookup.
							TvAlarmConditionStorage store = new TvAlarmConditionStorage(
									PreferencesMainScreen.this, "default");
							
							try {
								// Writes the cached keyword text back into the "default" storage
								// through saveString.
								store.saveString(keyword);								
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							try {
								// A myAreaData string that is not a JSON array throws here and
								// skips everything below, ending in the restore_fail toast.
								JSONArray _areas = new JSONArray(myAreaData);
								File _rootDir = getFilesDir();
								
								// setListAreaId ran just above, so these ids come from the
								// restored area list; files named for them are cleared before
								// being written again.
								String[] olds = AppPreferences.getListAreaId(PreferencesMainScreen.this).split(",");
								for (int i = 0; i < olds.length; i++) {
									// Files are named myarea_<id>.dat in the app files directory;
									// id "12" maps to files/myarea_12.dat.
									File _file = new File(
											_rootDir.getAbsolutePath()
													+ "/"
													+ "myarea_#id#.dat"
															.replace(
																	"#id#",
																	"" + olds[i]));
									// isInsideDir rejects ids that resolve outside the files
									// directory; an id such as ../x gives a canonical path outside
									// it, so nothing is deleted.
									if(_file.exists() && _file.length()>0 && isInsideDir(_rootDir, _file)){
										_file.delete();
									}									
								}
								
								for (int i = 0; i < _areas.length(); i++) {
									JSONObject _area = _areas.getJSONObject(i);
									String id = "";
									String setting = "";
									// Missing id or setting keys leave the empty defaults, and an
									// empty id means that entry is skipped.
									if (_area.opt("id") != null)
										id = _area.getString("id");
									if (_area.opt("setting") != null)
										setting = _area.getString("setting");
									// The same directory check as for deletion applies before
									// writing, so an id leading outside the files directory is
									// never written.
									if (id != null && id.length() > 0
											&& isInsideDir(_rootDir, new File(_rootDir.getAbsolutePath()
													+ "/" + "myarea_#id#.dat".replace("#id#", id)))) {
										FileStorage
												.write(
														setting,
														new File(
																_rootDir
																		.getAbsolutePath()
																		+ "/"
																		+ "myarea_#id#.dat"
																				.replace(
																						"#id#",
																						id)));
									}
								}

								// Both setting strings come from the server reply; an empty or
								// malformed string throws JSONException and lands in the
								// restore_fail branch.
								JSONObject _alarm_setting = new JSONObject(
										alarmSettingJson);
								JSONObject _main_setting = new JSONObject(
										mainSettingJson);

								// alarmTime is the comma-joined list produced by
								// buildAlarmSettingsJson, e.g. "5,10" becomes the array {5, 10};
								// an empty string clears the setting by storing null.
								String alarmTimes = _alarm_setting.getString("alarmTime");
								if (alarmTimes!=null && alarmTimes.length() > 0) {
									String[] alarms = _alarm_setting.getString(
											"alarmTime").split(",");
									int[] ids = new int[alarms.length];
									if (alarms != null && alarms.length > 0) {
										for (int i = 0; i < alarms.length; i++) {
											ids[i] = Integer.valueOf(alarms[i]);
										}
										AppPreferences
												.setAlarmBeforeStart(
														PreferencesMainScreen.this,
														ids);
									}
								} else {
									AppPreferences.setAlarmBeforeStart(PreferencesMainScreen.this, (int[]) null);
								}

								// Every key below is read with a strict getter, so one missing key
								// throws JSONException and stops the remaining writes, while the
								// values already written stay stored.
								AppPreferences.setEnableAlarmSound(
										PreferencesMainScreen.this,
										_alarm_setting.getBoolean("soundEnabled"));
								AppPreferences.setAlarmModeOnDefault(
										PreferencesMainScreen.this,
										_alarm_setting.getInt("modeOnDefault"));
								AppPreferences.setAlarmModeOnMannerMode(
										PreferencesMainScreen.this,
										_alarm_setting
												.getInt("modeOnSilentMode"));
								AppPreferences.setAlarmModeOnCall(
										PreferencesMainScreen.this,
										_alarm_setting.getInt("modeOnCalling"));
								AppPreferences.setAlarmSoundVolume(
										PreferencesMainScreen.this,
										_alarm_setting.getInt("soundVolume"));
								AppPreferences
										.setAlarmVibrationPattern(
												PreferencesMainScreen.this,
												_alarm_setting
														.getInt("vibrationType"));
								AppPreferences.setEnableAlarmLed(
										PreferencesMainScreen.this,
										_alarm_setting.getBoolean("ledEnabled"));
								AppPreferences.setAlarmLedColor(
										PreferencesMainScreen.this,
										_alarm_setting.getInt("ledColorId"));
								AppPreferences.setAlarmLedPattern(
										PreferencesMainScreen.this,
										_alarm_setting.getInt("ledFlashId"));
								AppPreferences
										.setNotificationBindingMode(
												PreferencesMainScreen.this,
												_alarm_setting
														.getInt("notificationBindingMode"));
								// Main setting
								AppPreferences.setShowProgramListOnStart(
										PreferencesMainScreen.this,
										_main_setting.getBoolean("showPgListOnStart"));
								AppPreferences.setShowZoomButton(
										PreferencesMainScreen.this,
										_main_setting.getBoolean("showZoomButton"));
								AppPreferences.setProgramListFontSizeId(
										PreferencesMainScreen.this,
										_main_setting.getInt("fontSizeId"));

								AppPreferences
										.setProgramListColumnWidthId(
												PreferencesMainScreen.this,
												_main_setting
														.getInt("columnWidthId"));

								AppPreferences.setHideProgramDescription(
										PreferencesMainScreen.this,
										_main_setting.getBoolean("hideDescription"));

								// Holds the raw wait time that buildMainSettingsJson read from
								// getTouchWaitTime, not an index, so it is passed straight to
								// setTouchWaitTime.
								AppPreferences.setTouchWaitTime(
										PreferencesMainScreen.this,
										_main_setting.getInt("TouchWaitTimeId"));

								// Despite the key name, this key holds the width value that
								// buildMainSettingsJson read from getCurrentTimeLineWidth, not an
								// array index; it is read back whole, so 1.5 stays 1.5.
								AppPreferences
										.setCurrentTimeLineWidth(
												PreferencesMainScreen.this,
												(float) _main_setting
														.getDouble("currentTimeLineWidthId"));
								
								// Reloads the fields and checkbox states from the preferences just
								// written, so the screen and any later backup reflect the restored
								// values.
								refreshSettingViews();
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												PreferencesMainScreen.this,
												getString(R.string.restore_success),
												Toast.LENGTH_LONG).show();
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
								// Restore failure is reported only for JSON errors; an IOException
								// from saveString is only logged and the restore continues.
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												PreferencesMainScreen.this,
												getString(R.string.restore_fail),
												Toast.LENGTH_LONG).show();
									}
								});
							}

						}
						// Dismisses explicitly; the builder's buttons would also close the dialog
						// after this handler returns.
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});

		// Cancel only closes the dialog; nothing is stored and no request is sent.
		builder.setNegativeButton(getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
		// Uses the builder's default dismiss behavior, unlike showAuthDialog, because this dialog
		// has no input to validate.
		builder.show();
	}

	/**
	 * Collects keywords, area files, current and old area ids and both settings JSON strings,
	 * posts them with the credentials to the backup endpoint, and records what was sent in
	 * loadedKeyword and loadedMyAreaData.
	 */
	private void sendBackupRequest(String email, String password) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		TvAlarmConditionStorage store = new TvAlarmConditionStorage(
				this.getApplicationContext(), "default");
		try {
			String allKeyword = store.loadAllString();
			postParams.add(new BasicNameValuePair("keyword", allKeyword));
			// Saved so a successful reply can promote the data actually sent into the cached
			// keyword field.
			loadedKeyword = allKeyword;
		} catch (Exception e) {
			e.printStackTrace();
		}
		File _rootDir = getFilesDir();
		// The area list is stored as comma-separated ids; each id names one myarea_<id>.dat file,
		// and missing or empty files are skipped.
		String[] ids = AppPreferences.getListAreaId(this).split(",");
		JSONArray array = new JSONArray();
		JSONObject data = null;
		for (int i = 0; i < ids.length; i++) {
			File _file = new File(_rootDir.getAbsolutePath()
					+ "/"
					+ "myarea_#id#.dat".replace("#id#", ""
							+ ids[i]));
			if (_file.exists() && _file.length() > 0 && isInsideDir(_rootDir, _file)) {
				try {
					String content = FileStorage.read(_file);
					// The text before the first newline is used as the label shown in the
					// selector; a file with no newline makes substring throw, and the catch leaves
					// that area out of the array.
					String label = content.substring(0,
							content.indexOf("\n"));
					data = new JSONObject();
					data.put("id", ids[i]);
					data.put("setting", content);
					data.put("label", label);
					array.put(data);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		// An empty area list still sends "[]", and that same string becomes loadedMyAreaData.
		postParams.add(new BasicNameValuePair("my_area", array.toString()));
		loadedMyAreaData = array.toString();
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("password", password));
		// Concatenation with "" turns a null result into the text "null" instead of failing.
		postParams.add(new BasicNameValuePair("current_area", ""
				+ AppPreferences.getListAreaId(this)));
		postParams.add(new BasicNameValuePair("old_area", ""
				+ AppPreferences.getListAreaIdOld(this)));
		postParams.add(new BasicNameValuePair("alarm_setting", ""
				+ buildAlarmSettingsJson()));
		postParams.add(new BasicNameValuePair("main_setting", ""
				+ buildMainSettingsJson()));

		PostLoaderThread loader = new PostLoaderThread(
				getString(R.string.api_back_up), postParams, true);
		// mode and retryable are both true, which is the only combination that takes the
		// backup-result branch in onResult.
		loader.setCallback(new ResponseHandler2(true, email, password, true));
		loader.start();
	}

	/**
	 * Posts only the credentials to the restore endpoint to fetch the server copy; backup decides
	 * what the selector offers, and withakey is passed on as the handler's retryable flag.
	 */
	private void sendAccountRequest(String email, String password, Boolean backup,Boolean withakey) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("password", password));
		PostLoaderThread loader = new PostLoaderThread(
				getString(R.string.api_restore), postParams, true);
		loader.setCallback(new ResponseHandler2(backup, email, password, withakey));
		loader.start();

	}

	/**
	 * Handles replies from both endpoints. backupMode and retryable both true means a backup
	 * result; any other combination means a lookup reply whose contents are cached on the activity
	 * before the selector is shown.
	 */
	private final class ResponseHandler2 implements PostLoaderThread.PostCallback {
		String keyword;
		String myAreaData;
		Boolean backupMode = true;
		Boolean retryable = false;

		/**
		 * The email is kept in keyword and the password in myAreaData; these inner fields hide the
		 * activity's fields of the same names, which is why the activity's fields are always
		 * reached through PreferencesMainScreen.this.
		 */
		public ResponseHandler2(Boolean mode, String email, String password, Boolean retryable) {
			backupMode = mode;
			keyword = email;
			myAreaData = password;
			this.retryable = retryable;
		}

		@Override
		public <T> void onResult(T result) {
			// The result is cast to String; a reply that is not a JSON object throws
			// JSONException, which is only logged, so the user sees no message.
			String data = (String) result;
			// Backup result: on "OK" status, compared ignoring case and surrounding spaces, the
			// sync flag is set and the credentials are stored; any other status sets the flag
			// false.
			if(backupMode && retryable) {
				try {
					JSONObject json = new JSONObject(data);
					if (json.optString("status") != null) {
						if ("OK".equalsIgnoreCase(json.getString("status")
								.trim())) {
							AppPreferences.setSyncSuccess(getApplicationContext(),true);
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											PreferencesMainScreen.this,
											getString(R.string.backup_success),
											Toast.LENGTH_LONG).show();
									AppPreferences.setSetupEmail(PreferencesMainScreen.this,keyword);
									AppPreferences.setSetupPassword(PreferencesMainScreen.this,myAreaData);
								}
							});
							
							// The data just sent becomes the cached server copy, so the next press
							// of backup or restore opens the selector without a lookup.
							mainSettingJson = buildMainSettingsJson();
							alarmSettingJson = buildAlarmSettingsJson();
							currentArea = AppPreferences.getListAreaId(PreferencesMainScreen.this);
							oldArea = AppPreferences.getListAreaIdOld(PreferencesMainScreen.this);
							PreferencesMainScreen.this.keyword = loadedKeyword;
							PreferencesMainScreen.this.myAreaData = loadedMyAreaData;
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											PreferencesMainScreen.this,
											getString(R.string.backup_fail),
											Toast.LENGTH_LONG).show();
								}
							});
							AppPreferences.setSyncSuccess(getApplicationContext(),false);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}  else {
				try {
					JSONObject json = new JSONObject(data);
					if (json.optString("status") != null) {
						if ("OK".equalsIgnoreCase(json.getString("status")
								.trim())) {
							// save for later use
							if (json.has("keyword"))
								PreferencesMainScreen.this.keyword = json.getString("keyword");
							// Only keys present in the reply overwrite the cache, so values from
							// an earlier lookup remain for keys the server omits.
							if (json.has("current_area"))
								currentArea = json.getString("current_area");
							
							if (json.has("old_area"))
								oldArea = json.getString("old_area");

							if (json.has("my_area")) {
								String myArea = json.getString("my_area");
								PreferencesMainScreen.this.myAreaData = myArea;
							}
							// create_time is shown as-is after the last_update label in the
							// selector.
							if (json.has("create_time")) {
								String time = json.getString("create_time");
								lastUpdate = time;
							}
							if (json.has("alarm_setting")) {
								String setting = "";
								setting = json.getString("alarm_setting");
								alarmSettingJson = setting;
							}
							if (json.has("main_setting")) {
								String setting = "";
								setting = json.getString("main_setting");
								mainSettingJson = setting;
							}
														
							// The selector opens after a short 100 ms delay on the main thread,
							// with the cached server data and the credentials kept by this
							// handler.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									showSelector(PreferencesMainScreen.this.keyword, PreferencesMainScreen.this.myAreaData,
											backupMode, ResponseHandler2.this.keyword, ResponseHandler2.this.myAreaData);
								}
							}, 100);
						} else {											
							String err_content = json.getString("status");
							// For a backup lookup, any non-OK status except "Wrong password" still
							// opens the selector, so a backup can proceed when the server holds no
							// copy yet.
							if (backupMode) {
								if("Wrong password".equalsIgnoreCase(err_content)){
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(PreferencesMainScreen.this,
													getString(R.string.invalid_user),
													Toast.LENGTH_LONG).show();
										}
									}, 100);
									
								}else{
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											showSelector(PreferencesMainScreen.this.keyword, PreferencesMainScreen.this.myAreaData,
													backupMode, ResponseHandler2.this.keyword, ResponseHandler2.this.myAreaData);
										}
									}, 100);
								}
							} else {
								// For a restore lookup, every non-OK status ends with a toast;
								// "Item Not Found" is matched after trimming and gives
								// email_not_exist, any other status gives invalid_user.
								if ("Item Not Found".equalsIgnoreCase(err_content.trim())) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(PreferencesMainScreen.this,
													getString(R.string.email_not_exist),
													Toast.LENGTH_LONG).show();
										}
									});									
								} else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(PreferencesMainScreen.this,
													getString(R.string.invalid_user),
													Toast.LENGTH_LONG).show();
										}
									});									
								}
							}							
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}												
			}
		}		

		@Override
		public void onError() {
			// Network failure from either endpoint clears the sync flag and shows restore_fail,
			// including for backups.
			AppPreferences.setSyncSuccess(getApplicationContext(),false);
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PreferencesMainScreen.this,
							getString(R.string.restore_fail),
							Toast.LENGTH_LONG).show();
				}
			});
			
		}

		/**
		 * Nothing is done on completion; all outcomes are handled in onResult and onError.
		 */
		@Override
		public void onComplete() {
		}

	}

	/**
	 * The selector views are filled the first time showSelector runs and reused after that.
	 */
	private View selectorView = null;
	private Button yesButton = null;
	private Button noButton = null;
	private TextView warningText, lastTimeText, emailText;
	/**
	 * This field adapter is never attached to the list; showSelector builds and attaches its own
	 * local adapter on each call.
	 */
	CompositeAdapter headerAdapter = new CompositeAdapter() {
		@Override
		protected View getHeaderView(String caption, View convertView) {
			TextView result = (TextView) convertView;
			if (convertView == null) {
				result = (TextView) getLayoutInflater().inflate(
						R.layout.section_header, null);
			}
			result.setText(caption);
			return (result);
		}
	};
	/**
	 * Cached server copy from the last lookup or successful backup; restore reads these fields
	 * rather than fetching again.
	 */
	String currentArea;
	String oldArea;
	/**
	 * An empty keyword and myAreaData together mean nothing is cached, which makes the buttons
	 * send a lookup before showing the selector.
	 */
	String keyword="";
	String myAreaData="";
	/**
	 * What the last backup request sent; copied into keyword and myAreaData only when that backup
	 * returns OK.
	 */
	String loadedKeyword="";
	String loadedMyAreaData="";
	private String lastUpdate = "";
	String mainSettingJson = "";
	String alarmSettingJson = "";

	/**
	 * Read by onBackPressed so back closes the selector instead of leaving the screen.
	 */
	private Boolean selectorVisible = false;
	

	/**
	 * Shows the sliding panel with the email, last update time and two lists built from the
	 * keyword text and area JSON; yes leads to showConfirmDialog for backup or restore.
	 */
	private void showSelector(final String keywords, final String myarea,
			final Boolean backup, final String email, final String password) {
		// Inflate the selector view on first use only.
		if (selectorView == null) {
			// A ViewStub can be inflated only once, which is why this runs only while selectorView
			// is still null.
			selectorView = ((ViewStub) findViewById(R.id.stub_selector))
					.inflate();
			yesButton = (Button) selectorView.findViewById(R.id.btn_yes);
			noButton = (Button) selectorView.findViewById(R.id.btn_no);
			stationsList = (ListView) selectorView.findViewById(R.id.stations);
			warningText = (TextView) selectorView.findViewById(R.id.tv_warning);
			lastTimeText = (TextView) selectorView
					.findViewById(R.id.tv_last_time);
			emailText = (TextView) selectorView.findViewById(R.id.tv_email);
		}
		selectorVisible = true;
		
		// Listeners are replaced on every call so they capture this call's backup, email and
		// password values.
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding before the dialog opens starts the slide-out animation while the
				// confirmation is shown.
				hideSelector();
				
				if(backup){
					showConfirmDialog(true,email,password);
				}else{
					showConfirmDialog(false,email,password);
				}
				hideSelector();
			}
		});
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSelector();
			}
		});

		if (backup) {
			warningText.setText(getString(R.string.confirm_before_backup));
			yesButton.setText(getString(R.string.btn_backup));
		} else {
			warningText.setText(getString(R.string.confirm_restore));
			yesButton.setText(getString(R.string.btn_restore));
		}
		noButton.setText(getString(R.string.btn_cancel));
		// lastUpdate is empty until a lookup returns create_time, so the label can show with no
		// time.
		lastTimeText.setText(getString(R.string.last_update) + " : "
				+ lastUpdate);
		emailText.setText(email);
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<String> listLocal = new ArrayList<String>();
		// Each non-empty line contributes the text before its first tab; "news\t1\nsports" yields
		// "news" and "sports".
		String[] keys = keywords.split("\n");
		for (int i = 0; i < keys.length; i++) {
			String item = keys[i];
			if(item!=null && item.length()>0){
				String[] values = item.split("\t");
				if(values!=null & values.length > 0){
					String val = values[0];
					list.add(val);
				}
			}						
		}
		try {
			// Only entries carrying a label key are listed; malformed area JSON is logged and
			// leaves that section empty.
			JSONArray array = new JSONArray(myarea);			
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				if(item.opt("label")!=null){
					String val = item.getString("label");
					listLocal.add(val);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String[] stations = new String[list.size()];
		list.toArray(stations);
		String[] alocal = new String[listLocal.size()];
		listLocal.toArray(alocal);
				
		// A new adapter is built on each call, so repeated opens never accumulate sections.
		CompositeAdapter headerAdapter = new CompositeAdapter() {
			@Override
			protected View getHeaderView(String caption, View convertView) {
				TextView result = (TextView) convertView;
				if (convertView == null) {
					result = (TextView) getLayoutInflater().inflate(
							R.layout.section_header, null);
				}
				result.setText(caption);
				return (result);
			}
		};
		
		// Area labels come first under their header, then keyword names under theirs; both use the
		// backup_item row layout.
		headerAdapter.addSection(getString(R.string.top_my_schedule),
			new ArrayAdapter<String>(PreferencesMainScreen.this,
				R.layout.backup_item, alocal));
		headerAdapter
				.addSection(getString(R.string.top_open_alarm_keywords),
					new ArrayAdapter<String>(PreferencesMainScreen.this,
							R.layout.backup_item, stations));
		if (stationsList != null) {
			stationsList.setAdapter(headerAdapter);
		}

		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.show_selector);
		// Keeps the panel at the animation's last frame after the animation ends.
		animation.setFillAfter(true);

		selectorView.setVisibility(View.VISIBLE);
		selectorView.startAnimation(animation);
	}

	/**
	 * Loads the fields from preferences, maps stored values back to array indexes, sets the
	 * checkboxes and attaches the row click handlers; called from onCreate and after a restore.
	 */
	final void refreshSettingViews() {
		// Read from preferences, so each refresh shows the stored value.
		showPgListOnStart = AppPreferences.getShowProgramListOnStart(this);
		showZoomButton = AppPreferences.getShowZoomButton(this);
		fontSizeId = AppPreferences.getProgramListFontSizeId(this);
		columnWidthId = AppPreferences.getProgramListColumnWidthId(this);
		hideDescription = AppPreferences.getHideProgramDescription(this);

		// The loop has no break, so with duplicate values the last match wins; with no match index
		// 0 is used.
		int touchid = 0;
		int touchWaitTime = AppPreferences.getTouchWaitTime(this);
		int[] touchList = getResources().getIntArray(
				R.array.main_touch_wait_time_values);
		for (int i = 0; i < touchList.length; i++) {
			if (touchList[i] == touchWaitTime) {
				touchid = i;
			}
		}
		touchWaitTimeId = touchid;

		float _tineLineWidth = AppPreferences.getCurrentTimeLineWidth(this);
		int[] lineWidthList = getResources().getIntArray(
				R.array.main_current_time_line_width_values);
		// The stored width is compared with each array entry divided by 100, the same scale the
		// choice dialog stores; the first exact float match wins.
		int timeWidthId = -1;
		for (int i = 0; i < lineWidthList.length; i++) {
			float val = (float) lineWidthList[i] / 100;
			if (val == _tineLineWidth) {
				timeWidthId = i;
				break;
			}
		}
		// With no match the index falls back to 4 when the array has more than four entries, else
		// to the middle; six entries give 4, three give 1.
		if (timeWidthId == -1)
			timeWidthId = (lineWidthList.length > 4) ? 4
					: (lineWidthList.length / 2);
		currentTimeLineWidthId = timeWidthId;

		showPgListOnStartCheck.setChecked(showPgListOnStart);
		// Each toggle flips the field, stores it and updates its checkbox, so the field,
		// preference and view stay in step.
		showPgListOnStartRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showPgListOnStart = !showPgListOnStart;
				AppPreferences.setShowProgramListOnStart(
						PreferencesMainScreen.this, showPgListOnStart);
				showPgListOnStartCheck.setChecked(showPgListOnStart);
			}
		});
		showZoomButtonCheck.setChecked(showZoomButton);
		showZoomButtonRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showZoomButton = !showZoomButton;
				AppPreferences.setShowZoomButton(PreferencesMainScreen.this,
						showZoomButton);
				showZoomButtonCheck.setChecked(showZoomButton);
			}
		});
		// The current index is read when the row is clicked, so the dialog always preselects the
		// latest choice.
		fontSizeRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showChoiceDialog(0, R.string.main_pref_font_size,
						R.array.main_font_size_labels, fontSizeId);
			}
		});
		columnWidthRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showChoiceDialog(1, R.string.main_pref_column_width_title,
						R.array.main_cell_width_labels, columnWidthId);
			}
		});
		hideDescriptionCheck.setChecked(hideDescription);
		hideDescriptionRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				hideDescription = !hideDescription;
				AppPreferences.setHideProgramDescription(
						PreferencesMainScreen.this, hideDescription);
				hideDescriptionCheck.setChecked(hideDescription);
			}
		});
		currentTimeLineWidthRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showChoiceDialog(2,
						R.string.main_pref_current_time_line_width_title,
						R.array.main_current_time_line_width_labels,
						currentTimeLineWidthId);
			}
		});
		touchWaitTimeRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showChoiceDialog(3, R.string.main_pref_touch_wait_time_title,
						R.array.main_touch_wait_time_labels, touchWaitTimeId);
			}

		});

	}
	
	/**
	 * True only when the stored keyword text is empty and no file for the listed area ids has
	 * content; the backup button uses it to refuse an empty backup.
	 */
	private Boolean hasNoBackupData(){
		TvAlarmConditionStorage store = new TvAlarmConditionStorage(
				this.getApplicationContext(), "default");
		Boolean isEmpty=true;
		try {
			String allKeyword = store.loadAllString();
			if(allKeyword!=null && allKeyword.length()>0)
				isEmpty=false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(isEmpty){
			File _rootDir = getFilesDir();
			// Checked only when no keywords were found, since one source of data is enough to
			// allow a backup.
			String[] ids = AppPreferences.getListAreaId(this).split(",");
			for (int i = 0; i < ids.length; i++) {
				File _file = new File(_rootDir.getAbsolutePath()
						+ "/"
						+ "myarea_#id#.dat".replace("#id#", ""
								+ ids[i]));
				if (_file.exists() && _file.length() > 0) {
					isEmpty=false;
				}
			}
		}
		return isEmpty;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; an IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator stops a sibling whose name starts with the directory name,
			// such as files2 next to files, from matching.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Slides the panel out and sets it to GONE when the animation ends; the flag is cleared at
	 * once so back works normally during the animation.
	 */
	final void hideSelector() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.hide_selector);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				selectorView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// Clearing first stops a running show animation, whose fill-after state would otherwise
		// keep overriding the hide.
		try {
			selectorView.clearAnimation();
		} catch (Exception e) {

		}
		selectorView.startAnimation(animation);
		selectorVisible = false;
	}

	/**
	 * Reads every alarm preference into one JSON object; the restore branch of showConfirmDialog
	 * reads the same keys back.
	 */
	final String buildAlarmSettingsJson() {
		int[] ids = AppPreferences.getAlarmBeforeStart(this);
		Boolean alarmSound = AppPreferences.getEnableAlarmSound(this);
		int alarm_modeOnDefault = AppPreferences.getAlarmModeOnDefault(this);
		int alarm_modeOnMannerMode = AppPreferences
				.getAlarmModeOnMannerMode(this);
		int alarm_modeOnCall = AppPreferences.getAlarmModeOnCall(this);
		int alarm_soundVolume = AppPreferences.getAlarmSoundVolume(this);
		int alarm_vibrationType = AppPreferences.getAlarmVibrationPattern(this);
		Boolean alarm_ledEnabled = AppPreferences.getEnableAlarmLed(this);
		int alarm_ledColorId = AppPreferences.getAlarmLedColor(this);
		int alarm_ledFlashId = AppPreferences.getAlarmLedPattern(this);
		int notificationBindingMode = AppPreferences
				.getNotificationBindingMode(this);
		
		JSONObject ob = null;
		try {
			ob = new JSONObject();
			// The alarm times are joined with commas, so {5, 10} becomes "5,10" and an empty array
			// becomes an empty string.
			String[] strs = new String[ids.length];
			for (int i = 0; i < ids.length; i++) {
				strs[i] = String.valueOf(ids[i]);
			}
			ob.put("alarmTime", StringJoiner.join(strs, ","));			
			ob.put("soundEnabled", alarmSound);
			ob.put("modeOnDefault", alarm_modeOnDefault);
			ob.put("modeOnSilentMode", alarm_modeOnMannerMode);
			ob.put("modeOnCalling", alarm_modeOnCall);
			ob.put("soundVolume", alarm_soundVolume);
			ob.put("vibrationType", alarm_vibrationType);
			ob.put("ledEnabled", alarm_ledEnabled);
			ob.put("ledColorId", alarm_ledColorId);
			ob.put("ledFlashId", alarm_ledFlashId);
			ob.put("notificationBindingMode", notificationBindingMode);

		} catch (JSONException e) {
			e.printStackTrace();
			ob = null;
		}

		// A JSON failure yields an empty string, which the backup still posts and a later restore
		// cannot parse.
		return ob != null ? ob.toString() : "";
	}

	/**
	 * Mixes sources: the first five values come from the fields kept current by
	 * refreshSettingViews, while the line width and wait time are read from preferences as stored
	 * values, not indexes.
	 */
	public final String buildMainSettingsJson() {

		float currentTimeLineWidthId = AppPreferences
				.getCurrentTimeLineWidth(PreferencesMainScreen.this);
		int TouchWaitTimeId = AppPreferences
				.getTouchWaitTime(PreferencesMainScreen.this);

		JSONObject ob = null;
		try {
			ob = new JSONObject();
			ob.put("showPgListOnStart", showPgListOnStart);
			ob.put("showZoomButton", showZoomButton);
			ob.put("fontSizeId", fontSizeId);
			ob.put("columnWidthId", columnWidthId);
			ob.put("hideDescription", hideDescription);
			ob.put("TouchWaitTimeId", TouchWaitTimeId);
			ob.put("currentTimeLineWidthId", currentTimeLineWidthId);

		} catch (JSONException e) {
			e.printStackTrace();
			ob = null;
		}

		// Returns an empty string on JSON failure, as the alarm builder does.
		return ob != null ? ob.toString() : "";
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open selector; only a second press leaves the activity.
		if (selectorVisible) {
			hideSelector();
			selectorVisible = false;
		} else
			super.onBackPressed();
	}
	
	/**
	 * Sets up the layout, views and button handlers; everything is inside one catch so any setup
	 * failure leaves a partly initialised screen instead of a crash.
	 */
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			final Configuration config = getResources().getConfiguration();
			// Any orientation other than portrait runs fullscreen.
			if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			setContentView(R.layout.pref_main_new);
			
			// Must exist before any request replies, since every result handler posts to it.
			handler = new Handler();
			
			showPgListOnStartRow = findViewById(R.id.show_pglist_on_start);
			showPgListOnStartCheck = (CheckBox) findViewById(R.id.show_pglist_on_start_check);
			showZoomButtonRow = findViewById(R.id.show_zoom_button);
			showZoomButtonCheck = (CheckBox) findViewById(R.id.show_zoom_button_check);
			fontSizeRow = findViewById(R.id.font_size);
			columnWidthRow = findViewById(R.id.column_width);
			hideDescriptionRow = findViewById(R.id.hide_description);
			hideDescriptionCheck = (CheckBox) findViewById(R.id.hide_description_check);
			currentTimeLineWidthRow = findViewById(R.id.main_pref_current_time_line_width);
			touchWaitTimeRow = findViewById(R.id.main_pref_touch_wait_time);
			versionText = (TextView) findViewById(R.id.tv_version);
			// A failed version lookup is only logged and leaves the version text unchanged.
			try {
				String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				versionText.setText("Version " + versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Needs the row and checkbox views found above, or it would throw on the first
			// setChecked call.
			refreshSettingViews();
			
			findViewById(R.id.btn_backup).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Backup flow: refuse empty data, prompt for credentials when none are stored,
					// open the selector from the cache when present, otherwise look the account up
					// first.
					if(!hasNoBackupData()){
						String email = AppPreferences.getSetupEmail(PreferencesMainScreen.this);
						String password = AppPreferences.getSetupPassword(PreferencesMainScreen.this);
						if (email != null && email.length() > 0 && password != null && password.length() > 0) {
							// Either cached value being non-empty counts as a cached server copy.
							if((keyword!=null && keyword.length()>0) || (myAreaData!=null && myAreaData.length() > 0)){
								showSelector(keyword, myAreaData, true, email, password);
							}else{
								sendAccountRequest(email, password, true,false);	
							}							
						}
						else {
							showAuthDialog(true);
						}						
					}else{
						Toast.makeText(
								PreferencesMainScreen.this,
								getString(R.string.backup_data_empty),
								Toast.LENGTH_LONG).show();
					}										
				}
			});

			// Restore follows the backup flow without the empty-data check, because the data comes
			// from the server.
			findViewById(R.id.btn_restore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String email = AppPreferences.getSetupEmail(PreferencesMainScreen.this);
					String password = AppPreferences.getSetupPassword(PreferencesMainScreen.this);
					if (email != null && email.length() > 0 && password != null && password.length() > 0) {
						if((keyword!=null && keyword.length()>0) || (myAreaData!=null && myAreaData.length() > 0)){
							showSelector(keyword, myAreaData, false, email, password);
						}else{
							sendAccountRequest(email, password, false,false);	
						}
					} else {
						showAuthDialog(false);
					}										
				}
			});
			
			
		} catch (Throwable t) {
			// Ignore exception.
		}
	}

	@Override
	protected void onDestroy() {
		// Any exception from the call below is swallowed, so finishing the activity is never
		// interrupted by it.
		super.onDestroy();
		try{
			AdstirTerminate.a(this);	
		}catch(Exception e){
		}		
	}
}
