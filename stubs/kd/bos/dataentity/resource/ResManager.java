/* Stand-in of the host platform: the resource manager; it gives each text as written, in Chinese. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String app, Object... args) {
        return text;
    }
}
