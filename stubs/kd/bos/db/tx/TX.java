/*
 * Stand-in for the host platform's TX (kd.bos), not its code: each handle can put the store back.
 */
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
