/*
 * Runs a five-stage tree-planting wizard on Android: choose the tree, describe the site, place
 * trees on a local metre plan, confirm planting, then record care and export. The whole plan is
 * one JSON object, loaded and saved through NativeStore under a key built from the user and garden
 * extras. onCreate builds a fixed shell once, and render refills its scrolling content and bottom
 * bar for the current step after almost every change. Form widgets hold direct references into the
 * plan or a tree object and save on each edit. Lot import, GPS capture, notifications and file
 * exports pass through system pickers and permission dialogs, and fields carry their pending state
 * until the callback arrives.
 */
package pro.galnerix.app.beta;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single activity holds all wizard state in memory. Every widget built by render writes into the
 * shared plan object, so a rebuilt screen always shows the current model.
 */
public final class TreePlantingActivity extends Activity {
  /**
   * Created in onCreate before the plan is loaded, and closed in onDestroy after GPS updates are
   * stopped.
   */
  private NativeStore store;
  /**
   * Replacing this object leaves widgets built earlier pointing at the old JSON, so every
   * replacement happens before render is called.
   */
  private JSONObject plan;
  /**
   * The four request codes must stay distinct. onActivityResult tells apart DOC_REQUEST and
   * LOT_FILE, and onRequestPermissionsResult tells apart GPS_PERMISSION and WATCH_PERMISSION.
   */
  private static final int DOC_REQUEST = 594;
  private static final int LOT_FILE = 596;
  private static final int GPS_PERMISSION = 595;
  private static final int WATCH_PERMISSION = 597;
  private LocationManager lm;
  private LocationListener gpsListener;
  /**
   * Holds the id of the tree waiting for a location fix, or null when no capture is running. The
   * listener drops any fix that arrives while this is null.
   */
  private String gpsPendingTreeId = null;
  /**
   * Export text and its success message are kept here between beginDocument and onActivityResult,
   * because the picker returns only a URI. Both are cleared once the result is handled.
   */
  private String pendingText = null, pendingSuccess = null;
  private ScrollView scrolling; private LinearLayout content, bottom;
  /**
   * Stage index i is the plan's "step" value. help, render and the tab row index this array only
   * after clamping the step to 0..4.
   */
  private static final String[] STAGES = {"Strom", "Místo", "Plán", "Sázení", "Péče"};
  /**
   * SPECIES_KEYS, SPECIES_LABELS and LATIN are parallel arrays. The species spinner passes its
   * position straight into LATIN, so all three must keep the same order and length.
   */
  private static final String[] SPECIES_KEYS = {"apple","pear","cherry","plum","peach","apricot","walnut","oak","maple","linden","other"};
  private static final String[] SPECIES_LABELS = {"Jabloň","Hrušeň","Třešeň","Slivoň / švestka","Broskvoň","Meruňka","Ořešák","Dub","Javor","Lípa","Jiný strom"};
  /**
   * An empty entry means the scientificName field is set to empty when that species is chosen.
   */
  private static final String[] LATIN = {"Malus domestica","Pyrus communis","Prunus avium","Prunus domestica","Prunus persica","Prunus armeniaca","Juglans regia","","","",""};
  /**
   * There are eight checklist items, and tree check arrays are sized with a literal 8 in checks(),
   * plantStep and addTree. Changing this list means changing those counts too.
   */
  private static final String[] CHECKS = {"Půda není zmrzlá ani podmáčená; ověřil jsem prostor a vedení sítí.", "Prohlédl jsem kořeny, navlhčil bal; prostokořenné kořeny neoschly.", "Jáma je přibližně 2–3× širší než bal, ne hlubší než výška kořenů.", "Kořenový náběh je u povrchu; místo roubování zůstává nad půdou.", "Zasypal jsem vhodnou původní zeminou bez hnojiva v kontaktu s kořeny.", "Po zasazení jsem důkladně zalil podle velikosti stromu a vlhkosti půdy.", "Mulč je kolem stromu, nikoli u kmene, a okolí stromu je bez plevelů.", "Podle potřeby je hotová opora, úvazek a ochrana před okusem."};
  private static final int PAPER = 0xfff7f1e1, INK = 0xff294b34, DEEP = 0xff21462f, SOFT = 0xffe7e9d8, RED = 0xff963e2d, GOLD = 0xff9b783c;

  /**
   * Converts density-independent units to pixels, rounded. For example, a density of 2.75 turns 16
   * into 44 pixels.
   */
  private int dp(float value) { return Math.round(getResources().getDisplayMetrics().density * value); }
  /**
   * Swallows JSONException, which org.json raises for keys such as a NaN double. A failed write
   * silently leaves the old value, and no caller has to handle the exception.
   */
  private void put(JSONObject object, String key, Object value) { try { object.put(key, value); } catch (Exception ignored) {} }
  /**
   * Accepts only a positive integer of 1 to 15 digits with no leading zero. A missing value, "0"
   * or "007" all fall back to "local".
   */
  private String gardenScope() { String id = getIntent().getStringExtra("gardenScope"); return id != null && id.matches("[1-9][0-9]{0,14}") ? id : "local"; }
  /**
   * Builds the storage key, so each user and garden has its own plan. For example, userId 42 and
   * gardenScope "17" give "tree-planting-local-v1:user:42:garden:17". A missing or negative userId
   * becomes "guest".
   */
  private String scope() { int user = Math.max(0, getIntent().getIntExtra("userId", 0)); return "tree-planting-local-v1:user:" + (user == 0 ? "guest" : String.valueOf(user)) + ":garden:" + gardenScope(); }
  /**
   * The defaults match the apple species and the fallbacks used elsewhere, such as crown 7 in
   * numberField and the botanical name LATIN gives for apple.
   */
  private JSONObject blankTree() {
    JSONObject tree = new JSONObject(); put(tree, "species", "apple"); put(tree, "form", "half"); put(tree, "rootstock", "");
    put(tree, "cultivar", ""); put(tree, "crown", 7); put(tree, "stock", "pot"); put(tree, "treeNote", "");
    put(tree, "scientificName", "Malus domestica"); put(tree, "cultivarSource", ""); put(tree, "pollination", "");
    put(tree, "pollinator", ""); put(tree, "nursery", ""); put(tree, "cultivarNotes", ""); put(tree, "heightNow", 1.2); put(tree, "heightMature", 5); put(tree, "heightYears", 15); return tree;
  }
  /**
   * version 1 is the only value onCreate accepts. The 20 × 12 m plot matches the fallbacks passed
   * to measure throughout the class.
   */
  private JSONObject blankPlan() {
    JSONObject next = new JSONObject(); put(next, "version", 1); put(next, "step", 0); put(next, "plotW", 20); put(next, "plotH", 12);
    put(next, "sun", "sunny"); put(next, "soil", "loam"); put(next, "soilNow", "unsure"); put(next, "water", "unknown");
    put(next, "siteNote", ""); put(next, "careNote", ""); put(next, "elevation", ""); put(next, "rise", 0); put(next, "tagMaterial", "aluminium"); put(next, "tagSize", "90x50");
    put(next, "draft", blankTree()); put(next, "trees", new JSONArray()); put(next, "selectedId", ""); return next;
  }
  /**
   * Repairs a missing or non-array "trees" entry by storing a fresh array. Callers that append to
   * the returned array therefore always modify the plan itself.
   */
  private JSONArray trees() { JSONArray array = plan.optJSONArray("trees"); if (array == null) { array = new JSONArray(); put(plan, "trees", array); } return array; }
  /**
   * Linear search for the tree whose id equals selectedId. It returns null when no tree matches,
   * which lets editing fall back to the draft.
   */
  private JSONObject selected() {
    String id = plan.optString("selectedId", ""); JSONArray list = trees();
    for (int i = 0; i < list.length(); i++) { JSONObject tree = list.optJSONObject(i); if (tree != null && tree.optString("id").equals(id)) return tree; }
    return null;
  }
  /**
   * The tree step edits the selected placed tree when there is one, otherwise the unplaced draft.
   * A missing draft is recreated and stored, so the result is never null.
   */
  private JSONObject editing() { JSONObject tree = selected(); if (tree != null) return tree; JSONObject draft = plan.optJSONObject("draft"); if (draft == null) { draft = blankTree(); put(plan, "draft", draft); } return draft; }
  /**
   * A missing or non-numeric value gives the fallback through optDouble. NaN or infinite values
   * also return the fallback without clamping. Any other value goes through TreePlantingCore.clamp
   * with the given bounds, so a stored crown of 55 read with 1..40 is limited by that range.
   */
  private static double measure(JSONObject object, String key, double fallback, double min, double max) {
    double raw = object.optDouble(key, fallback);
    return Double.isFinite(raw) ? TreePlantingCore.clamp(raw, min, max) : fallback;
  }
  /**
   * A non-blank cultivar wins and gets the lot code as a prefix when one is set, for example "A-03
   * · Topaz". Without a cultivar, the species label is used. An unknown species key gives the
   * generic word.
   */
  private String name(JSONObject tree) {
    String cultivar = tree.optString("cultivar", "").trim();
    if (!cultivar.isEmpty()) return (tree.optString("fieldCode", "").isEmpty() ? "" : tree.optString("fieldCode") + " · ") + cultivar;
    String species = tree.optString("species", "other");
    for (int i = 0; i < SPECIES_KEYS.length; i++) if (SPECIES_KEYS[i].equals(species)) return SPECIES_LABELS[i];
    return "Strom";
  }
  /**
   * A failed save only shows a toast. The in-memory plan keeps the change, so the user can still
   * export it.
   */
  private void save() { if (!store.save(scope(), plan)) Toast.makeText(this, "Uložení selhalo. Exportujte plán do souboru.", Toast.LENGTH_LONG).show(); }
  /**
   * Clamps the step to 0..4 before storing it, so a request for 5 lands on 4. It then saves and
   * rebuilds the screen.
   */
  private void persistStep(int step) { put(plan, "step", Math.max(0, Math.min(4, step))); save(); render(); }

