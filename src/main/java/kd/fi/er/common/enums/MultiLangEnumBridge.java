/*
 * The er enums' name for the platform's multi-language text holder.
 */
package kd.fi.er.common.enums;

/**
 * The er enums' name for the platform's multi-language text holder: a default text with its
 * resource key and project, loaded in the current language by loadKDString().
 */
public class MultiLangEnumBridge extends kd.bos.multilang.MultiLangEnumBridge {

    public MultiLangEnumBridge(String text, String key, String project) {
        super(text, key, project);
    }
}
