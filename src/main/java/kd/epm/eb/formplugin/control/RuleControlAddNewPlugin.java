/*
 * Drives a form that creates or edits one budget control rule (eb_bgcontrolrulemain) with its
 * accounts, up to seven custom-dimension members, organisations, dates and coefficient.
 * afterCreateNewData maps the model's custom dimensions onto the packed fields userdefined1 onward
 * and caches those maps in the page cache, where initialize, onGetControl, the F7 handlers and the
 * save code read them on later requests. saveOrEdit checks the coefficient, then runs saveData or
 * editData inside one transaction and returns a result string to the opener. cacheOldData records
 * a snapshot that checkDataChanged compares against on close, so leaving with unsaved changes asks
 * first.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.SingleMemberF7Util;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The class is its own before-F7 listener for the model, account, business model and
 * custom-dimension fields, and its own single-member F7 handler. The overridden getters expose the
 * model id, business model id, checked organisations and dimension numbers to the interfaces it
 * implements.
 */
public class RuleControlAddNewPlugin extends AbstractFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, AllotOrg {

    /**
     * Plain logger, used here only to note when a save switches to the newAgain result.
     */
    private static Log log = LogFactory.getLog(RuleControlAddNewPlugin.class);

    /**
     * Records the message of any exception thrown inside the save transaction before that message
     * is rethrown as a business exception.
     */
    private static WatchLogger watchLog = BcmLogFactory.getWatchLogInstance(true, RuleControlAddNewPlugin.class);

    /**
     * One key serves as the control key, the data-model field and the custom parameter that
     * carries the model id as a string.
     */
    private static final String MODEL_KEY = "model";

    /**
     * Filled lazily by getCustomDimKeyNum from the cached userdefinedMap, which maps a dimension
     * number to a field key such as userdefined2. It stays null, and the load is retried on the
     * next call, while the cache holds nothing.
     */
    private Map<String, String> customDimKeyNums;

    @Override
    public void initialize() {
        super.initialize();
        // Runs on every request. It registers no controls until afterCreateNewData or
        // setDefVisable has cached the field map, and after that it registers them from the cache
        // each time.
        initDefineF7();
    }

