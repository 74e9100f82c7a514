// Stand-in for the StartApp ad: no ad server is reached, so nothing loads or shows.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public void loadAd() {
    }

    public void onBackPressed() {
    }
}
