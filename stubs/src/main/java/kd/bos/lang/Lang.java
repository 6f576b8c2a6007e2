// Stand-in for the platform: the languages a context can carry (zh_CN by default).
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), zh_TW(Locale.TRADITIONAL_CHINESE), en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLangTag() {
        return locale.toLanguageTag();
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
