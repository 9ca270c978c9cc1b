/*
 * Runs the model edit form. When a form is created, it fills in a default fiscal-year index and
 * report type. For the eb app it also fills in the data source and the period-detail settings. On
 * load it caches the original start fiscal year, data source and effective date, so later edits
 * can be compared against them. Field changes keep the period-detail flags mutually exclusive and
 * rebuild combo lists from DetailedPeriodEnum. Clicking btn_edit runs saveModel, which inserts the
 * missing year members and rewrites organization effective dates when the start fiscal year moved
 * earlier, then saves the model and clears caches. Fiscal years are stored as an index where 1
 * means 1997.
 */
package kd.epm.eb.formplugin.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.FyEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.model.ModelValidatorUtils;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.FormUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.model.DetailedPeriodEnum;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.epbs.business.bd.model.ModelSyncHelper;

/**
 * Only btn_edit is registered as a click source, so click() handles just that key.
 */
public class BgmdModelEdit extends AbstractBasePlugin implements ClickListener {

    private static Log log = LogFactory.getLog(BgmdModelEdit.class);

    /**
     * Key of the hidden field that holds the derived period level: 2 for month, 1 for quarter, 0
     * otherwise.
     */
    private static String SYSPERIOD = "sysperiod";

    private static Boolean aTrue = Boolean.TRUE;

