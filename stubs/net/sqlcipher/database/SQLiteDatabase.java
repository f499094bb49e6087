package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher's SQLiteDatabase: its native library cannot load on this JVM, and
 * nothing here opens an encrypted database, so loading the libraries does nothing.
 */
public class SQLiteDatabase {
    public static synchronized void loadLibs(Context context) {
    }
}
