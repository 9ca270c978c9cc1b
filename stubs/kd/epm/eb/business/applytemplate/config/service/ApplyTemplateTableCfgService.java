// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.applytemplate.config.service;

import java.util.Set;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;

public class ApplyTemplateTableCfgService {

    public static ApplyTemplateTableCfgService getInstance() {
        return new ApplyTemplateTableCfgService();
    }

    public ApplyTemplateTableCfgEntity getTableCfgByTemplateId(Long templateId) {
        return null;
    }

    public Long saveTableCfg(ApplyTemplateTableCfgEntity dimTableCfgEntity, Long templateId) {
        return null;
    }

    public Long save(ApplyTemplateTableCfgEntity copyTableCfg) {
        return null;
    }

    public void deletes(Set collect) {
    }

    public void dropTable(Set collect) {
    }
}
