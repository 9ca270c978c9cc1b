// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IClientViewProxy {

    default void addAction(String string, Object paras) {
    }

    default Object getViewState(String buttonKey) {
        return null;
    }

    default void setFieldProperty(String string, String string2, List attachmentDataList) {
    }

    default void setEntryProperty(String string, String string2, Map data) {
    }

    default void invokeControlMethod(String string, String string2, Object id) {
    }

    default void preInvokeControlMethod(Object showEntryKey, String string, Object object) {
    }
}
