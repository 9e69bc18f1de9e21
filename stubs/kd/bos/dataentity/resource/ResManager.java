/*
 * Stand-in for the host platform's ResManager (kd.bos), not its code: gives the text itself.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }
}
