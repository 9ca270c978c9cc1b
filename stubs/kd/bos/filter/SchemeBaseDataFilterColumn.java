// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.filter;

import java.util.List;

public class SchemeBaseDataFilterColumn extends FilterColumn {

    public void setComboItems(List status_comboItems) {
    }
}
