/*
 * Drives ImageUploader from both screens that use it: a BaroTalk upload from MainActivity and a
 * board upload from BlankActivity against the local StubServer, and a failed upload to a host that
 * does not resolve. Each upload finishes off the main thread, so await polls while idling the main
 * looper until a handler message or toast arrives. Messages are copied into answers, and the
 * posted form fields are read back from StubServer to check what was sent.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.quavalio.powerapp.chsbd.BlankActivity;
import com.quavalio.powerapp.chsbd.MainActivity;
import com.quavalio.powerapp.chsbd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vendor.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ImageUploaderTest {

    /**
     * Five bytes posted as the image; the first test expects the server's size field to read 5.
     */
    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, 0, 1, 2};
    /**
     * Copies of every message the test's handlers receive, in arrival order.
     */
    private final List<Message> answers = new ArrayList<Message>();

    @After
    public void stop() {
        StubServer.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, idling the main looper each round so
        // posted messages and toasts are delivered; on time-out it returns quietly and the asserts
        // fail instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private BlankActivity.BlankHandler blankHandler() {
        return new BlankActivity.BlankHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) takes a copy, since the looper recycles the original once
                // handleMessage returns.
                answers.add(Message.obtain(msg));
            }
        };
    }

    @Test
    public void baroTalkUploadFromMainIsStoredAndAnswered() throws Exception {
        StubServer.start();
        // A no-op executor drops MainActivity's own AsyncTasks during setup so its settings load
        // does not run beside the upload; the default comes back on the next line.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        ImageUploader uploader = new ImageUploader(activity);
        uploader.putParam("isBaroTalk", "Y");
        uploader.putParam("host", AppConfig.boardUploadHost + "/baro/upload.html");
        uploader.putParam("fileobj_name", "talk_img");
        uploader.putParam("mode", "upload");
        uploader.putParam("auth_code", "a1b2");
        uploader.putParam("user_no", "17");
        uploader.putParam("no", "3");
        // An upload from MainActivity sets FILE_UPLOAD at once, checked before waiting, and
        // COMPLETE by the time the answer arrives.
        uploader.uploadFileFromMain(IMAGE, "photo.jpg", activity.new FileUploadHandler() {
            @Override
            public void handleMessage(Message msg) {
                answers.add(Message.obtain(msg));
            }
        });
        assertSame(MainActivity.UploadState.FILE_UPLOAD, activity.getUploadState());
        await(() -> !answers.isEmpty());

        assertSame(MainActivity.UploadState.COMPLETE, activity.getUploadState());
        assertEquals(1, answers.get(0).what);
        // The first form posted to baro/upload.html; the fields set with putParam must come back
        // unchanged.
        Map<String, String> stored = StubServer.posted("baro/upload.html").get(0);
        assertEquals("talk_img", stored.get("fileobj_name"));
        assertEquals("upload", stored.get("mode"));
        assertEquals("a1b2", stored.get("auth_code"));
        assertEquals("17", stored.get("user_no"));
        assertEquals("3", stored.get("no"));
        assertEquals(String.valueOf(IMAGE.length), stored.get("size"));
        // The url the server stored must be the one returned to the handler in the JSON answer.
        assertEquals(stored.get("url"), new JSONObject((String) answers.get(0).obj).getString("url"));
    }

    @Test
    public void boardUploadFromBlankSendsOnlyKnownFields() throws Exception {
        StubServer.start();
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class).setup().get();
        ImageUploader uploader = new ImageUploader(blank);
        // Only the board host is given; the server records the post under app.upload.html.
        uploader.putParam("host", AppConfig.boardUploadHost);
        uploader.putParam("code", "review");
        uploader.putParam("img_maxwidth", "800");
        // session is not an upload field, so the uploader has to leave it out of the form.
        uploader.putParam("session", "not-an-upload-field");
        uploader.uploadFileFromBlank(IMAGE, "photo.jpg", blankHandler());
        await(() -> !answers.isEmpty());

        assertEquals(1, answers.get(0).what);
        Map<String, String> stored = StubServer.posted("app.upload.html").get(0);
        assertEquals("review", stored.get("code"));
        assertEquals("800", stored.get("img_maxwidth"));
        assertFalse(stored.containsKey("session"));
        assertEquals("true", new JSONObject((String) answers.get(0).obj).getString("result"));
        // board uploads leave the state alone
        assertNull(blank.getState());
    }

    @Test
    public void failedUploadShowsAToastAndClearsTheState() throws Exception {
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class).setup().get();
        ImageUploader uploader = new ImageUploader(blank);
        // a host no name resolves
        uploader.putParam("host", "baro.unlisted.example/baro/upload.html");
        // No StubServer is started in this test, and the host does not resolve, so the request
        // fails.
        uploader.uploadFileFromBlank(IMAGE, "photo.jpg", blankHandler());
        // The state is FILE_UPLOAD straight after the call, before the failure comes back.
        assertSame(BlankActivity.BlankState.FILE_UPLOAD, blank.getState());
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        // A failure shows the num_00056 string as a toast, resets the state to null and sends
        // nothing to the handler.
        assertEquals(blank.getString(R.string.num_00056), ShadowToast.getTextOfLatestToast());
        assertNull(blank.getState());
        assertEquals(0, answers.size());
    }
}
