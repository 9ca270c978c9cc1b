// Stand-in, not the real class: only what this project calls, with plain defaults; getTemplateModel(id) gives the model of the
// store's eb_templateentity record (its data read by FixtemplateSerializerUtil, its base info and spreadserial) and the data, null where none.
package kd.epm.eb.spread.template;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import org.apache.commons.lang3.tuple.Pair;

public class TemplateModelHelper {

    public static Set<IDimensionMember> getPageMembersFromEBTemplate(Long modelId, long templateId, ITemplateModel earlyTemplateModel, Object number, Map currentVarValues) {
        return null;
    }

    public static Set<String> parseOrgNumberRange(Long modelId, Long templateId, Long schemeAssignId, Object processType) {
        return null;
    }

    public static boolean hasFloat(ITemplateModel templateModel) {
        return false;
    }

    public static Set<Long> parseOrgIdRange(Long modelId, Long templateId, Long processId, Object processType) {
        return null;
    }

    public static Pair<ITemplateModel, String> getTemplateModel(String templateId) {
        kd.bos.dataentity.entity.DynamicObject template = kd.bos.runner.Store.byId("eb_templateentity", templateId);
        if (template == null) {
            return null;
        }
        ITemplateModel model = kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil.read(template.getString("data"));
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setId(template.getLong("id"));
        baseInfo.setNumber(template.getString("number"));
        baseInfo.setName(template.getString("name"));
        baseInfo.setTemplatetype(template.getInt("templatetype"));
        baseInfo.setModelID(template.getLong("model"));
        model.setTemplateBaseInfo(baseInfo);
        model.setSpreadSerilal(template.getString("spreadserial"));
        return Pair.of(model, template.getString("data"));
    }

    public static Set<IDimensionMember> getPageMembersFromEBTemplate(Long modelId, Long templateId, ITemplateModel templateModel, Object number, Map varValueMap) {
        return null;
    }
}
