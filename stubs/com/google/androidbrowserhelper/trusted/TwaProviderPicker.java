/*
 * Stand-in for the browser helper library's TwaProviderPicker, which no registry reached here
 * serves. It picks the first browser that handles https addresses.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public final class TwaProviderPicker {

    private TwaProviderPicker() {
    }

    /** The browser chosen, or null in provider when none is installed. */
    public static final class Action {
        public final String provider;

        Action(String provider) {
            this.provider = provider;
        }
    }

    public static Action pickProvider(PackageManager pm) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> browsers = pm.queryIntentActivities(browse, PackageManager.MATCH_ALL);
        // The library ranks browsers by Trusted Web Activity and Custom Tabs support and also
        // returns a launch mode; this stub takes the first match.
        return new Action(browsers.isEmpty() ? null : browsers.get(0).activityInfo.packageName);
    }
}
