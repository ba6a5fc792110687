/*
 * Robolectric tests of the Garden tab that act through visible labels and map taps. They then
 * check GardenCanvasView's features, centre and selection, the toasts, the status line, and what
 * NativeStore holds under each scope key. Most tests first anchor the map at LAT, LON by typed
 * coordinates, so a tap given in pixels east and north of the centre lands at a known distance;
 * the assertions show 2 pixels to a metre. GPS behaviour is driven by simulated locations, and
 * server gardens come from ServerStandIn after a sign-in. The last test instead runs a local
 * HttpServer whose session answers wait on latches, so the test decides when they arrive.
 */
package pro.galnerix.app.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The Garden tab: the map, drawing, capture, GPS, smoothing, local storage and export. */
public class GardenMapTest extends AppTestSupport {
    /**
     * Anchor latitude and longitude in degrees.
     */
    static final double LAT = 50.0871, LON = 14.4205;

    GardenCanvasView map() {
        return first(main, GardenCanvasView.class);
    }

    /** Opens the Garden tab and anchors the map at LAT, LON by manual coordinates. */
    GardenCanvasView anchored() {
        // The two dialog fields take latitude, then longitude.
        click(main, "Zahrada – otevřít");
        click(main, "Ruční souřadnice");
        type(String.valueOf(LAT), String.valueOf(LON));
        press(DialogInterface.BUTTON_POSITIVE);
        return map();
    }

    /** Taps the map at px pixels east and py pixels north of its centre. */
    void tap(float px, float py) {
        // Screen y grows downwards, so north is subtracted from the centre's y.
        touch(map(), map().getWidth() / 2f + px, map().getHeight() / 2f - py);
    }

    void tool(String item) {
        click(main, "⋯");
        choose(item);
    }

    String mapStatus() {
        // The map status line is the first TextView whose text contains the accuracy label; the
        // result is an empty string when none is shown.
        for (android.view.View view : all(root(main))) if (view instanceof TextView && ((TextView) view).getText().toString().contains("přesnost ")) return ((TextView) view).getText().toString();
        return "";
    }

