// Stand-in for the platform: a text with one value per language.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    String getLocaleValue_en();

    String getLocaleValue_zh_CN();

    String getLocaleValue_zh_TW();

    void setLocaleValue(String value);
}
