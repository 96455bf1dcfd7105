/*
 * Base for full-screen ad activities that hides the status bar with window flags below API 16 or
 * with system UI flags from API 16 on, and on old devices remembers whether to bring it back.
 */
package com.velneza.sdk.view;

import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BaseAdActivity extends FragmentActivity {
    private Boolean statusBarVisible;

    @SuppressWarnings("deprecation")
    protected void hideStatusBar() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            /* Hide status bar if not hidden (API Below 16 , 4.1) */
            int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // Read before the flag is added, so true means the bar was showing and
            // restoreStatusBar should undo the change.
            statusBarVisible = ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
            // requestWindowFeature must come before content is set, so on these devices
            // hideStatusBar has to run before setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().addFlags(flags);
        }
        else {
            /* Hide status bar (API 16+, 4.1 JellyBean+) */
            int uiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
            // Sticky immersive mode lets a swipe show the bar briefly before it hides again.
            uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            this.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
        }
    }
    /** Restore status bar on older devices */
    @SuppressWarnings("deprecation")
    protected void restoreStatusBar() {
        /* restore status bar if it was hidden (API Below 16 , 4.1) */
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) && statusBarVisible) {
            int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            flags |= WindowManager.LayoutParams.FLAG_DITHER;
            this.getWindow().clearFlags(flags);
        }
    }
}
