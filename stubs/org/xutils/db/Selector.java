// Stand-in for xUtils 3's Selector, doing the real work on android.database.sqlite / reflection.
package org.xutils.db;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.List;

/** SELECT * over one entity table; where/and conditions are ANDed together. */
public final class Selector<T> {
    private final DbManagerImpl db;
    private final TableInfo<T> table;
    private final List<WhereBuilder> conditions = new ArrayList<>();
    private String orderBy;
    private int offset;
    private int limit = -1; // negative: no limit

    Selector(DbManagerImpl db, TableInfo<T> table) {
        this.db = db;
        this.table = table;
    }

    public Selector<T> where(String column, String op, Object value) { return where(WhereBuilder.b(column, op, value)); }

    /** Replaces any earlier conditions. */
    public Selector<T> where(WhereBuilder where) {
        conditions.clear();
        conditions.add(where);
        return this;
    }

    public Selector<T> and(String column, String op, Object value) { return and(WhereBuilder.b(column, op, value)); }
    public Selector<T> and(WhereBuilder where) { conditions.add(where); return this; }
    public Selector<T> orderBy(String column) { orderBy = column; return this; } // ascending
    public Selector<T> offset(int offset) { this.offset = offset; return this; }
    public Selector<T> limit(int limit) { this.limit = limit; return this; }

    /** Never null. */
    public List<T> findAll() throws DbException {
        List<Object> args = new ArrayList<>();
        // Because selector creates the table first, an unseen class gives an empty list here,
        // whereas xUtils returns null while the table does not exist.
        return db.query(table, toSql(limit, args), args);
    }

    public T findFirst() throws DbException {
        List<Object> args = new ArrayList<>();
        List<T> rows = db.query(table, toSql(1, args), args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Fills args in placeholder order. */
    String toSql(int rowLimit, List<Object> args) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TableInfo.quote(table.name));
        for (int i = 0; i < conditions.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(conditions.get(i).toSql());
            args.addAll(conditions.get(i).getArgs());
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(TableInfo.quote(orderBy));
        }
        if (rowLimit >= 0 || offset > 0) {
            sql.append(" LIMIT ? OFFSET ?"); // SQLite needs LIMIT before OFFSET; -1 means all rows
            args.add(rowLimit >= 0 ? rowLimit : -1);
            args.add(Math.max(offset, 0));
        }
        return sql.toString();
    }
}
