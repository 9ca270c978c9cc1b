// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.control;

import java.util.Date;

public class DataSpreadContainer implements ISpreadContainer {

    public DataSpreadContainer() {
    }

    public static Date oaDateToDate(String strDate) {
        return null;
    }

    public java.util.Map<String, Object> getDataMap() {
        return new java.util.HashMap<>();
    }
}
