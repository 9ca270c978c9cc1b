/*
 * Loads a stored budget template and turns it into an in-memory template model, then lets callers
 * overwrite the model's page-dimension members with default values. queryTemplateDynamicObj
 * fetches the record, and buildTemplateModel reads fields by name from that record. So the
 * selected field list and the reads must stay in step. buildTemplateModel parses the stored JSON
 * or creates an empty model of the template's type, attaches header info, and prepares fixed
 * templates for the spread. setDefaultPageDimMapToTemplateModel then changes that same model in
 * place. As a side effect, buildTemplateModel writes the template's varbaseforeb value into the
 * page cache.
 */
package kd.epm.eb.formplugin.report.excel.command;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ExportHelper {

    /**
     * Loads one eb_templateentity record by id, selecting only the listed fields. If
     * buildTemplateModel starts reading a new property, that property may also need to be added
     * here.
     */
    public static DynamicObject queryTemplateDynamicObj(Long templateId) {
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,isrelation,dimrelationinfo,dimrelationinfo2,data,varbaseforeb";
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields, new QFilter("id", "=", templateId).toArray());
        return dyna;
    }

    /**
     * Copies the record's header fields into a BgTemplate, then obtains the model and applies the
     * entity view and fixed-template setup. entityViewId may be null, but pageCache is written to
     * without a check.
     */
    public static ITemplateModel buildTemplateModel(DynamicObject dyna, IPageCache pageCache,Long entityViewId) {
        //创建模板说明类
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model.id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset.id"));
        // The boolean relation flag is stored as the string "1" or "0".
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        // Each dimrelationinfo2 entry contributes its fbasedataid_id, in entry order. An empty
        // collection gives an empty list.
        List<Long> dimRelations = dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        // Caching the value under varbaseforeb lets later requests from the same page read it
        // without reloading the template.
        pageCache.put("varbaseforeb", dyna.getString("varbaseforeb"));
        Long busModelId = dyna.getLong("dataset.businessmodel.id");
        templateBaseInfo.setBizModel(busModelId);

        ITemplateModel templateModel;
        String data = dyna.getString("data");
        // When data is null or empty, the factory builds a new model from the template type turned
        // into a string; for example, type 1 becomes "1".
        if (!StringUtils.isEmpty(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            //模板数据为空时，按模板类型新建一个。
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }

        //构建模板模型
        if (templateModel != null) {
            templateModel.setTemplateBaseInfo(templateBaseInfo);
            // The entity view is recorded only when the id is non-empty and positive and the model
            // has an Entity page dimension. With id 0, or a template whose page dimensions lack
            // Entity, the dimension views stay unchanged.
            if(IDUtils.isNotEmptyLong(entityViewId)){
                long currentEntityViewId = entityViewId;
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream()
                        .filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())).findFirst();
                if (currentEntityViewId > 0 && optional.isPresent()) {
                    templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
                }
            }

            // Only fixed templates get spread-manager setup. initModelObj runs before
            // getMembersWithFloat, and then each area range gets its user-style flag.
            if (templateModel instanceof FixTemplateModel) {
                FixSpreadManager fixSpreadManager = new FixSpreadManager();
                fixSpreadManager.initModelObj(templateModel);
                fixSpreadManager.getMembersWithFloat(templateModel);
                templateModel.getAreaRanges().forEach(
                        multiAreaSetting -> {
                            // The flag is true only when the model's report color type equals "1".
                            // The color type is looked up again for each area range with the same
                            // model id.
                            multiAreaSetting.setUserStyle("1".equals(CommonUtils.getReportColorType(dyna.getLong("model.id"))));
                        }

                );
            }
        }
        return templateModel;
    }

    // 覆盖页面维度默认值
    public static ITemplateModel setDefaultPageDimMapToTemplateModel(Map<String, String> defaultDimMemberMap, ITemplateModel templateModel, IModelCacheHelper modelCacheHelper) {
        // For each dimension-number-to-member-number pair, replaces the members of the matching
        // page dimension or adds a new page entry. It returns the same model instance it was
        // given, now changed.
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
        // Holds the numbers of the viewpoint dimensions, so that any default aimed at a viewpoint
        // dimension is skipped rather than added as a page dimension.
        Set<String> viewPointMemnerEntry = viewpointmembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());

        // A null or empty map leaves the model untouched.
        if (defaultDimMemberMap != null && !defaultDimMemberMap.isEmpty()) {
            for (Map.Entry<String, String> entry : defaultDimMemberMap.entrySet()) {
                // 跳过viewpoint维度
                if (CollectionUtils.isNotEmpty(viewPointMemnerEntry) && viewPointMemnerEntry.contains(entry.getKey())) {
                    continue;
                }
                // The member is resolved within the dimension view recorded on the model, which
                // may be null if none was set. A default whose member cannot be resolved is
                // skipped without notice.
                Long dimViewId = templateModel.getDimemsionViews().get(entry.getKey());
                Member member = modelCacheHelper.getMember(entry.getKey(), dimViewId, entry.getValue());
                if (member == null) {
                    continue;
                }

                // This new entry is used only when no existing page entry has the same dimension
                // number.
                IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
                DefaultDimension defaultDimension = new DefaultDimension();
                defaultDimension.setNumber(entry.getKey());
                pageDimensionEntry.setDimension(defaultDimension);
                IDimensionMember dimensionMember = new DefaultDimMember();
                dimensionMember.setId(member.getId());
                dimensionMember.setNumber(member.getNumber());
                pageDimensionEntry.addOneMember(dimensionMember);
                boolean flag = false;
                // 覆盖默认值
                for (IPageDimensionEntry dimensionEntry : pagemembentry) {
                    if (StringUtils.equals(dimensionEntry.getDimension().getNumber(), entry.getKey())) {
                        dimensionEntry.getMembers().clear();
                        dimensionEntry.addOneMember(dimensionMember);
                        flag = true;
                        break;
                    }
                }
                // With no match, the dimension is appended as a new page entry.
                if (!flag) {
                    templateModel.addPagemembentry(pageDimensionEntry);
                }
            }
        }
        return templateModel;
    }
}
