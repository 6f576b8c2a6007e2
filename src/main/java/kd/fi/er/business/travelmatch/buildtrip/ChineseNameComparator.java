/*
 * Orders strings by one uppercase initial. For an all-Latin string this is its first letter;
 * otherwise it is the first letter of the first pinyin reading of its first character, found
 * through pinyin4j. A space is used when neither gives a letter. Strings with the same initial
 * compare as equal.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 按姓名首字母升序排序的比较器
 */
public class ChineseNameComparator implements Comparator<String> {

    /**
     * A space sorts before every uppercase letter, so null, empty or unconvertible names come
     * first.
     */
    @Override
    public int compare(String key1, String key2) {
        // 获取姓名的首字母
        char c1 = getFirstChar(key1);
        char c2 = getFirstChar(key2);

        // 按字母顺序升序排序
        return Character.compare(c1, c2);
    }

    /**
     * 获取姓名的首字母
     * @param str 输入字符串
     * @return 大写首字母，无法获取时返回空格
     */
    private char getFirstChar(String str) {
        if (str == null || str.isEmpty()) {
            return ' ';
        }
        char c = str.charAt(0);

        // 如果全部是英文字母，直接返回首字母
        if (str != null && str.matches("[a-zA-Z]+")) {
            return Character.toUpperCase(c);
        }

        // 尝试获取汉字的拼音首字母
        String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyinArray != null && pinyinArray.length > 0) {
            // For a character with several readings, only the first reading returned is used.
            return Character.toUpperCase(pinyinArray[0].charAt(0));
        }

        // 无法获取拼音
        return ' ';
    }
}
