// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.quote;

import java.util.LinkedHashSet;
import java.util.List;

public class QuoteDelete {

    public static QuoteDelete get() {
        return null;
    }

    public void delete(Object type, LinkedHashSet ids) {
    }

    public void delete(Object type, List selectRowPkIds) {
    }
}
