// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.servicehelper;

import java.math.BigDecimal;
import java.util.List;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.model.BgData;

public class EbBatchSave {

    public void open(String modelNumber, SaveCommandInfo saveCommandInfo) {
    }

    public void add(List dimensionNums, BgData bgData, BigDecimal bigDecimal) {
    }

    public void add(List dimensionNums, BgData bgData, String value) {
    }

    public void flush() {
    }

    public void close() {
    }
}
