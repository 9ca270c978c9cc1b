/*
 * Holds static helpers for budget templates. queryTemplateId resolves a business model to its
 * datasets and then to the ids of non-interim templates in a model. handleOpenTemplateProcess
 * reloads a template, packs its fields into a BgTemplate and opens the fixed or dynamic template
 * editor in a main-window tab. If that template's tab is already open, it brings that tab forward
 * instead. defaultIfNotExist supplies fallbacks for optional properties while the BgTemplate is
 * built.
 */
package kd.epm.eb.formplugin.template.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.BgTemplate;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class TemplateHelper {

    public static Set<Long> queryTemplateId(Long modelId, Long businessModelId) {
        List<Long> dataSetIdByBizModelId = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(businessModelId);
        // With no datasets for the business model, an empty set is returned and no template query
        // is made.
        if (CollectionUtils.isEmpty(dataSetIdByBizModelId)) {
            return new HashSet<>(16);
        }
        return queryTemplateId(modelId, dataSetIdByBizModelId);
    }


    public static  Set<Long> queryTemplateId(Long modelId, List<Long> dataSetList) {
        Set<Long> result = new HashSet<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dataset", "in", dataSetList);
        // Templates in INTERIM status are left out; the filter matches both the model and any of
        // the given datasets.
        qFilter.and("templatestatus", "!=", TemplateStatus.INTERIM.getValue());
        DynamicObject[] load = BusinessDataServiceHelper.load(
                "eb_templateentity",
                "id",
                qFilter.toArray()
        );
        // No matching templates gives an empty set, never null.
        if (load == null || load.length == 0) {
            return result;
        }
        for (DynamicObject dynamicObject : load) {
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }



    public static void handleOpenTemplateProcess(@NotNull DynamicObject dyna1, @NotNull IFormView view, @NotNull IFormPlugin formPlugin) {
        // fileld 扩展属性判断
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(
                dyna1.getLong("id"),
                "eb_templateentity"
        );
        BgTemplate templateBaseInfo = new BgTemplate();
        // A property counts as existing only if the entity type declares it and its value is
        // non-null.
        Predicate<String> pexist = (prop) -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;


        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        // An empty dataunit becomes "0".
        templateBaseInfo.setDataunit(StringUtils.isEmpty(dyna.getString("dataunit")) ? "0": dyna.getString("dataunit"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset.id"));
        // Checking the property first avoids calling getLong on a null reference; if "model" is
        // absent or empty, the model id is 0L. The catalog line below works the same way.
        templateBaseInfo.setModelID(defaultIfNotExist(pexist, "model", 0L, () -> dyna.getDynamicObject("model").getLong("id")));
        templateBaseInfo.setCatalog(defaultIfNotExist(pexist,"templateCatalog", 0L, () -> dyna.getDynamicObject("templateCatalog").getLong("id")));
        templateBaseInfo.setStatus(dyna.getString("templatestatus"));
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly")? "1": "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation")? "1": "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate")? "1": "0");
        // 多选项
        templateBaseInfo.setRptReadOnly(dyna.getBoolean("rptreadonly"));
        //获取设置的关联维度
        DynamicObjectCollection dynamicObjectCollection=dyna.getDynamicObjectCollection("dimrelationinfo2");
        // Collects the base-data ids of the multi-select "dimrelationinfo2" entries, keeping their
        // order.
        List<Long> dimRelations = (List<Long>) dynamicObjectCollection.stream().map(e -> ((DynamicObject) e).getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setBizModel(DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(dyna.getLong("dataset.id")));
        //设置模板默认维度成员展示类型
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));
        String data = (String) dyna.get("data");
        templateBaseInfo.setVarBase((String) dyna.get("varbaseforeb"));
        kd.epm.eb.formplugin.utils.TemplateHelper.setBgTemplateRunExamineOrRuleWhenOpen(templateBaseInfo, dyna);

        IFormView mainPageView = view.getMainView();
        // The page id joins the caller's page id and the template id; for example, "p1" and 42
        // give "p1" + "42". Opening the same template again from the same view therefore finds the
        // tab it already opened.
        String pageId = view.getPageId() + templateBaseInfo.getId();
        IFormView toshowform =  (mainPageView==null)? null:mainPageView.getView(pageId);

        if (toshowform == null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            // The parent page id is set only when the caller has a parent view, while
            // "RealParentPageId" always holds the caller's own page id.
            IFormView parentview = view.getParentView();
            if (parentview != null) {
                formShowParameter.setParentPageId(parentview.getPageId());
            }
            formShowParameter.setCustomParam("RealParentPageId", view.getPageId());
            formShowParameter.setPageId(pageId);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");

            // When the editor closes, the callback id "templateprocessclosecallback" is passed
            // back to formPlugin's close callback.
            CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "templateprocessclosecallback");
            formShowParameter.setCloseCallBack(closeCallBack);

            // Template type 4 opens the fixed editor and also passes the "spreadserial" value; any
            // other type opens the dynamic editor without it.
            if (templateBaseInfo.getTemplatetype() == 4) {
                formShowParameter.setFormId("eb_fixtemplate");
                formShowParameter.setCaption(ResManager.loadResFormat("编辑固定模板-%1", "BgTemplateListPlugin_36", "epm-eb-formplugin", new Object[]{templateBaseInfo.getName()}));
                formShowParameter.setCustomParam("spreadserial", dyna.getString("spreadserial"));
            } else {
                formShowParameter.setFormId("eb_dynamictemplate");
                formShowParameter.setCaption(ResManager.loadResFormat("编辑动态模板-%1", "BgTemplateListPlugin_11", "epm-eb-formplugin", new Object[]{templateBaseInfo.getName()}));
            }

            formShowParameter.setCustomParam("KEY_MODEL_ID", templateBaseInfo.getModelID());
            // The whole BgTemplate travels as a byte-serialized custom param, together with the
            // raw template "data" and the several id keys set below.
            formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));

            formShowParameter.setCustomParam("varbaseforeb", (String) dyna.get("varbaseforeb"));
            formShowParameter.setCustomParam("TemplateModel", data);
            formShowParameter.setCustomParam("parentpageid", view.getPageId());
            formShowParameter.setCustomParam("templateid", dyna.getString("id"));
            formShowParameter.setCustomParam("template_id", dyna.getString("id"));
            formShowParameter.setCustomParam("template_number", dyna.getString("number"));
            view.showForm(formShowParameter);
        } else {
            // An open tab is only activated; its params are not refreshed from the reloaded
            // template.
            toshowform.activate();
            view.sendFormAction(toshowform);
        }

    }

    /**
     * The supplier runs only when the predicate passes, so a lookup that could fail on a missing
     * property is never evaluated in that case.
     */
    public static <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
        if (!p.test(prop)) {
            return defaultValue;
        }
        return supplier.get();
    }
}
