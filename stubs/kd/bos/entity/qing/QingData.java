// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.qing;

import java.util.Collection;

public class QingData {

    public Collection<?> getRows() {
        return null;
    }
}
