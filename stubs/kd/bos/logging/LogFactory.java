/*
 * Stand-in for the host platform's LogFactory (kd.bos), not its code.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
