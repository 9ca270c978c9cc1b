/*
 * Lets the user pick a fixed-type budget template for each sheet name that the caller passes in,
 * then saves those sheet-to-template mappings for one RPA integration. afterCreateNewData builds
 * one entry row per sheet from the stored mappings and caches the business model's dataset ids in
 * the page cache. beforeF7Select later reads that cache to filter the template picker, so it
 * depends on afterCreateNewData having run first. The OK button drops rows that have no template,
 * saves the rest, writes a log, returns to the parent and closes.
 */
package kd.epm.eb.formplugin.rpa;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.entity.RpaIntegrationSheet;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

public class RpaIntegrationSheetEditPlugin extends AbstractBaseFormPlugin {
    private static final String SHEET_NAMES = "sheetNames";
    private static final String SHEET_MAPPING = "sheetmapping";
    private static final String BTN_OK = "btnok";
    private static final String TEMPLATE = "template";

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
        BasedataEdit template = this.getControl(TEMPLATE);
        template.addBeforeF7SelectListener(this);
    }

    /**
     * F7-过滤
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if(TEMPLATE.equals(key)){
            // Rebuilds the dataset id list that afterCreateNewData cached as JSON, so the picker
            // offers only EBFIX templates from those datasets and allows a single choice.
            List<Long> dataSetIds = JSON.parseArray(getPageCache().get("dataset"),Long.class);
            QFilter qFilter = new QFilter("dataset","in",dataSetIds);
            qFilter.and("templatetype","=",BgTemplateTypeEnum.EBFIX.getNumber());
            ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qFilter);
            param.setMultiSelect(false);
            // The model id also goes to the picker list as a custom parameter.
            e.getFormShowParameter().setCustomParam("analysis.modelId",getModelId());
        }
    }

    /**
     * 初始化分录数据并缓存业务模型下的数据集
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
        // Cached as a JSON string because the page cache holds strings and beforeF7Select runs in
        // a later request.
        List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(getBizModel());
        getPageCache().put("dataset", JSON.toJSONString(dataSetIds));
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            DynamicObjectCollection sheetMapping = this.getModel().getEntryEntity(SHEET_MAPPING);
            // Rows whose template id is empty are removed from the model's entry collection
            // itself, so saveMapping only receives sheets that were actually given a template.
            sheetMapping.removeIf(next -> IDUtils.isEmptyLong(next.getLong("template.id")));
            RpaIntegrationSheetDao.getInstance().saveMapping(getIntegration(), sheetMapping);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("表格映射", "RpaIntegrationSheetEditPlugin_0", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("表格映射成功。", "RpaIntegrationSheetEditPlugin_1", "epm-eb-formplugin");
            writeLog(null,null,opName,opDesc,null);
            // Returning data lets the list page's close callback for this form run, and that
            // callback refreshes the list.
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }

    /**
     * Fills the entry by index: rows are created in one batch, then row i gets the i-th entry of
     * the insertion-ordered map, so row order follows the sheetNames parameter. The sheetNames
     * custom parameter must be present, because collectSheetStatus iterates it.
     */
    private void initData() {
        List<String> sheetNames = (List<String>) getView().getFormShowParameter().getCustomParam(SHEET_NAMES);
        Map<String, DynamicObject> mappedMap = RpaIntegrationSheetDao.getInstance().getNameMapping(getIntegration());
        Map<String,RpaIntegrationSheet> dataMap = collectSheetStatus(sheetNames,mappedMap);
        // With no sheets, no rows are created and the loop below does nothing.
        if(dataMap.size() > 0){
            this.getModel().batchCreateNewEntryRow(SHEET_MAPPING, dataMap.size());
        }
        int i = 0;
        for (Map.Entry<String, RpaIntegrationSheet> entry : dataMap.entrySet()) {
            String effectStatus = entry.getValue().getEffectStatus();
            String mappingStatus = entry.getValue().getMappingStatus();
            this.getModel().setValue("id",entry.getValue().getId(),i);
            this.getModel().setValue("sheetname", entry.getKey(),i);
            this.getModel().setValue("effectStatus", effectStatus,i);
            this.getModel().setValue("template", entry.getValue().getTemplateId(),i);
            this.getModel().setValue("mappingstatus", mappingStatus,i);
            // A row is locked against template changes when its mapping is already effective or
            // already mapped.
            if(RpaConstants.EffectStatus.EFFECTIVE.getValue().equals(effectStatus)
                    || RpaConstants.MappingStatus.MAPPING.getValue().equals(mappingStatus)){
                getView().setEnable(Boolean.FALSE,i,TEMPLATE);
            }
            i++;
        }
    }

    private Long getIntegration() {
        return (Long) getView().getFormShowParameter().getCustomParam("integrationId");
    }

    public Long getModelId() {
        return (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }

    /**
     * 获取业务模型
     */
    public Long getBizModel() {
        return (Long) getView().getFormShowParameter().getCustomParam("bizmodel");
    }

    /**
     * For example, with sheets ["A","B"] and a stored mapping only for "B", A gets id 0, a null
     * template, NO_MAPPING and NONEFFECTIVE, while B takes its stored id, template and both
     * statuses. A duplicate sheet name keeps one entry at its first position.
     */
    private Map<String,RpaIntegrationSheet> collectSheetStatus(List<String> sheetNames,Map<String,DynamicObject> mappedMap){
        Map<String,RpaIntegrationSheet> newMap = new LinkedHashMap<>(16);
        sheetNames.forEach(sheetName -> {
            DynamicObject mappedObj = mappedMap.get(sheetName);
            if(mappedObj == null){
                newMap.put(sheetName,new RpaIntegrationSheet(0L,null,RpaConstants.MappingStatus.NO_MAPPING.getValue(),
                        RpaConstants.EffectStatus.NONEFFECTIVE.getValue()));
            }else{
                newMap.put(sheetName,new RpaIntegrationSheet(mappedObj.getLong("id"),mappedObj.getLong("template"),
                        mappedObj.getString("mappingstatus"),mappedObj.getString("effectStatus")));
            }
        });
        return newMap;
    }
}
