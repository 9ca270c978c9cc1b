// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.filter;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

public class SchemeFilterColumn extends FilterColumn {

    public SchemeFilterColumn() {
    }

    public SchemeFilterColumn(String fieldName) {
    }

    public void setCaption(LocaleString caption) {
    }

    public void setComboItems(List combos) {
    }
}
