/*
 * Adds storage-level settings for the multidimensional database to a model's parameter form. On
 * new data it fills the level combo from the deepest level stored for the model's entity
 * structure. Before a save, two version checks must pass: the installed client package and the
 * model's server version. Each failing check shows its own tip and blocks the save. After a save,
 * the model's dataset metadata is refreshed.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.shrek.service.ShrekServerHelper;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.pkgversioncheck.PkgVersionCheckService;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;

public class ShrekParamBg031 extends EbParamPlugin {
    /**
     * Key of the storage level combo control.
     */
    private static final String STOREANDCALC = "storelevel";
    @Override
    public void afterCreateNewData(EventObject e) {
        // The combo is filled before the base class handles the new data.
        setStoreLevel(this.getModelId(), null);
        super.afterCreateNewData(e);
    }


    @Override
    public boolean validateBeforeSave() {
        // The version checks run first. When they fail, the base validation is skipped by
        // short-circuit.
        return beforeSaveData() && super.validateBeforeSave();
    }

    @Override
    public void afterSave() {
        // After each save, the model's dataset metadata is refreshed.
        ShrekParamUtils.updateDatasetMeta(this.getModelId());
    }

    private void setStoreLevel(Long modelId, Set<Integer> selLevels) {
        // Used when the model has no structure rows, or when the maximum is null.
        int maxLevel = 1;
        SqlBuilder sql = new SqlBuilder();
        // max() returns one row even when the model has no structure rows; the value is then null,
        // and the default level is then kept.
        sql.append("select max(flevel) as flevel from t_eb_structofent where fmodelid = ?", modelId);
        try (DataSet ds = DB.queryDataSet("queryEntityMaxLevel", BgBaseConstant.epm, sql)) {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Integer flevel = row.getInteger("flevel");
                if (flevel != null) {
                    maxLevel = flevel;
                }
            }
        }
        // Items run from 1 up to one less than the deepest level. A deepest level of 4 gives items
        // 1, 2 and 3, and the default of 1 gives none.
        List<ComboItem> comboItems = new ArrayList<>(maxLevel);
        for (int i = 1; i < maxLevel; i++) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadResFormat("%1级", "ShrekParamPlugin_0", "epm-eb-formplugin", i)));
            comboItem.setValue(String.valueOf(i));
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getControl(STOREANDCALC);
        comboEdit.setComboItems(comboItems);
    }


    /**
     * 保存数据前添加版本判断，是否理解多维数据库存储和计算
     * 多维数据库动态存储和计算需要客户端版本在“2.8.3”以上
     */
    private boolean beforeSaveData(){
        boolean result = true;
        if(!PkgVersionCheckService.getInstance().checkPkgVersionOverOrDefault(
                "kd.bos.olap.dataSources.MetadataCommandInfo",
                "2.8.3",
                false)){
            result = false;
            this.getView().showTipNotification(ResManager.loadResFormat(
                    "多维数据库动态存储和计算需要客户端版本在“%1”以上，请升级多维数据库版本。",
                    "EbParamSettingPlugin_39",
                    "epm-eb-formplugin",
                    "2.8.3"));
        }
        // Both checks run even after the first fails, so each failing check shows its own tip.
        long modelId = this.getModelId();
        // A model id of 0 skips the server check.
        if(modelId != 0){
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            DynamicObject dataset = DataSetServiceHelper.loadDefault(modelId);
            // Compares the model's server with 9, 2, 5, the version quoted in this tip.
            if(!ShrekServerHelper.get().equalsVersion(modelCacheHelper.getModelobj(), Dataset.of(dataset), 9, 2, 5)){
                result = false;
                this.getView().showTipNotification(ResManager.loadResFormat(
                        "多维数据库动态存储和计算需要客户端版本在“%1”以上，请升级多维数据库版本。",
                        "EbParamSettingPlugin_40",
                        "epm-eb-formplugin",
                        "9.2.5"));
            }
        }

        return result;
    }
}
