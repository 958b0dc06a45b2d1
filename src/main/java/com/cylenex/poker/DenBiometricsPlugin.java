/*
 * Exposes biometric unlock settings to the JavaScript side and hands all real work to
 * MainActivity. getStatus reports whether biometrics are available and whether the stored flag is
 * on. enable and disable change the flag only after a successful prompt, and enable also needs a
 * signed-in Firebase user. reset clears the flag with no prompt.
 */
package com.cylenex.poker;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.auth.FirebaseAuth;

@CapacitorPlugin(name = "DenBiometrics")
public class DenBiometricsPlugin extends Plugin {
    /**
     * The cast assumes the host activity is MainActivity; any other activity would throw
     * ClassCastException here.
     */
    private MainActivity activity() {
        return (MainActivity) getActivity();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", activity().biometricsAvailable());
        ret.put("enabled", activity().biometricsEnabled());
        call.resolve(ret);
    }

    @PluginMethod
    public void enable(PluginCall call) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            call.reject("Sign in with Google first.");
            return;
        }
        // The flag is written only in the prompt's success callback; a failure message goes
        // straight to reject.
        activity().runOnUiThread(() -> activity().prompt(
            () -> {
                activity().setBiometricsEnabled(true);
                call.resolve();
            },
            message -> call.reject(message)
        ));
    }

    @PluginMethod
    public void disable(PluginCall call) {
        activity().runOnUiThread(() -> activity().prompt(
            () -> {
                activity().setBiometricsEnabled(false);
                call.resolve();
            },
            message -> call.reject(message)
        ));
    }

    @PluginMethod
    public void reset(PluginCall call) {
        // Clears the flag without asking for a prompt first.
        activity().runOnUiThread(() -> {
            activity().setBiometricsEnabled(false);
            call.resolve();
        });
    }
}
