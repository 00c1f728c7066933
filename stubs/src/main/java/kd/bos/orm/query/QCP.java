// Stand-in for the host API: the compare operators of QFilter.
package kd.bos.orm.query;

/**
 * Only four operators are named here, though the host's QCP names more, such as not_in and like.
 * QFilter still accepts "not in", "is null" and "is not null" written out as text.
 */
public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_equals = ">=";
    public static final String in = "in";

    private QCP() {
    }
}
