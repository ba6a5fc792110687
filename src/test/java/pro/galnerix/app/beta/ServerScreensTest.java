/*
 * Signs in and walks the screens that are filled from the server: Atlas search, the catalogue of
 * pieces and the care tour of a chosen garden. Each test waits with awaitText for server data to
 * appear before it asserts on what the screen shows.
 */
package pro.galnerix.app.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

/** The screens that read the server: Atlas, pieces and the care tour. */
public class ServerScreensTest extends AppTestSupport {
    @Test
    public void atlasFindsSpeciesAndRefusesShortQueries() {
        launch();
        signIn(JANA);
        click(main, "Atlas – otevřít");
        EditText query = first(main, EditText.class);
        // A single character is refused with a toast.
        query.setText("s");
        click(main, "Vyhledat druh v Atlasu");
        assertEquals("Zadej alespoň dva znaky.", toast());
        // Upper case with diacritics still matches both sage species, but not lavender.
        query.setText("ŠALVĚJ");
        click(main, "Vyhledat druh v Atlasu");
        awaitText(main, "Šalvěj lékařská");
        assertNotNull(find(main, "Šalvěj luční"));
        assertFalse(shows(main, "Levandule"));
        click(main, "Šalvěj lékařská");
        // Tapping a result opens a dialog that starts with the scientific name and the family.
        assertTrue(message().startsWith("Vědecký název: Salvia officinalis\nČeleď: Lamiaceae"));
        // A query that does not appear in the Czech name still finds Slivoň švestka, and a query
        // with no match shows the empty-result line.
        query.setText("Prunus");
        click(main, "Vyhledat druh v Atlasu");
        awaitText(main, "Slivoň švestka");
        query.setText("baobab");
        click(main, "Vyhledat druh v Atlasu");
        awaitText(main, "Žádné výsledky.");
    }

    @Test
    public void piecesShowTheBalanceAndEachPiecesState() {
        launch();
        signIn(JANA);
        click(main, "Účet");
        click(main, "Dílky Galnerix · katalog");
        awaitText(main, "Hr: 140 · katalog 4 dílků · pouze čtení");
        // Each piece row is found by its description, which ends in its state, and the first child
        // image of an unlocked row differs from that of a locked one.
        LinearLayout unlocked = (LinearLayout) find(main, "Dub letní, Stromy · Quercus robur, odemčeno");
        LinearLayout locked = (LinearLayout) find(main, "Ploník obecný, Mechy · Polytrichum commune, neodemčeno");
        assertEquals(R.drawable.dilek_list, shadowOf(((ImageView) unlocked.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.dilek_kamen, shadowOf(((ImageView) locked.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void careTourListsTheChosenGardensOpenStops() {
        launch();
        signIn(JANA);
        click(main, "Účet");
        click(main, "Péče a obchůzka");
        // Without a chosen garden, the tour only explains that one must be picked first.
        assertTrue(shows(main, "Nejprve v části Zahrada vyber existující zahradu"));
        click(main, "Zvolit zahradu");
        // Garden #7 is picked through the selector on the Garden tab before returning to Today.
        click(main, "Moje místní měření");
        choose("Zahrada u lesa (#7)");
        click(main, "Dnes – otevřít");
        click(main, "Péče a obchůzka");
        // The tour lists two open stops, each with its feature type and position confidence, and
        // no third.
        awaitText(main, "1. Zalít starou jabloň   ›");
        assertNotNull(find(main, "Prvek: tree · důvěra polohy: confirmed"));
        assertNotNull(find(main, "2. Odplevelit bylinkový záhon   ›"));
        assertNotNull(find(main, "Prvek: Polygon · důvěra polohy: unverified"));
        assertFalse(shows(main, "3. "));
    }
}
