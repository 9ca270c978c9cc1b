// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.quote.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionCopyQuoteUtils {

    public static VersionCopyQuoteUtils get() {
        return null;
    }

    public void saveMemberQuote(DynamicObject[] dynamicObjects) {
    }
}
