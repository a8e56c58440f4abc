package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import localserver.LocalServer;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tv.belteren.AppTestSupport;
import tv.belteren.R;

/** Back-up and restore posts (PostLoaderThread with isEncode: the reply is handed on as a JSON string). */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        LocalServer.reset();
    }

    private JSONObject post(int urlId, String... nameValues) throws Exception {
        List<NameValuePair> form = new ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            form.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        String[] reply = new String[1];
        boolean[] done = new boolean[1];
        PostLoaderThread thread = new PostLoaderThread(context.getString(urlId), form, true);
        thread.setCallback(new PostLoaderThread.PostCallback() {
            public void onComplete() {
                done[0] = true;
            }

            public <T> void onResult(T result) {
                reply[0] = (String) result;
            }

            public void onError() {
            }
        });
        thread.start();
        thread.join(20000);
        assertTrue(done[0]);
        return new JSONObject(reply[0]);
    }

    @Test
    public void eachAccountRestoresItsOwnBackup() throws Exception {
        String keywords = "Thời sự\t10\t1\t\t0\t\t1\t\t\nPhim\t22\t0\t6\t0\t\t1\t22-6\t1,2\n";
        JSONObject saved = post(R.string.api_back_up, "keyword", keywords, "my_area", "[]", "email", "lan@example.vn",
                "password", "hoa-sen", "current_area", "1001,1002", "old_area", "", "alarm_setting", "{\"sound\":1}",
                "main_setting", "{}");
        assertEquals("OK", saved.getString("status"));
        post(R.string.api_back_up, "keyword", "Bóng đá\t22\n", "email", "minh@example.vn", "password", "sen-hong",
                "current_area", "1003");

        JSONObject lan = post(R.string.api_restore, "email", "lan@example.vn", "password", "hoa-sen");
        assertEquals("OK", lan.getString("status"));
        assertEquals(keywords, lan.getString("keyword"));
        assertEquals("1001,1002", lan.getString("current_area"));
        assertEquals("{\"sound\":1}", lan.getString("alarm_setting"));
        assertTrue(lan.getString("create_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        JSONObject minh = post(R.string.api_restore, "email", "minh@example.vn", "password", "sen-hong");
        assertEquals("Bóng đá\t22\n", minh.getString("keyword"));
        assertEquals("1003", minh.getString("current_area"));
    }

    @Test
    public void unknownAccountOrWrongPasswordIsRefused() throws Exception {
        post(R.string.api_back_up, "keyword", "", "email", "lan@example.vn", "password", "hoa-sen");
        assertEquals("Wrong password", post(R.string.api_restore, "email", "lan@example.vn", "password", "x").getString("status"));
        assertEquals("Item Not Found", post(R.string.api_restore, "email", "nobody@example.vn", "password", "x").getString("status"));
    }
}
