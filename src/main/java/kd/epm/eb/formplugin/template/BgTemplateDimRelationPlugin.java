package kd.epm.eb.formplugin.template;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Checks, when a template's dimension layout is saved, that the members fixed for its hidden
 * (view-point) dimensions form a combination the template's dimension relations allow.
 */
public class BgTemplateDimRelationPlugin {

    /**
     * Holds no state, so one shared instance serves every page.
     */
    private static final BgTemplateDimRelationPlugin INSTANCE = new BgTemplateDimRelationPlugin();

    public static BgTemplateDimRelationPlugin getInstance() {
        return INSTANCE;
    }

    public boolean invalidHideDimRelation(BgTemplatePartitionSettingPlugin plugin) {
        return invalidHideDimRelation(plugin.getView(), plugin.getModelId(), plugin.getTemplateModel());
    }

    public boolean invalidHideDimRelation(BgFixTemplateDimSettingPlugin plugin) {
        return invalidHideDimRelation(plugin.getView(), plugin.getModelId(), plugin.getTemplateModel());
    }

    /**
     * True (after a tip) when the hidden dimensions' members break a dimension relation of the
     * template; false when the template uses no relation or hides no member.
     */
    private boolean invalidHideDimRelation(IFormView view, Long modelId, ITemplateModel templateModel) {
        // A missing template model or base info counts as "no relation", never as invalid.
        BgTemplate template = templateModel == null ? null : templateModel.getTemplateBaseInfo();
        List<Long> relations = template == null ? null : template.getDimRelations();
        if (relations == null || relations.isEmpty()) {
            return false;
        }
        Map<String, String> dimMemberMap = new HashMap<>(16);
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            // Dimensions without a fixed member are left out, so only fixed members are checked. A
            // later entry with the same dimension number replaces an earlier one.
            if (entry.getDimension() != null && entry.getMember() != null) {
                dimMemberMap.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
            }
        }
        if (dimMemberMap.isEmpty()) {
            return false;
        }
        Long bizModelId = template.getBizModel();
        Map<String, Set<String>> relationMap = DimensionRelationUtils.getRelationMap(modelId, bizModelId, relations);
        // Uses the model's cache, created here if it does not exist yet.
        if (DimensionRelationUtils.isValidRelation(ModelCacheContext.getOrCreate(modelId), bizModelId, 0L,
                dimMemberMap, relationMap, relations)) {
            return false;
        }
        // Only the invalid path shows a tip; every false return is silent.
        view.showTipNotification(ResManager.loadKDString("隐藏维度的成员组合不在维度成员关系定义的有效范围内，请重新设置。",
                "BgTemplateDimRelationPlugin_0", "epm-eb-formplugin"));
        return true;
    }
}
