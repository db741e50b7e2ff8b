/*
 * Checks DatabaseManager's shared, counted database under Robolectric. Two acquires return the
 * same SQLiteDatabase, which stays open after the first release and closes after the second.
 * reportError must then write the given throwable as the newest ERROR-level entry that ShadowLog
 * recorded.
 */
package com.appnext.base.registry.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void databaseIsOpenFromTheFirstUserToTheLast() {
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        DatabaseManager manager = DatabaseManager.getInstance();

        SQLiteDatabase first = manager.acquireDatabase();
        assertSame(first, manager.acquireDatabase());
        manager.releaseDatabase();
        assertTrue(first.isOpen());
        manager.releaseDatabase();
        assertFalse(first.isOpen());

        RuntimeException error = new RuntimeException("disk full");
        manager.reportError(DatabaseManager.ErrorScope.DatabaseOrDiskFull, error);
        // Takes the last entry, so logs written earlier in the test don't matter.
        ShadowLog.LogItem reported = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1);
        assertSame(error, reported.throwable);
        assertEquals(Log.ERROR, reported.type);
    }
}
