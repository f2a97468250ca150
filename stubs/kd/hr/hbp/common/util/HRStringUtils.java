/* Stand-in of the host platform: string helpers, handed on to commons-lang3. */
package kd.hr.hbp.common.util;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils extends StringUtils {
    /** Splits at any of the separators, trimming each part when asked; null gives null. */
    public static String[] split(String str, boolean trim, char[] separators) {
        String[] parts = split(str, new String(separators));
        return parts == null || !trim ? parts : Arrays.stream(parts).map(String::trim).toArray(String[]::new);
    }
}
