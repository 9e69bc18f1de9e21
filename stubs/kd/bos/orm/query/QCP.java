/*
 * Stand-in for the host platform's QCP (kd.bos), not its code: the comparison names of QFilter.
 */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String ftlike = "ftlike";
}
