/*
 * Checks the DenShare plugin through calls posted by WebPage: microphone permission state and
 * requests, launch and later deep links, the app version, download links and the share sheet.
 * Robolectric's activity shadow records permission requests and started activities instead of
 * showing them. Tests therefore play the user's choice in the permission dialog and read back the
 * intents that would have opened other apps.
 */
package com.cylenex.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WebPage.Scripts.class, WebPage.NoServiceWorkers.class })
public class ShareTest {
    private static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        // Waits for the answer, so use it only for calls that need no dialog in between.
        return WebPage.answer(activity, WebPage.call(activity, "DenShare", method, options));
    }

    private static String state(JSONObject answer) throws Exception { return answer.getJSONObject("data").getString("state"); }

    /** Asks for the microphone and plays the user's answer in the permission dialog. */
    private static JSONObject request(MainActivity activity, boolean grant) throws Exception {
        // Posted without waiting, since the answer comes only after the dialog; settle() lets the
        // plugin ask first.
        String id = WebPage.call(activity, "DenShare", "requestMicrophone", "{}");
        WebPage.settle(activity);
        // Its requestCode is what ties the result back to the waiting call.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // Granting also sets the app's permission in Robolectric, so later checks, such as the
        // repeat request below, find it granted.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // One result for the one permission asked, delivered as Android would after the dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { result });
        return WebPage.answer(activity, id);
    }

    @Test
    public void microphoneIsAskedForAndItsStateTold() throws Exception {
        MainActivity activity = WebPage.start();
        assertEquals("prompt", state(call(activity, "microphoneStatus", "{}")));
        assertEquals("granted", state(request(activity, true)));
        // Once granted, a request is answered at once with no dialog.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals("granted", state(call(activity, "requestMicrophone", "{}")));
        // The same recorded request object shows no new dialog was asked for.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aDeniedRequestIsTold() throws Exception {
        MainActivity activity = WebPage.start();
        assertEquals("denied", state(request(activity, false)));
        // The denial is remembered: status now says denied, not prompt.
        assertEquals("denied", state(call(activity, "microphoneStatus", "{}")));
    }

    @Test
    public void launchLinksAreToldAndLaterOnesKeptForAListener() throws Exception {
        MainActivity activity = WebPage.start(new Intent(Intent.ACTION_VIEW, Uri.parse("com.cylenex.poker://table/7")));
        assertEquals("com.cylenex.poker://table/7", call(activity, "getLaunchUrl", "{}").getJSONObject("data").getString("url"));
        // This link arrives before any listener exists and is held rather than dropped.
        WebPage.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.cylenex.poker://table/8")));
        // One listener callbackId receives every appUrlOpen event: first the held ones in order,
        // the launch link among them, then each new link as it comes.
        String listener = WebPage.call(activity, "DenShare", "addListener", "{\"eventName\":\"appUrlOpen\"}");
        assertEquals("com.cylenex.poker://table/7", WebPage.answer(activity, listener).getJSONObject("data").getString("url"));
        assertEquals("com.cylenex.poker://table/8", WebPage.answer(activity, listener).getJSONObject("data").getString("url"));
        WebPage.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.cylenex.poker://table/9")));
        assertEquals("com.cylenex.poker://table/9", WebPage.answer(activity, listener).getJSONObject("data").getString("url"));
    }

    @Test
    public void withNoLaunchLinkThereIsNoUrl() throws Exception {
        // No url key at all when the app starts from ACTION_MAIN.
        assertFalse(call(WebPage.start(), "getLaunchUrl", "{}").getJSONObject("data").has("url"));
    }

    @Test
    public void getVersionTellsTheAppsVersion() throws Exception {
        JSONObject version = call(WebPage.start(), "getVersion", "{}").getJSONObject("data");
        assertEquals("1.0", version.getString("version"));
        assertEquals(1, version.getInt("versionCode"));
    }

    @Test
    public void openDownloadOpensOnlyTheAppsDownloadLocations() throws Exception {
        MainActivity activity = WebPage.start();
        String url = "https://mirror-host.example/downloads/den.apk";
        call(activity, "openDownload", "{\"url\":\"" + url + "\"}");
        // The download opens through an ACTION_VIEW intent carrying the URL unchanged.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        // Both refused: an https URL under /other/ and an http one under /downloads/; a call with
        // no url is refused too.
        for (String other : new String[] { "https://app-host.example/other/den.apk", "http://app-host.example/downloads/den.apk" }) {
            assertEquals("Invalid app download.", WebPage.error(call(activity, "openDownload", "{\"url\":\"" + other + "\"}")));
        }
        assertEquals("Invalid app download.", WebPage.error(call(activity, "openDownload", "{}")));
        // None of the refused calls started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOpensTheShareSheet() throws Exception {
        MainActivity activity = WebPage.start();
        call(activity, "share", "{\"title\":\"Join me\",\"text\":\"Table 7 is open\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent; the title goes to both the chooser title and the
        // subject.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join me", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Table 7 is open", send.getStringExtra(Intent.EXTRA_TEXT));
        call(activity, "share", "{\"text\":\"Table 8\"}");
        // With no title the chooser falls back to Invite friends.
        assertEquals("Invite friends", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TITLE));
        // Empty text is refused before any chooser starts.
        assertEquals("Nothing to share", WebPage.error(call(activity, "share", "{\"text\":\"\"}")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
