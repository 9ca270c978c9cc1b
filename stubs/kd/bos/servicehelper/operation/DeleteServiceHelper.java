// Stand-in, not the real class: deletes from the in-memory store (kd.bos.runner.Store) by filters or ids.
package kd.bos.servicehelper.operation;

public class DeleteServiceHelper {

    public static int delete(Object metadata, Object qFilters) {
        return kd.bos.runner.Store.delete(metadata, qFilters);
    }
}
