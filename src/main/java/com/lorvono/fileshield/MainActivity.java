package com.lorvono.fileshield;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's main screen. The cancellation screens set its subscription flags before they open it;
 * a setter applies its value only when the caller passes this screen's key.
 */
public class MainActivity extends AppCompatActivity {
    private static final String KEY = "gmkwlgnm fvkkfe";
    public static boolean needsSubscription;
    public static boolean subscriptionPending;
    public static boolean unlocked;

    /**
     * Any key other than KEY, including null, leaves the flag as it was; KEY.equals(null) is
     * false, so a null key never throws.
     */
    public static void setNeedsSubscription(String key, boolean value) {
        if (KEY.equals(key)) {
            needsSubscription = value;
        }
    }

    public static void setSubscriptionPending(String key, boolean value) {
        if (KEY.equals(key)) {
            subscriptionPending = value;
        }
    }

    public static void setUnlocked(String key, boolean value) {
        if (KEY.equals(key)) {
            unlocked = value;
        }
    }
}
