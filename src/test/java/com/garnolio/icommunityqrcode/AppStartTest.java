/*
 * Robolectric tests of app start-up and two background paths. The launcher intent resolves to a
 * LoginScreen whose login button starts disabled. A push message starts no activity or service. A
 * silent ACRA report travels through the scheduled SenderService to the test server. The TestHost
 * rule supplies that server and the records it keeps. The WorkKeepingJobScheduler shadow captures
 * each enqueued JobWorkItem, so the test can run the job by hand.
 */
package com.garnolio.icommunityqrcode;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.widget.Button;
import android.widget.EditText;

import com.garnolio.icommunityqrcode.activities.LoginScreen;
import com.garnolio.icommunityqrcode.gcm.MyGcmListenerService;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void launcherOpensLoginWithItsFields() {
        iCommunityGate app = (iCommunityGate) RuntimeEnvironment.getApplication();
        assertNotNull(app.getSoundManager());
        // Starting the application has already set up its sound manager, crash reporting and an
        // Arabic default locale before any screen opens.
        assertTrue(ACRA.isInitialised());
        assertEquals("ar", Locale.getDefault().getLanguage());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginScreen.class.getName(), launch.getComponent().getClassName());
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, launch).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.email));
        assertNotNull((EditText) login.findViewById(R.id.password));
        // With nothing typed yet, the login button is disabled.
        assertFalse(((Button) login.findViewById(R.id.login)).isEnabled());
    }

    @Test
    public void pushMessagesAreReceivedAndDiscarded() {
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
        Bundle message = new Bundle();
        message.putString("message", "hello");
        service.onMessageReceived("sender", message);
        // Neither queue gets an entry, so the message leads to no screen and no further work.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    @Config(shadows = WorkKeepingJobScheduler.class)
    public void crashReportsReachTheServer() throws Exception {
        // ACRA's clean-up at the first start of a version ends first, as it does on a device
        TestHost.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(TestHost.app())
                .getInt("acra.lastVersionNr", 0) == BuildConfig.VERSION_CODE);
        // A silent exception is reported without failing the test. The report is sent through a
        // job that Robolectric queues but never runs.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("gate crashed in test"));

        // Robolectric runs no JobScheduler job: run the scheduled sender's work as the system would
        TestHost.waitFor(() -> !WorkKeepingJobScheduler.work.isEmpty());
        SenderService sender = Robolectric.setupService(SenderService.class);
        // onHandleWork is protected in JobIntentService. Reflection calls it with the captured
        // work's intent, doing what the system job would.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(sender, WorkKeepingJobScheduler.work.get(0).getIntent());

        // The server keeps each request it receives as a map of fields. The report's text carries
        // the exception's message.
        assertEquals("crash report", host.server.records.get(0).get("kind"));
        assertTrue(host.server.records.get(0).get("report").contains("gate crashed in test"));
    }

    /** Robolectric's job scheduler, keeping the work that JobIntentService enqueues. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and shared by every shadow instance, so the test can read it without reaching a
         * shadow.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The item is kept before the call is passed on, so the base shadow still schedules
            // the job as usual.
            work.add(item);
            return super.enqueue(job, item);
        }
    }
}
