/*
 * Lets the user pick a feedback topic, enter an address and a message, and sends them to a URL
 * template from string resources. The view is built once: the send button's listener validates the
 * form, hides the keyboard, disables itself and calls ProgramRequests.requestData with the filled
 * template and responseCallback. The callback re-enables the button after a five-second delay. For
 * result index 0 or 2 it also clears the form. If building or sending throws, the button is
 * re-enabled at once. On resume, the screen pops itself while either AppMainTabActivity flag is
 * set.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.ixletec.fragmenttabstudy.base.BaseTabFragment;

import java.net.URLEncoder;

import tv.belteren.R;

import unnamed.FormValidator;
import unnamed.IndexedValueCallback;
import unnamed.ProgramRequests;
import unnamed.StationFetchThread;
import unnamed.TextFieldWrapper;

import vn.dralevia.android.tv.common.DeviceUtils;
import vn.dralevia.android.tv.common.MinLengthValidator;

public final class FeedbackFragment extends BaseTabFragment {
    /**
     * Created in onCreateView on the thread that runs it; responseCallback posts the success toast
     * and form reset through it, so a send must not happen before the view exists.
     */
    private Handler uiHandler;
    /**
     * Cached view tree: non-null means widgets and listeners are already wired, and later
     * onCreateView calls reuse it, so typed text survives.
     */
    View rootView = null;
    private EditText contentField;
    private Spinner topicSpinner;
    private EditText addressField;
    private Button sendButton;
    /**
     * Replaced on each send; the previous task gets its listener cleared and is cancelled before a
     * new one is built.
     */
    private StationFetchThread feedbackTask = null;
    private Boolean sendEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates and wires everything; the else branch only re-parents the
        // existing tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_feedback, container, false);
            uiHandler = new Handler();
            // initialize buttons
            sendButton = (Button) rootView.findViewById(R.id.btn_send);
            topicSpinner = (Spinner) rootView.findViewById(R.id.edt_topic);

            // Spinner entries come from R.array.feedback_option; position 0 is the selection
            // restored after a result.
            var adapter = ArrayAdapter.createFromResource(
                    mainActivity, R.array.feedback_option, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            topicSpinner.setAdapter(adapter);


            addressField = (EditText) rootView.findViewById(R.id.edt_add);
            contentField = (EditText) rootView.findViewById(R.id.edt_content);

            // Both fields go into the validator, but only the content wrapper gets
            // MinLengthValidator here.
            var addressWrapper = new TextFieldWrapper(addressField);
            var contentWrapper = new TextFieldWrapper(contentField);

            contentWrapper.addValidator(new MinLengthValidator(mainActivity));
            var validator = new FormValidator();
            validator.addField(addressWrapper);
            validator.addField(contentWrapper);

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // check for errors
                    if (!validator.validate()) {
                        // The button has not been disabled yet at this point, so after a failed
                        // validation the user can fix the fields and press again.
                        return;
                    }
                    var imm = (InputMethodManager)  mainActivity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Any view's token in the same window works for hiding the keyboard; the
                    // spinner's token is used here.
                    imm.hideSoftInputFromWindow(topicSpinner.getWindowToken(), 0);

                    // The button stays disabled until the response callback re-enables it, five
                    // seconds after a result arrives, or until a failed send re-enables it.
                    sendButton.setEnabled(false);

                    if (feedbackTask != null) {
                        // The listener is cleared before cancelling so that a late result from the
                        // old task is not delivered.
                        feedbackTask.setListener(null);
                        feedbackTask.cancel();
                        feedbackTask = null;
                    }

                    try {
                        // Holds versionName despite its name; if the package lookup fails, it
                        // stays empty and #versionCode# is replaced by nothing.
                        String versionCode = "";
                        try {
                            PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                            versionCode = pInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // With Build.MODEL "X1" and Build.PRODUCT "x1p" this gives "\n Model (and
                        // Product): X1 (x1p)"; URL-encoded below it becomes
                        // "%0A+Model+%28and+Product%29%3A+X1+%28x1p%29".
                        String product = "" + "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";

                        // Uses the same template as the request below, but with the trimmed field
                        // text inserted unencoded.
                        feedbackTask = new StationFetchThread(
                                getString(R.string.feedback_url)
                                        .replace("#deviceID#", DeviceUtils.getStoredDeviceId(mainActivity))
                                        .replace("#topicName#", topicSpinner.getSelectedItem().toString())
                                        .replace("#address#", "" + addressField.getText().toString().trim())
                                        .replace("#content#", "" + contentField.getText().toString().trim())
                                        .replace("#versionCode#", versionCode)
                                        .replace("#product#", product));

                        String link = getString(R.string.feedback_url)
                                .replace("#deviceID#", DeviceUtils.getDeviceIdentifier(mainActivity))
                                .replace("#topicName#", topicSpinner.getSelectedItem().toString())
                                .replace("#address#", "" + addressField.getText().toString().trim())
                                .replace("#content#", "" + contentField.getText().toString().trim())
                                .replace("#versionCode#", versionCode)
                                .replace("#product#", product);

                        // Only address, content and product are URL-encoded as UTF-8. Device id,
                        // topic and version are inserted as they are. Any exception while building
                        // or sending is logged by the outer catch, which re-enables the button.
                        ProgramRequests.requestData(getString(R.string.feedback_url)
                                        .replace("#deviceID#", DeviceUtils.getStoredDeviceId(mainActivity))
                                        .replace("#topicName#", topicSpinner.getSelectedItem().toString())
                                        .replace("#address#", "" + URLEncoder.encode(addressField.getText().toString().trim(), "UTF-8"))
                                        .replace("#content#", "" + URLEncoder.encode(contentField.getText().toString().trim(), "UTF-8"))
                                        .replace("#versionCode#", versionCode)
                                        .replace("#product#", URLEncoder.encode(product, "UTF-8")),
                                responseCallback);

                    } catch (Throwable e) {
                        e.printStackTrace();
                        // The failure path re-enables the button immediately, with no five-second
                        // wait.
                        sendButton.setEnabled(true);
                    }
                }
            });
        } else {
            if (rootView != null) {
                // A reused view still attached to its old container must be detached first;
                // Android throws IllegalStateException when adding a view that already has a
                // parent.
                if (rootView.getParent() != null) {
                    ((ViewGroup) rootView.getParent()).removeView(rootView);
                }
            }
        }
        return rootView;
    }

    /**
     * Result index 0 shows a success toast and resets the form, index 2 resets the form without a
     * toast, and any other index only re-enables the button after the delay.
     */
    IndexedValueCallback responseCallback = new IndexedValueCallback() {
        @Override
        public <T> void onValue(int index, T result) {
            // Scheduled for every result index, so repeat sends are spaced at least 5000 ms after
            // a response.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendButton.setEnabled(true);
                }
            }, 5000); // 5000 milliseconds

            switch (index) {
                case 0:
                    // success
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // update UI
                            Toast.makeText(mainActivity, getString(R.string.request_success), Toast.LENGTH_LONG).show();
                            addressField.setText("");
                            contentField.setText("");
                            topicSpinner.setSelection(0);
                        }
                    });
                    break;
                case 2:
                    // Unlike case 0, this reset runs directly on whatever thread delivers the
                    // callback, and no toast is shown.
                    addressField.setText("");
                    contentField.setText("");
                    topicSpinner.setSelection(0);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        // While either flag is set, this screen closes itself as soon as it resumes.
        // super.onResume() still runs first, as the framework requires.
        if (AppMainTabActivity.returnToMyAreaList || AppMainTabActivity.closeSettingsPagesOnResume) {
            super.onResume();
            mainActivity.popFragment();
        } else {
            super.onResume();
        }
    }
}
