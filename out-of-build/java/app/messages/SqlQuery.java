/*
 * Abstract base that forwards a and d to getDelegate() unchanged. Subclasses supply the parameter
 * lookup, the delegate, the SQL text and the isQuery answer.
 */
package app.messages;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public abstract class SqlQuery implements dc.c {
    public final int mode;

    @Override
    public void a(Serializable eventName) {
        switch (this.mode) {
            default:
                getDelegate().a(eventName);
                return;
        }
    }

    @Override
    public void d(String cause, HashMap context) {
        switch (this.mode) {
            default:
                getDelegate().d(cause, context);
                return;
        }
    }

    public abstract Object getParam(String key);

    public abstract dc.c getDelegate();

    public abstract String getSql();

    /**
     * True only for Boolean.TRUE; an absent, null, false or non-Boolean "noResult" gives false.
     */
    public boolean isNoResult() {
        return Boolean.TRUE.equals(getParam("noResult"));
    }

    public abstract boolean isQuery();

    @Override
    public String toString() {
        switch (this.mode) {
            case 1:
                // The only constructor sets mode to 1, so this case always runs. For example,
                // getSql() "q", sql "SELECT 1" and arguments [5] give "q SELECT 1 [5]".
                return getSql() + " " + ((String) getParam("sql")) + " " + ((List) getParam("arguments"));
            default:
                return super.toString();
        }
    }

    public SqlQuery() {
        this.mode = 1;
    }
}