  /**
   * Loads the plan before createShell and render, because both read it. The location manager is
   * fetched here and may be null, which startTreeGps checks.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state); getWindow().setStatusBarColor(DEEP); getWindow().setNavigationBarColor(DEEP);
    store = new NativeStore(this); plan = store.load(scope());
    // Discards the stored plan when its version is not 1, it has no tree array, or it holds more
    // than 300 trees. That is the same limit addTree enforces.
    if (plan.optInt("version", -1) != 1 || plan.optJSONArray("trees") == null || plan.optJSONArray("trees").length() > 300) plan = blankPlan();
    // Older plans may lack a draft. editing() would also repair this, but setting it here keeps
    // the first render consistent.
    if (plan.optJSONObject("draft") == null) put(plan, "draft", blankTree());
    lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); createShell(); render();
  }
  private GradientDrawable background(int color, int radius) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radius)); return shape; }
  /**
   * Title text uses a serif face and the ink colour; body text uses a muted green. Both get a
   * small extra line spacing.
   */
  private TextView text(String value, int size, boolean title) {
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(title ? INK : 0xff64735e);
    if (title) view.setTypeface(Typeface.create("serif", Typeface.NORMAL)); view.setLineSpacing(dp(2), 1); return view;
  }
  private LinearLayout col() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  /**
   * Adds an empty 1-pixel-wide view of the given height as vertical spacing in the content column.
   */
  private void gap(int height) { View view = new View(this); content.addView(view, new LinearLayout.LayoutParams(1, dp(height))); }
  private void line(String value) { content.addView(text(value, 14, false)); gap(10); }
  private void heading(String value) { content.addView(text(value, 27, true)); gap(12); }
  private Button btn(String label, Runnable action, boolean primary) {
    Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextSize(13); button.setMinHeight(dp(46));
    button.setTextColor(primary ? 0xffffffff : INK); button.setBackground(background(primary ? INK : SOFT, 12));
    button.setOnClickListener((view) -> action.run()); return button;
  }
  /**
   * Adds a full-width 48 dp button with a bottom margin to the content column.
   */
  private void action(String label, Runnable action, boolean primary) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48)); params.bottomMargin = dp(9); content.addView(btn(label, action, primary), params);
  }

  /**
   * Built once per activity. The root holds a fixed header, a scrolling content column and a fixed
   * bottom bar. render only refills content and bottom.
   */
  private void createShell() {
    LinearLayout root = col(); root.setBackgroundColor(PAPER);
    // On API 30 and later the window draws edge to edge, and the root is padded by system-bar and
    // cutout insets. Older versions rely on fitsSystemWindows instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(0, Math.max(0, bars.top), 0, Math.max(0, bars.bottom)); return insets;
      });
    } else root.setFitsSystemWindows(true);
    setContentView(root);
    LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setBackgroundColor(DEEP); header.setPadding(dp(12), dp(7), dp(12), dp(7));
    header.addView(btn("← Zpět", this::back, true), new LinearLayout.LayoutParams(dp(91), dp(44)));
    TextView title = text("GALNERIX · Zasadit strom", 17, true); title.setTextColor(0xffffffff); title.setGravity(Gravity.CENTER); header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    header.addView(btn("? ", this::help, true), new LinearLayout.LayoutParams(dp(44), dp(44))); root.addView(header, new LinearLayout.LayoutParams(-1, dp(60)));
    scrolling = new ScrollView(this); scrolling.setFillViewport(false); scrolling.setVerticalScrollBarEnabled(false); content = col(); content.setPadding(dp(17), dp(16), dp(17), dp(28));
    // Height 0 with weight 1 gives the scroll view all the space left between the 60 dp header and
    // the 65 dp bottom bar.
    scrolling.addView(content); root.addView(scrolling, new LinearLayout.LayoutParams(-1, 0, 1));
    bottom = new LinearLayout(this); bottom.setBackgroundColor(0xffe9e4d5); bottom.setPadding(dp(8), dp(8), dp(8), dp(8)); root.addView(bottom, new LinearLayout.LayoutParams(-1, dp(65)));
  }
  /**
   * Shows the help page that matches the current step. The step is clamped the same way as in
   * render, so pages and STAGES stay in range.
   */
  private void help() {
    String[] pages = {"Vyplň druh, odrůdu, podnož a typ sazenice. Neznámé údaje neodhaduj; lze je doplnit později.", "Ověř půdu, světlo, vodu, podzemní vedení a reálnou velikost plochy. GPS není přesné zaměření.", "Klepnutím na plán přidáš strom, přetažením jej přesuneš. Kružnice jsou předběžné dospělé koruny.", "Zaškrtni skutečně dokončené úkony. Potvrzení zasazení je zvláštní vědomý krok.", "Exportuj JSON, soukromý záznam péče a text štítku. Web a Android nyní nesynchronizují rozpracovaný plán."};
    int index = Math.max(0, Math.min(4, plan.optInt("step", 0)));
    new AlertDialog.Builder(this).setTitle("Galnerix Průvodce · " + STAGES[index]).setMessage(pages[index] + "\n\nZákladní pomoc je zdarma a dostupná offline.").setPositiveButton("Rozumím", null).show();
  }
  /**
   * Moves one stage back and saves, or closes the activity from the first stage. The system back
   * button is routed here as well.
   */
  private void back() { int step = plan.optInt("step", 0); if (step > 0) persistStep(step - 1); else finish(); }
  @Override public void onBackPressed() { back(); }

  /**
   * Rebuilds the whole step UI from the plan on every call. Old widgets and their listeners are
   * dropped, so no listener outlives its render. The step is clamped so a corrupt stored value
   * cannot pick a missing stage.
   */
  private void render() {
    int step = Math.max(0, Math.min(4, plan.optInt("step", 0))); content.removeAllViews(); bottom.removeAllViews();
    TextView kicker = text("TERÉNNÍ PRŮVODCE · LOKÁLNÍ KONCEPT · " + (step + 1) + "/5", 11, false); kicker.setTextColor(GOLD); content.addView(kicker); gap(7);
    LinearLayout stages = new LinearLayout(this);
    // target copies the loop index because the lambda needs an effectively final value. The tab
    // for the current step is drawn as the primary button.
    for (int i = 0; i < STAGES.length; i++) { int target = i; Button tab = btn((i + 1) + " " + STAGES[i], () -> persistStep(target), i == step); tab.setTextSize(10); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(43), 1); params.rightMargin = dp(3); stages.addView(tab, params); }
    content.addView(stages); gap(17);
    if (step == 0) treeStep(); else if (step == 1) siteStep(); else if (step == 2) planStep(); else if (step == 3) plantStep(); else careStep();
    bottom.addView(btn("← Zpět", this::back, false), new LinearLayout.LayoutParams(0, -1, 1));
    // On the last stage the primary button closes the activity; otherwise it saves the next step.
    Button next = btn(step == 4 ? "Hotovo ✓" : "Pokračovat →", () -> { if (step == 4) finish(); else persistStep(step + 1); }, true);
    LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0, -1, 1.5f); nextParams.leftMargin = dp(8); bottom.addView(next, nextParams);
    // Posted so the scroll reset runs after the new content is laid out; an immediate scrollTo
    // would act on the old layout.
    scrolling.post(() -> scrolling.scrollTo(0, 0));
  }
  /**
   * The length filter caps input at max characters. The initial setText runs before the watcher is
   * added, so showing stored text does not trigger a save.
   */
  private void textField(String label, String key, JSONObject target, String hint, int max) {
    TextView caption = text(label, 12, false); caption.setTextColor(INK); content.addView(caption); EditText field = new EditText(this); field.setSingleLine(true); field.setTextSize(15); field.setHint(hint);
    field.setText(target.optString(key, "")); field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); field.setPadding(dp(8), dp(6), dp(8), dp(6));
    content.addView(field, new LinearLayout.LayoutParams(-1, dp(47)));
    // Every keystroke is written into the target object and saved. No render follows, so the field
    // keeps focus while typing.
    field.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void afterTextChanged(Editable s) {} public void onTextChanged(CharSequence s, int a, int b, int c) { put(target, key, s.toString()); save(); }});
    gap(11);
  }
  /**
   * The signed flag is added only when negative values are allowed, so the keyboard shows a minus
   * key only for ranges such as the −100..100 rise.
   */
  private void numberField(String label, String key, JSONObject target, double fallback, double min, double max) {
    TextView caption = text(label, 12, false); caption.setTextColor(INK); content.addView(caption); EditText field = new EditText(this); field.setSingleLine(true); field.setTextSize(15); field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | (min < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0)); field.setPadding(dp(8), dp(6), dp(8), dp(6));
    // The shown value is the clamped, finite form of the stored value, so a corrupt entry is
    // displayed inside the allowed range.
    field.setText(String.valueOf(measure(target, key, fallback, min, max))); content.addView(field, new LinearLayout.LayoutParams(-1, dp(47)));
    // A comma is accepted as the decimal separator, so "2,5" stores 2.5. Out-of-range values show
    // an error and keep the old stored value. Unparsable text such as "" or "-" is ignored without
    // a message.
    field.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void afterTextChanged(Editable s) {} public void onTextChanged(CharSequence s, int a, int b, int c) { try { double value = Double.parseDouble(s.toString().trim().replace(',', '.')); if (!Double.isFinite(value) || value < min || value > max) { field.setError("Rozsah " + min + " až " + max); return; } put(target, key, value); save(); } catch (Exception ignored) {} }});
    gap(11);
  }
  /**
   * The spinner starts on the option whose value equals the stored one. If nothing matches, it
   * starts on the first option.
   */
  private void choose(String label, String key, JSONObject target, String[] values, String[] labels) {
    TextView caption = text(label, 12, false); caption.setTextColor(INK); content.addView(caption); Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
    int selected = 0; for (int i = 0; i < values.length; i++) if (values[i].equals(target.optString(key))) selected = i; spinner.setSelection(selected);
    // The early return on an unchanged value stops the initial selection callback from saving and
    // re-rendering in a loop. If the stored value matched no option, that first callback writes
    // the first option. A species change also sets the botanical name from LATIN by position and
    // recomputes the crown with TreePlantingCore.spacing. The render afterwards shows the new
    // crown.
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onNothingSelected(AdapterView<?> parent) {} public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { String old = target.optString(key, ""), next = values[position]; if (next.equals(old)) return; put(target, key, next); if ("species".equals(key)) { put(target, "scientificName", LATIN[position]); put(target, "crown", TreePlantingCore.spacing(next, target.optString("form", "half"), 6)); } if ("form".equals(key)) put(target, "crown", TreePlantingCore.spacing(target.optString("species", "apple"), next, 6)); save(); render(); }});
    content.addView(spinner, new LinearLayout.LayoutParams(-1, dp(49))); gap(13);
  }

  /**
   * Finds the placed tree that carries a lot code. A null or empty code returns null, so trees
   * without a code never match.
   */
  private JSONObject placed(String fieldCode) {
    if (fieldCode == null || fieldCode.isEmpty()) return null; JSONArray list = trees();
    for (int i = 0; i < list.length(); i++) { JSONObject tree = list.optJSONObject(i); if (tree != null && fieldCode.equals(tree.optString("fieldCode"))) return tree; }
    return null;
  }
  /**
   * Without a lot list, this offers the bundled lot asset when one exists plus a JSON file picker.
   * With a list, it offers the entry picker instead. Notification buttons follow; the off switch
   * appears only while the preference flag is set.
   */
  private void fieldTools() {
    JSONArray lot = plan.optJSONArray("fieldLot");
    if (lot == null) try {
      // Looks up the asset by listing the asset root. Any failure is swallowed, and the
      // bundled-lot button is simply not shown.
      boolean hasBundle = Arrays.asList(getAssets().list("")).contains("svestky-lot.json");
      if (hasBundle) action("Připravit mých 16 švestek", () -> { try { readLotStream(getAssets().open("svestky-lot.json")); } catch (Exception failed) { message("Sadu nelze přečíst. Použij soubor JSON."); } }, true);
    } catch (Exception ignored) {}
    if (lot != null) action("Vybrat sazenici · " + lot.length() + " štítků", this::pickLot, true);
    else action("Načíst seznam sazenic (.json)", () -> { Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT); pick.addCategory(Intent.CATEGORY_OPENABLE); pick.setType("*/*"); try { startActivityForResult(pick, LOT_FILE); } catch (Exception failed) { message("Výběr souboru není dostupný."); } }, false);
    action("Hodinky · zkušební oznámení", this::requestWatch, false);
    // Turning notifications off clears the flag and cancels id 3108, the same id postWatch posts
    // under.
    if (getPreferences(MODE_PRIVATE).getBoolean("field-watch", false)) action("Vypnout oznámení o výsadbě", () -> { watchEnabled(false); NotificationManager manager = getSystemService(NotificationManager.class); manager.cancel(3108); render(); }, false);
  }
  /**
   * Any failure to open the URI ends in a toast. readLotStream handles a null stream itself.
   */
  private void readLot(Uri uri) { try { readLotStream(getContentResolver().openInputStream(uri)); } catch (Exception failed) { message("Soubor nelze přečíst."); } }
  /**
   * Validates the whole document before touching the plan; any violation rejects the file and
   * leaves the plan unchanged. Limits: at most 65536 bytes, schema galnerix.field-lot.v1, and
   * 1..150 trees. Each code is 1..16 characters of A-Z, 0-9 and '-', does not start with '-', and
   * is unique. Each cultivar is 1..100 characters after trimming. Species must be plum. Rootstock
   * is null or at most 80 characters.
   */
  private void readLotStream(InputStream input) {
    // try-with-resources closes the given stream on every path, including the rejection exceptions
    // thrown inside.
    try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      if (source == null) throw new Exception(); byte[] buffer = new byte[4096]; int read;
      // The size limit is checked before each chunk is written. For example, 65000 bytes read plus
      // a 4096-byte chunk exceeds 65536 and rejects the file.
      while ((read = source.read(buffer)) != -1) { if (output.size() + read > 65536) throw new Exception(); output.write(buffer, 0, read); }
      JSONObject document = new JSONObject(output.toString("UTF-8")); if (!"galnerix.field-lot.v1".equals(document.optString("schema"))) throw new Exception(); JSONArray lotTrees = document.getJSONArray("trees"); JSONArray result = new JSONArray(); if (lotTrees.length() < 1 || lotTrees.length() > 150) throw new Exception(); Set<String> codes = new HashSet<>();
      // "A-01" passes the code pattern, while "-A1", lowercase or a 17-character code fails.
      // codes.add returns false on a duplicate. Only code, trimmed cultivar and rootstock are
      // copied into the result.
      for (int i = 0; i < lotTrees.length(); i++) { JSONObject item = lotTrees.getJSONObject(i); String code = item.getString("code"), cultivar = item.getString("cultivar").trim(); if (!code.matches("[A-Z0-9][A-Z0-9-]{0,15}") || !codes.add(code) || cultivar.isEmpty() || cultivar.length() > 100 || !"plum".equals(item.optString("species"))) throw new Exception(); String rootstock = item.isNull("rootstock") ? "" : item.getString("rootstock"); if (rootstock.length() > 80) throw new Exception(); result.put(new JSONObject().put("code", code).put("cultivar", cultivar).put("rootstock", rootstock)); }
      // This check runs after validation, and an existing list is never replaced.
      if (plan.optJSONArray("fieldLot") != null) { message("Tento plán již má seznam. Nic nebylo změněno."); return; }
      // The list is committed only if saving succeeds. On failure the key is removed again, so
      // memory matches storage. After success the entry picker opens straight away.
      new AlertDialog.Builder(this).setTitle("Přidat " + result.length() + " sazenic?").setMessage("Jen seznam štítků. Žádný strom se tím neumístí ani neoznačí jako zasazený.").setNegativeButton("Zrušit", null).setPositiveButton("Načíst", (dialog, which) -> { put(plan, "fieldLot", result); if (store.save(scope(), plan)) { render(); pickLot(); } else { plan.remove("fieldLot"); message("Uložení selhalo."); } }).show();
    } catch (Exception failed) { message("Neplatný soubor seznamu sazenic. Stávající plán se nezměnil."); }
  }
  /**
   * Each entry is labelled with its state: free, placed in the plan, or planted, decided by
   * whether a placed tree has a plantedAt date.
   */
  private void pickLot() {
    JSONArray lot = plan.optJSONArray("fieldLot"); if (lot == null) return; String[] labels = new String[lot.length()];
    for (int i = 0; i < labels.length; i++) { JSONObject item = lot.optJSONObject(i); JSONObject placedTree = placed(item.optString("code")); labels[i] = item.optString("code") + " · " + item.optString("cultivar") + (placedTree == null ? " · volná" : placedTree.optString("plantedAt", "").isEmpty() ? " · v plánu" : " · zasazeno"); }
    // Choosing a placed tree selects it and jumps to the planting step (3), or to care (4) if it
    // is already planted. A free entry becomes a new plum draft carrying its code, cultivar and
    // rootstock. It then goes to the plan step, where a tap places it through addTree.
    new AlertDialog.Builder(this).setTitle("Vyber štítek stromku").setItems(labels, (dialog, which) -> { JSONObject item = lot.optJSONObject(which), placedTree = placed(item.optString("code")); if (placedTree != null) { put(plan, "selectedId", placedTree.optString("id")); persistStep(placedTree.optString("plantedAt", "").isEmpty() ? 3 : 4); } else { JSONObject next = blankTree(); put(next, "species", "plum"); put(next, "stock", "unknown"); put(next, "form", "custom"); put(next, "scientificName", "Prunus domestica"); put(next, "cultivar", item.optString("cultivar")); put(next, "rootstock", item.optString("rootstock")); put(next, "fieldCode", item.optString("code")); put(plan, "draft", next); put(plan, "selectedId", ""); persistStep(2); message("Klepni v půdorysu na polohu: " + name(next)); } }).show();
  }
  /**
   * POST_NOTIFICATIONS is a runtime permission only on API 33 and later, so earlier versions
   * always pass.
   */
  private boolean notificationsAllowed() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED; }
  /**
   * Stored in the activity's private preferences, so the choice survives restarts.
   */
  private void watchEnabled(boolean enabled) { getPreferences(MODE_PRIVATE).edit().putBoolean("field-watch", enabled).apply(); }
  /**
   * When permission is missing, only the request is made. onRequestPermissionsResult calls back
   * here once it is granted, and then the flag is set and a test notification is sent.
   */
  private void requestWatch() { if (!notificationsAllowed()) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, WATCH_PERMISSION); else { watchEnabled(true); postWatch("Zkušební oznámení", "Galnerix je připravené pro výsadbu."); render(); } }
  /**
   * Channel creation is repeated before each post; for an existing channel id Android keeps the
   * user's settings. Every post uses id 3108, so each notification replaces the previous one.
   */
  private void postWatch(String title, String message) {
    if (!notificationsAllowed()) return;
    NotificationManager manager = getSystemService(NotificationManager.class); if (manager == null) return;
    manager.createNotificationChannel(new NotificationChannel("galnerix.field.planting.v1", "Polní výsadba", NotificationManager.IMPORTANCE_DEFAULT));
    // Stops with a toast when notifications are turned off for the app or this channel's
    // importance is set to none.
    if (!manager.areNotificationsEnabled() || manager.getNotificationChannel("galnerix.field.planting.v1").getImportance() == NotificationManager.IMPORTANCE_NONE) { message("Oznámení jsou vypnutá v nastavení Androidu."); return; }
    Notification.Builder builder = new Notification.Builder(this, "galnerix.field.planting.v1").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(message).setStyle(new Notification.BigTextStyle().bigText(message)).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true);
    // The confirmation toast appears only for the test notification.
    manager.notify(3108, builder.build()); if (title.equals("Zkušební oznámení")) message("Oznámení odesláno do Androidu. Zkontroluj hodinky.");
  }
  /**
   * Runs only when the notification flag is set. With a lot list, it counts planted entries and
   * names the first unplanted one. For example, 16 entries with 5 planted produce "5/16" followed
   * by that next code and cultivar.
   */
  private void notifyPlanted(JSONObject tree) {
    if (!getPreferences(MODE_PRIVATE).getBoolean("field-watch", false)) return; JSONArray lot = plan.optJSONArray("fieldLot"); int done = 0; String next = "";
    if (lot != null) for (int i = 0; i < lot.length(); i++) { JSONObject item = lot.optJSONObject(i), placedTree = placed(item.optString("code")); if (placedTree != null && !placedTree.optString("plantedAt", "").isEmpty()) done++; else if (next.isEmpty()) next = item.optString("code") + " · " + item.optString("cultivar"); }
    postWatch("Zasazeno: " + name(tree), lot == null ? "Uloženo v telefonu." : done + "/" + lot.length() + " · " + (next.isEmpty() ? "Výsadba hotová" : "Další: " + next));
  }
  /**
   * All tree fields bind to editing(), so they change the selected placed tree when there is one,
   * otherwise the draft.
   */
  private void treeStep() {
    heading("Jaký strom sázíš?");
    fieldTools();
    line("Druh, odrůdový pas a podnož. Změny jsou soukromě uložené v tomto telefonu.");
    JSONObject tree = editing();
    choose("Druh stromu", "species", tree, SPECIES_KEYS, SPECIES_LABELS);
    textField("Odrůda nebo označení", "cultivar", tree, "Např. Topaz, strom u branky", 100);
    choose("Tvar a vzrůst", "form", tree, new String[]{"spindle","half","high","custom"}, new String[]{"Slabě rostoucí · vřeteno","Polokmen","Vysokokmen","Neznámý / vlastní"});
    textField("Podnož (neznámé lze ponechat prázdné)", "rootstock", tree, "M9, MM106, semenáč…", 80);
    numberField("Průměr dospělé koruny (m)", "crown", tree, 7, 1, 40);
    choose("Typ sazenice", "stock", tree, new String[]{"unknown","pot","bare","ball"}, new String[]{"Ověřit na štítku","V kontejneru","Prostokořenný","S kořenovým balem"});
    textField("Botanický název", "scientificName", tree, "Např. Malus domestica", 130);
    textField("Původ / školka", "nursery", tree, "Jméno školky, dodavatel", 100);
    textField("Zdroj ověření odrůdy", "cultivarSource", tree, "Štítek, katalog, doklad", 150);
    textField("Opylovací partner / skupina", "pollinator", tree, "Jen ověřené údaje", 130);
    textField("Poznámky a zdravotní stav", "treeNote", tree, "Stav kořenů, doklad, nákup", 500);
    // Re-reads editing() when tapped so it reflects the latest edits. When TreePlantingCore.range
    // has no pair for the species and form, the message falls back to the crown-based spacing
    // value.
    action("Zobrazit orientační rozestupy", () -> { JSONObject item = editing(); double[] range = TreePlantingCore.range(item.optString("species"), item.optString("form")); String body = range == null ? "Nemáme ověřený univerzální spon pro tuto kombinaci. Porovnej konkrétní podnož a očekávaný průměr koruny. Předběžný odstup vychází z koruny: " + format(TreePlantingCore.spacing(item.optString("species"), item.optString("form"), measure(item, "crown", 5, 1, 40))) + " m." : "Podle ovocného typu je orientační spon " + format(range[0]) + "–" + format(range[1]) + " m. Záleží i na podnoži, řezu a místních podmínkách."; new AlertDialog.Builder(this).setTitle("Rozestupy pro " + name(item)).setMessage(body).setPositiveButton("Dobře", null).show(); }, false);
    line("U rostlin nepředstíráme znalost neověřené odrůdy. Základní doporučení není odborný odrůdový posudek.");
  }
  /**
   * One decimal place in the Czech locale, so 7.0 is shown as "7,0".
   */
  private String format(double value) { return String.format(Locale.forLanguageTag("cs-CZ"), "%.1f", value); }
  /**
   * Every field on this step writes to the plan itself, not to a tree.
   */
  private void siteStep() {
    heading("Kde bude růst?");
    line("Zadej skutečně změřenou plochu v metrech. X/Y plán je místní schéma, nikoli GPS mapa.");
    numberField("Šířka plochy (m)", "plotW", plan, 20, 3, 300);
    numberField("Délka plochy (m)", "plotH", plan, 12, 3, 300);
    choose("Světlo", "sun", plan, new String[]{"sunny","partial","shade","unknown"}, new String[]{"Slunce 6+ hodin","Polostín","Stín","Nevím"});
    choose("Půda", "soil", plan, new String[]{"loam","clay","sand","unknown"}, new String[]{"Hlinitá","Jílovitá","Písčitá","Nevím"});
    choose("Stav půdy dnes", "soilNow", plan, new String[]{"workable","waterlogged","frozen","unsure"}, new String[]{"Nezmrzlá a nepromáčená","Podmáčená","Zmrzlá","Musím ověřit"});
    choose("Voda pro zálivku", "water", plan, new String[]{"unknown","yes","limited","no"}, new String[]{"Ověřit na místě","Voda dostupná","Omezená voda","Nedostupná"});
    textField("Nadmořská výška v metrech (neznámá: ponech prázdné)", "elevation", plan, "Volitelné", 12);
    numberField("Výškový rozdíl ve směru Y (m)", "rise", plan, 0, -100, 100);
    textField("Rizika místa, sítě, hranice", "siteNote", plan, "Zjištěné překážky a omezení", 500);
    // Slope comes from TreePlantingCore.slopePct using the rise over the plot length, both read
    // with the same bounds as their fields. A warning is added for each condition that is not
    // suitable.
    action("Ověřit podmínky a sklon", () -> { double slope = TreePlantingCore.slopePct(measure(plan,"rise",0,-100,100), measure(plan,"plotH",12,3,300)); String body = "Sklon z ručních údajů: " + format(slope) + " %. "; if (!"workable".equals(plan.optString("soilNow"))) body += "Pozor, před sázením musí být půda vhodná. "; if ("no".equals(plan.optString("water"))) body += "Zajisti nejprve vodu na první zálivku. "; if ("shade".equals(plan.optString("sun"))) body += "Ověř druhové požadavky na světlo. "; body += "Před kopáním vždy prověř sítě, pozemková práva a odstupy."; new AlertDialog.Builder(this).setTitle("Stanoviště").setMessage(body).setPositiveButton("Rozumím", null).show(); }, true);
    line("Výškový profil vychází jen z ručně zadané výšky a sklonu. Neslouží jako geodetický ani digitální model terénu.");
  }

  /**
   * Used by callbacks that keep only an id, such as the GPS listener and the drag handler. The
   * tree may have been deleted meanwhile, in which case this returns null.
   */
  private JSONObject findTree(String id) { JSONArray trees = trees(); for (int i = 0; i < trees.length(); i++) { JSONObject tree = trees.optJSONObject(i); if (tree != null && tree.optString("id","").equals(id)) return tree; } return null; }
  /**
   * The new tree is a deep copy of editing() made through a toString round trip, so it shares no
   * objects with the draft. A lot code already used by a placed tree is dropped to keep codes
   * unique. As a worked snap, x = 3.13 gives round(12.52) = 13, then 13 / 4 = 3.25. Checks,
   * planting date, GPS, sync and correction history are reset for the new tree.
   */
  private void addTree(double x, double y) {
    if (trees().length() >= 300) { message("Plán je omezen na 300 stromů. Použij další plán."); return; }
    // Position is clamped to the plot and snapped to quarter metres
    JSONObject tree; try { tree = new JSONObject(editing().toString()); } catch (Exception failed) { tree = blankTree(); } String fieldCode = tree.optString("fieldCode", ""); if (!fieldCode.isEmpty() && placed(fieldCode) != null) tree.remove("fieldCode"); String id = "t-" + UUID.randomUUID().toString(); put(tree, "id", id); put(tree, "x", Math.round(TreePlantingCore.clamp(x, 0, measure(plan,"plotW",20,3,300)) * 4) / 4.0); put(tree, "y", Math.round(TreePlantingCore.clamp(y, 0, measure(plan,"plotH",12,3,300)) * 4) / 4.0); JSONArray checks = new JSONArray(); for (int i = 0; i < 8; i++) checks.put(false); put(tree, "checks", checks); tree.remove("fieldCorrections"); put(tree, "plantedAt", ""); put(tree, "gps", JSONObject.NULL); put(tree, "sync", JSONObject.NULL); trees().put(tree); put(plan, "selectedId", id); save(); render();
  }
  /**
   * Rebuilds the tree array without the selected id. Selection then moves to the first remaining
   * tree, or to empty. Only the local plan changes.
   */
  private void deleteTree() {
    JSONObject selected = selected(); if (selected == null) return;
    new AlertDialog.Builder(this).setTitle("Odebrat " + name(selected) + "?").setMessage("Odstraní se pouze tento místní koncept. Změna se neposílá na server.").setPositiveButton("Odebrat", (dialog, which) -> { JSONArray next = new JSONArray(); JSONArray source = trees(); for (int i = 0; i < source.length(); i++) { JSONObject item = source.optJSONObject(i); if (item != null && !item.optString("id").equals(selected.optString("id"))) next.put(item); } put(plan, "trees", next); put(plan, "selectedId", next.length() > 0 ? next.optJSONObject(0).optString("id") : ""); save(); render(); }).setNegativeButton("Zrušit", null).show();
  }
  // Counts tree pairs whose distance is below the spacing their crowns need
  private int conflictCount() { JSONArray trees = trees(); int conflicts = 0; for (int i = 0; i < trees.length(); i++) { JSONObject first = trees.optJSONObject(i); if (first == null) continue; for (int j = i + 1; j < trees.length(); j++) { JSONObject second = trees.optJSONObject(j); if (second != null && TreePlantingCore.conflict(TreePlantingCore.distance(first.optDouble("x", 0), first.optDouble("y", 0), second.optDouble("x", 0), second.optDouble("y", 0)), TreePlantingCore.needed(first.optString("species"), first.optString("form"), measure(first, "crown", 5, 1, 40), second.optString("species"), second.optString("form"), measure(second, "crown", 5, 1, 40)))) conflicts++; } } return conflicts; }
  /**
   * A tree counts as outside when TreePlantingCore.crownCrossesPlot reports that its crown crosses
   * the plot bounds.
   */
  private String spacingAdvice() { int conflicts = conflictCount(); double width = measure(plan, "plotW", 20, 3, 300), height = measure(plan, "plotH", 12, 3, 300); JSONArray trees = trees(); int outside = 0; for (int i = 0; i < trees.length(); i++) { JSONObject tree = trees.optJSONObject(i); if (tree != null && TreePlantingCore.crownCrossesPlot(tree.optDouble("x",0), tree.optDouble("y",0), width, height, measure(tree, "crown", 5, 1, 40))) outside++; } return "V plánu " + trees.length() + " stromů. Konflikty mezi stromy: " + conflicts + ". Koruny zasahující za zadanou plochu: " + outside + ". Jde jen o porovnání orientačních dospělých korun a sponu; sousední stavby, sítě, ochranná pásma ani zákonné odstupy nejsou automaticky ověřeny."; }
  /**
   * Draws the plot canvas, a list of all trees, and editors for the selected tree, including the
   * height profile and the GPS action.
   */
  private void planStep() {
    heading("Rozmístění stromů");
    line("Půdorys je v místních metrech, nikoli geodetická mapa. Přidej bod klepnutím, přesuň ho tažením. Každý strom má samostatnou GPS polohu zaznamenanou na vyžádání.");
    double width = measure(plan,"plotW",20,3,300), depth = measure(plan,"plotH",12,3,300);
    line("Zadaná plocha " + format(width) + " × " + format(depth) + " m. Rozestupy přeměř pásmem.");
    // The canvas has a fixed height of 330 dp.
    TreePlotView canvas = new TreePlotView(this); content.addView(canvas, new LinearLayout.LayoutParams(-1, dp(330))); ((LinearLayout.LayoutParams)canvas.getLayoutParams()).bottomMargin = dp(10);
    // A tap adds a tree and a selection re-renders. A drag only writes x and y and saves, so the
    // list labels update at the next render.
    canvas.bind(trees(), plan.optString("selectedId"), width, depth, new TreePlotView.Listener() { public void add(double x, double y) { addTree(x,y); } public void select(String id) { put(plan,"selectedId",id); save(); render(); } public void move(String id, double x, double y) { JSONObject item = findTree(id); if (item != null) { put(item,"x",x); put(item,"y",y); save(); } }});
    line(spacingAdvice());
    action("+ Přidat strom doprostřed plochy", () -> addTree(width / 2, depth / 2), true);
    if (trees().length() > 0) {
      content.addView(text("Stromy v plánu (klepnutím vyber)", 19, true)); gap(7);
      // Each row selects its tree. The selected row is drawn as the primary button.
      JSONArray trees = trees(); for (int i = 0; i < trees.length(); i++) { JSONObject tree = trees.optJSONObject(i); if (tree == null) continue; String id = tree.optString("id"); String label = (i + 1) + ". " + name(tree) + " · " + format(tree.optDouble("x", 0)) + " / " + format(tree.optDouble("y", 0)) + " m" + (tree.optString("plantedAt", "").isEmpty() ? "" : " · zasazeno"); action(label, () -> { put(plan, "selectedId", id); save(); render(); }, id.equals(plan.optString("selectedId"))); }
      JSONObject selected = selected();
      if (selected != null) {
        content.addView(text("Vybraný strom: " + name(selected), 19, true)); gap(8);
        // The coordinate range follows the current plot size, so a tree left outside after the
        // plot shrinks is shown clamped to the edge.
        numberField("Souřadnice X (m)", "x", selected, width / 2, 0, width);
        numberField("Souřadnice Y (m)", "y", selected, depth / 2, 0, depth);
        numberField("Výška sazenice nyní (m)", "heightNow", selected, 1.2, 0.2, 40);
        numberField("Cílová výška stromu (m)", "heightMature", selected, 5, 1, 70);
        numberField("Orientační doba růstu (roky)", "heightYears", selected, 15, 1, 100);
        // Bound to both the tree and the plan so the preview can use tree heights together with
        // site values.
        TreeHeightProfileView heightPreview = new TreeHeightProfileView(this);
        heightPreview.bind(selected, plan);
        content.addView(heightPreview, new LinearLayout.LayoutParams(-1, dp(325)));
        line("Oba výškové profily jsou názorné odhady z ručních údajů, nikoli předpověď.");
        // A tree without a recorded fix has gps set to JSON null, which optJSONObject returns as
        // null.
        JSONObject gps = selected.optJSONObject("gps");
        if (gps == null) line("GPS bod: dosud nezaznamenán.");
        else line("GPS: " + String.format(Locale.US,"%.5f", gps.optDouble("lat",0)) + "° / " + String.format(Locale.US,"%.5f", gps.optDouble("lon",0)) + "°, přesnost přibližně ±" + Math.round(gps.optDouble("accuracy",0)) + " m. Nejedná se o geodetické zaměření.");
        action("◎ Změřit GPS polohu vybraného stromu", this::requestTreeGps, false);
        action("Odebrat pouze tento místní strom", this::deleteTree, false);
      }
    }
    line("Výškový profil: zadáváš výchozí a cílovou výšku a počet roků. Odhad není předpověď růstu; terénní výška pochází z ručních údajů.");
  }

  /**
   * Always returns eight flags. Missing or non-boolean entries read as false.
   */
  private boolean[] checks(JSONObject tree) { boolean[] output = new boolean[8]; JSONArray array = tree.optJSONArray("checks"); if (array != null) for (int i = 0; i < 8 && i < array.length(); i++) output[i] = array.optBoolean(i,false); return output; }
  /**
   * Without a selected tree, this step only links back to the plan.
   */
  private void plantStep() {
    heading("Zasaď strom správně");
    JSONObject tree = selected();
    if (tree == null) { line("Nejdříve přidej strom ve třetím kroku."); action("Přejít na plán", () -> persistStep(2), true); return; }
    line(name(tree) + " · fyzické zasazení lze potvrdit až po splnění kontrol.");
    // This is a warning only. The actual block on confirming happens in markPlanted.
    if (!"workable".equals(plan.optString("soilNow","unsure")) || "no".equals(plan.optString("water"))) line("POZOR: nevhodná půda nebo nedostupná voda. Dnes neukládej zasazení.");
    if ("peach".equals(tree.optString("species")) || "apricot".equals(tree.optString("species"))) line("Pro citlivé teplomilné stromy ověř bezpečný termín; v chladných oblastech může být lepší jaro.");
    line("Připrav rýč, vodu, konev, mulč a podle potřeby oporu, úvazek a ochranu proti okusu. " + ("bare".equals(tree.optString("stock")) ? "Prostokořenné kořeny chraň před vyschnutím." : "ball".equals(tree.optString("stock")) ? "Kořenový bal během manipulace neporuš." : "Kontejner před sázením zavlaž."));
    // Replaces a missing or short check array with eight false values, so the checkbox listeners
    // can write indexes 0..7.
    JSONArray checks = tree.optJSONArray("checks"); if (checks == null || checks.length() < 8) { checks = new JSONArray(); for (int i = 0; i < 8; i++) checks.put(false); put(tree, "checks", checks); }
    // Each checkbox writes its state into the tree's own array and saves, without re-rendering.
    for (int i = 0; i < CHECKS.length; i++) { CheckBox check = new CheckBox(this); check.setText((i + 1) + ". " + CHECKS[i]); check.setTextSize(14); check.setTextColor(INK); check.setPadding(dp(3), dp(8), dp(3), dp(8)); check.setChecked(checks.optBoolean(i)); JSONArray values = checks; int index = i; check.setOnCheckedChangeListener((view, value) -> { try { values.put(index, value); } catch (Exception ignored) {} save(); }); content.addView(check); }
    gap(17);
    if (!tree.optString("plantedAt", "").isEmpty()) {
      line("Zasazeno: " + tree.optString("plantedAt") + ".");
      if (plan.optJSONArray("fieldLot") != null) action("Vybrat další sazenici", this::pickLot, true);
      // Undoing a planting appends an entry with the previous date and a timestamp to a copied
      // correction log. It clears plantedAt and saves. If saving fails, both the date and the
      // original log are restored, so memory matches storage.
      action("Opravit omyl · vrátit do plánu", () -> new AlertDialog.Builder(this).setTitle("Vrátit " + name(tree) + " do plánu?").setMessage("Poloha, poznámky i historie zůstanou uložené.").setNegativeButton("Zrušit", null).setPositiveButton("Vrátit do plánu", (dialog, which) -> { String old = tree.optString("plantedAt"); JSONArray oldLog = tree.optJSONArray("fieldCorrections"); try { JSONArray log = oldLog == null ? new JSONArray() : new JSONArray(oldLog.toString()); log.put(new JSONObject().put("previousPlanted", old).put("correctedAt", Instant.now().toString())); put(tree, "fieldCorrections", log); } catch (Exception failed) { message("Oprava se nezdařila."); return; } put(tree, "plantedAt", ""); if (store.save(scope(), plan)) { if (getPreferences(MODE_PRIVATE).getBoolean("field-watch", false)) postWatch("Opraveno: " + name(tree), "Strom je zpět v plánu."); render(); } else { put(tree, "plantedAt", old); if (oldLog == null) tree.remove("fieldCorrections"); else put(tree, "fieldCorrections", oldLog); message("Oprava se neuložila."); } }).show(), false);
    } else {
      action("✓ Potvrdit skutečné zasazení", this::markPlanted, true);
    }
    line("Mulč udržuj několik centimetrů od kmene. Neznámé podmínky je nutné zkontrolovat na místě.");
  }
  /**
   * Refuses a second confirmation and defers the readiness rules to TreePlantingCore.canConfirm.
   * The stored date is the local ISO date, and it is removed again if saving fails.
   */
  private void markPlanted() {
    JSONObject tree = selected(); if (tree == null) return; if (!tree.optString("plantedAt", "").isEmpty()) { message("Výsadba už je potvrzená."); return; }
    if (!TreePlantingCore.canConfirm(plan.optString("soilNow"), plan.optString("water"), checks(tree))) { message("Než potvrdíš výsadbu, ověř podmínky a prvních sedm kontrolních kroků."); return; }
    new AlertDialog.Builder(this).setTitle("Je strom skutečně zasazen?").setMessage("Potvrzení zapíše datum do soukromého záznamu. Žádná zahrada na serveru se tím automaticky nemění.").setPositiveButton("Ano, zasazeno", (dialog, which) -> { put(tree, "plantedAt", LocalDate.now().toString()); if (store.save(scope(), plan)) { notifyPlanted(tree); render(); } else { tree.remove("plantedAt"); message("Zápis selhal – potvrzení nebylo uloženo."); } }).setNegativeButton("Ještě ne", null).show();
  }

  /**
   * Counts trees with a planting date and reuses the spacing summary from the plan step.
   */
  private void careStep() {
    heading("Péče a záznam");
    JSONArray trees = trees(); int planted = 0; for (int i = 0; i < trees.length(); i++) { JSONObject tree = trees.optJSONObject(i); if (tree != null && !tree.optString("plantedAt","").isEmpty()) planted++; }
    line("Zasazeno " + planted + " z " + trees.length() + " stromů. " + spacingAdvice());
    line("Po týdnu zkontroluj vlhkost půdy pod povrchem. Během sucha opakuj kontrolu podle počasí a potřeb stromu. Po měsíci zkontroluj úvazek, mulč a ochranu před okusem.");
    line("Na jaře ověř ujmutí, přírůstky a potřebný druhově správný řez.");
    textField("Záznam z terénu a poznámky k péči", "careNote", plan, "Zálivka, mulč, pozorování a termíny", 1000);
    action("↥ Uložit celý místní plán jako JSON", this::exportJson, true);
    action("↥ Uložit připomínky do kalendáře (.ics)", this::exportIcs, false);
    choose("Materiál štítku", "tagMaterial", plan, new String[]{"aluminium","laminate","petg","paper"}, new String[]{"Eloxovaný hliník","Venkovní gravírovací laminát","UV stabilní PETG","Laminovaný papír"});
    choose("Rozměr štítku (mm)", "tagSize", plan, new String[]{"90x50","80x40","60x30"}, new String[]{"90 × 50","80 × 40","60 × 30"});
    action("↥ Exportovat textový štítek stromu", this::exportTag, false);
    line("Štítek: tento export je textová předloha s doloženým názvem a datem. Není to tisková grafika ani ověřená laserová řezná dráha.");
    line("Data této nativní verze zůstávají v soukromé databázi telefonu. Nejde o synchronizaci s webovým lokálním konceptem ani o zápis do Stromových pater.");
  }
  /**
   * Assembles a separate export object with plot size, site fields and the tree list, then
   * serializes it with an indent of 2.
   */
  private void exportJson() {
    JSONObject root = new JSONObject(), plot = new JSONObject(); put(root, "schema", "galnerix.tree-planting.local.v1"); put(root, "date", LocalDate.now().toString()); put(root, "coordinateSystem", "local-meters-not-georeferenced"); put(plot, "width_m", measure(plan,"plotW",20,3,300)); put(plot, "height_m", measure(plan,"plotH",12,3,300)); put(root, "plot", plot);
    // With org.json, putting a null value removes the key, so a plan without a lot list exports no
    // fieldLot entry.
    for (String key : new String[]{"sun","soil","soilNow","water","siteNote","careNote"}) put(root, key, plan.optString(key, "")); put(root, "trees", trees()); put(root, "fieldLot", plan.optJSONArray("fieldLot")); for (String key : new String[]{"elevation","rise","tagSize","tagMaterial"}) put(root, key, plan.opt(key)); put(root, "source", "android-native-local-v058");
    try { beginDocument("galnerix-vysadba-stromu-" + LocalDate.now() + ".json", "application/json", root.toString(2), "Plán JSON exportován."); } catch (Exception failed) { message("Export JSON se nezdařil."); }
  }
  /**
   * Creates three all-day reminders for each planted tree, on days D+7, D+30 and D+180 after its
   * planting day D, each ending the next day. Trees with an empty or unparsable date are skipped.
   * If no event is produced, nothing is exported.
   */
  private void exportIcs() {
    // DTSTAMP uses the UTC basic form that iCalendar requires, with the trailing Z.
    String stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
    StringBuilder builder = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//GALNERIX//Native Tree Planting//CS\r\nCALSCALE:GREGORIAN\r\n"); JSONArray trees = trees(); int events = 0;
    // Line breaks, semicolons, commas and backslashes are replaced in the summary because they are
    // special in iCalendar text. The UID keeps only letters, digits and hyphens from the id, plus
    // the reminder index, so each of the three events stays distinct.
    for (int i = 0; i < trees.length(); i++) { JSONObject tree = trees.optJSONObject(i); if (tree == null) continue; String planted = tree.optString("plantedAt", ""); if (planted.isEmpty()) continue; LocalDate date; try { date = LocalDate.parse(planted); } catch (Exception ignored) { continue; } String label = name(tree).replaceAll("[\\r\\n;,\\\\]", " ").trim(); if (label.length() > 100) label = label.substring(0,100); for (int[] item : new int[][]{{7,0}, {30,1}, {180,2}}) { LocalDate due = date.plusDays(item[0]); String[] titles = {"Kontrola vlhkosti půdy", "Kontrola úvazků mulče ochrany", "Kontrola ujmutí a péče"}; builder.append("BEGIN:VEVENT\r\nUID:").append(tree.optString("id").replaceAll("[^A-Za-z0-9-]","")).append('-').append(item[1]).append("@planting.example\r\nDTSTAMP:").append(stamp).append("\r\nDTSTART;VALUE=DATE:").append(due.format(DateTimeFormatter.BASIC_ISO_DATE)).append("\r\nDTEND;VALUE=DATE:").append(due.plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)).append("\r\nSUMMARY:Galnerix - ").append(titles[item[1]]).append(" - ").append(label).append("\r\nDESCRIPTION:Kontrolovat stav; zalévat dle skutečné vlhkosti půdy.\r\nEND:VEVENT\r\n"); events++; } }
    if (events == 0) { message("Nejdřív potvrď fyzické zasazení alespoň jednoho stromu."); return; } beginDocument("galnerix-pece-o-stromy.ics", "text/calendar", builder.append("END:VCALENDAR\r\n").toString(), "Připomínky exportovány. Importuj je do kalendáře.");
  }
  /**
   * Exports the selected tree's label data together with the plan-wide tag size and material.
   */
  private void exportTag() {
    JSONObject tree = selected(); if (tree == null) { message("Vyber strom v kroku Plán."); return; }
    String body = "GALNERIX · PĚSTITELSKÝ ŠTÍTEK\nNázev: " + name(tree) + "\nBotanický druh: " + tree.optString("scientificName","") + "\nPodnož: " + tree.optString("rootstock","") + "\nPůvod: " + tree.optString("nursery","") + "\nDatum výsadby: " + (tree.optString("plantedAt","").isEmpty() ? "dosud v plánu" : tree.optString("plantedAt")) + "\nID: " + tree.optString("id") + "\nRozměr (mm): " + plan.optString("tagSize") + "\nMateriál: " + plan.optString("tagMaterial") + "\n\nTextová předloha. Před gravírováním ověř rozměry, materiál a čitelnost.\n";
    beginDocument("galnerix-stitek-" + LocalDate.now() + ".txt", "text/plain", body, "Text štítku exportován.");
  }
  /**
   * The text is stored before the save picker opens, because onActivityResult receives only the
   * chosen URI. It is cleared again if no app can handle the intent.
   */
  private void beginDocument(String name, String type, String data, String done) { pendingText = data; pendingSuccess = done; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType(type); intent.putExtra(Intent.EXTRA_TITLE, name); try { startActivityForResult(intent, DOC_REQUEST); } catch (Exception failed) { pendingText = null; message("Android nenabízí bezpečné uložení dokumentu."); } }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    // A lot file goes to readLot. Results for other request codes are ignored.
    super.onActivityResult(request, result, data); if (request == LOT_FILE) { if (result == RESULT_OK && data != null && data.getData() != null) readLot(data.getData()); return; } if (request != DOC_REQUEST) return;
    // Writes the pending export as UTF-8 only after the user has chosen a document.
    if (result == RESULT_OK && data != null && data.getData() != null && pendingText != null) try (OutputStream output = getContentResolver().openOutputStream(data.getData())) { if (output == null) throw new Exception(); output.write(pendingText.getBytes(StandardCharsets.UTF_8)); message(pendingSuccess == null ? "Dokument uložen." : pendingSuccess); } catch (Exception failed) { message("Nepodařilo se zapsat export. Zkus jiný adresář."); }
    // Pending export state is cleared after every document result, including cancel, so a later
    // result cannot write stale text.
    pendingText = null; pendingSuccess = null;
  }
  private void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

  /**
   * Either fine or coarse permission is enough; with coarse only, startTreeGps uses just the
   * network provider.
   */
  private boolean hasLocation() { return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
  /**
   * The target tree id is recorded before any permission prompt, so the permission callback knows
   * which tree to measure.
   */
  private void requestTreeGps() { JSONObject tree = selected(); if (tree == null) { message("Nejprve vyber strom na mapě."); return; } gpsPendingTreeId = tree.optString("id"); if (!hasLocation()) requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, GPS_PERMISSION); else startTreeGps(); }
  /**
   * Both branches re-check the current permission state instead of reading the results array. A
   * denied location request also clears the pending tree.
   */
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { super.onRequestPermissionsResult(code, permissions, results); if (code == WATCH_PERMISSION) { if (notificationsAllowed()) requestWatch(); else message("Oznámení nepovolena. Výsadba funguje i bez hodinek."); return; } if (code != GPS_PERMISSION) return; if (hasLocation()) startTreeGps(); else { gpsPendingTreeId = null; message("GPS nebyla povolena. Místní plán lze používat bez ní."); } }
  /**
   * Removes any earlier listener but keeps the target. The new listener saves the first fix that
   * has an accuracy value into the tree, then stops. A fix from either provider can win, and the
   * message flags accuracy worse than 20 m.
   */
  @SuppressLint("MissingPermission") private void startTreeGps() {
    if (lm == null || gpsPendingTreeId == null || !hasLocation()) { message("GPS nelze nyní spustit."); return; } stopTreeGps(false);
    gpsListener = new LocationListener() { @Override public void onLocationChanged(Location location) { if (gpsPendingTreeId == null) return; if (!location.hasAccuracy()) return; JSONObject tree = findTree(gpsPendingTreeId); if (tree == null) { stopTreeGps(true); return; } try { GeoCore.Point saved = new GeoCore.Point(location.getLongitude(), location.getLatitude()); JSONObject gps = new JSONObject(); gps.put("lat", saved.lat); gps.put("lon", saved.lon); gps.put("accuracy", location.getAccuracy()); gps.put("at", Instant.ofEpochMilli(location.getTime() > 0 ? location.getTime() : System.currentTimeMillis()).toString()); put(tree, "gps", gps); save(); String quality = location.getAccuracy() > 20 ? "GPS je orientační, přesnost ±" + Math.round(location.getAccuracy()) + " m." : "Poloha stromu lokálně zaznamenána."; stopTreeGps(true); message(quality); render(); } catch (Exception failed) { message("Přišla neplatná GPS poloha."); } } @Override public void onProviderDisabled(String provider) {} @Override public void onProviderEnabled(String provider) {} @Override public void onStatusChanged(String provider, int status, Bundle extras) {} };
    // The GPS provider is used only with fine permission and when it is enabled. The network
    // provider is added whenever it is enabled. Minimum intervals are 1 s and 1.5 s, with a 1 m
    // distance, and both deliver on the main looper.
    boolean started = false; try { if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, gpsListener, Looper.getMainLooper()); started = true; } if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1500, 1, gpsListener, Looper.getMainLooper()); started = true; } } catch (SecurityException failed) { message("Android nepovolil měření polohy."); } catch (Exception failed) { message("Není dostupný poskytovatel polohy."); }
    // When neither provider starts, the target is cleared so a later fix cannot attach to this
    // tree.
    if (started) message("Zjišťuji GPS polohu vybraného stromu…"); else { stopTreeGps(true); message("Zapni polohu zařízení. Strom lze uložit i bez GPS."); }
  }
  /**
   * Passing false keeps the target tree for a restart; passing true ends the capture completely.
   */
  private void stopTreeGps(boolean clearTarget) { if (lm != null && gpsListener != null) try { lm.removeUpdates(gpsListener); } catch (SecurityException ignored) {} gpsListener = null; if (clearTarget) gpsPendingTreeId = null; }
  /**
   * Stops location updates when the screen leaves the foreground, and saves the plan first.
   */
  @Override protected void onPause() { if (gpsListener != null) stopTreeGps(true); save(); super.onPause(); }
  /**
   * Stops GPS before closing the store, so no late fix can call save after the store is closed.
   */
  @Override protected void onDestroy() { stopTreeGps(true); if (store != null) store.close(); super.onDestroy(); }
}
