/*
 * Drives MainActivity's app lock and DenBiometrics plugin under Robolectric, answering each
 * biometric prompt through the BiometricPrompt shadow. Tests start the activity through WebPage
 * and read the lock from three signals that must agree. Queued main-looper work runs only on
 * idle(), so every prompt result or click is followed by idle() before the screen is checked.
 */
package com.cylenex.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WebPage.Scripts.class, WebPage.NoServiceWorkers.class })
public class BiometricsTest {
    // FirebaseAuth keeps one instance and one user for the whole process, so a user signed in here
    // would otherwise carry into the next test.
    @After
    public void signOut() { FirebaseAuth.getInstance().signOut(); }

    private static MainActivity startLocked() {
        // The flag is committed before the activity is built, so MainActivity finds biometrics on
        // and starts locked; commit() finishes the write before returning, unlike apply().
        RuntimeEnvironment.getApplication().getSharedPreferences("den-security", 0).edit().putBoolean("biometrics", true).commit();
        MainActivity activity = WebPage.start();
        // Lets the prompt opened on resume appear, so the test has a current session to answer.
        idle();
        return activity;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The lock screen: title, message, Unlock and "Use Google instead", or null when not shown. */
    private static ViewGroup lock(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only a LinearLayout as the content frame's last child counts as the lock; an empty frame
        // gives getChildAt(-1), which is null, so that also means no lock.
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof LinearLayout ? (ViewGroup) last : null;
    }

    private static boolean locked(MainActivity activity) {
        // The window flag, the hidden WebView and the lock view must agree, so any half-applied
        // lock or unlock fails here rather than passing unseen.
        boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        boolean hidden = activity.getBridge().getWebView().getVisibility() == View.INVISIBLE;
        assertEquals(secure, hidden);
        assertEquals(secure, lock(activity) != null);
        return secure;
    }

    private static JSONObject call(MainActivity activity, String method) throws Exception {
        return WebPage.answer(activity, WebPage.call(activity, "DenBiometrics", method, "{}"));
    }

    @Test
    public void appLockPromptsUnlocksAndLocksAgain() throws Exception {
        MainActivity activity = startLocked();
        assertTrue(locked(activity));
        // The prompt opened on resume is dismissed; Unlock prompts again and shows the error.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts.");
        idle();
        assertTrue(locked(activity));
        // Child 2 is Unlock; its prompt opens only once idle() runs.
        lock(activity).getChildAt(2).performClick();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Try again later.");
        idle();
        assertEquals("Try again later.", ((TextView) lock(activity).getChildAt(1)).getText().toString());
        lock(activity).getChildAt(2).performClick();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(locked(activity));
        assertEquals(View.VISIBLE, activity.getBridge().getWebView().getVisibility());

        // No idle() comes before the check, so the lock is already up by the time pause() returns.
        WebPage.controller.pause();
        assertTrue(locked(activity));
        // Back while locked moves the task to the back instead of reaching the page.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        WebPage.controller.resume();
        idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(locked(activity));
    }

    @Test
    public void useGoogleInsteadSignsOutClearsThePageAndTurnsBiometricsOff() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        MainActivity activity = startLocked();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // Ignored while the prompt is open.
        lock(activity).getChildAt(3).performClick();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts.");
        idle();
        // With the prompt dismissed, child 3, Use Google instead, signs out at once and asks the
        // page to remove its stored player.
        lock(activity).getChildAt(3).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(webView.getLastEvaluatedJavascript().contains("localStorage.removeItem('den-player')"));
        assertTrue(locked(activity));
        // The lock stays until the WebView's answer to that script is played; then it comes down
        // with biometrics off.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(locked(activity));
        assertFalse(activity.biometricsEnabled());
    }

    @Test
    public void enableNeedsAUserAndASuccessfulPrompt() throws Exception {
        MainActivity activity = WebPage.start();
        assertEquals("Sign in with Google first.", WebPage.error(call(activity, "enable")));
        FirebaseAuth.getInstance().signInAnonymously();
        // Left unanswered, so the second enable finds the prompt still open and is rejected at
        // once.
        String first = WebPage.call(activity, "DenBiometrics", "enable", "{}");
        assertEquals("Authentication is already open.", WebPage.error(call(activity, "enable")));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts.");
        // The prompt's own error text becomes the first call's rejection.
        assertEquals("Too many attempts.", WebPage.error(WebPage.answer(activity, first)));
        assertFalse(activity.biometricsEnabled());
        String second = WebPage.call(activity, "DenBiometrics", "enable", "{}");
        // Runs the plugin thread and main looper so the prompt is open before the shadow answers
        // it.
        WebPage.settle(activity);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(WebPage.answer(activity, second).getBoolean("success"));
        assertTrue(call(activity, "getStatus").getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void disablePromptsAndResetDoesNot() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        MainActivity activity = WebPage.start();
        // Turns biometrics on without a prompt, giving disable something to turn off.
        activity.setBiometricsEnabled(true);
        String disable = WebPage.call(activity, "DenBiometrics", "disable", "{}");
        WebPage.settle(activity);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(WebPage.answer(activity, disable).getBoolean("success"));
        assertFalse(activity.biometricsEnabled());
        activity.setBiometricsEnabled(true);
        // Unlike disable, reset answers at once with no prompt to play.
        assertTrue(call(activity, "reset").getBoolean("success"));
        assertFalse(activity.biometricsEnabled());
    }

    @Test
    public void getStatusTellsAvailableAndEnabledAndNothingPromptsWithNoBiometric() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        MainActivity activity = WebPage.start();
        JSONObject status = call(activity, "getStatus").getJSONObject("data");
        // Robolectric's biometric manager reports a biometric available until told otherwise.
        assertTrue(status.getBoolean("available"));
        assertFalse(status.getBoolean("enabled"));
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // After the shadow is set to refuse authentication, status says unavailable and enable
        // fails with setup advice.
        assertFalse(call(activity, "getStatus").getJSONObject("data").getBoolean("available"));
        assertEquals("Set up a supported biometric in your phone settings, or use Google instead.", WebPage.error(call(activity, "enable")));
    }
}
