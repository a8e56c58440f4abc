/*
 * Shows a feedback form with a topic spinner, an address field and a content field. Pressing send
 * runs the form validator, where only the content field gets a check here: a minimum length. When
 * the form is valid, it fills the placeholders of the feedback URL with the device id, topic,
 * address, content, version name and device model. It sends the URL-encoded version with
 * SimpleHttp.get. The callback finishes the activity on success and re-enables the send button on
 * failure.
 */
package tv.calleza;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.URLEncoder;

import tv.belteren.R;

import unnamed.FormValidator;
import unnamed.IndexedValueCallback;
import unnamed.SimpleHttp;
import unnamed.StationFetchThread;
import unnamed.TextFieldWrapper;

import vn.dralevia.android.tv.common.DeviceIdHelper;
import vn.dralevia.android.tv.common.MinLengthValidator;

/*
 * Feedback form send and validation all form,if correct send and if not correct not send.
*/
public class FeedbackActivity extends Activity {
	/**
	 * Created in onCreate, so it is tied to the main thread's looper. The callback posts its toast
	 * and button changes through it.
	 */
	private Handler handler;
	private Button sendButton;
	private EditText addressInput, contentInput;
	private Spinner topicSpinner;
	/**
	 * Replaced on each send; any earlier request has its listener removed and is cancelled first.
	 */
	private StationFetchThread feedbackRequest = null;
	
	@SuppressWarnings("unused")
	private Boolean ready = true;

	/**
	 * Key 0 means the feedback was sent; key 1 (failure) re-enables the send button.
	 */
	IndexedValueCallback callback = new IndexedValueCallback() {
		
		@Override
		public <T> void onValue(int key, T value) {
			switch (key) {

			// The success toast and re-enabling the button are posted, but finish() is called at
			// once from the callback's thread.
			case 0:
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						
						Toast.makeText(FeedbackActivity.this, getString(R.string.request_success), Toast.LENGTH_LONG).show();
						sendButton.setEnabled(true);
					}
				});
				finish();
				break;

			case 1:
				handler.post(new Runnable() {

					@Override
					public void run() {
						sendButton.setEnabled(true);
					}
				});
				break;
			}
			
		}
	};

	/**
	 * @brief 	Sets up the feedback form and its validation; the feedback is sent
	 * 			only when the form is valid.
	 * @param 	savedInstanceState saved state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback);
		
		handler = new Handler();

		sendButton = (Button)findViewById(R.id.btn_send);
		topicSpinner = (Spinner)findViewById(R.id.edt_topic);
		// The topics come from the feedback_option array, and the selected item's text is put into
		// the URL.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.feedback_option, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		topicSpinner.setAdapter(adapter);
		
		addressInput = (EditText)findViewById(R.id.edt_add);
		contentInput = (EditText)findViewById(R.id.edt_content);
		
		TextFieldWrapper addressWrapper, contentWrapper;
		// Only the content wrapper gets a validator here; the address field is added to the form
		// without one.
		addressWrapper = new TextFieldWrapper(addressInput);
		contentWrapper = new TextFieldWrapper(contentInput);
		
		
		contentWrapper.addValidator(new MinLengthValidator(this));
		
		final FormValidator validator = new FormValidator();
		
		validator.addField(addressWrapper);
		validator.addField(contentWrapper);

		sendButton.setOnClickListener(new View.OnClickListener() {

			/**
			 * @brief  validates the form and sends the feedback
			 * @param  v This is the view that was clicked
			 */
			@Override
			public void onClick(View v) {
				if (validator.validate()) {
					
					// Any view in the window supplies the token needed to hide the soft keyboard;
					// the spinner is used here.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(topicSpinner.getWindowToken(), 0);			
					
					if (feedbackRequest != null) {
						feedbackRequest.setListener(null);
						feedbackRequest.cancel();
						feedbackRequest = null;
					}
					

					try{
						String appVer = null; 
						String product = null;
	
						try {
							// The version name goes into the URL, and an empty string is used if
							// the package cannot be found.
							appVer = FeedbackActivity.this.getPackageManager().getPackageInfo(FeedbackActivity.this.getPackageName(), 0).versionName;
						}
						catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							appVer = "";
						}
						StringBuilder makeString = new StringBuilder();
						makeString.append("\n Model (and Product): ");
						makeString.append(Build.MODEL);
						makeString.append(" (");
						makeString.append(Build.PRODUCT);
						makeString.append(")");
						product = makeString.toString();
	
						// fill the placeholders of the feedback URL
						feedbackRequest = new StationFetchThread(	getString(R.string.feedback_url)
												.replace("#deviceID#", DeviceIdHelper.getDeviceId2(FeedbackActivity.this))
												.replace("#topicName#", topicSpinner.getSelectedItem().toString())
												.replace("#address#", addressInput.getText().toString().trim()+"")
												.replace("#content#", contentInput.getText().toString().trim()+"")		
												.replace("#versionCode#",appVer)
												.replace("#product#", product));
	
						String url = getString(R.string.feedback_url)
							.replace("#deviceID#", DeviceIdHelper.getDeviceId2(FeedbackActivity.this))
							.replace("#topicName#", topicSpinner.getSelectedItem().toString())
							.replace("#address#", addressInput.getText().toString().trim()+"")
							.replace("#content#", contentInput.getText().toString().trim()+"")	
							.replace("#versionCode#", appVer)
							.replace("#product#", product);
						
						// Address, content and product are URL-encoded as UTF-8, so "a b&c"
						// becomes "a+b%26c". Device id and topic are inserted as they are.
						String url2 = getString(R.string.feedback_url)
								.replace("#deviceID#", DeviceIdHelper.getDeviceId2(FeedbackActivity.this))
								.replace("#topicName#", topicSpinner.getSelectedItem().toString())
								.replace("#address#", URLEncoder.encode(addressInput.getText().toString().trim(), "UTF-8")+"")
								.replace("#content#", URLEncoder.encode(contentInput.getText().toString().trim(), "UTF-8")+"")	
								.replace("#versionCode#", appVer)
								.replace("#product#", URLEncoder.encode(product, "UTF-8"));
						
						
						// The button stays disabled until the callback or the exception handler
						// below enables it again, which blocks repeated sends while a request is
						// open.
						sendButton.setEnabled(false);
						// The result arrives through callback, with key 0 for success and key 1
						// for failure.
						SimpleHttp.get(url2, callback);
					} catch (Throwable e) {
						// A failure while building or sending the URL enables the button again so
						// the user can retry.
						sendButton.setEnabled(true);
					}
				}
			}
		});
	}
}
