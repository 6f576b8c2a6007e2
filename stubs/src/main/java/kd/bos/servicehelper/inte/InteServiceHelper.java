// Stand-in for the platform: the number and currency formats of a user; every user has the default formats here.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    public static FormatObject getUserFormat(Long userId) {
        return new FormatObject();
    }
}
