/*
 * Asks the user for sex, age and area, each picked from a string-array resource through a
 * ListChoiceDialog. Choices are kept as indexes into those arrays, with -1 for nothing chosen.
 * onComplete copies them into InitSettingDat and sends them with the OS level, app version code
 * and device model to the enquete URL, using this activity as the result callback. It then marks
 * the enquete as done and opens the main tab activity. When the enquete is already marked done,
 * onCreate and onResume go straight to the main tab activity.
 */
package tv.calleza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;

import tv.belteren.R;

import unnamed.HttpSender;
import unnamed.IndexedValueCallback;
import unnamed.RequestParams;

import vn.dralevia.android.tv.common.AppPreferences;
import vn.dralevia.android.tv.common.PopupDialogs;
import vn.dralevia.android.tv.model.InitSettingDat;
import vn.dralevia.android.tv.widget.ListChoiceDialog;

/**
 * @brief area, age, sex choice activity
 */
public class EnqueteScreen extends Activity implements IndexedValueCallback{
	/**
	 * Filled in onCreate from resources; the selected indexes and updateLabel index into these
	 * arrays.
	 */
	public String[] areaOptions, ageOptions, sexOptions;
	public final int sexField	= 1, ageField	= 2, areaField = 3;
	/**
	 * -1 means nothing chosen yet, and onComplete sends an empty value for it.
	 */
	int selectedArea = -1, selectedAge = -1, selectedSex = -1;
	public InitSettingDat settings;
	private Button sexButton, ageButton, areaButton;
	
	/**
	 * @brief view the selected age, sex, area
	 * @param field field enum
	 * @param index selectd array position
	 */
	private void updateLabel(int field, int index){
		// An index outside the array, or a call before the buttons are found, throws and is
		// ignored, leaving the button text unchanged.
		try{
		switch (field){
			case sexField		: sexButton.setText(sexOptions[index]); break;
			case ageField		: ageButton.setText(ageOptions[index]); break;
			case areaField	: areaButton.setText(areaOptions[index]); break;
		}
		}catch (Throwable e) {
			
		}
	}

	/**
	 * @brief handles the result of the enquete request
	 */
	@Override
	public <T> void onValue(int key, final T value) {
	// Key 0 carries the server's reply text, and only an exact "OK" makes it store an empty string
	// as the setup URL. Key 1 means the request failed.
	switch (key){
		case 0:
			String result = ((String)value);
			if (result != null && result.equals("OK")){
				AppPreferences.setSetupUrl(this, "");
			}
			break;
			
		case 1:
			Toast.makeText(this, getString(R.string.dl_error), Toast.LENGTH_LONG).show();			
			break;
	}
}

	/**
	 * @brief user send enquete data
	 * @param view the clicked view
	 */
	public void onComplete(View view){
		// Fields the user never picked are still -1 here.
		settings.i_sex = selectedSex;
		settings.i_age = selectedAge;
		settings.i_area = selectedArea;
		
		String url = getString(R.string.enquete_url);
		try{
			RequestParams params = new RequestParams();
			
			final int osVer = Build.VERSION.SDK_INT;
			int appVer= 0; 
			String product = null;
			
			try {
				// If the package lookup fails, the version code sent stays 0.
				appVer = 	this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionCode;
	        } catch (Exception e) {}
			StringBuilder makeString = new StringBuilder();
			// The product text starts with a line break, then the model with the product name in
			// parentheses.
			makeString.append("\n Model (and Product): ");
			makeString.append(Build.MODEL);
			makeString.append(" (");
			makeString.append(Build.PRODUCT);
			makeString.append(")");
			product = makeString.toString();
			
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(url);

			// -1 becomes an empty value; any other index is sent as its decimal text, so age index
			// 2 is sent as "2".
			params.put("a", settings.i_age == -1 ? "" : settings.i_age + "");
			params.put("os", osVer + "");
			params.put("p", settings.i_area == -1 ? "" : settings.i_area + "");
			params.put("s", settings.i_sex == -1 ? "" : settings.i_sex + "");
			params.put("product", product );
			String v = Integer.toString(appVer);
			params.put("ver", v + "");
			

			// The reply arrives later through onValue, and the lines below run without waiting for
			// it.
			HttpSender.send(url, params, this);
		} catch (Exception e) {}
		// The completion flag is written even when building or sending the request failed, because
		// it follows the try block. commit() writes it synchronously before the next activity
		// starts.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("prefKeyEnqueteSuccess", 1).commit();
		startActivity(new Intent(EnqueteScreen.this, AppMainTabActivity.class));
		// finish() removes this screen, so Back from the main tab does not return to the enquete.
		finish();	
	}

