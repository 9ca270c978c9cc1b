package kd.epm.eb.formplugin.applybill.util;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;

public class BgUserTemplateFormatService {

    public static BgUserTemplateFormatService getInstance() {
        return null;
    }

    public Map<String, FormatColumn> getSingleTemplateColumnsFormat(Long templateId, Long modelId) {
        return null;
    }

    public void saveFormat(DynamicObjectCollection dynamicObjects, Long modelId, Long templateId) {
    }

    public Map<Long, Map<String, FormatColumn>> getTemplateColumnsFormat(List tempIds, Long modelId) {
        return null;
    }
}
