// Stand-in for the platform: kinds of display format.
package kd.bos.entity.format;

public enum FormatTypes {
    Number, Currency
}
