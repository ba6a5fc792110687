/*
 * Base for Robolectric tests that launch MainActivity, find views by their visible text, click,
 * type into dialogs, and send touch and location events before waiting for results. Before each
 * test it starts ServerStandIn and clears the SignInStandIn account; after each it tears down the
 * activity, the server and any client the test made. Work from NativeApi's worker thread reaches
 * the main looper only when idle() or await() advances it. For that reason, helpers that act on
 * the UI end with idle(), and anything that waits on the network goes through await(). Local data
 * is read and written through separate NativeStore instances on the same database file.
 */
package pro.galnerix.app.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pro.galnerix.stubs.ServerStandIn;
import pro.galnerix.stubs.SignInStandIn;

/** Drives the app's screens as a user would, against the server and sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public abstract class AppTestSupport {
    /**
     * Email addresses of two test accounts that the tests sign in with or return from the test
     * server.
     */
    static final String JANA = "jana.dvorakova@example.org", PETR = "petr.novak@example.org";
    protected Application app;
    protected ServerStandIn server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ServerStandIn.start(app);
        SignInStandIn.setAccount(null, null);
    }

    @After
    public void stopServer() {
        // The activity is taken through pause, stop and destroy before the server stops; a null
        // controller means no activity was launched.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        SignInStandIn.setAccount(null, null);
        // Only a client created through api() is closed here; the activity's own client is left
        // alone.
        if (api != null) api.close();
    }

    /**
     * Created lazily by api(), and null until a test asks for it.
     */
    private NativeApi api;

    /** A client of the test's own, beside the activity's. */
    NativeApi api() {
        if (api == null) api = new NativeApi(app);
        return api;
    }

    JSONObject stored(String key) {
        // A fresh store for each read, closed at once; load() gives an empty object for a missing
        // key or unparsable text.
        NativeStore store = new NativeStore(app);
        try {
            return store.load(key);
        } finally {
            store.close();
        }
    }

    void seed(String key, JSONObject value) {
        NativeStore store = new NativeStore(app);
        // The seed must be written, otherwise the test fails before the app starts.
        assertTrue(store.save(key, value));
        store.close();
    }

    MainActivity launch() {
        // setup() runs the activity through create, start and resume; the idle() after it lets the
        // main-thread work posted during startup run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    MainActivity relaunch() {
        // Destroys the current activity and builds a new one, so whatever the new one shows must
        // come from storage; launch() has to have run first.
        controller.pause().stop().destroy();
        return launch();
    }

    /** Runs what is due on the main thread, a frame later. */
    static void idle() {
        // Advances the main looper's clock by 20 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the background worker and the main thread run until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Up to 500 rounds, each running the main looper for 20 ms of its clock and then sleeping
        // 10 ms of real time so the real worker thread can progress. That is about five seconds of
        // real sleep before the test fails. An interrupt returns without failing.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException stop) {
                return;
            }
        }
        fail("condition not reached");
    }

    static List<View> all(View root) {
        // Breadth-first: the list grows while it is walked, so children are appended behind their
        // parents and the root comes first.
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) views.add(group.getChildAt(j));
            }
        }
        return views;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The view whose text or content description is exactly this, or null. */
    static View find(Activity activity, String text) {
        for (View view : all(root(activity))) {
            // On the same view a text match is checked before the content description, and the
            // first view in breadth-first order wins.
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
            if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        }
        return null;
    }

    static boolean shows(Activity activity, String part) {
        // Substring match on TextViews, which include Buttons and EditTexts.
        for (View view : all(root(activity))) if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return true;
        return false;
    }

    static void awaitText(Activity activity, String text) {
        await(() -> find(activity, text) != null);
    }

    static void click(Activity activity, String text) {
        View view = find(activity, text);
        // Fails the test with the missing text instead of throwing a NullPointerException.
        assertNotNull("no view " + text, view);
        view.performClick();
        idle();
    }

    static <T extends View> T first(Activity activity, Class<T> type) {
        // First match in breadth-first order, which is the match nearest the root.
        for (View view : all(root(activity))) if (type.isInstance(view)) return type.cast(view);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Picks a row of the latest list dialog by its text. */
    static void choose(String item) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        // The whole item text must be equal, not just contained.
        int index = Arrays.asList(items).indexOf(item);
        assertTrue("no item " + item + " in " + Arrays.toString(items), index >= 0);
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    static void press(int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE.
        dialog().getButton(which).performClick();
        idle();
    }

    /** Types into the EditTexts of the latest dialog's own view, in order. */
    static void type(String... texts) {
        List<EditText> fields = new ArrayList<>();
        // EditTexts are gathered in breadth-first order from the dialog's window. A text beyond
        // the last field throws IndexOutOfBoundsException, and fields beyond the last text keep
        // their content.
        for (View view : all(dialog().getWindow().getDecorView())) if (view instanceof EditText) fields.add((EditText) view);
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void signIn(String email) {
        // The account is set before the button is pressed so the sign-in flow returns it. When the
        // sign-in button is not on screen, the Today tab is opened first to show it.
        SignInStandIn.setAccount(email, "Tester");
        if (find(main, "Přihlásit se přes Google") == null) click(main, "Dnes – otevřít");
        click(main, "Přihlásit se přes Google");
        // Waits for the success toast and then for the gardens' loading text to go away, so the
        // garden list has arrived before the test goes on.
        await(() -> "Přihlášení k Herbinu bylo úspěšné.".equals(toast()));
        await(() -> !shows(main, "Načítám vaše zahrady"));
    }

    /** A touch gesture at view coordinates: down at the first point, moves, up at the last. */
    static void touch(View view, float... xy) {
        // All events share this down time, and the event for index i is stamped i * 10 ms later,
        // so consecutive points are 20 ms apart. Four values give DOWN at the first point and UP
        // at the second 20 ms later; an odd count of values throws.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // With a single pair, i is both 0 and length - 2; the first test wins, so the event is
            // DOWN and the extra UP below completes a tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i * 10L, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            if (action == MotionEvent.ACTION_DOWN && xy.length == 2) {
                // The UP lands at the same point 10 ms after the DOWN.
                event = MotionEvent.obtain(time, time + 10L, MotionEvent.ACTION_UP, xy[0], xy[1], 0);
                view.dispatchTouchEvent(event);
                event.recycle();
            }
        }
        idle();
    }

    void grantLocation() {
        // Grants both location permissions and enables the GPS provider, so the app can request
        // updates and a simulated location reaches it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Delivers one GPS location to the app's listeners. time in milliseconds serves as the
     * wall-clock time and, multiplied by 1_000_000, as the elapsed-realtime nanos, so ages
     * computed either way agree.
     */
    void fix(double lat, double lon, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** A server on the app's address that answers each path with route's {status, body}. */
    HttpServer fakeServer(Function<String, String[]> route) throws Exception {
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(app.getString(R.string.galnerix_api_base)).getPort()), 0);
        fake.createContext("/", exchange -> {
            // The route sees only the path, without the query string; answer[0] is the status code
            // as text and answer[1] the body.
            String[] answer = route.apply(exchange.getRequestURI().getPath());
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            // Each connection is closed after one answer.
            exchange.getResponseHeaders().set("Connection", "close");
            // -1 tells HttpServer there is no body, whereas 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        return fake;
    }

    /** Answers the activity's latest document request with a document that records what is written. */
    static String answerSaveRequest(Activity activity, String type) {
        // Takes the next intent started for a result and checks that it asks to create a document
        // of the given type.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals(type, request.getType());
        // The uptime suffix keeps the URIs of successive calls distinct.
        Uri uri = Uri.parse("content://documents/export-" + SystemClock.uptimeMillis());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, written);
        // Delivers RESULT_OK with the URI; idle() lets the activity write into the registered
        // stream before its text is returned.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return written.toString(StandardCharsets.UTF_8);
    }

    /** Answers the activity's latest open-document request with this text. */
    static void answerOpenRequest(Activity activity, String text) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        Uri uri = Uri.parse("content://documents/open-" + SystemClock.uptimeMillis());
        // Reads from the registered URI get exactly these UTF-8 bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }
}
