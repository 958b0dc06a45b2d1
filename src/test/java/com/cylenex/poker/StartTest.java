/*
 * Starts MainActivity once and checks its setup: the WebView loads the bundled app from the local
 * origin, the content view is black, media may play without a user gesture, window insets become
 * padding, and each of the three plugins answers a call.
 */
package com.cylenex.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WebPage.Scripts.class, WebPage.NoServiceWorkers.class })
public class StartTest {
    @Test
    public void startsTheBundledAppAndEachPluginAnswers() throws Exception {
        MainActivity activity = WebPage.start();
        assertEquals("https://localhost", activity.getBridge().getWebView().getUrl());
        View root = activity.findViewById(android.R.id.content);
        assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
        assertFalse(activity.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
        // The bottom padding follows the taller of the navigation bar and the keyboard.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        // Top is the bars' top inset, 24; bottom is the larger of 48 for the bars and 300 for the
        // keyboard, so 300.
        assertEquals(24, root.getPaddingTop());
        assertEquals(300, root.getPaddingBottom());
        // One call per plugin that needs no prompt or network shows that all three are registered
        // with the bridge.
        assertTrue(WebPage.answer(activity, WebPage.call(activity, "DenBiometrics", "getStatus", "{}")).getBoolean("success"));
        assertTrue(WebPage.answer(activity, WebPage.call(activity, "DenShare", "getVersion", "{}")).getBoolean("success"));
        assertTrue(WebPage.answer(activity, WebPage.call(activity, "DenUpdates", "cancel", "{}")).getBoolean("success"));
    }
}
