/*
 * Drives the main activity through AppTestSupport against a local API server, covering the guest
 * start, Google sign-in, stored and expired sessions, sign-out, choosing a garden, retrying a
 * failed garden load, a local draft and the back key. Each test starts with launch, and with
 * signIn where it needs an account. relaunch starts the screen again over the stored token and
 * documents, which is how session resume and expiry are exercised. Local documents use keys of the
 * form user:<id or guest>:garden:<id or local>, and seed writes one before the screen reads it.
 */
package pro.galnerix.app.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's shell, sign-in and session, and Today's guided choices. */
public class MainScreenTest extends AppTestSupport {
    @Test
    public void guestStartsOnTodayWithTopBarAndTabs() {
        launch();
        // A guest sees the header, the Google sign-in button, the private sketch start and all
        // five tab labels.
        assertNotNull(find(main, "NATIVNÍ ANDROID · 0.5.8-beta"));
        assertNotNull(find(main, "Přihlásit se přes Google"));
        assertNotNull(find(main, "Začít soukromý náčrt"));
        for (String tab : new String[]{"Dnes – právě jste zde", "Zahrada – otevřít", "Přidat nový soukromý záznam", "Atlas – otevřít", "Více – otevřít"}) assertNotNull(tab, find(main, tab));
    }

    @Test
    public void signInWithGoogleShowsTheGardensAndWithoutAccountExplains() {
        launch();
        click(main, "Přihlásit se přes Google");
        // With no Google account on the device, a dialog explains this and no token is stored.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(message().contains("Android nenašel dostupný Google účet"));
        assertNull(api().vault().get());

        signIn(JANA);
        // An account with two gardens lands on the choice, and the selector lists the phone's
        // private sketch first, then each garden with its number.
        assertTrue(shows(main, "Máte více zahrad"));
        click(main, "Vybrat zahradu");
        assertEquals(Arrays.asList("Soukromý náčrt v telefonu (neodesláno)", "Zahrada u lesa (#7)", "Sad na stráni (#8)"), Arrays.asList(shadowOf(dialog()).getItems()));
        // The stored session token is 43 characters long.
        assertEquals(43, api().vault().get().length());
    }

    @Test
    public void storedSessionResumesAndAnExpiredOneIsDropped() throws Exception {
        launch();
        signIn(JANA);
        relaunch();
        // After relaunch, the stored token signs in again without the sign-in button being
        // pressed.
        awaitText(main, "Vybrat zahradu");

        // A token that the server did not issue: /api/me answers 401 authentication_required.
        seed("user:guest:garden:local", new JSONObject().put("manual_draft", new JSONArray().put(new JSONArray().put(14.42).put(50.08))));
        // The seeded guest draft holds one point and must survive the rejected token being
        // dropped.
        api().vault().put("expired-session-token-0123456789abcdef");
        relaunch();
        await(() -> api().vault().get() == null);
        // Once the token is cleared, the screen falls back to the guest state and offers to resume
        // the draft, whose single point is still stored.
        assertNotNull(find(main, "Pokračovat v rozpracovaném náčrtu"));
        assertEquals(1, stored("user:guest:garden:local").getJSONArray("manual_draft").length());
    }

    @Test
    public void signOutFromMoreEndsTheSession() {
        launch();
        signIn(JANA);
        String token = api().vault().get();
        click(main, "Účet");
        assertTrue(shows(main, "Účet: " + JANA));
        click(main, "Odhlásit");
        // The positive button confirms the sign-out dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        awaitText(main, "Začít soukromý náčrt");
        assertNull(api().vault().get());
        // The server no longer accepts the old token.
        api().vault().put(token);
        // The old token is put back only to check that the server no longer accepts it; the
        // callback stores the error text.
        String[] error = new String[1];
        api().get("/api/me", (data, failure) -> error[0] = failure);
        await(() -> error[0] != null);
        assertEquals("authentication_required", error[0]);
    }

    @Test
    public void severalGardensArePickedInTheSelector() {
        launch();
        signIn(JANA);
        click(main, "Vybrat zahradu");
        choose("Sad na stráni (#8)");
        // After garden #8 is chosen, the Garden tab shows its name and the add prompt.
        assertNotNull(find(main, "Sad na stráni"));
        assertTrue(shows(main, "+ Co je tady?"));
        // Back on Today the chosen garden is the one to open.
        click(main, "Dnes – otevřít");
        assertTrue(shows(main, "Sad na stráni · stávající zahrada (jen prohlížení)."));
    }

    @Test
    public void aSingleGardenOpensDirectly() {
        launch();
        signIn(PETR);
        // With a single garden, Today names it straight away.
        assertTrue(shows(main, "Předzahrádka · stávající zahrada (jen prohlížení)."));
        click(main, "Otevřít mou zahradu");
        assertNotNull(find(main, "Předzahrádka"));
        // Opening the garden loads its features from the server, and the toast reports one.
        await(() -> String.valueOf(toast()).startsWith("Načteno 1 stávajících prvků"));
    }

    @Test
    public void aFailedGardenLoadOffersRetry() throws Exception {
        launch();
        signIn(JANA);
        server.stop();
        // The profile still answers, the garden list fails.
        HttpServer failing = fakeServer(path -> path.equals("/api/me") ? new String[]{"200", "{\"id\":1,\"email\":\"" + JANA + "\"}"} : new String[]{"503", ""});
        relaunch();
        awaitText(main, "Zkusit načíst zahrady znovu");
        assertTrue(shows(main, "Zahrady teď nelze načíst."));
        // The fake is stopped and the real server restarted before the retry, so the second load
        // succeeds.
        failing.stop(0);
        server.listen();
        click(main, "Zkusit načíst zahrady znovu");
        awaitText(main, "Vybrat zahradu");
    }

    @Test
    public void aLocalDraftIsResumedBeforeChoosingAGarden() throws Exception {
        // The draft is stored under user id 1, so it is found once that account signs in.
        seed("user:1:garden:local", new JSONObject().put("manual_draft", new JSONArray().put(new JSONArray().put(14.42).put(50.08))));
        launch();
        signIn(JANA);
        assertTrue(shows(main, "V telefonu máte rozpracovaná soukromá měření."));
        click(main, "Pokračovat v rozpracovaném náčrtu");
        assertNotNull(find(main, "Moje místní měření"));
        // The canvas opens with the one seeded draft point.
        assertEquals(1, first(main, GardenCanvasView.class).draftCount());
    }

    @Test
    public void apiConnectionTestReportsReachability() {
        launch();
        click(main, "Více – otevřít");
        click(main, "Otestovat připojení API");
        // The toast reflects reachability on each press, so stopping the server changes the next
        // answer.
        await(() -> "Galnerix API: dostupné".equals(toast()));
        server.stop();
        click(main, "Otestovat připojení API");
        await(() -> String.valueOf(toast()).startsWith("API nedostupné: "));
    }

    @Test
    public void backReturnsToTodayAndLeavesFromToday() {
        launch();
        click(main, "Atlas – otevřít");
        assertTrue(shows(main, "Botanický Atlas"));
        // From Atlas, back returns to Today without finishing; from Today, back finishes the
        // activity.
        main.onBackPressed();
        idle();
        assertNotNull(find(main, "Dnes – právě jste zde"));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