    @Override
    public void registerListener(EventObject e) {
        // Each listener is attached only when its control exists, so a field missing from the form
        // is skipped without error.
        BasedataEdit basedataEditModel = (BasedataEdit) this.getControl(MODEL_KEY);
        if (basedataEditModel != null) {
            //基础资料f7的beforeF7select事件监听
            basedataEditModel.addBeforeF7SelectListener(this);
        }
        // bar_save and bar_addnew both lead to saveOrEdit in click; orgrange opens the
        // organisation picker there.
        this.addClickListeners(new String[]{"bar_save", "bar_addnew", "orgrange"});
        BasedataEdit dataEdit = this.getControl("mulquota");
        if (dataEdit != null) {
            //基础资料f7的beforeF7select事件监听
            dataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit basedataEditBuss = this.getControl("bussmodel");
        if (basedataEditBuss != null) {
            //基础资料f7的beforeF7select事件监听
            basedataEditBuss.addBeforeF7SelectListener(this);
        }
        // Seven is the number of userdefined fields that the save code writes into a dimension
        // row.
        for (int i = 1; i <= 7; i++) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl("userdefined" + i);
            if (basedataEdit != null) {
                //基础资料f7的beforeF7select事件监听
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The model id arrives as a string custom parameter and is parsed here; if the parameter
        // is missing, Long.valueOf throws NumberFormatException.
        Long modelId = Long.valueOf((String) customParams.get(MODEL_KEY));
        String pageState = (String) customParams.get("pageState");
        String userDefinedDimIds = (String) customParams.get(USER_DEFINED_DIM_IDS);


        this.getModel().setValue(MODEL_KEY, modelId);
        // Caching the id lets getModelId read it on later requests without going through the model
        // field.
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        this.getPageCache().put("pageState", pageState);
        // Kept exactly as the opener sent it; backfillData2Page later decodes it as a
        // Base64-serialized map from field key to dimension id.
        this.getPageCache().put(USER_DEFINED_DIM_IDS, userDefinedDimIds);


        //获取自定义维度，最多7个
        Map<String, String> defineDim2F7key = new HashMap<>(16);
        Map<String, String> difineDimKey2Names = new HashMap<>(16);
        Map<String, Long> difineDimKey2Ids = new HashMap<>(16);
        // Sorting by dseq decides which field each custom dimension gets: the first kept dimension
        // in sequence order takes userdefined1, the next takes userdefined2, and so on.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id,number,name",
                new QFBuilder()   //模型下自定义维度
                        .add("model", "=", modelId)
                        .add("issysdimension", "=", '0')
                        .toArray(), "dseq");//序号排




        // getBusinessModel reads the business model currently in the form. At this point that
        // field has not yet been filled from the custom parameters or from the stored rule, so
        // setDefVisable repeats the selection further down once it has been.
        List<Long> businessModel = getBusinessModel(modelId);
        boolean bgmdModel = CommonUtils.isBgmdModel(modelId);

        int i = 1;
        for (DynamicObject defineDim : dims) {

            Long id = defineDim.getLong("id");
            // A dimension gets a field if it is enabled for the business model. If the model is
            // neither BGMD nor BG, every custom dimension gets a field.
            if (businessModel.contains(id) || (!bgmdModel && !ModelUtil.isBGModel(modelId))) {
                String name = defineDim.getString("name");
                String number = defineDim.getString("number");

                // The counter advances only for kept dimensions, so field keys stay packed. For
                // example, if the second of three dimensions is skipped, the third lands in
                // userdefined2.
                String f7key = "userdefined" + i++;
                difineDimKey2Names.put(f7key, name);
                defineDim2F7key.put(number, f7key);
                difineDimKey2Ids.put(f7key, id);

                BasedataEdit control = (BasedataEdit) this.getControl(f7key);
                control.setCaption(new LocaleString(name));
                this.getView().setVisible(true, f7key); // 显示启用的f7字段
            }

        }


        // Three maps are cached as serialized bytes: dimension number to field key, field key to
        // caption, and field key to dimension id. The first is read back by the F7 code and the
        // last by setModelData2DynamicObject.
        this.getPageCache().put("userdefinedMap",
                ObjectSerialUtil.toByteSerialized(defineDim2F7key));
        this.getPageCache().put("difineDimNames",
                ObjectSerialUtil.toByteSerialized(difineDimKey2Names));
        this.getPageCache().put("difineDimIds",
                ObjectSerialUtil.toByteSerialized(difineDimKey2Ids));

        // In edit mode the rule id is kept for editData, and the stored rule is loaded into the
        // form before the visibility pass below.
        if (pageState.equals("edit")) {
            Long pkid = IDUtils.toLong(customParams.get("pkid"));
            this.getPageCache().put("pkid", pkid.toString());
            this.backfillData2Page(pkid);

            // 编辑时预算组织不可编辑
            this.getView().setEnable(false, "orgrange", "periodclassify");
            // The business model stays editable only while BgControlUtils finds no control records
            // for this model and business model.
            boolean isExit = BgControlUtils.hasBgControlRecord(getModelId(), getBussModelId());
            if (isExit) {
                this.getView().setEnable(false, "bussmodel");
            }
        } else if ("add".equalsIgnoreCase(pageState)) {
            // A new rule starts with the business model chosen in the opener, again passed as a
            // string.
            Long bussModelId = Long.valueOf((String) customParams.get("bussmodel"));
            this.getModel().setValue("bussmodel", bussModelId);
        }
        // Runs after the business model is in place, so the custom fields now reflect it. Passing
        // false keeps any member values already loaded into those fields.
        setDefVisable(modelId, false);
        // The snapshot taken here is the baseline that checkDataChanged compares against when the
        // form closes.
        cacheOldData();
        // Registers the field keys from the first pass as leaf-only single-member controls. On
        // later requests initialize registers them from the cached map instead, so they follow
        // whatever setDefVisable stored last.
        initSingleMemberF7(new ArrayList<>(difineDimKey2Names.keySet()), SingleF7TypeEnum.LEAF);

        setDTAndATVisible();

    }

    /**
     * Rebuilds the custom-dimension fields for the current model and business model. It hides
     * every userdefined key from 1 to 10, shows and captions the ones that qualify, and replaces
     * the three cached maps. With needfresh true, as on a business model change, it also clears
     * the accounts and every userdefined value, so no member picked under the previous layout is
     * carried over.
     */
    private void setDefVisable(Long modelId, Boolean needfresh) {
        Map<String, String> difineDimKey2Names = new HashMap<>(16);
        Map<String, Long> difineDimKey2Ids = new HashMap<>(16);
        Map<String, String> defineDim2F7key = new HashMap<>(16);
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id,number,name",
                new QFBuilder()
                        .add("model", "=", modelId)
                        .add("issysdimension", "=", "0")
                        .toArray(), "dseq");
        List<Long> businessModel = getBusinessModel(modelId);
        boolean bgmdModel = CommonUtils.isBgmdModel(modelId);
        List<DynamicObject> defDimension = getDefDimension(dims, businessModel, bgmdModel);
        // Everything is hidden first, so a field kept under the previous business model but not
        // under this one ends up hidden.
        Stream.iterate(1, x -> x + 1).limit(10).forEach(i ->
                {
                    String f7key = "userdefined" + i;
                    this.getView().setVisible(false, f7key);
                    if(needfresh){
                        this.getModel().setValue("mulquota",null);
                        this.getModel().setValue(f7key,null);
                        getView().updateView();
                    }
                }
        );

        //序号排
        int i = 1;
        // For BGMD and BG models getDefDimension has already filtered the list. For any other
        // model, every entry passes through the second branch of the test below.
        if (defDimension.size() != 0) {
            for (DynamicObject defineDim : defDimension) {

                Long id = defineDim.getLong("id");
                if (businessModel.contains(defineDim.getLong("id")) || (!bgmdModel && !ModelUtil.isBGModel(modelId))) {
                    String name = defineDim.getString("name");
                    String number = defineDim.getString("number");
                    // Uses the same packed numbering as afterCreateNewData, so both passes give a
                    // dimension the same field when the business model is the same.
                    String f7key = "userdefined" + i++;

                    difineDimKey2Names.put(f7key, name);
                    defineDim2F7key.put(number, f7key);
                    difineDimKey2Ids.put(f7key, id);

                    BasedataEdit control = (BasedataEdit) this.getControl(f7key);
                    control.setCaption(new LocaleString(name));
                    this.getView().setVisible(true, f7key); // 显示启用的f7字段

                }
            }
        }

        // Overwriting the caches makes later saves, member lookups and control registration follow
        // the new layout; an empty layout stores empty maps.
        this.getPageCache().put("userdefinedMap",
                ObjectSerialUtil.toByteSerialized(defineDim2F7key));
        this.getPageCache().put("difineDimNames",
                ObjectSerialUtil.toByteSerialized(difineDimKey2Names));
        this.getPageCache().put("difineDimIds",
                ObjectSerialUtil.toByteSerialized(difineDimKey2Ids));
    }

    /**
     * For BGMD or BG models, keeps only the dimensions whose id is in the business-model list, in
     * the original dseq order. For any other model, returns every queried dimension.
     */
    private List<DynamicObject> getDefDimension(DynamicObjectCollection dims, List<Long> businessModel, Boolean isBgmd) {
        if (isBgmd || ModelUtil.isBGModel(getModelId())) {
            List<DynamicObject> list = new ArrayList<>(businessModel.size());
            for (DynamicObject dynamicObject : dims) {
                if (businessModel.contains(dynamicObject.getLong("id"))) {
                    list.add(dynamicObject);
                }
            }
            return list;
        }
        return dims.stream().collect(Collectors.toList());
    }

    /**
     * 初始化一些设置单成员f7需要的参数
     *
     * @param dimkeys
     */
    private void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
        // Every key gets the same F7 type; a null list registers no controls and caches an empty
        // map.
        Map<String, SingleF7TypeEnum> f7map = new HashMap<>(16);
        if (dimkeys == null) {
            dimkeys = new ArrayList<>(16);
        }
        dimkeys.forEach(dimkey -> {
            f7map.put(dimkey, f7type);
        });

