// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;

public class FixSpreadManager implements kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager {

    public FixSpreadManager() {
    }

    public RangeModel getValueStartEnds() {
        return null;
    }

    public List<MultiAreaManager> getMultiAreaManager() {
        return null;
    }

    public java.util.Map<String, java.util.Set<String>> getAlldimensionWithMembers() {
        return null;
    }

    public java.util.Map<String, Long> getDimemsionViews() {
        return null;
    }

    public Map<String, PageViewDimMember> getPageViewDims() {
        return null;
    }

    public void initModelObj(ITemplateModel templateModel) {
    }

    public void getMembersWithFloat(ITemplateModel templateModel) {
    }
}