	/**
	 * @brief create enquete screen
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.enquete_screen);
		
		areaOptions = getResources().getStringArray(R.array.enquete_area_array);
		ageOptions	= getResources().getStringArray(R.array.enquete_age_array);
		sexOptions	= getResources().getStringArray(R.array.enquete_sex_array);
		
		sexButton	= (Button) findViewById(R.id.enquete_sex);
		ageButton	= (Button) findViewById(R.id.enquete_age);
		areaButton	= (Button) findViewById(R.id.enquete_area);
		
		// Each button shows the first option, but the selected index stays -1, so an untouched
		// field is sent empty even though a label is shown.
		updateLabel(areaField, 	0);
		updateLabel(ageField,	0);
		updateLabel(sexField,	0);

		settings = new InitSettingDat();
		
		areaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// The current selection, possibly -1, is passed to the dialog along with the
					// options and a title.
					ListChoiceDialog d = new ListChoiceDialog(EnqueteScreen.this, selectedArea, areaOptions,	getString(R.string.enquete_area_string_first));
					d.setListener(new ListChoiceDialog.OnListItemListener() {

						public void onItemSelected(int index) {
							try{
							// Only a changed choice is handled; the area index is also saved as
							// the last selected area id in preferences.
							if (selectedArea != index){
								AppPreferences.setLastSelectedAreaId(EnqueteScreen.this, index);
								selectedArea = index;
								updateLabel(areaField, index);
							}
							}catch (Throwable e) {}
						}
					}).show();
				}catch (Throwable e) {}
			}
		});

		ageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try{
				ListChoiceDialog d = new ListChoiceDialog(EnqueteScreen.this, selectedAge, ageOptions,	getString(R.string.enquete_age_string));
				d.setListener(new ListChoiceDialog.OnListItemListener() {
					public void onItemSelected(int index) {
						try{
						if (selectedAge != index){
							selectedAge = index;
							updateLabel(ageField, selectedAge);
						}
						}catch (Throwable e) {}
					}
				}).show();
				}catch (Throwable e) {}
			}
		});
		
		sexButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
				ListChoiceDialog d = new ListChoiceDialog(EnqueteScreen.this, selectedSex, sexOptions, getString(R.string.enquete_sex_string));
				d.setListener(new ListChoiceDialog.OnListItemListener() {
					public void onItemSelected(int index) {
						try {
							if (selectedSex != index) {
								selectedSex = index;
								updateLabel(sexField, index);
							}
						} catch (Throwable e) {
						
						}
					}
				}).show();
				} catch (Throwable e) {
				
				}
			}
		});
			// When the enquete is not yet done, a tutorial dialog is shown if
			// isDialogTutorialShown returns true for 1; otherwise the screen is skipped.
			if (AppPreferences.getEnqueteSuccess(EnqueteScreen.this) == 0){
				if (AppPreferences.isDialogTutorialShown(this, 1)) {
					PopupDialogs.showTutorialDialog(this, 1, getString(R.string.tut_first_time));
				}
			} else {
				startActivity(new Intent(EnqueteScreen.this, AppMainTabActivity.class));
				finish();
			}
	}

	/**
	 * @brief resume screen
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Runs again when the activity comes back to the front, so the screen is also skipped if
		// the enquete was completed after it was created.
		if (AppPreferences.getEnqueteSuccess(EnqueteScreen.this) != 0) {
			startActivity(new Intent(EnqueteScreen.this, AppMainTabActivity.class));
			finish();
		}
	}
}
