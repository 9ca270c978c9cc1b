// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.impl.perm;

import java.util.List;

public class RowRecord {

    public byte getPermVal() {
        return 0;
    }

    public List<MemberRecord> getMemberRecords() {
        return null;
    }
}
