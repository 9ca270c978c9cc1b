// Stand-in, not the real class: only what this project calls; a user's format is the default format object.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    public static FormatObject getUserFormat(long userId) { // the user's format settings: the platform's defaults
        return new FormatObject();
    }
}
