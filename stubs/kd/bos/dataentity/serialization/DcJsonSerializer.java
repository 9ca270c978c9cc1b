// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.serialization;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.parameter.MobileListParam;

/**
 * Every method returns null or does nothing; the real serializer writes and reads JSON.
 */
public class DcJsonSerializer {

    public DcJsonSerializer() {
    }

    public DcJsonSerializer(Object dataEntityTypes) {
    }

    public void setSerializeComplexProperty(boolean serializeComplexProperty) {
    }

    public Map<String, Object> serializeToMap(DynamicObject dataEntity, Object object) {
        return null;
    }

    public Object serializeToString(MobileListParam mobileListParam, Object object) {
        return null;
    }

    public Object deserializeFromString(String custfilters, Object object) {
        return null;
    }
}
