/*
 * Sets up ACRA crash reporting for the app object when a report address is available. It builds a
 * configuration with JSON reports, a toast, a ten-minute limiter and an HTTP POST sender,
 * initialises ACRA, then attaches BoofCV version labels as custom data. loadAcraAddress supplies
 * the address, and when it returns null ACRA is not initialised at all.
 */
package com.garnolio.icommunityqrcode.boofCVScanner;

import android.content.Context;
import android.os.Build;

import com.garnolio.icommunityqrcode.BuildConfig;
import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.LimiterConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class BoofCvConfig
{
    public static void boofCvConfig(iCommunityGate icomGate)
    {
        String acraUri = loadAcraAddress(icomGate);
        if (acraUri == null)
        {
            return;
        }

        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(icomGate);

        // BuildConfig supplies the build fields included in each report.
        builder.setBuildConfigClass(BuildConfig.class).setReportFormat(StringFormat.JSON);

        // Same as @AcraToast
        builder.getPluginConfigurationBuilder(ToastConfigurationBuilder.class).setResText(R.string.acra_toast).setEnabled(true);

        // Same as @AcraLimiter
        builder.getPluginConfigurationBuilder(LimiterConfigurationBuilder.class).setPeriod(10L).setPeriodUnit(TimeUnit.MINUTES).setEnabled(true);

        // Configure http client
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setUri(acraUri).setHttpMethod(HttpSender.Method.POST).setEnabled(true);

        // Custom data is added only after init, because it goes through the error reporter that
        // init sets up.
        ACRA.init(icomGate, builder);

        ACRA.getErrorReporter().putCustomData("BOOFCV-VERSION", "0.31");
        ACRA.getErrorReporter().putCustomData("BOOFCV-GIT-SHA", "f363295e332b17ef5881b53a23716ebc1696e129");
        ACRA.getErrorReporter().putCustomData("BOOFCV-GIT-DATE", "2018-10-17T03:28:13Z");
    }

    /**
     * Pulls the URL needed to send crash reports via ACRA from a file called acra.txt stored in assets.
     *
     * Returns null below API 22, on non-release builds, or when the file can't be read.
     */
    private static String loadAcraAddress(Context context)
    {
        String acraUri = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            return null;
        }

        if (!BuildConfig.BUILD_TYPE.equals("release"))
        {
            return null;
        }
        try
        {
            InputStream is = context.getAssets().open("acra.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // Only the first line is used; an empty file gives null here, which also leaves ACRA
            // uninitialised.
            acraUri = reader.readLine();
            reader.close();
        }
        catch (RuntimeException ignored)
        {

        }
        catch (IOException ignored)
        {

        }

        return acraUri;
    }
}
