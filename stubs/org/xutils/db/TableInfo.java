// Stand-in for xUtils 3's table metadata, doing the real work on android.database.sqlite / reflection.
package org.xutils.db;

import android.database.Cursor;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** The @Table name and @Column fields of one entity class. */
final class TableInfo<T> {
    final Class<T> type;
    final String name;
    final List<ColumnInfo> columns = new ArrayList<>();
    private ColumnInfo id;

    TableInfo(Class<T> type) throws DbException {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        name = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Column col = f.getAnnotation(Column.class);
                if (col != null && !Modifier.isStatic(f.getModifiers())) {
                    ColumnInfo info = new ColumnInfo(col, f);
                    columns.add(info);
                    if (col.isId()) {
                        id = info;
                    }
                }
            }
        }
    }

    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    String createSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name)).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo c = columns.get(i);
            sb.append(i == 0 ? "" : ", ").append(quote(c.name)).append(' ').append(c.sqlType);
            sb.append(c == id ? " PRIMARY KEY" : "").append(c.property.isEmpty() ? "" : " " + c.property);
        }
        return sb.append(')').toString();
    }

    ColumnInfo idColumn() throws DbException {
        if (id == null) {
            throw new DbException(type.getName() + " has no id column");
        }
        return id;
    }

    ColumnInfo column(String columnName) throws DbException {
        for (ColumnInfo c : columns) {
            if (c.name.equals(columnName)) {
                return c;
            }
        }
        throw new DbException("no column " + columnName + " in " + name);
    }

    /** Builds an entity from the current row; missing or NULL columns keep the constructor value. */
    T read(Cursor cursor) throws DbException {
        try {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            T entity = ctor.newInstance();
            for (ColumnInfo c : columns) {
                int index = cursor.getColumnIndex(c.name);
                if (index >= 0 && !cursor.isNull(index)) {
                    c.field.set(entity, c.value(cursor, index));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
    }

    static final class ColumnInfo {
        final String name;
        final String property;
        final String sqlType;
        final Field field;

        ColumnInfo(Column col, Field field) throws DbException {
            this.name = col.name();
            this.property = col.property().trim();
            this.field = field;
            field.setAccessible(true);
            Class<?> t = field.getType();
            boolean integer = t == int.class || t == Integer.class || t == long.class || t == Long.class
                    || t == boolean.class || t == Boolean.class;
            boolean real = t == double.class || t == Double.class || t == float.class || t == Float.class;
            // Only int, long, boolean, double, float, their boxed forms and String are mapped;
            // xUtils also stores types such as Date and byte[] through its column converters.
            sqlType = integer ? "INTEGER" : real ? "REAL" : t == String.class ? "TEXT" : null;
            if (sqlType == null) {
                throw new DbException("unsupported type " + t.getName() + " for column " + name);
            }
        }

        Object get(Object entity) throws DbException {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        Object value(Cursor c, int i) {
            Class<?> t = field.getType();
            if (t == int.class || t == Integer.class) return c.getInt(i);
            if (t == long.class || t == Long.class) return c.getLong(i);
            if (t == boolean.class || t == Boolean.class) return c.getLong(i) != 0;
            if (t == double.class || t == Double.class) return c.getDouble(i);
            if (t == float.class || t == Float.class) return c.getFloat(i);
            return c.getString(i);
        }
    }
}
