/*
 * Hosts the Capacitor bridge. It lays the WebView out edge to edge with padding for system bars,
 * cutouts and the keyboard, and can hide the WebView behind a biometric lock when "den-security"
 * enables it. showLock() hides the WebView, adds FLAG_SECURE and builds an overlay. onResume()
 * opens the prompt, onPause() relocks, and unlock()/hideLock() restore the view. The prompting
 * flag stops the pause and resume caused by the biometric dialog from relocking or prompting
 * again.
 */
package com.cylenex.poker;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.window.SplashScreenView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private android.widget.LinearLayout lockScreen; private boolean unlocked = false;
    private boolean prompting = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate() creates the bridge, so the base path it writes is in place
        // when the bridge loads; plugins must also be registered before that call.
        DenUpdatesPlugin.prepare(this);
        registerPlugin(DenUpdatesPlugin.class);
        registerPlugin(DenBiometricsPlugin.class);
        registerPlugin(DenSharePlugin.class);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the splash view is removed at once, with no exit animation.
            getSplashScreen().setOnExitAnimationListener(SplashScreenView::remove);
        }
        // Keep Android and the WebView on the same opaque safe-area plane.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View root = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom edge takes the larger of nav bar and keyboard: nav 48 and keyboard 800
            // gives 800, keeping content above the keyboard.
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, Math.max(systemBars.bottom, keyboard.bottom));
            // Consuming the insets stops child views from padding for them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        root.setBackgroundColor(Color.BLACK);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), root);
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
        ViewCompat.requestApplyInsets(root);
        bridge.getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Only the overlay is shown here; onResume() opens the prompt.
        if (biometricsEnabled()) showLock();
    }

    public boolean biometricsEnabled() { return getSharedPreferences("den-security", MODE_PRIVATE).getBoolean("biometrics", false); }
    public boolean biometricsAvailable() { return BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS; }
    /**
     * Changing the setting also counts as unlocked and removes the overlay.
     */
    public void setBiometricsEnabled(boolean enabled) { getSharedPreferences("den-security", MODE_PRIVATE).edit().putBoolean("biometrics", enabled).apply(); unlocked = true; hideLock(); }
    @Override public void onResume() {
        super.onResume();
        if (biometricsEnabled() && !unlocked && !prompting) {
            showLock();
            // Posting defers the prompt until after the current frame; failures are ignored here
            // because the overlay's Unlock button can retry.
            getWindow().getDecorView().post(() -> prompt(this::unlock, msg -> {}));
        }
    }
    /**
     * Relocks before pausing, so FLAG_SECURE and the hidden WebView apply while the app is in the
     * background; skipped while the dialog itself causes the pause.
     */
    @Override public void onPause() { if (biometricsEnabled() && !prompting) { unlocked = false; showLock(); } super.onPause(); }
    /**
     * While locked, Back moves the task to the background instead of reaching the WebView.
     */
    @Override public void onBackPressed() { if (lockScreen != null) moveTaskToBack(true); else super.onBackPressed(); }
    private void unlock() { unlocked = true; hideLock(); }
    private void hideLock() { if (lockScreen != null) { ((android.view.ViewGroup)lockScreen.getParent()).removeView(lockScreen); lockScreen = null; } getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); if (bridge != null) bridge.getWebView().setVisibility(View.VISIBLE); }
    private void showLock() {
        // The flag and visibility are reapplied on every call, but the overlay is built only once.
        if (bridge == null) return; getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); bridge.getWebView().setVisibility(View.INVISIBLE); if (lockScreen != null) return;
        lockScreen = new android.widget.LinearLayout(this); lockScreen.setOrientation(android.widget.LinearLayout.VERTICAL); lockScreen.setGravity(android.view.Gravity.CENTER); lockScreen.setPadding(48, 48, 48, 48); lockScreen.setBackgroundColor(Color.rgb(9, 10, 7));
        android.widget.TextView title = new android.widget.TextView(this); title.setText("Unlock The Den"); title.setTextSize(26); title.setTextColor(Color.rgb(223, 193, 138)); title.setGravity(android.view.Gravity.CENTER); lockScreen.addView(title);
        android.widget.TextView msg = new android.widget.TextView(this); msg.setText("Use your fingerprint or supported face unlock."); msg.setTextSize(16); msg.setTextColor(Color.WHITE); msg.setGravity(android.view.Gravity.CENTER); msg.setPadding(0, 24, 0, 32); lockScreen.addView(msg);
        android.widget.Button unlockButton = new android.widget.Button(this); unlockButton.setText("Unlock"); unlockButton.setOnClickListener(v -> prompt(this::unlock, text -> msg.setText(text))); lockScreen.addView(unlockButton);
        android.widget.Button googleButton = new android.widget.Button(this); googleButton.setText("Use Google instead"); googleButton.setOnClickListener(v -> {
            // Signs out of Firebase and clears stored web state, then reloads the origin; once the
            // script returns, biometrics are turned off, which also unlocks.
            if (prompting) return; com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
            bridge.getWebView().evaluateJavascript("document.body.replaceChildren();localStorage.removeItem('den-player');localStorage.removeItem('den-room');sessionStorage.clear();location.replace(location.origin);", value -> setBiometricsEnabled(false));
        });
        lockScreen.addView(googleButton); addContentView(lockScreen, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
    }
    public void prompt(Runnable success, java.util.function.Consumer<String> failure) {
        if (prompting) { failure.accept("Authentication is already open."); return; }
        if (!biometricsAvailable()) { failure.accept("Set up a supported biometric in your phone settings, or use Google instead."); return; }
        prompting = true;
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { prompting = false; success.run(); }
            @Override public void onAuthenticationError(int code, CharSequence text) { prompting = false; failure.accept(text.toString()); }
            // A rejected biometric leaves the prompt open for retry; only errors, including
            // cancel, reach the failure callback.
            @Override public void onAuthenticationFailed() {}
        });
        // BIOMETRIC_WEAK without device credential requires a negative button.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder().setTitle("Unlock The Den").setSubtitle("Confirm with your fingerprint or supported face unlock").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK).setNegativeButtonText("Cancel").build());
    }
}
