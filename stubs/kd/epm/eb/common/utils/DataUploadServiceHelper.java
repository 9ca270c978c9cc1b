// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataUploadServiceHelper {

    public static DataUploadServiceHelper getInstance() {
        return new DataUploadServiceHelper();
    }

    public Set<String> querySchemeLogByNumbers(List selectNumbers, Long model) {
        return null;
    }

    public DynamicObjectCollection getSchemeListByModel(Long model) {
        return null;
    }

    public DynamicObjectCollection querySchemeLogByNumber(String number, Long model) {
        return null;
    }

    public DynamicObjectCollection querySchemeDimMapById(Long schemeId, Long model) {
        return null;
    }

    public DynamicObjectCollection querySchemeAccMapById(Long schemeId, Long model) {
        return null;
    }

    public DynamicObject[] getSchemeByName(Object name, Long modelId, String string) {
        return null;
    }

    public DynamicObject[] getSchemeListByIds(List ids, Long modelId) {
        return null;
    }

    public DynamicObject busModelIsExit(Long srcbusmodelid) {
        return null;
    }

    public DynamicObject querySchemeById(Object schemeId, Long modelId) {
        return null;
    }
}
