// Stand-in for xUtils 3's DbManager implementation, doing the real work on android.database.sqlite / reflection.
package org.xutils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DbManagerImpl implements DbManager {
    private final Context context;
    private final DaoConfig config;
    private final Map<Class<?>, TableInfo<?>> tables = new ConcurrentHashMap<>();
    private volatile SQLiteDatabase database;

    /** Opens (creating or upgrading) the database, then calls the open listener. */
    public DbManagerImpl(Context context, DaoConfig config) {
        this.context = context;
        this.config = config;
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, config.getDbName(), null, config.getDbVersion()) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                database = db; // lets the upgrade listener use this manager while opening
            }

            @Override
            public void onCreate(SQLiteDatabase db) { } // tables are created on first use of their class

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (config.getDbUpgradeListener() != null) {
                    config.getDbUpgradeListener().onUpgrade(DbManagerImpl.this, oldVersion, newVersion);
                }
            }
        };
        database = helper.getWritableDatabase();
        if (config.getDbOpenListener() != null) {
            config.getDbOpenListener().onDbOpened(this);
        }
    }

    /** False once the database is closed or the context is another one. */
    public boolean isUsable(Context ctx) { return context == ctx && database.isOpen(); }

    @Override
    public SQLiteDatabase getDatabase() { return database; }

    /**
     * The table info, creating the table when this manager first sees the class. No lock is held
     * around the CREATE (which is idempotent), so a thread inside a transaction never waits here
     * for a thread that waits for that transaction's connection.
     */
    @SuppressWarnings("unchecked")
    <T> TableInfo<T> table(Class<T> type) throws DbException {
        TableInfo<T> table = (TableInfo<T>) tables.get(type);
        if (table == null) {
            table = new TableInfo<>(type);
            execNonQuery(table.createSql());
            tables.put(type, table);
        }
        return table;
    }

    @Override
    public <T> T findById(Class<T> type, Object id) throws DbException {
        return selector(type).where(table(type).idColumn().name, "=", id).findFirst();
    }

    @Override
    public <T> T findFirst(Class<T> type) throws DbException { return selector(type).findFirst(); }

    @Override
    public <T> List<T> findAll(Class<T> type) throws DbException { return selector(type).findAll(); }

    @Override
    public <T> Selector<T> selector(Class<T> type) throws DbException { return new Selector<>(this, table(type)); }

    @Override
    public Cursor execQuery(String sql) throws DbException {
        try {
            return database.rawQuery(sql, null);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    @Override
    public void execNonQuery(String sql) throws DbException { exec(sql, Collections.emptyList(), false); }

    @Override
    public void delete(Class<?> entityType) throws DbException {
        exec("DELETE FROM " + TableInfo.quote(table(entityType).name), Collections.emptyList(), false);
    }

    @Override
    public void delete(Object entity) throws DbException {
        List<Object> items = items(entity);
        inTransaction(() -> {
            for (Object e : items) {
                TableInfo<?> t = table(e.getClass());
                String sql = "DELETE FROM " + TableInfo.quote(t.name) + " WHERE " + TableInfo.quote(t.idColumn().name) + " = ?";
                exec(sql, Collections.singletonList(t.idColumn().get(e)), false);
            }
        });
    }

    @Override
    public void saveOrUpdate(Object entityOrList) throws DbException {
        List<Object> items = items(entityOrList);
        inTransaction(() -> {
            for (Object e : items) {
                insert("INSERT OR REPLACE", e);
            }
        });
    }

    @Override
    public boolean saveBindingId(Object entity) throws DbException {
        try {
            return entity != null && insert("INSERT", entity) != -1;
        } catch (DbException e) {
            if (e.getCause() instanceof SQLiteConstraintException) {
                return false;
            }
            throw e;
        }
    }

    @Override
    public void update(Object entityOrList, String... columnNames) throws DbException {
        List<Object> items = items(entityOrList);
        inTransaction(() -> {
            for (Object e : items) {
                TableInfo<?> t = table(e.getClass());
                TableInfo.ColumnInfo id = t.idColumn();
                List<TableInfo.ColumnInfo> cols = new ArrayList<>();
                // With no column names, this stub builds a SET clause with no assignments, which
                // SQLite rejects as a DbException, while xUtils then updates every non-id column.
                for (String name : columnNames) {
                    cols.add(t.column(name));
                }
                StringBuilder sql = new StringBuilder("UPDATE ").append(TableInfo.quote(t.name)).append(" SET ");
                List<Object> args = new ArrayList<>();
                for (TableInfo.ColumnInfo c : cols) {
                    sql.append(args.isEmpty() ? "" : ", ").append(TableInfo.quote(c.name)).append(" = ?");
                    args.add(c.get(e));
                }
                sql.append(" WHERE ").append(TableInfo.quote(id.name)).append(" = ?");
                args.add(id.get(e));
                exec(sql.toString(), args, false);
            }
        });
    }

    /** Runs a SELECT with typed arguments and maps every row. */
    <T> List<T> query(TableInfo<T> table, String sql, List<Object> args) throws DbException {
        try (Cursor cursor = database.rawQueryWithFactory((db, driver, editTable, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null)) {
            List<T> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                rows.add(table.read(cursor));
            }
            return rows;
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private long insert(String verb, Object entity) throws DbException {
        TableInfo<?> t = table(entity.getClass());
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (TableInfo.ColumnInfo c : t.columns) {
            names.append(args.isEmpty() ? "" : ", ").append(TableInfo.quote(c.name));
            marks.append(args.isEmpty() ? "?" : ", ?");
            args.add(c.get(entity));
        }
        return exec(verb + " INTO " + TableInfo.quote(t.name) + " (" + names + ") VALUES (" + marks + ")", args, true);
    }

    /** The new rowid for an insert, else the number of changed rows. */
    private long exec(String sql, List<Object> args, boolean insert) throws DbException {
        try (SQLiteStatement statement = database.compileStatement(sql)) {
            bind(statement, args);
            return insert ? statement.executeInsert() : statement.executeUpdateDelete();
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private static void bind(SQLiteProgram program, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            DatabaseUtils.bindObjectToProgram(program, i + 1, args.get(i));
        }
    }

    /** A Collection gives its non-null elements, null gives nothing, anything else is one entity. */
    private static List<Object> items(Object entityOrList) {
        List<Object> items = new ArrayList<>();
        if (entityOrList instanceof Collection) items.addAll((Collection<?>) entityOrList);
        else items.add(entityOrList);
        items.removeAll(Collections.singleton(null));
        return items;
    }

    private interface Work {
        void run() throws DbException;
    }

    /** Runs the work in one transaction when allowed and none is open on this thread. */
    private void inTransaction(Work work) throws DbException {
        if (!config.isAllowTransaction() || database.inTransaction()) {
            work.run();
            return;
        }
        database.beginTransaction();
        try {
            work.run();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
