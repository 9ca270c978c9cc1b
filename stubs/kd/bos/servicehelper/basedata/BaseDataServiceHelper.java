// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(Object baseDataKey, Long useOrg) {
        return null;
    }
}
