// Stand-in for the platform: where a mobile form pops up.
package kd.bos.bill;

public enum MobileFormPosition {
    Bottom
}
