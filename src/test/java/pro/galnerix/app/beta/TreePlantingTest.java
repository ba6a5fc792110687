/*
 * Drives TreePlantingActivity through Robolectric as a user would. The wizard is opened from
 * MainActivity's buttons, the test switches among the five step tabs by caption, fills fields
 * found next to their labels, and reads the stored plan JSON after each action. The helpers share
 * the wizard controller and activity, so every test calls open() or start() first, and closeWizard
 * tears down whichever wizard is still alive. Tests that reopen the wizard destroy the current one
 * and then build a fresh activity from the next intent MainActivity issues, so the new wizard sees
 * what the old one stored.
 */
package pro.galnerix.app.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The five-step planting wizard. */
public class TreePlantingTest extends AppTestSupport {
    /**
     * Storage key of the plan for a guest in the local garden, which plan() reads. A signed-in
     * user in a server garden gets a key holding their ids instead, as user 1 in garden 7 does
     * below.
     */
    static final String PLAN = "tree-planting-local-v1:user:guest:garden:local";
    /**
     * Held so closeWizard and the tests can pause, stop and destroy the wizard. Each call to
     * start() replaces it.
     */
    ActivityController<TreePlantingActivity> wizard;
    TreePlantingActivity plant;
    /**
     * The intent MainActivity launched. It is reused to build the wizard so the wizard gets
     * exactly what MainActivity passed.
     */
    Intent started;

    /**
     * Several tests destroy the wizard themselves before reopening it, so only a wizard not yet
     * destroyed is torn down here.
     */
    @After
    public void closeWizard() {
        if (wizard != null && !wizard.get().isDestroyed()) wizard.pause().stop().destroy();
    }

    /** Opens the wizard from Today's button, as MainActivity starts it. */
    TreePlantingActivity open() {
        launch();
        click(main, "🌳 Zasadit strom");
        return start();
    }

    TreePlantingActivity start() {
        // Takes the start that MainActivity made for a result. If there was none, reading its
        // intent throws a NullPointerException.
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Drains the same start from the plain started-activity list so it does not linger there
        // for a later check.
        shadowOf(main).getNextStartedActivity();
        // setup() runs create, start and resume, so the first step is on screen before any click.
        wizard = Robolectric.buildActivity(TreePlantingActivity.class, started).setup();
        plant = wizard.get();
        idle();
        return plant;
    }

    JSONObject plan() {
        return stored(PLAN);
    }

    /** The field that follows a caption. */
    View after(String caption) {
        // Assumes each field sits directly after its caption in the same parent. If the caption is
        // the parent's last child, the result is null and the caller's cast fails on first use.
        View label = find(plant, caption);
        assertNotNull(caption, label);
        ViewGroup parent = (ViewGroup) label.getParent();
        return parent.getChildAt(parent.indexOfChild(label) + 1);
    }

    /**
     * Positions are indexes into the spinner's options, so reordering the options breaks these
     * tests. Idling afterwards lets the selection listener store the choice before the plan is
     * read.
     */
    void pick(String caption, int position) {
        ((Spinner) after(caption)).setSelection(position);
        idle();
    }

    void enter(String caption, String text) {
        ((EditText) after(caption)).setText(text);
        idle();
    }

    String shown(String caption) {
        return ((EditText) after(caption)).getText().toString();
    }

    void stage(String tab) {
        click(plant, tab);
    }

