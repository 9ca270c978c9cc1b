// Stand-in, not the real class: a scheme's assignment of a template (or apply template) to an organisation, keeping what is set.
package kd.epm.eb.business.reportscheme.entity;

import java.util.ArrayList;
import java.util.Date;

public class TebTemplateAssignOrg {

    private Long id;
    private Long templateId;
    private Long orgId;
    private String orgRange;
    private Long userId;
    private Date time;
    private Long schemeId;
    private int seq;
    private String templatetype;
    private ArrayList deleteEntity;

    public TebTemplateAssignOrg() {
    }

    public TebTemplateAssignOrg(Long id, Long templateId, Long orgId, String orgRange, Long userId, Date time, Long schemeId, int seq, String templatetype) {
        this.id = id;
        this.templateId = templateId;
        this.orgId = orgId;
        this.orgRange = orgRange;
        this.userId = userId;
        this.time = time;
        this.schemeId = schemeId;
        this.seq = seq;
        this.templatetype = templatetype;
    }

    public TebTemplateAssignOrg(Long id, Long orgId, String orgRange, Long userId, Date time, Long schemeId, int seq, Long templateId, String templatetype) {
        this(id, templateId, orgId, orgRange, userId, time, schemeId, seq, templatetype);
    }

    public void setDeleteEntity(ArrayList arrayList) {
        this.deleteEntity = arrayList;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getId() {
        return id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgRange() {
        return orgRange;
    }

    public Long getUserId() {
        return userId;
    }

    public Date getTime() {
        return time;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public int getSeq() {
        return seq;
    }

    public String getTemplatetype() {
        return templatetype;
    }
}
