// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.billimpexp;

import org.apache.poi.ss.usermodel.Sheet;

public class ImportLogger {

    public java.util.List<Object> getLogInfos() {
        return null;
    }

    public void writeLog2Sheet(Sheet sheet) {
    }
}
