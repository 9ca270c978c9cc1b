// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.applytemplate.config.service;

import kd.epm.eb.common.applytemplatecolumn.ColumnList;

public class ApplyTemplateCfgService {

    public static ApplyTemplateCfgService getInstance() {
        return new ApplyTemplateCfgService();
    }

    public void createDefaultCfg(Long templateId, String templateNumber, ColumnList columnList, Long modelId) {
    }
}
