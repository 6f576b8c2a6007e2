// Stand-in for the platform: texts come back as given (zh_CN), formatted with the args ({0} or %s style).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public final class ResManager {

    private ResManager() {
    }

    /**
     * Ignores key and project, unlike the platform, which finds the text by them for the current
     * language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            if (text.contains("%")) {
                return String.format(text, args);
            }
            return text.contains("{0") ? MessageFormat.format(text.replace("'", "''"), args) : text;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public static String loadKDString(Lang lang, String text, String key, String project, Object... args) {
        return loadKDString(text, key, project, args);
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
