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
public class StartRun {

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
    /** The jobs and alarms already printed. */
    private final java.util.Set<String> scheduledSeen = new java.util.HashSet<>();

    @Test
    public void run() throws Exception {
        Map<String, Map<String, Object>> prefs = prefs(option("start.prefs"));
        String server = System.getProperty("start.server", "");
        if (!server.isEmpty()) {
            prefs.computeIfAbsent(PACKAGE + "_preferences", f -> new LinkedHashMap<>()).put(SERVER_KEY, server);
        }
        File dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists(PACKAGE + "-dataDir").toFile();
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

        Application app = RuntimeEnvironment.getApplication();   // the app's Application: onCreate runs here
        System.out.println("start: application " + app.getClass().getName());
        if (!prefs.isEmpty() && !dataDir.equals(app.getDataDir())) {
            System.out.println("start: warning: prefs went to " + dataDir + ", the app's data dir is " + app.getDataDir());
        }
        grant(app, System.getProperty("start.grant", ""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // a phone's storage: mounted, 1 GB free
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 18, 1 << 18);
        runSql(app, option("start.sql"));
        idle(null);

        Map<String, List<String>> inputs = inputs(option("start.input"));
        Intent intent = firstIntent(app);
        screens.mkdirs();
        for (File old : screens.listFiles((d, n) -> n.endsWith(".png"))) {
            old.delete();
        }
        ActivityController<? extends Activity> previous = null;
        for (int n = 1; intent != null && n <= maxScreens; n++) {
            Class<? extends Activity> cls = activityClass(intent);
            if (cls == null && n == 1) {
                throw new IllegalStateException("cannot start " + intent);
            } else if (cls == null) {
                break;
            }
            System.out.println();
            System.out.println("== " + n + ": " + cls.getName());
            ActivityController<? extends Activity> left = previous;
            if (left != null) {
                leave(left, left::pause);
            }
            ActivityController<? extends Activity> controller;
            try {
                controller = Robolectric.buildActivity(cls, intent).setup();
                if (left != null) {
                    leave(left, () -> {
                        left.stop();
                        if (left.get().isFinishing()) {
                            left.destroy();
                        }
                    });
                }
                idle(controller.get());
                if (input(controller.get(), inputs.get(cls.getSimpleName()))) {
                    idle(controller.get());
                }
            } catch (RuntimeException e) {
                System.out.println("  crashed: " + e);
                throw e;
            }
            Activity activity = controller.get();
            intent = shadowOf(app).getNextStartedActivity();
            print(activity, n, intent);
            previous = controller;
        }
        background.shutdownNow();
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
        Bundle extras = new Bundle();
        for (Map.Entry<String, Object> e : values(option("start.extras"), app.getResources()).entrySet()) {
            Object v = e.getValue();
            if (v instanceof Integer) extras.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Long) extras.putLong(e.getKey(), (Long) v);
            else if (v instanceof Boolean) extras.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof Float) extras.putFloat(e.getKey(), (Float) v);
            else extras.putString(e.getKey(), (String) v);
        }
        if (!extras.isEmpty()) {
            intent.putExtras(extras);
        }
        return intent;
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
            main.idle();
            while (busy() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
                main.idle();
            }
            if (activity != null && shadowOf(activity.getApplication()).peekNextStartedActivity() != null) {
                return;
            }
            if (!busy() && main.getNextScheduledTaskTime().isZero()) {
                return;
            }
            main.idleFor(Duration.ofMillis(STEP_MS));
        }
        if (busy()) {
            System.out.println("  (background tasks still running)");
        }
    }

    /**
     * Whether an AsyncTask runs, or one of the app's other threads is at work: a thread that
     * waits for work (an idle pool's worker, a queue) is parked, one at work or in a socket read runs.
     */
    private boolean busy() {
        if (running.get() > 0) {
            return true;
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread() && !hostThreads.contains(t) && t.getState() == Thread.State.RUNNABLE
                    && t.getStackTrace().length > 0) {   // a native thread (the renderer's) runs no app code
                return true;
            }
        }
        return false;
    }

    private void print(Activity activity, int n, Intent next) {
        View root = activity.getWindow().getDecorView();
        printViews(root, activity.getResources(), "  ");
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        Dialog showing = null;
        for (Dialog d : dialogs.subList(dialogsSeen, dialogs.size())) {
            System.out.println("  dialog " + d.getClass().getSimpleName() + (d.isShowing() ? "" : " (dismissed)"));
            if (d.isShowing()) {
                printViews(d.getWindow().getDecorView(), activity.getResources(), "    ");
                showing = d;
            }
        }
        dialogsSeen = dialogs.size();
        int toasts = ShadowToast.shownToastCount() - toastsSeen;
        if (toasts > 0) {
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast == null && ShadowToast.getLatestToast().getView() != null) {
                toast = texts(ShadowToast.getLatestToast().getView());   // a toast with its own layout
            }
            System.out.println("  toast \"" + toast + '"' + (toasts > 1 ? " (last of " + toasts + ")" : ""));
            toastsSeen += toasts;
        }
        ShadowApplication app = shadowOf(activity.getApplication());
        for (Intent s = app.getNextStartedService(); s != null; s = app.getNextStartedService()) {
            System.out.println("  service " + s.getComponent());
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
    private static Map<String, List<String>> inputs(String spec) {
        Map<String, List<String>> inputs = new LinkedHashMap<>();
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
            inputs.computeIfAbsent(screen, k -> new ArrayList<>()).add(entry);
        }
        return inputs;
    }

    /** Types and taps the screen's -Dstart.input entries; true when there were any. */
    private boolean input(Activity activity, List<String> entries) throws InterruptedException {
        if (entries == null || shadowOf(activity.getApplication()).peekNextStartedActivity() != null) {
            return false;
        }
        for (String entry : entries) {
            int eq = entry.indexOf('=');
            String name = (eq < 0 ? entry : entry.substring(0, eq)).trim();
            View v;
            if (name.startsWith("\"")) {
                v = shownWithText(activity.getWindow().getDecorView(), name.replace("\"", ""));
            } else if (name.startsWith("@")) {   // @Class[n]: the nth (from 0) shown view of that class, e.g. a field with no id
                v = shownOfClass(activity.getWindow().getDecorView(), name.replaceAll("[@\\[\\]0-9]", ""),
                        new int[]{name.matches(".*\\[\\d+]") ? Integer.parseInt(name.replaceAll(".*\\[(\\d+)]", "$1")) : 0});
            } else {
                int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                v = id == 0 ? null : activity.findViewById(id);
                name = "#" + name;
            }
            for (int i = ShadowDialog.getShownDialogs().size() - 1; v == null && i >= 0; i--) {   // or in a dialog shown over it
                Dialog d = ShadowDialog.getShownDialogs().get(i);
                if (d.isShowing()) v = name.startsWith("#") ? d.findViewById(activity.getResources().getIdentifier(name.substring(1),
                        "id", activity.getPackageName())) : shownWithText(d.getWindow().getDecorView(), name.replace("\"", ""));
            }
            if (v == null) {
                throw new IllegalArgumentException("start.input: no view " + name + " on " + activity.getClass().getSimpleName());
            }
            if (eq < 0) {
                System.out.println("  tap " + name);
                tap(v);
            } else {
                System.out.println("  type " + name + " \"" + entry.substring(eq + 1) + '"');
                ((TextView) v).setText(entry.substring(eq + 1));
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (long end = System.currentTimeMillis() + 30_000; running.get() > 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);   // the AsyncTasks the entry started, done before the next entry
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return true;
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
                s.append(' ').append(key).append('=').append(extras.get(key));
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

    /** An option's value; "@path" reads it from that file. */
    private static String option(String name) throws Exception {
        String value = System.getProperty(name, "");
        if (value.startsWith("@")) {
            return new String(Files.readAllBytes(new File(value.substring(1)).toPath()), StandardCharsets.UTF_8);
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

    private static List<String> entries(String spec) {
        List<String> entries = new ArrayList<>();
        for (String e : spec.split(spec.contains("\n") ? "\r?\n" : ",")) {
            if (!e.trim().isEmpty() && !e.trim().startsWith("#")) {
                entries.add(e.trim());
            }
        }
        return entries;
    }

    /** Each file as Android writes it, for SharedPreferences to read when the app first asks. */
    private static void writePrefs(File dir, Map<String, Map<String, Object>> files) throws Exception {
        for (Map.Entry<String, Map<String, Object>> f : files.entrySet()) {
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, f.getKey() + ".xml"))) {
                XmlUtils.writeMapXml(f.getValue(), out);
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
