/*
 * Exercises NativeApi directly against the local server and a fake one: how an error text is
 * chosen, how the token is sent and forgotten, and that callbacks stop after close. record gives
 * each request a callback that appends data, error and the calling looper to answers. next waits
 * for the count-th answer and checks that it ran on the main looper with exactly one of data or
 * error set.
 */
package pro.galnerix.app.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The API client's answers and errors, its token and its worker. */
public class NativeApiTest extends AppTestSupport {
    final List<Object[]> answers = new ArrayList<>();

    NativeApi.Callback<Object> record() {
        // Capturing the current looper lets next prove that the callback ran on the main thread.
        return (data, error) -> answers.add(new Object[]{data, error, Looper.myLooper()});
    }

    Object[] next(int count) {
        // Counts are cumulative within a test, so each call passes the running total of answers.
        await(() -> answers.size() >= count);
        Object[] answer = answers.get(count - 1);
        assertSame(Looper.getMainLooper(), answer[2]);
        assertTrue((answer[0] == null) != (answer[1] == null));
        return answer;
    }

    @Test
    public void errorsComeFromTheAnswerTheStatusOrTheNetwork() throws Exception {
        api().get("/api/me", record()::done);
        // An unauthenticated profile request fails with the server's own error code.
        assertEquals("authentication_required", next(1)[1]);
        server.stop();
        List<String> headers = new ArrayList<>();
        HttpServer fake = fakeServer(path -> path.equals("/text") ? new String[]{"200", "<html>ok</html>"}
                : path.equals("/object") ? new String[]{"200", "{\"id\":5}"} : new String[]{"502", "Bad gateway"});
        // This endpoint records the Authorization header and the body it receives, then answers
        // 204 with no body.
        fake.createContext("/token", exchange -> {
            headers.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        api().get("/gateway", record()::done);
        // A non-JSON 502 body falls back to the status; a 200 HTML page, or an object where an
        // array is expected, gives the invalid-response message.
        assertEquals("HTTP 502", next(2)[1]);
        api().get("/text", record()::done);
        assertEquals("Neplatná odpověď serveru.", next(3)[1]);
        api().getArray("/object", record()::done);
        assertEquals("Neplatná odpověď serveru.", next(4)[1]);
        api().get("/object", record()::done);
        assertEquals(5, ((JSONObject) next(5)[0]).getInt("id"));
        // The vault takes this token but refuses an empty one.
        assertTrue(api().vault().put("a-token-of-thirty-characters-00"));
        assertFalse(api().vault().put(""));
        api().post("/token", new JSONObject().put("client", "android"), record()::done);
        next(6);
        // post sends the stored token as a Bearer header and the JSON body as it was given.
        assertEquals("Bearer a-token-of-thirty-characters-00 {\"client\":\"android\"}", headers.get(0));
        fake.stop(0);
        api().getArray("/api/gardens", record()::done);
        // With nothing listening, the network failure has its own message.
        assertEquals("Server není dostupný.", next(7)[1]);
    }

    @Test
    public void logoutForgetsTheTokenEvenWhenTheServerIsDown() {
        api().vault().put("a-token-of-thirty-characters-00");
        server.stop();
        api().logout(record()::done);
        // The token is cleared even though logout fails on the network.
        assertEquals("Server není dostupný.", next(1)[1]);
        assertNull(api().vault().get());
    }

    @Test
    public void noCallbackRunsAfterClose() throws Exception {
        NativeApi closing = new NativeApi(app);
        closing.get("/api/config", record()::done);
        // close comes right after the first request, so even that request's answer must not
        // arrive; the sleep and idle give any late callback time to surface.
        closing.close();
        closing.get("/api/config", record()::done);
        Thread.sleep(300);
        idle();
        assertTrue(answers.isEmpty());
    }
}
