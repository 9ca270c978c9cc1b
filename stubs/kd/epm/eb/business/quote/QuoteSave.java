// Stand-in, not the real class: only what this project calls, with plain defaults; get gives an instance.
package kd.epm.eb.business.quote;

import java.util.List;

public class QuoteSave {

    public static QuoteSave get() {
        return new QuoteSave();
    }

    public void save(List quoteDaoList) {
    }
}
