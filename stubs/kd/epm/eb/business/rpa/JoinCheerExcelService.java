// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.rpa;

import java.util.List;

public class JoinCheerExcelService {

    public static JoinCheerExcelService getInstance() {
        return new JoinCheerExcelService();
    }

    public List<String> getSheetNameList(String fileUrl) {
        return null;
    }
}
