package net.brileria.mobiledesk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.*;
import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuDialogHelper;
import com.android.internal.view.menu.MenuItemImpl;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

/**
 * Test host (not part of the app): starts an Activity under Robolectric, answers its permission
 * request as the device does, and plays steps on it as a finger and a keyboard would (see step()).
 * Screens are written as PNG files under target/screens.
 */
public class Host {
    public ActivityController<? extends Activity> controller;
    public Activity activity;
    private int shots;
    private View lastLongPressed;

    /** Starts MobileDeskActivity and answers its permission prompt as Android 15 does (see start(Class)). */
    public static Host start() { return start(MobileDeskActivity.class); }

    public static Host start(Class<? extends Activity> type) {
        // A new start, as in a new process: the Activity's statics outlive the previous test.
        MobileDeskActivity.isSetContentViewExecuted = false;
        MobileDeskActivity.isRequestPermissionsExecuted = false;
        MobileDeskActivity.m_CurrentView = null;
        MGlobal.setDefaultConnectionParameters(); // server and port as at class initialisation
        MGlobal.currentDialog = MGlobal.savedDialog = null;
        MGlobal.currentDialogId = MGlobal.savedDialogId = 0;
        MGlobal.m_Canvas = null; // a session's canvas and parser, as before any connection
        MGlobal.m_Parser = null;
        try {
            java.lang.reflect.Field old = MobileDeskActivity.class.getDeclaredField("m_OldViews");
            old.setAccessible(true);
            ((List<?>) old.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Host host = new Host();
        host.activity = (host.controller = Robolectric.buildActivity(type).setup()).get();
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        if (request != null) { // as Android 15 answers an app targeting SDK 34: the storage permissions refused without asking, the rest allowed
            String[] asked = request.requestedPermissions;
            int[] results = new int[asked.length];
            for (int i = 0; i < asked.length; i++)
                if (asked[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) || asked[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shadowOf(host.activity.getApplication()).denyPermissions(asked[i]);
                    results[i] = PackageManager.PERMISSION_DENIED;
                } else shadowOf(host.activity.getApplication()).grantPermissions(asked[i]);
            host.activity.onRequestPermissionsResult(request.requestCode, asked, results);
        }
        host.controller.windowFocusChanged(true);
        host.idle();
        host.takeIntents(); // the permission prompt itself
        return host;
    }

    /** Runs the main looper while its clock moves ms ahead (50 ms: the next frames, layout and drawing). */
    public void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    public void idle() { idle(50); }

    /** Performs one step: tap, longpress, type, key, menu, context, button or wait (see the README). */
    public void step(String line) throws Exception {
        String s = line.trim();
        int sp = s.indexOf(' ');
        String cmd = sp < 0 ? s : s.substring(0, sp), arg = sp < 0 ? "" : s.substring(sp + 1).trim();
        switch (cmd) {
            case "tap": touch(find(arg, View.class), false); break;
            case "longpress": touch(lastLongPressed = find(arg, View.class), true); break;
            case "type": type(arg); break;
            case "key": key(arg); break;
            case "menu": menu(arg); break;
            case "context": context(arg); break;
            case "button": touch(find(arg, Button.class), false); break;
            case "wait": waitMs(Long.parseLong(arg)); break;
            default: throw new IllegalArgumentException("Unknown step: " + line);
        }
        idle();
    }

    /** The showing windows, bottom first: the activity's, then menus, dialogs, popups. */
    public List<View> windows() {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        List<View> list = new ArrayList<>();
        for (String name : wm.getViewRootNames()) if (wm.getRootView(name).isShown()) list.add(wm.getRootView(name));
        return list;
    }

    /** The view of the type showing the text (its text or content description), as look() finds it. */
    public <T extends View> T find(String text, Class<T> type) {
        T v = look(text, type);
        if (v == null) throw new AssertionError("No " + type.getSimpleName() + " shows \"" + text + "\"; screen: " + screenTexts());
        return v;
    }

    /** Exact text first, then a text containing it (any case); the top window first. Null if none. */
    public <T extends View> T look(String text, Class<T> type) {
        List<View> windows = windows();
        for (int exact = 1; exact >= 0; exact--)
            for (int i = windows.size() - 1; i >= 0; i--)
                for (View v : views(windows.get(i)))
                    if (type.isInstance(v) && shows(v, text, exact == 1)) return type.cast(v);
        return null;
    }

    private static boolean shows(View v, String text, boolean exact) {
        CharSequence label = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        return label != null && (exact ? label.toString().trim().equals(text) : label.toString().toLowerCase().contains(text.toLowerCase()));
    }

    /** The shown views under root, in layout order. */
    public static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        if (root.isShown()) out.add(root);
        for (int i = 0; root.isShown() && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** A finger on the middle of the view (scrolled into sight first): a tap, or held for a long press. */
    public void touch(View v, boolean longPress) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        idle();
        int[] at = new int[2];
        v.getLocationInWindow(at); // window coordinates
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        send(v.getRootView(), MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(longPress ? ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100 : 50);
        send(v.getRootView(), MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(ViewConfiguration.getPressedStateDuration() + 50);
    }

    /** Hands an input event to the window of root, as the system's input dispatcher does. */
    private void send(View root, InputEvent e) {
        if (e instanceof MotionEvent) ((MotionEvent) e).setSource(InputDevice.SOURCE_TOUCHSCREEN);
        root.getViewRootImpl().dispatchInputEvent(e);
        idle();
    }

    public View top() { List<View> w = windows(); return w.get(w.size() - 1); }

    /** The focused view of the top window (or of the activity). */
    public View focused() { View v = top().findFocus(); return v != null ? v : activity.getCurrentFocus(); }

    /** "text" into the focused view, or "label = text" into the (enabled) EditText after that label in the top window. */
    public void type(String arg) {
        int eq = arg.indexOf(" = ");
        View target = focused();
        if (eq >= 0) {
            target = null;
            String label = arg.substring(0, eq).trim();
            View win = top(); // the top window that shows the label (a text-selection popup may stand above it)
            for (View w : windows()) for (View v : views(w)) if (shows(v, label, false)) win = w;
            List<View> all = views(win);
            for (int exact = 1; exact >= 0 && target == null; exact--)
                for (int i = 0; i < all.size() && target == null; i++) {
                    if (all.get(i) instanceof EditText || !shows(all.get(i), label, exact == 1)) continue;
                    int j = i + 1;
                    while (j < all.size() && !(all.get(j) instanceof EditText)) j++;
                    if (j < all.size() && all.get(j).isEnabled()) target = all.get(j);
                }
            if (target == null) throw new AssertionError("No field after \"" + label + "\"; screen: " + screenTexts());
            touch(target, false);
            arg = arg.substring(eq + 3);
        }
        if (target == null) throw new AssertionError("No focused view to type into");
        InputConnection ic = target.onCreateInputConnection(new EditorInfo());
        if (ic != null) { // the soft keyboard; a field after a label gets its text replaced
            if (eq >= 0) ic.setSelection(0, ((TextView) target).length());
            ic.commitText(arg, 1);
            return;
        }
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray()))
            send(target.getRootView(), e);
    }

    /** A named key (Enter, Back, Menu, Tab, Del, Escape, F1, VolumeUp, DpadDown, A, Ctrl+X, Shift+F10...) pressed and released. */
    public void key(String name) {
        String[] parts = name.split("\\+");
        int meta = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            String m = parts[i].toLowerCase();
            meta |= m.equals("ctrl") ? KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON
                    : m.equals("alt") ? KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON : KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_"
                + parts[parts.length - 1].replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("Unknown key: " + name);
        View top = top();
        long t = SystemClock.uptimeMillis();
        send(top, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta));
        send(top, new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, meta));
    }

    /**
     * Picks options-menu items by title ("Impostazioni > Log" for a submenu): taps the item in a showing menu
     * or submenu, else fills the options menu through the activity, as the window's menu panel does, and
     * selects the item there; an item with a submenu then shows it as a dialog.
     */
    public void menu(String path) {
        for (String title : path.split(" > ")) {
            TextView shown = lookAbove(title);
            if (shown != null) { touch(shown, false); continue; }
            MenuBuilder menu = new MenuBuilder(activity);
            menu.setCallback(new MenuBuilder.Callback() {
                @Override public boolean onMenuItemSelected(MenuBuilder m, MenuItem it) { return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, it); }
                @Override public void onMenuModeChange(MenuBuilder m) {}
            });
            if (!activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu) | !activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu))
                throw new AssertionError("The activity shows no options menu");
            MenuItemImpl item = (MenuItemImpl) item(menu, title);
            if (item == null) throw new AssertionError("No menu item \"" + title + "\"; screen: " + screenTexts());
            item.invoke();
            if (item.hasSubMenu() && item.getSubMenu().hasVisibleItems()) new MenuDialogHelper((MenuBuilder) item.getSubMenu()).show(null);
            activity.onPanelClosed(Window.FEATURE_OPTIONS_PANEL, menu);
            idle();
        }
    }

    /** A TextView showing the text in a window above the activity's (a menu, dialog or popup). */
    private TextView lookAbove(String text) {
        TextView v = look(text, TextView.class);
        return v != null && v.getRootView() != activity.getWindow().getDecorView() ? v : null;
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem it = menu.getItem(i);
            if (it.isVisible() && String.valueOf(it.getTitle()).equals(title)) return it;
            MenuItem sub = it.hasSubMenu() ? item(it.getSubMenu(), title) : null;
            if (sub != null) return sub;
        }
        return null;
    }

    /** Picks a context-menu item: in a showing menu, else in the one the long-pressed (or focused, or content) view opens. */
    public void context(String title) {
        if (lookAbove(title) == null) {
            View v = lastLongPressed != null && lastLongPressed.isShown() ? lastLongPressed : focused();
            (v != null ? v : ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).showContextMenu();
            idle();
        }
        touch(find(title, TextView.class), false);
    }

    /** Runs the main looper for ms milliseconds of real time (for the network), its clock moving along. */
    public void waitMs(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; idle(20)) Thread.sleep(20);
    }

    /** The texts of the visible TextViews (buttons too, fields as [text]), one string per window, bottom first. */
    public List<String> screenTexts() {
        List<String> out = new ArrayList<>();
        for (View w : windows()) {
            StringBuilder sb = new StringBuilder();
            for (View v : views(w))
                if (v instanceof TextView) {
                    String t = ((TextView) v).getText().toString().trim().replaceAll("\\s*\n\\s*", " ");
                    if (v instanceof EditText) t = "[" + t + "]";
                    if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            out.add(sb.toString());
        }
        return out;
    }

    /** The Intents handed to the system since the last call. */
    public List<Intent> takeIntents() {
        List<Intent> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) out.add(i);
        return out;
    }

    /** Draws the activity's window, with the showing menus/dialogs/popups on top, into target/screens/name.png. */
    public File snapshot(String name) throws Exception {
        View base = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View v : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            Rect at = new Rect();
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity, v.getWidth(), v.getHeight(),
                    new Rect(0, 0, base.getWidth(), base.getHeight()), lp.x, lp.y, at);
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor((int) (lp.dimAmount * 255) << 24);
            canvas.save();
            canvas.translate(at.left, at.top);
            v.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screens", name.replaceAll("[^\\w.-]+", "_") + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** True once the app has ended its process or finished its activity. */
    public boolean ended() {
        return ShadowProcess.wasKilled(android.os.Process.myPid()) || activity.isFinishing();
    }

    /** Writes the screen as NN-step.png and prints its texts and the Intents handed to the system (with their extras). */
    public void report(String step) throws Exception {
        System.out.println("SCREEN " + snapshot(String.format("%02d-%s", shots++, step)));
        for (String texts : screenTexts()) System.out.println("  TEXTS " + texts);
        for (Intent i : takeIntents())
            System.out.println("  INTENT act=" + i.getAction() + " data=" + i.getDataString() + " type=" + i.getType()
                    + (i.getComponent() != null ? " cmp=" + i.getComponent().flattenToShortString() : "")
                    + (i.getExtras() != null ? " extras=" + i.getExtras().keySet().stream().map(k -> k + "=" + i.getExtras().get(k)).collect(Collectors.joining(", ")) : ""));
        if (ended()) System.out.println("  ENDED: the app ended its process or activity");
    }
}
