/*
 * Robolectric tests of storage and a sectioned list adapter, each starting after Host.reset. One
 * reads the permissions of a fresh GroupsDatabase. One writes a row through FavoritesDatabase,
 * then reopens the same database through LaterFavorites, which declares a higher version and an
 * extra field. The last checks how SeparatedListAdapter puts a header row before each section's
 * rows.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenroza.separatedlist.SeparatedListAdapter;
import com.fenroza.simplestorage.SimpleDatabase;
import com.fenroza.simplestorage.SimpleDatabaseTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void noStoredPermissionMeansAll() {
        GroupsDatabase db = new GroupsDatabase(Host.app());
        db.open(false);
        // A database with nothing stored still reports one entry, 6789, not an empty list.
        assertEquals(List.of(6789), db.getPermissions());
        db.close();
    }

    /** The favourites database of a later version, with one more field. */
    static class LaterFavorites extends SimpleDatabase {
        SimpleDatabaseTable apps;

        LaterFavorites() {
            // Must open the database FavoritesDatabase wrote to, because the test's count of two
            // rows, one from each class, depends on it.
            super(Host.app(), "favorites", 4);
        }

        @Override
        public ArrayList<SimpleDatabaseTable> onCreateTables() {
            ArrayList<SimpleDatabaseTable> tables = new ArrayList<>();
            // Kept in a field because add and rows both use it, so onCreateTables must have run
            // before either is called, else apps is null.
            apps = new SimpleDatabaseTable("Apps")
                    .addField("PackageName", SimpleDatabaseTable.FieldType.String)
                    .addField("Position", SimpleDatabaseTable.FieldType.Integer);
            tables.add(apps);
            return tables;
        }

        void add(String packageName, int position) {
            ContentValues values = new ContentValues();
            values.put("PackageName", packageName);
            values.put("Position", position);
            addValues(apps, values);
        }

        List<ContentValues> rows() {
            return queryValues(apps, null, null, null);
        }
    }

    @Test
    public void aNewVersionKeepsTheRowsAndAddsWhatIsMissing() {
        FavoritesDatabase favorites = new FavoritesDatabase(Host.app());
        favorites.open(true);
        long id = favorites.addApp("com.example.mail");
        favorites.close();

        LaterFavorites later = new LaterFavorites();
        later.open(true);
        later.add("com.example.game", 2);
        List<ContentValues> rows = later.rows();
        later.close();
        assertEquals(2, rows.size());
        // No Id field is declared in onCreateTables, yet the old row carries one, equal to what
        // addApp returned.
        assertEquals(id, (long) rows.get(0).getAsLong("Id"));
        assertEquals("com.example.mail", rows.get(0).getAsString("PackageName"));
        // The carried-over row has no Position key at all, rather than a zero.
        assertFalse(rows.get(0).containsKey("Position"));
        assertEquals(2, (int) rows.get(1).getAsInteger("Position"));
    }

    @Test
    public void sectionsShowAHeaderRowBeforeTheirRows() {
        SeparatedListAdapter adapter = new SeparatedListAdapter(Host.app());
        adapter.addSection("Work", new ArrayAdapter<>(Host.app(), android.R.layout.simple_list_item_1, List.of("Mail", "Camera")));
        adapter.addSection("Games", new ArrayAdapter<>(Host.app(), android.R.layout.simple_list_item_1, List.of("Game")));
        // Two headers plus three rows: Work at 0, Mail 1, Camera 2, Games 3, Game 4.
        assertEquals(5, adapter.getCount());
        assertEquals("Work", adapter.getItem(0));
        assertEquals("Camera", adapter.getItem(2));
        assertEquals("Games", adapter.getItem(3));
        assertEquals("Game", adapter.getItem(4));
        // Header rows report disabled, so a ListView won't click them; content rows are enabled.
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(4));
        assertEquals("Games", ((TextView) adapter.getView(3, null, null)
                .findViewById(com.fenroza.appquarantine.R.id.list_header_title)).getText().toString());
        // Sections keep the order in which they were added.
        assertEquals(List.of("Work", "Games"), new ArrayList<>(adapter.sections.keySet()));
    }
}
