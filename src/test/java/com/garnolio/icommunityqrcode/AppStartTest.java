package com.garnolio.icommunityqrcode;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.garnolio.icommunityqrcode.activities.LoginScreen;
import com.garnolio.icommunityqrcode.gcm.MyGcmListenerService;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensLoginWithItsFields() {
        iCommunityGate app = (iCommunityGate) RuntimeEnvironment.getApplication();
        assertNotNull(app.getSoundManager());
        assertTrue(ACRA.isInitialised());
        assertEquals("ar", Locale.getDefault().getLanguage());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginScreen.class.getName(), launch.getComponent().getClassName());
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, launch).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.email));
        assertNotNull((EditText) login.findViewById(R.id.password));
        assertFalse(((Button) login.findViewById(R.id.login)).isEnabled());
    }

    @Test
    public void pushMessagesAreReceivedAndDiscarded() {
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
        Bundle message = new Bundle();
        message.putString("message", "hello");
        service.onMessageReceived("sender", message);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
