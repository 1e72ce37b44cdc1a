/*
 * Reads the host app's publishable key from the meta-data in its manifest; HTCustomRequest puts
 * this key in the Authorization header.
 */
package io.dranetec.lib.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class DraneTec {

    private static final String PUBLISHABLE_KEY_META_DATA = "io.dranetec.lib.PublishableKey";

    /**
     * The host app's key from its manifest meta-data, or null when it has none.
     */
    public static String getPublishableKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest has no meta-data at all. getString gives null
            // when the key is absent.
            return info.metaData == null ? null : info.metaData.getString(PUBLISHABLE_KEY_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the result is the same as having no key.
            return null;
        }
    }
}
