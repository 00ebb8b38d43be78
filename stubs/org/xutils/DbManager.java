// Stand-in for xUtils 3's DbManager, doing the real work on android.database.sqlite / reflection.
package org.xutils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.xutils.db.Selector;
import org.xutils.ex.DbException;

import java.util.List;

public interface DbManager {
    SQLiteDatabase getDatabase();
    <T> T findById(Class<T> entityType, Object idValue) throws DbException; // null when absent
    <T> T findFirst(Class<T> entityType) throws DbException; // null when the table is empty
    <T> List<T> findAll(Class<T> entityType) throws DbException; // never null
    <T> Selector<T> selector(Class<T> entityType) throws DbException;
    Cursor execQuery(String sql) throws DbException; // the caller owns the cursor
    void execNonQuery(String sql) throws DbException;
    void delete(Class<?> entityType) throws DbException; // every row
    void delete(Object entity) throws DbException; // by id; a List deletes each element
    void saveOrUpdate(Object entityOrList) throws DbException; // INSERT OR REPLACE; null does nothing
    boolean saveBindingId(Object entity) throws DbException; // INSERT; false when the id exists
    /** Updates the named columns (all non-id columns when none are named) by id. */
    void update(Object entityOrList, String... columnNames) throws DbException;

    interface DbOpenListener {
        void onDbOpened(DbManager db);
    }

    interface DbUpgradeListener {
        void onUpgrade(DbManager db, int oldVersion, int newVersion);
    }

    final class DaoConfig {
        private boolean allowTransaction = true; // each write call in one transaction
        private String dbName = "xutils.db";
        private int dbVersion = 1;
        private DbOpenListener dbOpenListener;
        private DbUpgradeListener dbUpgradeListener;

        public DaoConfig setAllowTransaction(boolean allow) { allowTransaction = allow; return this; }
        public DaoConfig setDbName(String name) { dbName = name; return this; }
        public DaoConfig setDbVersion(int version) { dbVersion = version; return this; }
        public DaoConfig setDbOpenListener(DbOpenListener l) { dbOpenListener = l; return this; }
        public DaoConfig setDbUpgradeListener(DbUpgradeListener l) { dbUpgradeListener = l; return this; }
        public boolean isAllowTransaction() { return allowTransaction; }
        public String getDbName() { return dbName; }
        public int getDbVersion() { return dbVersion; }
        public DbOpenListener getDbOpenListener() { return dbOpenListener; }
        public DbUpgradeListener getDbUpgradeListener() { return dbUpgradeListener; }
    }
}
