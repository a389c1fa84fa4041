/*
 * Robolectric test of the VerifyQR static calls, made without any screen, each answer handed to
 * one shared Retrofit callback. Calls are waited on one by one, so answers line up in call order.
 * Unsigned verification gets 401, a signed G-1001 gets "success" and G-1004 gets "not allow".
 * Sending invite details succeeds, and the server records the visitor's email.
 */
package com.garnolio.icommunityqrcode.apis;

import com.garnolio.icommunityqrcode.TestHost;
import com.garnolio.icommunityqrcode.apiResponse.VerifyCode;
import com.garnolio.icommunityqrcode.models.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.garnolio.icommunityqrcode.TestHost.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VerifyQRTest {

    @Rule
    public TestHost host = new TestHost();
    /**
     * Answers in arrival order: the server's message on success, the HTTP status as text on
     * failure.
     */
    private final List<String> answers = new ArrayList<>();

    private final Callback<VerifyCode> callback = new Callback<VerifyCode>() {
        @Override
        public void success(VerifyCode verifyCode, Response response) {
            answers.add(verifyCode.message);
        }

        @Override
        public void failure(RetrofitError error) {
            // Only the status is kept, e.g. "401", so failures can be compared with plain strings.
            answers.add(String.valueOf(error.getResponse().getStatus()));
        }
    };

    @Test
    public void callsWithoutAScreenHandOnTheServersAnswer() {
        VerifyQR.verifyCode("G-1001", callback);
        waitFor(() -> answers.size() == 1);
        // Signing in between calls is what turns the first 401 into a success for the same code.
        host.signIn("main.gate@palmhills.example");
        VerifyQR.verifyCode("G-1001", callback);
        waitFor(() -> answers.size() == 2);
        VerifyQR.verifyCode("G-1004", callback);
        waitFor(() -> answers.size() == 3);
        User visitor = new User();
        visitor.setEmail("visitor@mail.example");
        VerifyQR.sendInviteDetails(visitor, callback);
        waitFor(() -> answers.size() == 4);

        assertEquals(List.of("401", "success", "not allow", "success"), answers);
        assertEquals("visitor@mail.example", host.server.records.get(0).get("email"));
    }
}
