// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractListColumn {

    public void setKey(String fieldKey) {
    }

    public void setFieldName(String fieldKey) {
    }

    public void setListFieldKey(String fieldKey) {
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
    }

    public void setCaption(LocaleString caption) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setTextAlign(String textAlign) {
    }

    public void setVisible(int value) {
    }
}
