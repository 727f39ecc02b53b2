package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.app.Service;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.util.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What `./start` runs (it is no test: its name is outside surefire's default includes, so only
 * `-Dtest=StartRun` runs it). Under Robolectric with the app's own Application, it starts the
 * launcher Activity (or -Dstart.activity) as Android does, idles the main looper and the
 * AsyncTasks, prints the screen (view texts and id names, dialogs, toasts, the next Activity
 * started) with a PNG in target/screens/, then starts that next Activity and does the same, up to
 * -Dstart.screens screens. Before the Application is created it writes -Dstart.prefs (and
 * -Dstart.server) into the app's SharedPreferences; before the first Activity it runs -Dstart.sql
 * on the app's databases: the state the app stores itself once past a gate; -Dstart.grant grants
 * runtime permissions first, as the user does on the device; -Dstart.input types and taps on the
 * screens it names, as the user does. README "Start".
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = StartRun.Geocoding.class)
public class StartRun {

    /** The device's geocoder (Robolectric's knows no place): a fix's address is its coordinates. */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class Geocoding {
        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int max) {
            android.location.Address address = new android.location.Address(java.util.Locale.getDefault());
            address.setAddressLine(0, String.format(java.util.Locale.ENGLISH, "%.5f, %.5f", latitude, longitude));
            address.setFeatureName(address.getAddressLine(0));
            return java.util.Collections.singletonList(address);
        }
    }

    /** The app's package: its data dir is where Robolectric puts it, <temp dir>/<package>-dataDir. */
    private static final String PACKAGE = corp.msc.pro.R.class.getPackage().getName();
    /** Default SharedPreferences key for the server base URL (-Dstart.server). */
    private static final String SERVER_KEY = "server_base_url";
    private static final long STEP_MS = 100;

    private final int maxScreens = Integer.getInteger("start.screens", 5);
    private final long idleMs = Long.getLong("start.idle", 10_000);
    private final long waitMs = Long.getLong("start.wait", 10_000);
    private final File screens = new File(System.getProperty("basedir", "."), "target/screens");

    /** Every AsyncTask runs here, one at a time (AsyncTask.execute's default), on a real thread. */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final AtomicInteger running = new AtomicInteger();
    /** The threads there were before the app: the app's own threads (OkHttp, coroutines, Volley, plain) are the others. */
    private final java.util.Set<Thread> hostThreads = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
    private int toastsSeen;
    private int dialogsSeen;
    /** What the notification shade showed at the last look ("title: text"); one posted again as it was is not new. */
    private java.util.Set<String> notificationsSeen = new java.util.HashSet<>();
    /** Snackbars already printed (by identity). */
    private final java.util.Set<View> snackbarsSeen = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    /** The services the app started, running as Android keeps them, by class. */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    /** -Dstart.location: the device's fix, handed to the location manager at every step; the n-th fix from the n-th screen on. */
    private Location location;
    private List<Location> fixes;

    /** A screen of the back stack: its controller, the intent that started it and the Activity that started it. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity caller;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
        }
    }
    /** The jobs and alarms already printed. */
    private final java.util.Set<String> scheduledSeen = new java.util.HashSet<>();

    @Test
    public void run() throws Exception {
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());   // the device's clock: now, for Android's classes as for the app
        Map<String, Map<String, Object>> prefs = prefs(option("start.prefs"));
        String server = System.getProperty("start.server", "");
        if (!server.isEmpty()) {
            prefs.computeIfAbsent(PACKAGE + "_preferences", f -> new LinkedHashMap<>()).put(SERVER_KEY, server);
        }
        File dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists(PACKAGE + "-dataDir").toFile();
        File device = new File(System.getProperty("start.device", ""));
        if (device.getPath().length() > 0 && device.isDirectory()) {   // the same device as a run before
            copy(device.toPath(), dataDir.toPath());
            System.out.println("start: device storage restored from " + device);
        }
        writePrefs(new File(dataDir, "shared_prefs"), prefs);
        String qualifiers = System.getProperty("start.qualifiers", "w360dp-h640dp-xhdpi");
        RuntimeEnvironment.setQualifiers(qualifiers);

        ShadowPausedAsyncTask.overrideExecutor(command -> {
            running.incrementAndGet();
            background.execute(() -> {
                try {
                    command.run();
                } catch (Throwable t) {
                    System.out.println("  background error: " + t);
                } finally {
                    running.decrementAndGet();
                }
            });
        });

        dalvik.system.CloseGuard.setReporter((message, allocationSite) -> { });   // the leak reports of logcat stay out of the screens
        Application app = RuntimeEnvironment.getApplication();   // the app's Application: onCreate runs here
        System.out.println("start: application " + app.getClass().getName());
        providers(app);
        if (!prefs.isEmpty() && !dataDir.equals(app.getDataDir())) {
            System.out.println("start: warning: prefs went to " + dataDir + ", the app's data dir is " + app.getDataDir());
        }
        grant(app, System.getProperty("start.grant", ""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // a phone's storage: mounted, 1 GB free
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 18, 1 << 18);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));   // its battery: 80 %, not charging
        runSql(app, option("start.sql"));
        idle(null);

        fixes = location(app, System.getProperty("start.location", ""));
        Map<String, java.util.Deque<String>> inputs = inputs(option("start.input"));
        List<String> results = entries(option("start.result"));
        for (String spec : results) {   // an app that handles the action is there, so the caller finds one
            String match = spec.substring(0, spec.indexOf('=')).trim();
            android.content.ComponentName answers = new android.content.ComponentName("start.result", match);
            android.content.IntentFilter filter = new android.content.IntentFilter(match);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(answers);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(answers, filter);
        }
        Intent intent = firstIntent(app);
        screens.mkdirs();
        for (File old : screens.listFiles((d, n) -> n.endsWith(".png"))) {
            old.delete();
        }
        java.util.Deque<Screen> stack = new java.util.ArrayDeque<>();
        for (int n = 1; n <= maxScreens; n++) {
            Screen top = stack.peek();
            String step;
            try {
                if (intent != null && top != null && answer(top.controller.get(), intent, results)) {
                    step = " (answered " + describe(intent) + ")";
                } else if (intent != null && activityClass(intent) != null) {
                    top = open(stack, intent);
                    step = "";
                } else if (intent != null && top == null) {
                    throw new IllegalStateException("cannot start " + intent);
                } else if (intent == null && top != null && top.controller.get().isFinishing()) {
                    step = " (back from " + top.controller.get().getClass().getSimpleName() + ", " + result(top.controller.get()) + ")";
                    top = back(stack);
                    if (top == null) {
                        break;
                    }
                } else if (intent != null && inputs.getOrDefault(top.controller.get().getClass().getSimpleName(), new java.util.ArrayDeque<>()).size() > 0) {
                    step = " (again)";   // an intent not followed: the user goes on here
                } else {
                    break;
                }
                System.out.println();
                System.out.println("== " + n + ": " + top.controller.get().getClass().getName() + step);
                location = fixes.isEmpty() ? null : fixes.get(Math.min(n, fixes.size()) - 1);   // the device has moved on
                Activity activity = top.controller.get();
                idle(activity);
                if (input(activity, inputs.get(activity.getClass().getSimpleName()))) {
                    idle(activity);
                }
                intent = shadowOf(app).getNextStartedActivity();
                print(activity, n, intent);
            } catch (RuntimeException e) {
                System.out.println("  crashed: " + e);
                throw e;
            }
        }
        background.shutdownNow();
        if (device.getPath().length() > 0) {
            copy(dataDir.toPath(), device.toPath());
            System.out.println("start: device storage saved to " + device);
        }
    }

    /** The files under from, copied under to (replacing those there). */
    private static void copy(java.nio.file.Path from, java.nio.file.Path to) throws java.io.IOException {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(from)) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                java.nio.file.Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(target);
                else Files.copy(f, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Starts the intent's Activity over the stack as Android does: the flags CLEAR_TASK (with NEW_TASK), CLEAR_TOP,
     * SINGLE_TOP and REORDER_TO_FRONT keep an existing instance (onNewIntent) or clear what lies over it; the screen
     * left is paused, then stopped (and destroyed when it finishes).
     */
    private Screen open(java.util.Deque<Screen> stack, Intent intent) {
        Class<? extends Activity> cls = activityClass(intent);
        int flags = intent.getFlags();
        Screen left = stack.peek();
        if (left != null) {
            leave(left.controller, left.controller::pause);
        }
        Screen existing = null;   // the topmost instance of the class
        for (Screen s : stack) {
            if (s.controller.get().getClass() == cls && !s.controller.get().isFinishing()) {
                existing = s;
                break;
            }
        }
        boolean clearTask = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean keep = (flags & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0;
        if (existing != null && !clearTask && (clearTop || keep && (existing == left || (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0))) {
            while (clearTop && stack.peek() != existing) {
                end(stack.pop(), left);
            }
            if (keep) {   // the instance stays and receives the intent
                stack.remove(existing);
                stack.push(existing);
                ActivityController<? extends Activity> c = existing.controller;
                if (existing != left) {
                    leave(c, c::restart);
                }
                c.newIntent(intent).resume().postResume();
                stopLeft(stack, left, existing);
                return existing;
            }
            end(stack.pop(), left);
        }
        if (clearTask) {
            while (!stack.isEmpty()) {
                end(stack.pop(), left);
            }
        }
        Screen screen = new Screen(Robolectric.buildActivity(cls, intent).setup(), intent, left == null ? null : left.controller.get());
        stack.push(screen);
        stopLeft(stack, left, screen);
        return screen;
    }

    /** The screen left behind stops once the new one shows; one that finishes is destroyed and leaves the stack. */
    private static void stopLeft(java.util.Deque<Screen> stack, Screen left, Screen shown) {
        if (left != null && left != shown && stack.contains(left)) {
            leave(left.controller, left.controller::stop);
            if (left.controller.get().isFinishing()) {
                stack.remove(left);
                leave(left.controller, left.controller::destroy);
            }
        }
    }

    /** A screen cleared from the stack: stopped (the one just paused, the others are) and destroyed. */
    private static void end(Screen s, Screen left) {
        leave(s.controller, () -> (s == left ? s.controller.stop() : s.controller).destroy());
    }

    /**
     * The top screen finished: the one below comes back (onRestart, onStart), receives the result when it asked
     * for one, and resumes; the finished one is then stopped and destroyed. A first screen that finishes prints
     * its result. Returns the screen now on top, or null.
     */
    private Screen back(java.util.Deque<Screen> stack) {
        Screen done = stack.pop();
        Activity finished = done.controller.get();
        leave(done.controller, done.controller::pause);
        Screen below = stack.peek();
        if (below == null) {
            System.out.println("start: " + finished.getClass().getSimpleName() + " finished: " + result(finished));
        } else {
            leave(below.controller, below.controller::restart);
            if (done.caller != null) {
                deliver(done.caller, done.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
            below.controller.resume().postResume();
        }
        leave(done.controller, () -> done.controller.stop().destroy());
        return below;
    }

    private static String result(Activity finished) {
        int code = shadowOf(finished).getResultCode();
        Intent data = shadowOf(finished).getResultIntent();
        return "result " + (code == Activity.RESULT_OK ? "OK" : code == Activity.RESULT_CANCELED ? "CANCELED" : String.valueOf(code))
                + (data == null ? "" : " " + describe(data));
    }

    /** Hands the result to the Activity that started request for a result (its requestCode and fragment), as Android does. */
    private static void deliver(Activity caller, Intent request, int code, Intent data) {
        Object instrumentation = org.robolectric.shadow.api.Shadow.extract(
                ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        Object target;
        try {
            target = ReflectionHelpers.callInstanceMethod(instrumentation, "getTargetAndRequestCodeForIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, request));
        } catch (RuntimeException e) {
            return;   // not started by an Activity
        }
        int requestCode = ReflectionHelpers.getField(target, "requestCode");
        if (requestCode >= 0) {
            shadowOf(caller).internalCallDispatchActivityResult(ReflectionHelpers.getField(target, "target"), requestCode, code, data);
        }
    }

    /**
     * -Dstart.result "action or Activity=OK|CANCELED[;key=value...]": an Activity outside the app's code (the
     * camera, a system screen) answers its caller at once with that result and extras; the camera's
     * ACTION_IMAGE_CAPTURE also gets a plain image written to its EXTRA_OUTPUT.
     */
    private boolean answer(Activity caller, Intent intent, List<String> results) {
        String cls = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        for (String spec : results) {
            int eq = spec.indexOf('=');
            String match = spec.substring(0, eq).trim();
            if (!match.equals(intent.getAction()) && !match.equals(cls)) {
                continue;
            }
            String[] parts = spec.substring(eq + 1).split(";");
            Intent data = new Intent();
            Map<String, Object> extras = values(String.join(",", java.util.Arrays.copyOfRange(parts, 1, parts.length)), caller.getResources());
            data.putExtras(bundle(extras));
            Object output = intent.getExtras() == null ? null : intent.getExtras().get(MediaStore.EXTRA_OUTPUT);
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && output instanceof Uri) {
                Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                photo.eraseColor(Color.rgb(70, 130, 180));
                try (OutputStream out = caller.getContentResolver().openOutputStream((Uri) output)) {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (Exception e) {
                    throw new IllegalStateException("start.result: cannot write the photo to " + output, e);
                }
                System.out.println("  camera: a plain 640x480 photo written to " + output);
            }
            boolean ok = parts[0].trim().equals("OK");
            if (results.stream().filter(r -> r.startsWith(match + "=")).count() > 1) {
                results.remove(spec);   // answered once: the next answer given for it is the next one used
            }
            if (ok && android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(intent.getAction())) {   // the user activates the admin
                shadowOf(caller.getSystemService(android.app.admin.DevicePolicyManager.class)).setActiveAdmin(
                        intent.getParcelableExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN));
            }
            if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {   // the system's permission dialog: all granted, or all denied
                String[] names = intent.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                if (ok) shadowOf(caller.getApplication()).grantPermissions(names);
                int[] granted = new int[names.length];
                java.util.Arrays.fill(granted, ok ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
                data.putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted);
                System.out.println("  permissions " + (ok ? "granted" : "denied") + ": " + String.join(", ", names));
            }
            deliver(caller, intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            return true;
        }
        return false;
    }

    /**
     * The manifest's content providers, created as Android creates them when the app starts (Robolectric creates one
     * only when a ContentResolver first asks for it, so a provider that only takes the context, as Picasso's, never is).
     */
    @SuppressWarnings("unchecked")
    private static void providers(Application app) throws Exception {
        android.content.pm.ProviderInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PROVIDERS).providers;
        for (int i = 0; declared != null && i < declared.length; i++) {
            Robolectric.buildContentProvider((Class<? extends android.content.ContentProvider>) Class.forName(declared[i].name)).create(declared[i]);
        }
    }

    /** -Dstart.location "lat,lon[;lat,lon...]": the location providers on, with the first fix; the others for the screens after. */
    private static List<Location> location(Application app, String spec) {
        List<Location> fixes = new ArrayList<>();
        for (String one : spec.trim().isEmpty() ? new String[0] : spec.split(";")) {
            String[] ll = one.split(",");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(ll[0].trim()));
            fix.setLongitude(Double.parseDouble(ll[1].trim()));
            fix.setAccuracy(5);
            fix.setSpeed(0);   // a GPS fix tells its speed
            fixes.add(fix);
        }
        LocationManager manager = app.getSystemService(LocationManager.class);
        for (String provider : fixes.isEmpty() ? new String[0] : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, fixes.get(0));
        }
        for (Location fix : fixes) {
            System.out.println("start: location " + fix.getLatitude() + "," + fix.getLongitude());
        }
        return fixes;
    }

    /** The launcher's intent, as the home screen sends it, or one for -Dstart.activity with -Dstart.extras. */
    private Intent firstIntent(Application app) throws Exception {
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) {
                throw new IllegalStateException("no launcher Activity in the manifest: name one (./start <Activity class>)");
            }
            return launch;
        }
        Intent intent = new Intent().setClassName(app, name);
        Bundle extras = bundle(values(option("start.extras"), app.getResources()));
        if (!extras.isEmpty()) {
            intent.putExtras(extras);
        }
        return intent;
    }

    private static Bundle bundle(Map<String, Object> values) {
        Bundle extras = new Bundle();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Integer) extras.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Long) extras.putLong(e.getKey(), (Long) v);
            else if (v instanceof Boolean) extras.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof Float) extras.putFloat(e.getKey(), (Float) v);
            else if (v instanceof java.io.Serializable && !(v instanceof String)) extras.putSerializable(e.getKey(), (java.io.Serializable) v);
            else if (v instanceof android.os.Parcelable) extras.putParcelable(e.getKey(), (android.os.Parcelable) v);
            else extras.putString(e.getKey(), (String) v);
        }
        return extras;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("start: not followed: " + intent);
            return null;
        }
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
        } catch (ClassNotFoundException e) {
            System.out.println("start: " + intent.getComponent().getClassName() + " is not in the build");
            return null;
        }
    }

    /** A lifecycle step of the screen left behind, as Android takes it: an error there is printed. */
    private static void leave(ActivityController<? extends Activity> controller, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            System.out.println("  error leaving " + controller.get().getClass().getSimpleName() + ": " + e);
        }
    }

    /**
     * Runs the main looper through up to -Dstart.idle ms of virtual time, in steps, each step
     * first waiting (real time, -Dstart.wait ms at most in all) for the AsyncTasks and the app's
     * other threads to finish their work.
     * Stops early when the activity starts another or nothing is left to run.
     */
    private void idle(Activity activity) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + waitMs;
        for (long t = 0; t <= idleMs; t += STEP_MS) {
            if (location != null) {   // the device's fix, to the listeners there are now (each as often as it asked)
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
            }
            main.idle();
            runServices();
            while (busy() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
                main.idle();
                runServices();
                messages(activity);
            }
            messages(activity);
            if (activity != null && shadowOf(activity.getApplication()).peekNextStartedActivity() != null) {
                return;
            }
            if (!busy() && main.getNextScheduledTaskTime().isZero()) {
                return;
            }
            main.idleFor(Duration.ofMillis(STEP_MS));
        }
        if (busy()) {
            System.out.println("  (background tasks still running: " + running.get() + " AsyncTasks, threads " + atWork() + ")");
        }
    }

    /**
     * Runs the services the app started, as Android runs them: created once (again after stopSelf), then
     * onStartCommand with each start's intent; an IntentService's onHandleIntent runs on its own thread.
     */
    @SuppressWarnings("unchecked")
    private void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            Class<?> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName());
            } catch (Exception e) {
                System.out.println("  service not run: " + intent);
                continue;
            }
            System.out.println("  service " + cls.getName() + (intent.getAction() == null ? "" : " " + intent.getAction()));
            ServiceController<? extends Service> c = services.get(cls);
            if (c != null && shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                c = null;
            }
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
                services.put(cls, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Prints, in order, each toast, Snackbar, dialog and notification shown since the last call. */
    private void messages(Activity activity) {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : toasts.subList(toastsSeen, toasts.size())) {
            Object text = ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(toast), "text");
            System.out.println("  toast \"" + (text == null && toast.getView() != null ? texts(toast.getView()) : text) + '"');
        }
        toastsSeen = toasts.size();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog d : dialogs.subList(dialogsSeen, dialogs.size())) {
            System.out.println("  dialog " + d.getClass().getSimpleName() + " \"" + texts(d.getWindow().getDecorView()) + '"');
        }
        dialogsSeen = dialogs.size();
        if (activity != null) {
            snackbars(activity.getWindow().getDecorView());
        }
        List<android.app.Notification> shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(
                android.app.NotificationManager.class)).getAllNotifications();
        java.util.Set<String> now = new java.util.HashSet<>();
        for (android.app.Notification note : shown) {
            String text = note.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": "
                    + note.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            if (now.add(text) && !notificationsSeen.contains(text)) System.out.println("  notification \"" + text + '"');
        }
        notificationsSeen = now;
    }

    private void snackbars(View v) {
        if (v instanceof com.google.android.material.snackbar.SnackbarContentLayout && snackbarsSeen.add(v)) {
            System.out.println("  snackbar \"" + texts(v) + '"');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            snackbars(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * Whether an AsyncTask runs, or one of the app's other threads is at work: a thread that
     * waits for work (an idle pool's worker, a queue) is parked, one at work or in a socket read runs.
     */
    private boolean busy() {
        return running.get() > 0 || !atWork().isEmpty();
    }

    /** The names of the app's threads at work. */
    private List<String> atWork() {
        List<String> names = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread() && !hostThreads.contains(t) && t.getState() == Thread.State.RUNNABLE
                    && t.getStackTrace().length > 0) {   // a native thread (the renderer's) runs no app code
                names.add(t.getName());
            }
        }
        return names;
    }

    private void print(Activity activity, int n, Intent next) {
        View root = activity.getWindow().getDecorView();
        messages(activity);
        printViews(root, activity.getResources(), "  ");
        for (Menu menu : menus(activity)) {
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) titles.add('"' + String.valueOf(menu.getItem(i).getTitle()) + '"');
            }
            System.out.println("  menu " + String.join(" ", titles));
        }
        Dialog showing = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                showing = d;
            }
        }
        if (showing != null && owner(showing.getContext()) != activity) {
            showing = null;   // a dialog of a screen left behind
        }
        if (showing != null) {
            System.out.println("  dialog shown " + showing.getClass().getSimpleName());
            printViews(showing.getWindow().getDecorView(), activity.getResources(), "    ");
        }
        for (android.app.job.JobInfo job : activity.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs()) {
            String line = "  job " + job.getId() + " " + job.getService().getClassName() + " after " + job.getMinLatencyMillis() + " ms";
            if (scheduledSeen.add(line)) System.out.println(line);
        }
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms()) {
            String line = "  alarm " + (alarm.operation == null ? alarm.onAlarmListener : shadowOf(alarm.operation).getSavedIntent().getComponent())
                    + " at " + new java.util.Date(alarm.triggerAtTime) + (alarm.interval > 0 ? " every " + alarm.interval + " ms" : "");
            if (scheduledSeen.add(line)) System.out.println(line);
        }
        if (activity.isFinishing()) {
            System.out.println("  (finishing)");
        }
        String name = n + "-" + activity.getClass().getSimpleName();
        screenshot(root, new File(screens, name + ".png"));
        if (showing != null) {
            screenshot(showing.getWindow().getDecorView(), new File(screens, name + "-dialog.png"));
        }
        System.out.println("  next: " + (next == null ? "none" : describe(next)));
    }

    /** The texts of a view and its children, joined by " / ". */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) {
                    s.append(s.length() > 0 ? " / " : "").append(t);
                }
            }
        }
        return s.toString();
    }

    /**
     * -Dstart.input: what the user does on a screen once it has settled, "Screen:id=text" (types
     * the text into that view) or "Screen:id" (taps it), in order; an entry without "Screen:"
     * goes to the screen named last. Screen is the Activity's simple name. In place of the id,
     * "shown text" names the view that shows that text (or hint).
     */
    private static Map<String, java.util.Deque<String>> inputs(String spec) {
        Map<String, java.util.Deque<String>> inputs = new LinkedHashMap<>();
        String screen = null;
        for (String entry : entries(spec)) {
            int colon = entry.indexOf(':');
            int eq = entry.indexOf('=');
            int quote = entry.indexOf('"');
            if (colon > 0 && (eq < 0 || colon < eq) && (quote < 0 || colon < quote)) {
                screen = entry.substring(0, colon).trim();
                entry = entry.substring(colon + 1).trim();
            }
            if (screen == null) {
                throw new IllegalArgumentException("start.input: name the screen first (Screen:id): " + entry);
            }
            inputs.computeIfAbsent(screen, k -> new java.util.ArrayDeque<>()).add(entry);
        }
        return inputs;
    }

    /**
     * Types and taps the screen's -Dstart.input entries, in order, until one starts another screen or finishes
     * this one (the rest wait until the user is back here); true when it took any. "back" presses back; "scan=code[:format]"
     * hands a code to the screen's scanner (a ZXing result handler); "id=text" on a Spinner picks the item showing text,
     * "id=yyyy-MM-dd" on a DatePicker that day; "\"text\"#id" is the view of that id in the row showing the text. A list
     * row out of sight is scrolled to. "id=HH:mm" on a TimePicker sets that time.
     */
    private boolean input(Activity activity, java.util.Deque<String> entries) throws InterruptedException {
        boolean took = false;
        while (entries != null && !entries.isEmpty() && shadowOf(activity.getApplication()).peekNextStartedActivity() == null
                && !activity.isFinishing()) {
            String entry = entries.poll();
            took = true;
            int eq = entry.indexOf('=');
            String name = (eq < 0 ? entry : entry.substring(0, eq)).trim();
            if (name.equals("back")) {
                System.out.println("  back");
                activity.onBackPressed();
                idle(activity);
                continue;
            }
            if (name.equals("scan") && activity instanceof me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler) {
                String[] code = entry.substring(eq + 1).split(":");
                System.out.println("  scanned \"" + code[0] + '"' + (code.length > 1 ? " " + code[1] : ""));
                ((me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler) activity).handleResult(new com.google.zxing.Result(
                        code[0], null, null, code.length > 1 ? com.google.zxing.BarcodeFormat.valueOf(code[1]) : com.google.zxing.BarcodeFormat.QR_CODE));
                idle(activity);
                continue;
            }
            View v;
            if (name.matches("\".*\"#\\w+")) {   // "text"#id: the view of that id in the row (a list row, a card) that shows the text
                int id = activity.getResources().getIdentifier(name.substring(name.lastIndexOf('#') + 1), "id", activity.getPackageName());
                v = shownWithText(activity.getWindow().getDecorView(), name.substring(1, name.lastIndexOf('"')));
                v = v != null ? v : scrolledTo(activity, name.substring(1, name.lastIndexOf('"')));
                while (v != null && v.findViewById(id) == null) v = v.getParent() instanceof View ? (View) v.getParent() : null;
                v = v == null ? null : v.findViewById(id);
            } else if (name.startsWith("\"")) {
                v = shownWithText(activity.getWindow().getDecorView(), name.replace("\"", ""));
                if (v == null) {
                    v = inDrawer(activity, name.replace("\"", ""));
                }
            } else if (name.startsWith("@")) {   // @Class[n]: the nth (from 0) shown view of that class, e.g. a field with no id
                v = shownOfClass(activity.getWindow().getDecorView(), name.replaceAll("[@\\[\\]0-9]", ""),
                        new int[]{name.matches(".*\\[\\d+]") ? Integer.parseInt(name.replaceAll(".*\\[(\\d+)]", "$1")) : 0});
            } else {
                int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                v = id == 0 ? null : activity.findViewById(id);
                if (v == null && id != 0 && activity instanceof android.app.ActivityGroup) {   // in the shown tab's activity (its window is a root of its own)
                    Activity tab = ((android.app.ActivityGroup) activity).getLocalActivityManager().getCurrentActivity();
                    v = tab == null ? null : tab.findViewById(id);
                }
                name = "#" + name;
            }
            for (int i = ShadowDialog.getShownDialogs().size() - 1; v == null && i >= 0; i--) {   // or in a dialog shown over it
                Dialog d = ShadowDialog.getShownDialogs().get(i);
                if (d.isShowing()) v = name.startsWith("#") ? d.findViewById(activity.getResources().getIdentifier(name.substring(1),
                        "id", activity.getPackageName())) : shownWithText(d.getWindow().getDecorView(), name.replace("\"", ""));
            }
            if (v == null && name.startsWith("\"") && menuItem(activity, name.replace("\"", ""))) {
                idle(activity);
                continue;
            }
            if (v == null && name.endsWith("\"")) {
                v = scrolledTo(activity, name.replace("\"", ""));
            }
            if (v == null) {
                throw new IllegalArgumentException("start.input: no view " + name + " on " + activity.getClass().getSimpleName());
            }
            if (eq < 0) {
                System.out.println("  tap " + name);
                tap(v);
            } else if (v instanceof android.widget.AdapterView) {
                select((android.widget.AdapterView<?>) v, entry.substring(eq + 1));
            } else if (v instanceof android.widget.DatePicker) {   // id=yyyy-MM-dd picks that day
                String[] day = entry.substring(eq + 1).trim().split("-");
                System.out.println("  date " + name + " " + entry.substring(eq + 1).trim());
                ((android.widget.DatePicker) v).updateDate(Integer.parseInt(day[0]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]));
            } else if (v instanceof android.widget.TimePicker) {   // "HH:mm", as the user turns its wheels
                String[] hm = entry.substring(eq + 1).trim().split(":");
                System.out.println("  set " + name + " " + entry.substring(eq + 1).trim());
                ((android.widget.TimePicker) v).setHour(Integer.parseInt(hm[0]));
                ((android.widget.TimePicker) v).setMinute(Integer.parseInt(hm[1]));
            } else {
                System.out.println("  type " + name + " \"" + entry.substring(eq + 1) + '"');
                ((TextView) v).setText(entry.substring(eq + 1));
            }
            idle(activity);   // what the entry started (tasks, posts, services) done before the next entry
        }
        return took;
    }

    /** Picks the item of a Spinner (or list) that shows this text. */
    private static void select(android.widget.AdapterView<?> list, String text) {
        android.widget.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (text.equals(texts(adapter.getView(i, null, list))) || text.equals(String.valueOf(adapter.getItem(i)))) {
                System.out.println("  select \"" + text + '"');
                list.setSelection(i);
                return;
            }
        }
        throw new IllegalArgumentException("start.input: no item \"" + text + "\" in " + idName(list.getResources(), list.getId()));
    }

    /** A list row with this text out of sight: the screen's lists are scrolled down to it, as the user swipes. */
    private static View scrolledTo(Activity activity, String text) {
        for (View list : all(activity.getWindow().getDecorView(), ViewGroup.class)) {
            boolean recycler = list instanceof androidx.recyclerview.widget.RecyclerView;
            if (!list.isShown() || !(recycler || list instanceof android.widget.AbsListView)) {
                continue;
            }
            for (int way = -1; way <= 1; way += 2) {   // up, then down
                while (shownWithText(list, text) == null && list.canScrollVertically(way)) {
                    if (recycler) list.scrollBy(0, way * list.getHeight() / 2);
                    else ((android.widget.AbsListView) list).scrollListBy(way * list.getHeight() / 2);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            if (shownWithText(list, text) != null) {
                System.out.println("  scroll to \"" + text + '"');
                return shownWithText(list, text);
            }
        }
        return null;
    }

    /** A view with this text in a closed drawer: the drawer is opened first, as the user swipes it open. */
    private View inDrawer(Activity activity, String text) {
        for (View d : all(activity.getWindow().getDecorView(), androidx.drawerlayout.widget.DrawerLayout.class)) {
            androidx.drawerlayout.widget.DrawerLayout drawer = (androidx.drawerlayout.widget.DrawerLayout) d;
            for (int i = 0; i < drawer.getChildCount(); i++) {
                View child = drawer.getChildAt(i);
                if (((androidx.drawerlayout.widget.DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != 0
                        && withText(child, text) != null) {
                    System.out.println("  open drawer");
                    drawer.openDrawer(child, false);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    return shownWithText(child, text);
                }
            }
        }
        return null;
    }

    /** Taps the item of an options menu (an overflow's item) or drawer menu with this title; false when there is none. */
    private boolean menuItem(Activity activity, String title) {
        for (Menu menu : menus(activity)) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
                    System.out.println("  menu \"" + title + '"');
                    MenuItem.OnMenuItemClickListener own = ReflectionHelpers.getField(item, "mClickListener");
                    if (menu == shadowOf(activity).getOptionsMenu()) {   // the item's own listener first, as the device does
                        if (own == null || !own.onMenuItemClick(item)) shadowOf(activity).clickMenuItem(item.getItemId());
                    } else {   // a toolbar's menu: as its overflow hands the item on
                        ReflectionHelpers.callInstanceMethod(menu, "performItemAction",
                                ReflectionHelpers.ClassParameter.from(MenuItem.class, item), ReflectionHelpers.ClassParameter.from(int.class, 0));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /** The options menus of the screen: its toolbars' (with their overflow) and the Activity's own. */
    private static List<Menu> menus(Activity activity) {
        List<Menu> menus = new ArrayList<>();
        for (View t : all(activity.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class)) {
            if (t.isShown() && ((androidx.appcompat.widget.Toolbar) t).getMenu().size() > 0) menus.add(((androidx.appcompat.widget.Toolbar) t).getMenu());
        }
        for (View t : all(activity.getWindow().getDecorView(), android.widget.Toolbar.class)) {
            if (t.isShown() && ((android.widget.Toolbar) t).getMenu().size() > 0) menus.add(((android.widget.Toolbar) t).getMenu());
        }
        Menu own = shadowOf(activity).getOptionsMenu();
        if (menus.isEmpty() && own != null && own.size() > 0) {
            menus.add(own);
        }
        return menus;
    }

    /** The views under v of that class, shown or not. */
    private static List<View> all(View v, Class<?> cls) {
        List<View> found = new ArrayList<>();
        if (cls.isInstance(v)) {
            found.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) v).getChildAt(i), cls));
        }
        return found;
    }

    /** The view under v that shows this text, shown or not. */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The Activity a context (a dialog's) belongs to. */
    private static Activity owner(android.content.Context context) {
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The shown view of this class (simple name) that comes after skip[0] others. */
    private static View shownOfClass(View v, String simpleName, int[] skip) {
        if (!v.isShown()) {
            return null;
        }
        if (v.getClass().getSimpleName().equals(simpleName) && skip[0]-- == 0) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shownOfClass(((ViewGroup) v).getChildAt(i), simpleName, skip);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first shown view that shows this text, or has it as its hint. */
    private static View shownWithText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && (text.equals(String.valueOf(((TextView) v).getText()))
                || ((TextView) v).getText().length() == 0 && text.equals(String.valueOf(((TextView) v).getHint())))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shownWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A tap where the finger lands: the view, or the nearest of its parents that takes clicks, or
     * the row or cell of a list or grid it is part of.
     */
    private static void tap(View v) {
        for (View target = v; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
            if (target.hasOnClickListeners()) {
                target.performClick();
                return;
            }
            if (target.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            if (target.isClickable()) {   // a tab, a check box
                target.performClick();
                return;
            }
        }
        v.performClick();
    }

    /** One line per shown view that has an app id or a text: class, #id, "text" or the hint. */
    private static void printViews(View v, Resources res, String indent) {
        if (!v.isShown()) {
            return;
        }
        String id = v.getId() == View.NO_ID ? "" : idName(res, v.getId());
        String text = "";
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                text = " \"" + t.toString().replace("\n", "\\n") + '"';
            } else if (v instanceof EditText && ((EditText) v).getHint() != null) {
                text = " hint \"" + ((EditText) v).getHint() + '"';
            }
        }
        String childIndent = indent;
        // the framework's own ids (android:...) only along with a text
        if (!text.isEmpty() || !(id.isEmpty() || id.startsWith("android:"))) {
            System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
            childIndent = indent + "  ";
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), res, childIndent);
            }
        }
    }

    private static String idName(Resources res, int id) {
        try {
            String pkg = res.getResourcePackageName(id);
            return (pkg.equals("android") ? "android:" : "") + res.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return "0x" + Integer.toHexString(id);
        }
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(intent.getComponent() != null
                ? intent.getComponent().getClassName() : intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                s.append(' ').append(key).append('=').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
            }
        }
        return s.toString();
    }

    /** Draws the view with Robolectric's native graphics and writes it as a PNG. */
    private static void screenshot(View v, File png) {
        try {
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                System.out.println("  (no screenshot: view not laid out)");
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            v.draw(canvas);
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot target/screens/" + png.getName());
        } catch (Exception | LinkageError e) {
            System.out.println("  (no screenshot: " + e + ")");
        }
    }

    /** An option's value; "@path" reads it from that file, "@path,@path2" from both, one after the other. */
    private static String option(String name) throws Exception {
        String value = System.getProperty(name, "");
        if (value.startsWith("@")) {
            StringBuilder text = new StringBuilder();
            for (String path : value.substring(1).split(",@")) {
                text.append(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)).append('\n');
            }
            return text.toString();
        }
        return value;
    }

    /**
     * "[file:]key=value,..." (or one a line) by SharedPreferences file; an entry without a file
     * goes to the last file named, at first the default SharedPreferences.
     */
    private static Map<String, Map<String, Object>> prefs(String spec) {
        Map<String, Map<String, Object>> files = new LinkedHashMap<>();
        String file = PACKAGE + "_preferences";
        for (String entry : entries(spec)) {
            int colon = entry.indexOf(':');
            int eq = entry.indexOf('=');
            if (colon > 0 && colon < eq) {
                file = entry.substring(0, colon).trim();
                entry = entry.substring(colon + 1);
            }
            put(files.computeIfAbsent(file, f -> new LinkedHashMap<>()), entry, null);
        }
        return files;
    }

    /** "key=value,..." (or one a line); a value "int:", "long:", "bool:", "float:" or "str:" is typed, else a String. */
    private static Map<String, Object> values(String spec, Resources res) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String entry : entries(spec)) {
            put(values, entry, res);
        }
        return values;
    }

    private static void put(Map<String, Object> values, String entry, Resources res) {
        int eq = entry.indexOf('=');
        if (eq < 0) {
            throw new IllegalArgumentException("not key=value: " + entry);
        }
        String key = entry.substring(0, eq).trim();
        String value = entry.substring(eq + 1);
        int colon = value.indexOf(':');
        String type = colon > 0 ? value.substring(0, colon) : "";
        String raw = value.substring(colon + 1);
        switch (type) {
            case "int":
                values.put(key, raw.startsWith("@") ? resourceId(res, raw.substring(1)) : Integer.parseInt(raw));
                break;
            case "long": values.put(key, Long.parseLong(raw)); break;
            case "bool": values.put(key, Boolean.parseBoolean(raw)); break;
            case "float": values.put(key, Float.parseFloat(raw)); break;
            case "str": values.put(key, raw); break;
            case "json":   // json:<class>:<json>, built as a caller builds it (a Serializable or Parcelable request)
                int c = raw.indexOf(':');
                try {
                    values.put(key, new com.google.gson.Gson().fromJson(raw.substring(c + 1), Class.forName(raw.substring(0, c))));
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("no class " + raw.substring(0, c));
                }
                break;
            default: values.put(key, value);
        }
    }

    /** "type/name" of the app's resources, for "int:@drawable/name". */
    private static int resourceId(Resources res, String name) {
        int id = res == null ? 0 : res.getIdentifier(name, null, PACKAGE);
        if (id == 0) {
            throw new IllegalArgumentException("no resource " + name);
        }
        return id;
    }

    /** One a line, or separated by commas outside {} and [] (a json: value). A line that begins with '#' is a comment. */
    private static List<String> entries(String spec) {
        List<String> entries = new ArrayList<>();
        char end = spec.contains("\n") ? '\n' : ',';
        StringBuilder e = new StringBuilder();
        int depth = 0;
        for (char c : (spec + end).toCharArray()) {
            depth += c == '{' || c == '[' ? 1 : c == '}' || c == ']' ? -1 : 0;
            if (c != end || depth > 0) {
                e.append(c);
            } else {
                if (!e.toString().trim().isEmpty() && !e.toString().trim().startsWith("#")) {
                    entries.add(e.toString().trim());
                }
                e.setLength(0);
            }
        }
        return entries;
    }

    /** Each file as Android writes it, for SharedPreferences to read when the app first asks. */
    @SuppressWarnings("unchecked")
    private static void writePrefs(File dir, Map<String, Map<String, Object>> files) throws Exception {
        for (Map.Entry<String, Map<String, Object>> f : files.entrySet()) {
            dir.mkdirs();
            File file = new File(dir, f.getKey() + ".xml");
            Map<String, Object> values = new LinkedHashMap<>();
            if (file.exists()) {   // a device's own preferences: the given ones are set among them
                try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                    values.putAll((Map<String, Object>) XmlUtils.readMapXml(in));
                }
            }
            values.putAll(f.getValue());
            try (OutputStream out = new FileOutputStream(file)) {
                XmlUtils.writeMapXml(values, out);
            }
            System.out.println("start: prefs " + f.getKey() + " " + f.getValue().keySet());
        }
    }

    /**
     * -Dstart.grant: runtime permissions granted to the app before the first Activity, as the user
     * grants them on the device: "all" (every permission the manifest requests) or a list
     * "CAMERA,android.permission.CALL_PHONE,..." (a name without a dot is android.permission.NAME).
     */
    private static void grant(Application app, String spec) throws Exception {
        List<String> granted = new ArrayList<>();
        if (spec.trim().equals("all")) {
            String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null) {
                granted.addAll(java.util.Arrays.asList(requested));
            }
        } else {
            for (String name : entries(spec)) {
                granted.add(name.contains(".") ? name : "android.permission." + name);
            }
        }
        if (!granted.isEmpty()) {
            shadowOf(app).grantPermissions(granted.toArray(new String[0]));
            System.out.println("start: granted " + (spec.trim().equals("all") ? "all " + granted.size() + " requested permissions" : granted));
        }
    }

    /**
     * "db:statement;statement;db2:statement;..." (or from a file): a statement that begins with
     * "name:" switches to database name, opened as the app opens it (Context.openOrCreateDatabase).
     */
    private static void runSql(Application app, String spec) {
        String db = null;
        for (String statement : statements(spec)) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^([\\w.-]+):(.*)$", java.util.regex.Pattern.DOTALL).matcher(statement);
            if (m.matches()) {
                db = m.group(1);
                statement = m.group(2).trim();
            }
            if (db == null) {
                throw new IllegalArgumentException("start.sql: name the database first (db:statement): " + statement);
            }
            SQLiteDatabase database = app.openOrCreateDatabase(db, 0, null);
            try {
                database.execSQL(statement);
            } finally {
                database.close();
            }
            System.out.println("start: sql " + db + ": " + statement);
        }
    }

    /** Splits at ';' outside of '...' quotes; a line that begins with '#' is a comment. */
    private static List<String> statements(String spec) {
        spec = spec.replaceAll("(?m)^\\s*#.*$", "");
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : spec.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                if (!current.toString().trim().isEmpty()) {
                    statements.add(current.toString().trim());
                }
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (!current.toString().trim().isEmpty()) {
            statements.add(current.toString().trim());
        }
        return statements;
    }
}
