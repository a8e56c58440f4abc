/*
 * Shows the test layout and turns off the over-scroll effect on its send button.
 */
package tv.calleza;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import tv.belteren.R;

public class TestActivity extends Activity {
	
	 Button sendButton;
	 
	@SuppressWarnings("deprecation")
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_test);
	    
	    // The cast assumes btn_send in activity_test is a Button.
	    sendButton = (Button) findViewById(R.id.btn_send);
	    sendButton.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}
	
}