    /** Makes the site ready, ticks the first seven checks and confirms the selected tree. */
    void plantSelected() {
        stage("2 Místo");
        // These positions must give a soil and water state that allows confirming, because the
        // callers expect plantedAt to be set afterwards.
        pick("Stav půdy dnes", 0);
        pick("Voda pro zálivku", 1);
        stage("4 Sázení");
        List<View> views = all(root(plant));
        int ticked = 0;
        // Ticks the first seven check boxes in view-tree order and leaves the rest, matching the
        // rule that only the first seven checks are required. The counter keeps rising past 7 but
        // ticks nothing more.
        for (View view : views) if (view instanceof CheckBox && ticked++ < 7) ((CheckBox) view).setChecked(true);
        click(plant, "✓ Potvrdit skutečné zasazení");
        // The confirm button opens a dialog, and its positive button records the planting.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void fiveStepsHelpBackAndTheStepResumesAfterARestart() {
        open();
        assertTrue(shows(plant, "LOKÁLNÍ KONCEPT · 1/5"));
        // Two presses move from step 1 to step 3, the tree layout step.
        click(plant, "Pokračovat →");
        click(plant, "Pokračovat →");
        assertTrue(shows(plant, "Rozmístění stromů"));
        // The help button's caption is a question mark followed by a space. Its dialog is titled
        // for the guide's plan step.
        click(plant, "? ");
        assertEquals("Galnerix Průvodce · Plán", String.valueOf(shadowOf(dialog()).getTitle()));
        // Back returns to step 2, the site step.
        click(plant, "← Zpět");
        assertTrue(shows(plant, "Kde bude růst?"));
        // Destroying the wizard here leaves the plan at step 2, which the reopened wizard must
        // show.
        wizard.pause().stop().destroy();
        // Opened again, now from More: the plan resumes at its step.
        click(main, "Více – otevřít");
        click(main, "🌳 Zasadit strom");
        start();
        assertTrue(shows(plant, "LOKÁLNÍ KONCEPT · 2/5"));
        stage("5 Péče");
        // Done on the last step closes the wizard.
        click(plant, "Hotovo ✓");
        assertTrue(plant.isFinishing());
    }

    @Test
    public void thePlanIsKeptPerUserAndGarden() throws Exception {
        open();
        stage("3 Plán");
        // Adds one tree at the centre of the default 20 × 12 m plot, which is x 10 and y 6. It is
        // listed below with decimal commas as 10,0 / 6,0 m.
        click(plant, "+ Přidat strom doprostřed plochy");
        wizard.pause().stop().destroy();
        click(main, "🌳 Zasadit strom");
        start();
        assertTrue(shows(plant, "1. Jabloň · 10,0 / 6,0 m"));
        wizard.pause().stop().destroy();
        // Signing in as JANA and choosing garden #7 switches to another storage key. That plan's
        // tree list is empty, while the guest plan still has its one tree.
        signIn(JANA);
        click(main, "Vybrat zahradu");
        choose("Zahrada u lesa (#7)");
        click(main, "Dnes – otevřít");
        click(main, "🌳 Zasadit strom");
        start();
        stage("3 Plán");
        assertTrue(shows(plant, "V plánu 0 stromů."));
        assertEquals(0, stored("tree-planting-local-v1:user:1:garden:7").getJSONArray("trees").length());
        assertEquals(1, plan().getJSONArray("trees").length());
    }

    @Test
    public void treeStepSpeciesAndFormSetTheCrownAndSpacing() throws Exception {
        open();
        // Species position 1 is the pear. The draft takes its scientific name and a 4 m crown, and
        // the fields show both.
        pick("Druh stromu", 1);
        JSONObject draft = plan().getJSONObject("draft");
        assertEquals("Pyrus communis", draft.getString("scientificName"));
        assertEquals(4, draft.getDouble("crown"), 0);
        assertEquals("Pyrus communis", shown("Botanický název"));
        assertEquals("4.0", shown("Průměr dospělé koruny (m)"));
        // Form position 2 raises the crown to 8 m. With that form the pear's band is 8 to 10 m, as
        // the message below states.
        pick("Tvar a vzrůst", 2);
        assertEquals(8, plan().getJSONObject("draft").getDouble("crown"), 0);
        assertEquals("8.0", shown("Průměr dospělé koruny (m)"));
        click(plant, "Zobrazit orientační rozestupy");
        assertTrue(message().startsWith("Podle ovocného typu je orientační spon 8,0–10,0 m."));
        // Species position 10 has no scientific name, so the draft's name is empty and the spacing
        // message falls back to a distance taken from the crown.
        pick("Druh stromu", 10);
        click(plant, "Zobrazit orientační rozestupy");
        assertTrue(message().endsWith("Předběžný odstup vychází z koruny: 6,0 m."));
        assertEquals("", plan().getJSONObject("draft").getString("scientificName"));
    }

