/*
 * Sets up the SQLite schema for two entity tables and hands out sessions over one open database.
 * createAllTables and dropAllTables delegate to each DAO's static DDL methods, and DevOpenHelper
 * calls them from the SQLiteOpenHelper lifecycle, so any schema version change rebuilds both
 * tables empty. The constructor registers both DAO classes, which fills the inherited config map
 * that every newSession call copies from, so a master must exist on an open database before any
 * session is made.
 */
package cn.com.bravono.taxi.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs (greenDAO 1.3 generator layout).
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both SQLiteOpenHelper and the base master; raising it makes
     * DevOpenHelper.onUpgrade run on existing databases, which deletes every stored row.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        BookBeanDao.createTable(db, ifNotExists);
        MsgBeanDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        BookBeanDao.dropTable(db, ifExists);
        MsgBeanDao.dropTable(db, ifExists);
    }

    /** WARNING: Drops all table on Upgrade! */
    public static class DevOpenHelper extends SQLiteOpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false: onCreate runs only for a fresh database, so a plain CREATE TABLE is enough
            // and an already existing table would surface as an error.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS keeps the drop from failing when a table is missing; onCreate then
            // rebuilds both tables in the current layout.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each DAO class must be registered here, or DaoSession's lookup of its config in
        // daoConfigMap finds nothing.
        registerDaoClass(BookBeanDao.class);
        registerDaoClass(MsgBeanDao.class);
    }

    public DaoSession newSession() {
        // Session scope: entities loaded through this session are kept per key for the session's
        // lifetime, so the same row yields the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
