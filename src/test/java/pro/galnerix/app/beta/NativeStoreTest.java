/*
 * Checks NativeStore's keyed JSON documents. Two instances over the same database see each other's
 * writes, a second save under a key replaces the first, and a missing or unparsable document loads
 * as an empty object.
 */
package pro.galnerix.app.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;

/** The local store: replace, share, and read back what does not parse as empty. */
public class NativeStoreTest extends AppTestSupport {
    @Test
    public void documentsAreReplacedSharedAndUnreadableOnesLoadEmpty() throws Exception {
        NativeStore first = new NativeStore(app), second = new NativeStore(app);
        assertEquals(0, first.load("user:guest:garden:local").length());
        assertTrue(first.save("user:guest:garden:local", new JSONObject().put("rejected", 1)));
        assertTrue(first.save("user:guest:garden:local", new JSONObject().put("rejected", 2)));
        assertTrue(first.save("user:1:garden:7", new JSONObject().put("rejected", 7)));
        assertEquals(2, second.load("user:guest:garden:local").getInt("rejected"));
        assertEquals(7, second.load("user:1:garden:7").getInt("rejected"));
        // The stored text is exactly the last object, not a merge of both saves.
        assertEquals("{\"rejected\":2}", second.load("user:guest:garden:local").toString());
        first.close();

        // The row is corrupted directly through SQLite in the documents table, with the first
        // store closed and the second still open.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(app.getDatabasePath("galnerix-native.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL("UPDATE documents SET json = ? WHERE key = ?", new Object[]{"{broken", "user:1:garden:7"});
        database.close();
        // Broken JSON reads back as an empty object instead of failing.
        assertEquals(0, second.load("user:1:garden:7").length());
        second.close();
    }
}
