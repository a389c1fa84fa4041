package com.garnolio.icommunityqrcode;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.garnolio.icommunityqrcode.activities.LoginScreen;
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
import static org.junit.Assert.assertTrue;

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
}
