// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the template model it is
// initialised with and gives an area manager per area of it, the members of each of its dimensions and its dimension views,
// and the formula map and out-of-area hyperlinks set (no spreadsheet engine: no cells are laid out).
package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;

public class FixSpreadManager implements kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager {

    private ITemplateModel templateModel;
    private List<MultiAreaManager> multiAreaManager;
    private Map formulaMap;
    private Map<String, Map<String, String>> outAreaHyperLink;

    public FixSpreadManager() {
    }

    public RangeModel getValueStartEnds() {
        return null;
    }

    public List<MultiAreaManager> getMultiAreaManager() {
        if (multiAreaManager == null) {
            multiAreaManager = new java.util.ArrayList<>();
            if (templateModel != null) {
                templateModel.getAreaRanges().forEach(area -> multiAreaManager.add(new MultiAreaManager(area)));
            }
        }
        return multiAreaManager;
    }

    /** Each dimension's member numbers of the template model: page dimensions, viewpoints, hidden dimensions, the areas' members. */
    public java.util.Map<String, java.util.Set<String>> getAlldimensionWithMembers() {
        java.util.Map<String, java.util.Set<String>> members = new java.util.LinkedHashMap<>();
        if (templateModel != null) {
            ((Map<String, java.util.Collection<String>>) templateModel.retrieveQuoteMembers()).forEach((dim, numbers) -> members.put(dim, new java.util.LinkedHashSet<>(numbers)));
        }
        return members;
    }

    public java.util.Map<String, Long> getDimemsionViews() {
        return templateModel == null ? null : templateModel.getDimemsionViews();
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public Map<String, PageViewDimMember> getPageViewDims() {
        return null;
    }

    public void initModelObj(ITemplateModel templateModel) {
        this.templateModel = templateModel;
        this.multiAreaManager = null;
    }

    public void getMembersWithFloat(ITemplateModel templateModel) {
    }

    public Map getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map formulaMap) {
        this.formulaMap = formulaMap;
    }

    public Map<String, Map<String, String>> getOutAreaHyperLink() {
        return outAreaHyperLink;
    }

    public void setOutAreaHyperLink(Map hyperLink) {
        this.outAreaHyperLink = hyperLink;
    }
}
