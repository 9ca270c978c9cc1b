// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.quote;

import java.util.List;

public class QuoteSave {

    public static QuoteSave get() {
        return null;
    }

    public void save(List quoteDaoList) {
    }
}
