/*
 * Runs the app's single-activity shell: a top bar, a page area rebuilt on every tab switch, a
 * bottom navigation row and a GPS status strip. Each tab is drawn by one show method into a fresh
 * scroll view, and only the garden tab creates the live map canvas. Map work is held in shared
 * lists (features, reference layer, GPS track, manual draft) and persisted as one JSON snapshot
 * per user and garden scope. Sign-in, garden lists, species search, pieces and care tours come
 * from asynchronous API callbacks. Each callback checks the current tab or scope before drawing,
 * so a late response cannot overwrite a newer page.
 */
package pro.galnerix.app.beta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything runs on the UI thread. API callbacks and location updates mutate the same fields the
 * views read. The location listener is registered on the main looper for that reason. Scope
 * switches always save the current scope first, then clear or reload the shared lists, so work
 * never lands under the wrong storage key.
 */
public final class MainActivity extends Activity {
    /**
     * Request code matched in onRequestPermissionsResult. Any other code is ignored there.
     */
    private static final int LOCATION_PERMISSION = 540;
    /**
     * Request code for the export document picker, matched in onActivityResult.
     */
    private static final int CREATE_EXPORT = 541;

    /** Surface colours used by the native shell. */
    private static final int GREEN = 0xff234a30, DARK = 0xff193423, PAPER = 0xfff8f3e5;
    private static final int IVORY = 0xffededdc, GOLD = 0xffa17c43;

    /**
     * The user's own map features for the current scope. While the map is open, the canvas's list
     * is authoritative, and snapshot copies it back here before each save.
     */
    private final ArrayList<MapFeature> features = new ArrayList<>();
    /**
     * Read-only features fetched from the server for the selected garden, capped at 1200. They are
     * cleared on every scope or user change so one garden's layer never shows over another.
     */
    private final ArrayList<MapFeature> reference = new ArrayList<>();
    /**
     * Accepted GPS samples of the current walk, capped at 10000 in onFix and on load.
     */
    private final ArrayList<GeoCore.Sample> gpsTrack = new ArrayList<>();
    /**
     * Vertices of an unfinished hand-drawn shape. They are restored into the canvas so a
     * half-drawn outline survives tab switches and restarts.
     */
    private final ArrayList<GeoCore.Point> savedDraft = new ArrayList<>();
    /**
     * Null means guest. The id inside it forms part of the storage and preference keys.
     */
    private JSONObject user;
    private ArrayList<JSONObject> gardens = new ArrayList<>();
    /**
     * gardenScope is either "local" or a server garden id in decimal. tab names the page currently
     * drawn and decides which late callbacks may re-render.
     */
    private String gardenScope = "local", tab = "today";
    /**
     * Both false means the garden list is still loading or was never requested. failed drives the
     * retry prompt on the Today page.
     */
    private boolean gardensLoaded = false, gardensFailed = false;
    /**
     * Last known map centre, kept outside the canvas so a rebuilt map opens at the same place.
     */
    private GeoCore.Point savedCenter;
    /**
     * Most recent location sample, whether or not it was accepted into the track. Point placement
     * reuses it when it is accurate and fresh enough.
     */
    private GeoCore.Sample lastFix;
    private LocationManager locationManager;
    private LocationListener listener;
    private NativeApi api;
    private NativeStore store;
    private NativeAuth auth;

    private FrameLayout pageFrame;
    private LinearLayout pageContent, bottomBar, infoBar;
    private TextView statusText, mapStatus;
    /**
     * Non-null only while the garden tab is shown. render resets it, and many methods treat null
     * as "map closed" and return early.
     */
    private GardenCanvasView nativeMap;
    private Button nativeIntentButton;
    /**
     * Cycles through "existing", "planned" and "uncertain". It is stamped on newly captured
     * features.
     */
    private String observationIntent = "existing";
    /**
     * recording means samples are appended to gpsTrack, while gpsActive only means updates are
     * requested. pendingHere waits for a fix of 50 m or better to confirm a point.
     */
    private boolean recording = false, gpsActive = false, pendingHere = false;
    /**
     * wantedLocation keeps the requested action (1 single fix, 2 walk) across the permission
     * prompt. rejected counts samples the quality check refused.
     */
    private int wantedLocation = 0, rejected = 0;
    /**
     * Time of the last save. onFix uses it to write a recording walk at most about every 2.5 s.
     */
    private long lastSaved = 0L;
    /**
     * Type, label and geometry chosen in "what is here", applied to the next point or drawing. The
     * null key and label mean plain untyped drawing.
     */
    private String captureKey = null, captureLabel = null, captureGeometry = "Point";
    private Long captureSpeciesId = null;
    /**
     * GeoJSON text waiting for the user to pick an export location. It is cleared once the picker
     * returns.
     */
    private String pendingGeoJson = null;

