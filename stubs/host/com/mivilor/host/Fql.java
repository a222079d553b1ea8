/*
 * Stands in for Facebook's FQL query engine (retired by Facebook): evaluates the SELECT statements
 * the app sends against the tables of the Facebook servers' stand-in (FacebookServers):
 * SELECT cols FROM table [WHERE a = v AND b IN (v, ... | SELECT ...)] [ORDER BY col [DESC]] [LIMIT n],
 * with me() for the signed-in user.
 */
package com.mivilor.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Fql {

    /** An FQL error with Facebook's code (601 parser error, 602 unknown column, 603 unknown table). */
    static class FqlException extends Exception {
        final int code;

        FqlException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The rows of each table as the signed-in user may see them. */
    interface Tables {
        List<Map<String, Object>> rows(String table) throws FqlException;

        Set<String> columns(String table) throws FqlException;
    }

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']*)'|\"(?:[^\"]*)\")|([A-Za-z_][A-Za-z0-9_.]*)|(-?[0-9]+)|([(),=*]))");

    private final List<String> tokens = new ArrayList<String>();
    private int pos;
    private final Tables tables;
    private final String me;

    private Fql(String query, Tables tables, String me) throws FqlException {
        this.tables = tables;
        this.me = me;
        Matcher m = TOKEN.matcher(query);
        int at = 0;
        while (at < query.length() && m.find(at) && m.start() == at) {
            tokens.add(m.group().trim());
            at = m.end();
        }
        if (query.substring(at).trim().length() > 0) {
            throw new FqlException(601, "Parser error: unexpected '" + query.substring(at).trim() + "' at position " + at + ".");
        }
    }

    static JSONArray query(String query, Tables tables, String me) throws FqlException {
        Fql fql = new Fql(query, tables, me);
        JSONArray result = fql.select();
        if (fql.pos < fql.tokens.size()) {
            throw fql.unexpected();
        }
        return result;
    }

    private JSONArray select() throws FqlException {
        expect("SELECT");
        List<String> cols = new ArrayList<String>();
        do {
            cols.add(next());
        } while (accept(","));
        expect("FROM");
        String table = next();
        Set<String> known = tables.columns(table);
        for (String col : cols) {
            if (!known.contains(col)) {
                throw new FqlException(602, col + " is not a member of the " + table + " table.");
            }
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(tables.rows(table));
        // Rows here are filtered without checking that WHERE names an indexable column, whereas
        // FQL rejected such a query with error 604. Each condition compares the row value as a
        // string, so a numeric uid 5 matches the literal 5 or '5'.
        if (accept("WHERE")) {
            List<Condition> conds = conditions(known);
            for (int i = rows.size() - 1; i >= 0; i--) {
                for (Condition c : conds) {
                    if (!c.values.contains(String.valueOf(rows.get(i).get(c.column)))) {
                        rows.remove(i);
                        break;
                    }
                }
            }
        }
        if (accept("ORDER")) {
            expect("BY");
            final String col = column(known);
            final int sign = accept("DESC") ? -1 : (accept("ASC") ? 1 : 1);
            Collections.sort(rows, new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return sign * compareValues(a.get(col), b.get(col));
                }
            });
        }
        if (accept("LIMIT")) {
            int limit = Integer.parseInt(next());
            while (rows.size() > limit) {
                rows.remove(rows.size() - 1);
            }
        }
        JSONArray result = new JSONArray();
        for (Map<String, Object> row : rows) {
            JSONObject o = new JSONObject();
            for (String col : cols) {
                try {
                    o.put(col, row.get(col) == null ? JSONObject.NULL : row.get(col));
                } catch (org.json.JSONException e) {
                    throw new FqlException(1, e.getMessage());
                }
            }
            result.put(o);
        }
        return result;
    }

    private static class Condition {
        String column;
        Set<String> values = new HashSet<String>();
    }

    /**
     * Conditions here can only be joined by AND and use = or IN, whereas FQL also accepted OR and
     * other comparison operators such as < and >.
     */
    private List<Condition> conditions(Set<String> known) throws FqlException {
        List<Condition> conds = new ArrayList<Condition>();
        do {
            Condition c = new Condition();
            c.column = column(known);
            if (accept("=")) {
                c.values.add(value());
            } else if (accept("IN")) {
                expect("(");
                if (peek("SELECT")) {
                    JSONArray sub = select();
                    for (int i = 0; i < sub.length(); i++) {
                        JSONObject row = sub.optJSONObject(i);
                        c.values.add(String.valueOf(row.opt(row.keys().next())));
                    }
                } else {
                    do {
                        c.values.add(value());
                    } while (accept(","));
                }
                expect(")");
            } else {
                throw unexpected();
            }
            conds.add(c);
        } while (accept("AND"));
        return conds;
    }

    private String column(Set<String> known) throws FqlException {
        String col = next();
        if (!known.contains(col)) {
            throw new FqlException(602, col + " is not a member of the table.");
        }
        return col;
    }

    private String value() throws FqlException {
        String v = next();
        if (v.equalsIgnoreCase("me")) {
            expect("(");
            expect(")");
            return me;
        }
        if (v.startsWith("'") || v.startsWith("\"")) {
            return v.substring(1, v.length() - 1);
        }
        return v;
    }

    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private boolean peek(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private boolean accept(String word) {
        if (peek(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) throws FqlException {
        if (!accept(word)) {
            throw unexpected();
        }
    }

    private String next() throws FqlException {
        if (pos >= tokens.size()) {
            throw new FqlException(601, "Parser error: unexpected end of query.");
        }
        return tokens.get(pos++);
    }

    private FqlException unexpected() {
        String t = pos < tokens.size() ? tokens.get(pos) : "end of query";
        return new FqlException(601, "Parser error: unexpected '" + t + "' at position " + pos + ".");
    }
}
