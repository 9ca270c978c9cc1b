/*
 * Lets the user map report templates read from an import file to business models of the target
 * model, and edit each template's number and name, before the import runs. The templates arrive
 * Base64-serialized in the "readTemplateData" form parameter and the model id in "modelId". One
 * entry row is created per template, with the target business model prefilled when the target
 * model has one with the same number. Pressing OK first runs validation in beforeClick, which
 * cancels the click and shows a tip on failure; otherwise click writes the row values back into
 * the template list, returns it to the parent and closes.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.analysereport.pojo.fileimport.AnalyseReportTemplate;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 动态报表导入-业务模型
 */
public class AptImportBizModelSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        // The F7 listener is what lets beforeF7Select limit the target business model choices.
        this.addF7SelectListener(this, "tarbizmodel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.loadPageData();
    }

    public void loadPageData() {
        List<AnalyseReportTemplate> readTemplateData = this.getReadTemplateData();
        // An empty template list leaves the entry untouched.
        if (readTemplateData.size() == 0) {
            return;
        }
        // 获取当前体系模型下的所有业务模型
        Map<String, DynamicObject> curModelBizModel = this.getCurModelBizModel(this.getModelId());
        // Rows are filled between beginInit and endInit, and updateView then refreshes the grid.
        this.getModel().beginInit();
        this.getModel().deleteEntryData("entryentity");
        // Rows are created in template order, so the i-th template goes to row index[i];
        // returnPageData relies on row i matching template i.
        int[] index = this.getModel().batchCreateNewEntryRow("entryentity", readTemplateData.size());
        int i = 0;
        for (AnalyseReportTemplate data : readTemplateData) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", index[i]);
            rowEntity.set("templatenumber", data.getNumber());
            rowEntity.set("templatename", data.getName());
            rowEntity.set("srcbizmodelnumber", data.getBizModel());
            rowEntity.set("srcbizmodelname", data.getBizModelName());
            // Matching is by business model number; with no match, the target stays blank for the
            // user to pick.
            if (curModelBizModel.containsKey(data.getBizModel())) {
                rowEntity.set("tarbizmodel", curModelBizModel.get(data.getBizModel()));
            }
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // Cancelling when the check returns true keeps click from returning data.
            evt.setCancel(checkBeforeOk());
        }
    }

    private boolean checkBeforeOk() {
        // 模板名称，编码校验
        return this.checkTemplateNameAndNumber();
    }

    /**
     * Each row is checked in order for a number already seen on the page, a name already seen on
     * the page, and an invalid number format, and the first failure stops with a tip. Rows whose
     * number or name already exists in the target model are collected by seq and reported
     * together; for example, numbers in rows 2 and 3 and a name in row 3 give one message listing
     * "2,3" and "3". An empty entry passes.
     */
    private boolean checkTemplateNameAndNumber() {
        Long modelId = this.getModelId();
        // 当前体系模板编码集合
        Set<String> existTemplateNumbers = this.getCurModelExistTemplateNumbers(modelId);
        // 当前体系模板name集合
        Set<String> existTemplateNames = this.getCurModelExistTemplateNames(modelId);
        // 模板编码重复的行
        List<Integer> repeatNumberRow;
        // 模板名称重复的行
        List<Integer> repeatNameRow;
        // 页面分录数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            repeatNumberRow = new ArrayList<>(10);
            repeatNameRow = new ArrayList<>(10);
            Set<String> pageTemplateNumbers = new HashSet<>(16);
            Set<String> pageTemplateNames = new HashSet<>(16);
            for (DynamicObject object : entryEntity) {
                String number = object.getString("templatenumber");
                String name = object.getString("templatename");
                // 判断页面上模板编码是否重复
                if (pageTemplateNumbers.contains(number)) {
                    this.getView().showTipNotification(
                            ResManager.loadResFormat("页面上存在重复的模板编码“%1”。",
                                    "AptImportBizModelSettingPlugin_00",
                                    "epm-eb-formplugin", number));
                    return true;
                } else if (pageTemplateNames.contains(name)) {
                    this.getView().showTipNotification(
                            ResManager.loadResFormat("页面上存在重复的模板名称“%1”。",
                                    "AptImportBizModelSettingPlugin_01",
                                    "epm-eb-formplugin", name));
                    return true;
                } else if (!CheckStringsUtil.checkNumber(number)) {
                    this.getView().showTipNotification(
                            ResManager.loadResFormat(
                                    "模板编码“%1”不合法，只能存在字母、数字和小数点，且不能存在连续的两个小数点以及以小数点开头和结尾。",
                                    "AptImportBizModelSettingPlugin_05",
                                    "epm-eb-formplugin", number));
                    return true;
                }
                // 判断页面上的模板编码在当前体系下是否存在
                if (existTemplateNumbers.contains(number)) {
                    repeatNumberRow.add(object.getInt("seq"));
                }
                // 判断页面上的模板名称在当前体系下是否存在
                if (existTemplateNames.contains(name)) {
                    repeatNameRow.add(object.getInt("seq"));
                }
                pageTemplateNumbers.add(number);
                pageTemplateNames.add(name);
            }
            if (repeatNumberRow.size() > 0 && repeatNameRow.size() > 0) {
                this.getView().showTipNotification(
                        ResManager.loadResFormat(
                                "第%1行模板编码，%2行模板名称在目标体系下已存在，请修改。",
                                "AptImportBizModelSettingPlugin_02",
                                "epm-eb-formplugin", StringUtils.join(repeatNumberRow.toArray(), ","), StringUtils.join(repeatNameRow.toArray(), ",")));
                return true;
            } else if (repeatNumberRow.size() > 0) {
                this.getView().showTipNotification(
                        ResManager.loadResFormat(
                                "第%1行模板编码在目标体系下已存在，请修改。",
                                "AptImportBizModelSettingPlugin_03",
                                "epm-eb-formplugin",
                                StringUtils.join(repeatNumberRow.toArray(), ",")));
                return true;
            } else if (repeatNameRow.size() > 0) {
                this.getView().showTipNotification(
                        ResManager.loadResFormat(
                                "第%1行模板名称在目标体系下已存在，请修改。",
                                "AptImportBizModelSettingPlugin_04",
                                "epm-eb-formplugin", StringUtils.join(repeatNameRow.toArray(), ",")));
                return true;
            }
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            returnPageData();
        }
    }

    private void returnPageData() {
        List<AnalyseReportTemplate> readTemplateData = this.getReadTemplateData();
        // Deserializing the parameter again gives the list to overwrite; template i takes the
        // number, name and target business model number from row i.
        for (int i = 0; i < readTemplateData.size(); i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", i);
            AnalyseReportTemplate template = readTemplateData.get(i);
            if (rowEntity != null && template != null) {
                template.setNumber(rowEntity.getString("templatenumber"));
                template.setName(rowEntity.getString("templatename"));
                template.setBizModel(rowEntity.getString("tarbizmodel.number"));
            }
        }
        this.getView().returnDataToParent(readTemplateData);
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if ("tarbizmodel".equals(name)) {
            this.tarBizModelSelectBeforeF7(event);
        }
    }

    private void tarBizModelSelectBeforeF7(BeforeF7SelectEvent event) {
        // Offers only business models of the current model.
        event.addCustomQFilter(new QFilter("model", "=", this.getModelId()));
    }

    private Map<String, DynamicObject> getCurModelBizModel(Long modelId) {
        DynamicObject[] query = BusinessDataServiceHelper.load("eb_businessmodel", "id,number,name", new QFilter("model", "=", modelId).toArray());
        if (query.length > 0) {
            // The map is keyed by number; two business models sharing a number in one model would
            // make toMap throw IllegalStateException.
            return Arrays.stream(query).collect(Collectors.toMap(e -> e.getString("number"), e -> e));
        }
        return new HashMap<>(0);
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getCustomFormParam("modelId"));
    }

    @SuppressWarnings("unchecked")
    private List<AnalyseReportTemplate> getReadTemplateData() {
        // The parameter must be a Base64 string of a serialized template list; the cast is
        // unchecked.
        return (List<AnalyseReportTemplate>) SerializationUtils.deSerializeFromBase64((String) this.getCustomFormParam("readTemplateData"));
    }

    private Set<String> getCurModelExistTemplateNumbers(Long modelId) {
        // Gathers the template numbers already used in the target model and returns an empty set
        // when there are none; the next method does the same for names.
        DynamicObjectCollection templateObjects = QueryServiceHelper.query("eb_analysereporttemplate", "number", new QFilter("model", "=", modelId).toArray());
        if (CollectionUtils.isNotEmpty(templateObjects)) {
            return templateObjects.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    private Set<String> getCurModelExistTemplateNames(Long modelId) {
        DynamicObjectCollection templateObjects = QueryServiceHelper.query("eb_analysereporttemplate", "name", new QFilter("model", "=", modelId).toArray());
        if (CollectionUtils.isNotEmpty(templateObjects)) {
            return templateObjects.stream().map(e -> e.getString("name")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }
}
