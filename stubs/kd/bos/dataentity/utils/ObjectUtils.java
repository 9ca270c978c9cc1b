// Stand-in, not the real class: only what this project calls; isEmpty: null, or an empty text, collection, map or array.
package kd.bos.dataentity.utils;

public class ObjectUtils {

    public static boolean isEmpty(Object mainPageView) {
        return mainPageView == null || mainPageView instanceof CharSequence && ((CharSequence) mainPageView).length() == 0
                || mainPageView instanceof java.util.Collection && ((java.util.Collection<?>) mainPageView).isEmpty()
                || mainPageView instanceof java.util.Map && ((java.util.Map<?, ?>) mainPageView).isEmpty()
                || mainPageView.getClass().isArray() && java.lang.reflect.Array.getLength(mainPageView) == 0;
    }
}
