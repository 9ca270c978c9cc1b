// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import java.util.List;
import kd.epm.eb.common.cache.impl.Dimension;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BgControlRuleUtils {

    public static XSSFWorkbook createWorkBook(Long modelId, Long bussModelId) {
        return null;
    }

    public static List<Dimension> getBusinessModelList(Long modelId, Long bussModelId) {
        return null;
    }

    public static List<String> getHeaderList(Long modelId, boolean bgmdModelFlag, List businessModelList, List userDefineDimensionList) {
        return null;
    }
}