    @Test
    public void manualCoordinatesSetTheCentreAndBadOnesAreRefused() {
        launch();
        click(main, "Zahrada – otevřít");
        // A non-numeric latitude and a latitude of 95, beyond the ±90 range, are each refused with
        // a toast and leave the map without a centre.
        for (String[] bad : new String[][]{{"severní", "14.42"}, {"95.0", "14.42"}}) {
            click(main, "Ruční souřadnice");
            type(bad);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("Neplatné souřadnice.", toast());
            assertNull(map().getCenter());
        }
        click(main, "Ruční souřadnice");
        // Comma decimal separators are accepted and give the same values as LAT and LON.
        type("50,0871", "14,4205");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LAT, map().getCenter().lat, 1e-9);
        assertEquals(LON, map().getCenter().lon, 1e-9);
    }

    @Test
    public void drawAreaPathAndPointThenUndoAndDragAVertex() throws Exception {
        launch();
        anchored();
        click(main, "⬠ Plocha");
        tap(0, 0);
        tap(60, 0);
        // Two points are too few for an area, so finishing is refused and the draft stays open for
        // a third point.
        click(main, "✓ Dokončit kresbu");
        assertEquals("Pro plochu jsou třeba 3 body, pro cestu 2.", toast());
        tap(60, 60);
        click(main, "✓ Dokončit kresbu");
        assertEquals("Kresba uložena lokálně.", toast());
        click(main, "⌁ Cesta");
        tap(-40, -40);
        tap(-80, -40);
        tap(-120, -40);
        // Undo removes the third path point, leaving two, the least a path needs.
        click(main, "↶ Zpět");
        assertEquals(2, map().draftCount());
        click(main, "✓ Dokončit kresbu");
        click(main, "• Bod");
        tap(0, -80);
        ArrayList<MapFeature> features = map().getFeatures();
        assertEquals(3, features.size());
        assertEquals("Polygon", features.get(0).kind);
        assertEquals(3, features.get(0).points.size());
        // 60 pixels east became 30 metres, so the anchored scale is 2 pixels per metre; likewise
        // the point tapped 80 pixels south lies 40 metres south.
        assertEquals(30, GeoCore.distance(features.get(0).points.get(0), features.get(0).points.get(1)), 0.5);
        assertEquals("LineString", features.get(1).kind);
        assertEquals(2, features.get(1).points.size());
        assertEquals("Point", features.get(2).kind);
        assertEquals(-40, GeoCore.metersNorth(map().getCenter(), features.get(2).points.get(0)), 0.5);

        // Edit mode: drag the area's second vertex 30 px east.
        click(main, "✎ Upravit");
        // The area's second vertex was tapped 60 pixels east of the centre, on the centre line.
        float x = map().getWidth() / 2f + 60, y = map().getHeight() / 2f;
        // Down on the vertex, moves to 15 and 30 pixels further east, up at 30: the vertex moves
        // 15 metres, from 30 to 45 metres east. The features list fetched before the edit still
        // holds this same MapFeature, whose points are checked after the drag.
        touch(map(), x, y, x + 15, y, x + 30, y, x + 30, y);
        MapFeature area = features.get(0);
        assertEquals(45, GeoCore.metersEast(map().getCenter(), area.points.get(1)), 0.5);
        assertEquals("manual-correction", area.source);
        // The stored guest copy, measured from the same anchor, also has the moved vertex, so the
        // edit was saved.
        assertEquals(45, GeoCore.metersEast(new GeoCore.Point(LON, LAT), MapFeature.fromGeoJson(stored("user:guest:garden:local").optJSONArray("features").optJSONObject(0)).points.get(1)), 0.5);
    }

    @Test
    public void selectRenameConfirmAndDeleteAFeature() {
        launch();
        anchored();
        click(main, "• Bod");
        tap(40, 40);
        tool("✥ Posun");
        // The move tool selects the point from a tap 2 pixels off on each axis.
        tap(42, 38);
        MapFeature point = map().getSelected();
        assertTrue(shows(main, "Vybraný objekt"));
        click(main, "Přejmenovat");
        type("Stará hrušeň");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Stará hrušeň", point.title);
        click(main, "Potvrdit místo");
        // Confirming goes through a dialog and then sets both confirmed and the spatial status.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(point.confirmed);
        assertEquals("confirmed", point.spatialStatus);
        assertTrue(shows(main, "Stará hrušeň · Point · confirmed"));
        click(main, "Odstranit tento místní návrh");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, map().getFeatures().size());
        // The deletion reaches the stored guest document too.
        assertEquals(0, stored("user:guest:garden:local").optJSONArray("features").length());
    }

    @Test
    public void whatIsHereByFingerAtTheGpsFixAndFromTheAtlas() throws Exception {
        launch();
        anchored();
        click(main, "+ Co je tady?");
        choose("🌳 Strom");
        choose("✎ Umístit prstem");
        // Placed by finger, the feature takes the category's name as its title and the category's
        // key.
        tap(20, 20);
        MapFeature tree = map().getSelected();
        assertEquals("Strom", tree.title);
        assertEquals("tree", tree.category);
        // The map's own tool ends the capture; a later intent toggle does not bring it back.
        click(main, "⌁ Cesta");
        click(main, "● Skutečnost");
        tap(-20, -20);
        tap(-60, -20);
        click(main, "✓ Dokončit kresbu");
        assertEquals("Nová cesta", map().getSelected().title);
        // The path drawn after the tool change has the default title and no category, so the tree
        // capture did not carry over.
        assertNull(map().getSelected().category);

        grantLocation();
        click(main, "+ Co je tady?");
        choose("🌿 Keř");
        choose("◎ Zaznamenat tady (GPS)");
        // 0.0002 degrees north of the anchor, roughly 22 metres, with 8 m accuracy; the app asks
        // before recording, then stores the exact latitude with source gps.
        fix(LAT + 0.0002, LON, 8, System.currentTimeMillis());
        assertEquals("Zaznamenat Keř tady?", String.valueOf(shadowOf(dialog()).getTitle()));
        press(DialogInterface.BUTTON_POSITIVE);
        MapFeature shrub = map().getSelected();
        assertEquals("Keř", shrub.title);
        assertEquals("gps", shrub.source);
        assertEquals(LAT + 0.0002, shrub.points.get(0).lat, 1e-9);

        signIn(JANA);
        anchored();
        click(main, "+ Co je tady?");
        choose("🌸 Rostlina");
        choose("Druh z botanického Atlasu");
        type("šalvěj");
        press(DialogInterface.BUTTON_POSITIVE);
        // The species search goes through the test server, so await() covers the round trip until
        // the species list dialog opens.
        await(() -> "Vyber druh".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        choose("Šalvěj lékařská");
        choose("✎ Umístit prstem");
        tap(-20, 10);
        MapFeature plant = map().getSelected();
        assertEquals("Šalvěj lékařská", plant.title);
        // speciesId is compared as a Long; 2 is the id the test server gives this species.
        assertEquals(Long.valueOf(2), plant.speciesId);
        assertEquals("plant", plant.category);
    }

    @Test
    public void gpsFixWalkPauseGpsPointAndClosingTheWalk() {
        launch();
        click(main, "Zahrada – otevřít");
        grantLocation();
        long t = System.currentTimeMillis();
        click(main, "◎ Poloha");
        fix(LAT, LON, 10, t);
        assertEquals(LAT, map().getCenter().lat, 1e-9);
        // Before a walk starts, a location only centres the map and sets the shown accuracy; no
        // GPS points are counted.
        assertTrue(mapStatus(), mapStatus().startsWith("○ GPS pozastavená · přesnost ±10 m · 0 GPS bodů"));

        click(main, "▶ GPS obchůzka");
        // step is 10 metres of latitude in degrees at 111,132 m per degree. The walk gets four
        // locations 5 s apart: the start, 10 m north, a further 2.2 m north, and 10 m north with 2
        // * step added to the longitude. Three are counted and one is rejected.
        double step = 10 / 111_132.0;
        fix(LAT, LON, 5, t + 5000);
        fix(LAT + step, LON, 5, t + 10000);
        fix(LAT + step + 2.2 / 111_132.0, LON, 5, t + 15000);
        fix(LAT + step, LON + 2 * step, 5, t + 20000);
        assertTrue(mapStatus(), mapStatus().startsWith("● GPS obchůzka probíhá · přesnost ±5 m · 3 GPS bodů · 1 odmítnutých"));
        click(main, "Ⅱ Pozastavit");
        assertTrue(mapStatus().startsWith("○ GPS pozastavená"));
        // A location 50 m north taken while paused changes no count.
        fix(LAT + 5 * step, LON, 5, t + 25000);
        assertTrue(mapStatus().contains("3 GPS bodů"));

        click(main, "✦ GPS bod");
        assertEquals("GPS bod", map().getSelected().title);
        // Closing the walk needs the confirmation dialog; the result is a polygon of the three
        // samples, and both the stored track and the point counter drop to zero.
        click(main, "Uzavřít GPS plochu");
        press(DialogInterface.BUTTON_POSITIVE);
        MapFeature walk = map().getSelected();
        assertEquals("Obchůzka hranice", walk.title);
        assertEquals("Polygon", walk.kind);
        assertEquals(3, walk.samples.size());
        assertEquals(0, stored("user:guest:garden:local").optJSONArray("track").length());
        assertTrue(mapStatus(), mapStatus().contains(" · 0 GPS bodů · "));
    }

    @Test
    public void smoothingPreviewsAppliesAndRestoresTheOriginal() {
        launch();
        anchored();
        click(main, "⌁ Cesta");
        // Five points at 0, 20, 40, 60 and 80 pixels east, i.e. 0 to 40 m, alternating between 0
        // and 5 pixels (2.5 m) north: a zigzag for smoothing to flatten.
        for (int i = 0; i < 5; i++) tap(i * 20, i % 2 * 5);
        click(main, "✓ Dokončit kresbu");
        MapFeature path = map().getSelected();
        ArrayList<GeoCore.Point> drawn = new ArrayList<>(path.points);
        click(main, "〰");
        // Picked by position: item 1 of the level list, which the later check shows to be medium.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertTrue(toast(), toast().startsWith("Náhled: max. odchylka 0.9 m"));
        // The preview only shows a toast; the path keeps its drawn points until the dialog's
        // positive button.
        assertEquals(drawn, path.points);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("medium", path.smoothingLevel);
        assertEquals(drawn, path.originalPoints);
        // The second point, one of the zigzag's raised ones, has moved.
        assertNotEquals(drawn.get(1).lat, path.points.get(1).lat, 1e-9);
        click(main, "〰");
        // The neutral button restores the drawn points and empties originalPoints.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Původní tvar obnoven.", toast());
        assertEquals(drawn, path.points);
        assertTrue(path.originalPoints.isEmpty());
    }

    @Test
    public void theIntentToggleMarksNewFeatures() {
        launch();
        anchored();
        // The toggle cycles actual, plan, uncertain and back to actual; its state outlasts a
        // switch of tabs, as the label checked after returning shows.
        click(main, "● Skutečnost");
        assertTrue(find(main, "◌ Plán") instanceof Button);
        click(main, "Dnes – otevřít");
        click(main, "Zahrada – otevřít");
        assertTrue(find(main, "◌ Plán") instanceof Button);
        click(main, "+ Co je tady?");
        choose("🥬 Záhon");
        // Choosing the bed category goes straight to drawing; three taps and finishing make the
        // area.
        tap(0, 0);
        tap(40, 0);
        tap(40, 40);
        click(main, "✓ Dokončit kresbu");
        MapFeature bed = map().getSelected();
        assertEquals("Záhon", bed.title);
        // Made while the toggle shows plan, the bed is planned in both its observation kind and
        // its spatial status.
        assertEquals("planned", bed.observationKind);
        assertEquals("planned", bed.spatialStatus);
        click(main, "◌ Plán");
        click(main, "? Nejisté");
        assertTrue(find(main, "● Skutečnost") instanceof Button);
    }

    @Test
    public void localWorkSurvivesARestartPerUserAndGarden() {
        launch();
        anchored();
        click(main, "• Bod");
        tap(10, 10);
        // After a relaunch the guest's point and the anchored centre come back from storage.
        relaunch();
        click(main, "Zahrada – otevřít");
        assertEquals(1, map().getFeatures().size());
        assertEquals(LAT, map().getCenter().lat, 1e-9);

        signIn(JANA);
        click(main, "Vybrat zahradu");
        choose("Zahrada u lesa (#7)");
        // Choosing a server garden switches to an empty map in that garden's own scope.
        assertEquals(0, map().getFeatures().size());
        click(main, "• Bod");
        tap(10, 10);
        relaunch();
        // After the relaunch the signed-in session comes back asynchronously, so the test waits
        // for the button that opens the user's garden.
        awaitText(main, "Otevřít mou zahradu");
        click(main, "Otevřít mou zahradu");
        assertEquals(1, map().getFeatures().size());
        // The signed-in garden's point did not land in the guest document, which still holds its
        // one point.
        assertEquals(1, stored("user:guest:garden:local").optJSONArray("features").length());
    }

    @Test
    public void exportWritesTheFeaturesAndTheUnfinishedTrack() throws Exception {
        launch();
        anchored();
        click(main, "• Bod");
        tap(10, 10);
        grantLocation();
        click(main, "▶ GPS obchůzka");
        long t = System.currentTimeMillis();
        fix(LAT, LON, 6, t);
        // Two locations 5 s apart during the walk form an unfinished track, which the export
        // appends after the drawn point.
        fix(LAT + 0.0001, LON, 6, t + 5000);
        click(main, "↥ Exportovat GeoJSON");
        // The export asks for a GeoJSON document through a create-document request; the returned
        // text is what the app wrote.
        JSONObject exported = new JSONObject(answerSaveRequest(main, "application/geo+json"));
        assertEquals("GeoJSON export uložen do zvoleného umístění.", toast());
        JSONArray features = exported.getJSONArray("features");
        assertEquals(2, features.length());
        assertEquals("Point", features.getJSONObject(0).getJSONObject("geometry").getString("type"));
        JSONObject track = features.getJSONObject(1);
        assertEquals("Rozpracovaná GPS stopa", track.getJSONObject("properties").getString("title"));
        assertEquals(2, track.getJSONObject("geometry").getJSONArray("coordinates").length());
        assertEquals("local", exported.getJSONObject("metadata").getString("garden_scope"));
    }

    @Test
    public void aServerGardensFeaturesShowAsAReadOnlyLayer() {
        launch();
        signIn(JANA);
        click(main, "Vybrat zahradu");
        choose("Zahrada u lesa (#7)");
        await(() -> "Načteno 3 stávajících prvků · jen čtení.".equals(toast()));
        // The centre comes from the server garden, not from a manual anchor.
        assertEquals(50.08712, map().getCenter().lat, 1e-9);
        assertEquals(14.42051, map().getCenter().lon, 1e-9);
        // A tap on the existing tree selects nothing and nothing joins the own features.
        tap(0, 0);
        assertNull(map().getSelected());
        assertEquals(0, map().getFeatures().size());
        // Switching with the map's garden button keeps each garden's own work and centre.
        click(main, "• Bod");
        tap(20, 20);
        // The map's garden button carries the current garden's name and opens the choice of
        // gardens.
        click(main, "Zahrada u lesa");
        choose("Sad na stráni (#8)");
        await(() -> "Načteno 1 stávajících prvků · jen čtení.".equals(toast()));
        assertEquals(0, map().getFeatures().size());
        assertEquals(50.0902, map().getCenter().lat, 1e-9);
        click(main, "Dnes – otevřít");
        // Leaving the map saves: garden 7 holds the point drawn there and garden 8 holds none. The
        // centre is stored as [lon, lat], so index 1 is the latitude.
        assertEquals(1, stored("user:1:garden:7").optJSONArray("features").length());
        assertEquals(0, stored("user:1:garden:8").optJSONArray("features").length());
        assertEquals(50.0902, stored("user:1:garden:8").optJSONArray("center").optDouble(1), 1e-9);
    }

    @Test
    public void sessionAnswersArrivingWhileTheMapIsOpenKeepEachOnesWork() throws Exception {
        // One GeoJSON Point feature; its coordinates are in longitude, latitude order.
        JSONArray point = new JSONArray().put(new JSONObject().put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(LON).put(LAT))));
        seed("user:guest:garden:local", new JSONObject().put("features", point));
        seed("user:2:garden:9", new JSONObject().put("features", point).put("center", new JSONArray().put(LON).put(LAT)));
        // The token goes into the shared preferences that the activity's client reads, so the app
        // starts with a session for user 2.
        api().vault().put("petr-session-token-0123456789abcdef");
        // Frees the port for the HttpServer bound to the same address.
        server.stop();
        CountDownLatch profile = new CountDownLatch(1), logout = new CountDownLatch(1);
        // The gardens list is answered at once with the single garden 9. /api/me and logout block
        // on their latches until the test counts them down, then both answer with user 2's
        // profile. Any other path gets 404 with no body.
        HttpServer held = fakeServer(path -> {
            if (path.equals("/api/gardens")) return new String[]{"200", "[{\"id\":9,\"name\":\"Předzahrádka\"}]"};
            CountDownLatch hold = path.equals("/api/me") ? profile : path.equals("/api/auth/logout") ? logout : null;
            if (hold == null) return new String[]{"404", ""};
            // Blocks this server thread, not the test; an interrupt lets the answer go out.
            try { hold.await(); } catch (InterruptedException stop) { }
            return new String[]{"200", "{\"id\":2,\"email\":\"" + PETR + "\"}"};
        });
        launch();
        // The map opens while /api/me is still held, so it starts in the guest scope.
        click(main, "Zahrada – otevřít");
        // The session resumes on the guest's map, then the only garden is chosen on Petr's.
        profile.countDown();
        awaitText(main, "Předzahrádka");
        // The one feature is the point seeded for garden 9.
        assertEquals(1, map().getFeatures().size());
        assertEquals(1, stored("user:2:garden:9").optJSONArray("features").length());
        // User 2's local scope stays empty, and the guest keeps its seeded point.
        assertEquals(0, stored("user:2:garden:local").optJSONArray("features").length());
        assertEquals(1, stored("user:guest:garden:local").optJSONArray("features").length());

        // A logout answered while Petr's map is open keeps his work out of the guest's store.
        click(main, "• Bod");
        tap(10, 10);
        click(main, "Více – otevřít");
        click(main, "Odhlásit");
        // Logout is confirmed, and the map is opened again before the server answers the held
        // logout.
        press(DialogInterface.BUTTON_POSITIVE);
        click(main, "Zahrada – otevřít");
        logout.countDown();
        awaitText(main, "Přihlásit se přes Google");
        // stop(0) ends the server without waiting.
        held.stop(0);
        // Garden 9 now holds the seeded point plus the one added before logout.
        assertEquals(2, stored("user:2:garden:9").optJSONArray("features").length());
        assertEquals(1, stored("user:guest:garden:local").optJSONArray("features").length());
    }
}
