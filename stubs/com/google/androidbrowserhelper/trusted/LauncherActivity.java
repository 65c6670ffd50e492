/*
 * Stand-in for the browser helper library's LauncherActivity, which no registry reached here
 * serves. It opens the address it is started with, else the default one that the manifest gives
 * under DEFAULT_URL, in a browser with ACTION_VIEW, and finishes.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {

    private static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri address = getIntent().getData();
        if (address == null) {
            try {
                Bundle metaData = getPackageManager()
                        .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
                address = Uri.parse(metaData.getString(DEFAULT_URL));
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // The library's LauncherActivity opens the address in a Trusted Web Activity session; this
        // stub only fires a plain browser intent.
        startActivity(new Intent(Intent.ACTION_VIEW, address)
                .addCategory(Intent.CATEGORY_BROWSABLE));
        finish();
    }
}
