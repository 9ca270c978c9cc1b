/*
 * Deletes a custom dimension together with its members, member permissions, views and cube
 * dimension, in three stages driven by the base action. beforeAction runs the optional
 * verification and rejects preset dimensions and dimensions that are still referenced. For
 * new-style models it also rejects the delete when the default dataset is referenced, and
 * otherwise asks for a yes/no confirmation answered through the "delDimConfirmBack" callback.
 * doAction repeats the preset and reference checks and then calls deleteDim, which does all
 * removals in one new transaction. afterAction refreshes the dimension tree, writes the operation
 * log and clears cached cube data; the before/do flags kept by the base class carry each stage's
 * outcome.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.utils.DatasetCheckUtil;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 删除维度
 */
public class DimDeleteAction extends BaseOperationAction {
    public DimDeleteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        // The flag starts as true and any failed check clears it; the confirm prompt at the end
        // appears only while it is still true.
        setBeforeAction(true);
        IVerification verification = getVerification();

        // A null verification means there is no extra validation; only a verification that returns
        // false blocks the delete.
        if(verification!=null){
            if(!verification.verification()){
                setBeforeAction(false);
            }
        }

        if(!isBeforeAction()){
            return;
        }
        DimManagerInfo dimInfo = getDimInfo();
        boolean isSysDimension = dimInfo.getDimension().isSysDimension();
        // A preset dimension returns at once, so neither the reference check nor the confirm
        // prompt runs.
        if(isSysDimension) {
            getView().showTipNotification(ResManager.loadKDString("当前维度为预置维度，不可以被删除。", "DimensionManagerList_7", "epm-eb-formplugin"));
            setBeforeAction(false);
            return;
        }
        //维度是否被引用
        if(checkDimQuote()){
            // Clearing the flag here does not return, so the dataset checks below still run, but
            // the confirm prompt at the end is skipped.
            setBeforeAction(false);
        }

        long modelId = dimInfo.getModelId();
        // Three dataset references are checked in turn: budget template, business rule and apply
        // template. The first one found shows its message and returns before the confirm prompt.
        if(NewEbAppUtil.isNewEbModel(modelId)){
            // 如果预算模板引用数据集 不允许删除维度
            DynamicObject defaultDataSet = NewEbAppUtil.getDefaultObj("eb_dataset",modelId);
            // A new-style model may have no default eb_dataset; the dataset checks are then skipped.
            long dataSetId = defaultDataSet == null ? 0L : defaultDataSet.getLong("id");
            if(defaultDataSet != null && DatasetCheckUtil.checkQutoByTemplate(modelId,dataSetId)){
                this.getView().showMessage(ResManager.loadKDString("预算模板已引用数据集，不允许删除维度。", "DataSetListPlugin_25", "epm-eb-formplugin"));
                return;
            }
            // 如果业务规则引用数据集 不允许删除维度
            if(defaultDataSet != null && DatasetCheckUtil.checkQutoByBizrule(modelId,dataSetId)){
                this.getView().showMessage(ResManager.loadKDString("业务规则已引用数据集，不允许删除维度。", "DataSetListPlugin_70", "epm-eb-formplugin"));
                return;
            }
            // 如果申报模板引用数据集 不允许删除维度
            if(defaultDataSet != null && DatasetCheckUtil.checkQutoByApllyTemplate(modelId,dataSetId)){
                this.getView().showMessage(ResManager.loadKDString("预算申报模板已引用数据集，不允许删除维度。", "DataSetListPlugin_72", "epm-eb-formplugin"));
                return;
            }
        }

