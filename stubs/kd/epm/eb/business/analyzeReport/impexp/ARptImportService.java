// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.analyzeReport.impexp;

import java.io.InputStream;
import kd.epm.eb.common.analysereport.pojo.VarDataCount;

public class ARptImportService {

    public static ARptImportService getInstance() {
        return new ARptImportService();
    }

    public VarDataCount importVar(Long modelId, Long bizModelId, Object importTypeTwo, InputStream fileInputStream) {
        return null;
    }
}
