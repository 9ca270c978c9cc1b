// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.format;

import java.text.Format;

public class FormatFactory {

    public static FormatFactory get(Object currency) {
        return null;
    }

    public Format getFormat(FormatObject fobj) {
        return null;
    }
}
