/*
 * Drives SecuritySettingsDataBaseHelper through one add, read, update and delete cycle on a
 * Robolectric application context, checking row counts and field values after each step. Both
 * models are added with id 0, and the ids read back are then used for lookups. The test expects
 * getAllRows to return rows in insertion order.
 */
package com.garnolio.icommunityqrcode.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsDataBaseHelperTest {

    @Test
    public void rowsAreAddedReadUpdatedAndDeleted() {
        SecuritySettingsDataBaseHelper store = new SecuritySettingsDataBaseHelper(RuntimeEnvironment.getApplication());
        store.addRow(new SecuritySettingsDataModel(0, "ABC 123", "2026-12-01", "Owner One", "Guest One"));
        store.addRow(new SecuritySettingsDataModel(0, "XYZ 9", "2026-12-02", "Owner Two", "Guest Two"));

        List<SecuritySettingsDataModel> rows = store.getAllRows();
        assertEquals(2, store.getRowsCount());
        assertEquals("ABC 123", rows.get(0).getCarNumber());
        assertEquals("Guest Two", rows.get(1).getInvitee());

        SecuritySettingsDataModel second = rows.get(1);
        second.setCarNumber("NEW 1");
        // updateRow returns the number of rows changed, 1 here. The date and inviter read back
        // afterwards show that only the car number was altered.
        assertEquals(1, store.updateRow(second));
        SecuritySettingsDataModel read = store.getRow(second.getId());
        assertEquals("NEW 1", read.getCarNumber());
        assertEquals("2026-12-02", read.getDate());
        assertEquals("Owner Two", read.getInviter());

        store.deleteRow(rows.get(0));
        assertEquals(1, store.getRowsCount());
        // getRow returns null for the id of a deleted row, and the only row left is the updated
        // one.
        assertNull(store.getRow(rows.get(0).getId()));
        assertEquals(second.getId(), store.getAllRows().get(0).getId());

        store.deleteAllRows();
        assertEquals(0, store.getRowsCount());
        // Once deleteAllRows has run, updating the row that no longer exists changes 0 rows.
        assertEquals(0, store.updateRow(second));
    }
}
