// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.utils;

import kd.bos.olap.dataSources.SelectCommandInfo;

public class OlapCommandInfo {

    public static OlapCommandInfo of(Object object, SelectCommandInfo queryInfo) {
        return null;
    }
}