    @Test
    public void aFieldLotFileIsLoadedAndAnInvalidOneChangesNothing() throws Exception {
        open();
        // A lot of two seedlings. The first cultivar has outer spaces, which the labels below show
        // trimmed, and the second seedling has a null rootstock.
        String lot = "{\"schema\":\"galnerix.field-lot.v1\",\"trees\":[{\"code\":\"SV-01\",\"cultivar\":\" Domácí švestka \",\"species\":\"plum\",\"rootstock\":\"St. Julien A\"},{\"code\":\"SV-02\",\"cultivar\":\"Čačanská\",\"species\":\"plum\",\"rootstock\":null}]}";
        click(plant, "Načíst seznam sazenic (.json)");
        // Replacing SV-02 with SV-01 gives two entries with one code. Such a file is refused with
        // a toast, and the plan gets no field lot.
        answerOpenRequest(plant, lot.replace("\"SV-02\"", "\"SV-01\""));
        assertEquals("Neplatný soubor seznamu sazenic. Stávající plán se nezměnil.", toast());
        assertNull(plan().optJSONArray("fieldLot"));

        click(plant, "Načíst seznam sazenic (.json)");
        answerOpenRequest(plant, lot);
        // A valid lot asks for confirmation first, and only the positive button stores both
        // entries.
        assertEquals("Přidat 2 sazenic?", String.valueOf(shadowOf(dialog()).getTitle()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, plan().getJSONArray("fieldLot").length());
        // Choosing a free seedling copies its species and rootstock into the draft and asks for a
        // tap on the plan. Adding a tree at the centre then tags it with the seedling's code.
        choose("SV-01 · Domácí švestka · volná");
        assertEquals("Klepni v půdorysu na polohu: SV-01 · Domácí švestka", toast());
        JSONObject draft = plan().getJSONObject("draft");
        assertEquals("plum", draft.getString("species"));
        assertEquals("St. Julien A", draft.getString("rootstock"));
        click(plant, "+ Přidat strom doprostřed plochy");
        assertEquals("SV-01", plan().getJSONArray("trees").getJSONObject(0).getString("fieldCode"));
        stage("1 Strom");
        // The picker's caption counts the lot's two tags. Choosing the seedling now marked as in
        // the plan jumps straight to step 4.
        click(plant, "Vybrat sazenici · 2 štítků");
        choose("SV-01 · Domácí švestka · v plánu");
        assertTrue(shows(plant, "LOKÁLNÍ KONCEPT · 4/5"));
    }

    @Test
    public void watchNotificationTestAndTurningItOff() {
        open();
        click(plant, "Hodinky · zkušební oznámení");
        // The test-notification button first asks for POST_NOTIFICATIONS. Robolectric does not
        // answer the request by itself, so the test grants the permission and delivers the result.
        ShadowActivity.PermissionsRequest request = shadowOf(plant).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        plant.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Once the permission is granted, exactly one notification is posted, carrying the trial
        // title.
        assertEquals(1, posted.size());
        assertEquals("Zkušební oznámení", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Turning notifications off cancels what was posted and hides the off button itself.
        click(plant, "Vypnout oznámení o výsadbě");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertNull(find(plant, "Vypnout oznámení o výsadbě"));
        // Already granted: the off button shows at once too.
        click(plant, "Hodinky · zkušební oznámení");
        assertNotNull(find(plant, "Vypnout oznámení o výsadbě"));
    }

    @Test
    public void siteStepPlotSizeConditionsAndSlope() throws Exception {
        open();
        stage("2 Místo");
        // Width 30 is stored. The later width of 2 is below the 3 m minimum, so the stored width
        // stays 30 and the field shows an error.
        enter("Šířka plochy (m)", "30");
        enter("Šířka plochy (m)", "2");
        assertEquals(30, plan().getDouble("plotW"), 0);
        assertNotNull(((EditText) after("Šířka plochy (m)")).getError());
        // A drop of 3 m along the 12 m Y side gives 3 / 12 × 100 = 25 %, printed with a decimal
        // comma.
        enter("Výškový rozdíl ve směru Y (m)", "-3");
        // Soil position 1 is stored as waterlogged and water position 3 draws the water warning,
        // so the check message adds both warnings before the usual one about utilities and
        // boundaries.
        pick("Stav půdy dnes", 1);
        pick("Voda pro zálivku", 3);
        click(plant, "Ověřit podmínky a sklon");
        assertEquals("Sklon z ručních údajů: 25,0 %. Pozor, před sázením musí být půda vhodná. Zajisti nejprve vodu na první zálivku. Před kopáním vždy prověř sítě, pozemková práva a odstupy.", message());
        assertEquals("waterlogged", plan().getString("soilNow"));
    }

    /** Screen position of plot metres, as TreePlotView fits a 20 × 12 m plot when it draws. */
    float[] onPlot(TreePlotView view, double x, double y) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Pads 38 dp on each side, scales by the tighter of width and height, and centres the
        // plot. For a 400 × 300 px view at density 1, the scale is min(324 / 20, 224 / 12) = 16.2,
        // so plot point (2, 2) lands at x = (400 − 324) / 2 + 32.4 = 70.4 and y = (300 − 194.4) /
        // 2 + 32.4 = 85.2.
        float pad = 38 * view.getResources().getDisplayMetrics().density;
        float scale = (float) Math.min((view.getWidth() - 2 * pad) / 20.0, (view.getHeight() - 2 * pad) / 12.0);
        return new float[]{(float) ((view.getWidth() - 20 * scale) / 2 + x * scale), (float) ((view.getHeight() - 12 * scale) / 2 + y * scale)};
    }

    @Test
    public void planStepTapsAddDragsMoveAndConflictsAreCounted() throws Exception {
        open();
        stage("3 Plán");
        // A tap on an empty spot at (2, 2) adds a tree there, and the button then adds a second
        // tree at the centre, x 10.
        float[] at = onPlot(first(plant, TreePlotView.class), 2, 2);
        touch(first(plant, TreePlotView.class), at[0], at[1]);
        click(plant, "+ Přidat strom doprostřed plochy");
        JSONArray trees = plan().getJSONArray("trees");
        assertEquals(2, trees.length());
        assertEquals(2, trees.getJSONObject(0).getDouble("x"), 0);
        assertEquals(10, trees.getJSONObject(1).getDouble("x"), 0);
        // After both trees are added, no pair conflicts and one crown crosses the plot edge.
        assertTrue(shows(plant, "V plánu 2 stromů. Konflikty mezi stromy: 0. Koruny zasahující za zadanou plochu: 1."));

        // Drag the middle tree 4 m west, then tap the first tree to select it.
        TreePlotView plot = first(plant, TreePlotView.class);
        float[] from = onPlot(plot, 10, 6), mid = onPlot(plot, 8, 6), to = onPlot(plot, 6, 6);
        // The gesture presses on the middle tree and lifts at (6, 6), so the tree moves 4 m west
        // to x 6.
        touch(plot, from[0], from[1], mid[0], mid[1], to[0], to[1], to[0], to[1]);
        assertEquals(6, plan().getJSONArray("trees").getJSONObject(1).getDouble("x"), 0);
        at = onPlot(first(plant, TreePlotView.class), 2, 2);
        // Tapping an existing tree selects it rather than adding one, as the single tree left
        // after the removal below shows.
        touch(first(plant, TreePlotView.class), at[0], at[1]);
        assertEquals(trees.getJSONObject(0).getString("id"), plan().getString("selectedId"));
        // The trees at (2, 2) and (6, 6) are now √32 ≈ 5.66 m apart, which is less than this pair
        // needs, so one conflict is counted.
        assertTrue(shows(plant, "Konflikty mezi stromy: 1."));
        assertEquals("2.0", ((EditText) after("Souřadnice X (m)")).getText().toString());
        assertNotNull(first(plant, TreeHeightProfileView.class));

        // Removal asks for confirmation first. Afterwards the remaining tree has no conflict and
        // its crown stays inside the plot.
        click(plant, "Odebrat pouze tento místní strom");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, plan().getJSONArray("trees").length());
        assertTrue(shows(plant, "V plánu 1 stromů. Konflikty mezi stromy: 0. Koruny zasahující za zadanou plochu: 0."));
    }

