// Stands in for the phone: runs MainActivity under Robolectric (native graphics) against the stand-ins
// and drives it with commands read from a script (system property renvero.script) or standard input.
package com.renvero.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.SystemClock;
import android.view.*;
import androidx.compose.ui.semantics.*;
import androidx.compose.ui.test.*;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.test.core.app.ActivityScenario;
import com.renvero.remotecontrol.controller.MainActivity;
import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Not a test (its name escapes surefire's patterns): the `start` script runs it with JUnitCore. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w393dp-h852dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRunner {
    @Rule
    public final ComposeTestRule rule = AndroidComposeTestRule_androidKt.createEmptyComposeRule(kotlin.coroutines.EmptyCoroutineContext.INSTANCE);
    private StandIns standIns;
    private ActivityScenario<MainActivity> scenario;
    private int failures, photos;

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        standIns = StandIns.start(Integer.getInteger("renvero.port", 0));
        System.setProperty("renvero.server", standIns.url());
        System.out.println("stand-in server " + standIns.url() + "; staff " + StandIns.STAFF_EMAIL + " / "
                + StandIns.STAFF_PASSWORD + "; host " + StandIns.HOST_ID + " / " + StandIns.HOST_PASSWORD);
        rule.getMainClock().setAutoAdvance(false); // spinners never idle: time moves only in pump()
        String script = System.getProperty("renvero.script", "");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                script.isEmpty() ? System.in : new FileInputStream(script)))) {
            launch();
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    command(line);
                } catch (Throwable e) {
                    failures++;
                    System.out.println("! " + e);
                }
            }
        } finally {
            scenario.close();
            standIns.close();
        }
        Assert.assertEquals("failed commands", 0, failures);
    }

    private void launch() {
        if (scenario != null) scenario.close();
        scenario = ActivityScenario.launch(MainActivity.class);
        pump(1500);
        show();
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] n = rest.split("\\s+");
        switch (w[0]) {
            case "show": show(); return;
            case "tap": ActionsKt.performClick(rule.onAllNodes(find(rest, false), false).get(0)); break;
            case "type": type(rest); break;
            case "await": {
                long end = System.currentTimeMillis() + 20_000;
                while (!texts().contains(rest)) {
                    if (System.currentTimeMillis() > end) throw new AssertionError("not shown: " + rest);
                    pump(100);
                }
                break;
            }
            case "wait": pump(Long.parseLong(rest)); break;
            case "click": touch(new float[][] {{f(n[0]), f(n[1])}}, 60); break;
            case "longclick": touch(new float[][] {{f(n[0]), f(n[1])}}, 900); break;
            case "doubleclick":
                touch(new float[][] {{f(n[0]), f(n[1])}}, 60);
                pump(60);
                touch(new float[][] {{f(n[0]), f(n[1])}}, 60);
                break;
            case "swipe": touch(new float[][] {{f(n[0]), f(n[1])}}, 0, new float[][] {{f(n[2]), f(n[3])}}); break;
            case "pinch": pinch(); break;
            case "photo": photo(new File(rest)); break;
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            case "shot": shot(new File(rest)); return;
            case "relaunch": launch(); return;
            case "server": server(n); break;
            case "host":
                System.out.println("host typed: " + standIns.host.typed().replace("\n", " / "));
                List<String> ev = standIns.host.events();
                for (String e : ev.subList(Math.max(0, ev.size() - 12), ev.size())) System.out.println("host event: " + (e.length() > 70 ? e.substring(0, 70) + "…" : e));
                return;
            default: throw new IllegalArgumentException("unknown command " + w[0]);
        }
        pump(600);
        // Started intents are only recorded and printed; nothing is launched, unlike a phone,
        // which would open the app the intent targets.
        for (Intent i; (i = Shadows.shadowOf(activity()).getNextStartedActivity()) != null; ) {
            System.out.println("  app started: " + i.getAction() + " " + i.getDataString() + " " + i.getType());
        }
        show();
    }

    private Activity activity() {
        Activity[] activity = new Activity[1];
        scenario.onActivity(a -> activity[0] = a);
        return activity[0];
    }

    // ── Time ────────────────────────────────────────────────────────────

    /** Lets ms pass: Compose frames, the main looper's clock and tasks, at about real speed for I/O threads. */
    private void pump(long ms) {
        long start = System.nanoTime();
        for (long t = 0; t < ms; t += 16) {
            rule.getMainClock().advanceTimeByFrame();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            long ahead = t + 16 - (System.nanoTime() - start) / 1_000_000;
            if (ahead > 0) sleepReal(ahead);
        }
    }

    private static void sleepReal(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ── Semantics: find, show ───────────────────────────────────────────

    /** A node showing exactly text (else containing it, any case); editable ones only when asked. */
    private SemanticsMatcher find(String text, boolean editable) {
        SemanticsMatcher exact = FiltersKt.hasText(text, false, false), loose = FiltersKt.hasText(text, true, true);
        if (editable) {
            exact = exact.and(FiltersKt.hasSetTextAction());
            loose = loose.and(FiltersKt.hasSetTextAction());
        }
        if (!rule.onAllNodes(exact, false).fetchSemanticsNodes(false, "").isEmpty()) return exact;
        if (!rule.onAllNodes(loose, false).fetchSemanticsNodes(false, "").isEmpty()) return loose;
        throw new AssertionError("no " + (editable ? "field " : "node ") + "showing \"" + text + "\"");
    }

    /** type LABEL TEXT: sets the field to TEXT; LABEL is the longest run of leading words that names a text field. */
    private void type(String rest) {
        List<String> words = List.of(rest.split(" "));
        int take = words.size() - 1;
        while (take > 1 && rule.onAllNodes(FiltersKt.hasText(String.join(" ", words.subList(0, take)), false, false)
                .and(FiltersKt.hasSetTextAction()), false).fetchSemanticsNodes(false, "").isEmpty()) take--;
        SemanticsNodeInteraction field = rule.onAllNodes(find(String.join(" ", words.subList(0, take)), true), false).get(0);
        TextActionsKt.performTextReplacement(field, String.join(" ", words.subList(take, words.size())));
    }

    private String texts() {
        StringBuilder out = new StringBuilder();
        for (SemanticsNode root : rule.onAllNodes(FiltersKt.isRoot(), false).fetchSemanticsNodes(false, "")) {
            out.append("  --- window ---\n");
            describe(root, out);
        }
        return out.toString();
    }

    private void show() {
        System.out.print(texts());
    }

    private static void describe(SemanticsNode node, StringBuilder out) {
        SemanticsConfiguration c = node.getConfig();
        SemanticsProperties p = SemanticsProperties.INSTANCE;
        List<String> parts = new ArrayList<>();
        if (c.contains(p.getText())) for (Object t : (List<?>) c.get(p.getText())) parts.add(t.toString());
        String line = String.join(" ", parts);
        if (c.contains(p.getEditableText())) line = "[" + line + ": " + c.get(p.getEditableText()) + "]";
        else if (c.contains(SemanticsActions.INSTANCE.getOnClick()) && !line.isEmpty()) line = "(" + line + ")";
        if (line.isEmpty() && c.contains(p.getContentDescription())) line = "<" + String.join(" ", c.get(p.getContentDescription())) + ">";
        if (c.contains(p.getToggleableState())) line += " {" + c.get(p.getToggleableState()) + "}";
        if (c.contains(p.getSelected()) && c.get(p.getSelected())) line += " {selected}";
        if (c.contains(p.getDisabled())) line += " {disabled}";
        if (!line.isBlank()) out.append("  ").append(line.trim().replaceAll("\\s*\n\\s*", " / ")).append('\n');
        for (SemanticsNode child : node.getChildren()) describe(child, out);
    }

    // ── Windows: touches, keys, pictures ────────────────────────────────

    /** The windows bottom to top, each with where it sits on the screen (dialogs placed by gravity). */
    private List<Object[]> windows() {
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mParams");
        Rect screen = screen(), at = new Rect();
        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            WindowManager.LayoutParams lp = params.get(i);
            if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0) continue;
            int gravity = lp.gravity == 0 && !out.isEmpty() ? Gravity.CENTER : lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity;
            Gravity.apply(gravity, v.getWidth(), v.getHeight(), screen, lp.x, lp.y, at);
            out.add(new Object[] {v, lp, new Rect(at)});
        }
        return out;
    }

    private Rect screen() {
        android.util.DisplayMetrics m = android.content.res.Resources.getSystem().getDisplayMetrics();
        return new Rect(0, 0, m.widthPixels, m.heightPixels);
    }

    /** Pointers down at from, moved in steps to to (if given), held holdMs, then up. */
    private void touch(float[][] from, long holdMs, float[][]... to) {
        // Every event goes to the top window's view, whatever point it hits, shifted by that
        // window's offset. On a phone, the window manager picks the window for each touch.
        Object[] top = windows().get(windows().size() - 1);
        View v = (View) top[0];
        Rect at = (Rect) top[2];
        long down = SystemClock.uptimeMillis();
        float[][] p = from;
        send(v, at, down, MotionEvent.ACTION_DOWN, p);
        if (to.length > 0) {
            for (int s = 1; s <= 12; s++) {
                pump(16);
                float k = s / 12f;
                float[][] q = new float[from.length][];
                for (int i = 0; i < from.length; i++) q[i] = new float[] {from[i][0] + (to[0][i][0] - from[i][0]) * k, from[i][1] + (to[0][i][1] - from[i][1]) * k};
                send(v, at, down, MotionEvent.ACTION_MOVE, p = q);
            }
        }
        pump(Math.max(16, holdMs));
        send(v, at, down, MotionEvent.ACTION_UP, p);
    }

    private void send(View v, Rect at, long down, int action, float[][] points) {
        int count = points.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0] - at.left;
            coords[i].y = points[i][1] - at.top;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        if (count > 1 && action != MotionEvent.ACTION_MOVE) {
            // The second finger lands after the first and lifts before it.
            boolean isDown = action == MotionEvent.ACTION_DOWN;
            if (isDown) dispatch(v, MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, props, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0));
            dispatch(v, MotionEvent.obtain(down, SystemClock.uptimeMillis(), (isDown ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP) | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    count, props, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0));
            if (isDown) return;
            count = 1;
        }
        dispatch(v, MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0));
    }

    private void dispatch(View v, MotionEvent e) {
        v.dispatchTouchEvent(e);
        e.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** Two fingers spread apart around the centre: zoom in. */
    private void pinch() {
        Rect s = screen();
        float cx = s.exactCenterX(), cy = s.exactCenterY(), d = s.width() / 10f;
        touch(new float[][] {{cx - d, cy}, {cx + d, cy}}, 0, new float[][] {{cx - 3 * d, cy}, {cx + 3 * d, cy}});
    }

    private void key(int code) {
        List<Object[]> ws = windows();
        View v = (View) ws.get(ws.size() - 1)[0];
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Answers the picker the app started for a result with a content Uri of file. */
    private void photo(File file) throws FileNotFoundException {
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        ShadowActivity shadow = Shadows.shadowOf(activity());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) throw new IllegalStateException("the app has not opened a picker");
        Uri uri = Uri.parse("content://media/external/images/media/" + (1000 + ++photos));
        // No picker is shown. The request is answered at once with RESULT_OK and a Uri that the
        // shadow content resolver serves from the file, whereas on a phone the user would choose
        // in a picker app.
        Shadows.shadowOf(activity().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        System.out.println("picker " + started.intent.getAction() + " answered with " + file);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Draws every window into one picture: the activity, then dialogs (dimmed behind) where gravity puts them. */
    private void shot(File file) throws Exception {
        pump(100);
        Rect s = screen();
        Bitmap bitmap = Bitmap.createBitmap(s.width(), s.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        // Only this app's windows are drawn, on black, so the picture has no status or navigation
        // bar as a phone screenshot would.
        for (Object[] w : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w[1];
            Rect at = (Rect) w[2];
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            canvas.save();
            canvas.translate(at.left, at.top);
            ((View) w[0]).draw(canvas);
            canvas.restore();
        }
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + s.width() + "x" + s.height() + ")");
    }

    // ── The stand-in server, from the script ────────────────────────────

    /** server update VERSION [mandatory] [bad-checksum|failed-download] | server update off | server expire */
    private void server(String[] n) {
        StandInServer server = standIns.server;
        if (n[0].equals("expire")) {
            server.expireAllTokens();
        } else if (n[0].equals("update")) {
            String all = String.join(" ", n);
            server.offerUpdate("controller", n[1].equals("off") ? null : n[1], all.contains("mandatory"),
                    all.contains("bad-checksum") ? StandInServer.UpdateFault.BAD_CHECKSUM
                            : all.contains("failed-download") ? StandInServer.UpdateFault.FAILED_DOWNLOAD : StandInServer.UpdateFault.NONE);
        } else {
            throw new IllegalArgumentException("server update|expire");
        }
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }
}