        // Reached with the flag still true only when verification, the preset check and the
        // reference check all passed and no dataset check returned early.
        if (isBeforeAction()){
            String description = ResManager.loadKDString("删除该自定义维度的同时会删除其包含的所有维度成员，是否继续删除？","DimensionManagerList_8","epm-eb-formplugin");
            getView().showConfirm(description, MessageBoxOptions.YesNo, new ConfirmCallBackListener("delDimConfirmBack"));
        }
    }

    /**
     * Builds a reference check for the dimension itself (MemberTypeEnum.DIMENSION) within its
     * model. When any reference exists, it shows a summary message with the result's detail text
     * and returns true, so callers only act on the boolean. It is called from both beforeAction
     * and doAction.
     */
    private boolean checkDimQuote(){
        CheckQuote checkQuote = QuoteBuilder.build( getDimInfo().getModel().getId(),
                getDimInfo().getDimension().getId(), getDimInfo().getDimension().getId(),MemberTypeEnum.DIMENSION);

        QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
        if(check.isHasQuote()){
            getView().showMessage(ResManager.loadKDString("维度已被引用，不允许删除。", "DimDeleteAction_0", "epm-eb-formplugin"),
                    check.getMsg(), MessageTypes.Default);
        }

        return check.isHasQuote();
    }

    @Override
    public void doAction() {
        super.doAction();
        // The preset and reference checks are repeated here at execution time, after the user
        // confirmed, and either one keeps deleteDim from running.
        boolean isSysDimension = getDimInfo().getDimension().isSysDimension();
        if(isSysDimension) {
            getView().showTipNotification(ResManager.loadKDString("当前维度为预置维度，不可以被删除。", "DimensionManagerList_7", "epm-eb-formplugin"));
            setDoAction(false);
            return;
        }
        //维度是否被引用
        if(checkDimQuote()){
            setDoAction(false);
        }

        if(isDoAction()){
            deleteDim();
        }


    }

    private void deleteDim() {
        // This model-plus-dimension filter is reused for the member, view member, view and view
        // group deletions below.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getDimInfo().getModel().getId());
        builder.add("dimension", "=", getDimInfo().getDimension().getId());
        QFilter[] filters = builder.toArrays();

        // The model is read from the cache before the transaction opens; its id and number drive
        // the permission cleanup and the cube drop.
        IModelCacheHelper modelCache = getModelCache(getDimInfo().getModel().getId());
        Model model = modelCache.getModelobj();

        // Everything below runs in its own new transaction. Any exception is logged, marks the
        // transaction for rollback and is rethrown as KDBizException with the original message, so
        // the success notice at the end is skipped.
        try (TXHandle tx = TX.requiresNew("delDim")) {
            try {
                // Members are removed first, then their permission records along with the
                // permission version update, then view members, views and view groups, and last
                // the dimension row itself. A stats marker is recorded after each stage.
                DeleteServiceHelper.delete(getDimInfo().getDimension().getMembermodel(), filters);
                getStats().add("over-delete-member.");
                //清理成员权限数据
                MembPermRecordUtil.delPermRecordByDims(model.getId(), Sets.newHashSet(getDimInfo().getDimension().getId()), null);
                DimMembPermVerHelper.updateVer4BatDimension(Collections.singletonList(getDimInfo().getDimension().getId()), model.getId(), false);
                getStats().add("over-delete-member-permission.");
                DeleteServiceHelper.delete("eb_viewmember", filters);
                DeleteServiceHelper.delete("eb_dimensionview", filters);
                DeleteServiceHelper.delete("eb_dimensionview_group",filters);
                getStats().add("over-delete-view-member.");
                DeleteServiceHelper.delete("epm_dimension", new QFilter[]{new QFilter("id", "=", getDimInfo().getDimension().getId())});
                getStats().add("over-delete-dim.");
                Long modelId = model.getId();
                //删除Shrek多维的数据模型维度
                if (model.isModelByEB()) {
                    ShrekOlapServiceHelper.dropCubeDimension(modelCache.getModelobj(), new Dataset(modelId, model.getNumber()), getDimInfo().getDimension().getNumber());
                    getStats().add("over-delete-shrek-dim.");
                    //从规则中把要删除的维度清理掉
                    updateGroupControlRuleGroupDimsByEb(modelId);
                }
                //维度发生变化后相关受影响的view都将删除处理
                if(NewEbAppUtil.isNewEbModel(modelId)){
                    DynamicObject defaultDataSet = NewEbAppUtil.getDefaultObj("eb_dataset",
                            modelId,"model,businessmodel",null);

                    if(defaultDataSet!=null){
                        String deleteViewSql = "delete from t_eb_viewentry where fdimensionid = ?";
                        DB.execute(BgBaseConstant.epm ,deleteViewSql, new Object[]{getDimInfo().getDimension().getId()});

                        String deleteSql = "delete from t_eb_datasetdim where fdatasetdim = ?";
                        DB.execute(BgBaseConstant.epm ,deleteSql, new Object[]{getDimInfo().getDimension().getId()});
                        if (ShrekOlapServiceHelper.needDMLOlap(defaultDataSet.getDynamicObject("model"))) {
                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                            Dataset dataset = new Dataset(defaultDataSet.getLong("id"), defaultDataSet.getString("number"));
                            dataset.addViewIds(BusinessModelServiceHelper.getViewIds(defaultDataSet.getLong("businessmodel.id")));
                            dataset.addDimension(modelCacheHelper.getDimension(getDimInfo().getDimension().getId()));
                            ShrekOlapServiceHelper.dropCubeDimensions(model, dataset);
                            getStats().add("over-delete-shrek-dim.");
                        }
                    }else{
                        // With no default dataset, the method returns from inside the try: the
                        // transaction closes without a rollback mark, but the success notice below
                        // is not shown.
                        return;
                    }
                }

            } catch (Exception ex) {
                log.error("delete-dim-error:",ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }

        // Reached only when the try block finished without an exception or an early return.
        String description = ResManager.loadKDString("删除成功。","DimensionManagerList_27","epm-eb-formplugin");
        getView().showSuccessNotification(description);
    }

    /**
     * 删除维度后更新分割维度
     * @param modelId
     */
    private void updateGroupControlRuleGroupDimsByEb(Long modelId){
        // Only control rules of this model whose group value is above zero are loaded, and they
        // are loaded from the cache.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("group", ">", 0L);
        Collection<DynamicObject> groupControlRuleCollection = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", qFilter.toArray()).values();
        if(CollectionUtils.isNotEmpty(groupControlRuleCollection)){
            // The cached values are copied into a list so they can be edited and then saved as one
            // array; every loaded rule is saved, changed or not.
            List<DynamicObject> groupControlRuleList = groupControlRuleCollection.stream().collect(Collectors.toList());
            //移除分割维度
            for(DynamicObject groupControlRule : groupControlRuleList){
                DynamicObjectCollection groupDims =  groupControlRule.getDynamicObjectCollection("groupdims");
                // Rows that point at the deleted dimension are removed, and so are rows whose
                // dimension is null. For example, groupdims [D1, deleted, null] keeps only [D1];
                // obomemranges is filtered the same way.
                groupDims.removeIf(groupDim -> groupDim.getDynamicObject("groupdim")==null
                        || groupDim.getDynamicObject("groupdim").getLong("id") == getDimInfo().getDimension().getId());
                DynamicObjectCollection oboMemRanges = groupControlRule.getDynamicObjectCollection("obomemranges");
                oboMemRanges.removeIf(oboMemRange -> oboMemRange.getDynamicObject("obodim")==null
                        ||oboMemRange.getDynamicObject("obodim").getLong("id") == getDimInfo().getDimension().getId());

            }

            //批量保存
            SaveServiceHelper.save(groupControlRuleList.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void afterAction() {
        super.afterAction();
        DimManagerInfo dimInfo = getDimInfo();
        // Ids and numbers are read before the tree is rebuilt, then used for the log and the cache
        // clear.
        long dimId = dimInfo.getDimension().getId();
        String dimNumber = dimInfo.getDimension().getNumber();
        long modelId = dimInfo.getModel().getId();
        String modelNumber = dimInfo.getModel().getNumber();
        // The tree is rebuilt and members refreshed only when the plugin is a
        // BaseDimensionManager; other plugins get just the log and the cache clear.
        if (getPlugin() instanceof BaseDimensionManager) {
            ((BaseDimensionManager) getPlugin()).initDimensionTree(BaseDimensionManager.EnumTime.A);
            ((BaseDimensionManager) getPlugin()).refreshMember();
        }

        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除维度", "DimensionManagerList_26", "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("体系：(%1$s)删除维度：(%2$s)", "DimensionManagerList_24", "epm-eb-formplugin");
        // The dimension number is the logged object, and the model number and dimension number
        // fill %1$s and %2$s of the description.
        writeLog(dimNumber, "delete", opName, opDescription, modelNumber,dimNumber);

        //删除维度，清缓存
        CubeUtils.get().deleteDimension(modelId, dimId);

    }
}
