// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.reportscheme.entity;

import java.util.Date;

public class TebSchemeAssign {

    public TebSchemeAssign() {
    }

    public TebSchemeAssign(Long key, Long yearId, Long datatypeId, Long versionId, Long userId, Long modelId, Long value, int seq, Date time, String applyScope, Object description, String name) {
    }

    public void setCreatedate(Date time) {
    }
}
