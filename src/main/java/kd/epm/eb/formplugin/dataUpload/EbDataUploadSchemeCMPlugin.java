/*
 * Maintains a scheme that maps the dimensions of a source model and business model onto those of a
 * target model and business model, one pair per row of the "dimmapentity" entry. When a business
 * model is chosen, the plugin clears that side's columns and loads its seven preset dimensions and
 * its dataset dimensions into rows, matching rows on the other side by dimension number. It caches
 * both dimension sets in the page cache as Base64 strings under keys built from the side prefix
 * "src" or "tar". The F7 handlers read those caches and the current rows to narrow each lookup.
 * Saving validates rows against the caches, then fills audit fields and, for a new record, the
 * name and number. Most sibling keys are built from the first three characters of a field key, so
 * the src/tar naming must stay consistent.
 */
package kd.epm.eb.formplugin.dataUpload;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select can narrow or cancel the lookups for
 * dimensions, members, mappings, models and business models. Every state it keeps between events
 * lives in the page cache or the data model.
 */
public class EbDataUploadSchemeCMPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    /**
     * The first three characters of these keys ("src" or "tar") select a side, and methods append
     * suffixes such as "biz", "dim", "member" or "membertype" to them to reach that side's fields.
     */
    private static final String SRC_MODEL = "srcmodel";
    private static final String TAR_MODEL = "tarmodel";
    private static final String SRC_BIZ = "srcbiz";
    private static final String TAR_BIZ = "tarbiz";
    /**
     * Entry key used by every entry read, write, row lock and grid lookup in this plugin.
     */
    private static final String DIM_MAPENTRY = "dimmapentity";
    //标准业务模型默认的7个维度。
    private static final List<String> commonDimNums = Arrays.asList("Entity", "Account", "Metric", "DataType",
            "ChangeType", "AuditTrail", "Currency");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes every lookup on these fields to beforeF7Select, where the key decides which
        // filter or cancel rule applies.
        this.addF7SelectListener(this, "srcdim", "tardim", "membermap", "srcmember", "tarmember", "srcmodel", "tarmodel", "srcbiz", "tarbiz");
        // closedCallBack handles results whose action id starts with one of these keys followed by
        // a row index.
        this.addClickListeners("srcmembername", "tarmembername");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<QFilter> modelFilter = ModelUtil.getModelFilter(getView());
        BasedataEdit control = (BasedataEdit) this.getControl("srcmodel");
        // srcmodel receives a new ArrayList holding the same filters, so the two controls are not
        // handed one shared list object.
        control.setQFilters(new ArrayList<>(modelFilter));
        control = (BasedataEdit) this.getControl("tarmodel");
        control.setQFilters(modelFilter);
        // A caller may pass the source model in the show parameter; it is written by its string
        // form and then locked.
        Object paramModel = this.getView().getFormShowParameter().getCustomParam("srcmodel");
        if (paramModel != null) { // 如果传入了源模型，则带出且不能修改。
            this.getModel().setValue("srcmodel", paramModel.toString());
            this.getView().setEnable(Boolean.FALSE, "srcmodel");
        }
        this.getView().setVisible(Boolean.FALSE, "number", "name");  //新建时隐藏编码和名称
        // Keeps the values written above from counting as user edits on a brand-new form.
        getModel().setDataChanged(Boolean.FALSE); //新建时不标记为数据已修改
    }

    @Override
    public void afterLoadData(EventObject e) {
        // A loaded scheme keeps its models and business models fixed, so its rows are never
        // realigned to other dimension sets.
        this.getView().setEnable(Boolean.FALSE, "srcmodel", SRC_BIZ, "tarmodel", TAR_BIZ);
        setPresetDimNotEnable(getView());//预置维度行不允许修改
        lockForm();//已有数据上传日志时锁定分录
        // queryAllDims does not run on load, so the four page caches must be rebuilt from the
        // rows; without them the dimension lookup prompts for a model and saving fails the
        // completeness check.
        loadDimCacheWhenEdit(); //缓存分录中的维度信息
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change in the set is read; its row index matters only for the entry flags
        // handled below.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        switch (key){
            case SRC_MODEL:
            case TAR_MODEL:
                // Changing a model clears the same side's business model, for example "tarmodel"
                // clears "tarbiz", because a business model is filtered by its model.
                getModel().setValue(key.substring(0, 3) + "biz", null);
                break;
            case SRC_BIZ:
            case TAR_BIZ:
                String prefix = key.substring(0, 3);
                // Order matters: clearing first leaves either an empty entry or rows holding only
                // the other side, which is exactly what loadDimensionMapping expects.
                clearEntryData(prefix); //清理数据
                loadDimensionMapping(prefix); //加载维度映射
                break;
            case "srcdim":
            case "tardim":
                // Sets that side's member type for the row and enables or disables its transfer
                // flag according to the chosen dimension.
                setIcEntityType(e, key.substring(0, 3));
                break;
            case "istransfermember": //两个互斥, 不允许同时为true
                // Turning on the transfer flag turns off "maponly" on the same row, and the next
                // case does the reverse.
                changeMutexValue(rowIndex, newValue, "maponly");
                break;
            case "maponly": //两个互斥, 不允许同时为true
                changeMutexValue(rowIndex, newValue, "istransfermember");
                break;
            default:
                break;
        }
    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Filters added to this list narrow the records the lookup will show.
        List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        if ("srcdim".equals(key) || "tardim".equals(key)) { //只能选择自定义维度，排除分录中已选的维度。
            // The cache is present only after a business model was loaded for this side or after
            // an existing scheme was loaded.
            String cache = getPageCache().get(key.substring(0,3) + "DefineDimsCache");
            if (cache == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择对应的体系和业务模型。", "EbDataUploadSchemeCMPlugin_0", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            Map<String,Long> map = (Map<String,Long>) SerializationUtils.deSerializeFromBase64(cache);
            // Removing the ids already used in this column through the values view deletes those
            // entries from the map, so the lookup offers only custom dimensions not yet mapped;
            // preset dimensions are never offered here.
            map.values().removeAll(getExistDimIds(key));
            qFilters.add(new QFilter("id", "in", map.values().toArray()));
        } else if ("tarmember".equals(key) || "srcmember".equals(key)) { //按分录行的维度打开成员选择
            // Member lookups are opened by openMember with the dimension of the focused row.
            openMember(evt, key.substring(0,3));
        } else if ("membermap".equals(key)) {
            qFilters.addAll(setDimMapingQfilter());
        } else if (SRC_MODEL.equals(key) || TAR_MODEL.equals(key)) {
            // Each model lookup excludes the model chosen on the other side, so source and target
            // can never be the same model.
            String otherModelKey = key.startsWith("src") ? TAR_MODEL : SRC_MODEL;
            Object model = getModel().getValue(otherModelKey);
            if (model != null) { //源模型和目标模型不能一样
                qFilters.add(new QFilter("id", "!=", ((DynamicObject) model).get("id")));
            }
        } else if (SRC_BIZ.equals(key) || TAR_BIZ.equals(key)) {
            // A business model must belong to the model chosen on its own side.
            String modelKey = key.startsWith("src") ? SRC_MODEL : TAR_MODEL;
            Object model = getModel().getValue(modelKey);
            if (model == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择对应的体系。", "EbDataUploadSchemeCMPlugin_1", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            qFilters.add(new QFilter("model", "=", ((DynamicObject) model).get("id")));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DynamicObject srcModel = (DynamicObject) getModel().getValue(SRC_MODEL);
        DynamicObject tarModel = (DynamicObject) getModel().getValue(TAR_MODEL);
        // Either model being held by admin mode cancels every operation, not only save.
        if (srcModel != null && AdminModelUtil.checkAdminModeNeedResult(srcModel.getLong("id"), this.getView())) {
            args.setCancel(Boolean.TRUE);
            return;
        }
        if (tarModel != null && AdminModelUtil.checkAdminModeNeedResult(tarModel.getLong("id"), this.getView())) {
            args.setCancel(Boolean.TRUE);
            return;
        }
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(operateKey)) {
            // saveValidator returns true on failure, so its result goes straight into setCancel.
            boolean validator = saveValidator();
            args.setCancel(validator);
            if (!validator) {
                // Audit fields, and for new records the name and number, are filled only when
                // validation passed and before the save itself runs.
                setOtherProperties();
            }
        } else if ("deleteentry".equals(operateKey)) { //不允许删除预置的分录行。
            EntryGrid control = (EntryGrid) getControl(DIM_MAPENTRY);
            // The preset dimensions are loaded first, so the first commonDimNums.size() rows
            // (seven) are treated as preset rows.
            int focusRow = control.getEntryState().getFocusRow();
            Object srcBiz = getModel().getValue(SRC_BIZ);
            Object tarBiz = getModel().getValue(TAR_BIZ);
            if (focusRow < commonDimNums.size() && (srcBiz != null || tarBiz != null)) { //只要源业务模型和目标业务模型中有一个不是空，就不允许删除预置行。
                this.getView().showTipNotification(ResManager.loadKDString("预置成员不允许删除。", "EbDataUploadSchemeCMPlugin_2", "epm-eb-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            // Every step below runs only when the save passed its validation.
            boolean isSuccess = args.getOperationResult().getValidateResult().isSuccess();
            if (isSuccess) {
                IFormView formView = this.getView();
                // Saving re-renders the entry, so the preset and intercompany rows must be
                // disabled again.
                setPresetDimNotEnable(formView); //刷新界面
                this.getView().updateView(DIM_MAPENTRY);
                this.getView().setEnable(Boolean.FALSE, SRC_MODEL, SRC_BIZ, TAR_MODEL, TAR_BIZ);
                this.getView().setVisible(Boolean.TRUE, "number", "name");
                // A freshly saved scheme may already be referenced by upload logs, so the lock
                // check runs here too.
                lockForm();
                getModel().setDataChanged(Boolean.FALSE); //保存成功后清除修改标记
                getView().setStatus(OperationStatus.EDIT); //操作过,就从新增转为修改
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (actionId.startsWith("srcmembername") || actionId.startsWith("tarmembername")) {
            // Both prefixes are 13 characters long, so one substring length serves either side;
            // "srcmembername12" yields "12".
            String row = actionId.substring("srcmembername".length());
            // isInteger accepts an optional plus sign followed by digits; any other suffix makes
            // the callback ignore the result.
            if (!isInteger(row)) {
                return;
            }
            Object returnData = evt.getReturnData();
            if (returnData == null || ((ListSelectedRowCollection) returnData).size() == 0) {
                return;
            }
            // Only the first selected row is used, matching a single-select member lookup.
            ListSelectedRow list = ((ListSelectedRowCollection) returnData).get(0);
            String sign = actionId.substring(0, 3);
            int i = Integer.parseInt(row);
            // The prefix of the action id chooses which side's name and number columns receive the
            // selection on row i.
            getModel().setValue(sign + "membername", list.getName(), i);
            getModel().setValue(sign + "membernumber", list.getNumber(), i);
            getView().updateView(sign + "membername", i);
        }
    }

    /**
     * 体系和业务模型都已选择时加载所有维度，否则清空维度缓存。
     */
    private void loadDimensionMapping(String sign) {
        // Any prefix other than "src" or "tar" is ignored, since every key below is built from it.
        if (!"src".equals(sign) && !"tar".equals(sign)) {
            return;
        }
        IDataModel dataModel = this.getModel();
        Object value = dataModel.getValue(sign + "model");
        Object value1 = dataModel.getValue(sign + "biz");
        if (value == null || value1 == null) {
            // Clearing both caches makes the dimension F7 prompt for a model first. It also makes
            // wholeDimsValidator fail, because it checks these caches.
            this.getPageCache().put(sign + "CommonDimsCache", null);
            this.getPageCache().put(sign + "DefineDimsCache", null);
            return;
        }
        long modelId = ((DynamicObject) value).getLong("id");
        long busModelId = ((DynamicObject) value1).getLong("id");
        // Also refreshes this side's two page caches, which the lookups and save validation depend
        // on.
        Map<String, Long> allDims = queryAllDims(modelId, busModelId, sign);
        String currentDimKey = sign + "dim";
        String currentDimType = sign + "membertype";
        String other = "src".equals(sign) ? "tar" : "src";
        String otherDimKey = other + "dim";
        // Taken before beginInit; it is the index where new rows start in both branches below.
        int rowCount = dataModel.getEntryRowCount(DIM_MAPENTRY);
        dataModel.beginInit();
        /*
          分录为空时直接按维度新建行；
          否则按另一侧的维度编码对齐，剩余维度追加新行。
         */
        if (rowCount == 0) {
            if (!allDims.isEmpty()) {
                // New rows are created in one batch; rowCount starts at 0 and doubles as the row
                // index, so with 7 preset and 2 custom dimensions rows 0 to 6 hold the presets and
                // rows 7 and 8 the custom ones.
                dataModel.batchCreateNewEntryRow(DIM_MAPENTRY, allDims.size());
            }
            for (Map.Entry<String, Long> entry : allDims.entrySet()) {
                dataModel.setValue(currentDimKey, entry.getValue(), rowCount);
                // Member type is set directly here for InternalCompany rows, because the bulk
                // writes do not go through setIcEntityType.
                setIcEntityTypeWhenLoad(dataModel, currentDimType, entry.getKey(), rowCount);
                rowCount++;
            }
        } else {
            // Rows are matched by the other side's dimension number, for example a row whose other
            // side is "Currency" receives this side's "Currency" id.
            for (int i = 0; i < rowCount; i++) {
                Object otherDim = dataModel.getValue(otherDimKey, i);
                if (otherDim != null) {
                    String otherDimNum = ((DynamicObject) otherDim).getString("number");
                    // Removing the matched number keeps it from being appended again below; rows
                    // with no match keep this side empty.
                    Long dimId = allDims.remove(otherDimNum);
                    if (dimId != null) {
                        dataModel.setValue(currentDimKey, dimId, i);
                        setIcEntityTypeWhenLoad(dataModel, currentDimType, otherDimNum, i);
                    }
                }
            }
            if (allDims.size() > 0) {
                // Unmatched dimensions are appended after the existing rows, starting at the old
                // row count, in map order.
                dataModel.batchCreateNewEntryRow(DIM_MAPENTRY, allDims.size());
                int i = rowCount;
                for (Map.Entry<String, Long> entry : allDims.entrySet()) {
                    dataModel.setValue(currentDimKey, entry.getValue(), i);
                    setIcEntityTypeWhenLoad(dataModel, currentDimType, entry.getKey(), i);
                    i++;
                }
            }
        }
        dataModel.endInit();
        dataModel.updateCache();
        IFormView formView = this.getView();
        // New or rewritten rows need the preset and intercompany disabling applied again.
        setPresetDimNotEnable(formView);
        formView.updateView(DIM_MAPENTRY);
    }

    /**
     * 业务模型变更时清理分录数据：另一侧未选业务模型则删除全部分录，否则只清空本侧的维度、成员和映射设置。
     */
    private void clearEntryData(String sign){
        String other = "src".equals(sign)?"tar":"src";
        IDataModel dataModel = this.getModel();
        Object otherValue = dataModel.getValue(other + "biz");
        // With no business model on the other side no row holds anything worth keeping, so all
        // rows are deleted.
        if (otherValue == null) {
            dataModel.deleteEntryData(DIM_MAPENTRY);
        } else {
            String currentDimKey = sign + "dim";
            String memberKey =  sign + "member";
            int rowCount = dataModel.getEntryRowCount(DIM_MAPENTRY);
            dataModel.beginInit();
            for (int i = 0; i < rowCount; i++) {
                // The mapping fields are reset along with this side's dimension and member,
                // because a mapping and its flags only make sense for a pair of dimensions.
                dataModel.setValue(currentDimKey, null, i);
                dataModel.setValue(memberKey, null, i);
                dataModel.setValue("maponly", "0", i);
                dataModel.setValue("membermap", null, i);
                dataModel.setValue("istransfermember", "0", i);
            }
            dataModel.endInit();
        }
        // Runs after either branch so the view reads the changed entry.
        dataModel.updateCache();
        this.getView().updateView(DIM_MAPENTRY);
    }


    private Map<String, Long> queryAllDims(long modelId, long busModelId, String sign) {
        Map<String, Long> commonDims = queryCommonDims(modelId, busModelId);
        Map<String, Long> defineDims = queryDataSetDims(modelId, busModelId);
        //把预置成员和其他维度，缓存起来，保存的时候验证，变更的时候检测。
        this.getPageCache().put(sign + "CommonDimsCache", SerializationUtils.serializeToBase64(commonDims));
        this.getPageCache().put(sign + "DefineDimsCache", SerializationUtils.serializeToBase64(defineDims));
        // The returned map lists the preset dimensions first and the custom ones after, which
        // fixes the row order in loadDimensionMapping.
        commonDims.putAll(defineDims);
        return commonDims;
    }

    /**
     * 从模型缓存中获取业务模型下的预置维度。
     */
    private Map<String, Long> queryCommonDims(long modelId,  long busModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> busModelDims = modelCache.getDimensionListByBusModel(busModelId);
        // LinkedHashMap keeps the business model's own dimension order; a business model lacking
        // some preset dimensions yields fewer than seven entries.
        Map<String, Long> commonDims = new LinkedHashMap<>(12);
        for (Dimension busModelDim : busModelDims) {
            String dimNumber = busModelDim.getNumber();
            if (commonDimNums.contains(dimNumber)) {
                commonDims.put(dimNumber, busModelDim.getId());
            }
            // Stops scanning as soon as all seven preset numbers are found.
            if (commonDims.size() == commonDimNums.size()) {
                break;
            }
        }
        return commonDims;
    }

    /***
     * 根据模型和业务模型，获取所有的数据集。
     * 然后根据数据集的维度。获取所有的非标准维度和IC维度。
     */
    private Map<String, Long> queryDataSetDims(long modelId, long busModelId) {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("businessmodel", "=", busModelId));
        // Loads every dataset of this model and business model with only their dimension entry.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_dataset", "entryentity.datasetdim", qFilters.toArray(new QFilter[0]));
        Map<String, Long> deefineDims = new LinkedHashMap<>(16);
        // An empty map is still returned and cached, so the caches exist even when no custom
        // dimension is found.
        if (load == null || load.length <= 0) { //没有查到非标准维度和IC实体，那么也需要缓存起来。
            return deefineDims;
        }
        for (DynamicObject ob : load) {
            List<DynamicObject> objects = ob.getDynamicObjectCollection("entryentity").stream()
                    .filter(o -> !o.getBoolean("datasetdim.issysdimension")|| "InternalCompany".equals(o.getString("datasetdim.number"))).collect(Collectors.toList());
            for (DynamicObject object : objects) {
                String number = object.getString("datasetdim.number");
                // The first dataset listing a number wins, so a dimension shared by two datasets
                // yields one entry and one row.
                if (!deefineDims.containsKey(number)) { //保证数据维度不重复
                    deefineDims.put(number, object.getLong("datasetdim.id"));
                }
            }
        }
        return deefineDims;
    }



    //打开分录行维度对应的成员选择
    private void openMember(BeforeF7SelectEvent evt, String sign) {
        EntryGrid control = (EntryGrid) this.getControl(DIM_MAPENTRY);
        int focusRow = control.getEntryState().getFocusRow();
        if (focusRow < 0) {
            evt.setCancel(Boolean.TRUE);
        }
        // The side's dimension on the focused row must be chosen before its members can be listed.
        DynamicObject dim = (DynamicObject) this.getModel().getValue(sign + "dim");
        if (dim == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "EbDataUploadSchemeCMPlugin_3", "epm-eb-formplugin", new Object[0]));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        // The business model narrows the member list to that business model.
        long busModelId = ((DynamicObject) this.getModel().getValue(sign + "biz")).getLong("id");
        DynamicObject model = null;
        if ("tar".equals(sign)) {
            model = (DynamicObject) this.getModel().getValue(TAR_MODEL);
        } else {
            model = (DynamicObject) this.getModel().getValue(SRC_MODEL);
        }
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择目标体系。", "EbDataUploadSchemeCMPlugin_7", "epm-eb-formplugin", new Object[0]));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        // Opens a single-select member lookup for this side's model and dimension, returning
        // ListSelectedRow results.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(model.getLong("id"), NewF7Utils.getDimension(dim.getLong("id")), ListSelectedRow.class.getName());
        f7Param.setBusModelId(busModelId);
        f7Param.setEnableView(true);
        if ("tar".equals(sign)) { //目标成员选择的是叶子节点
            // Target members are restricted to leaf nodes; source members may be any node.
            f7Param.setOnlySelLeaf(true);
        }
        NewF7Utils.openF7(evt, f7Param);
    }


    //保存前校验，true 表示校验不通过
    private boolean saveValidator() {
        // Empty rows are removed first so they do not count in either check; this also resets
        // flags on one-sided rows.
        deleteNullRows();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(DIM_MAPENTRY);
        // The required-field check runs only when both sides already hold every cached dimension.
        return wholeDimsValidator(entryEntity) || mustInputValidator(entryEntity);
    }

    /***
     * 校验源和目标两侧的维度，必须是完整的。即都包含缓存中的所有维度。
     * @return true校验不通过，false ，验证通过。
     */
    private boolean wholeDimsValidator(DynamicObjectCollection entryEntity) {
        // Every one of the four caches must exist, which means both business models were loaded or
        // the scheme was loaded from storage.
        if (getPageCache().get("srcCommonDimsCache") == null || getPageCache().get("srcDefineDimsCache") == null
                || getPageCache().get("tarCommonDimsCache") == null || getPageCache().get("tarDefineDimsCache") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的体系和业务模型。", "EbDataUploadSchemeCMPlugin_0", "epm-eb-formplugin", new Object[0]));
            return Boolean.TRUE;
        }
        Map<String, Long> srcAllDims = (Map) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("srcCommonDimsCache"));
        // Rebuilds each side's full dimension set as preset plus custom numbers.
        srcAllDims.putAll((Map<String, Long>) SerializationUtils.deSerializeFromBase64(getPageCache().get("srcDefineDimsCache")));
        Map<String, Long> tarAllDims = (Map) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tarCommonDimsCache"));
        tarAllDims.putAll((Map<String, Long>) SerializationUtils.deSerializeFromBase64(getPageCache().get("tarDefineDimsCache")));
        for (DynamicObject object : entryEntity) {
            DynamicObject srcDim = object.getDynamicObject("srcdim");
            DynamicObject tarDim = object.getDynamicObject("tardim");
            // Each dimension found in a row is crossed off by number.
            if (srcDim != null) {
                srcAllDims.remove(srcDim.getString("number"));
            }
            if (tarDim != null) {
                tarAllDims.remove(tarDim.getString("number"));
            }
        }
        // Passes only when both sides are complete; for example a source cache of the seven
        // presets plus "X", with no row holding "X" as source dimension, leaves {"X"} and fails.
        if (srcAllDims.size() <= 0 && tarAllDims.size() <= 0) {
            return Boolean.FALSE;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请保持源维度或目标维度的完整性。", "EbDataUploadSchemeCMPlugin_4", "epm-eb-formplugin", new Object[0]));
        return Boolean.TRUE;
    }

    /**
     * 分录必填校验：选中仅使用维度成员映射的行必须录入维度成员映射；只有一侧维度的行，该侧成员必填。
     *
     * @param entryEntity 分录
     * @return true 必填项未填 false 必填项全部填充
     */
    private boolean mustInputValidator(DynamicObjectCollection entryEntity) {
        EntryGrid entryGrid = (EntryGrid)getControl(DIM_MAPENTRY);
        // Clears earlier highlighting on both member columns before marking the current gaps.
        entryGrid.setColumnProperty("srcmember", "bc", "");
        entryGrid.setColumnProperty("tarmember", "bc", "");
        List<CellStyle> styles = new ArrayList<>(10);
        for (DynamicObject object : entryEntity) {  //循环验证是否填写完整
            boolean maponly = object.getBoolean("maponly");
            // Stops at the first row that has "maponly" set but no mapping, with its own message.
            if (maponly && object.getDynamicObject("membermap") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("分录中选中‘仅使用维度成员映射’字段的分录行，必须录入‘维度成员映射’字段。", "EbDataUploadSchemeCMPlugin_5", "epm-eb-formplugin", new Object[0]));
                return Boolean.TRUE;
            }
            DynamicObject srcDim = object.getDynamicObject("srcdim");
            DynamicObject tarDim = object.getDynamicObject("tardim");
            // Rows mapping a dimension on both sides need no member; a member is required only
            // where one side stands alone.
            if (srcDim != null && tarDim != null) {
                continue;
            }
            // seq is 1-based, the grid row index 0-based.
            int row = object.getInt("seq") - 1;
            DynamicObject srcmember = object.getDynamicObject("srcmember");
            if (srcDim != null && srcmember == null) {
                styles.add(getCellStyle(row, "srcmember") );
            }
            DynamicObject tarmember = object.getDynamicObject("tarmember");
            if (tarDim != null && tarmember == null) {
                styles.add(getCellStyle(row, "tarmember") );
            }
        }

        if (styles.size() > 0) {
            entryGrid.setCellStyle(styles); //整个分录重渲染,要注意。
            IFormView formView = this.getView();
            setPresetDimNotEnable(formView); //把预置成员的行又变成不能编辑。
            formView.updateView(DIM_MAPENTRY);
            formView.showTipNotification(ResManager.loadKDString("变色单元格为必填项","EbDataUploadSchemeCMPlugin_6", "epm-eb-formplugin", new Object[0]));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 自定义input,对input进行正则校验。
     *
     * @param str input
     * @return true 是数字 false 非数字
     */
    public boolean isInteger(String str) {
        // Zero or more digits after an optional plus sign, so "+12" and "12" match while "1a" does
        // not.
        Pattern pattern = Pattern.compile("^[+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    /***
     * 删除源维度和目标维度都为空的分录行，并重置其他行的映射设置。
     */
    public void deleteNullRows() {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(DIM_MAPENTRY);
        List<Integer> delRows = new ArrayList<>(10);
        for (DynamicObject object : entryEntity) {
            Object srcdim = object.get("srcdim");
            Object tardim = object.get("tardim");
            // Row indexes are taken from seq before any deletion, so they match the layout the
            // loop reads.
            int row = object.getInt("seq") - 1;
            if (srcdim == null && tardim == null) {
                delRows.add(row);
                continue;
            }
            if (srcdim != null && tardim != null) {
                // A row with both dimensions keeps its member transfer flag only while neither
                // side names a member.
                if (object.get("tarmember") != null || object.get("srcmember") != null ) {
                    dataModel.setValue("istransfermember", "0", row);
                }
                continue;
            }
            // Rows with a dimension on only one side lose all mapping settings.
            dataModel.setValue("maponly", "0", row);
            dataModel.setValue("membermap", null, row);
            dataModel.setValue("istransfermember", "0", row);
        }
        // Deleting after the loop keeps the collected indexes valid; deleting inside it would
        // shift later rows.
        dataModel.deleteEntryRows(DIM_MAPENTRY, delRows.stream().mapToInt(r -> r).toArray());
        dataModel.updateCache();
    }

    private CellStyle getCellStyle(int row, String filedKey) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(row);           // 行
        cellStyle.setFieldKey(filedKey);  // 字段key
        // The same background colour marks every missing member cell.
        cellStyle.setBackColor("#ffaaaa");
        return cellStyle;
    }


    private void setPresetDimNotEnable(IFormView view) {
        // The first seven rows are treated as preset rows by position, whatever dimensions they
        // hold.
        for (int i = 0; i < commonDimNums.size(); i++) {
            view.setEnable(Boolean.FALSE, i, "srcdim", "srcmember", "tardim", "tarmember", "istransfermember");
        }
        // Rows after the preset block get their transfer flag disabled when either side is
        // InternalCompany.
        setIcEntityNotTransfer(view);//单独处理一下没有预置的部分。
    }

    /***
     * 获取分录中该列已选的维度ID。
     */
    private List<Long> getExistDimIds(String key) {
        // Reads one column only, so source and target dimension lookups exclude dimensions
        // independently.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DIM_MAPENTRY);
        List<Long> ids = new ArrayList<>(entryEntity.size());
        for (DynamicObject object : entryEntity) {
            DynamicObject dynamicObject = object.getDynamicObject(key);
            if (dynamicObject != null ) {
                ids.add(dynamicObject.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 按分录当前行两侧的维度和视图过滤维度成员映射。
     */
    private List<QFilter> setDimMapingQfilter() {
        // Every early exit below adds this filter next to the status filter.
        QFilter qfNull = new QFilter("id", "=", 0);
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("status", "=", "1"));
        EntryGrid control = (EntryGrid) this.getControl(DIM_MAPENTRY);
        int focusRow = control.getEntryState().getFocusRow();
        if (focusRow < 0) {
            qFilters.add(qfNull);
            return qFilters;
        }
        Object srcModel = this.getModel().getValue(SRC_MODEL);
        Object tarModel = this.getModel().getValue(TAR_MODEL);
        Object srcBiz = this.getModel().getValue(SRC_BIZ);
        Object tarBiz = this.getModel().getValue(TAR_BIZ);
        if (srcModel == null || tarModel == null || srcBiz == null || tarBiz == null) {
            qFilters.add(qfNull);
            return qFilters;
        }
        // A mapping must have the same source and target models as the scheme header.
        qFilters.add(new QFilter(SRC_MODEL, "=", ((DynamicObject) srcModel).getLong("id")));
        qFilters.add(new QFilter(TAR_MODEL, "=", ((DynamicObject) tarModel).getLong("id")));
        // The row entity for the focused row supplies the dimensions the mapping must match.
        DynamicObject rowObject = getModel().getEntryRowEntity(DIM_MAPENTRY, focusRow);
        if (rowObject == null) {
            qFilters.add(qfNull);
            return qFilters;
        }
        // Each side adds its dimension and view filters only when the row has a dimension on that
        // side.
        setDimMapViewQfilter(rowObject, "src", qFilters);
        setDimMapViewQfilter(rowObject, "tar", qFilters);
        return qFilters;
    }


    private void setDimMapViewQfilter(DynamicObject rowObject, String sign, List<QFilter> qFilters) {
        DynamicObject dim = rowObject.getDynamicObject(sign + "dim");
        if (dim == null) { //该侧未选维度时跳过
            return;
        }
        Long dimId = dim.getLong("id");
        qFilters.add(new QFilter(sign + "dim", "=", dimId));
        Object modelObj = this.getModel().getValue(sign + "model");
        Object busObj = this.getModel().getValue(sign + "biz");
        // Both objects are non-null here because setDimMapingQfilter returns early when any model
        // or business model is empty.
        long modelId = ((DynamicObject) modelObj).getLong("id");
        long busModelId = ((DynamicObject) busObj).getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<Long>> viewMap = modelCache.getViewGroupViewsByBusModel(busModelId);
        String dimNumber = dim.getString("number");
        // View groups are keyed by dimension number; when the dimension has none, no view filter
        // is added.
        List<Long> viewIds = viewMap.get(dimNumber);
        if (CollectionUtils.isNotEmpty(viewIds)) {
            qFilters.add(new QFilter(sign +"dimview", "in", viewIds));
        }
    }

    private void setNumberAndName() {
        DynamicObject srcBiz = (DynamicObject) getModel().getValue(SRC_BIZ);
        DynamicObject tarBiz = (DynamicObject) getModel().getValue(TAR_BIZ);
        DynamicObject tarModel = (DynamicObject) getModel().getValue(TAR_MODEL);
        // Source business model "A", target business model "B" and target model "M" give the name
        // "A-B(M)".
        getModel().setValue("name", srcBiz.getString("name") + "-" + tarBiz.getString("name") + '(' + tarModel.getString("name") + ')');
        DynamicObject srcModel = (DynamicObject) getModel().getValue(SRC_MODEL);
        getModel().setValue("number", getOnlyNumber(srcModel, tarModel, tarBiz, srcBiz));
    }

    private String getOnlyNumber(DynamicObject srcModel, DynamicObject tarModel, DynamicObject tarBiz, DynamicObject srcBiz) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(SRC_MODEL, "=", srcModel.getLong("id")));
        qFilters.add(new QFilter(SRC_BIZ, "=", srcBiz.getLong("id")));
        qFilters.add(new QFilter(TAR_MODEL, "=", tarModel.getLong("id")));
        qFilters.add(new QFilter(TAR_BIZ, "=", tarBiz.getLong("id")));
        // Numbers containing ".copy" are left out when looking for the latest number.
        qFilters.add(new QFilter("number", "not like", "%" + ".copy" + "%"));
        StringBuilder startNumber = new StringBuilder(srcBiz.getString("number"));
        startNumber.append("-").append(tarBiz.getString("number"));
        StringBuilder endNumber = new StringBuilder();
        endNumber.append('(').append(tarModel.getString("shownumber")).append(')');
        String numberIndex = "001";
        // Takes the single most recently created scheme with the same four header values.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_modelupload", "number", qFilters.toArray(new QFilter[0]), "createdate desc", 1);
        if (query.size() > 0) {
            String preNumber = ((DynamicObject)query.get(0)).getString("number");
            int startIndex = startNumber.toString().length() + 1;
            int endIndex = preNumber.length() - endNumber.length();
            // The running index is parsed from the previous number and incremented, so a previous
            // "S-T001(M)" leads to "S-T002(M)".
            numberIndex = String.valueOf(Integer.parseInt(preNumber.substring(startIndex, endIndex)) + 1);
        }
        StringBuilder midNumber = new StringBuilder();
        // Left-pads the index with zeros to three digits; indexes of three or more digits get no
        // padding.
        for (int i = 0; i < 3 - numberIndex.length(); i++) {
            midNumber.append(0);
        }
        midNumber.append(numberIndex);
        // Final form is source business model number, "-", target business model number, padded
        // index, then the target model's display number in parentheses, for example "S-T001(M)".
        startNumber.append(midNumber).append(endNumber);
        return startNumber.toString();
    }


    private boolean isEditStatus() {
        // Decides from the id field alone; setOtherProperties uses the result to leave creator,
        // create date, name and number unchanged.
        long id = (long)this.getModel().getValue("id");
        if (id != 0L) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void setOtherProperties() {
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        // Modifier and modify date are written on every save that passes validation.
        getModel().setValue("modifier", userId);
        getModel().setValue("modifydate", now);
        if (isEditStatus()) {
            return;
        }
        // Creator, create date, name and number are written only when isEditStatus returns false.
        getModel().setValue("creater", userId);
        getModel().setValue("createdate", now);
        setNumberAndName();
    }


    private void setIcEntityTypeWhenLoad(IDataModel dataModel, String key, String dimNumber, int rowCount) {
        // Only InternalCompany rows get a member type here; other rows keep whatever member type
        // they already have.
        if ("InternalCompany".equals(dimNumber)) {
            dataModel.setValue(key, "epm_icmembertree", rowCount);
        }
    }

    /*
    根据选择的维度设置成员类型，内部往来维度不允许转换成员。
     */
    private void setIcEntityType(PropertyChangedArgs e, String sign){
        EntryGrid control = (EntryGrid) this.getControl(DIM_MAPENTRY);
        // Without a focused row there is no row to update, so nothing changes.
        int focusRow = control.getEntryState().getFocusRow();
        if (focusRow < 0) {
            return;
        }
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // The member type is written on the focused row, while the transfer flag is enabled or
        // disabled on the row reported by the change.
        if (newValue != null &&  "InternalCompany".equals(newValue.getString("number"))) {
            getModel().setValue(sign + "membertype", "epm_icmembertree", focusRow);
            this.getView().setEnable(Boolean.FALSE, rowIndex,"istransfermember");
        } else {
            getModel().setValue(sign + "membertype", "epm_userdefinedmembertree", focusRow);
            this.getView().setEnable(Boolean.TRUE, rowIndex,"istransfermember");
        }
        if (newValue == null) {
            // Clearing a side's dimension also clears that side's member, since the member
            // belonged to the old dimension.
            getModel().setValue(sign + "member", null, focusRow);
        }
    }


    /***
     * 为了实现成员选单选的时候设置默认选中成员。这里提供了在维度映射选择之前，可以获取维度的方法。
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        EntryGrid control = (EntryGrid) this.getControl(DIM_MAPENTRY);
        int focusRow = control.getEntryState().getFocusRow();
        // Returns null when no row has focus.
        if (focusRow < 0) {
            return null;
        }
        // The control key's prefix picks the side, for example "tarmember" reads "tardim".
        return ((DynamicObject)getModel().getValue(controlKey.substring(0,3) +"dim")).getString("number");
    }

    /**
     *把传入的维度依照预置标准，缓存起来。
     */
    private void loadDimCacheWhenEdit() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(DIM_MAPENTRY);
        // Rebuilds the caches from the saved rows rather than from the models, so save validation
        // compares against the dimensions the scheme already holds.
        Map<String,Long> srcUserDim = new HashMap<>(16);
        Map<String,Long> tarUserDim = new HashMap<>(16);
        for (DynamicObject object : entryEntity) {
            DynamicObject srcDim = object.getDynamicObject("srcdim");
            DynamicObject tarDim = object.getDynamicObject("tardim");
            if (srcDim != null) {
                srcUserDim.put( srcDim.getString("number"),srcDim.getLong("id"));
            }
            if (tarDim != null) {
                tarUserDim.put(tarDim.getString("number"), tarDim.getLong("id"));
            }
        }
        Map<String,Long> srcCommonDim = new HashMap<>(12);
        Map<String,Long> tarCommonDim = new HashMap<>(12);
        // Numbers in the preset list move from the custom maps into the preset maps; everything
        // left counts as custom.
        for (String commonDimNum : commonDimNums) {
            Long srcid = srcUserDim.remove(commonDimNum);
            if (srcid != null) {
                srcCommonDim.put(commonDimNum, srcid);
            }
            Long tarid = tarUserDim.remove(commonDimNum);
            if (tarid != null) {
                tarCommonDim.put(commonDimNum, tarid);
            }

        }
        this.getPageCache().put("srcCommonDimsCache", SerializationUtils.serializeToBase64(srcCommonDim));
        this.getPageCache().put("tarCommonDimsCache", SerializationUtils.serializeToBase64(tarCommonDim));
        this.getPageCache().put("srcDefineDimsCache", SerializationUtils.serializeToBase64(srcUserDim));
        this.getPageCache().put("tarDefineDimsCache", SerializationUtils.serializeToBase64(tarUserDim));
    }

    /**
     * 已被数据上传日志引用时，锁定分录行并禁用增删行。
     */
    private void lockForm() {
        long id = (long)this.getModel().getValue("id");
        // A scheme referenced by any upload log is locked.
        boolean exists = QueryServiceHelper.exists("eb_modelupload_log",  new QFilter[]{new QFilter("modelupload", "=", id)});
        if (exists) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(DIM_MAPENTRY);
            // Locks every row, converting the 1-based seq into grid indexes.
            int[] rows = entryEntity.stream().mapToInt(e -> e.getInt("seq") - 1).toArray();
            EntryGrid control = (EntryGrid) this.getControl(DIM_MAPENTRY);
            control.setRowLock(Boolean.TRUE, rows);
            this.getView().setEnable(Boolean.FALSE, "addrow", "deleterow");
        }
    }

    private void setIcEntityNotTransfer(IFormView view) {
        DynamicObjectCollection collection = getModel().getEntryEntity(DIM_MAPENTRY);
        // Starts after the preset rows, whose transfer flag setPresetDimNotEnable has already
        // disabled.
        for (int j = commonDimNums.size(); j < collection.size(); j++) {
            DynamicObject object = collection.get(j);
            if ("InternalCompany".equals(object.getString("srcdim.number")) || "InternalCompany".equals(object.getString("tardim.number"))) {
                view.setEnable(Boolean.FALSE, j, "istransfermember");
            }
        }
    }


    private void changeMutexValue(int rowIndex, Object newValue, String tar) {
        // Only a new value of true clears the other flag; turning a flag off leaves the other one
        // unchanged.
        if (newValue instanceof Boolean) {
            if ((Boolean) newValue) {
                getModel().setValue(tar, Boolean.FALSE, rowIndex);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Toolbar clicks get the admin-mode check for the model from getModelId, with a set
        // holding "btn_close" passed in.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("btn_close"));
    }
}
