// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.formula;

import java.util.Map;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.pojo.BasedataPojo;

public class BudFormulaConfig {

    public BudFormulaConfig() {
    }

    public kd.epm.eb.common.pojo.BasedataPojo getModel() {
        return null;
    }

    public Dataset getDataset() {
        return null;
    }

    public Map<String, kd.epm.eb.common.pojo.DimViewMember> getDimMembers() {
        return null;
    }

    public void setModel(BasedataPojo basedataPojo) {
    }

    public void setDataset(BasedataPojo basedataPojo) {
    }
}
