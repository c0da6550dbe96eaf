package net.belvano.subhashbhardwaj;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * Robolectric runs this in place of App (its Test prefix): the same app, with the package signed
 * as an installed app always is (Robolectric's package has no signature).
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature("3082")};
    }
}
