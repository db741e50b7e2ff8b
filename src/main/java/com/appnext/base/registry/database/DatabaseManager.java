/*
 * Shares one writable SQLite database among callers by counting how many currently hold it. The
 * first acquireDatabase call opens it through the helper, later calls reuse it, and
 * releaseDatabase closes it when the count returns to zero. The single instance is built either by
 * init with a supplied context or lazily by getInstance from ContextHolder, in both cases from the
 * application context. reportError sends both error scopes to the same reporter.
 */
package com.appnext.base.registry.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.appnext.base.ErrorReporter;
import com.appnext.base.utils.ContextHolder;
import com.appnext.base.registry.DatabaseHelper;

public class DatabaseManager {
    public enum ErrorScope {
        Global,
        DatabaseOrDiskFull
    }

    /**
     * Static, yet assigned in the constructor, so it is set once the singleton exists.
     */
    private static DatabaseHelper databaseHelper;

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile DatabaseManager instance;

    private SQLiteDatabase database;

    /**
     * Open handles outstanding; opening and closing happen only as it crosses zero.
     */
    private Integer refCount = 0;

    private DatabaseManager(Context context) {
        databaseHelper = DatabaseHelper.getInstance(context);
    }


    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
    }

    /**
     * Double-checked locking: only the first creation takes the class lock, and the inner check
     * stops a second instance if init or another thread got there first.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager(ContextHolder.getContext().getApplicationContext());
                }
            }
        }
        return instance;
    }

    // The database is opened by the first user and closed when the last one releases it.
    public synchronized SQLiteDatabase acquireDatabase() {
        // After a full release closed the database, the next acquire opens a fresh handle here.
        if (refCount == 0) {
            database = databaseHelper.getWritableDatabase();
        }
        refCount++;
        return database;
    }

    /**
     * Calls must pair with acquireDatabase; for example, two acquires then one release leave the
     * count at 1 and the database open.
     */
    public synchronized void releaseDatabase() {
        refCount--;
        if (refCount == 0) {
            database.close();
        }
    }

    public void reportError(ErrorScope scope, Throwable e) {
        // Both scopes fall through to the same report call.
        switch (scope) {
            case Global:
            case DatabaseOrDiskFull:
                ErrorReporter.report(e);
                break;
        }
    }
}
