// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.product;

import java.util.List;

public class ProductSettingService {

    public List<String> getFormBlackListByAppId(String appId) {
        return null;
    }

    public List<String> getFormDisVisitField(String entityId) {
        return null;
    }
}
