// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {

    default String getListFieldKey() {
        return null;
    }

    default void setVisible(int value) {
    }

    default void setCaption(LocaleString caption) {
    }

    default void setListFieldKey(String key) {
    }

    default void setWidth(LocaleString width) {
    }

    default void setTextAlign(String textAlign) {
    }
}
