/*
 * Drives the dialog that adds or edits a dimension of a model, whose id arrives as the form's
 * custom parameter "model". In add mode, pressing confirm fills the storage fields and sequence
 * numbers under a per-model distributed lock. After a successful save, the new dimension gets its
 * base view and view group, and is then wired in according to the model kind: for new-style
 * models, into the default business model, the default dataset and, if needed, the OLAP cube; for
 * models built by EB, into group control rules and existing control records. In edit mode, the
 * confirm click renames the dimension's "None" member and pushes the dimension to OLAP. That
 * edit-mode step runs only when the page cache holds "success", which only afterDoOperation writes
 * after a successful save.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBasePlugin;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 新增维度插件
 */
public class AddDimemsionPlugin extends MainSubAbstractBasePlugin implements ClickListener {
    /**
     * Key of the form custom parameter that carries the model id; getModelId reads it.
     */
    private static String MODEL = "model";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbar buttons are registered, but only bar_confirm is handled in beforeClick and
        // click.
        this.addClickListeners("bar_confirm", "bar_cancel");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record is bound to the model passed in by the caller and starts with status "C";
        // in other statuses nothing is preset.
        Long modelId = getModelId();
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            getModel().setValue("model",modelId);
            getModel().setValue("status", "C");
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        // Once stored data is loaded, the number and short number are locked, because the short
        // number also keys the "None" member and the view numbers built later.
        getView().setEnable(Boolean.FALSE, "number", "shortnumber");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        /*获取事件源ID*/
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_confirm".equals(key) ) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW.equals(status)) {
                Long modelId = getModelId();
                // The lock key includes the model id, so only additions within the same model wait
                // on each other while mapped field and sequence numbers are computed.
                DLock dLock = DLock.createReentrant("bgmd/dimension/create/" + modelId);
                dLock.fastMode();
                try {
                    // Waits up to 20000 ms; on timeout the exception below aborts the click, so no
                    // save proceeds with unassigned sequence values.
                    boolean lockSuccess = dLock.tryLock(20000L);
                    if (!lockSuccess) {
                        throw new KDBizException(ResManager.loadKDString("该体系有其他操作者正在新增维度，请稍后保存。", "AddDimemsionPlugin_3", "epm-eb-formplugin", new Object[0]));
                    }
                    //写入成员表达式和DB数据表的值
                    getModel().setValue("membermodel", "epm_userdefinedmembertree");
                    // New dimensions created here always use the user-defined member tree entity
                    // and its structure table; click later relies on this membermodel value.
                    getModel().setValue("membertable", "t_eb_structofdefined");
                    // 写入映射字段
                    String fieldmapped = DimensionServiceHelper.getMappedSeq(modelId);
                    // The mapped field sequence is computed per model, which is why it is read
                    // while the lock is held.
                    getModel().setValue("fieldmapped", fieldmapped);
                    // 写入顺序号
                    getModel().setValue("dseq", DimensionServiceHelper.getDimSeq(modelId));
                } finally {
                    // Released in finally so a failed lookup or a timeout exception never leaves
                    // the model's lock held.
                    dLock.unlock();
                }
            }


        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        /*新增并关闭*/
        if ("save".equals(key) && evt.getOperationResult().isSuccess()) {
            // Marks the save as done; click checks this flag before syncing names and OLAP in edit
            // mode.
            getPageCache().put("status", "success");
            getView().returnDataToParent("addNew");
            // The first successful primary key is the saved dimension's id, used by every sync
            // step below.
            Long id = (Long) evt.getOperationResult().getSuccessPkIds().get(0);
            boolean issys= (Boolean) getModel().getValue("issysdimension");
            // System dimensions skip all view, model and cube syncing; the dialog still closes.
            if(!issys) {
                // Creates or refreshes the base view and view group; for models built by EB this
                // call does nothing.
                addBaseDimView(id);
                Long modelId = getModelId();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                if (NewEbAppUtil.isNewEbModel(modelId)) {
                    //同步维度到业务模型和默认数据集
                    DynamicObject dataSet = addCustomDimWithBizModelAndDataset(modelId, id);
                    // With no default business model or dataset, the method returns here, so the
                    // cube step and the close call below are skipped.
                    if (dataSet == null) return;
                    DynamicObject model = dataSet.getDynamicObject("model");
                    //维度维护到魔方
                    if (ShrekOlapServiceHelper.needDMLOlap(model)) {
                        // Builds a cube-side dataset from the stored dataset's id and number, the
                        // view ids of its business model and the new dimension from the model
                        // cache.
                        Dataset dataset = new Dataset(dataSet.getLong("id"), dataSet.getString("number"));
                        dataset.addViewIds(BusinessModelServiceHelper.getViewIds(Long.valueOf(dataSet.getLong("businessmodel.id"))));
                        dataset.addDimension(modelCacheHelper.getDimension(id));
                        // Only the new dimension id is passed, so the cube gains just this
                        // dimension.
                        ShrekOlapServiceHelper.addCubeDimension(Model.of(model), dataset, Collections.singletonList(id),
                                modelCacheHelper, ShrekConfigServiceHelper.getBgMDConfig());
                    }
                } else if (modelCacheHelper.getModelobj().isModelByEB()) {
                    // Models built by EB are handled here instead: group control rules gain the
                    // dimension, then existing control records are backfilled.
                    addGroupControlRuleOboDimByEb(id, modelCacheHelper);
                    try {
                        // Errors from the backfill are only logged, so the dialog still closes
                        // after a successful save.
                        updateDefinedID(id, modelCacheHelper, modelId);
                    } catch (Throwable e) {
                        log.info("updateDefinedID-error:", e);
                    }
                }
            }
            getView().close();

        }

    }


    /**
     * Sets the dimension's id column in budget control records to the id of its "None" member
     * wherever that column is still 0, for the current model. For example, with a None member id
     * of 123, every matching record holding 0 becomes 123. It returns early when the dimension is
     * not in the cache, has no user-defined dimension, has no None member with a non-zero id, or
     * maps to no column.
     */
    private void updateDefinedID(Long id, IModelCacheHelper modelCacheHelper, Long modelId) {
        if (modelCacheHelper != null && id != null && modelCacheHelper.getDimension(id) != null) {
            Dimension dimension = modelCacheHelper.getDimension(id);
            if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                return;
            }
            // The None member is looked up by the dimension's none-number with a null first
            // argument.
            Member noneMember = dimension.getMember(null, dimension.getNoneNumber());
            if (noneMember == null || noneMember.getId() == null || noneMember.getId() == 0L) {
                return;
            }
            String userDefined = BgControlUtils.getUserDefinedIdField(dimension);
            if (StringUtils.isEmpty(userDefined)) return;
            // The column name comes from BgControlUtils and is joined into the SQL; only the
            // values are bound parameters. The entity cache for control records is cleared
            // afterwards so reads see the new ids.
            DB.execute(BgBaseConstant.epm, "update t_eb_bgcontrolrecord" +
                    " set " + userDefined + " = ?" +
                    " where fmodelid = ? and " + userDefined + " = 0", new Object[]{noneMember.getId(), modelId});
            //清除控制记录缓存
            CacheServiceHelper.clearEntityCache("eb_bgcontrolrecord");
        }
    }

    /**
     * 原预算编制的模型，增加特征维时，给共享组控制规则行维度上加自定义维
     */
    private void addGroupControlRuleOboDimByEb(Long id, IModelCacheHelper modelCacheHelper) {
        // Loads only shared-group control rules of this model, where group is greater than 0.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("group", ">", 0L);
        Collection<DynamicObject> groupControlRuleCollection = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", qFilter.toArray()).values();

        if (CollectionUtils.isNotEmpty(groupControlRuleCollection)) {

            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();

            // index counts the model's non-preset dimensions in the cache. For example, 7
            // dimensions of which 4 are preset give 3, which is stored as obodimindex on each new
            // row.
            int index = 0;

            for (Dimension dimension : dimensionList) {
                if (dimension.isPreset()) {
                    continue;
                }
                index++;
            }
            List<DynamicObject> groupControlRuleList = groupControlRuleCollection.stream().collect(Collectors.toList());

            // Each loaded rule gets one new row pointing at the new dimension, flagged as an obo
            // dimension without a member range.
            for (DynamicObject groupControlRule : groupControlRuleList) {
                DynamicObjectCollection groupDims = groupControlRule.getDynamicObjectCollection("groupdims");
                DynamicObject rowGroupDim = new DynamicObject(groupDims.getDynamicObjectType());
                rowGroupDim.set("groupdim", id);
                rowGroupDim.set("isobodim", true);
                rowGroupDim.set("obodimindex", index);
                rowGroupDim.set("ismemberrange", false);
                groupDims.add(rowGroupDim);
            }

            // All changed rules are saved in one call.
            SaveServiceHelper.save(groupControlRuleList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 同步自定义维度基准视图
     */
    private void addBaseDimView(Long dimId) {
        // Builds the base view for a dimension of a model not built by EB. It reuses an existing
        // view whose source is "1", or creates one. It creates the matching view group only if
        // none exists, then links the view to that group and repoints this dimension's existing
        // view members to the view. The view's name is refreshed on every call.
        DynamicObject model = (DynamicObject) getModel().getValue("model");

        long modelId = model.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Model modelObj = modelCacheHelper.getModelobj();
        boolean modelByEB = modelObj.isModelByEB();
        if (modelByEB) {
            return;
        }
        String shortnumber = (String) getModel().getValue("shortnumber");
        String dimName = String.valueOf(getModel().getValue("name"));
        //插入视图表
        Long viewGroupId = null;
        String id = getExistViewId(modelId, dimId);
        DynamicObject dynamicObject = null;
        if (StringUtils.isEmpty(id)) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
            long newid = GlobalIdUtil.genGlobalLongId();
            dynamicObject.set("id", newid);
            // For short number "CD" the view number is "CD001" and its long number is "!CD001";
            // the group below uses the same "CD001".
            String number = shortnumber + "001";
            dynamicObject.set("number", number);
            dynamicObject.set("model", model.getString("id"));
            dynamicObject.set("dimension", dimId);
            dynamicObject.set("level", 1);
            dynamicObject.set("dseq", 1);
            dynamicObject.set("longnumber", "!" + number);
            dynamicObject.set("isleaf", true);
            // Source "1" is what getExistViewId and getExistViewGroupId filter on, so views
            // created here are found on later calls.
            dynamicObject.set("source", "1");
            dynamicObject.set("parent", 0L);
            dynamicObject.set("usage", "0");
            dynamicObject.set("baseview", 0L);
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("description", "");
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_dimensionview");
        }

        String existViewGroupId = getExistViewGroupId(modelId, dimId);
        if (StringUtils.isEmpty(existViewGroupId) && !modelByEB) {
            viewGroupId = GlobalIdUtil.genGlobalLongId();
            List<DynamicObject> save = new ArrayList<>(16);
            //同时构建基准视图组
            DynamicObject viewGroupDyn = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview_group");
            viewGroupDyn.set("id", viewGroupId);
            viewGroupDyn.set("number", shortnumber + "001");
            viewGroupDyn.set("name", ResManager.loadResFormat("%1维度预置视图组", "AddDimemsionPlugin_4", "epm-eb-formplugin", new Object[]{dimName}));
            viewGroupDyn.set("type", "1");

            // The view id is already known (assigned above or loaded), so the group can name the
            // view as its default before the view itself is saved.
            viewGroupDyn.set("defaultview", dynamicObject.getLong("id"));
            viewGroupDyn.set("description", "");
            viewGroupDyn.set("model", model.getString("id"));
            viewGroupDyn.set("creater", UserUtils.getUserId());
            viewGroupDyn.set("createdate", TimeServiceHelper.now());

            viewGroupDyn.set("modifier", UserUtils.getUserId());
            viewGroupDyn.set("modifydate", TimeServiceHelper.now());

            viewGroupDyn.set("dimension", dimId);
            viewGroupDyn.set("source", "1");
            viewGroupDyn.set("parent", 0L);
            save.add(viewGroupDyn);
            // The group is saved first so the view saved at the end can reference it.
            SaveServiceHelper.save(save.toArray(new DynamicObject[0]));

            dynamicObject.set("viewgroup", viewGroupId);
            QFBuilder qfBuilder=new QFBuilder("model","=",modelId);
            qfBuilder.add("dimension","=",dimId);
            // Only the view field is loaded; every view member of this dimension in this model is
            // pointed at the base view.
            DynamicObject[] viewMembers = BusinessDataServiceHelper.load("eb_viewmember", "view", qfBuilder.toArray());
            if(viewMembers.length>0){
                for (DynamicObject viewMember:viewMembers){
                    viewMember.set("view",dynamicObject.getLong("id"));
                }
                SaveServiceHelper.save(viewMembers);
            }
        }
        // The name is set for both new and reused views, so a renamed dimension's base view
        // follows the new name.
        dynamicObject.set("name", ResManager.loadResFormat("%1维度基准视图", "AddDimemsionPlugin_0", "epm-eb-formplugin", new Object[]{dimName}));
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 判断当前维度是否存在视图
     */
    private String getExistViewId(long modelId, Long dimId) {
        // Returns the id of this dimension's view with source "1", or an empty string when none
        // exists, which tells addBaseDimView to create one.
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("dimension", "=", dimId);
        QFilter qFilter2 = new QFilter("source", "=", "1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[]{qFilter, qFilter1, qFilter2});
        if (dynamicObject == null) {
            return "";
        }
        return dynamicObject.getString("id");
    }

    /**
     * Same lookup as getExistViewId but for view groups; an empty string means a group must be
     * built.
     */
    private String getExistViewGroupId(long modelId, Long dimId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("dimension", "=", dimId);
        QFilter qFilter2 = new QFilter("source", "=", "1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview_group", "id", new QFilter[]{qFilter, qFilter1, qFilter2});
        if (dynamicObject == null) {
            return "";
        }
        return dynamicObject.getString("id");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("bar_confirm".equals(((Control) evt.getSource()).getKey())) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // Only edits are synced here; additions are handled in afterDoOperation.
            if (OperationStatus.EDIT.equals(status)) {// 编辑状态下同步名称修改
                String newname = String.valueOf(getModel().getValue("name"));
                String shortnumber = String.valueOf(getModel().getValue("shortnumber"));
                long modelId = getModelId();
                String membermodel = String.valueOf(getModel().getValue("membermodel"));
                String status2 = (String) getPageCache().get("status");
                // Runs only after afterDoOperation has recorded a successful save in the page
                // cache.
                if ("success".equals(status2)) {
                    // Only dimensions using the user-defined member tree have their None member
                    // renamed.
                    if("epm_userdefinedmembertree".equals(membermodel)){
                        updateXNoneName(modelId, membermodel, shortnumber, newname);
                    }
                    syncOlapData(modelId, Convert.toStr(getModel().getValue("number")));
                }
            }
        }
    }

    /**
     * Picks the datasets that hold the dimension and asks OLAP to update it, only when the model
     * needs OLAP DML and a number is given. New-style models use their default dataset. Models
     * built by EB use one dataset made from the model's own id and number. Other models use every
     * dataset found for the model and dimension number.
     */
    private void syncOlapData(Long modelId, String dimNumber) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        List<Dataset> datasets = null;

        if (StringUtils.isNotEmpty(dimNumber) && ShrekOlapServiceHelper.needDMLOlap(model)) {
            Model modelOfShrek = Model.of(model);
            if (NewEbAppUtil.isNewEbModel(modelId)) {
                DynamicObject datasetObj = DataSetServiceHelper.loadDefault(modelId);
                datasets = Collections.singletonList(Dataset.of(datasetObj));
            } else if (modelOfShrek.isModelByEB()) {
                datasets = Collections.singletonList(new Dataset(modelOfShrek.getId(), modelOfShrek.getNumber()));
            } else {
                datasets = DatasetServiceHelper.getAllDatasets(modelId, dimNumber);
            }

            // With no dataset found, nothing is sent to OLAP.
            if (!datasets.isEmpty()) {
                //获取魔方配置
                ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
                ShrekOlapServiceHelper.updateDimension(modelOfShrek, datasets, dimNumber, null, config);
            }
        }
    }

    /**
     * Renames the member numbered short number plus "None" (e.g. "CDNone" for "CD") to the
     * localized "不区分" + new name, then writes the same name into every view member of this model
     * whose memberid is that member.
     */
    private void updateXNoneName(long modelId, String entityNum, String dimShortNum, String newName) {

        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", dimShortNum + "None");
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(entityNum, "*", new QFilter[]{qFilter});
        newName = ResManager.loadResFormat("不区分%1", "AddDimemsionPlugin_1", "epm-eb-formplugin", new Object[]{newName});
        dot.set("name", newName);
        SaveServiceHelper.save(new DynamicObject[]{dot});

        // 更新视图成员名称
        QFilter qFilter1 = new QFilter("model", "=", modelId);
        qFilter1.and("memberid", "=", dot.getPkValue());
        DynamicObject[] viewmembers = BusinessDataServiceHelper.load("eb_viewmember",
                "name", new QFilter[]{qFilter1});
        for (DynamicObject viewmember : viewmembers) {
            viewmember.set("name", newName);
        }
        SaveServiceHelper.save(viewmembers);
    }

    /**
     * 新增自定义维度时，同时增加维度到业务模型、数据集视图中
     */
    private DynamicObject addCustomDimWithBizModelAndDataset(Long modelId, Long dimensionId) {
        // requiresNew gives these writes their own transaction, so they commit or roll back apart
        // from the surrounding save.
        try (TXHandle tx = TX.requiresNew("addCustomDim")) {
            try {
                DynamicObject bizModel = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId, "viewentry,viewentry.viewgroup,viewentry.dimension",null);
                // A null return tells afterDoOperation to stop before the cube step and the close
                // call.
                if (bizModel == null) return null;
                long viewGroupId = 0L;
                QFBuilder qfBuilder=new QFBuilder("model","=",modelId);
                qfBuilder.add("dimension","=",dimensionId);
                // viewGroupId stays 0 when the dimension has no view group; that 0 is then used
                // both in the lookup and in a new entry row.
                DynamicObject dimensionViewGroup = BusinessDataServiceHelper.loadSingle("eb_dimensionview_group", "id", qfBuilder.toArray());
                if(dimensionViewGroup!=null){
                    viewGroupId= dimensionViewGroup.getLong("id");
                }

                long bizModelId = bizModel.getLong("id");
                long entryId = GlobalIdUtil.genGlobalLongId();
                boolean isExist = false;

                // A view entry counts as existing only if business model, dimension and view group
                // all match.
                String querySql = "select fid from t_eb_viewentry where fid = ? and fdimensionid = ? and fviewgroupid = ?";
                try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, querySql, new Object[]{bizModelId, dimensionId, viewGroupId})) {
                    if (ds != null) {
                        if (ds.hasNext()) {
                            isExist = true;
                        }
                    }
                }
                //如果业务模型中不存在该维度和视图组，则新增一行到业务模型视图分录中
                if (!isExist) {
                    DynamicObjectCollection viewEntry = bizModel.getDynamicObjectCollection("viewentry");
                    DynamicObject row = new DynamicObject(viewEntry.getDynamicObjectType());
                    row.set("dimension", dimensionId);
                    row.set("viewgroup", viewGroupId);
                    viewEntry.add(row);
                    // The business model is saved only when a new entry row was added.
                    SaveServiceHelper.save(new DynamicObject[]{bizModel});
                }


                DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", modelId, "model,businessmodel",null);
                if (datasetObj == null) return null;
                long datasetId = datasetObj.getLong("id");
                boolean isDatasetDimExist = false;
                // Checks whether the default dataset already lists this dimension, so it is
                // inserted at most once by this path.
                String datasetDimQuerySql = "select fid from t_eb_datasetdim where fid = ? and fdatasetdim = ?";
                try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, datasetDimQuerySql, new Object[]{datasetId, dimensionId})) {
                    if (ds != null) {
                        if (ds.hasNext()) {
                            isDatasetDimExist = true;
                        }
                    }
                }
                //如果数据集中不存在该维度，则插入一笔数据集维度
                if (!isDatasetDimExist) {
                    String datasetFields = "fid,fentryid,fseq,fdatasetdim";
                    String datasetInsertSql = "insert into t_eb_datasetdim(" + datasetFields + ") values(?,?,?,?)";
                    // The row is written by direct SQL with a freshly generated entry id and
                    // sequence 0.
                    DB.execute(BgBaseConstant.epm, datasetInsertSql, new Object[]{datasetId, entryId, 0L, dimensionId});
                }
                // The business model is checked only after both the entry and the dataset
                // dimension exist.
                CubeUtils.get().checkBusModel(modelId, bizModelId);
                return datasetObj;
            } catch (Exception ex) {
                // Any failure rolls back this transaction and is rethrown as a business exception
                // carrying only the original message.
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Override
    public Long getModelId() {
        // Reads the id from the custom parameter under MODEL and converts it to a Long through
        // IDUtils.
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParams().get(MODEL));
    }


}
