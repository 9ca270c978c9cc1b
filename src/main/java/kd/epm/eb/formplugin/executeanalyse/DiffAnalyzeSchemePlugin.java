/*
 * Drives the form for creating and editing one difference-analysis scheme, which is stored as an
 * "eb_diffanalyzescheme" record with header fields and one entry row per column.
 * afterCreateNewData resolves the model and either loads an existing scheme into the form or
 * prepares a new one with a default dataset. saveCurScheme turns the form's header and column rows
 * into the record, runs the checks, saves it, then clears the cached scheme config and rebuilds
 * the spread. Page-cache flags tie the steps together: "isNew" is set on create and cleared on
 * save or confirmed close, "changeModel" is set on save and read in beforeClosed. Confirm dialogs
 * come back through confirmCallBack, which either closes the form or re-enters the save without
 * its checks.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;
import kd.epm.eb.formplugin.analyze.command.RefreshCellDataCommand;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/*
 * @progam DiffAnalyzeSchemePlugin
 * @description 多维分析方案界面
 */
public class DiffAnalyzeSchemePlugin extends DiffAnalyzePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Form-show parameters are handled first, then the model id is read from the form cache;
        // only when the cache has none is the user-selection helper asked for one.
        handleFormShowParam();
        Long modelId = IDUtils.toLong(getCache("KEY_MODEL_ID"));
        if(IDUtils.isNull(modelId)) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model",false);
        }

        // 隐藏悬浮框
        this.getView().setVisible(Boolean.FALSE, "floatmenuap");
        // Whether the model is a new-style model is worked out once here and reused at the end,
        // where it hides the dataset field.
        boolean newEbModel = NewEbAppUtil.isNewEbModel(modelId);
        if(IDUtils.isNull(modelId)) {
            // With no model the main panel stays hidden and only a tip is shown, so none of the
            // scheme setup below runs.
            this.getView().setVisible(Boolean.FALSE, "maincontentpanel");
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DiffAnalyzePlugin_0", "epm-eb-formplugin"));
        }else {
            this.getModel().setValue("model", modelId);
            this.setCache("KEY_MODEL_ID",modelId.toString());

            // A value in "analyzescheme" means an existing scheme is being edited. Number, model
            // and dataset are locked because saving an existing scheme loads it by id and the
            // duplicate-number check leaves that id out.
            Object analyzeScheme = this.getModel().getValue("analyzescheme");
            if(analyzeScheme != null) {
                // 修改模式,不能修改编码以及数据集
                this.getView().setEnable(false, "number");
                this.getView().setEnable(false, "model");
                this.getView().setEnable(false, "dataset");
                this.onOffEditSchemeMode(true);
                this.refreshPageViewPanel(true);
                this.refreshSpread();

                initBaseData();
            }else {
                // 新版应用或新版体系下,数据集默认取第一个
                if(NewEbAppUtil.isNewEbApp(getView()) || newEbModel){
                    // For a new-style app or model the first dataset of the model is picked; a
                    // model with no datasets stops creation with a business exception.
                    List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelId);
                    if (datasets.size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("未查询到数据集信息。", "DiffAnalyzeSchemePlugin_0", "epm-eb-formplugin"));
                    }
                    this.getModel().setValue("dataset",datasets.get(0).getId());
                }
                this.setControlVisible(true);
                Object dataset= this.getModel().getValue("dataset");
                // With no dataset the advanced settings panel and the dimension button stay
                // hidden; propertyChanged shows the panel again once a dataset is chosen.
                if( dataset == null ) {
                    this.getView().setVisible(false, "advconap", "btn_bywhichdim");
                }else {
                    // Page dimensions are taken from an unsaved default scheme object, since no
                    // saved scheme exists yet.
                    Set<String>  schemeDims = displaySchemeConfig(getDefaultDynamic()) ;
                    initSchemeDimpool( schemeDims );
                }
                // "isNew" makes beforeClosed ask before closing and makes checkEnjoy skip the
                // shared-report check; saving or confirming the close removes it.
                this.getPageCache().put("isNew", "true");
                // 默认支持拖拽成维度页
                setControlDraggable();
            }
            // The scheme type field stays editable only for a model administrator or a user
            // holding the share function permission checked in checkSharePerm.
            if( !CentralAppBillService.getInstance().isModelAdmin(modelId) && !checkSharePerm()){
                this.getView().setEnable(false, "type");
            }
            this.getView().setVisible(true, "model");
            this.getView().updateView();
        }
        this.getPageCache().put("isScheme", "true");
        if(NewEbAppUtil.isNewEbApp(getView()) || newEbModel){
            this.getView().setVisible(false, "dataset");
        }
    }

    /**
     * Copies name, number, type, status and description from the scheme referenced in
     * "analyzescheme" into the form's own fields. It is only called in the edit branch of
     * afterCreateNewData, after the spread is refreshed.
     */
    private void initBaseData() {
        Object _analyzeScheme = this.getModel().getValue("analyzescheme");
        if(_analyzeScheme != null) {
            DynamicObject analyzeScheme = (DynamicObject) _analyzeScheme;
            this.getModel().setValue("name", analyzeScheme.getString("name"));
            this.getModel().setValue("number", analyzeScheme.getString("number"));
            this.getModel().setValue("type", analyzeScheme.getString("type"));
            this.getModel().setValue("status", analyzeScheme.getBoolean("status"));
            this.getModel().setValue("desc", analyzeScheme.getString("desc"));
        }
    }

    @Override
    public void virtualModelCallBack(Object dataInfo) {
        if( isEditSchemeMode() ) return ;
        try{
            if(dataInfo instanceof LinkedHashMap) {
                @SuppressWarnings("unchecked")
                LinkedHashMap<String,Integer> data = (LinkedHashMap<String,Integer>)((LinkedHashMap<?,?>) dataInfo).get("data");
                OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"),data.get("bottomRow"),data.get("leftCol"),data.get("rightCol"));
                //执行命令
                DiffAnalyzeScheme scheme = refreshMetas(getSchemeConfig());
                if(canRefreshCellData(scheme) ) {
                    IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
                    spreadManager.getDimemsionViews().putAll(getDimensionViews());
                    new RefreshCellDataCommand(viewArea.getStartrow(), viewArea.getEndrow(), scheme, spreadManager).execute(this);
                }
            }
        }catch(Exception ex) {
            if(ex instanceof KDBizException) {
                KDBizException bizEx = (KDBizException)ex;
                String errorCode = bizEx.getErrorCode().getCode();
                if(errorCode != null && errorCode.startsWith("EB04")) {
                    this.getView().showErrorNotification(ex.getMessage());
                }else {
                    this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
                }
            }else {
                this.getView().showErrorNotification(ThrowableHelper.toString(ex));
            }
        }
    }

    // 编辑模式
    @Override
    public boolean isEditSchemeMode() {
        // Returns true unconditionally, so every edit-mode check made through this method takes
        // the edit branch on this form.
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Saving a scheme whose type is "2" first runs the share permission check for the analysis
        // page, then saves with all checks on.
        if("btn_save".equals(itemKey)) {
            if("2".equals(getModel().getValue("type"))){
                checkPermission("eb_diffanalysis","share");
            }
            this.saveCurScheme(true);
        }else if("btn_view".equals(itemKey)) {
            this.viewDiffAnalyse();
        }else if("btn_exit".equals(itemKey)) {
            Object dataset = this.getValue("dataset", null);
            // Exit closes the form directly only when no dataset is chosen; with a dataset chosen
            // this branch does nothing further here.
            if(dataset == null) {
                this.getView().close();
            }
        }else if("btn_share".equals(itemKey)){
            checkPermission("eb_diffanalysis", "btn_share");
        }
    }

    @Override
    protected boolean validescheme() {
        return false;
    }

    // 查看差异分析
    private void viewDiffAnalyse() {
        // A scheme can be viewed only after it has been saved, because the analysis page is opened
        // by the scheme id stored in "analyzescheme". It must also be enabled through its "status"
        // flag.
        Object analyzeScheme = this.getModel().getValue("analyzescheme");
        if(analyzeScheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存方案", "DiffAnalyzeSchemePlugin_1", "epm-eb-formplugin"));
        }else {
            boolean status = ((DynamicObject)analyzeScheme).getBoolean("status");
            if (!status) {
                this.getView().showTipNotification(ResManager.loadKDString("只能查看启用方案下的报表。", "ExecuteAnalyseSchemeListPlugin_25", "epm-eb-formplugin"));

                return;
            }
            final FormShowParameter formShowParameter = new FormShowParameter();
            final String formId = "eb_diffanalysis";
            // The analysis page opens in a new main tab and gets the scheme id, model id and
            // dataset id as custom parameters; "newEbForm" is added only for a new-style app or
            // model.
            if(NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(this.getModelId())){
                formShowParameter.setCustomParam("newEbForm", "true");
            }
            addSpecialParam(formShowParameter);
            formShowParameter.setFormId(formId);
            formShowParameter.setCustomParam("eb_diffanalyzescheme", ((DynamicObject)analyzeScheme).getString("id"));
            formShowParameter.setCustomParam("KEY_MODEL_ID",String.valueOf(getModelId()));
            formShowParameter.setCustomParam("eb_dataset",String.valueOf(getDatasetId()));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "viewDiffAnalyse"));
            this.getView().showForm(formShowParameter);
        }
    }

    // 当前方案保存
    private void saveCurScheme(Boolean needCheck) {
        // Writes the form into an "eb_diffanalyzescheme" record, creating it when "analyzescheme"
        // is empty or loading it by id otherwise. needCheck is false only when re-entered from the
        // shared-report confirmation; this skips checkBeforeSave, but the duplicate-number query
        // still runs.
        DynamicObjectCollection cols = this.getModel().getEntryEntity("entryentity");
        DynamicObject ob = this.getModel().getDataEntity();
        DynamicObject dynamicObject = null;
        Long userId = UserUtils.getUserId();
        //获取当前操作时间
        Date now = TimeServiceHelper.now();
        Object analyzeScheme = this.getModel().getValue("analyzescheme");
        // The filter is built up so that the existence query finds a different scheme in the same
        // model with the same number. For example, when scheme 5 with number "A01" is edited and
        // scheme 7 in that model also has "A01", the query finds scheme 7 and the save stops with
        // an error.
        QFilter qFilter = new QFilter("model","=",getModelId());
        if(analyzeScheme == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
            //新建
            //首先生成新id
            long id = DBServiceHelper.genGlobalLongId();
            //将id设置到基础数据
            dynamicObject.set("id",id);

            // OLD Key-value
            Map<String,String> oldAndNewIds = new HashMap<>(16);
            // Each row id is read as text and written back as that text. The map key is "A" plus
            // the id, which is the form in which custom expressions refer to columns.
            for (int i = 0; i < cols.size(); i++) {
                String colId = ((DynamicObject)cols.get(i)).getString("id");
                oldAndNewIds.put("A" + colId, "A" + colId);
                //因为还没设id,先保持引用一致
                ((DynamicObject)cols.get(i)).set("id",colId);
            }

            // Only custom-formula columns are rewritten. Each map key maps to itself here, so the
            // expression text ends up as it was.
            for (DynamicObject col : cols) {
                if(DataRowEnum.CUSTOM.getIndex() == col.getInt("col_type")){
                    String expr = col.getString("col_expr");
                    if(StringUtils.isNotEmpty(expr)){
                        for(Map.Entry<String, String> entry : oldAndNewIds.entrySet()){
                            expr = expr.replaceAll(entry.getKey(), entry.getValue());
                        }
                    }
                    col.set("col_expr",expr);
                }
            }
            dynamicObject.set("creator", userId);
            dynamicObject.set("createtime", now);
        }else {
            //更新
            //从已有基础数据中获取要改的数据
            long id = ((DynamicObject)analyzeScheme).getLong("id");
            dynamicObject = BusinessDataServiceHelper.loadSingle(id,"eb_diffanalyzescheme");
            // On update the record's own id is left out of the duplicate search, so keeping the
            // number unchanged does not count as a clash.
            qFilter.and("id","!=",id);
        }
        //获取界面上最新的修改后
        String number = this.getModel().getValue("number").toString();
        String name = this.getModel().getValue("name").toString();


        // A true result means a tip or a confirm dialog has been shown and this save ends; for a
        // shared scheme, OK on that dialog calls this method again with needCheck false.
        if( checkBeforeSave(analyzeScheme, number, name,needCheck) ) {
            return;
        }

        //设置新值到基础数据实体中
        dynamicObject.set("number", number);
        qFilter.and("number","=",number);
        dynamicObject.set("name", name);
        dynamicObject.set("type", this.getModel().getValue("type"));
        // Model and dataset come from the form's reference fields, not from the cached
        // KEY_MODEL_ID, so a model chosen on the form is what gets saved.
        Long modelId = ob.getLong("model.id");
        dynamicObject.set("model", modelId);
        long datasetId = ob.getLong("dataset.id");
        dynamicObject.set("dataset", datasetId);
        dynamicObject.set("status", ob.getBoolean("status"));
        dynamicObject.set("desc", ob.getString("desc"));
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifytime", now);
        dynamicObject.set("configjson", DiffAnalyzeHelper.getSchemeConfigJson(this));

        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        // The entry collection is cleared and rebuilt from the form rows on every save, so a
        // column deleted on the form also disappears from the stored record.
        entryentity.clear();
        DynamicObject entry;
        // 新增的字段
        for (DynamicObject col : cols) {
            entry = entryentity.addNew();
            // 如果要保存新，这里拿到的都是String类型的临时id
            Object entryId = col.get("id");
            entry.set("id", entryId);
            entry.set("seq", col.get("seq"));
            entry.set("coltype", col.get("col_type"));
            entry.set("colname", col.get("col_name"));
            entry.set("colconfigjson", this.getColConfigJson(col));
        }

        //验证明细数据
        DiffAnalyzeHelper.validateSchemeEntity(dynamicObject);
        //保存基础数据和明细数据
        if(QueryServiceHelper.exists("eb_diffanalyzescheme",new QFilter[]{qFilter})){
            getView().showErrorNotification(ResManager.loadKDString("保存失败。存在相同编码方案。", "DiffAnalyzeSchemePlugin_2", "epm-eb-formplugin"));
            return;
        }
        SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
        // Pointing "analyzescheme" at the saved id makes later saves take the update path and lets
        // viewDiffAnalyse open this scheme.
        this.getModel().setValue("analyzescheme", dynamicObject.getLong("id"));
        this.getView().updateView("analyzescheme");


        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DiffAnalyzeSchemePlugin_3", "epm-eb-formplugin"));
        //记录操作日志
        writeLog("save",new MultiLangEnumBridge("保存", "DiffAnalyzeSchemePlugin_8", "epm-eb-formplugin"),new MultiLangEnumBridge("保存成功。","DiffAnalyzeSchemePlugin_3", "epm-eb-formplugin"));

        // 清除存于Cache的方案
        this.clearCachedSchemeConfig();
        // 方案配置修改,需要重新构造SpreadManager && 初始化维度模型
        this.resetSpreadManager();
        this.initDimensionViewsFromDataSet();
        this.refreshPageViewPanel(false);
        this.refreshSpread();
        // 如果切换了体系, 要返回
        Object model = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // KEY_MODEL_ID comes from the opening parameters as text or as a number; it is converted
        // to a Long before comparing.
        if(!modelId.equals(ConvertUtils.toLong(model))) {
            this.getPageCache().put("changeModel", "true");
        }else {
            this.getPageCache().remove("changeModel");
        }
        // With "isNew" gone, closing no longer asks for confirmation and later saves run the
        // shared-report check.
        this.getPageCache().remove("isNew");
        this.getView().setEnable(false, "number");
        this.getView().setEnable(false, "model");
        this.getView().setEnable(false, "dataset");

        // The per-dimension "viewId" page-cache entries are removed for every dimension in the
        // model so that stale view choices are not reused after the save.
        Set<String> dimNumbers = getAllDimension().stream().map(e -> e.getNumber()).collect(Collectors.toSet());
        for (String dimNumber : dimNumbers) {
            this.getPageCache().remove(dimNumber + "viewId");
        }
    }

    // 检查是否被分享，被分享的方案需确认后才能修改
    private boolean checkEnjoy( Object analyzeScheme ){
        // No check is made for a new scheme, for an empty reference or for a scheme without an id.
        // When the scheme is shared, an OK/Cancel dialog with callback "modifyConfirm" is shown
        // and true is returned to stop the current save.
        if(this.getPageCache().get("isNew") != null || analyzeScheme == null ) return false;
        String schemeId = ((DynamicObject)analyzeScheme).getString("id");
        if(schemeId == null) return false ;
        if(ReportShareHelper.checkSingleEnjoyed(schemeId)){
            getView().showConfirm(ResManager.loadKDString("修改方案将影响已分享报表的展示样式，是否继续？", "DiffAnalyzeSchemePlugin_4", "epm-eb-formplugin"),MessageBoxOptions.OKCancel,new ConfirmCallBackListener("modifyConfirm",this));
            return true ;
        }
        return false ;
    }

    /**
     * Checks run in a fixed order: number rule first, then the shared-report confirmation, then a
     * blank name. Each failure returns true after showing its message. With needCheck false
     * nothing is checked.
     */
    private boolean checkBeforeSave(Object analyzeScheme, String number, String name,Boolean needCheck){
        if( !needCheck ) return false ;
        // 检测编码规范
        String result = NumberCheckUtils.checkNumberRule(number) ;
        // checkNumberRule returns an error text when the number breaks the rule, and an empty
        // result when it passes.
        if( kd.epm.eb.common.utils.StringUtils.isNotEmpty( result ) ){
            getView().showTipNotification(result);
            return true ;
        }

        // 如果已经被分享，需要确认后继续
        if(checkEnjoy(analyzeScheme)) return true ;
        // A name made only of spaces is rejected, as well as a missing one, because it is trimmed
        // before the emptiness test.
        if( name == null || StringUtils.isEmpty(name.trim()) ){
            getView().showTipNotification(ResManager.loadKDString("保存失败，名称不能为纯空格。", "DiffAnalyzeSchemePlugin_6", "epm-eb-formplugin"));
            return true ;
        }
        return false ;
    }

    // 由列配置生成列json数据
    private String getColConfigJson(DynamicObject col) {
        // Builds a flat string map for one column and serialises it to JSON. Data columns store
        // member and view choices per dimension, custom columns store their formula, and any other
        // column type yields an empty map.
        if(col == null)
            return null;
        Map<String,String> configMap = new HashMap<>(16);
        Set<String> schemeDims = this.getSchemeDims();
        Map<String,String> dimCtrlKeyMap = this.getDimCtrlKeyMap();
        Map<String,Long> entryDimensionViews = getEntryDimensionViews();
        if(DataRowEnum.DATA.getIndex() == col.getInt("col_type")) {
            // 固定列
            for(String key : DiffAnalyzePlugin.getF7KeysCard()) {
                // The F7 field key minus "col_" is the control key, and dimCtrlKeyMap turns it
                // into a dimension number. For example, "col_entity" becomes "entity", which the
                // map turns into that dimension's number D.
                String dimNumber = dimCtrlKeyMap.get(key.replaceAll("col_", ""));
                DynamicObject dynamicObject = col.getDynamicObject(key);
                String memNumber;
                if(dynamicObject != null && (memNumber = dynamicObject.getString("number")) != null) {
                    // When a member is chosen, D maps to the member number. If a view id is stored
                    // under D plus "_" plus the row id, it is added under "_DIMVIEW_" plus D.
                    configMap.put(dimNumber,memNumber);
                    //view Id add
                    Long viewId = entryDimensionViews.get(dimNumber+"_"+col.getString("id"));
                    if(IDUtils.isNotNull(viewId)){
                        configMap.put( "_DIMVIEW_" + dimNumber, String.valueOf(viewId));
                    }
                } else {
                    // 配置暂时没配置数值的,但是在维度页设置了放在二页,需要作为一个标记记录
                    if(schemeDims != null && schemeDims.contains(dimNumber)) {
                        // A dimension with no member that sits among the scheme's page dimensions
                        // gets the "_SECOND_PAGE" marker, so the choice is kept even without a
                        // value.
                        configMap.put(dimNumber, "_SECOND_PAGE");
                    }
                }
            }
            // 列上的偏移
            if(!StringUtils.isEmpty(col.getString("col_periodoffset"))) {
                // The period offset is stored trimmed and upper-cased, so " m-1 " is stored as
                // "M-1"; a blank offset is left out.
                configMap.put("_PERIOD_OFFSET",col.getString("col_periodoffset").trim().toUpperCase());
            }
        } else if( DataRowEnum.CUSTOM.getIndex() == col.getInt("col_type")) {
            // A custom column stores its expression, its display text and its display format under
            // fixed keys, without any dimension entries.
            configMap.put("_EXPRESSION",col.getString("col_expr"));
            configMap.put("_EXPRESSION_DISP",col.getString("col_exprdisplay"));
            configMap.put("_DISP_FORMAT",col.getString("col_fm"));
        }

        return SerializationUtils.toJsonString(configMap);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the change set is looked at.
        ChangeData changeData = e.getChangeSet()[0];
        Object newVal = changeData.getNewValue();
        // 数据集变了, 开启方案设置按钮
        if("dataset".equals(key) && newVal != null) {
            // Choosing a dataset shows the advanced settings again and rebuilds the page-dimension
            // pool from a fresh default scheme for the current model and dataset.
            this.getView().setVisible(true, "advconap");
            Set<String>  schemeDims = displaySchemeConfig(getDefaultDynamic()) ;
            initSchemeDimpool( schemeDims );

            // 切换数据集的时候，把第一条的id重新生成，不然点击查看的时候会把之前分割的维度数据带出来
            ((DynamicObject)this.getModel().getEntryEntity("entryentity").get(0)).set("id", GlobalIdUtil.genGlobalLongId());
        } else if(newVal == null && ("dataset".equals(key) || "model".equals(key))) {
            // Clearing the model or dataset hides the advanced settings. Clearing the model also
            // shows the dataset field only when the current model is not a new-style one.
            this.getView().setVisible(false, "advconap");
            if("model".equals(key)) {
                this.getView().setVisible(!NewEbAppUtil.isNewEbModel(getModelId()), "dataset");
            }
        }
    }

    @Override
    public DiffAnalyzeScheme getSchemeConfig() {
        // 先从缓存中取出 DiffAnalyzeScheme
        DiffAnalyzeScheme scheme = null;
        // The scheme is cached Base64-serialised under "scheme_config_cache_key", so repeated
        // calls avoid reloading and converting the record. saveCurScheme clears this cache before
        // rebuilding the spread.
        String schemeCache = this.getCache("scheme_config_cache_key");
        if(StringUtils.isNotEmpty(schemeCache)){
            scheme = (DiffAnalyzeScheme) SerializationUtils.deSerializeFromBase64(schemeCache);
        }
        if(scheme == null) {
            // 从模型中取方案
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("analyzescheme");
            DynamicObject schemeObject = null;
            // 新增模式,传进去一个新的对象
            if(dynamicObject == null) {
                // 新对象
                schemeObject = this.getDefaultDynamic();
            }else {
                schemeObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("id"),"eb_diffanalyzescheme");
                if(schemeObject == null)
                    throw new KDBizException(ResManager.loadResFormat("分析方案%1未找到。", "DiffAnalyzePlugin_38", "epm-eb-formplugin", dynamicObject.getString("name")));
            }
            // 还原缓存中的分析方案元数据
            scheme =  DiffAnalyzeHelper.dynamicObject2SchemeObject(schemeObject);
            // A conversion that yields no scheme stops with a "choose a scheme" exception, and
            // nothing is cached.
            if(scheme == null)
                throw new KDBizException(ResManager.loadKDString("请选择分析方案。", "DiffAnalyzePlugin_7", "epm-eb-formplugin"));
            // 设置缓存
            this.setCache("scheme_config_cache_key", SerializationUtils.serializeToBase64(scheme));
        }
        return scheme;
    }

    /**
     * Builds an unsaved scheme object for the current model, dataset and user, with one data-type
     * column named by the "default column" resource string. It is used for new schemes and for
     * rebuilding page dimensions.
     */
    private DynamicObject getDefaultDynamic() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
        dynamicObject.set("model", this.getModelId());
        dynamicObject.set("dataset", this.getDatasetId());
        dynamicObject.set("creator", this.getUserId());
        dynamicObject.set("createtime", TimeServiceHelper.now());
        // 默认设计一列
        DynamicObjectCollection col = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObject entry = col.addNew();
        entry.set("coltype", DataRowEnum.DATA.getIndex());
        entry.set("colname", ResManager.loadKDString("默认列", "DiffAnalyzePlugin_25", "epm-eb-formplugin"));
        return dynamicObject;
    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When the scheme was saved under another model, that model id is passed back to the
        // parent view on every close attempt.
        if(this.getPageCache().get("changeModel") != null) {
            this.getView().returnDataToParent(this.getModelId());
        }
        // While "isNew" is set, the close is cancelled and a "closeConfirm" dialog is shown
        // instead. OK on it removes the flag and closes, so the second close goes through.
        if(this.getPageCache().get("isNew") != null) {
            e.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("多维方案中有未保存的修改内容，是否退出？", "DiffAnalyzeSchemePlugin_5", "epm-eb-formplugin"),MessageBoxOptions.OKCancel,new ConfirmCallBackListener("closeConfirm",this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        // Cancel on either dialog returns without changing anything, so the form stays open and an
        // unsaved scheme keeps its state.
        if( MessageBoxResult.Cancel == result) {
            return;
        }
        String callBackId = event.getCallBackId();
        if("closeConfirm".equals(callBackId)){
            this.getPageCache().remove("isNew");
            this.getView().close();
        }else if("modifyConfirm".equals(callBackId)){
            // OK on the shared-report warning repeats the save with its checks skipped, so the
            // same dialog is not shown again.
            this.saveCurScheme(false);
        }
    }

    @Override
    protected String getCheckPermEntityId() {
        // Permission checks use the entity of the parent view that opened this form, not this
        // form's own entity.
        return this.getView().getParentView().getEntityId();
    }

    @Override
    protected IFormView getCheckPermView() {
        return this.getView().getParentView();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String controlKey = e.getProperty().getName();
        if ("dataset".equals(controlKey)) {
            // 查询数据集的过滤
            Long modelId = this.getModelId();
            // The dataset picker is blocked with a tip while no model is chosen, which shows up as
            // a model id of 0.
            if (modelId.longValue() == 0L) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ExecuteAnalyseSchemeEditPlugin_25", "epm-eb-formplugin"));
                e.setCancel(true);
                return;
            }
            List<QFilter> customQFilters = e.getCustomQFilters();
            Object bizModel = this.getView().getFormShowParameter().getCustomParam("bizModel");
            Long bizModelId = ConvertUtils.toLong(bizModel);
            // Datasets are limited to the business model given in the opening parameters only
            // while the form is still on the model it was opened with; after the model is switched
            // there is no such limit.
            if (bizModelId != 0L && modelId.equals(this.getModelByFormShow())) {
                customQFilters.add(new QFilter("businessmodel", "=", bizModelId));
            }
        }
    }

    /**
     * Reads KEY_MODEL_ID from the opening parameters as a Long or parses it from a String; any
     * other type, or no value, gives 0.
     */
    private Long getModelByFormShow(){
        Object model = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if(model instanceof Long){
            return ConvertUtils.toLong(model);
        }else if(model instanceof String){
            return Long.parseLong(model.toString());
        }
        return 0L;
    }

    /**
     * Checks the current user's function permission for the analysis page in the current model and
     * app. afterCreateNewData uses it to decide whether the type field stays editable for a user
     * who is not a model administrator.
     */
    private boolean checkSharePerm(){
        String appId = getBizAppId();
        Long modelId = getModelId();
        String formId = "eb_diffanalysis";
        return  FunPermissionHelper.checkPageModelFunPerm(getUserId(), modelId, appId, formId, "16/IQBV3L=/T", this.getView(), true);
    }
}
