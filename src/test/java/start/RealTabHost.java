package start;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host support (robolectric.properties names these shadows, so tests and ./start get them).
 * Robolectric's stock shadows of TabActivity, TabHost and TabSpec hand a TabActivity a new TabHost
 * outside its layout and start no tab activity. These implement nothing, so the framework's own
 * TabActivity, TabHost and LocalActivityManager run, as on a device; the tabs' activities start
 * through ActivityThread, whose SDK-sandbox check needs a system context the host lacks: no
 * activity of this app is a sandbox activity.
 */
public final class RealTabHost {

    private RealTabHost() {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivityShadow extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandboxShadow {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