    private static Boolean aFalse = Boolean.FALSE;

    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);

        // Without this registration the btn_edit save path in click() would never run.
        this.addClickListeners("btn_edit");

    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        // The index counts 1997 as 1. For 2024 the index is 28, and startfy is set to 27, which is
        // the previous year, 2023.
        LocalDate today = LocalDate.now();
        int curYear = today.getYear();
        int firstYear = 1997;
        int index = curYear - firstYear + 1;
        getView().setVisible(aFalse,  "userdimension" , SYSPERIOD);
        IDataModel iDataModel = this.getModel();
        iDataModel.setValue("startfy", String.valueOf(index - 1));
        // isEb is false for the new eb form, so that form first gets "7" and is then overwritten
        // with "6" below.
        iDataModel.setValue("reporttype", this.isEb() ? "4" : "7");

        if (this.isEb()) {
            iDataModel.setValue("datasource", getDataSource());

            // buildPeriodComboEdit fills the detailedto list. Then containperiod defaults to the
            // half-year-and-season entry, and both month sub-flags are switched on to match it.
            this.buildPeriodComboEdit();
            this.getModel().setValue("containperiod", DetailedPeriodEnum.PulldownValue.PHalfYearAndSeason.getKey());
            this.getModel().setValue("mincludeqrt", aTrue);
            this.getModel().setValue("mincludeyear", aTrue);
        }

        if(isNewEbForm()){
            this.getModel().setValue("reporttype", "6");
        }
    }

    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel iDataModel = this.getModel();
        IFormView iFormView = this.getView();

        // A preset year of 0 is treated as unset and raised to 1.
        int preYear = (int) iDataModel.getValue("presetyear");
        if(preYear == 0){
            iDataModel.setValue("presetyear",1);
        }

        // A loaded model is saved through btn_edit and click(), not through the standard btn_save.
        iFormView.setVisible(aTrue, "btn_edit");
        iFormView.setVisible(aFalse, "btn_save");

        boolean monthinclude13 = (boolean) this.getModel().getValue("monthinclude13");
        // Once the 13th month is included it is locked, so it cannot be switched off after load.
        if (monthinclude13) {
            iFormView.setEnable(aFalse, "monthinclude13");
        }
        // These cached originals are what beforeFieldPostBack and saveModel compare the edited
        // start year against.
        IPageCache iPageCache = this.getPageCache();
        iPageCache.put("startfy", iDataModel.getValue("startfy").toString());
        Object startdatasource = iDataModel.getValue("datasource");
        if(startdatasource != null){
            iPageCache.put("startdatasource", ((DynamicObject)startdatasource).getString("id"));
        }

        // Turns the index back into a calendar year. For example, startfy 27 gives 2023; if the
        // fiscal year begins in the previous year (FyEnum.PRE), it becomes 2022.
        int firstYear = Integer.parseInt(iDataModel.getValue("startfy").toString()) + 1997 - 1;
        String firstMonth = iDataModel.getValue("beginperiod").toString();
        String beginYearType = iDataModel.getValue("beginyearofmonth").toString();
        if (FyEnum.PRE.getIndex().equals(beginYearType)) firstYear -= 1;

        // 保存编辑前的生效日期。
        this.getPageCache().put("firstYearBeforeEdit", String.valueOf(firstYear));
        this.getPageCache().put("firstMonthBeforeEdit", firstMonth);
        // In eb the preset-period field is locked; elsewhere the sysperiod field is locked.
        iFormView.setEnable(aFalse, isEb() ? "fp_preperiod" : SYSPERIOD);

        iFormView.setEnable(aFalse, "presetyear");

        this.initUserDimValue();
        
        if(this.isEb()){
        	this.buildPeriodComboEdit();
        }

        // The start fiscal year cannot be edited after load.
        this.getView().setEnable(false, "startfy");
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The startfy items are rebuilt here, after data is bound. The dirty flag is then cleared
        // so that the setValue calls made during load and create do not count as user changes.
        this.buildStartYears();
        this.hideItems();

        this.getModel().setDataChanged(false);
    }

    /**
     * In edit status, startfy may only move to the same or an earlier year. For example, with
     * cached 27 and new 25, diff is 2 and presetyear grows by 2. A new value of 28 gives diff -1,
     * so the change is cancelled and the old value redrawn.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String key = ((Control)e.getSource()).getKey();
        Object value = e.getValue();
        IDataModel iDataModel = getModel();
        IFormView iFormView = getView();
        if (this.isEdit() && "startfy".equals(key)) {
            // The cached "startfy" written in afterLoadData must exist here, or parseInt fails.
            int diff = Integer.parseInt(this.getPageCache().get("startfy")) - Integer.parseInt(value.toString());
            if(diff < 0) {
                iFormView.showTipNotification(ResManager.loadKDString("财年选择不得晚于原始设置。", "BgmdModelEdit_0", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
                iFormView.updateView("startfy");
            }else{
                iDataModel.setValue("presetyear", Integer.parseInt(iDataModel.getValue("presetyear").toString())+diff);
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IFormView iFormView = this.getView();
        IDataModel iDataModel = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read. For these single-value fields that is
        // the changed row.
        ChangeData changeData = changeSet[0];

        Object propValue = changeData.getNewValue();
        switch(propName) {
            case "isdetailtomonth":
                // Detailing to month excludes quarter and half-year detail. Clearing it also
                // clears and disables its three sub-options.
                if ((Boolean) propValue) {
                    iFormView.setEnable(aTrue, "mincludeqrt", "mincludeyear", "monthinclude13");
                    iDataModel.setValue("isdetailtoqrt", aFalse);
                    iDataModel.setValue("isdetailtohalfyear", aFalse);
                } else {
                    iFormView.setEnable(aFalse, "mincludeqrt", "mincludeyear", "monthinclude13");
                    iDataModel.setValue("mincludeqrt", aFalse);
                    iDataModel.setValue("mincludeyear", aFalse);
                    iDataModel.setValue("monthinclude13", aFalse);
                }
                break;
            case "isdetailtoqrt":
                // Quarter detail excludes month and half-year detail. Only qrtincludeyear depends
                // on it.
                if ((Boolean) propValue) {
                    iFormView.setEnable(aTrue, "qrtincludeyear");
                    iDataModel.setValue("isdetailtomonth", aFalse);
                    iDataModel.setValue("isdetailtohalfyear", aFalse);
                } else {
                    iFormView.setEnable(aFalse, "qrtincludeyear");
                    iDataModel.setValue("qrtincludeyear", aFalse);
                }
                break;
            case "isdetailtohalfyear":
                if ((Boolean) propValue) {
                    iDataModel.setValue("isdetailtoqrt", aFalse);
                    iDataModel.setValue("isdetailtomonth", aFalse);
                }
                break;
            case "beginyearofmonth":
                // With PRE the month list runs 2..12 (11 items); otherwise it runs 1..12.
                // beginperiod is reset to the first item, so a stale month cannot remain selected.
                List<String[]> months = new ArrayList(12);
                int startM = 1;
                if (FyEnum.PRE.getIndex().equals(iDataModel.getValue("beginyearofmonth"))) {
                    startM = 2;
                }

                for(int i = startM; i < 13; ++i) {
                    months.add(new String[]{ResManager.loadResFormat("%1月", "BgmdModelEdit_1", "epm-eb-formplugin", new Object[]{i}), i + ""});
                }

                ComboEdit monthcom = (ComboEdit)iFormView.getControl("beginperiod");
                FormUtils.customDynamicEnum(months, monthcom);
                iDataModel.setValue("beginperiod", months.get(0)[1]);
                break;
            case "detailedto":
                // The selected value is itself the key of a Boolean flag field. That flag is set
                // to true, and the containperiod list is rebuilt for it.
                String key = propValue.toString();
                this.getModel().setValue(key, aTrue);
                this.buildSubPeriodComboEdit(key);
                break;
            case "containperiod":
                String newValue = propValue.toString();
                // Values containing "+" stand for the combined entry and switch on both month
                // sub-flags. Other values name a single flag field.
                if(newValue.contains("+")){
                    this.getModel().setValue("mincludeqrt", aTrue);
                    this.getModel().setValue("mincludeyear", aTrue);
                    break;
                }

                // Every other legal sub-flag of the current detailedto is cleared. So choosing No
                // clears them all, while a single key sets only itself.
                List<String> legalKeys = DetailedPeriodEnum.getSubEnumLegalKeys(this.getModel().getValue("detailedto").toString());
                if(!DetailedPeriodEnum.PulldownValue.No.getKey().equals(newValue)){
                    this.getModel().setValue(newValue, aTrue);
                    legalKeys.remove(newValue);
                }

                for(String legal: legalKeys){
                    this.getModel().setValue(legal, aFalse);
                }
            // The containperiod case falls through here, which only breaks.
            default:
                break;
        }

    }

    /**
     * Moves organization name-change records of this model from the pre-edit effective date to the
     * new one. For example, startfy 25, beginperiod 4 and no PRE gives "2021-4-01". Only rows
     * whose feffdate equals the old date, for entity structures of this model, are updated.
     */
    private void updateBeginDateReference(Object modelID) {
        IDataModel iDataModel = this.getModel();
        int firstYear = Integer.parseInt((String)iDataModel.getValue("startfy")) + 1997 - 1;
        int firstMonth = Integer.parseInt((String)iDataModel.getValue("beginperiod"));
        String beginYearType = (String)iDataModel.getValue("beginyearofmonth");
        if (FyEnum.PRE.getIndex().equals(beginYearType)) firstYear -= 1;

        String dateStr = String.valueOf(firstYear).concat("-").concat(String.valueOf(firstMonth)).concat("-01");

        String dateStr2 = this.getPageCache().get("firstYearBeforeEdit").concat("-").concat(this.getPageCache().get("firstMonthBeforeEdit")).concat("-01");
        // The single-letter month pattern accepts the unpadded month produced by the string
        // concatenation above.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd");
        Object[] parms = new Object[3];
        try {
            parms[0] = dateFormat.parse(dateStr);
            parms[1] = dateFormat.parse(dateStr2);
        } catch (ParseException e) {
            log.error(e.getMessage());
        }
        parms[2] = modelID;

        DBRoute route = new DBRoute("epm");
        try {
            // A database failure is rethrown as KDBizException. This stops saveModel before the
            // model itself is saved.
            DB.execute(route, "update t_eb_entitynamerecord set feffdate = ? where feffdate = ? and fid in ( SELECT fid from t_eb_structofent WHERE fmodelid = ?)", parms);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("修改失败：更新组织的变更记录的生效日期引用失败。", "BgmdModelEdit_2", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Derives sysperiod from the month and quarter flags (month wins), and lists the names of the
     * model's non-preset dimensions, comma-joined, in userdimension.
     */
    private void initUserDimValue() {
        Boolean ismonth = (Boolean) this.getModel().getValue("isdetailtomonth");
        Boolean isqrt = (Boolean) this.getModel().getValue("isdetailtoqrt");
        int value = ismonth.booleanValue() ? 2 : (isqrt.booleanValue() ? 1 : 0);
        this.getModel().setValue(SYSPERIOD, Integer.valueOf(value));
        Object modelid = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
        if (modelid != null) {
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(Long.parseLong(modelid.toString()));
            if(orCreate!=null) {
                List<String> userDimNames = orCreate.getDimensionList().stream().filter(d -> !d.isPreset()).map(d -> d.getName())
                        .collect(Collectors.toList());
                this.getModel().setValue("userdimension", String.join(",", userDimNames));
            }
            // The model cache context is removed after use, and also when getOrCreate returned
            // null.
            ModelCacheContext.remove();
        }
    }

    /**
     * For a save in the BGMD app, maps sysperiod back onto the detail flags, the reverse of
     * initUserDimValue. Other apps and operations are left unchanged.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        IDataModel iDataModel = this.getModel();
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        if ("save".equals(operateKey)) {
            switch (application) {
                case BGMD:
                    String sysperiod = (String)iDataModel.getValue(SYSPERIOD);
                    // An unrecognized sysperiod leaves all flags as they are.
                    switch (sysperiod) {
                        case "2":
                            iDataModel.setValue("isdetailtomonth", 1);
                            break;
                        case "1":
                            iDataModel.setValue("isdetailtoqrt", 1);
                            iDataModel.setValue("isdetailtomonth", 0);
                            break;
                        case "0":
                            iDataModel.setValue("isdetailtohalfyear", 1);
                            iDataModel.setValue("isdetailtomonth", 0);
                            break;
                        default:
                    }
                default:
            }
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("save".equals(key)) {
            // Success needs both validation and the operation to pass. Only the first saved pk is
            // synced to epbs and returned to the parent.
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess()
                    && e.getOperationResult().isSuccess();
            if (issuccess) {
                ModelSyncHelper.saveEpbsModel((Long)e.getOperationResult().getSuccessPkIds().get(0), (String)this.getModel().getValue("reporttype"));
                this.getView().returnDataToParent(e.getOperationResult().getSuccessPkIds().get(0));
                this.getView().close();
            } else {
                List<IOperateInfo> errorInfos = e.getOperationResult().getAllErrorOrValidateInfo();
                // The general result message is shown only when no error or validation details
                // exist.
                if (errorInfos == null || errorInfos.isEmpty()) {
                    this.getView().showTipNotification(e.getOperationResult().getMessage());
                }
            }
        }

    }

    /**
     * The sysperiod tag shows only in eb, and the sysperiod field itself is always hidden. Outside
     * eb, moretag shows only when the Shrek OLAP service is started.
     */
    private void hideItems() {
        IFormView iFormView = this.getView();
        Boolean isEb = this.isEb();
        iFormView.setVisible(isEb, "sysperiodtag");
        iFormView.setVisible(false, "sysperiod");
        if (isEb) {
            this.setControlWidth("startfy", iFormView);
            this.setControlWidth("presetyear", iFormView);
        } else {
            iFormView.setVisible(ShrekOlapServiceHelper.isStartShrek(), "moretag");
        }

    }

    /**
     * Overrides only the control width metadata, with a fixed 230px.
     */
    private void setControlWidth(String key, IFormView iFormView) {
        Map<String, Object> dataMap = new HashMap<>(4);
        dataMap.put("w", "230px");
        iFormView.updateControlMetadata(key, dataMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        if ("btn_edit".equals(key)) {
            // A model cannot be saved without a data source. The tip is shown and nothing is
            // written.
            Object datasource = this.getModel().getValue("datasource");
            if(datasource == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据源", "DataModelImportBillPlugin_14", "epm-eb-formplugin", new Object[0]));
                return;
            }

            saveModel();
        }

    }

    /**
     * Loads the stored epm_model by the form's pk and copies the editable fields onto it. If the
     * name check returns a message, the method stops and nothing is saved.
     */
    private void saveModel() {
        String orify = this.getPageCache().get("startfy");
        String fy = this.getModel().getValue("startfy").toString();
        Object datasource = this.getModel().getValue("datasource");
        Object modelId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");

        String description = getModel().getValue("description").toString();
        model.set("description", description);
        model.set("modifier", UserUtils.getUserId());
        model.set("modifytime", TimeServiceHelper.now());
        model.set("name", this.getModel().getValue("name"));
        model.set("datasource", datasource);
       
        // 校验模型名称是否重复
        String checkStr = ModelValidatorUtils.exitsName(model);
		if (StringUtils.isNotEmpty(checkStr)) {
			getView().showTipNotification(checkStr);
			return;
		}
        // Runs only when the start year changed. insertYear and updateBeginDateReference each
        // write to storage before the model save below. A failure in either throws and skips that
        // save.
        if (!fy.equals(orify)) {
            this.insertYear(orify, fy, model);
            model.set("startfy", fy);
            // 修改startfy时，也要修改presetyear。
            model.set("presetyear", getModel().getValue("presetyear"));
            this.updateBeginDateReference(modelId);
        }
        SaveServiceHelper.save(new DynamicObject[]{model});
        // After saving, the data source state, scenario-version cache, cube version and cached
        // model are all refreshed. The model is then synced to epbs with the form's report type.
        ModelUtils.updateDataSourceState();
        CacheServiceHelper.clearCacheByScenVer();
        CubeUtils.updateCubeVersion(model.getLong("id"));
        ModelCacheContext.removeModel(model.getLong("id"));
        ModelSyncHelper.saveEpbsModel(model.getLong("id"), (String) this.getModel().getValue("reporttype"));
        getView().returnDataToParent(model);
        // The dirty flag is cleared before close(), so the programmatic edits are not treated as
        // unsaved changes.
        this.getModel().setDataChanged(false);
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("修改成功", "BgmdModelEdit_3", "epm-eb-formplugin", new Object[0]));
        this.getView().close();
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Under epm_modelview, every close returns "success" to the parent, whether or not a save
        // happened.
        if ("epm_modelview".equals(((BaseView)e.getSource()).getFormShowParameter().getParentFormId())) {
            this.getView().returnDataToParent("success");
        }

    }

    /**
     * Adds members for the years between the new and the old start. For example, orify 27 (2023)
     * and fy 25 (2021) give num 2, creating FY2021 and FY2022 with dseq 1 and 2. The existing year
     * members are then shifted by 2, so the new ones sort first.
     */
    private void insertYear(String orify, String fy, DynamicObject model) {
        int oldfy = 1997 + Integer.parseInt(orify) - 1;
        int newfy = 1997 + Integer.parseInt(fy) - 1;
        int num = oldfy - newfy;
        DynamicObject[] memTree = new DynamicObject[num];
        QFilter qfmodel = new QFilter("model", "=", model.get("id"));
        QFilter qfdim = new QFilter("parent.number", "=", "AllYear");
        // Sorted by dseq descending, so olds[0] is the last existing year. Its dimension, level
        // and parent are copied onto each new member.
        DynamicObject[] olds = BusinessDataServiceHelper.load("epm_yearmembertree", "id,name,number,model,dimension,dseq,parent,parent.longnumber,level", new QFilter[]{qfdim, qfmodel}, "dseq desc");
        if (olds != null && olds.length != 0) {
            // 在已有财年之前补充新增的财年成员
            for(int i = 0; i < num; ++i) {
                String number = "FY" + (newfy + i);
                String name = ResManager.loadResFormat("%1年", "BgmdModelEdit_5", "epm-eb-formplugin", new Object[]{newfy + i});
                DynamicObject lastmemtree = olds[0];
                DynamicObject fymemtree = BusinessDataServiceHelper.newDynamicObject("epm_yearmembertree");
                fymemtree.set("model", model);
                fymemtree.set("dimension", lastmemtree.get("dimension"));
                fymemtree.set("aggoprt", AggOprtEnum.ADD.getSign());
                fymemtree.set("level", lastmemtree.get("level"));
                fymemtree.set("isleaf", aTrue);
                fymemtree.set("number", number);
                fymemtree.set("name", name);
                fymemtree.set("membersource", MemberSourceEnum.ADD.getIndex());
                fymemtree.set("dseq", i + 1);
                fymemtree.set("parent", lastmemtree.get("parent"));
                // The long number extends the parent's long number with "!" and the new number,
                // for example parent + "!FY2021".
                fymemtree.set("longnumber", lastmemtree.getString("parent.longnumber") + "!" + number);
                fymemtree.set("status", "C");
                fymemtree.set("enable", 1);
                fymemtree.set("modifier", UserUtils.getUserId());
                fymemtree.set("modifytime", TimeServiceHelper.now());
                memTree[i] = fymemtree;
            }

            BusinessDataWriter.save(memTree[0].getDataEntityType(), memTree);

            for (DynamicObject obj : olds) {
                obj.set("dseq", obj.getInt("dseq") + num);
            }

            // Existing members are saved after the new ones, with their dseq raised by num, so
            // sequence numbers stay unique.
            BusinessDataWriter.save(olds[0].getDataEntityType(), olds);
        } else {
            // A model with no child members under AllYear cannot be extended, so the save is
            // refused.
            throw new KDBizException(ResManager.loadKDString("财年维度数据错误，保存失败。", "BgmdModelEdit_4", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Lists 26 start years, from 20 years back to 5 ahead. For 2024 the labels are 2004..2029 and
     * the values are indexes 8..33.
     */
    private void buildStartYears() {
        ComboEdit edit = (ComboEdit) getView().getControl("startfy");
        LocalDate today = LocalDate.now();
        int curYear = today.getYear();
        int firstYear = 1997;
        int index = curYear - firstYear + 1;
        int startTitle = curYear - 20;
        int startValue = index - 20;
        List<String[]> keysAndValues = new ArrayList(10);

        // Outside zh_CN and zh_TW, the label is the bare year; Chinese locales use the "%1年"
        // resource format.
        boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW) ? true : false;
        for(int i = 0; i < 26; ++i) {
            String[] keysAndValue = new String[]{language ? String.valueOf(startTitle) : ResManager.loadResFormat("%1年", "BgmdModelEdit_5", "epm-eb-formplugin", new Object[]{startTitle}), String.valueOf(startValue)};
            keysAndValues.add(keysAndValue);
            ++startTitle;
            ++startValue;
        }

        FormUtils.customDynamicEnum(keysAndValues, edit);
    }

    private boolean isEdit() {
        return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
    }

    /**
     * True only for the eb app id (case-insensitive) when the form is not the new eb form.
     */
    private  Boolean isEb() {
        return "eb".equalsIgnoreCase(this.getView().getFormShowParameter().getAppId()) && !this.isNewEbForm();
    }

    /**
     * Takes the id of the first epbs_datasource found. With no data source it returns 0, whatever
     * olap.config holds.
     */
    private  long getDataSource() {
        DynamicObjectCollection dataSources = QueryServiceHelper.query(
                "epbs_datasource", "id", new QFilter[0]);
        if (!dataSources.isEmpty()) {
            return ((DynamicObject) dataSources.get(0)).getLong("id");
        }
        String olapConfig = System.getProperty("olap.config");
        if (StringUtils.isEmpty(olapConfig)) {
            return 0L;
        }

        return 0L;
    }


    @Override
    public boolean isCheckModel(){
        return false;
    }

    /**
     * Fills detailedto with every DetailedPeriodEnum entry. The first entry whose own Boolean flag
     * is true becomes the selection. Each enum key must name a Boolean field, because its value is
     * cast to boolean.
     */
    private void buildPeriodComboEdit(){
        IDataModel iDataModel = this.getModel();
        ComboEdit detailedto = (ComboEdit) getControl("detailedto");

        DetailedPeriodEnum[] values = DetailedPeriodEnum.values();
        List<ComboItem> list = new ArrayList(values.length);
        boolean isSelect = false;

        for (DetailedPeriodEnum value : values) {
            String peirod = value.getKey();
            list.add(new ComboItem(new LocaleString(value.getName()), peirod));
            if (!isSelect && (boolean) iDataModel.getValue(peirod)) {
                isSelect = true;
                List<DetailedPeriodEnum.PulldownValue> pulldownValues = value.getPulldownValues();
                // An entry without pulldown values hides containperiod and leaves detailedto
                // unset.
                if(pulldownValues == null) {
                    this.getView().setVisible(Boolean.FALSE, "containperiod");
                } else {
                    ComboEdit containperiod = (ComboEdit) getControl("containperiod");
                    List<ComboItem> subList = new ArrayList(pulldownValues.size());
                    int count = 0;

                    for (DetailedPeriodEnum.PulldownValue pValue : pulldownValues) {
                        String subKey = pValue.getKey();
                        subList.add(new ComboItem(new LocaleString(pValue.getName()), subKey));
                        // Counts true sub-flags, skipping No and the combined entry. A count of 0
                        // selects No, 1 keeps that key, and 2 selects the combined
                        // half-year-and-season entry.
                        boolean isTrue = pValue != DetailedPeriodEnum.PulldownValue.No
                                && pValue != DetailedPeriodEnum.PulldownValue.PHalfYearAndSeason
                                && (boolean) iDataModel.getValue(subKey);
                        if(isTrue) {
                            iDataModel.setValue("containperiod", subKey);
                            count++;
                        }
                    }

                    containperiod.setComboItems(subList);
                    if(count == 0) {
                        iDataModel.setValue("containperiod", DetailedPeriodEnum.PulldownValue.No.getKey());
                    }else if(count == 2) {
                        iDataModel.setValue("containperiod", DetailedPeriodEnum.PulldownValue.PHalfYearAndSeason.getKey());
                    }

                    iDataModel.setValue("detailedto", peirod);
                }
            }
        }

        detailedto.setComboItems(list);
    }


    /**
     * Shows containperiod and fills it with the pulldowns of the chosen entry. It defaults to the
     * combined entry for Month and to SHalfYear for any other entry.
     */
    private void buildSubPeriodComboEdit(String value) {
        List<DetailedPeriodEnum.PulldownValue> pulldownValues = DetailedPeriodEnum.getEnumByKey(value).getPulldownValues();
        if(pulldownValues == null) {
            this.getView().setVisible(Boolean.FALSE, "containperiod");
        } else {
            this.getView().setVisible(aTrue, "containperiod");
            ComboEdit containperiod = (ComboEdit) getControl("containperiod");
            List<ComboItem> subList = new ArrayList(pulldownValues.size());

            for (DetailedPeriodEnum.PulldownValue pValue : pulldownValues) {
                subList.add(new ComboItem(new LocaleString(pValue.getName()), pValue.getKey()));
            }

            containperiod.setComboItems(subList);
            if(DetailedPeriodEnum.Month.getKey().equals(value)) {
                this.getModel().setValue("containperiod", DetailedPeriodEnum.PulldownValue.PHalfYearAndSeason.getKey());
            } else {
                this.getModel().setValue("containperiod", DetailedPeriodEnum.PulldownValue.SHalfYear.getKey());
            }
        }
    }




}
