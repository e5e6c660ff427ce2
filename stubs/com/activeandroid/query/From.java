// Stands in for ActiveAndroid's com.activeandroid.query.From (no registry serves the ORM).
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.Log;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The FROM part of a Select or Delete and what follows it. Conditions chain as written: where()
 * and and() join with AND, or() with OR, without parentheses.
 */
public final class From implements Sqlable {
    private final Sqlable mQueryBase;
    private final Class<? extends Model> mType;
    private String mAlias;
    private final List<Join> mJoins = new ArrayList<>();
    private final StringBuilder mWhere = new StringBuilder();
    private String mGroupBy;
    private String mHaving;
    private String mOrderBy;
    private String mLimit;
    private String mOffset;
    private final List<Object> mArguments = new ArrayList<>();
    private boolean mLoggable = true;

    public From(Class<? extends Model> table, Sqlable queryBase) {
        mType = table;
        mQueryBase = queryBase;
    }

    public From as(String alias) {
        mAlias = alias;
        return this;
    }

    public Join join(Class<? extends Model> table) {
        return addJoin(table, null);
    }

    public Join leftJoin(Class<? extends Model> table) {
        return addJoin(table, "LEFT");
    }

    public Join innerJoin(Class<? extends Model> table) {
        return addJoin(table, "INNER");
    }

    private Join addJoin(Class<? extends Model> table, String type) {
        Join join = new Join(this, table, type);
        mJoins.add(join);
        return join;
    }

    public From where(String clause) {
        if (mWhere.length() > 0) {
            mWhere.append(" AND ");
        }
        mWhere.append(clause);
        return this;
    }

    public From where(String clause, Object... args) {
        where(clause);
        addArguments(args);
        return this;
    }

    public From and(String clause) {
        return where(clause);
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From or(String clause) {
        if (mWhere.length() > 0) {
            mWhere.append(" OR ");
        }
        mWhere.append(clause);
        return this;
    }

    public From or(String clause, Object... args) {
        or(clause);
        addArguments(args);
        return this;
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From having(String having) {
        mHaving = having;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        return limit(String.valueOf(limit));
    }

    public From limit(String limit) {
        mLimit = limit;
        return this;
    }

    public From offset(int offset) {
        return offset(String.valueOf(offset));
    }

    public From offset(String offset) {
        mOffset = offset;
        return this;
    }

    /** Whether the query's SQL goes to the log (when logging is on). */
    public From isLoggable(boolean loggable) {
        mLoggable = loggable;
        return this;
    }

    private String logged(String sql) {
        if (mLoggable) {
            Log.v(sql);
        }
        return sql;
    }

    void addArguments(Object[] args) {
        convertArguments(args, mArguments);
    }

    /** Booleans bind as 1 and 0, as they are stored. */
    static void convertArguments(Object[] args, List<Object> out) {
        for (Object arg : args) {
            out.add(arg instanceof Boolean ? (((Boolean) arg) ? 1 : 0) : arg);
        }
    }

    static String[] toStrings(List<Object> args) {
        String[] result = new String[args.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = args.get(i).toString();
        }
        return result;
    }

    private String tail(boolean withOrder) {
        StringBuilder sql = new StringBuilder("FROM ").append(Cache.getTableName(mType)).append(' ');
        if (mAlias != null) {
            sql.append("AS ").append(mAlias).append(' ');
        }
        for (Join join : mJoins) {
            sql.append(join.toSql());
        }
        if (mWhere.length() > 0) {
            sql.append("WHERE ").append(mWhere).append(' ');
        }
        if (mGroupBy != null) {
            sql.append("GROUP BY ").append(mGroupBy).append(' ');
        }
        if (mHaving != null) {
            sql.append("HAVING ").append(mHaving).append(' ');
        }
        if (withOrder && mOrderBy != null) {
            sql.append("ORDER BY ").append(mOrderBy).append(' ');
        }
        if (mLimit != null) {
            sql.append("LIMIT ").append(mLimit).append(' ');
        }
        if (mOffset != null) {
            sql.append("OFFSET ").append(mOffset).append(' ');
        }
        return sql.toString();
    }

    @Override
    public String toSql() {
        return (mQueryBase.toSql() + tail(true)).trim();
    }

    public String[] getArguments() {
        return toStrings(mArguments);
    }

    /** The rows of a Select; a Delete is run and returns null. */
    public <T extends Model> List<T> execute() {
        if (mQueryBase instanceof Select) {
            return SQLiteUtils.rawQuery(mType, logged(toSql()), getArguments());
        }
        SQLiteUtils.execSql(logged(toSql()), getArguments());
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(mType, null), null);
        return null;
    }

    /** The first row of a Select (this query is limited to 1), or null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        // The query always runs through rawQuery here, even under a Delete, whereas
        // ActiveAndroid's executeSingle runs a Delete limited to one row as a statement and
        // returns null.
        limit(1);
        List<T> rows = SQLiteUtils.rawQuery(mType, logged(toSql()), getArguments());
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        return SQLiteUtils.intQuery(logged(("SELECT COUNT(*) " + tail(false)).trim()), getArguments());
    }

    public boolean exists() {
        return SQLiteUtils.intQuery(logged("SELECT EXISTS(SELECT 1 " + tail(true).trim() + ")"), getArguments()) != 0;
    }
}
