// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IClientViewProxy {

    default void addAction(String action, Object paras) {
    }

    default Object getViewState(String buttonKey) {
        return null;
    }

    default void setFieldProperty(String fieldKey, String property, List attachmentDataList) {
    }

    default void setEntryProperty(String entryKey, String property, Map data) {
    }

    default void invokeControlMethod(String controlKey, String methodName, Object id) {
    }

    default void preInvokeControlMethod(Object showEntryKey, String methodName, Object args) {
    }
}
