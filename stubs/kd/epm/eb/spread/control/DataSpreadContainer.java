// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.control;

import java.util.Date;

public class DataSpreadContainer {

    public DataSpreadContainer() {
    }

    public static Date oaDateToDate(String strDate) {
        return null;
    }

    public Object getDataMap() {
        return null;
    }
}
