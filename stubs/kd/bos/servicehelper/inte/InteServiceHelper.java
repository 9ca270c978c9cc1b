// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    public static FormatObject getUserFormat(long userId) {
        return null;
    }
}
