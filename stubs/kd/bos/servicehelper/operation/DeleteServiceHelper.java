// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.operation;

public class DeleteServiceHelper {

    public static int delete(Object metadata, Object qFilters) {
        return 0;
    }
}
