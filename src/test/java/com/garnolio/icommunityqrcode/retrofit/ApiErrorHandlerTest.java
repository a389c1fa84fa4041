/*
 * Feeds ApiErrorHandler.getHttpStatusCode Retrofit errors built from fake responses. It checks
 * both the status code returned and the feedback shown, whether a toast, an alert dialog or
 * nothing. One Robolectric Activity is passed as both context arguments. The two boolean flags
 * choose the wording of a 403 toast and whether a 403 body is inspected.
 */
package com.garnolio.icommunityqrcode.retrofit;

import android.app.Activity;

import com.garnolio.icommunityqrcode.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiErrorHandlerTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Gives every media source a 60-second duration, so a sound played by the handler does not
        // fail in Robolectric's MediaPlayer shadow for lack of media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Wraps the status and body in an HTTP error for localhost with no headers and a plain-text
     * body. It returns the status code the handler reports.
     */
    private int handle(int status, String body, boolean isUserForbidden, boolean shouldCheckOnErrorBody) {
        Response response = new Response("http://localhost/", status, "", Collections.emptyList(),
                new TypedByteArray("text/plain", body.getBytes()));
        return ApiErrorHandler.getHttpStatusCode(RetrofitError.httpError("http://localhost/", response, null, null),
                activity, activity, isUserForbidden, shouldCheckOnErrorBody);
    }

    @Test
    public void eachStatusGetsItsFeedback() {
        assertEquals(400, handle(400, "", false, false));
        assertEquals(activity.getString(R.string.general_error), ShadowToast.getTextOfLatestToast());

        // Clearing the earlier toast lets the null check prove that a 401 shows no toast at all.
        ShadowToast.reset();
        assertEquals(401, handle(401, "", false, false));
        assertNull(ShadowToast.getLatestToast());

        // For a 403, the isUserForbidden flag decides between the wrong user name message and the
        // scanning-not-allowed message.
        assertEquals(403, handle(403, "", true, false));
        assertEquals(activity.getString(R.string.wrong_username), ShadowToast.getTextOfLatestToast());
        assertEquals(403, handle(403, "", false, false));
        assertEquals(activity.getString(R.string.scanning_error_not_allow), ShadowToast.getTextOfLatestToast());

        assertEquals(404, handle(404, "", false, false));
        assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        // Besides the toast, a 404 leaves an alert dialog showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        assertEquals(502, handle(502, "", false, false));
        assertEquals(activity.getString(R.string.general_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forbiddenBodyPicksTheSoundOrTheScanErrorDialog() {
        ShadowAlertDialog.reset();
        assertEquals(403, handle(403, "forbidden", false, true));
        // With body checking on, a body of "forbidden" shows no dialog, while any other body shows
        // one carrying the scan_error message.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(403, handle(403, "something else", false, true));
        assertEquals(activity.getString(R.string.scan_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void errorWithoutResponseCountsAs500() {
        // A network error has no response, so the handler reports 500 and shows the general error
        // toast.
        RetrofitError offline = RetrofitError.networkError("http://localhost/", new IOException("no route"));
        assertEquals(500, ApiErrorHandler.getHttpStatusCode(offline, activity, activity, false, false));
        assertEquals(activity.getString(R.string.general_error), ShadowToast.getTextOfLatestToast());
    }
}
