// Stand-in, not the real class: a held lock's description (its holder) and when it was taken.
package kd.bos.dlock;

import java.util.Date;

public class DLockInfo {

    private final String desc;
    private final Date createTime;

    public DLockInfo(String desc, Date createTime) {
        this.desc = desc;
        this.createTime = createTime;
    }

    public String getDesc() {
        return desc;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
