package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.orm.EbBusinessmodel;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 批量规则看板
 */
public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod
        , BeforeF7SelectListener
        , SearchEnterListener
        , TreeNodeClickListener
        , TabSelectListener {

    /**
     * Handles the return from the function editor. Null return data means the dialog closed
     * without a result, and then nothing is touched. The result is read back as a
     * Base64-serialized IRuleFunction.
     */
    public void dealFunctionEditBack(ClosedCallBackEvent event) {
        String backData = (String) event.getReturnData();
        if (backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            // Range-related values from the function are written into the page cache before it is
            // converted to a formula.
            RuleUtils.handleYearValueSelRuleRangePageCache(ruleFunction, getModelId(), getPageCache());
            RuleUtils.handleRelationSelRuleRangePageCache(ruleFunction, getModelId(), getPageCache());
            FormulaPojo functionFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(getIModelCacheHelper(), ruleFunction);
            // The converted formula goes into the page cache under "formulaPojoJsonString". The
            // control call below passes a null payload, so the front end only gets the formula
            // through this cache entry.
            getPageCache().put("formulaPojoJsonString", JsonUtils.getJsonString(functionFormulaPojo));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "functionChangeUpdate");
        }
    }

    /**
     * Same flow as the edit callback, except a new function is stored as a one-element list under
     * "formulaPojoListJsonString" and signalled with a different action.
     */
    public void dealFunctionNewBack(ClosedCallBackEvent event) {
        String backData = (String) event.getReturnData();
        if (backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            RuleUtils.handleYearValueSelRuleRangePageCache(ruleFunction, getModelId(), getPageCache());
            RuleUtils.handleRelationSelRuleRangePageCache(ruleFunction, getModelId(), getPageCache());
            FormulaPojo functionFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(getIModelCacheHelper(), ruleFunction);
            getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(Collections.singletonList(functionFormulaPojo)));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "frontCallEndUpdateFormulaOrFunction");
        }
    }

    public void selectMember(ClosedCallBackEvent event) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (returnData != null) {
            dealSelectMemberReturnData(returnData);
        }
    }

    public void dealSelectMemberReturnData(ListSelectedRowCollection returnData) {
        // Only the first selected row is used. A null or empty collection gives a null row, which
        // clears the member cell below.
        ListSelectedRow listSelectedRow = (returnData != null && returnData.size() >= 1 ? returnData.get(0) : null);
        ModelPojo modelPojo = JsonUtils.readValue(getPageCache().get("modelPojo"), ModelPojo.class);
        String dimensionNumberString = getPageCache().get("dimensionNumberString");
        // The page cache must hold both "modelPojo" and "dimensionNumberString". The equals call
        // below is made directly on the cached dimension number.
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);

        // Nothing is selected and the cached dimension is already the focused row's dimension, so
        // there is nothing to update.
        if (listSelectedRow == null && dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())) {
            return;
        }

        FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
        formulaMembPojo.setDimNumber(dimensionNumberString);

        // Dimensions are resolved in the cache of the focused row's model, not the page model id.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());

        // The dimension name is set only when the number is non-blank and the dimension is found.
        // Otherwise the pojo is sent without a name.
        LambdaUtils.run(() -> {
            if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                return;
            }
            if (dimension == null) {
                // 取不到维度时不设置维度名称
                return;
            }

            formulaMembPojo.setDimensionNameString(dimension.getName());
        });


        if (listSelectedRow != null) {

            Map<String, Object> dataMap = listSelectedRow.getDataMap();

            Long viewId = Convert.toLong(dataMap.get("viewid"));


            String viewNumber = null;
            String viewName = null;
            String viewIdStr = null;
            // View fields are filled only for a non-empty view id. A view id that does not resolve
            // still keeps its id string, but with no number or name. When a view id is present,
            // the dimension must have been found, because getView is called on it.
            if (IDUtils.isNotEmptyLong(viewId)) {
                viewIdStr = IDUtils.toString(viewId);
                formulaMembPojo.setViewIdString(viewIdStr);
                View view = dimension.getView(viewId);
                if (view != null) {
                    viewNumber = view.getNumber();
                    formulaMembPojo.setViewNumberString(viewNumber);
                    viewName = view.getName();
                    formulaMembPojo.setViewNameString(viewName);
                }
            }
            formulaMembPojo.setMemberIdString(listSelectedRow.getPrimaryKeyValue().toString());

            String numberString = listSelectedRow.getNumber();
            formulaMembPojo.setNumberString(numberString);
            formulaMembPojo.setShowNumberString(Convert.toStr(dataMap.get("shownumber")));

            String name = listSelectedRow.getName();

            formulaMembPojo.setNameString(name);
            // A member number starting with "@" marks a variable. For example, "@Year" gives true,
            // while "2024" or a blank number gives false.
            formulaMembPojo.setVariable(StringUtils.isNotBlank(numberString) && numberString.startsWith("@"));

            setDimMember(name, numberString, viewName, viewNumber, viewIdStr);
        } else {
            // Passing all nulls clears member, view and view id on the current entry row.
            setDimMember(null, null, null, null, null);
        }


        // As with the function callbacks, the member reaches the front end only through this page
        // cache entry.
        getPageCache().put("formulaMembPojoJsonString", JsonUtils.getJsonString(formulaMembPojo));
        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "entryEntityRowChangeUpdate");
    }

    public void setDimMember(String name, String number, String viewName, String viewNumber, String viewIdStr) {
        // If the formatted member text is null, the stored member number is cleared too, even when
        // a number was passed in.
        String nameNum = RuleUtils.formatNameAndNum(name, number);
        String viewNameNum = RuleUtils.formatNameAndNum(viewName, viewNumber);
        // Writes go to the currently focused row of "dimmembentity".
        int rowIndex = getModel().getEntryCurrentRowIndex("dimmembentity");
        getModel().setValue("dimmember", nameNum, rowIndex);
        getModel().setValue("dimview", viewNameNum, rowIndex);
        getModel().setValue("dimviewid", viewIdStr, rowIndex);

        if (nameNum == null) {
            getModel().setValue("dimmembernum", null, rowIndex);
        } else {
            getModel().setValue("dimmembernum", number, rowIndex);
        }
        //视图
        getModel().setValue("dimview", viewNameNum, rowIndex);
        getModel().setValue("dimviewid", viewIdStr, rowIndex);
    }

    @Override
    public void search(SearchEnterEvent event) {
        try {
            // Search text is lowercased and trimmed before matching against the "accounttree" tree
            // and its "accounttree_cache" entry.
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam("accounttree", "accounttree_cache"));
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#search", e);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {

        try {
            // The page context is read from the page cache, changed and written back. Without the
            // put, the new tab key would not persist to later requests.
            RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
            ruleBatchPageContextPojo.setTabKeyString(event.getTabKey());

            CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#tabSelected", e);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        try {
            String callBackIdString = event.getCallBackId();
            // Only the listed callback ids are handled. Any other id does nothing. Exceptions from
            // every branch are reported through dealException.
            switch (callBackIdString) {
                case "barexit":
                    LambdaUtils.run(() -> {
                        // Only an explicit Yes closes the view. No or cancel leaves it open.
                        if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                            return;
                        }
                        getView().close();
                    });
                    break;
                case "belongdimension":
                    LambdaUtils.run(() -> {
                        RuleBatchPageContextPojo ruleBatchPageContextPojo =
                                CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                        // Any answer other than Yes undoes the main dimension change on the form
                        // and in the context.
                        if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                            // 回滚数据
                            rollbackBelongDimension(getPageCache(), getModel(), ruleBatchPageContextPojo);
                            return;
                        }
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                        /**
                         * 此处需要判断新的 主维 是否存在于数据集中。
                         * 如果不存在，回滚数据，并提示用户数据集不包含此主维，无需变动任何
                         */
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        List<EbDataset> ebDatasetList = getEbDatasetList(modelCacheHelper, ruleBatchPlanPojo.getModelIdLong(), ruleBatchPageContextPojo.getDimensionNumberString());

                        // No dataset contains the new main dimension, so the change is rolled back
                        // and the user is told. The dimension must still resolve here, because its
                        // name is read for the message.
                        if (CollectionUtils.isEmpty(ebDatasetList)) {
                            // 主维度不存在数据集，回退数据，弹窗提示，提示后无需动作。
                            String dimensionNumberString = ruleBatchPageContextPojo.getDimensionNumberString();
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            rollbackBelongDimension(getPageCache(), getModel(), ruleBatchPageContextPojo);
                            getView().showErrorNotification(ResManager.loadResFormat("%1维度不存在于任何一个数据集，请检查。", "RuleBatchPlugin_51", "epm-eb-formplugin", dimension.getName()));
                            return;
                        }
                        /**
                         * 此处执行数据重置操作
                         * 1. 去除下方表格中，除和主维相关的维度数据以外的所有数据。
                         * 2. 清空pageCache中， 规则批量主计划的数据和selectRowIdStringList。
                         * 3. 清空 模板规则数据 将其替换成之前的空数据
                         * 4. 重新加载维度成员树的数据
                         * 5. 还原不一致数据
                         */
                        ModelPojo modelPojo = JsonUtils.readValue(getPageCache().get("customEventArgs"), ModelPojo.class);
                        // The first row of "customEventArgs" is treated as the focused template
                        // row. Its id is copied onto the new empty row so the front end keeps the
                        // same row identity.
                        RuleManageRowPojo focusRuleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
                        RuleManageRowPojo emptyRuleManageRowPojo = RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo, ruleBatchPageContextPojo.getDimensionNumberString());
                        emptyRuleManageRowPojo.setIdString(focusRuleManageRowPojo.getIdString());

                        // 3.
                        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(emptyRuleManageRowPojo));

                        // 2.
                        ruleBatchPlanPojo.setCreatedBoolean(false);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(null);
                        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
                        ruleBatchPlanPojo.setSelectRowIdStringList(null);

                        // 还原不一致数据
                        LambdaUtils.run(() -> {
                            // A previously chosen dataset is kept only if it is among the datasets
                            // that contain the new main dimension. An absent or zero id is left
                            // alone.
                            if (ObjUtils.nullOrZero(ruleBatchPlanPojo.getDatasetIdLong())) {
                                return;
                            }
                            EbDataset ebDataset = LambdaUtils.getTarget(ebDatasetList, (item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getIdLong())));
                            if (ebDataset != null) {
                                return;
                            }
                            // 数据集为空，清除选项。
                            ruleBatchPlanPojo.setDatasetIdLong(null);

                        });

                        // 1.
                        DbUtils.txHandle(() -> RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong()));
                        getModel().deleteEntryData("dimmembentity");

                        /**
                         * 4.
                         * 首先 维度的树节点一定会改变，重置树节点内容，之后根据重置后的树节点状态进行展开与选中。
                         * 执行内容和 还原成员树 一致 开始
                         */
                        initDimMemberTree(ruleBatchPlanPojo, emptyRuleManageRowPojo, getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());

                        // 执行内容和 还原成员树 一致 结束

                        ruleBatchPageContextPojo.setExecuterangeString(LeafFeature.LEAF.name());

                        // 5.
                        initBaseInfoByBelongDimension(getModel(), getView(), modelCacheHelper, ruleBatchPlanPojo, ruleBatchPageContextPojo);

                        // Both pojos are written back only after all the changes above. Any
                        // earlier exit leaves the cached state unchanged.
                        CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                        CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

                        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);

                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        // Sending an empty div replaces whatever the rule batch control was
                        // showing.
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
                        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));

                    });
                    break;
                case "leftdataset":

                    LambdaUtils.run(() -> {
                        // 业务模型数据集
                        RuleBatchPageContextPojo ruleBatchPageContextPojo =
                                CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                        // 取消更改
                        if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                            // 回滚页面
                            rollbackDeftDataset(getPageCache(), getModel(), ruleBatchPageContextPojo);
                            return;
                        }
                        // 执行更改
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                        // 模板规则行
                        String customEventArgsString = getPageCache().get("customEventArgs");
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgsString, ModelPojo.class);
                        RuleManageRowPojo templateRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);

                        String leftdatasetNumberString = ruleBatchPageContextPojo.getLeftdatasetNumberString();
                        // The dataset is looked up by model and number, and then its business
                        // model by id. Both lookups must find a record, because their fields are
                        // read directly.
                        EbDataset ebDataset = OrmBuilder.clazz(EbDataset.class)
                                .field("fid", "fbizmodelid")
                                .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                                .whereEqual("fnumber", leftdatasetNumberString)
                                .getTarget();
                        EbBusinessmodel ebBusinessmodel = OrmBuilder.clazz(EbBusinessmodel.class)
                                .field("fid", "fname")
                                .whereEqual("fid", ebDataset.getBizmodelidLong())
                                .getTarget();
                        getModel().setValue("bizmodel", ebBusinessmodel.getNameString());

                        // The focused template row takes the dataset's business model id and name.
                        // Further below, this same object is what drives the member tree.
                        templateRuleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(ebBusinessmodel.getIdLong()));
                        templateRuleManageRowPojo.setBusinessModelNameString(ebBusinessmodel.getNameString());

                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(templateRuleManageRowPojo);
                        ruleBatchPlanPojo.setDatasetIdLong(ebDataset.getIdLong());
                        ruleBatchPlanPojo.setBusinessModelIdLong(ebBusinessmodel.getIdLong());

                        /**
                         * 此处执行数据重置操作
                         * 1. 去除下方表格中，除和主维相关的维度数据以外的所有数据。
                         * 2. 清空pageCache中， 规则批量主计划的数据和selectRowIdStringList。
                         * 3. 清空 模板规则数据 将其替换成之前的空数据
                         * 4. 重新加载维度成员树的数据
                         * 5. 按业务模型重置主维度视图
                         */
                        RuleManageRowPojo focusRuleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
                        // The empty row keeps the focused row's id, as in the main dimension
                        // branch.
                        RuleManageRowPojo emptyRuleManageRowPojo = RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo, ruleBatchPageContextPojo.getDimensionNumberString());
                        emptyRuleManageRowPojo.setIdString(focusRuleManageRowPojo.getIdString());

                        // 3.
                        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(emptyRuleManageRowPojo));

                        // 2.
                        ruleBatchPlanPojo.setCreatedBoolean(false);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(null);
                        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
                        ruleBatchPlanPojo.setSelectRowIdStringList(null);

                        // 1.
                        DbUtils.txHandle(() -> RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong()));


                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        /**
                         * 5. 主维，并且还原 主维的结果
                         */
                        Long bizModelId = ruleBatchPlanPojo.getBusinessModelIdLong();
                        // The main dimension view comes from the views bound to the new business
                        // model. If there is none, the form's main dimension view and the rows'
                        // view fields stay as they were.
                        Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(bizModelId);
                        String mainDimNumber = getMainDimNumber();
                        Long viewId = viewsByBusModel.get(mainDimNumber);
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            getModel().setValue("maindimview", viewId);
                            String mainDimViewIdStr = IDUtils.toString(viewId);


                            // Index 0 is the empty row set just above, so the empty row and the
                            // template row end up with the same view id and number.
                            RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
                            ruleManageRowPojo.setMainDimViewIdString(mainDimViewIdStr);
                            String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, mainDimNumber, viewId);
                            ruleManageRowPojo.setMainDimViewNumberString(viewNumber);

                            templateRuleManageRowPojo.setMainDimViewIdString(mainDimViewIdStr);
                            templateRuleManageRowPojo.setMainDimViewNumberString(viewNumber);
                        }

                        /**
                         * 4.
                         * 首先 维度的树节点一定会改变，重置树节点内容，之后根据重置后的树节点状态进行展开与选中。
                         * 执行内容和 还原成员树 一致 开始
                         */
                        getModel().deleteEntryData("dimmembentity");

                        initDimMemberTree(ruleBatchPlanPojo, templateRuleManageRowPojo, getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());
                        // 执行内容和 还原成员树 一致 结束

                        ruleBatchPageContextPojo.setExecuterangeString(LeafFeature.LEAF.name());


                        initBaseInfoByBelongDimension(getModel(), getView(), modelCacheHelper, ruleBatchPlanPojo, ruleBatchPageContextPojo);

                        CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                        CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);

                        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);

                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
                        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                    });
                    break;

                case "changeMainDimensionView":
                    // Confirmation of a main dimension view change is handled in its own method.
                    handleMainDimChangeConfirm(event);
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#confirmCallBack", ex);
        }
    }

}