        this.getView().addCustomControls(f7map.keySet().toArray(new String[]{}));
        // The key-to-type map is cached under dimKeyMap2Type.
        this.getPageCache().put("dimKeyMap2Type", ObjectSerialUtil.toByteSerialized(f7map));
    }


    /**
     * Only BGMD and BG models consult eb_bgmcontroldimension. The result holds the dimension id of
     * each entry row matching the model and the form's current business model; it is empty for
     * other report types or when no row matches.
     */
    private List<Long> getBusinessModel(Long modelid) {
        DynamicObject model = ModelUtils.getModel(modelid);
        List<Long> dimId = new ArrayList<>(16);
        if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype")) || ApplicationTypeEnum.BG.getIndex().equals(model.get("reporttype"))
        ) {
            DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid",
                    new QFilter[]{new QFilter("model", "=", model.getLong("id"))
                            .and("businessmodel", "=",this.getBussModelId())});

            for (DynamicObject dynamicObject : query) {
                dimId.add(dynamicObject.getLong("entryentity.dimensionid"));
            }

        }
        return dimId;
    }


    /**
     * The header fields copied from the stored rule into the form by backfillData2Page, and from
     * the form into the saved object by setModelData2DynamicObject.
     */
    private static final String MAIN_FIELDS = "controltype,periodclassify,coefficient,isbeyond,effectivedate,invaliddate";
    /**
     * Custom parameter and page-cache key for the opener's map from field key to dimension id.
     */
    private static final String USER_DEFINED_DIM_IDS = "userDefinedDimIds";

    /**
     * Loads a stored rule into the form. Account ids are gathered from every row the query
     * returns, while header values, the business model and the dimension members are read from the
     * first row.
     */
    private void backfillData2Page(Long mainid) {
        IDataModel model = this.getModel();
        DynamicObjectCollection mainRows = QueryServiceHelper.query("eb_bgcontrolrulemain", ControlRuleHelper.MAIN_SELECTFIELDS,
                new QFilter[]{new QFilter("id", "=", mainid)});


        for (String param : MAIN_FIELDS.split(",")) {
            model.setValue(param, mainRows.get(0).get(param));
        }
        // Passing false keeps the control type just loaded instead of clearing it.
        setControlType(mainRows.get(0).getString("periodclassify"), false);

        this.getModel().setValue("bussmodel", mainRows.get(0).getString("bussmodel"));

        List<Long> accountIds = new ArrayList<>(16);
        for (DynamicObject row : mainRows) {

            accountIds.add((Long) row.get("accounts.account.id"));
        }
        // The account field is multi-valued, so the whole id array is set at once.
        model.setValue("mulquota", accountIds.toArray());




        // This map is decoded with SerializationUtils Base64, while the other cached maps go
        // through ObjectSerialUtil. When nothing is cached, every field lookup below yields null
        // and no member is restored.
        String serialized = this.getPageCache().get(USER_DEFINED_DIM_IDS);
        Map<String, Long> userDefinedDimIds = new HashMap<>(10);
        if (StringUtils.isNotBlank(serialized)) {
            userDefinedDimIds = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(serialized);

        }


        //自定义维度回显
        for (int i = 1; i <= 7; i++) {
            Long userDefinedDimId = userDefinedDimIds.get("userdefined" + i);

            for (int j = 1; j <= 7; j++) {
                Long userDefinedDimIdByData = mainRows.get(0).getLong("dimentions.userdefineddimid" + j);
                if (userDefinedDimIdByData != null && userDefinedDimIdByData != 0L && userDefinedDimIdByData.equals(userDefinedDimId)) {
                    model.setValue("userdefined" + i, mainRows.get(0).getString("dimentions.userdefined" + j + ".id"));
                    break;
                }
            }

        }

        // The organisations linked through controlrulemainid become the comma-joined text in
        // orgrange. The full list is cached as checkedOrgs, which getCheckedOrg reads.
        List<OrgMemberDto> records = ControlRuleHelper.getOrgList(new QFilter[]{new QFilter("controlrulemainid", "=", mainid)});
        String orgrange = records.stream().map(OrgMemberDto::getName).collect(Collectors.joining(","));
        this.getPageCache().put("checkedOrgs", ObjectSerialUtil.toByteSerialized(records));
        this.getModel().setValue("orgrange", orgrange);

        //描述
        DynamicObject illustrateObj = BusinessDataServiceHelper.loadSingle(mainid, "eb_bgcontrolrulemain", "id,illustrate");
        Object illustrate=illustrateObj.get("illustrate");
        this.getModel().setValue("illustrate",illustrate);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Adds nothing to the base handling; the save and org-range clicks arrive through click
        // instead.
        super.itemClick(evt);

    }


    /**
     * Gate that saveOrEdit applies before anything is written; a false result only shows a tip.
     */
    private boolean checkData() {
        IDataModel model = this.getModel();

        BigDecimal coefficient = (BigDecimal) model.getValue("coefficient");
        // The valid range for the coefficient is greater than 0 and at most 9.99; for example, 0
        // and 10 are rejected and 9.99 passes. An empty coefficient is rejected.
        if (coefficient != null && coefficient.compareTo(new BigDecimal("9.99")) <= 0 && coefficient.compareTo(new BigDecimal("0")) > 0) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent arg0) {
        String propName = arg0.getProperty().getName();
        FormShowParameter showParam = arg0.getFormShowParameter();
        if (propName.equals("mulquota")) {
            //关闭汇率选择
            showParam.setCustomParam("isShowExchangeRate", "false");
        }
        //设置全局参数addNewShare为空，不允许新建共享
        showParam.setCustomParam("addNewShare", null);
        showParam.setCustomParam("showDimCombo", "false");
        showParam.setCaption(ResManager.loadKDString("成员选择", "RuleControlAddNewPlugin_0", "epm-eb-formplugin"));
    }


    /**
     * Replaces an existing rule. It builds a fresh object under the cached rule id, carries the
     * creator, creation date, group and model over from the stored row, fills header, accounts and
     * one dimension row from the form, and validates. Only when validation returns no messages
     * does it save organisations, delete the stored rule and save the new object, so every entry
     * row is rebuilt rather than merged.
     */
    private List<String> editData() {

        Long pkid = IDUtils.toLong(this.getPageCache().get("pkid"));
        DynamicObject toUpdateMain = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        DynamicObject oldMain = BusinessDataServiceHelper.loadSingle(pkid, "eb_bgcontrolrulemain");


        setModelData2DynamicObject(toUpdateMain, MAIN_FIELDS.split(","));
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object illustrate = dataEntity.get("illustrate");

        toUpdateMain.set("id", pkid.toString());
        toUpdateMain.set("creater", oldMain.get("creater"));
        toUpdateMain.set("createdate", oldMain.get("createdate"));
        toUpdateMain.set("group", oldMain.get("group"));
        toUpdateMain.set("model", oldMain.get("model"));
        toUpdateMain.set("illustrate", illustrate);
        // The business model is written only when both the stored value and the form value exist.
        // The form's id is used when they differ, and the stored object is kept otherwise. If
        // either value is empty, the field stays unset.
        if (oldMain.get("bussmodel") != null && this.getModel().getValue("bussmodel") != null) {
            if (!((DynamicObject) oldMain.get("bussmodel")).getString("id").equals(((DynamicObject) this.getModel().getValue("bussmodel")).getString("id"))) {
                toUpdateMain.set("bussmodel", ((DynamicObject) this.getModel().getValue("bussmodel")).getString("id"));
            } else {
                toUpdateMain.set("bussmodel", oldMain.get("bussmodel"));
            }
        }
        toUpdateMain.set("modifier", UserUtils.getUserId());
        toUpdateMain.set("modifydate", TimeServiceHelper.now());


        DynamicObjectCollection accounts = (DynamicObjectCollection) this.getModel().getValue("mulquota");

        List<String> accountIds = new ArrayList<>(16);
        accounts.forEach(account -> {
            String id = account.getString("fbasedataid_id");
            accountIds.add(id);
        });

        // Account names are joined with commas into showaccount, which is stored only when the
        // text is non-empty and shorter than 600 characters. For example, three names of 250
        // characters each (752 characters with commas) leave showaccount unset.
        DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree", "name", new QFilter("id", "in", IDUtils.toLongs(accountIds)).toArray());
        String showAccount = accountNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
        if (StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600) {

            toUpdateMain.set("showaccount", showAccount);
        }

        // Each selected account gets its own entry row with a fresh global id.
        for (int i = 0; i < accountIds.size(); i++) {


            DynamicObjectCollection childAccounts = toUpdateMain.getDynamicObjectCollection("accounts");
            DynamicObject rowAccount = new DynamicObject(childAccounts.getDynamicObjectType());
            rowAccount.set("id", DBServiceHelper.genGlobalLongId());
            rowAccount.set("account", accountIds.get(i));
            childAccounts.add(rowAccount);
        }
        //自定义维度
        DynamicObjectCollection childDefineds = toUpdateMain.getDynamicObjectCollection("dimentions");
        DynamicObject rowAccount = new DynamicObject(childDefineds.getDynamicObjectType());
        setModelData2DynamicObject(rowAccount, "userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7".split(","));
        childDefineds.add(rowAccount);


        // A non-empty list stops the edit before any write; saveOrEdit shows the messages as a
        // conflict list.
        List<String> result = this.valideBeforeSave(new DynamicObject[]{toUpdateMain});
        if (!result.isEmpty()) {
            return result;
        } else {
            //保存预算组织
            setOrg(toUpdateMain);
            //删除原来数据
            DeleteServiceHelper.delete("eb_bgcontrolrulemain", new QFilter[]{new QFilter("id", "=", pkid)});
            //保存修改后数据
            SaveServiceHelper.save(new DynamicObject[]{toUpdateMain});

            // Tells beforeClosed that the edit finished, so closing does not ask about unsaved
            // changes.
            this.getPageCache().put("editEnd", "true");


            // Each time isbeyond changes, propertyChanged caches the opposite of its new value.
            // The cached value therefore differs from the current one whenever the field was
            // changed at least once in this session, even if it was switched back. In that case
            // the log says whether the allow-over-budget option was turned on or off, in place of
            // the plain save entry.
            String isbeyond = String.valueOf(getModel().getValue("isbeyond"));
            String cacheIsBeyond = this.getPageCache().get("cacheIsBeyond");
            if (cacheIsBeyond != null && !isbeyond.equals(cacheIsBeyond)) {
                DynamicObject model = (DynamicObject) getModel().getValue("model");
                String modelCode = model.getString("showNumber");
                DynamicObjectCollection mulquota = (DynamicObjectCollection) getModel().getValue("mulquota");
                List<String> accountNames = new ArrayList<>(mulquota.size());
                for (DynamicObject dynamicObject : mulquota) {
                    DynamicObject fbasedataid = (DynamicObject) dynamicObject.get("fbasedataid");
                    accountNames.add(String.valueOf(fbasedataid.get("name")));
                }
                // List toString produces bracketed, comma-separated account names for the log
                // text.
                String accountName = accountNames.toString();
                if ("true".equals(isbeyond)) {
                    writeLog(null, "save", new MultiLangEnumBridge("修改保存", "RuleControlAddNewPlugin_1", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("体系编码“%1$s”，科目“%2$s”已开启允许超预算。", "RuleControlAddNewPlugin_13", "epm-eb-formplugin"),
                            new String[]{modelCode, accountName});
                } else if ("false".equals(isbeyond)) {
                    writeLog(null, "save", new MultiLangEnumBridge("修改保存", "RuleControlAddNewPlugin_1", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("体系编码“%1$s”，科目“%2$s”已关闭允许超预算。", "RuleControlAddNewPlugin_14", "epm-eb-formplugin"),
                            new String[]{modelCode, accountName});
                }
            } else {
                // Without an isbeyond change, the log entry names the rule id.
                MultiLangEnumBridge opName = new MultiLangEnumBridge("修改保存", "RuleControlAddNewPlugin_1", "epm-eb-formplugin");

                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编号“%1$s”，保存成功。", "RuleControlAddNewPlugin_5", "epm-eb-formplugin");
                OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, "save", opName, opDesc, new String[]{String.valueOf(pkid)});
            }

            return result;
        }
    }

    @Override
    public List<OrgMemberDto> getCheckedOrg() {

        String orgIdsStr = this.getPageCache().get("checkedOrgs");
        List<OrgMemberDto> orgRangeIds = orgIdsStr == null ? new ArrayList<>(16) : (List<OrgMemberDto>) ObjectSerialUtil.deSerializedBytes(orgIdsStr);
        return orgRangeIds;
    }


    /**
     * Creates a new rule with a fresh global id. The current user is stamped as both creator and
     * modifier, and the form's business model is set; accounts and the dimension row are built as
     * in editData. After validation passes, it saves organisations, copies the description and
     * saves, then logs the new id.
     */
    private List<String> saveData() {
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        setModelData2DynamicObject(main, MAIN_FIELDS.split(","));
        Long mainId = DBServiceHelper.genGlobalLongId();
        main.set("id", mainId);
        main.set("model", this.getModelId());
        main.set("creater", UserUtils.getUserId());
        main.set("createdate", TimeServiceHelper.now());
        main.set("modifier", UserUtils.getUserId());
        main.set("modifydate", TimeServiceHelper.now());
        main.set("bussmodel", this.getBussModelId());

        DynamicObjectCollection accounts = (DynamicObjectCollection) this.getModel().getValue("mulquota");
        List<String> accountIds = new ArrayList<>(16);
        accounts.forEach(account -> {
            final String id = account.getString("fbasedataid_id");
            accountIds.add(id);
        });

        DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree", "name", new QFilter("id", "in", IDUtils.toLongs(accountIds)).toArray());
        String showAccount = accountNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
        if (StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600) {

            main.set("showaccount", showAccount);
        }


        final int accountSize = accountIds.size();
        for (int i = 0; i < accountSize; i++) {

            DynamicObjectCollection childAccounts = main.getDynamicObjectCollection("accounts");
            DynamicObject rowAccount = new DynamicObject(childAccounts.getDynamicObjectType());
            rowAccount.set("id", DBServiceHelper.genGlobalLongId());
            rowAccount.set("account", accountIds.get(i));
            childAccounts.add(rowAccount);
        }
        //自定义维度
        DynamicObjectCollection childDefineds = main.getDynamicObjectCollection("dimentions");
        DynamicObject rowAccount = new DynamicObject(childDefineds.getDynamicObjectType());
        setModelData2DynamicObject(rowAccount, "userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7".split(","));
        childDefineds.add(rowAccount);


        // Same rule as in editData: when messages come back, nothing has been written and they are
        // returned to saveOrEdit.
        List<String> result = this.valideBeforeSave(new DynamicObject[]{main});
        if (!result.isEmpty()) {
            return result;
        } else {
            setOrg(main);

            DynamicObject dataEntity = this.getModel().getDataEntity();
            Object illustrate = dataEntity.get("illustrate");
            main.set("illustrate",illustrate);
            SaveServiceHelper.save(new DynamicObject[]{main});

            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("新增保存", "RuleControlAddNewPlugin_4", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号“%1$s”，保存成功。", "RuleControlAddNewPlugin_5", "epm-eb-formplugin");
            // The log entry is built against the id of the application's metadata, while editData
            // passes the business app id directly.
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getBizEntityNumber(),
                    null, "save", opNameBridge, opDescBridge,
                    new String[]{String.valueOf(mainId)});
            OperationLogUtil.log(logInfo);
            return result;
        }


    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equals("orgrange")) {
            // Only an empty string clears the cached organisations; getCheckedOrg then returns an
            // empty list.
            if ("".equals(e.getChangeSet()[0].getNewValue())) {
                this.getPageCache().put("checkedOrgs", null);
            }
        } else if (key.equals("periodclassify")) {
            // String.valueOf turns a null value into the text null, which matches no case in
            // setControlType.
            String newVal = String.valueOf(e.getChangeSet()[0].getNewValue());
            setControlType(newVal, true);
        } else if ("effectivedate".equals(key)) {
            // A new effective date clears the expiry date, so the expiry has to be picked again
            // and checked by checkDate.
            updateValueForNull(Collections.singletonList("invaliddate"));
        } else if ("invaliddate".equals(key)) {
            checkDate();
        } else if ("bussmodel".equals(key)) {
            // A business model change drops the organisation text and rebuilds the custom fields
            // with clearing, because both were chosen under the previous business model.
            this.getModel().setValue("orgrange", null);
            setDefVisable(getModelId(),true);
        } else if ("isbeyond".equals(key)) {
            String isbeyond = String.valueOf(getModel().getValue("isbeyond"));
            // The cached value is the inverse of the new value; editData reads it to decide which
            // log entry to write.
            if ("true".equals(isbeyond)) {
                this.getPageCache().put("cacheIsBeyond", "false");
            } else {
                this.getPageCache().put("cacheIsBeyond", "true");
            }
        }

    }

    /**
     * An expiry date without an effective date is cleared with a tip. Otherwise, an expiry
     * strictly earlier than the effective date is cleared; an expiry on the same day is kept,
     * because before is strict.
     */
    private void checkDate() {
        Object effObj = getModel().getValue("effectivedate");
        Object invObj = getModel().getValue("invaliddate");
        if (invObj != null && effObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请设置“生效日期”。", "ControlVersionEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            updateValueForNull(Collections.singletonList("invaliddate"));
        } else {
            Object invaobj = getModel().getValue("invaliddate");
            if (invaobj != null) {
                if (((Date) invaobj).before((Date) effObj)) {
                    getView().showTipNotification(ResManager.loadKDString("失效日期必须大于生效日期。", "ControlVersionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                    updateValueForNull(Collections.singletonList("invaliddate"));
                }

            }

        }
    }

    /**
     * Clears each key between beginInit and endInit and refreshes that key's view one at a time.
     */
    private void updateValueForNull(List<String> keys) {
        getModel().beginInit();
        for (String key : keys) {
            getModel().setValue(key, null);
            getView().updateView(key);
        }
        getModel().endInit();
    }


    /**
     * Copies form values into dy for the given keys. For each userdefinedN key it also writes
     * userdefineddimidN from the cached difineDimIds map, or 0 when that field has no dimension.
     * For example, userdefined2 mapped to 700 sets userdefineddimid2 to 700, while an unused
     * userdefined6 gets 0. backfillData2Page skips zero ids when matching slots back to fields.
     */
    private void setModelData2DynamicObject(DynamicObject dy, String... keys) {
        String serialized = this.getPageCache().get("difineDimIds");
        Map<String, Long> difineDimIds = new HashMap<>(10);
        if (StringUtils.isNotBlank(serialized)) {
            difineDimIds = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serialized);
        }


        IDataModel model = this.getModel();
        for (String key : keys) {

            dy.set(key, model.getValue(key));
            if (key.startsWith("userdefined")) {

                Long id = IDUtils.toLong(difineDimIds.get(key));
                if (id == null) {
                    id = 0L;
                }
                String replace = key.replace("userdefined", "userdefineddimid");
                dy.set(replace, id);


            }
        }


    }

    /**
     * Does nothing until a field map has been cached; after that it registers each mapped field
     * key as a leaf-only single-member control.
     */
    public void initDefineF7() {
        String userdefinedStr = this.getPageCache().get("userdefinedMap");
        if (!StringUtils.isEmpty(userdefinedStr)) {
            Map<String, String> userdefinedMap =
                    (Map<String, String>) ObjectSerialUtil.deSerializedBytes(userdefinedStr);
            List<String> difineF7 = Lists.newArrayList(userdefinedMap.values());
            this.initSingleMemberF7(difineF7, SingleF7TypeEnum.LEAF);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String key = e.getActionId();
        switch (key) {
            // Only leaf accounts from the returned selection are kept. For example, picking two
            // leaf accounts and one parent sets the field to the two leaves. An empty result or
            // missing selectRows leaves the field untouched.
            case "mulquota":
                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap = (Map<String, Object>) e.getReturnData();
                if (resultMap != null && resultMap.size() > 0) {
                    DynamicObject[] dynamicObjects = (DynamicObject[]) resultMap.get("selectRows");
                    if (dynamicObjects == null) {
                        return;
                    }
                    List<Long> accountIds = new ArrayList<>(dynamicObjects.length);
                    for (DynamicObject account : dynamicObjects) {
                        accountIds.add(account.getLong("id"));
                    }
                    QFilter qIds = new QFilter("id", "in", accountIds);
                    String selectField="id,isleaf,parent";
                    // The accounts are reloaded by id because their isleaf flag decides which ones
                    // stay.
                    DynamicObject[] docs = BusinessDataServiceHelper.load("epm_accountmembertree",selectField ,
                            new QFilter[]{qIds});
                    List<DynamicObject> accounts = new ArrayList<>(16);
                    for (DynamicObject doc : docs) {
                        boolean isleaf = doc.getBoolean("isleaf");
                        if (isleaf) {
                            accounts.add(doc);
                        }
                    }
                    DynamicObject[] arr = accounts.toArray(new DynamicObject[accounts.size()]);


                    List<Object> collect = Stream.of(arr).map(v -> v.getPkValue()).collect(Collectors.toList());
                    this.getModel().setValue(key, collect.toArray());
                }
                break;
            // Returned rows become OrgMemberDto objects, which are written back as display text
            // and as the cached list. When no data is returned, nothing changes.
            case "orgSelect":
                if (e.getReturnData() == null) {
                    return;
                }
                DynamicObjectCollection returnData = (DynamicObjectCollection) e.getReturnData();
                List<OrgMemberDto> chooseOrgIds = returnData.stream().map(k -> {
                    return new OrgMemberDto(k);
                }).collect(Collectors.toList());

                if (chooseOrgIds != null) {
                    writebackOrg(chooseOrgIds);
                }
                break;
            default:
                break;
        }

    }

    /**
     * The display text joins names with commas, while the cached list keeps the full objects for
     * getCheckedOrg.
     */
    private void writebackOrg(List<OrgMemberDto> params) {
        String rangeStr = params.stream().map(k -> k.getName()).collect(Collectors.joining(","));

        this.getModel().setValue("orgrange", rangeStr);
        this.getPageCache().put("checkedOrgs", ObjectSerialUtil.toByteSerialized(params));
    }

    @Override
    public void click(EventObject evt) {

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "bar_save":
            case "bar_addnew":
                saveOrEdit(key);
                break;
            case "orgrange":

                // For BGMD and BG models, the organisation picker opens only after a business
                // model is chosen; otherwise a business exception stops the click with a prompt.
                if ((CommonUtils.isBgmdModel(getModelId()) || ModelUtil.isBGModel(getModelId())) && IDUtils.isEmptyLong(getBussModelId())) {
                    throw new KDBizException(ResManager.loadKDString("请选择业务模型。",
                            "AddDimmaterule_10", "epm-eb-formplugin", new Object[0]));
                } else {
                    showOrgAllotForm(this);
                }

                break;
            default:
                break;
        }
    }

    private void saveOrEdit(String key) {
        // The coefficient check runs before anything else, so an out-of-range value only shows a
        // tip and writes nothing.
        if (!checkData()) {
            getView().showTipNotification(ResManager.loadKDString("请按要求填写“柔性系数”。", "RuleControlAddNewPlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The string returned to the opener says whether an edit or an add succeeded; bar_addnew
        // may replace it with newAgain.
        String retMsg = "edit".equals(this.getPageCache().get("pageState")) ? "editSuccess" : "addSuccess";


        if ("bar_addnew".equals(key)) {
            // 校验权限
            int is = checkItemPermission(getUserId(), getModelId(),
                    "bgc", "eb_rulecontrollist", "47156aff000000ac");
            if (is != 0) {
                log.info("saveOrEdit-newAgain");
                retMsg = "newAgain";

            }
        }

        //开启事务
        try (TXHandle th = TX.required()) {
            // Edit and add both run inside one required transaction. Any exception marks the
            // transaction for rollback, is recorded by the watch log, and is rethrown as a
            // business exception carrying the same message.
            try {
                //执行业务
                if ("edit".equals(this.getPageCache().get("pageState"))) {

                    List<String> result = this.editData();

                    if (!result.isEmpty()) {
                        //有规则冲突，提示：
                        CommonServiceHelper.showErrorInfoForm(this.getView(), result,
                                ResManager.loadKDString("规则冲突列表", "RuleControlAddNewPlugin_10", "epm-eb-formplugin", new Object[0]));
                        // Returning here keeps the form open with the conflict list. Validation
                        // ran before any write, so there is nothing to undo.
                        return;
                    }

                    // Refreshing the snapshot after a successful save makes checkDataChanged find
                    // no change, so the close below does not prompt.
                    cacheOldData();
                    this.getView().returnDataToParent(retMsg);
                } else {


                    List<String> result = this.saveData();
                    if (result.isEmpty()) {

                        cacheOldData();

                        this.getView().returnDataToParent(retMsg);
                    } else {
                        //有规则冲突，提示：
                        CommonServiceHelper.showErrorInfoForm(this.getView(), result,
                                ResManager.loadKDString("规则冲突列表", "RuleControlAddNewPlugin_10", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                }
            } catch (Exception e) {
                //有异常标记事务回滚
                th.markRollback();
                watchLog.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }

        // Reached only after a successful save; conflicts return earlier and exceptions propagate.
        this.getView().close();
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The business model list is limited to the current model by a filter appended to any
        // filters the control already holds.
        if ("bussmodel".equals(((BasedataEdit)event.getSource()).getKey())) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("bussmodel")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", getModelId()));
            ListFilterParameter lfp = new ListFilterParameter(qFilterList, null);
            showParameter.setListFilterParameter(lfp);
        } else {
            // Every other field opens a member F7 for the dimension resolved from its control key.
            // The account field lists members of the business model's datasets, cannot select the
            // root and allows several picks.
            Long modelId = getModelId();
            Long busModelId = getBussModelId();
            BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
            String currentDimNumber = getCurrentDimNumber(basedataEdit.getKey());

            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, currentDimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(busModelId);

            if (SysDimensionEnum.Account.getNumber().equals(currentDimNumber)) {
                f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId()));
                f7Param.setCanSelectRoot(false);
                f7Param.setMultiSelect(true);
            }

            // For BGMD and BG models a business model must be chosen first, with 0 meaning none.
            // The F7 is then fixed to that business model's view of the dimension, instead of
            // switching views by the selected member.
            if (CommonUtils.isBgmdModel(getModelId()) || ModelUtil.isBGModel(getModelId())) {
                if (busModelId == 0L) {
                    throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "RuleControlAddNewPlugin_12", "epm-eb-formplugin", new Object[0]));
                }


                Long viewId = BusinessModelServiceHelper.getInstance().getViewId(busModelId, currentDimNumber, getModelId());
                f7Param.setSwitchViewBySelMem(false);
                f7Param.setViewId(viewId);
            }

            NewF7Utils.openF7(event, f7Param);
        }

    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        Map<String, String> customDimKeyNum = getCustomDimKeyNum();
        if (customDimKeyNum != null && customDimKeyNum.containsValue(controlKey)) {
            for (Map.Entry<String, String> keyNum : customDimKeyNum.entrySet()) {
                if (keyNum.getValue().equals(controlKey)) {
                    return keyNum.getKey();
                }
            }
        }

        if ("mulquota".equals(controlKey)) {
            return SysDimensionEnum.Account.getNumber();
        }
        return null;
    }

    /**
     * Deserializes the cached map once per plugin instance; later calls on the same instance reuse
     * it even if setDefVisable has since replaced the cache.
     */
    public Map<String, String> getCustomDimKeyNum() {

        if (this.customDimKeyNums == null) {
            final String userdefinedStr = this.getPageCache().get("userdefinedMap");
            if (userdefinedStr != null) {
                this.customDimKeyNums = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(userdefinedStr);
            }
        }
        return this.customDimKeyNums;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String f7Key = e.getKey();

        String userdefinedStr = this.getPageCache().get("userdefinedMap");
        if (!StringUtils.isEmpty(userdefinedStr)) {
            Map<String, String> userdefinedMap =
                    (Map<String, String>) ObjectSerialUtil.deSerializedBytes(userdefinedStr);
            List<String> difineF7 = Lists.newArrayList(userdefinedMap.values());
            if (difineF7.contains(f7Key)) {
                BasedataEdit basedataEdit = newBaseDataEdit(this.getView(), f7Key);
                //基础资料f7的beforeF7select事件监听
                basedataEdit.addBeforeF7SelectListener(this);
                e.setControl(basedataEdit);
            }
        }
    }

    /**
     * The control shows members by name and is added to the view's control index under its key.
     */
    private BasedataEdit newBaseDataEdit(IFormView view, String key) {
        BasedataEdit basedataEdit = new BasedataEdit();
        basedataEdit.setKey(key);
        basedataEdit.setView(view);
        basedataEdit.setDisplayProp("name");
        view.createControlIndex(Lists.newArrayList(new Control[]{basedataEdit}));
        return basedataEdit;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Fills the controltype combo from the period classification. "1" passes an empty list to
     * createControlTypeList, "2" passes "1" and "4", and "3" passes "1", "4", "2" and "5"; any
     * other value leaves the items null. With needNull true the current control type is also
     * cleared, as happens when the classification changes.
     */
    public void setControlType(String periodclassify, boolean needNull) {
        ComboEdit combo = this.getControl("controltype");
        List<ComboItem> items = null;
        switch (periodclassify) {
            case "1":
                items = ControlRuleHelper.createControlTypeList(new ArrayList<>(16));
                break;
            case "2":
                items = ControlRuleHelper.createControlTypeList(Arrays.asList("1", "4"));
                break;
            case "3":
                items = ControlRuleHelper.createControlTypeList(Arrays.asList("1", "4", "2", "5"));
                break;
            default:
                break;
        }
        combo.setComboItems(items);
        if (needNull) {
            this.getModel().setValue("controltype", null);
        }
    }

    /**
     * Stores the comparison baseline as strings in the page cache: header fields through
     * String.valueOf, dates as yyyy-MM-dd, each filled userdefined member by id, the account ids
     * and the checked organisations. An empty date or an empty custom field writes no key, and
     * checkDataChanged reads a missing key as null.
     */
    public void cacheOldData() {
        IDataModel model = this.getModel();
        IPageCache pageCache = getPageCache();
        pageCache.put("oldperiodclassify", String.valueOf(model.getValue("periodclassify")));
        pageCache.put("oldcontroltype", String.valueOf(model.getValue("controltype")));
        pageCache.put("oldcoefficient", String.valueOf(model.getValue("coefficient")));
        pageCache.put("oldisbeyond", String.valueOf(model.getValue("isbeyond")));
        Object value;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (model.getValue("effectivedate") != null) {
            pageCache.put("oldeffectivedate", sdf.format(model.getValue("effectivedate")));
        }
        if (model.getValue("invaliddate") != null) {
            pageCache.put("oldinvaliddate", sdf.format(model.getValue("invaliddate")));
        }
        for (int i = 1; i < 8; i++) {
            String param = "userdefined" + i;
            value = model.getValue(param);
            if (value != null) {
                pageCache.put("old" + param, ((DynamicObject) value).getString("id"));
            }
        }
        DynamicObjectCollection accounts = (DynamicObjectCollection) model.getValue("mulquota");
        List<String> accountIds = new ArrayList<>(16);
        for (DynamicObject account : accounts) {
            String id = account.getString("fbasedataid_id");
            accountIds.add(id);
        }
        pageCache.put("oldAccountIds", ObjectSerialUtil.toByteSerialized(accountIds));
        getPageCache().put("oldorgRangeIds", ObjectSerialUtil.toByteSerialized(getCheckedOrg()));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String isClose = getPageCache().get("isClose");
        if (!"true".equals(getPageCache().get("editEnd")) && isClose == null
                && checkDataChanged()) {
            getView().showConfirm(ResManager.loadKDString("数据已更改，确认保存并退出？",
                    "RuleControlAddNewPlugin_11", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose"));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionKey = messageBoxClosedEvent.getCallBackId();
        String okCancle = messageBoxClosedEvent.getResultValue();
        if (actionKey.equals("isClose")) {
            if (okCancle.equals(MessageBoxResult.Yes.name())) {
                getPageCache().put("isClose", "true");
                getView().close();
            }
        }
    }

    public boolean checkDataChanged() {
        IPageCache pageCache = getPageCache();
        IDataModel model = this.getModel();
        Object oldVal = pageCache.get("oldAccountIds");
        List<String> oldAccountIds = oldVal == null ? new ArrayList<>(16) : (List<String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(oldVal));
        Object newVal = model.getValue("mulquota");
        DynamicObjectCollection accounts = newVal == null ? new DynamicObjectCollection() :
                (DynamicObjectCollection) newVal;
        List<String> newAccountIds = new ArrayList<>(16);
        for (DynamicObject account : accounts) {
            String id = account.getString("fbasedataid_id");
            newAccountIds.add(id);
        }
        // Accounts are compared as sets: the sizes must match, and then every old id must appear
        // among the new ones. For example, [1, 2] against [2, 1] counts as unchanged.
        if (oldAccountIds.size() != newAccountIds.size()) {
            return true;
        }
        oldAccountIds.removeAll(newAccountIds);
        if (oldAccountIds.size() != 0) {
            return true;
        }
        String[] params =
                "controltype,periodclassify,coefficient,isbeyond,effectivedate,invaliddate".split(
                        ",");
        for (String param : params) {
            oldVal = pageCache.get("old" + param);
            newVal = model.getValue(param);
            // A header field counts as changed when exactly one side is null. Two nulls, or equal
            // strings, move on to the next field.
            if (newVal == null || oldVal == null || String.valueOf(newVal).equals(String.valueOf(oldVal))) {
                if ((newVal == null || oldVal != null) && (newVal != null || oldVal == null)) {
                    continue;
                }
                return true;
            }
            // 日期按缓存时的格式比较
            if (newVal instanceof Date && !String.valueOf(oldVal).equals(new SimpleDateFormat(
                    "yyyy-MM-dd").format(newVal))) {
                return true;
            }
            // A non-date value reaches this point only when its string differs from the cached
            // one, so it counts as changed.
            if (!(newVal instanceof Date)) {
                return true;
            }
        }
        // Custom fields compare member ids; as with the header fields, exactly one null side
        // counts as a change.
        for (int i = 1; i <= 7; i++) {
            oldVal = pageCache.get("olduserdefined" + i);
            newVal = model.getValue("userdefined" + i);
            if (newVal != null) {
                newVal = ((DynamicObject) newVal).getString("id");
            }
            if (newVal == null || oldVal == null) {
                if ((newVal == null || oldVal != null) && (newVal != null
                        || oldVal == null)) {
                    continue;
                }
                return true;
            }
            if (!String.valueOf(newVal).equals(String.valueOf(oldVal))) {
                return true;
            }
        }
        oldVal = pageCache.get("oldorgRangeIds");
        List<OrgMemberDto> oldOrgIds = oldVal == null ? new ArrayList<>(16) : (List<OrgMemberDto>) ObjectSerialUtil.deSerializedBytes(String.valueOf(oldVal));
        List<OrgMemberDto> newOrgIds = getCheckedOrg();
        // Organisations compare by count and then by id, regardless of order.
        if (oldOrgIds.size() != newOrgIds.size()) {
            return true;
        }
        oldOrgIds.removeIf(k -> {
            return newOrgIds.stream().anyMatch(v -> {
                return v.getId().equals(k.getId());
            });
        });
        if (oldOrgIds.size() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public Long getModelId() {
        Long modelId = 0L;
        String _modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (_modelId != null) {
            modelId = Long.valueOf(_modelId);
        } else {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null) {
                modelId = model.getLong("id");
            }
        }
        return modelId;
    }

    /**
     * Only BGMD models show the business model field. EB models take their detailed period as the
     * period classification and rebuild the control types for it. Every other report type hides
     * the field, and the classification stays read-only in all cases.
     */
    private void setDTAndATVisible() {
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL_KEY);
        if (modelObj == null) {
            return;
        }
        Long modelid = modelObj.getLong("id");
        DynamicObject model = ModelUtils.getModel(modelid);
        String reportType = model.getString("reporttype");
        if (ApplicationTypeEnum.isBGMD(reportType)) {
            getView().setVisible(Boolean.TRUE, "bussmodel");
        } else if (ApplicationTypeEnum.isEB(reportType)) {
            String periodclassify = ModelUtils.getDetailedPeriod(modelid);
            getModel().setValue("periodclassify", periodclassify);
            setControlType(periodclassify, false);

            getView().setVisible(Boolean.FALSE, "bussmodel");
        } else {
            getView().setVisible(Boolean.FALSE, "bussmodel");
        }

        this.getView().setEnable(false, "periodclassify");

    }

    @Override
    public Long getBussModelId() {
        Object bussmodel = this.getModel().getValue("bussmodel");
        if (bussmodel != null) {
            return ((DynamicObject) bussmodel).getLong("id");
        } else {
            return 0l;
        }
    }

    /**
     * Names bussmodel as the field key for the business control range.
     */
    public String getBizCtrlRangeKey() {
        return "bussmodel";
    }

}
