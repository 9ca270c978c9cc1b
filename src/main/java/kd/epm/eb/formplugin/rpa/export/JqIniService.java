package kd.epm.eb.formplugin.rpa.export;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class JqIniService {

    public static JqIniService getInstance() {
        return null;
    }

    public String createINIFile(DynamicObject rpaScheme, Long entityId, String fileName, String downloadFileName, Map floatRowRangeMap) {
        return null;
    }
}
