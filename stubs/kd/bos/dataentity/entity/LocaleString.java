/* Stand-in of the host platform: a text held per language. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {
    public LocaleString(String text) {
        put(Lang.get().toString(), text);
    }

    public String getLocaleValue() {
        return get(Lang.get().toString());
    }
}
