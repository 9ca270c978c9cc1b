// Stand-in, not the real class: only what this project calls; a batch writing each added value into the cube cell of
// its members (the OLAP stand-in's cell store, ShrekOlapServiceHelper.saveData, without a data set).
package kd.epm.eb.business.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

public class EbBatchSave {

    public void open(String modelNumber, SaveCommandInfo saveCommandInfo) {
    }

    public void add(List dimensionNums, BgData bgData, BigDecimal bigDecimal) {
        save(dimensionNums, bgData, bigDecimal);
    }

    public void add(List dimensionNums, BgData bgData, String value) {
        save(dimensionNums, bgData, value);
    }

    private void save(List<?> dimensionNums, BgData bgData, Object value) {
        List<String> dims = new ArrayList<>();
        List<String> members = new ArrayList<>();
        for (Object dim : dimensionNums) {
            String member = bgData.getMemberNumber(dim);
            if (member != null) {
                dims.add(String.valueOf(dim));
                members.add(member);
            }
        }
        ShrekOlapServiceHelper.saveData(bgData.getModelId(), null, dims, null).add(members.toArray(), value);
    }

    public void flush() {
    }

    public void close() {
    }
}
