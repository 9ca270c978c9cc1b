// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.permission.api;

public class PermissionService {

    public HasPermDimObjResult getHasPermDimObjs(long userId, Object appnum, String billEntity, String permItemId) {
        return null;
    }
}