    @Test
    public void theSelectedTreesGpsPositionIsMeasured() throws Exception {
        open();
        stage("3 Plán");
        click(plant, "+ Přidat strom doprostřed plochy");
        grantLocation();
        // The GPS button measures the selected tree, here the only one. The fix at 50.1° and 14.5°
        // with 12 m accuracy carries the current time.
        click(plant, "◎ Změřit GPS polohu vybraného stromu");
        fix(50.1, 14.5, 12, System.currentTimeMillis());
        assertEquals("Poloha stromu lokálně zaznamenána.", toast());
        JSONObject gps = plan().getJSONArray("trees").getJSONObject(0).getJSONObject("gps");
        assertEquals(50.1, gps.getDouble("lat"), 1e-9);
        assertEquals(12, gps.getDouble("accuracy"), 1e-6);
        // The position is shown with five decimals and a decimal point, unlike the commas used for
        // metres.
        assertTrue(shows(plant, "GPS: 50.10000° / 14.50000°, přesnost přibližně ±12 m."));
    }

    @Test
    public void plantingIsConfirmedOnlyWhenReadyAndCanBeCorrected() throws Exception {
        // Granting the permission first lets the notification button below turn notifications on
        // at once, so the planting itself posts a notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open();
        click(plant, "Hodinky · zkušební oznámení");
        stage("3 Plán");
        click(plant, "+ Přidat strom doprostřed plochy");
        stage("4 Sázení");
        // Confirming before the site conditions and checks are set is refused with a toast.
        click(plant, "✓ Potvrdit skutečné zasazení");
        assertEquals("Než potvrdíš výsadbu, ověř podmínky a prvních sedm kontrolních kroků.", toast());
        plantSelected();
        JSONObject tree = plan().getJSONArray("trees").getJSONObject(0);
        // The planting date is stored as today's ISO date.
        assertEquals(LocalDate.now().toString(), tree.getString("plantedAt"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Zasazeno: Jabloň", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Correcting a mistake clears the date, records the old date in fieldCorrections and
        // brings back the confirm button.
        click(plant, "Opravit omyl · vrátit do plánu");
        press(DialogInterface.BUTTON_POSITIVE);
        tree = plan().getJSONArray("trees").getJSONObject(0);
        assertEquals("", tree.getString("plantedAt"));
        assertEquals(LocalDate.now().toString(), tree.getJSONArray("fieldCorrections").getJSONObject(0).getString("previousPlanted"));
        assertTrue(find(plant, "✓ Potvrdit skutečné zasazení") != null);
    }

    @Test
    public void careStepExportsThePlanTheRemindersAndTheTag() throws Exception {
        open();
        stage("3 Plán");
        click(plant, "+ Přidat strom doprostřed plochy");
        stage("5 Péče");
        // The calendar export is refused until a tree has been physically planted, and no save
        // request is started.
        click(plant, "↥ Uložit připomínky do kalendáře (.ics)");
        assertEquals("Nejdřív potvrď fyzické zasazení alespoň jednoho stromu.", toast());
        assertNull(shadowOf(plant).getNextStartedActivityForResult());

        click(plant, "↥ Uložit celý místní plán jako JSON");
        // The plan is exported under its own schema name and contains the one tree.
        JSONObject exported = new JSONObject(answerSaveRequest(plant, "application/json"));
        assertEquals("galnerix.tree-planting.local.v1", exported.getString("schema"));
        assertEquals(1, exported.getJSONArray("trees").length());
        assertEquals("Plán JSON exportován.", toast());

        click(plant, "↥ Exportovat textový štítek stromu");
        String tag = answerSaveRequest(plant, "text/plain");
        // The text tag lists the common and botanical names. Before planting, its date line says
        // the tree is still only in the plan.
        assertTrue(tag, tag.contains("Název: Jabloň\nBotanický druh: Malus domestica\n"));
        assertTrue(tag.contains("Datum výsadby: dosud v plánu"));

        plantSelected();
        stage("5 Péče");
        click(plant, "↥ Uložit připomínky do kalendáře (.ics)");
        String ics = answerSaveRequest(plant, "text/calendar");
        // Splitting on the event opener gives one more piece than there are events, so three
        // events are expected.
        assertEquals(3, ics.split("BEGIN:VEVENT").length - 1);
        // One event starts seven days after today, written as a date in the yyyyMMdd form.
        assertTrue(ics.contains("DTSTART;VALUE=DATE:" + LocalDate.now().plusDays(7).toString().replace("-", "")));
        // iCalendar lines end in CRLF, so the file must end with one and contain no empty line.
        assertTrue(ics.endsWith("END:VCALENDAR\r\n"));
        assertFalse(ics.contains("\n\n"));
    }
}
