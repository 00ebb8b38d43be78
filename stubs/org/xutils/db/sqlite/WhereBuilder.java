// Stand-in for xUtils 3's WhereBuilder, doing the real work on android.database.sqlite / reflection.
package org.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** ANDed conditions rendered as one parenthesised expression; values become ? arguments. */
public final class WhereBuilder {
    private static final List<String> OPS = Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=", "LIKE");

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> args = new ArrayList<>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String column, String op, Object value) {
        return new WhereBuilder().and(column, op, value);
    }

    public WhereBuilder and(String column, String op, Object value) {
        String o = op.trim().toUpperCase(Locale.ROOT);
        // Unlike xUtils, IN, BETWEEN and IS throw here, and a null value is bound as = ? rather
        // than turned into IS NULL.
        if (!OPS.contains(o)) {
            throw new IllegalArgumentException("unsupported operator: " + op);
        }
        sql.append(sql.length() == 0 ? "" : " AND ");
        sql.append('"').append(column.replace("\"", "\"\"")).append("\" ").append(o).append(" ?");
        args.add(value);
        return this;
    }

    public String toSql() {
        return "(" + sql + ")";
    }

    public List<Object> getArgs() {
        return Collections.unmodifiableList(args);
    }
}
