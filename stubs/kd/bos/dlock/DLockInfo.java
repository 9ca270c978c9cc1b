// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dlock;

import java.util.Date;

public class DLockInfo {

    public String getDesc() {
        return null;
    }

    public Date getCreateTime() {
        return null;
    }
}
