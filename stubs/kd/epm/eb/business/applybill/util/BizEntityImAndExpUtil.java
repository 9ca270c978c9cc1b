// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.applybill.util;

import java.util.List;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

public class BizEntityImAndExpUtil {

    public static BizEntityImAndExpUtil getInstance() {
        return new BizEntityImAndExpUtil();
    }

    public ImportEntity getTemplateData(EntryTemplateConfig entryConfig) {
        return null;
    }

    public List<ImportEntity> getBizTemplateDatas(EntryTemplateConfig entryConfig, List bizPlans) {
        return null;
    }

    public List<BaseColumn> getColumns(EntryTemplateConfig entryConfig) {
        return null;
    }
}
