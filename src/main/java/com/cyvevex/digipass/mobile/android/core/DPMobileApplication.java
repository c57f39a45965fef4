package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

import app.ui.prompt.AndroidPinManager;
import app.ui.prompt.BlockingPromptManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The application: sets up the app's platform parts before the first screen (static properties,
 * storage, flow manager, customization manager, PIN prompts) and gives the view helpers the current
 * activity, the assets and the screen density.
 */
public class DPMobileApplication extends Application
{
    /**
     * Name of the static properties file in the assets.
     */
    private static final String STATIC_PROPERTIES = "static.properties";

    /**
     * Folder of the app's stored data, under the app's files folder.
     */
    private static final String REGISTRY_FOLDER = "registry";

    /**
     * These are set at start-up and read from any thread for the life of the process.
     */
    private static DPMobileApplication application;

    private static Activity currentActivity;

    private static Display display;

    @Override
    public void onCreate()
    {
        super.onCreate();
        application = this;
        // The properties are loaded first: the managers built below take their error texts from
        // them.
        try (InputStream in = getAssets().open(STATIC_PROPERTIES))
        {
            AbstractStaticProperties.load(in);
        }
        catch (IOException e)
        {
            // Without the properties file the app stops at launch instead of running with missing
            // texts.
            throw new IllegalStateException("Unable to read the asset " + STATIC_PROPERTIES, e);
        }
        // Storage is set before anything calls AppContext.getInstance, so the first use reads the
        // saved registry. The registry file is filesDir/registry.
        AppContext.storage = new AppContext.Storage(new File(getFilesDir(), REGISTRY_FOLDER));
        // The constructors register themselves as the shared instances, so the new objects need no
        // variable.
        new AndroidFlowManager();
        new AssetCustomizationManager();
        BlockingPromptManager.install();
        AndroidPinManager.install();
        AndroidGeolocationManager.install();
    }

    /**
     * The activity that shows the screens (the last one set).
     */
    public static Activity getCurrentActivity()
    {
        // This is null until the first setActivity.
        return currentActivity;
    }

    public static void setActivity(Activity activity)
    {
        currentActivity = activity;
    }

    /**
     * The application context, for the platform services.
     */
    public static Context getContext()
    {
        return application;
    }

    /**
     * The application's assets.
     */
    public static AssetManager getAssetManager()
    {
        return application.getAssets();
    }

    /**
     * Sets the display whose density the view helpers use.
     */
    public static void setDisplay(Display newDisplay)
    {
        // getDensityDpi needs this to be called first.
        display = newDisplay;
    }

    /**
     * The density of the display set (one of the <code>DisplayMetrics.DENSITY_*</code> values on
     * most devices).
     */
    @SuppressWarnings("deprecation")
    public static int getDensityDpi()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // For example, 480 (DENSITY_XXHIGH) on an xxhdpi screen.
        return metrics.densityDpi;
    }
}