    /**
     * Converts density-independent units to pixels, rounded to the nearest pixel. For example, at
     * density 2.75, dp(16) = round(44.0) = 44 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The corner radius and the 1 dp stroke width are given in dp. A stroke colour of 0 means no
     * border, so a fully transparent border cannot be requested.
     */
    private GradientDrawable rounded(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * The size is in scaled pixels, as TextView.setTextSize uses. serif switches to the platform
     * serif family, which is used for headings.
     */
    private TextView label(String text, int size, int color, boolean serif) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (serif) view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        return view;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * A fixed-height spacer that is 1 px wide, used for vertical gaps in vertical layouts.
     */
    private void space(LinearLayout layout, int height) {
        layout.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * Body text in muted green with 3 dp extra line spacing. It spans the full width with a 14 dp
     * bottom gap.
     */
    private void paragraph(LinearLayout layout, String text) {
        TextView view = label(text, 13, 0xff61725d, false);
        view.setLineSpacing(dp(3), 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(14);
        layout.addView(view, params);
    }

    /**
     * The shared button factory. Primary buttons get white text on the primary background, and the
     * others get green text. All caps is turned off so the labels keep their own casing.
     */
    private Button button(String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(13);
        button.setTextColor(primary ? 0xffffffff : GREEN);
        button.setBackground(BitMaterials.action(this, primary));
        button.setPadding(dp(8), dp(7), dp(8), dp(7));
        button.setMinHeight(dp(46));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Full-width button, 48 dp tall, followed by a 10 dp gap.
     */
    private void addButton(LinearLayout layout, String text, boolean primary, Runnable action) {
        Button button = button(text, primary, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
        params.bottomMargin = dp(10);
        layout.addView(button, params);
    }

    /**
     * Two equal-weight buttons side by side. The first is always primary and carries a 7 dp gap to
     * its right. The loop index picks the label and action for each.
     */
    private void pair(LinearLayout layout, String a, Runnable ra, String b, Runnable rb) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER);
        for (int i = 0; i < 2; i++) {
            Button button = button(i == 0 ? a : b, i == 0, i == 0 ? ra : rb);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(47), 1);
            if (i == 0) params.rightMargin = dp(7);
            row.addView(button, params);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(10);
        layout.addView(row, params);
    }

    private void section(LinearLayout layout, String title) {
        TextView view = label(title, 24, GREEN, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(9);
        params.bottomMargin = dp(12);
        layout.addView(view, params);
    }

    /**
     * Tappable summary card with a chevron in the title. A null action leaves it as a plain,
     * non-focusable info card. When an action is set, the title doubles as the accessibility
     * description.
     */
    private void card(LinearLayout layout, String title, String text, Runnable action) {
        LinearLayout card = vertical();
        card.setPadding(dp(16), dp(13), dp(16), dp(13));
        card.setBackground(BitMaterials.surface(this, BitMaterials.PAPER, 13));
        TextView heading = label(title + "   ›", 18, GREEN, true);
        card.addView(heading);
        TextView subtitle = label(text, 12, 0xff717f6c, false);
        subtitle.setPadding(0, dp(5), 0, 0);
        subtitle.setLineSpacing(dp(2), 1);
        card.addView(subtitle);
        if (action != null) {
            card.setOnClickListener(v -> action.run());
            card.setFocusable(true);
            card.setContentDescription(title);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(9);
        layout.addView(card, params);
    }

    /**
     * Writes the message to the bottom status strip as well, so it stays visible after the toast
     * fades.
     */
    private void toast(String message) {
        if (statusText != null) statusText.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Startup order matters here. Storage and API are created first, then loadLocal restores the
     * guest or remembered scope before the shell is built, so the first Today page already knows
     * about local drafts. The session check only runs when a stored credential exists.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        getWindow().setStatusBarColor(DARK);
        getWindow().setNavigationBarColor(DARK);
        store = new NativeStore(this);
        api = new NativeApi(this);
        auth = new NativeAuth(this, api);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        loadLocal();
        createShell();
        render("today");
        if (api.vault().get() != null) {
            // On success, guest work is saved under the guest key before user changes. The new
            // user's scope is then resolved and their data loaded.
            api.get("/api/me", (data, error) -> {
                if (error == null && data != null && data.optInt("id", 0) > 0) {
                    saveLocal();
                    user = data;
                    gardenScope = rememberedGardenScope();
                    loadLocal();
                    getGardens();
                } else if ("authentication_required".equals(error)) {
                    // Session expired: drop only the stored credential; local work stays.
                    api.vault().clear();
                    user = null;
                }
                // Re-renders only if the user is still on Today, or on the map that a new user's
                // scope has replaced, when the response arrives.
                if (tab.equals("today") || (tab.equals("garden") && nativeMap == null)) render(tab);
            });
        }
    }

    /**
     * Builds the persistent chrome once: top bar, page frame, bottom navigation and info strip.
     * render later refills only the page frame and the navigation row.
     */
    private void createShell() {
        LinearLayout shell = vertical();
        shell.setBackground(BitMaterials.surface(this, BitMaterials.PARCHMENT, 0));
        // On Android 11 and later the shell draws edge to edge and pads itself by the system bar
        // and cutout insets. Older versions let the framework fit system windows instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            shell.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(0, Math.max(0, bars.top), 0, Math.max(0, bars.bottom));
                return insets;
            });
        } else {
            shell.setFitsSystemWindows(true);
        }
        setContentView(shell);

        LinearLayout topbar = horizontal();
        topbar.setPadding(dp(16), dp(10), dp(16), dp(10));
        topbar.setBackgroundColor(GREEN);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_launcher);
        topbar.addView(logo, new LinearLayout.LayoutParams(dp(43), dp(43)));
        LinearLayout brandText = vertical();
        brandText.setPadding(dp(9), 0, 0, 0);
        brandText.addView(label("Galnerix", 25, 0xffffffff, true));
        // Fallback label used if the package version cannot be read.
        String versionName = "vývojová verze";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        brandText.addView(label("NATIVNÍ ANDROID · " + versionName, 9, 0xffd5d6bb, false));
        topbar.addView(brandText, new LinearLayout.LayoutParams(0, -2, 1));
        topbar.addView(button("Účet", false, () -> render("more")), new LinearLayout.LayoutParams(dp(75), dp(40)));
        shell.addView(topbar);

        pageFrame = new FrameLayout(this);
        // Zero height with weight 1 lets the page frame take all space left between the top bar
        // and the bottom bars.
        shell.addView(pageFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        bottomBar = horizontal();
        bottomBar.setGravity(Gravity.CENTER);
        bottomBar.setPadding(dp(5), dp(6), dp(5), dp(6));
        bottomBar.setBackground(BitMaterials.surface(this, BitMaterials.PAPER, 0));
        shell.addView(bottomBar, new LinearLayout.LayoutParams(-1, dp(67)));

        infoBar = horizontal();
        infoBar.setPadding(dp(11), dp(5), dp(11), dp(5));
        infoBar.setBackgroundColor(0xffe3e7d7);
        statusText = label("GPS vypnutá · měření zůstává v telefonu", 11, GREEN, false);
        infoBar.addView(statusText, new LinearLayout.LayoutParams(-1, -2));
        shell.addView(infoBar, new LinearLayout.LayoutParams(-1, dp(31)));
    }

    /**
     * Saving comes first, because snapshot reads the open canvas, and nativeMap is cleared further
     * down. Each call discards the previous page's views entirely and builds a new scroll view, so
     * page state lives in fields, not views.
     */
    private void render(String destination) {
        if (nativeMap != null) saveLocal();
        tab = destination;
        pageFrame.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        pageContent = vertical();
        pageContent.setPadding(dp(16), dp(16), dp(16), dp(28));
        scroll.addView(pageContent);
        pageFrame.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        bottomBar.removeAllViews();
        // Label and destination pairs. The "record" entry opens capture instead of becoming a tab.
        String[][] nav = {{"Dnes", "today"}, {"Zahrada", "garden"}, {"+ Záznam", "record"}, {"Atlas", "atlas"}, {"Více", "more"}};
        for (String[] item : nav) {
            boolean action = "record".equals(item[1]);
            // A button is drawn as primary when it is the record action or the current tab. Each
            // item is final per loop pass, so the lambda captures its own destination.
            Button tabButton = button(item[0], action || item[1].equals(tab), action ? this::openCapture : () -> render(item[1]));
            tabButton.setTextSize(11);
            tabButton.setContentDescription(action ? "Přidat nový soukromý záznam" : item[0] + (item[1].equals(tab) ? " – právě jste zde" : " – otevřít"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
            params.rightMargin = dp(2);
            bottomBar.addView(tabButton, params);
        }
        // The GPS status strip is shown only on the garden tab.
        if (infoBar != null) infoBar.setVisibility("garden".equals(tab) ? LinearLayout.VISIBLE : LinearLayout.GONE);
        // Only showGarden recreates the map, so every other page sees null and map-dependent
        // callbacks stop.
        nativeMap = null;
        if (tab.equals("today")) showToday();
        else if (tab.equals("garden")) showGarden();
        else if (tab.equals("atlas")) showAtlas();
        else if (tab.equals("pieces")) showPieces();
        else if (tab.equals("care")) showCare();
        else showMore();
    }

    /**
     * Back returns to Today from any other page. Only on Today does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (!"today".equals(tab)) {
            render("today");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Location updates stop whenever the activity leaves the foreground, so walks record only
     * while the app is open, and the current work is written to storage.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (gpsActive) stopGps();
        saveLocal();
    }

    @Override
    protected void onDestroy() {
        if (api != null) api.close();
        if (store != null) store.close();
        super.onDestroy();
    }

    /**
     * One stored garden choice per account, keyed by the user's id read as a string. Guests get a
     * fixed key.
     */
    private String gardenPreferenceKey() {
        return "selected_garden_" + (user == null ? "guest" : user.optString("id", "0"));
    }

    /**
     * Accepts only "local" or a positive decimal id of up to 15 digits with no leading zero. For
     * example, "12" is kept, while "012" or a corrupted value falls back to "local".
     */
    private String rememberedGardenScope() {
        if (user == null) return "local";
        String saved = getPreferences(MODE_PRIVATE).getString(gardenPreferenceKey(), "local");
        return ("local".equals(saved) || saved.matches("[1-9][0-9]{0,14}")) ? saved : "local";
    }

    /**
     * True only for a signed-in user who has chosen a garden at least once through selectGarden.
     */
    private boolean hasExplicitGardenPreference() {
        return user != null && getPreferences(MODE_PRIVATE).contains(gardenPreferenceKey());
    }

    /**
     * Checks the current user's local scope, whatever scope is selected, for any saved feature,
     * draft vertex or track sample. It reads storage directly, so it reflects the last save rather
     * than unsaved canvas state.
     */
    private boolean hasLocalDraft() {
        if (store == null) return false;
        String userId = user == null ? "guest" : String.valueOf(user.optInt("id", 0));
        JSONObject stored = store.load("user:" + userId + ":garden:local");
        JSONArray savedFeatures = stored.optJSONArray("features");
        JSONArray draft = stored.optJSONArray("manual_draft");
        JSONArray track = stored.optJSONArray("track");
        return (savedFeatures != null && savedFeatures.length() > 0)
                || (draft != null && draft.length() > 0)
                || (track != null && track.length() > 0);
    }

    /**
     * The selected server garden counts only if its id is in the last loaded list. The local scope
     * always yields false.
     */
    private boolean selectedGardenIsAccessible() {
        if ("local".equals(gardenScope)) return false;
        for (JSONObject garden : gardens) {
            if (String.valueOf(garden.optLong("id")).equals(gardenScope)) return true;
        }
        return false;
    }

    /**
     * Collects the session, loading, draft and choice state into a single decision for the Today
     * page. The fifth argument is true only when the user explicitly chose the local sketch.
     */
    private GuidedEntry.Next entryDecision() {
        return GuidedEntry.next(
                user != null,
                gardensLoaded,
                gardensFailed,
                gardens.size(),
                hasExplicitGardenPreference() && "local".equals(gardenScope),
                hasLocalDraft(),
                selectedGardenIsAccessible());
    }

    /** Opens the garden map if needed, then asks what is being recorded. */
    private void openCapture() {
        // The garden page is rendered synchronously when needed. The dialog is posted so it opens
        // after the new map is attached, and the check is repeated in case the tab changed
        // meanwhile.
        if (!"garden".equals(tab) || nativeMap == null) render("garden");
        if (pageFrame != null) {
            pageFrame.post(() -> {
                if ("garden".equals(tab) && nativeMap != null) chooseWhatHere();
            });
        }
    }

    /**
     * Several gardens with none usable selected leads to the chooser. Otherwise the garden page
     * opens on the current scope.
     */
    private void openSelectedGarden() {
        if (gardensLoaded && gardens.size() > 1 && ("local".equals(gardenScope) || !selectedGardenIsAccessible())) {
            showGardenSelector();
            return;
        }
        // With exactly one garden, no local draft and no explicit choice, open that garden directly.
        if (gardensLoaded && gardens.size() == 1
                && "local".equals(gardenScope) && !hasLocalDraft() && !hasExplicitGardenPreference()) {
            // selectGarden also stores this choice, so later visits no longer count as having no
            // explicit preference.
            selectGarden(String.valueOf(gardens.get(0).optLong("id")));
            return;
        }
        render("garden");
    }

    /**
     * Saves first so the planting screen starts from the stored state. It receives the scope and
     * user id, with 0 for a guest.
     */
    private void openTreePlanting() {
        if (nativeMap != null) saveLocal();
        Intent intent = new Intent(this, TreePlantingActivity.class);
        intent.putExtra("gardenScope", gardenScope);
        intent.putExtra("userId", user == null ? 0 : user.optInt("id", 0));
        startActivity(intent);
    }

    /**
     * Page content depends on the session. Guests get sign-in and sketch buttons, ordered so an
     * existing draft is offered first. Signed-in users get one block chosen by entryDecision.
     */
    private void showToday() {
        TextView kicker = label("GALNERIX · MOJE ZAHRADA", 11, GOLD, false);
        kicker.setLetterSpacing(.1f);
        pageContent.addView(kicker);
        space(pageContent, 7);
        section(pageContent, "Dnes");
        addButton(pageContent, "🌳 Zasadit strom", true, this::openTreePlanting);
        paragraph(pageContent, "Nativní pětikrokový průvodce výsadbou: odrůda, místo, rozestupy, práce, následná péče. Koncept zůstává v tomto telefonu.");

        // The return skips the shared atlas card and footer below, so guests see only this block.
        if (user == null) {
            paragraph(pageContent, "Přihlaste se ke svým zahradám. Nebo pokračujte se soukromým náčrtem v tomto telefonu.");
            if (hasLocalDraft()) {
                addButton(pageContent, "Pokračovat v rozpracovaném náčrtu", true, () -> render("garden"));
                addButton(pageContent, "Přihlásit se přes Google", false, this::signIn);
            } else {
                addButton(pageContent, "Přihlásit se přes Google", true, this::signIn);
                addButton(pageContent, "Začít soukromý náčrt", false, () -> render("garden"));
            }
            return;
        } else {
            GuidedEntry.Next next = entryDecision();
            switch (next) {
                case LOADING_GARDENS:
                    paragraph(pageContent, "Načítám vaše zahrady…");
                    addButton(pageContent, "Místní náčrt bez odesílání", false, () -> selectGarden("local"));
                    break;
                case RETRY_GARDENS:
                    paragraph(pageContent, "Zahrady teď nelze načíst. Váš účet ani místní záznamy tím nezmizely.");
                    addButton(pageContent, "Zkusit načíst zahrady znovu", true, this::getGardens);
                    addButton(pageContent, "Pokračovat místně", false, () -> selectGarden("local"));
                    break;
                case PICK_GARDEN:
                    paragraph(pageContent, "Máte více zahrad. Nejprve vyberte tu, ve které budete pracovat.");
                    addButton(pageContent, "Vybrat zahradu", true, this::showGardenSelector);
                    break;
                case OPEN_GARDEN:
                    // A server garden is shown as view-only. Existing features come from the
                    // reference layer, and edits stay local.
                    paragraph(pageContent, gardenName() + " · stávající zahrada (jen prohlížení).");
                    addButton(pageContent, "Otevřít mou zahradu", true, this::openSelectedGarden);
                    addButton(pageContent, "+ Zaznamenat něco nového", false, this::openCapture);
                    break;
                case RESUME_LOCAL_DRAFT:
                    paragraph(pageContent, "V telefonu máte rozpracovaná soukromá měření. Nejsou odeslaná do vaší zahrady.");
                    addButton(pageContent, "Pokračovat v rozpracovaném náčrtu", true, () -> selectGarden("local"));
                    if (!gardens.isEmpty()) addButton(pageContent, "Zobrazit moje zahrady", false, this::showGardenSelector);
                    break;
                case LOCAL_ONLY:
                    paragraph(pageContent, "Zde můžete vytvářet místní náčrt. Bez potvrzené synchronizace se do online zahrady neodesílá.");
                    addButton(pageContent, "Otevřít soukromý náčrt", true, () -> render("garden"));
                    if (!gardens.isEmpty()) addButton(pageContent, "Změnit zahradu", false, this::showGardenSelector);
                    break;
                default:
                    addButton(pageContent, "Přihlásit se přes Google", true, this::signIn);
                    break;
            }
        }

        space(pageContent, 8);
        card(pageContent, "Hledat v botanickém Atlasu", "Vyberte rostlinu podle názvu nebo druhu.", () -> render("atlas"));
        // The care card is shown only when a loaded, accessible server garden is selected, since
        // the tour request needs its id.
        if (gardensLoaded && !gardens.isEmpty() && selectedGardenIsAccessible()) {
            card(pageContent, "Péče a obchůzka", "Prohlédnout dostupná zastavení a kontroly.", () -> render("care"));
        }
        paragraph(
                pageContent,
                "Kdykoli se můžete vrátit na Dnes. Místní návrhy zůstávají v telefonu, dokud je výslovně nepotvrdíte.");
    }

    /**
     * On success the previous session's work is saved before user changes. The new user's
     * remembered scope is then loaded and the garden list refetched. The garden flags are reset so
     * Today shows the loading state until the list arrives.
     */
    private void signIn() {
        toast("Spouštím nativní přihlášení Google…");
        auth.login((account, error) -> {
            if (error != null) {
                // Errors are shown in a dialog rather than a toast so the configuration hint stays
                // readable.
                new AlertDialog.Builder(this).setTitle("Přihlášení Google").setMessage(error + "\n\nAndroid OAuth klient musí být nakonfigurovaný pro tento balíček a jeho certifikát.").setPositiveButton("Rozumím", null).show();
                return;
            }
            saveLocal();
            user = account;
            gardenScope = rememberedGardenScope();
            // Drop the reference layer loaded for the previous session.
            reference.clear();
            gardensLoaded = false;
            gardensFailed = false;
            loadLocal();
            getGardens();
            toast("Přihlášení k Herbinu bylo úspěšné.");
            render("today");
        });
    }

    /**
     * Needs a stored credential, and returns silently without one. The flags are reset first so
     * Today shows "loading" while the request runs.
     */
    private void getGardens() {
        if (api.vault().get() == null) return;
        gardensFailed = false;
        gardensLoaded = false;
        api.getArray("/api/gardens", (data, error) -> {
            // A failure keeps the old garden list and any local data. Only the Today page is
            // redrawn to offer a retry.
            if (error != null || data == null) {
                gardensFailed = true;
                gardensLoaded = false;
                toast("Zahrady teď nelze načíst. Místní měření jsou zachovaná.");
                if ("today".equals(tab)) render("today");
                return;
            }
            gardens.clear();
            // Entries that are null or lack a positive id are dropped, so every garden in the list
            // has a usable id for scopes and menus.
            for (int index = 0; index < data.length(); index++) {
                JSONObject item = data.optJSONObject(index);
                // Skip entries without a valid id.
                if (item != null && item.optLong("id", 0) > 0) gardens.add(item);
            }
            gardensLoaded = true;
            gardensFailed = false;
            // Fall back to the local scope when the selected garden is no longer available.
            if (!"local".equals(gardenScope) && !selectedGardenIsAccessible()) {
                gardenScope = "local";
                reference.clear();
                loadLocal();
            }
            // When the policy allows opening a sole garden without asking, the local scope is
            // saved first and the view then switches to that garden. This path does not write the
            // preference, so it stays implicit.
            if (GuidedEntry.mayAutoSelectOnlyGarden(
                    true,
                    gardensLoaded,
                    gardens.size(),
                    hasExplicitGardenPreference(),
                    hasLocalDraft(),
                    !"local".equals(gardenScope))) {
                saveLocal();
                gardenScope = String.valueOf(gardens.get(0).optLong("id"));
                reference.clear();
                loadLocal();
            }
            // Only pages that depend on the garden list are redrawn.
            if (tab.equals("garden") || tab.equals("today")) render(tab);
        });
    }

    /**
     * Shows the local label, the loaded garden's name, or "#id" when the selected id is not in the
     * current list.
     */
    private String gardenName() {
        if ("local".equals(gardenScope)) return "Moje místní měření";
        for (JSONObject garden : gardens) if (String.valueOf(garden.optLong("id")).equals(gardenScope)) return garden.optString("name", "Moje zahrada");
        return "Zahrada #" + gardenScope;
    }

    /**
     * Saves the old scope, stores the choice per user (guests are not stored), and wipes all
     * in-memory map state, including the last fix and rejection count. It then loads the new scope
     * and opens the map on it.
     */
    private void selectGarden(String scope) {
        saveLocal();
        gardenScope = scope;
        if (user != null) {
            getPreferences(MODE_PRIVATE).edit().putString(gardenPreferenceKey(), scope).apply();
        }
        features.clear();
        reference.clear();
        gpsTrack.clear();
        savedDraft.clear();
        lastFix = null;
        rejected = 0;
        loadLocal();
        render("garden");
    }

    /**
     * The scope is validated against the same id pattern before it goes into the URL. The
     * requested scope is captured to spot late responses.
     */
    private void fetchGardenMap() {
        if (!gardenScope.matches("[1-9][0-9]{0,14}")) return;
        String requestedScope = gardenScope;
        api.get("/api/gardens/" + gardenScope + "/map", (map, error) -> {
            // Ignore responses for a garden that is no longer selected.
            if (!requestedScope.equals(gardenScope) || nativeMap == null) return;
            if (error != null || map == null) {
                toast("Mapu zahrady nelze načíst: " + (error == null ? "data chybí" : error));
                return;
            }
            JSONArray featureArray = map.optJSONArray("features");
            reference.clear();
            if (featureArray != null) {
                // At most 1200 features are read. Entries that are not objects or that fail to
                // parse are skipped, so one bad feature does not block the layer.
                for (int i = 0; i < Math.min(featureArray.length(), 1200); i++) {
                    JSONObject feature = featureArray.optJSONObject(i);
                    if (feature == null) continue;
                    try { reference.add(MapFeature.fromGeoJson(feature)); } catch (Exception ignored) {}
                }
            }
            nativeMap.setReference(reference);
            // The map centres on the garden's first point only when no centre was saved or set by
            // GPS before.
            if (savedCenter == null && !reference.isEmpty() && !reference.get(0).points.isEmpty()) {
                savedCenter = reference.get(0).points.get(0);
                nativeMap.setCenter(savedCenter);
            }
            toast("Načteno " + reference.size() + " stávajících prvků · jen čtení.");
        });
    }

    /**
     * Builds the map page. The canvas gets the shared lists and callbacks, then overlay controls,
     * the status line, paired tool buttons, export, and an empty panel that is filled when a
     * feature is tapped. The server layer is requested last.
     */
    private void showGarden() {
        if (gardens.isEmpty() && user == null) {
            TextView privateMap = label("Soukromé místní měření · bez přenosu na server", 11, GREEN, false);
            pageContent.addView(privateMap);
        }
        nativeMap = new GardenCanvasView(this);
        nativeMap.setFeatures(features);
        nativeMap.setReference(reference);
        if (savedCenter != null) nativeMap.setCenter(savedCenter);
        nativeMap.setTrack(gpsTrack);
        nativeMap.setDraft(savedDraft);
        if (lastFix != null) nativeMap.setFix(lastFix);
        nativeMap.setListener(new GardenCanvasView.Listener() {
            // Each canvas edit is saved immediately, and the counts in the status line are
            // refreshed.
            @Override public void changed() { saveLocal(); updateMapStatus(); }
            @Override public void missingAnchor() { toast("Nejprve získej GPS polohu nebo ručně zadej známé souřadnice."); }
            @Override public void selected(MapFeature feature) { renderSelectedFeature(feature); }
        });

        FrameLayout mapContainer = new FrameLayout(this);
        // The map height is 74% of the screen height, clamped between 460 dp and 880 dp. For
        // example, at 2400 px and density 2.75 this gives 1776 px, which lies between 1265 and
        // 2420.
        int height = Math.max(dp(460), Math.min(dp(880), Math.round(getResources().getDisplayMetrics().heightPixels * .74f)));
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(-1, height);
        mapParams.bottomMargin = dp(9);
        nativeMap.setBackground(rounded(0xffe8eddc, 0xffcbd3c0, 12));
        mapContainer.addView(nativeMap, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout topTools = horizontal();
        topTools.setPadding(dp(5), 0, dp(5), 0);
        nativeIntentButton = button(intentLabel(), false, () -> toggleNativeIntent());
        topTools.addView(nativeIntentButton, new LinearLayout.LayoutParams(0, dp(45), 1));
        Button scopeButton = button(gardenName(), false, () -> showGardenSelector());
        scopeButton.setTextSize(11);
        LinearLayout.LayoutParams scopeParams = new LinearLayout.LayoutParams(0, dp(45), 1.2f);
        scopeParams.leftMargin = dp(5);
        topTools.addView(scopeButton, scopeParams);
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(-1, dp(46), Gravity.TOP);
        topParams.setMargins(dp(6), dp(8), dp(6), 0);
        mapContainer.addView(topTools, topParams);

        LinearLayout zoomControls = vertical();
        zoomControls.addView(button("◎", false, this::requestLocation), new LinearLayout.LayoutParams(dp(49), dp(48)));
        space(zoomControls, 7);
        // Each press multiplies the zoom by 1.5 or by its inverse, so one in and one out cancel
        // out.
        zoomControls.addView(button("+", false, () -> nativeMap.setZoom(1.5)), new LinearLayout.LayoutParams(dp(49), dp(48)));
        space(zoomControls, 7);
        zoomControls.addView(button("−", false, () -> nativeMap.setZoom(1 / 1.5)), new LinearLayout.LayoutParams(dp(49), dp(48)));
        FrameLayout.LayoutParams zoomParams = new FrameLayout.LayoutParams(dp(49), -2, Gravity.RIGHT | Gravity.TOP);
        zoomParams.setMargins(0, dp(70), dp(12), 0);
        mapContainer.addView(zoomControls, zoomParams);

        LinearLayout bottomTools = horizontal();
        bottomTools.setPadding(dp(5), 0, dp(5), 0);
        bottomTools.addView(button("+ Co je tady?", true, this::chooseWhatHere), new LinearLayout.LayoutParams(0, dp(49), 1.5f));
        // Three compact tools follow: smoothing, finish drawing, and the overflow menu.
        for (int i = 0; i < 3; i++) {
            Button tool = button(i == 0 ? "〰" : i == 1 ? "✓" : "⋯", false, i == 0 ? this::smoothNativeSelection : i == 1 ? this::finishNativeDrawing : this::nativeMapMore);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(49));
            params.leftMargin = dp(5);
            bottomTools.addView(tool, params);
        }
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(-1, dp(52), Gravity.BOTTOM);
        bottomParams.setMargins(dp(4), 0, dp(4), dp(10));
        mapContainer.addView(bottomTools, bottomParams);
        pageContent.addView(mapContainer, mapParams);

        mapStatus = label("GPS vypnutá · přesnost neznámá", 12, 0xff607359, false);
        pageContent.addView(mapStatus);
        space(pageContent, 10);
        pair(pageContent, "◎ Poloha", this::requestLocation, "Ruční souřadnice", this::enterAnchor);
        pair(pageContent, "▶ GPS obchůzka", this::startGps, "Ⅱ Pozastavit", this::stopGps);
        pair(pageContent, "✦ GPS bod", this::gpsPoint, "Uzavřít GPS plochu", this::finishGps);
        TextView gpsNote = label("Kreslení: vyber nástroj, přidej vrcholy prstem, teprve potom dokonči.", 12, 0xff667564, false);
        pageContent.addView(gpsNote);
        space(pageContent, 10);
        pair(pageContent, "Posun / Přiblížit", () -> { nativeMap.setTool(GardenCanvasView.Tool.PAN); nativeMap.setZoom(1.5); updateMapStatus(); }, "Oddálit", () -> { nativeMap.setTool(GardenCanvasView.Tool.PAN); nativeMap.setZoom(1 / 1.5); updateMapStatus(); });
        pair(pageContent, "⬠ Plocha", () -> setMapTool(GardenCanvasView.Tool.POLYGON), "⌁ Cesta", () -> setMapTool(GardenCanvasView.Tool.LINE));
        pair(pageContent, "• Bod", () -> setMapTool(GardenCanvasView.Tool.POINT), "✎ Upravit", () -> setMapTool(GardenCanvasView.Tool.EDIT));
        // A null result from finishDraft means the draft had too few vertices. Undo is saved at
        // once so a restart keeps it.
        pair(pageContent, "✓ Dokončit kresbu", () -> toast(nativeMap.finishDraft() == null ? "Pro plochu jsou třeba 3 body, pro cestu 2." : "Kresba uložena lokálně."), "↶ Zpět", () -> { nativeMap.undo(); saveLocal(); });
        card(pageContent, "Soukromé uložení", "Místní SQLite databáze. Žádný automatický přenos polohy na server a žádné geodetické tvrzení.", null);
        addButton(pageContent, "↥ Exportovat GeoJSON", true, this::exportGeoJson);
        LinearLayout selectedPanel = vertical();
        // The tag lets renderSelectedFeature find this panel later without holding a field.
        selectedPanel.setTag("feature-panel");
        pageContent.addView(selectedPanel);
        updateMapStatus();
        // Only signed-in users with a server garden selected load its map.
        if (gardenScope.matches("[1-9][0-9]{0,14}") && user != null) {
            fetchGardenMap();
        }
    }

    /**
     * Cycles existing → planned → uncertain → existing and pushes the new intent into the canvas
     * capture settings.
     */
    private void toggleNativeIntent() {
        observationIntent = "existing".equals(observationIntent) ? "planned" : "planned".equals(observationIntent) ? "uncertain" : "existing";
        if (nativeIntentButton != null) nativeIntentButton.setText(intentLabel());
        if (nativeMap != null) nativeMap.setCapture(captureLabel, captureKey, observationIntent);
    }

    private String intentLabel() {
        return "existing".equals(observationIntent) ? "● Skutečnost" : "planned".equals(observationIntent) ? "◌ Plán" : "? Nejisté";
    }

    /**
     * Row 0 is always the local sketch, so row n maps to gardens index n - 1.
     */
    private void showGardenSelector() {
        ArrayList<String> labels = new ArrayList<>(); labels.add("Soukromý náčrt v telefonu (neodesláno)"); for (JSONObject item : gardens) labels.add(item.optString("name", "Zahrada") + " (#" + item.optLong("id") + ")");
        new AlertDialog.Builder(this).setTitle("Vybrat zahradu").setItems(labels.toArray(new String[0]), (dialog, which) -> { if (which == 0) selectGarden("local"); else selectGarden(String.valueOf(gardens.get(which - 1).optLong("id"))); }).show();
    }

    /**
     * Prefers the hand-drawn draft. If there is none and a GPS walk exists, the walk is closed as
     * an area instead.
     */
    private void finishNativeDrawing() {
        if (nativeMap == null) return;
        MapFeature created = nativeMap.finishDraft();
        if (created != null) { saveLocal(); toast(created.title + " · místní návrh vytvořen."); }
        else if (!gpsTrack.isEmpty()) finishGps();
        else toast("Nejprve nakresli záhon (3 body) nebo cestu (2 body).");
    }

    /**
     * The four arrays are aligned by index, so a chosen row sets key, label and geometry together.
     * For example, row 3 gives "bed" with Polygon drawing, and row 0 gives "tree" as a point. Any
     * previously chosen species is cleared.
     */
    private void chooseWhatHere() {
        String[] labels = {"🌳 Strom", "🌿 Keř", "🌸 Rostlina", "🥬 Záhon", "🛤 Cesta", "🏡 Stavba", "💧 Voda", "✦ Další"};
        String[] keys = {"tree", "shrub", "plant", "bed", "path", "structure", "water", "other"};
        String[] surfaceLabels = {"Strom", "Keř", "Rostlina", "Záhon", "Cesta", "Stavba", "Vodní prvek", "Jiný prvek"};
        String[] geometries = {"Point", "Point", "Point", "Polygon", "LineString", "Point", "Polygon", "Point"};
        new AlertDialog.Builder(this).setTitle("Co je právě tady?").setItems(labels, (dialog, which) -> {
            captureKey = keys[which]; captureLabel = surfaceLabels[which]; captureGeometry = geometries[which]; captureSpeciesId = null;
            if (nativeMap == null) return;
            nativeMap.setCapture(captureLabel, captureKey, observationIntent); nativeMap.setSpeciesId(null);
            // Point types offer GPS placement, a tap, or an atlas species. Line and area types
            // switch straight to the matching drawing tool.
            if ("Point".equals(captureGeometry)) {
                new AlertDialog.Builder(this).setTitle(captureLabel + " · " + ("planned".equals(observationIntent) ? "plán" : "místní záznam")).setItems(new String[]{"◎ Zaznamenat tady (GPS)", "✎ Umístit prstem", "Druh z botanického Atlasu"}, (d, w) -> {
                    if (w == 0) placeAtCurrentLocation();
                    else if (w == 1) { nativeMap.setTool(GardenCanvasView.Tool.POINT); toast("Klepni na místo, kde je " + captureLabel.toLowerCase(Locale.ROOT) + "."); }
                    else searchSpeciesForCapture();
                }).show();
            } else {
                nativeMap.setTool("Polygon".equals(captureGeometry) ? GardenCanvasView.Tool.POLYGON : GardenCanvasView.Tool.LINE);
                toast(captureLabel + ": nakresli obrys prstem a dokonči tlačítkem ✓.");
            }
        }).show();
    }

    /**
     * Needs a session, since the species search is an API call. Queries shorter than two
     * characters are refused before any request is made.
     */
    private void searchSpeciesForCapture() {
        if (user == null) { toast("Atlas vyžaduje přihlášení, obecný typ lze uložit offline."); return; }
        EditText query = new EditText(this); query.setSingleLine(true); query.setHint("Jabloň, levandule, Salvia...");
        new AlertDialog.Builder(this).setTitle("Druh z existujícího Atlasu").setView(query).setPositiveButton("Hledat", (dialog, which) -> {
            String text = query.getText().toString().trim(); if (text.length() < 2) { toast("Zadej alespoň dva znaky."); return; }
            api.getArray("/api/species?q=" + Uri.encode(text), (array, error) -> {
                if (nativeMap == null) return;
                if (error != null || array == null || array.length() == 0) { toast("Druh nebyl nalezen."); return; }
                // At most 20 hits are listed, with the Czech common name shown first, then the
                // scientific name, then a generic label.
                int count = Math.min(20, array.length());
                String[] names = new String[count];
                for (int i = 0; i < count; i++) {
                    JSONObject o = array.optJSONObject(i); names[i] = o == null ? "Druh" : o.optString("common_name_cs", o.optString("scientific_name", "Druh"));
                }
                new AlertDialog.Builder(this).setTitle("Vyber druh").setItems(names, (d, w) -> {
                    // A species id is attached only when the hit has a positive id. Otherwise the
                    // capture keeps just the chosen name.
                    captureLabel = names[w]; JSONObject species = array.optJSONObject(w); captureSpeciesId = species == null ? null : species.optLong("id", 0) > 0 ? species.optLong("id") : null;
                    nativeMap.setCapture(captureLabel, captureKey, observationIntent); nativeMap.setSpeciesId(captureSpeciesId);
                    new AlertDialog.Builder(this).setTitle(captureLabel).setItems(new String[]{"◎ GPS tady", "✎ Umístit prstem"}, (d2, w2) -> { if (w2 == 0) placeAtCurrentLocation(); else { nativeMap.setTool(GardenCanvasView.Tool.POINT); toast("Klepni do mapy."); } }).show();
                }).show();
            });
        }).setNegativeButton("Zrušit", null).show();
    }

    /**
     * Reuses the last fix if it is within 50 m and at most 90 s old. For example, a 30 m fix taken
     * 60 s ago is used directly. Otherwise pendingHere makes the next good enough fix in onFix
     * open the confirmation.
     */
    private void placeAtCurrentLocation() {
        if (nativeMap == null || !"Point".equals(captureGeometry)) return;
        if (lastFix != null && lastFix.accuracy != null && lastFix.accuracy <= 50 && System.currentTimeMillis() - lastFix.measuredAt <= 90000) { confirmPointHere(lastFix); return; }
        pendingHere = true; requestLocation(); toast("Čekám na čerstvou polohu. Bez souhlasu se GPS nezapne.");
    }

    /**
     * Lists up to about three already known features with a vertex within max(5 m, accuracy) of
     * the fix, checking the server layer first and then own features. At ±3 m the radius is 5 m,
     * at ±20 m it is 20 m. Each feature is named at most once because its inner loop breaks on the
     * first hit.
     */
    private void confirmPointHere(GeoCore.Sample sample) {
        if (nativeMap == null || sample.accuracy == null) return;
        StringBuilder similar = new StringBuilder(); int count = 0; double limit = Math.max(5, sample.accuracy);
        for (MapFeature f : reference) { for (GeoCore.Point p : f.points) if (GeoCore.distance(p, sample.point) < limit) { if (count++ == 0) similar.append("\n\nBlízko už je evidováno: "); similar.append(f.title).append("; "); break; } if (count >= 3) break; }
        for (MapFeature f : nativeMap.getFeatures()) { for (GeoCore.Point p : f.points) if (GeoCore.distance(p, sample.point) < limit) { if (count++ == 0) similar.append("\n\nBlízko už je: "); similar.append(f.title).append("; "); break; } if (count >= 3) break; }
        // Fixes worse than 35 m still pass but get a weak-signal warning.
        String warning = sample.accuracy > 35 ? "\nSlabší signál: bod lze později posunout." : "";
        new AlertDialog.Builder(this).setTitle("Zaznamenat " + captureLabel + " tady?").setMessage("GPS ±" + Math.round(sample.accuracy) + " m." + warning + similar + "\nPoloha se uloží pouze v telefonu.").setPositiveButton("Zapsat místně", (d, w) -> {
            if (nativeMap == null) return;
            // The feature selected after adding the GPS point receives the capture type, species
            // and intent. Planned maps to spatial status "planned" and uncertain to "unverified",
            // while existing keeps the canvas default.
            nativeMap.addGpsPoint(sample); MapFeature selected = nativeMap.getSelected(); if (selected != null) { selected.title = captureLabel; selected.category = captureKey; selected.speciesId = captureSpeciesId; selected.observationKind = observationIntent; if ("planned".equals(observationIntent)) selected.spatialStatus = "planned"; else if ("uncertain".equals(observationIntent)) selected.spatialStatus = "unverified"; }
            // Switches back to panning so the next tap does not add another point, and centres on
            // the new point.
            nativeMap.setTool(GardenCanvasView.Tool.PAN); savedCenter = sample.point; nativeMap.setCenter(sample.point); saveLocal(); toast("Bod lokálně uložen · nejedná se o geodetické měření.");
        }).setNegativeButton("Zrušit", null).show();
    }

    /**
     * Works only on a selected line or area. The first preview runs before the dialog, so a shape
     * that cannot be smoothed is reported without opening it.
     */
    private void smoothNativeSelection() {
        if (nativeMap == null) return; MapFeature selected = nativeMap.getSelected(); if (selected == null || "Point".equals(selected.kind)) { toast("Nejprve klepni na svou cestu nebo plochu."); return; }
        // The array holds the chosen index so the dialog lambdas can update it. Labels and keys
        // are aligned by index.
        String[] labels = {"Jemně", "Středně", "Silně", "Bez vyhlazení"}; String[] keys = {"gentle", "medium", "strong", "off"}; final int[] chosen = {0};
        try { nativeMap.previewSmoothing(keys[0]); } catch (Exception e) { toast("Náhled nelze zobrazit: " + e.getMessage()); return; }
        new AlertDialog.Builder(this).setTitle("Vyhlazování · zachovat originál").setSingleChoiceItems(labels, 0, (d, w) -> {
            chosen[0] = w;
            try { toast("Náhled: max. odchylka " + nativeMap.previewSmoothing(keys[w]).maxShiftMetres + " m · GPS přesnost se nemění."); } catch (Exception e) { toast("Neplatný tvar: " + e.getMessage()); }
        }).setPositiveButton("Použít", (d, w) -> { try { selected.applySmooth(keys[chosen[0]]); saveLocal(); toast("Úprava soukromě uložena."); } catch (Exception e) { toast("Vyhlazení zamítnuto: " + e.getMessage()); } nativeMap.clearSmoothingPreview(); })
        .setNeutralButton("Původní tvar", (d, w) -> { selected.restoreGeometry(); nativeMap.clearSmoothingPreview(); saveLocal(); toast("Původní tvar obnoven."); })
        .setNegativeButton("Zrušit", (d, w) -> nativeMap.clearSmoothingPreview()).setOnCancelListener(d -> nativeMap.clearSmoothingPreview()).show();
    }

    /**
     * Row positions map directly to the switch cases, so reordering choices requires reordering
     * the cases.
     */
    private void nativeMapMore() {
        String[] choices = {"✥ Posun", "✎ Upravit vrcholy", "↶ Vrátit bod", "◎ Zahájit GPS obchůzku", "Ⅱ Pozastavit GPS", "✓ Dokončit GPS plochu", "⊙ GPS bod", "⌖ Ruční souřadnice", "↥ Export GeoJSON", "Zvolit zahradu"};
        new AlertDialog.Builder(this).setTitle("Nástroje mapy").setItems(choices, (dialog, which) -> {
            if (nativeMap == null) return;
            switch (which) {
                case 0: nativeMap.setTool(GardenCanvasView.Tool.PAN); break;
                case 1: nativeMap.setTool(GardenCanvasView.Tool.EDIT); break;
                case 2: nativeMap.undo(); saveLocal(); break;
                case 3: startGps(); break;
                case 4: stopGps(); break;
                case 5: finishGps(); break;
                case 6: gpsPoint(); break;
                case 7: enterAnchor(); break;
                case 8: exportGeoJson(); break;
                case 9: showGardenSelector(); break;
            }
        }).show();
    }

    /**
     * Picking a tool directly resets the capture type and species, so shapes drawn this way are
     * untyped.
     */
    private void setMapTool(GardenCanvasView.Tool tool) {
        if (nativeMap == null) return;
        captureKey = null; captureLabel = null; captureSpeciesId = null;
        nativeMap.setCapture(null, null, observationIntent); nativeMap.setSpeciesId(null);
        nativeMap.setTool(tool);
        updateMapStatus();
    }

    /**
     * An active walk takes precedence over a single-fix request in the label. The counts come from
     * the shared lists, which may lag the canvas until the next save.
     */
    private void updateMapStatus() {
        if (mapStatus == null || nativeMap == null) return;
        String accuracy = lastFix == null || lastFix.accuracy == null ? "neznámá" : "±" + Math.round(lastFix.accuracy) + " m";
        mapStatus.setText((recording ? "● GPS obchůzka probíhá" : gpsActive ? "◎ GPS poloha" : "○ GPS pozastavená") + " · přesnost " + accuracy + " · " + gpsTrack.size() + " GPS bodů · " + rejected + " odmítnutých · " + features.size() + " objektů");
    }

    /**
     * Rebuilds the tagged panel for the tapped feature. Rename and confirm save at once and redraw
     * the panel. Delete removes the feature from both the field list and the canvas list and then
     * re-renders the page.
     */
    private void renderSelectedFeature(MapFeature feature) {
        if (pageContent == null || nativeMap == null) return;
        LinearLayout panel = pageContent.findViewWithTag("feature-panel");
        if (panel == null) return;
        panel.removeAllViews(); section(panel, "Vybraný objekt");
        paragraph(panel, feature.title + " · " + feature.kind + " · " + feature.spatialStatus + " · " + (feature.uncertaintyMetres() == null ? "přesnost neznámá" : "GPS ±" + Math.round(feature.uncertaintyMetres()) + " m"));
        pair(panel, "Přejmenovat", () -> {
            EditText name = new EditText(this); name.setSingleLine(true); name.setText(feature.title); name.setPadding(dp(18), dp(12), dp(18), dp(12));
            new AlertDialog.Builder(this).setTitle("Název objektu").setView(name).setPositiveButton("Uložit", (d, w) -> { feature.title = name.getText().toString().trim(); saveLocal(); renderSelectedFeature(feature); }).setNegativeButton("Zrušit", null).show();
        }, "Potvrdit místo", () -> new AlertDialog.Builder(this).setTitle("Potvrdit polohu?").setMessage("Potvrzení znamená osobní kontrolu, nikoliv geodetické zaměření.").setPositiveButton("Potvrdit", (d, w) -> { feature.confirmed = true; feature.spatialStatus = "confirmed"; saveLocal(); nativeMap.invalidate(); renderSelectedFeature(feature); }).setNegativeButton("Zpět", null).show());
        addButton(panel, "Odstranit tento místní návrh", false, () -> new AlertDialog.Builder(this).setMessage("Opravdu odstranit tento místní návrh?").setPositiveButton("Odstranit", (d, w) -> { features.remove(feature); if (nativeMap != null) nativeMap.getFeatures().remove(feature); saveLocal(); render("garden"); }).setNegativeButton("Zrušit", null).show());
    }

    /**
     * Sets the map centre from typed coordinates, accepting a decimal comma. For example, "49,5"
     * parses as 49.5. The point is built as longitude first, then latitude.
     */
    private void enterAnchor() {
        LinearLayout form = vertical(); form.setPadding(dp(22), dp(10), dp(22), dp(5));
        EditText latitude = new EditText(this), longitude = new EditText(this); latitude.setSingleLine(true); longitude.setSingleLine(true); latitude.setHint("Zeměpisná šířka, např. 49.123456"); longitude.setHint("Zeměpisná délka, např. 14.123456"); latitude.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); longitude.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); form.addView(latitude); form.addView(longitude);
        new AlertDialog.Builder(this).setTitle("Ruční polohová kotva").setMessage("Použij pouze skutečně známé souřadnice. Ruční kotva není geodetické zaměření.").setView(form).setPositiveButton("Použít", (d, w) -> {
            try { double lat = Double.parseDouble(latitude.getText().toString().trim().replace(',', '.')); double lon = Double.parseDouble(longitude.getText().toString().trim().replace(',', '.')); savedCenter = new GeoCore.Point(lon, lat); if (nativeMap != null) nativeMap.setCenter(savedCenter); saveLocal(); toast("Ručně určená přibližná poloha načtena."); }
            catch (Exception ignored) { toast("Neplatné souřadnice."); }
        }).setNegativeButton("Zrušit", null).show();
    }

    /**
     * Either the fine or the coarse permission is enough to proceed. GPS itself is only used with
     * fine permission, as checked in activateLocation.
     */
    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocation() { ensureLocation(1); }
    private void startGps() { ensureLocation(2); }

    /**
     * Action 1 asks for one fix and action 2 starts a recorded walk. The action is stored so the
     * permission callback can resume it.
     */
    private void ensureLocation(int action) {
        wantedLocation = action;
        if (!hasLocationPermission()) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
            return;
        }
        activateLocation(action == 2);
    }

    /**
     * The current permission state decides, not the result arrays. A denial also cancels a pending
     * "place here" request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_PERMISSION) return;
        if (!hasLocationPermission()) {
            wantedLocation = 0; pendingHere = false; toast("Přístup k poloze zamítnut. Povol GPS v Nastavení Androidu → Aplikace → Galnerix Native → Oprávnění.");
            return;
        }
        int original = wantedLocation; wantedLocation = 0; activateLocation(original == 2);
    }

    /**
     * Removes any earlier listener first so two listeners never deliver the same fix twice. GPS is
     * used when fine permission is granted and the provider is on, and network is used when on.
     * Both may feed the same listener. If neither is available the flags are reset.
     */
    private void activateLocation(boolean record) {
        if (locationManager == null) { toast("Toto zařízení nemá dostupnou službu určování polohy."); return; }
        if (!hasLocationPermission()) { toast("Poloha zatím není povolena."); return; }
        stopLocationUpdatesOnly(); recording = record; gpsActive = true;
        listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) { onFix(location); }
            @Override public void onProviderEnabled(String provider) { }
            @Override public void onProviderDisabled(String provider) { runOnUiThread(() -> toast("Zdroj polohy " + provider + " není dostupný.")); }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        };
        boolean requested = false;
        try {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS updates come about once per second or per 1.8 m of movement and are
                // delivered on the main thread, so onFix may touch views.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1.8f, listener, Looper.getMainLooper());
                requested = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1800, 2.3f, listener, Looper.getMainLooper());
                requested = true;
            }
        } catch (SecurityException error) { recording = false; gpsActive = false; toast("Android nepovolil GPS měření."); return; }
        catch (IllegalArgumentException ignored) {}
        if (!requested) { recording = false; gpsActive = false; toast("Zapni polohu v systémovém nastavení telefonu."); return; }
        toast(record ? "GPS záznam spuštěn · jen při otevřené aplikaci." : "Čekám na polohu telefonu…");
        updateMapStatus();
    }

    /**
     * Unregisters the listener but leaves recording and gpsActive unchanged. Callers that end a
     * walk use stopGps instead.
     */
    private void stopLocationUpdatesOnly() {
        if (locationManager != null && listener != null) {
            try { locationManager.removeUpdates(listener); } catch (SecurityException ignored) {}
            listener = null;
        }
    }

    /**
     * Also saves and refreshes the status, but only when something was actually running, so
     * repeated calls stay quiet.
     */
    private void stopGps() {
        stopLocationUpdatesOnly();
        if (gpsActive || recording) {
            recording = false; gpsActive = false; saveLocal(); updateMapStatus();
            if (statusText != null) statusText.setText("GPS pozastavena · rozpracovaná trasa bezpečně zůstává v telefonu.");
        }
    }

    /**
     * Each fix becomes a sample with accuracy set to null when the provider gave none, and falls
     * back to the current time when none is reported. It updates the last fix, may fulfil a
     * pending point placement, and then either extends a recording walk or ends a single-fix
     * request.
     */
    private void onFix(Location location) {
        try {
            GeoCore.Sample sample = new GeoCore.Sample(new GeoCore.Point(location.getLongitude(), location.getLatitude()), location.hasAccuracy() ? (double) location.getAccuracy() : null, location.getTime() > 0 ? location.getTime() : System.currentTimeMillis(), location.getProvider());
            lastFix = sample;
            if (pendingHere && sample.accuracy != null && sample.accuracy <= 50) { pendingHere = false; stopLocationUpdatesOnly(); gpsActive = false; confirmPointHere(sample); }
            // The first fix sets the remembered centre if no centre exists yet.
            if (savedCenter == null) savedCenter = sample.point;
            if (nativeMap != null) { nativeMap.setFix(sample); if (nativeMap.getCenter() == null) nativeMap.setCenter(sample.point); }
            if (recording) {
                GeoCore.Sample previous = gpsTrack.isEmpty() ? null : gpsTrack.get(gpsTrack.size() - 1);
                // Only samples the quality check accepts against the previous accepted sample are
                // added. The 10001st accepted sample ends the walk instead of being stored.
                if ("accepted".equals(GeoCore.quality(sample, previous))) {
                    if (gpsTrack.size() < 10000) gpsTrack.add(sample); else { stopGps(); toast("Trasa dosáhla limitu 10 000 bodů."); }
                } else rejected++;
                if (nativeMap != null) nativeMap.setTrack(gpsTrack);
                // Saves are throttled while recording. With fixes every second, roughly every
                // third fix triggers a write.
                if (System.currentTimeMillis() - lastSaved > 2500) saveLocal();
            } else if (sample.accuracy != null && sample.accuracy <= 35) {
                stopLocationUpdatesOnly(); gpsActive = false; saveLocal();
            }
            updateMapStatus();
        } catch (Exception ignored) { toast("Z GPS přišla neplatná poloha."); }
    }

    /**
     * An area needs at least three accepted samples. After confirmation, recording stops before
     * the track is turned into a polygon and cleared, so no sample arrives mid-conversion.
     */
    private void finishGps() {
        if (gpsTrack.size() < 3) { toast("Pro GPS hranici jsou potřeba alespoň tři přijaté body."); return; }
        if (nativeMap == null) return;
        new AlertDialog.Builder(this).setTitle("Dokončit GPS hranici?").setMessage("Obchůzka obsahuje " + gpsTrack.size() + " bodů. Geometrie je pouze orientační a před potvrzením zůstává lokální.").setPositiveButton("Uzavřít jako návrh", (d, w) -> { stopGps(); nativeMap.addGpsPolygon(gpsTrack); gpsTrack.clear(); nativeMap.setTrack(gpsTrack); saveLocal(); updateMapStatus(); toast("GPS hranice uložena jako přibližná · nikoliv geodetická."); }).setNegativeButton("Pokračovat", null).show();
    }

    /**
     * Uses the last fix only if its accuracy is known and at most 50 m. It does not check how old
     * the fix is.
     */
    private void gpsPoint() {
        if (lastFix == null || lastFix.accuracy == null || lastFix.accuracy > 50) { toast("Nejdřív získej GPS polohu s přesností do 50 m."); return; }
        if (nativeMap == null) return;
        nativeMap.addGpsPoint(lastFix); saveLocal(); toast("Bod GPS přidán do lokální mapy.");
    }

    /**
     * Copies the canvas state back into the fields, then serialises centre, features, draft and
     * track. Coordinates are stored as [lon, lat] pairs, and a missing accuracy is written as JSON
     * null. Any error leaves a partial object, which is still returned and saved.
     */
    private JSONObject snapshot() {
        JSONObject root = new JSONObject();
        try {
            if (nativeMap != null && nativeMap.getCenter() != null) savedCenter = nativeMap.getCenter();
            if (savedCenter != null) root.put("center", new JSONArray().put(savedCenter.lon).put(savedCenter.lat));
            if (nativeMap != null) { features.clear(); features.addAll(nativeMap.getFeatures()); }
            JSONArray savedFeatures = new JSONArray(); for (MapFeature feature : features) savedFeatures.put(feature.toGeoJson());
            root.put("features", savedFeatures);
            JSONArray draft = new JSONArray();
            if (nativeMap != null) { savedDraft.clear(); savedDraft.addAll(nativeMap.getDraft()); }
            for (GeoCore.Point point : savedDraft) draft.put(new JSONArray().put(point.lon).put(point.lat));
            root.put("manual_draft", draft);
            JSONArray track = new JSONArray(); for (GeoCore.Sample sample : gpsTrack) track.put(new JSONObject().put("lon", sample.point.lon).put("lat", sample.point.lat).put("accuracy", sample.accuracy == null ? JSONObject.NULL : sample.accuracy).put("provider", sample.provider).put("time", sample.measuredAt));
            root.put("track", track); root.put("rejected", rejected); root.put("coordinate_system", "EPSG:4326");
        } catch (Exception ignored) {}
        return root;
    }

    /**
     * The storage key for the current user and scope. For example, user 7 on garden 12 gives
     * "user:7:garden:12", and a guest gives "user:guest:garden:local".
     */
    private String storageScope() {
        return "user:" + (user == null ? "guest" : String.valueOf(user.optInt("id", 0))) + ":garden:" + gardenScope;
    }

    private void loadLocal() {
        // An open map still holds the previous scope's work. It is dropped, so the next render
        // builds a fresh map instead of saving the old one under this scope.
        nativeMap = null;
        // Reads the current scope's snapshot with caps of 8000 draft vertices, 300 features and
        // 10000 track samples. Bad entries are skipped one by one. A missing centre clears
        // savedCenter so the previous scope's centre is not reused.
        if (store == null) return;
        JSONObject root = store.load(storageScope());
        features.clear(); gpsTrack.clear(); savedDraft.clear();
        JSONArray draft = root.optJSONArray("manual_draft");
        if (draft != null) for (int i = 0; i < Math.min(draft.length(), 8000); i++) try { JSONArray point = draft.getJSONArray(i); savedDraft.add(new GeoCore.Point(point.getDouble(0), point.getDouble(1))); } catch (Exception ignored) {}
        JSONArray center = root.optJSONArray("center");
        if (center != null) try { savedCenter = new GeoCore.Point(center.getDouble(0), center.getDouble(1)); } catch (Exception ignored) { savedCenter = null; } else savedCenter = null;
        JSONArray savedFeatures = root.optJSONArray("features");
        if (savedFeatures != null) for (int i = 0; i < Math.min(300, savedFeatures.length()); i++) try { features.add(MapFeature.fromGeoJson(savedFeatures.getJSONObject(i))); } catch (Exception ignored) {}
        JSONArray savedTrack = root.optJSONArray("track");
        if (savedTrack != null) for (int i = 0; i < Math.min(10000, savedTrack.length()); i++) {
            try { JSONObject o = savedTrack.getJSONObject(i); Object acc = o.opt("accuracy"); gpsTrack.add(new GeoCore.Sample(new GeoCore.Point(o.getDouble("lon"), o.getDouble("lat")), acc instanceof Number ? ((Number) acc).doubleValue() : null, o.optLong("time", System.currentTimeMillis()), o.optString("provider", "unknown"))); } catch (Exception ignored) {}
        }
        rejected = root.optInt("rejected", 0);
        if (statusText != null) statusText.setText("Místní soukromá měření obnovena · " + features.size() + " objektů");
    }

    /**
     * The timestamp is updated even when the write fails, so the walk throttle counts attempts. A
     * failed write leaves a lasting warning in the status strip.
     */
    private void saveLocal() {
        if (store == null) return;
        lastSaved = System.currentTimeMillis();
        if (!store.save(storageScope(), snapshot()) && statusText != null) statusText.setText("Pozor: zápis do místní databáze selhal. Exportuj GeoJSON.");
    }

    /**
     * Builds a FeatureCollection from the saved features plus the unfinished walk as an unverified
     * line, included only when it has two or more samples. The metadata marks it as local and not
     * uploaded. The text is kept until the file picker returns.
     */
    private void exportGeoJson() {
        JSONObject collection = new JSONObject();
        try {
            JSONArray geoFeatures = new JSONArray();
            for (MapFeature feature : features) geoFeatures.put(feature.toGeoJson());
            if (gpsTrack.size() >= 2) {
                MapFeature track = new MapFeature("LineString", "Rozpracovaná GPS stopa", "gps"); track.spatialStatus = "unverified";
                for (GeoCore.Sample sample : gpsTrack) track.points.add(sample.point);
                track.samples.addAll(gpsTrack); geoFeatures.put(track.toGeoJson());
            }
            collection.put("type", "FeatureCollection").put("features", geoFeatures).put("metadata", new JSONObject().put("contract", "galnerix.garden-map.v1").put("galaxy_geo", "0.1.0-pilot-native-conformance").put("source", "android-native-local").put("garden_scope", gardenScope).put("not_geodetic_survey", true).put("sync_status", "not_uploaded").put("exported_at", System.currentTimeMillis()));
        } catch (Exception failure) { toast("Příprava GeoJSON selhala."); return; }
        pendingGeoJson = collection.toString();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("application/geo+json"); intent.putExtra(Intent.EXTRA_TITLE, "galnerix-gps-" + System.currentTimeMillis() + ".geojson");
        // Without an app to handle the create-document intent, the export is abandoned with a
        // message.
        try { startActivityForResult(intent, CREATE_EXPORT); } catch (Exception ignored) { toast("Android souborový dialog není dostupný."); }
    }

    /**
     * Writes the pending GeoJSON as UTF-8 into the chosen document. The pending text is cleared on
     * every result, including cancel, so a later result cannot write stale data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CREATE_EXPORT) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null && pendingGeoJson != null) {
            try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
                if (output == null) throw new Exception("not_writable");
                output.write(pendingGeoJson.getBytes(StandardCharsets.UTF_8));
                toast("GeoJSON export uložen do zvoleného umístění.");
            } catch (Exception failure) { toast("Export souboru se nezdařil."); }
        }
        pendingGeoJson = null;
    }

    /**
     * Requires a session. The search button clears and refills the result container, which is
     * added below the button. Responses arriving after the user left the atlas tab are dropped.
     */
    private void showAtlas() {
        section(pageContent, "Botanický Atlas");
        paragraph(pageContent, "Vyhledávání skutečných taxonů v Atlasu Galnerix přes chráněné API. Nejde o kopii webové stránky.");
        if (user == null) { addButton(pageContent, "Přihlásit se pro Atlas", true, this::signIn); return; }
        EditText query = new EditText(this); query.setSingleLine(true); query.setHint("Např. šalvěj, jabloň, Salvia"); query.setTextSize(14); pageContent.addView(query, new LinearLayout.LayoutParams(-1, dp(48)));
        space(pageContent, 9);
        LinearLayout result = vertical();
        addButton(pageContent, "Vyhledat druh v Atlasu", true, () -> {
            String text = query.getText().toString().trim(); if (text.length() < 2) { toast("Zadej alespoň dva znaky."); return; }
            result.removeAllViews(); paragraph(result, "Vyhledávám v Atlasu…");
            api.getArray("/api/species?q=" + Uri.encode(text), (array, error) -> {
                if (!tab.equals("atlas")) return; result.removeAllViews();
                if (error != null) { paragraph(result, "Atlas není dostupný: " + error); return; }
                if (array == null || array.length() == 0) { paragraph(result, "Žádné výsledky."); return; }
                // At most 50 hits are shown, titled by the common name, or by the scientific name
                // when the common name is empty.
                for (int i = 0; i < Math.min(50, array.length()); i++) {
                    JSONObject species = array.optJSONObject(i); if (species == null) continue;
                    String common = species.optString("common_name_cs", ""), latin = species.optString("scientific_name", "");
                    card(result, common.isEmpty() ? latin : common, latin + " · " + species.optString("family", ""), () -> new AlertDialog.Builder(this).setTitle(common.isEmpty() ? latin : common).setMessage("Vědecký název: " + latin + "\nČeleď: " + species.optString("family", "") + "\n\nZáznam je načtený z existujícího Atlasu Galnerix.").setPositiveButton("Zavřít", null).show());
                }
            });
        });
        pageContent.addView(result);
    }

    /**
     * The crest image only shows the locked or unlocked state and has no description. The whole
     * row carries a combined description for screen readers instead.
     */
    private void pieceRow(LinearLayout parent, String title, String detail, boolean unlocked) {
        LinearLayout row = horizontal();
        row.setPadding(dp(7), dp(8), dp(12), dp(8));
        row.setBackground(BitMaterials.surface(this, BitMaterials.PAPER, 14));

        ImageView crest = new ImageView(this);
        crest.setImageResource(unlocked ? R.drawable.dilek_list : R.drawable.dilek_kamen);
        crest.setScaleType(ImageView.ScaleType.FIT_CENTER);
        crest.setContentDescription(null);
        LinearLayout.LayoutParams crestParams = new LinearLayout.LayoutParams(dp(94), dp(94));
        crestParams.rightMargin = dp(10);
        row.addView(crest, crestParams);

        LinearLayout text = vertical();
        TextView heading = label(title, 18, BitMaterials.INK, true);
        text.addView(heading);
        TextView meta = label(detail, 12, 0xff5f604e, false);
        meta.setMaxLines(2);
        text.addView(meta);
        TextView state = label(unlocked ? "● Odemčeno" : "○ Katalog · neodemčeno",
                12, unlocked ? 0xff2a5d35 : 0xff7b5939, false);
        state.setPadding(0, dp(5), 0, 0);
        text.addView(state);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        row.setContentDescription(title + ", " + detail + ", "
                + (unlocked ? "odemčeno" : "neodemčeno"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(10);
        parent.addView(row, params);
    }

    /**
     * Read-only list of pieces. It shows the balance and at most 90 rows, titled by the Czech
     * title, then the code, then a generic label.
     */
    private void showPieces() {
        section(pageContent, "Moje dílky");
        paragraph(pageContent, "Nativní katalog používá stávající Herbin Piece API. Nákupy ani změny kreditů nejsou v tomto testovacím vydání povolené.");
        if (user == null) { addButton(pageContent, "Přihlásit se pro dílky", true, this::signIn); return; }
        LinearLayout list = vertical(); pageContent.addView(list);
        paragraph(list, "Načítám katalog dílků…");
        api.get("/api/pieces", (data, error) -> {
            if (!tab.equals("pieces")) return; list.removeAllViews();
            if (error != null) { paragraph(list, "Katalog není dostupný: " + error); return; }
            JSONArray pieces = data.optJSONArray("pieces");
            paragraph(list, "Hr: " + data.optInt("balance_hr", 0) + " · katalog " + (pieces == null ? 0 : pieces.length()) + " dílků · pouze čtení");
            if (pieces != null) for (int i = 0; i < Math.min(pieces.length(), 90); i++) { JSONObject piece = pieces.optJSONObject(i); if (piece == null) continue; pieceRow(list, piece.optString("title_cs", piece.optString("piece_code", "Dílek")), piece.optString("category", "") + " · " + piece.optString("scientific_name", ""), piece.optBoolean("unlocked", false)); }
        });
    }

    /**
     * Lists the stops of the selected garden's tour preview. The scope is captured so that a
     * response arriving after a garden switch or tab change is discarded.
     */
    private void showCare() {
        section(pageContent, "Péče a obchůzka");
        paragraph(pageContent, "Nativní přehled pouze skutečných otevřených úkolů, pro které existuje geolokalizovaný objekt v dané zahradě. Trasa je pouze plán, nikoli navigace.");
        if (user == null) { addButton(pageContent, "Přihlásit se pro úkoly", true, this::signIn); return; }
        if ("local".equals(gardenScope)) { paragraph(pageContent, "Nejprve v části Zahrada vyber existující zahradu z účtu Galnerix."); addButton(pageContent, "Zvolit zahradu", true, () -> render("garden")); return; }
        final String requestedScope = gardenScope;
        LinearLayout list = vertical(); pageContent.addView(list); paragraph(list, "Načítám otevřené úkoly…");
        api.get("/api/gardens/" + requestedScope + "/garden-tour/preview?minutes=10&view=full", (data, error) -> {
            if (!tab.equals("care") || !requestedScope.equals(gardenScope)) return;
            list.removeAllViews();
            if (error != null) { paragraph(list, "Péči nelze načíst: " + error); return; }
            JSONArray stops = data.optJSONArray("stops");
            if (stops == null || stops.length() == 0) { paragraph(list, "Aktuálně žádná geolokalizovaná zastavení pro tuto obchůzku."); return; }
            for (int i = 0; i < stops.length(); i++) { JSONObject stop = stops.optJSONObject(i); if (stop != null) card(list, (i + 1) + ". " + stop.optString("title", "Kontrola"), "Prvek: " + stop.optString("kind", "") + " · důvěra polohy: " + stop.optString("position_confidence", "unverified"), null); }
        });
    }

    private void showMore() {
        section(pageContent, "Více možností");
        card(pageContent, "🌳 Zasadit strom", "Nový nativní terénní průvodce a soukromý plán výsadby.", this::openTreePlanting);
        paragraph(pageContent, "Účet, přehled péče a další dostupné možnosti.");
        if (user == null) addButton(pageContent, "Přihlásit Google účtem", true, this::signIn);
        else {
            card(pageContent, "Účet: " + user.optString("email", "Galnerix"), "Zabezpečená relace na telefonu, bez sdílení přístupového tokenu s jinou aplikací.", null);
            // After the server logout, the signed-in user's work is saved under their own key
            // before the session fields are cleared. The guest's local data is then loaded and
            // Today redrawn.
            addButton(pageContent, "Odhlásit", false, () -> new AlertDialog.Builder(this).setTitle("Odhlásit z Herbina?").setMessage("Lokální nezveřejněná GPS měření zůstanou zachována.").setPositiveButton("Odhlásit", (d, w) -> api.logout((data, error) -> {
                saveLocal();
                user = null; gardenScope = "local"; gardens.clear(); reference.clear(); features.clear(); savedDraft.clear(); gpsTrack.clear(); lastFix = null; savedCenter = null; loadLocal(); render("today");
            })).setNegativeButton("Zrušit", null).show());
        }
        card(pageContent, "Zahrada a náčrty", "Prohlížení zahrady a soukromá měření v telefonu.", () -> render("garden"));
        card(pageContent, "Péče a obchůzka", "Zobrazit dostupné kontroly pro vybranou zahradu.", () -> render("care"));
        card(pageContent, "Botanický Atlas", "Vyhledávání záznamů přes API.", () -> render("atlas"));
        card(pageContent, "Dílky Galnerix · katalog", "Prohlížení dílků, nikoli jejich úpravy.", () -> render("pieces"));
        paragraph(pageContent, "Další části existujícího Herbina – Kalendář, Sklizeň, Úložiště/QR, Soběstačnost, Kreativní studio a další – ještě nemají dokončené nativní klientské obrazovky. Nebudou nahrazeny otevřením webu.");
        // Reachability counts only when the response's "brand" field equals "Galnerix".
        addButton(pageContent, "Otestovat připojení API", false, () -> api.get("/api/config", (data, error) -> {
            if (error != null) toast("API nedostupné: " + error); else toast(data != null && "Galnerix".equals(data.optString("brand")) ? "Galnerix API: dostupné" : "Neočekaná odpověď serveru.");
        }));
    }
}
