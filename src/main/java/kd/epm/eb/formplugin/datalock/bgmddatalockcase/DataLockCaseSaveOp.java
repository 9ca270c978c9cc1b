/*
 * Runs the save, set-default and delete actions for one data-lock case, using the plugin's form
 * values, its "currCaseKey" page-cache entry and its CaseButtonControl. save checks required
 * fields and the name, rejects a name already used in the model and any overlap with other cases,
 * then stores the case through DataLockCaseService and adds or refreshes its button. The key given
 * to the constructor decides insert or update. setDefault leaves exactly one default case per
 * model. delete drops the case's lock rules before removing its rows, then clears the cache,
 * button and current key.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.lang3.StringUtils;

public class DataLockCaseSaveOp implements DataLockConstant, DataLockPageCache {

    private DataLockCasePlugin plugin;

    private IFormView view;

    private IDataModel model;

    private String key;

    public DataLockCaseSaveOp(DataLockCasePlugin plugin, IFormView view, IDataModel model, String key) {
        this.plugin = plugin;
        this.view = view;
        this.model = model;
        this.key = key;
    }

    public boolean save() {

        // Only "btnsavecase" updates; "btnnewcase" always creates a new case, even when one is
        // shown.
        boolean isUpdate = "btnsavecase".equals(this.key);

        Long modelId = plugin.getModelId();
        Long bizModelId = plugin.getBizModelId();
        Long entityViewId = plugin.getIdByDoj("entityview");
        List<Long> periods = plugin.getIdListByDoj("period");
        List<Long> versions = plugin.getIdListByDoj("version");
        List<Long> datatypes = plugin.getIdListByDoj("datatype");
        List<Long> audittrails = plugin.getIdListByDoj("audittrail");

        // If any of these values is null, save stops with one shared tip and nothing is checked or
        // saved.
        if (modelId == null || bizModelId == null || entityViewId == null || periods == null || versions == null || datatypes == null || audittrails == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请检查必填项是否为空。", "UserPermQueryFormPlugin_12", "epm-eb-formplugin"));
            return false;
        }

        String currCaseKey = plugin.getPageCache().get("currCaseKey");

        DataLockCase dataLockCase = new DataLockCase();

        // An update falls back to an insert when the current key has no case id, for example when
        // no case has been loaded yet.
        if (isUpdate) {
            Long caseId = plugin.getButtonControl().getCaseId(currCaseKey);
            if (caseId != null) {
                dataLockCase.setId(caseId);
            } else {
                isUpdate = false;
            }
        }

        buildDataLockCase(dataLockCase, modelId, bizModelId, entityViewId,
                periods, versions, datatypes, audittrails);

        if (StringUtils.isEmpty(dataLockCase.getName())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("“方案名称”不能为空，请检查。", "DataLockService_10", "epm-eb-common"));
            return false;
        }

        QFBuilder qfBuilder = QFBuilder.newQFilter();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("name", "=", dataLockCase.getName());
        // On update the case's own row is excluded, so keeping its name passes. Renaming case 5 to
        // the name of case 7 in the same model still fails.
        if (isUpdate) {
            qfBuilder.add("id", "!=", dataLockCase.getId());
        }

        if (QueryServiceHelper.exists("bgmd_datalockcase", qfBuilder.toArray())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("方案名称重复，请检查。", "DataLockService_11", "epm-eb-common"));
            return false;
        }

        // Returns the names of other cases whose scope overlaps this one; any name at all blocks
        // the save.
        List<String> intersectionCaseNames = DataLockCaseService.getInstance().checkIntersection(modelId, bizModelId, dataLockCase);

        if (intersectionCaseNames != null && !intersectionCaseNames.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前方案与方案%s相交，无法保存，请检查。", "DataLockService_12", "epm-eb-common", intersectionCaseNames));
            return false;
        }

        // The returned case is what the button control uses, so a new case's button gets the
        // stored id.
        dataLockCase = DataLockCaseService.getInstance().saveCase(dataLockCase);

        if (isUpdate) {
            // The lock cache for the model and business model is cleared only on update, before
            // the existing button is refreshed.
            DataLockService.getInstance().clearCache(modelId, bizModelId);
            plugin.getButtonControl().updateButton(dataLockCase);
        } else {
            plugin.getButtonControl().newButton(dataLockCase);
        }


        view.showSuccessNotification(ResManager.loadKDString("保存成功。",
                "DataLockService_20", "epm-eb-common"));

        return true;
    }


    private void buildDataLockCase(DataLockCase dataLockCase, Long modelId, Long bizModelId, Long entityViewId, List<Long> periods, List<Long> versions, List<Long> datatypes, List<Long> audittrails) {
        dataLockCase.setName((String) this.model.getValue("casename"));
        dataLockCase.setModelId(modelId);
        dataLockCase.setBizModelId(bizModelId);
        dataLockCase.setEntityViewId(entityViewId);
        dataLockCase.setPeriods(periods);
        dataLockCase.setVersions(versions);
        dataLockCase.setDatatypes(datatypes);
        dataLockCase.setAudittrails(audittrails);
    }

    public void setDefault() {

        String caseKey = plugin.getPageCache().get("currCaseKey");
        Long caseId = plugin.getButtonControl().getCaseId(caseKey);
        // With no saved case behind the current key, only a tip is shown.
        if (caseId != null) {

            // Loads every case in the model still flagged default and clears the flag on all but
            // the chosen one. Example: case 3 is default and case 8 is chosen, so 3 is saved as
            // false and 8 is loaded and saved as true.
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", plugin.getModelId());
            qfBuilder.add("default", "=", true);

            DynamicObject[] load = BusinessDataServiceHelper.load("bgmd_datalockcase", "id,default", qfBuilder.toArray());

            for (DynamicObject doj : load) {
                if (!caseId.equals(doj.getLong("id"))) {
                    doj.set("default", false);
                }
            }

            DynamicObject doj = BusinessDataServiceHelper.loadSingle(caseId, "bgmd_datalockcase");
            doj.set("default", true);

            SaveServiceHelper.save(load);
            SaveServiceHelper.save(new DynamicObject[]{doj});

            view.showSuccessNotification(ResManager.loadResFormat("设置成功。", "DataLockService_13", "epm-eb-common"));
        } else {
            view.showTipNotification(ResManager.loadKDString("请先保存方案再设置默认。", "DataLockService_38", "epm-eb-common"));
        }
    }

    public void delete(){
        String caseKey = plugin.getPageCache().get("currCaseKey");
        Object casename = this.model.getValue("casename");
        Long caseId = plugin.getButtonControl().getCaseId(caseKey);
        // With no case id for the current key, nothing is deleted and no message is shown.
        if ( caseId != null ){
            // The business model is taken from the stored case rather than the form, so its lock
            // rules are dropped even if the form now shows another business model.
            DynamicObject old = BusinessDataServiceHelper.loadSingle(caseId,"bgmd_datalockcase","id,bizmodel.id");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(plugin.getModelId());
            DataLockService.getInstance().dropLockRule(caseId, old.getLong("bizmodel.id"), modelCache);

            DeleteServiceHelper.delete("bgmd_datalockcase", new QFilter("id", "=", caseId).toArray());
            // Detail rows are removed by their case reference after the case row itself.
            DeleteServiceHelper.delete("bgmd_datalockcasedetail", new QFilter("case", "=", caseId).toArray());
            DataLockService.getInstance().clearCache(plugin.getModelId(), plugin.getBizModelId());
            plugin.getButtonControl().deleteButton(caseKey);
            // Removing the key makes a later delete click show the "select a case first" tip
            // instead of targeting the deleted case.
            plugin.getPageCache().remove("currCaseKey");
            view.showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalyzeListSet_32", "epm-eb-formplugin"));
            MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "BizRuleGroupListPlugin2_31", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("删除数据锁定方案(%1$s)成功", "BizRuleGroupListPlugin2_58", "epm-eb-formplugin");
            plugin.writeLog((String) casename, "delete", opName, opDesc, new String[]{(String) casename});
        }
    }

}
