// Stand-in, not the real class: only what this project calls; it keeps the model, the data set and each dimension's
// member (DimViewMember), and toString gives them as a plain text that AcctFormulaParser.parser reads back:
// model=<number>;dataset=<number>;<dimension>=[<member number>[/<view id>]];... (the engine's own format is not known).
package kd.epm.eb.common.formula;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.DimViewMember;

public class BudFormulaConfig {

    private BasedataPojo model;
    private BasedataPojo dataset;
    private final Map<String, DimViewMember> dimMembers = new LinkedHashMap<>();

    public BudFormulaConfig() {
    }

    public kd.epm.eb.common.pojo.BasedataPojo getModel() {
        return model;
    }

    public Dataset getDataset() {
        return dataset == null ? null : new Dataset(dataset.getId(), dataset.getNumber());
    }

    public Map<String, kd.epm.eb.common.pojo.DimViewMember> getDimMembers() {
        return dimMembers;
    }

    public void setModel(BasedataPojo basedataPojo) {
        this.model = basedataPojo;
    }

    public void setDataset(BasedataPojo basedataPojo) {
        this.dataset = basedataPojo;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("model=").append(model == null ? "" : model.getNumber())
                .append(";dataset=").append(dataset == null ? "" : dataset.getNumber());
        dimMembers.forEach((dim, member) -> text.append(';').append(dim).append('=').append(member == null ? ""
                : member.getNumber() + (member.getViewId() == null || member.getViewId() == 0L ? "" : "/" + member.getViewId())));
        return text.toString();
    }
}
