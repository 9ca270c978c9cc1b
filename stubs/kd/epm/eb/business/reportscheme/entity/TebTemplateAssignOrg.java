// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.reportscheme.entity;

import java.util.ArrayList;
import java.util.Date;

public class TebTemplateAssignOrg {

    public TebTemplateAssignOrg() {
    }

    public TebTemplateAssignOrg(Long id, Long templateId, Long orgId, String orgRange, Long userId, Date time, Long schemeId, int seq, String templatetype) {
    }

    public TebTemplateAssignOrg(Long id, Long orgId, String orgRange, Long userId, Date time, Long schemeId, int seq, Long templateId, String templatetype) {
    }

    public void setDeleteEntity(ArrayList arrayList) {
    }

    public Long getTemplateId() {
        return null;
    }
}
