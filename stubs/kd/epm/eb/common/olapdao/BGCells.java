// Stand-in, not the real class: only what this project calls; of makes a cell of a read row (the value, then the members
// of the dimensions given).
package kd.epm.eb.common.olapdao;

import java.util.List;

public class BGCells {

    public static BGCell of(Object[] datas, List selectDims) {
        java.util.Map<String, String> members = new java.util.LinkedHashMap<>();
        for (int i = 0; i < selectDims.size() && i + 1 < datas.length; i++) {
            members.put(String.valueOf(selectDims.get(i)), datas[i + 1] == null ? null : String.valueOf(datas[i + 1]));
        }
        return new BGCell(members, datas[0]);
    }
}
