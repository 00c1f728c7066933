// Stand-in for the host API: resource texts. A text is returned as given, with its arguments
// filled in ("%1$s" style).
package kd.bos.dataentity.resource;

import kd.bos.lang.Lang;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String getLanguage() {
        return Lang.get().toString();
    }
}
