/*
 * Drives the create and edit form for a rolling budget configuration. When a new record is
 * created, it reads the model id from the form's custom parameters and keeps it in the page cache,
 * where getModelId reads it back. The F7 pickers are limited to that model's members or templates
 * through beforeF7Select and setF7Filter. A save is cancelled when the chosen basis type needs
 * templates and none are picked. After a save, if the start period has no rolling-budget data type
 * member yet, one is built, saved, cached, quoted and, when OLAP is on, pushed to the cubes.
 * Toolbar items open the roll-init dialog, a reference-record picker or the history list, and once
 * an init record exists the fields are locked.
 */
package kd.epm.eb.formplugin.rollingbudget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.RollBudgetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 滚动预算新建、编辑插件
 */
public class EbRollConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Field keys of the form; the same strings also serve as F7 control keys, toolbar item keys
     * and close-callback action ids, so renaming one affects every use.
     */
    private static final String REFERENCERECORD = "referencerecord";

    public static final String STARTDATE = "startdate";

    public static final String DATATYPE = "datatype";

    public static final String ROLLVERSION = "rollversion";

    public static final String VERSION = "version";

    public static final String BASISTYPE = "basistype";

    public static final String ACTVERSION = "actversion";

    public static final String ROLLTEMPLATE = "rolltemplate";

    public static final String DATAVERSION = "dataversion";

    public static final String MODEL = "model";




    /**
     * Shared helper used to look up init records, templates and roll configs of a model.
     */
    private RollBudgetServiceHelper instance = RollBudgetServiceHelper.getInstance();

    /**
     * Each key passed to addBeforeF7SelectListeners must name a BasedataEdit control, because the
     * helper fetches the control and attaches this plugin as its listener.
     */
    @Override
    public void initialize() {
        super.initialize();
        TextEdit description = this.getControl("description");
        description.addClickListener(this);
        this.addBeforeF7SelectListeners(STARTDATE, ROLLVERSION, VERSION, DATATYPE, ACTVERSION, ROLLTEMPLATE);
    }

    /**
     * Runs only for a new record. The model id must arrive in the custom parameters under "model",
     * and it is cached before anything calls getModelId. The actual version defaults to the
     * model's version member numbered ACTUAL, which the model is expected to have.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        IDataModel model = getModel();
        String modelId = customParams.get(MODEL).toString();
        getPageCache().put(MODEL, modelId);
        model.setValue(MODEL, modelId);
        DynamicObject dynamicObject = queryDimMember("epm_versionmembertree", "ACTUAL", Long.valueOf(modelId), "id");
        model.setValue(ACTVERSION, dynamicObject.getString("id"));
        setStartDateFilter(Convert.toLong(modelId));
    }


    /**
     * When status is "edit", the model id is cached here as well, so getModelId works for a record
     * that is being edited.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 编辑状态，禁用部分字段
        if ("edit".equals(this.getView().getFormShowParameter().getCustomParam("status"))) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String modelId = customParams.get(MODEL).toString();
            getPageCache().put(MODEL, modelId);
            Object nameValue = getModel().getValue("name");
            String name = nameValue == null ? null : nameValue.toString();
            // A record without a name has its config fields enabled first; setViewEnable then runs
            // afterwards and can still lock them when an init record exists, so the order of these
            // two steps decides the final state.
            if( name == null) {
                this.getView().setEnable(Boolean.TRUE, new String[]{ROLLVERSION, DATATYPE, VERSION, BASISTYPE, ROLLTEMPLATE, REFERENCERECORD, "description"});
            }
            setViewEnable(Convert.toLong(modelId));
            // Clears the changed flag after binding, so toRollInit's unsaved-changes check reacts
            // only to edits the user makes later.
            getModel().setDataChanged(false);
        }
    }

    /**
     * Returns the ftrialid values stored for one id and source in t_eb_rollinitrecordtrial. An
     * empty id or source gives an empty list without running a query, and the dataset is closed in
     * finally even if reading a row fails.
     */
    private List<String> queryAuditTrialIds(Long id, String source) {
        List<String> auditTrialIds = new LinkedList<>();
        if (IDUtils.isEmptyLong(id) || StringUtils.isEmpty(source)) {
            return auditTrialIds;
        }

        DataSet ds = null;
        Row row = null;
        try {
            ds = DB.queryDataSet("auditTrial", DBRoute.of("epm"),
                    "select ftrialid from t_eb_rollinitrecordtrial where fid = ? and fsource = ?",
                    new Object[]{id, source});
            if (ds != null) {
                while (ds.hasNext()) {
                    row = ds.next();
                    auditTrialIds.add(row.getString("ftrialid"));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return auditTrialIds;
    }

    /**
     * Only the operation key "save" is checked; rolltemplateIsNull may set evt.cancel to stop the
     * save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String type = ((AbstractOperate) evt.getSource()).getOperateKey();
        if (type.equals("save")) {
            rolltemplateIsNull(evt);
        }
    }

    /**
     * After a save, checkResult decides whether a data type member is needed. For example, with
     * start period FY2024.M03 it looks for leaf members under DataType!RollBudget! whose number
     * starts with "FY2024.M03". The member built on the first save is numbered
     * FY2024.M03RollBudget, so a second save finds it and creates nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opType = ((FormOperate)args.getSource()).getType();
        if ("save".equals(opType)) {
            Long id = IDUtils.toLong(getModel().getValue("id"));
            Boolean result = checkResult();
            if (result.equals(Boolean.FALSE)) {
                DynamicObject epm_datatypemembertree = fillDataTypeMember();
                // SaveServiceHelper.save returns the saved objects; element 0 is the new member,
                // which is handed on to the OLAP sync.
                Object[] save = SaveServiceHelper.save(new DynamicObject[]{ epm_datatypemembertree });
                DynamicObject dataType_rollBudget = BusinessDataServiceHelper.loadSingle("epm_datatypemembertree", "isLeaf", new QFilter[]{new QFilter("model", "=", getModelId()),
                        new QFilter("number", "=", "RollBudget")});
                // The RollBudget parent now has a child, so its isLeaf flag is set to "0".
                if (dataType_rollBudget != null) {
                    dataType_rollBudget.set("isLeaf", "0");
                    SaveServiceHelper.update(dataType_rollBudget);
                }
                // The cache is refreshed before the quote is added, because addDataTypeMemberQuote
                // looks up the new member by number in the model cache and would not find it in
                // the old cache.
                refreshCache(epm_datatypemembertree);
                addDataTypeMemberQuote(epm_datatypemembertree);
                if (ShrekOlapServiceHelper.isStartShrek()) {
                    syncOlapData((DynamicObject)save[0]);
                }
            }
            addDimMemberQuote();

            // The log name defaults to the "add" text and switches to the "modify" text when the
            // form was opened in EDIT status. The description template receives the record id as
            // its only argument.
            MultiLangEnumBridge opName = new MultiLangEnumBridge("滚动预算新增", "EbRollConfigPlugin_8", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("修改内容：%1$s", "EbRollConfigPlugin_10", "epm-eb-formplugin");
            if (getView().getFormShowParameter().getStatus().getValue()==OperationStatus.EDIT.getValue()) {
                opName = new MultiLangEnumBridge("滚动预算修改", "EbRollConfigPlugin_9", "epm-eb-formplugin");
            }
            OperationLogUtil.log(getView().getFormShowParameter().getAppId(), getView().getFormShowParameter().getFormId(),
                    null, "edit", opName, opDescription, new String[]{IDUtils.toString(id)});

        }
    }

    /**
     * Builds at most one quote that links the new DataType member to this roll config, using the
     * form id as the quoting record and RollBudget as the resource. It sends the quote to the
     * MemberQuoteService "save" through DispatchServiceHelper. A member with no number produces no
     * quote and no call.
     */
    private void addDataTypeMemberQuote(DynamicObject dataTypeMemberObject) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();

        Long modelId = modelCacheHelper.getModelobj().getId();
        Long quoteId = (Long)getModel().getValue("id");

        List<MemberQuoteDao> quotes = new LinkedList<>();
        String trgDTNumber = dataTypeMemberObject.getString("number");
        if(trgDTNumber!=null) {
            Dimension dimension = dimensionMap.get(SysDimensionEnum.DataType.getNumber());
            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), dimension.getMember(0L, trgDTNumber).getId(), MemberQuoteResourceEnum.RollBudget, quoteId));
        }

        if (quotes.size()>0) {
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /**
     * 同步OLAP数据
     */
    protected void syncOlapData(DynamicObject dyTree) {
        //获取模型
        DynamicObject modelObj = (DynamicObject) getModel().getValue(MODEL);
        // The model value on the form is reloaded in full from epm_model, so that Model.of and the
        // config lookup get a complete object.
        modelObj = BusinessDataServiceHelper.loadSingle(modelObj.get("id"), "epm_model");
        String dimensionNumber = SysDimensionEnum.DataType.getNumber();

        //1.获取数据集信息
        List<Dataset> datasets = getDataSets(modelObj, dyTree);
        // With no dataset for the DataType dimension, no cube is touched.
        if (datasets.size() > 0) {
            //2.获取默认配置
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelObj);
            //3.构建模型对象
            Model model = Model.of(modelObj);

            //4.更新成员
            String selectFields = "id,number,dseq,aggoprt,isleaf,storagetype,level";
            // The RollBudget parent and its children are read after the new member has been saved.
            // The children therefore include that member, and updateCubeMember receives the
            // parent's current child list.
            DynamicObject rollBudget = queryDimMember("epm_datatypemembertree", "RollBudget", modelObj.getLong("id"), selectFields);
            List<DynamicObject> children = DimensionServiceHelper.queryChildren(selectFields, rollBudget.getLong("id"), "epm_datatypemembertree");

            // The new member is added to the cubes first and the parent is updated after, so the
            // parent's child list names a member the cubes already hold.
            ShrekOlapServiceHelper.addCubeMembers(model, datasets, dimensionNumber, Member.of(Collections.singletonList(dyTree), false), config);
            ShrekOlapServiceHelper.updateCubeMember(model, datasets, dimensionNumber, Member.of(rollBudget, children), config);
        }
    }



    /**
     * Asks DatasetServiceHelper for the model's datasets keyed by the DataType dimension number;
     * dyTree is passed in but not used in this implementation.
     */
    protected List<Dataset> getDataSets(DynamicObject modelObj, DynamicObject dyTree) {
        return DatasetServiceHelper.getDatasets(modelObj, SysDimensionEnum.DataType.getNumber());
    }

    /**
     * Builds an unsaved DataType member from the form values. The start date, actual version, name
     * and model must all be set. The member's parent is the model's RollBudget member, and its
     * bizmodel is the application scenario numbered "002".
     */
    private DynamicObject fillDataTypeMember() {
        DynamicObject epm_datatypemembertree = BusinessDataServiceHelper.newDynamicObject("epm_datatypemembertree");
        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        // 数据类型维度
        DynamicObject dimension = DimensionServiceHelper.queryDimensionByNumber(model.getLong("id"), "id,number", "DataType");
        // 数据类型成员：编码、名称、业务模型、父级成员、汇总方式、启用日期、说明默认启用
        String number = ((DynamicObject) getModel().getValue(STARTDATE)).getString("number")+"RollBudget";
        String name = getModel().getValue("name").toString();
        epm_datatypemembertree.set("number", number);
        epm_datatypemembertree.set("name", name);
        // 查询滚动预算应用场景id
        DynamicObject biz = queryAppSceByNumber(model.getLong("id"), "002", ResManager.loadKDString("滚动预算", "EbRollConfigPlugin_2", "epm-eb-formplugin"), "id");
        epm_datatypemembertree.set("bizmodel", Long.valueOf(biz.getLong("id")));
        DynamicObject parent = queryDimMember("epm_datatypemembertree", "RollBudget", model.getLong("id"), "id, level, longnumber");
        epm_datatypemembertree.set("parent", Long.valueOf(parent.getLong("id")));
        epm_datatypemembertree.set("aggoprt", "5");
        // 选择的实际版本
        String dataVersionId = ((DynamicObject) getModel().getValue("actversion")).getString("id");
        epm_datatypemembertree.set("dataversion", dataVersionId);
        // 根据选择的起始期间，将启用日期设为该期间第一天
        String periodNumber = ((DynamicObject)getModel().getValue(STARTDATE)).getString("number");
        // The period number is split on dots and the "FY" and "M" markers are stripped. For
        // example, FY2024.M03 gives year 2024 and month 3, so new Date(124, 2, 1) is 1 March 2024.
        // This deprecated constructor counts years from 1900 and months from 0.
        String[] splits = periodNumber.split("\\.");
        int year = Integer.parseInt(splits[0].replaceFirst("FY",""));
        int month = Integer.parseInt(splits[1].replaceFirst("M",""));
        epm_datatypemembertree.set("datestart", new Date(year-1900, month-1, 1));
        epm_datatypemembertree.set("description", getModel().getValue("description"));
        epm_datatypemembertree.set("status", "C");
        epm_datatypemembertree.set("enable", "1");
        // The level is one below the parent, and dseq comes from DimensionServiceHelper for the
        // parent's children.
        int level = parent.getInt("level") + 1;
        epm_datatypemembertree.set("level", Integer.valueOf(level));
        epm_datatypemembertree.set("createtime", TimeServiceHelper.now());
        epm_datatypemembertree.set("modifytime", TimeServiceHelper.now());
        epm_datatypemembertree.set("isleaf", "1");
        epm_datatypemembertree.set("creator", creator);
        epm_datatypemembertree.set("modifier", creator);
        int dSeq = DimensionServiceHelper.getDSeq(parent.getLong("id"), "epm_datatypemembertree");
        epm_datatypemembertree.set("dseq", Integer.valueOf(dSeq));
        // The long number appends the new number to the parent's path with "!". This is the
        // DataType!RollBudget! prefix that checkResult filters on.
        epm_datatypemembertree.set("longnumber", parent.getString("longnumber") + "!" + number);
        // 成员来源为新增
        epm_datatypemembertree.set("membersource", MemberSourceEnum.ADD.getIndex());
        epm_datatypemembertree.set("shownumber", number);
        epm_datatypemembertree.set(MODEL, model);
        epm_datatypemembertree.set("dimension", dimension);

        return epm_datatypemembertree;
    }


    /**
     * When the basis type is "2", at least one roll template is required. An empty template list
     * shows a tip and sets evt.cancel, which stops the save before it runs.
     */
    private void rolltemplateIsNull(BeforeDoOperationEventArgs evt) {
        String basistype_value = (String) getModel().getValue("basistype");
        DynamicObjectCollection rolltemplateList = (DynamicObjectCollection) getModel().getValue("rolltemplate");
        if (("2").equals(basistype_value) && rolltemplateList.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("依据类型选择“模板复制”，滚动模板为必填项。",
                    "EbRollConfigPlugin_5", "epm-eb-formplugin"));
            evt.cancel = true;
            return;
        }
    }

    /**
     * Returns TRUE when the model already has a leaf member under DataType!RollBudget! whose
     * number starts with the start period number. If no start period is set, the number filter is
     * left out and any such leaf member counts.
     */
    private Boolean checkResult() {
        IDataModel model = getModel();
        Long modelId = (Long)model.getDataEntity().getLong("model_id");
        DynamicObject startPeriod = (DynamicObject)model.getDataEntity().getDynamicObject(STARTDATE);
        List<QFilter> filters = new ArrayList(16);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("longnumber", "like", "DataType!RollBudget!%"));
        filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
        if (startPeriod != null) {
            filters.add(new QFilter("number", "like", startPeriod.getString("number") + "%"));
        }

        return QueryServiceHelper.exists("epm_datatypemembertree", (QFilter[])filters.toArray(new QFilter[0]));
    }

    /**
     * Item clicks from both toolbars, tbmain and advcontoolbarap, reach itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Only three item keys are handled here; any other key does nothing beyond the superclass
     * handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "barrollinit":
                toRollInit();
                break;
            case "referencerecord":
                toRollGist();
                break;
            case "historyrecord":
                toHistoryRecord();
                break;
        }
    }

    /**
     * Choosing a start period fills the name from the localized "%1滚动预算" pattern using the
     * period's name. Clearing the start period leaves the name unchanged.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (STARTDATE.equals(e.getProperty().getName())) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                String startDateName = newValue.getString("name");
                this.getView().getModel().setValue("name", ResManager.loadResFormat("%1滚动预算", "EbRollConfigPlugin_0", "epm-eb-formplugin", startDateName));
            }
        }
    }

    /**
     * The action id tells which dialog closed. REFERENCERECORD is the reference picker opened by
     * toRollGist, and barrollinit is the roll-init dialog opened by openRollInitPage.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String dimNumber = closedCallBackEvent.getActionId();
        Long modelId = getModelId();
        // 选择参考记录
        if (REFERENCERECORD.equals(dimNumber)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData != null && returnData.size() > 0) {
                // rollinitrecord表id
                Long id = (Long) returnData.get(0).getPrimaryKeyValue();
                DynamicObject rollinitrecord = BusinessDataServiceHelper.loadSingle(id, "eb_rollinitrecord");
                IDataModel model = getModel();
                // The data type is not copied directly. It is looked up again from the reference
                // config's start period number, through the same getDataType call that
                // openRollInitPage uses.
                DynamicObject dataType = RollBudgetServiceHelper.getInstance().getDataType(modelId,
                        rollinitrecord.getString("rollconfig.startdate.number"));
                model.setValue(DATATYPE, dataType.getLong("id"));
                model.setValue(VERSION, rollinitrecord.getLong("rollconfig.rollversion.id"));
                model.setValue(BASISTYPE ,rollinitrecord.getString("rollconfig.basistype"));
                List<Long> rolltemList = instance.queryTemplateById(rollinitrecord.getLong("rollconfig.id"), modelId);
                if (rolltemList != null && rolltemList.size() > 0) {
                    // The template ids are re-read from eb_templateentity. The array has one slot
                    // per id and is filled in query order.
                    Long[] tems = new Long[rolltemList.size()];
                    QFilter q2 = new QFilter("id", "in", rolltemList);
                    DynamicObjectCollection rolltemplateList = QueryServiceHelper.query("eb_templateentity", "id, name, number", new QFilter[]{q2});
                    for (int i = 0; i < rolltemplateList.size(); ++i) {
                        tems[i] = ((DynamicObject) rolltemplateList.get(i)).getLong("id");
                    }
                    model.setValue(ROLLTEMPLATE, tems);
                }
            }
        } else if ("barrollinit".equals(dimNumber)) {
            // After the roll-init dialog closes, an init record may now exist, so the lock state
            // is checked again.
            setViewEnable(modelId);
        }
    }

    /**
     * If the helper finds an init record for this config id, the save button and the config fields
     * are disabled. The "bar_save"="disable" flag is also cached, so toRollInit can open the
     * dialog without the unsaved-changes check.
     */
    private void setViewEnable(Long modelId) {
        String id = getModel().getValue("id").toString();
        DynamicObject rollinitrecord = instance.queryOneRecord(Long.valueOf(id), modelId);
        if (rollinitrecord != null) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save", ROLLVERSION, DATATYPE, VERSION, BASISTYPE, ROLLTEMPLATE, REFERENCERECORD, "description"});
            getPageCache().put("bar_save", "disable");
        }
    }

    private void addDimMemberQuote() {
    }
    /**
     * A locked config opens the roll-init page directly. Otherwise the form must have no unsaved
     * changes, because the dialog receives the saved config's id and values.
     */
    private void toRollInit() {
        String bar_save = getPageCache().get("bar_save");
        if("disable".equals(bar_save)) {
            openRollInitPage();
        } else {
            Boolean dataChanged = this.getModel().getDataChanged();
            if(dataChanged) {
                getView().showTipNotification(ResManager.loadKDString("方案配置已改变请先保存。", "EbRollConfigPlugin_11", "epm-eb-formplugin"));
                return;
            } else {
                openRollInitPage();
            }
        }

    }

    /**
     * Opens eb_rollinit as a modal dialog with the config's values as custom parameters. The
     * model, start date, data type, both versions and the actual version must all be filled, since
     * their ids are read without checks. Closing the dialog calls back with "barrollinit".
     */
    private void openRollInitPage() {
        FormShowParameter form = new FormShowParameter();
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setStatus(OperationStatus.ADDNEW);
        form.setFormId("eb_rollinit");
        form.setCaption(ResManager.loadKDString("滚动初始化信息确认", "EbRollConfigPlugin_6", "epm-eb-formplugin"));
        form.setCloseCallBack(new CloseCallBack(this, "barrollinit"));
        // 页面数据
        Long model = ((DynamicObject)getModel().getValue(MODEL)).getLong("id");
        Long startdate = ((DynamicObject)getModel().getValue(STARTDATE)).getLong("id");
        Long datatype = ((DynamicObject)getModel().getValue(DATATYPE)).getLong("id");
        Long rollversion = ((DynamicObject)getModel().getValue(ROLLVERSION)).getLong("id");
        Long version = ((DynamicObject)getModel().getValue(VERSION)).getLong("id");
        Long actualVersion = ((DynamicObject)getModel().getValue(ACTVERSION)).getLong("id");
        String basistype = (String)getModel().getValue(BASISTYPE);
        Long id = (Long)getView().getModel().getValue("id");
        String number = (String)getModel().getValue("number");
        DynamicObjectCollection rolltemplate = (DynamicObjectCollection)getModel().getValue("rolltemplate");

        // Each rolltemplate entry holds its template in fbasedataid. The collected ids are sent as
        // a Base64 serialized list, because the custom parameters carry simple values.
        List<Long> rolltemplateIds = new ArrayList(16);
        for (DynamicObject dynamicObject : rolltemplate) {
            long templateid = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
            rolltemplateIds.add(templateid);
        }
        DynamicObject dynamicObjectDataType = RollBudgetServiceHelper.getInstance().getDataType(model, ((DynamicObject)getModel().getValue(STARTDATE)).getString("number"));
        Map<String, Object> params = new HashMap(16);
        params.put(MODEL, model);
        params.put(STARTDATE, startdate);
        params.put(DATATYPE, datatype);
        params.put(ROLLVERSION, rollversion);
        params.put(VERSION, version);
        params.put(ACTVERSION, actualVersion);
        params.put(BASISTYPE, basistype);
        // trgdatatype is added only when getDataType finds a data type for the start period
        // number; otherwise the key is absent.
        if (dynamicObjectDataType != null) {
            params.put("trgdatatype", dynamicObjectDataType.getLong("id"));
        }

        params.put("id", id);
        params.put("rollConfigNumber", number);
        params.put("rollConfigId", id);
        params.put("name", id);
        params.put("rolltemplateIds", SerializationUtils.serializeToBase64(rolltemplateIds));
        form.setCustomParams(params);
        getView().showForm(form);
    }
    /**
     * Opens the reference-record picker as a single-select lookup whose close callback is
     * REFERENCERECORD. The id filter limits the rows to the newest init record per config and roll
     * version, and the rows are ordered by config number.
     */
    private void toRollGist() {
        ListShowParameter listShowParameter = selImportReferencerecord();
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setCustomParam("btn", REFERENCERECORD);
        // 根据模型，获取每个滚动配置和滚动版本最新的初始化记录
        Long modelId = getModelId();
        List<Long> rocords = getRocords(modelId);
        QFilter qf = new QFilter("id", "in", rocords);
        listShowParameter.getListFilterParameter().setFilter(qf);
        listShowParameter.getListFilterParameter().setOrderBy("rollconfig.number");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, REFERENCERECORD));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Opens the init-record list in a new main tab for this config, newest execution first.
     */
    private void toHistoryRecord() {
        ListShowParameter listShowParameter = createRollinitrecordPage();
        getView().showForm(listShowParameter);
    }

    /**
     * Only the six registered keys get filters and pickers; any other key keeps the default F7.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        BasedataEdit basedataEdit = ((BasedataEdit) f7.getSource());
        String key = basedataEdit.getKey();
        switch (key) {
            case STARTDATE:
            case ROLLVERSION:
            case VERSION:
            case DATATYPE:
            case ACTVERSION:
            case ROLLTEMPLATE:
                setF7Filter(f7, key);
                break;
            default:
                break;
        }

    }

    /**
     * Starts from the control's own filters, for example those set by setStartDateFilter, and adds
     * the model filter. Templates are also limited to a status other than "A" and to the datasets
     * from queryDataSetIds. The start date opens a leaf-only BudgetPeriod member F7. The versions
     * and data type open a leaf-only member F7 for the dimension from getDimNumByAction. Templates
     * keep the standard list F7.
     */
    private void setF7Filter(BeforeF7SelectEvent f7, String actionId) {
        ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(actionId)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }

        DynamicObject modelObj = (DynamicObject) getModel().getValue(MODEL);
        Long modelId = modelObj.getLong("id");
        qFilterList.add(new QFilter(MODEL, "=", modelId));
        if (ROLLTEMPLATE.equals(actionId)) {
            List<Long> dataSetIds = queryDataSetIds(); // 滚动预算,输出数据集
            qFilterList.add(new QFilter("templatestatus", "!=", "A"));
            qFilterList.add(new QFilter("dataset", "in", dataSetIds));
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        showParameter.setCustomParam(MODEL, modelId);
        f7.setFormShowParameter(showParameter);
        if (STARTDATE.equals(actionId)) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber()), ListSelectedRow.class.getName());
            f7Param.setOnlySelLeaf(true);
            NewF7Utils.openF7(f7, f7Param);
        } else if (!ROLLTEMPLATE.equals(actionId)) {
            String dimensionNum = getDimNumByAction(actionId);
            if (dimensionNum != null) {
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimensionNum), ListSelectedRow.class.getName());
                f7Param.setOnlySelLeaf(true);
                NewF7Utils.openF7(f7, f7Param);
            }
        }
    }
    /**
     * Maps a control key to its dimension number; every version key maps to Version, and a key not
     * listed gives null.
     */
    protected String getDimNumByAction(String actionId) {
        String dimensionNum = null;
        switch (actionId) {
            case "startdate":
                dimensionNum = SysDimensionEnum.BudgetPeriod.getNumber();
                break;
            case "rollversion":
            case "version":
            case "actversion":
                dimensionNum = SysDimensionEnum.Version.getNumber();
                break;
            case "datatype":
                dimensionNum = SysDimensionEnum.DataType.getNumber();
        }

        return dimensionNum;
    }

    /**
     * Attaches this plugin as the before-F7 listener of each control named in keys.
     */
    private void addBeforeF7SelectListeners(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }

    }

    /**
     * The list is filtered by this config's id and passes that id, the model id and the
     * "historyrecord" button marker to the list page.
     */
    private ListShowParameter createRollinitrecordPage() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("eb_rollinitrecordlist");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Long id = (Long)this.getView().getModel().getValue("id");
        QFilter qFilter = new QFilter("rollconfig", "=", id);
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        listShowParameter.getListFilterParameter().setOrderBy("executedate desc");
        listShowParameter.setCustomParam("rollconfig", id);
        listShowParameter.setCustomParam(MODEL, String.valueOf(this.getModelId()));
        listShowParameter.setCustomParam("btn", "historyrecord");
        return listShowParameter;
    }

    /**
     * Builds a modal 960x580 lookup over eb_rollinitrecord. It is limited to records whose roll
     * config belongs to the current model and is ordered by execution date, newest first. A model
     * with no configs gives an empty id list for the "in" filter.
     */
    private ListShowParameter selImportReferencerecord() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("eb_rollinitrecord");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCaption(ResManager.loadKDString("选择要导入的滚动数据", "EbRollConfigPlugin_7", "epm-eb-formplugin"));
        Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        DynamicObjectCollection rollList = this.instance.queryRollConfigByModelId(modelId);
        List<Long> arrayList = new ArrayList(10);
        if (rollList != null && rollList.size() > 0) {
            for (DynamicObject dy : rollList) {
                arrayList.add(dy.getLong("id"));
            }
        }

        QFilter qFilter = new QFilter("rollconfig", "in", arrayList);
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        listShowParameter.getListFilterParameter().setOrderBy("executedate desc");
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        return listShowParameter;
    }

    /**
     * The start-date control's filters are limited to this model's leaf members; setF7Filter later
     * adds to these filters.
     */
    private void setStartDateFilter(Long modelId) {
        BasedataEdit f7Fiter = this.getControl(STARTDATE);
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        QFilter filter2 = new QFilter("isleaf", "like", "1");
        List<QFilter> filterList = new ArrayList(16);
        filterList.add(filter1);
        filterList.add(filter2);
        f7Fiter.setQFilters(filterList);
    }

    /**
     * Returns 0 when the page cache has no model id yet, for example before afterCreateNewData or
     * afterBindData has stored it.
     */
    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        } else {
            return Long.valueOf(modelId);
        }
    }

    /**
     * Uses the same mapping as getDimNumByAction, but with literal dimension numbers: start date
     * to BudgetPeriod, the three version keys to Version, data type to DataType, and any other key
     * to null.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (STARTDATE.equals(controlKey)) {
            return "BudgetPeriod";
        } else if (!VERSION.equals(controlKey) && !ROLLVERSION.equals(controlKey) && !ACTVERSION.equals(controlKey)) {
            return DATATYPE.equals(controlKey) ? "DataType" : null;
        } else {
            return "Version";
        }
    }

    /**
     * Finds one member by model and number and returns only the requested fields; the result is
     * null when no member matches.
     */
    private DynamicObject queryDimMember(String entityNum, String memberNumber, Long modelId, String fields) {
        QFilter q1 = new QFilter("model", "=", modelId);
        QFilter q2 = new QFilter("number", "=", memberNumber);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityNum, fields, new QFilter[]{q1.and(q2)});
        return dynamicObject;
    }

    /**
     * 根据编码查询应用场景
     */
    private DynamicObject queryAppSceByNumber(Long modelId, String number, String name, String fields) {
        // Matches the scenario by number and model together and returns the requested fields of a
        // single row.
        QFilter q = new QFilter("number", "=", number);
        QFilter q3 = new QFilter("model", "=", modelId);
        return QueryServiceHelper.queryOne("eb_applicationscenario", fields, new QFilter[]{q.and(q3)});
    }

    /**
     * Resolves the rolling-budget datasets in three steps. It takes the scenario numbered "002",
     * then the business models that list that scenario, then the datasets of those business
     * models. It returns null when no business model or no dataset is found. The model id is read
     * from the page cache key "model".
     */
    private List<Long> queryDataSetIds() {
        Long modelId = IDUtils.toLong(getPageCache().get("model"));
        DynamicObject dynamicObject = queryAppSceByNumber(modelId, "002",
                ResManager.loadKDString("滚动预算", "EbRollConfigPlugin_2", "epm-eb-formplugin"), "id");
        DynamicObjectCollection dys = queryBusModel(modelId, dynamicObject.getLong("id"));
        if (dys == null || dys.size() == 0) {
            return null;
        }
        List<Long> busModelIds = new ArrayList(10);
        for (DynamicObject dy : dys) {
            busModelIds.add(dy.getLong("id"));
        }

        DynamicObjectCollection dataSets = queryDateSet(modelId, busModelIds);
        if (dataSets == null || dataSets.size() == 0) {
            return null;
        }
        List<Long> dataSetIds = new ArrayList(10);
        for (DynamicObject dy : dataSets) {
            dataSetIds.add(dy.getLong("id"));
        }
        return dataSetIds;
    }

    private DynamicObjectCollection queryBusModel(Long modelId, Long appScenarioId) {
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("scenarioentry.appscenario", "=", appScenarioId);
        DynamicObjectCollection dys = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{qf.and(qf2)});
        return dys;
    }

    private DynamicObjectCollection queryDateSet(Long modelId, List<Long> busModelIds) {
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("businessmodel","in", busModelIds);
        DynamicObjectCollection dys = QueryServiceHelper.query("eb_dataset", "id", new QFilter[]{qf.and(qf2)});
        return dys;
    }

    /**
     * Checks the member's dimension in the cube first, then forces the model cache to rebuild, so
     * that later lookups see the new member.
     */
    private void refreshCache(DynamicObject dynamicObject) {
        Long modelId = this.getModelId();
        if (dynamicObject != null) {
            CubeUtils.get().checkDimension(modelId, dynamicObject.getLong("dimension_id"));
        }

        ModelCacheContext.getOrCreate(modelId, true);
    }


    /**
     * Returns the newest init record per roll config and roll version in the model. Records are
     * grouped by those two columns and the largest fid in each group is taken. The result is empty
     * when the model has no init records.
     */
    private List<Long> getRocords(Long modelId) {
        List<Long> records = new ArrayList(10);
        String sql = "select max(c.fid) as fid from (select t1.fid, t1.frollconfig, t2.frollversion, t1.fexecutedate from t_eb_rollinit t1 join t_eb_rollconfig t2 on t1.frollconfig = t2.fid  where t1.fmodelid  = "
                + modelId
                +" \n" +
                ") c group by c.frollconfig, c.frollversion";

        DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql, null);

        try {
            while(ds != null && ds.hasNext()) {
                Row row = ds.next();
                records.add(row.getLong("fid"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return records;
    }
}
