// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rpa;

import java.util.List;

public class JoinCheerExcelService {

    public static JoinCheerExcelService getInstance() {
        return null;
    }

    public List<String> getSheetNameList(String fileUrl) {
        return null;
    }
}
