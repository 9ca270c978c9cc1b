// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.afix;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

public class FixTemplateModel implements kd.epm.eb.spread.template.ITemplateModel {

    public FixTemplateModel() {
    }

    public List<IMultiAreaSetting> getAreaRanges() {
        return null;
    }

    public Map<String, Collection<Member>> retrieveRowColMembersWithScope(String areaIndex) {
        return null;
    }

    public Map<String, Long> getDimemsionViews() {
        return null;
    }

    public Map<String, Collection<String>> retrieveQuoteMembers() {
        return null;
    }
}
