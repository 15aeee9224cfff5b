package com.nordabex.wordgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersThePluginAndLoadsTheLocalApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks the launch posted to the main thread, so the web view has its URL before
        // it is read.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getBridge().getPlugin("NordabexRadio"));
        assertEquals("http://localhost", activity.getBridge().getWebView().getUrl());

        // A later launch compares the app's version with the one the first launch stored.
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }
}
