/*
 * Stand-in for the host platform's StringUtils (kd.bos.dataentity.utils), not its code.
 */
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {
    public static boolean equals(String first, String second) {
        return Objects.equals(first, second);
    }
}
