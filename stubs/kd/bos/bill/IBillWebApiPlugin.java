// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.bill;

import java.util.Map;
import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}
