/*
 * Form plugin for creating or editing one budget control process setting ("eb_bgcontrolprocess"),
 * whose entry grid holds one row per bill with its operations, value fields, write-off options,
 * condition and priority. A ControlProcessInfo object mirrors the grid rows by index and is kept
 * in the page cache as a Base64-serialized object. Handlers read it through getInfo, change it,
 * and write it back with cacheInfo. Modal pickers return the clicked row and key through the
 * SELECTFORMREFRESH callback, and the grid cell then takes its display text from the info row.
 * Saving validates the header and priorities, then builds the entries from the info rows inside a
 * new transaction.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.controlprocess.ControlProcessParasUtil;
import kd.epm.eb.business.controlprocess.ParaInfo;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OpBizRuleUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Listens to the toolbar, to the two save buttons and to the picker fields of the grid. The field
 * info is only a working reference; the durable state is the page-cache copy.
 */
public class ControlProcessAddPlugin extends AbstractBasePlugin implements ClickListener {
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Action id given to every modal picker opened here; closedCallBack reacts to this id alone,
     * so a new picker must use it to get its result written back.
     */
    private static final String SELECTFORMREFRESH = "selectformrefresh";

    /**
     * Operation field keys. Together with values they decide which clicks open the field-selection
     * form and which property changes otherChange tracks.
     */
    private static final List<String> operations = Lists.newArrayList("takeoperation", "runoperation",
            "returnoperation", "clearoperation");
    private static final List<String> values = Lists.newArrayList("takevalue", "runvalue",
            "writeoffsfield");

    /**
     * May be null; getInfo restores it from the page cache. cacheInfo serializes this field as it
     * stands, so it must be set (for example via getInfo) before cacheInfo is called.
     */
    private ControlProcessInfo info;

    /**
     * Keys whose current cell text is sent to the picker as the preselection; the list holds
     * exactly the members of operations and values.
     */
    private static final List<String> needCacheKeys = Lists.newArrayList("takevalue", "runvalue",
            "writeoffsfield",
            "takeoperation", "runoperation", "returnoperation",
            "clearoperation");

    private static final Log log = LogFactory.getLog(ControlProcessAddPlugin.class);

    private static final String WRITEOFFSCHEME = "writeoffschemecn";
    private static final String CONDITION = "condition";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"toolbarap"});
        // Besides the toolbar, the save buttons and every picker field are click targets, so all
        // of them reach click.
        this.addClickListeners(new String[]{"save", "saveandnew"});
        this.addClickListeners(new String[]{"takeoperation", "runoperation",
                "returnoperation", "takevalue", "runvalue", "clearoperation",
                "writeoffsfield", WRITEOFFSCHEME, CONDITION});
        //锁定“保存并新增”
        this.getView().setEnable(false, new String[]{"barcontinue"});

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Loads the setting and fills the model first, because lockWriteoffs reads each row's bill
        // number from the model.
        createAndCacheInfo();
        lockWriteoffs();

        // Clears the changed flag so that filling the model on load does not count as a user edit.
        this.getModel().setDataChanged(false);

        // Save buttons stay usable only when the parent view is the list form with id
        // "eb_bgcontrolporcesslist"; with no parent, or any other parent, both are disabled.
        if (this.getView().getParentView() == null || !"eb_bgcontrolporcesslist".equals(getView().getParentView().getFormShowParameter().getFormId())) {
            this.getView().setEnable(false, new String[]{"save", "saveandnew"});
        }

    }


    private void createAndCacheInfo() {
        // A missing or unconvertible "settingid" gives 0, which means a new setting; for a new
        // setting parasettings stays null and is still passed to convertTo.
        Long settingid = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("settingid"), 0L);
        DynamicObject parasettings = null;
        if (IDUtils.isNotEmptyLong(settingid)) {
            String selectProperties = "id, name,number,entryentity.bill,entryentity.application,entryentity.takeoperation,entryentity.takevalue,entryentity.runoperation,entryentity.runvalue,"
                    + "entryentity.returnoperation,entryentity.clearoperation,entryentity.writeoffs,entryentity.writeoffsfield,entryentity.writeoffsfieldcn,entryentity.isfromouter,"
                    + "entryentity.writeoffscheme,entryentity.writeoffschemecn,serqfilter,condition,priority";
            // Loads only the listed header and entry properties of the saved setting.
            parasettings = BusinessDataServiceHelper.loadSingle(settingid, "eb_bgcontrolprocess", selectProperties);
            // 已经保存的编码不允许修改
            this.getView().setEnable(false, new String[]{"number"});
        }

        info = ControlProcessInfo.convertTo(parasettings);
        info.putInModel(this.getModel(), this.getView());

        cacheInfo();

    }


    /**
     * Lazily restores the working info from the "controlprocessinfo" page-cache entry when the
     * field is null.
     */
    public ControlProcessInfo getInfo() {
        if (info == null) {
            String s = getPageCache().get("controlprocessinfo");
            info = (ControlProcessInfo) SerializationUtils.deSerializeFromBase64(s);
        }
        return info;
    }

    /**
     * Stores the current info field under "controlprocessinfo"; every handler that changes info
     * calls this so that later requests see the change.
     */
    public void cacheInfo() {
        getPageCache().put("controlprocessinfo", SerializationUtils.serializeToBase64(info));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // Operation and value fields all go to the shared field-selection form; the other keys
        // have their own branches.
        if (operations.contains(key) || values.contains(key)) {
            openOperationSelectForm(key);
        } else if ("save".equals(key)) {
            // barSave shows its own tip on failure, so the view is only closed, and the success
            // log only written, when it returns true.
            boolean save = barSave();
            if (save) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ControlProcessAddPlugin_15", "epm-eb-formplugin"));

                MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "ControlProcessAddPlugin_16", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存成功", "ControlProcessAddPlugin_15", "epm-eb-formplugin");
                writeLog(null, "save", opName, opDesc, null);

                getView().close();
            }
        } else if ("saveandnew".equals(key)) {
            boolean save = barSave();
            if (save) {
                // Same as save, but the string "saveandnew" is first returned to the parent view
                // before this view closes.
                getView().returnDataToParent("saveandnew");
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ControlProcessAddPlugin_15", "epm-eb-formplugin"));

                MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "ControlProcessAddPlugin_16", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存成功", "ControlProcessAddPlugin_15", "epm-eb-formplugin");
                writeLog(null, "save", opName, opDesc, null);


                getView().close();
            }
        } else if (WRITEOFFSCHEME.equals(key)) {
            FormShowParameter form = new FormShowParameter();
            form.getOpenStyle().setShowType(ShowType.Modal);
            form.setFormId("eb_writeoffscheme");
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();

            if (rows == null || rows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
                return;
            }
            // 传递行号
            form.setCustomParam("clickrow", rows[0]);
            form.setCustomParam("clickkey", key);

            // 获取已选的方案
            Set<String> existids = new HashSet<>(10);
            // Collects the scheme ids used by every row, as strings in a set so that repeats
            // collapse, and sends them as JSON; the current row's own scheme is passed separately.
            for (ControlProcessRowInfo row : getInfo().getRowInfos()) {
                Long id = row.getWriteoffscheme();
                if (IDUtils.isNotNull(id)) {
                    existids.add(String.valueOf(id));
                }
            }
            form.setCustomParam("hasselectwriteoffschemes", JSONUtils.toString(existids));
            Long writeoffscheme = getInfo().getRowInfo(rows[0]).getWriteoffscheme();
            form.setCustomParam("selectwriteoffscheme", writeoffscheme);

            CloseCallBack callBack = new CloseCallBack(this, SELECTFORMREFRESH);
            form.setCloseCallBack(callBack);

            this.getView().showForm(form);
        } else if (CONDITION.equals(key)) {
            FormShowParameter form = new FormShowParameter();
            form.getOpenStyle().setShowType(ShowType.Modal);
            form.setFormId("eb_suitcondition");
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();

            if (rows == null || rows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
                return;
            }
            // 传递行号
            form.setCustomParam("clickrow", rows[0]);
            form.setCustomParam("clickkey", key);

            // 获取流程方案单据号
            ControlProcessRowInfo rowInfo = getInfo().getRowInfo(rows[0]);
            String entityNumber = rowInfo.getBill().getNumber();


            form.setCustomParam("baseformid",entityNumber);
            // An existing filter is passed back so the picker starts from it; a row without one
            // sends no "filterjson".
            if(rowInfo.getSerqfilter() != null){
                form.setCustomParam("filterjson",rowInfo.getSerqfilter());
            }
            CloseCallBack callBack = new CloseCallBack(this, SELECTFORMREFRESH);
            form.setCloseCallBack(callBack);

            this.getView().showForm(form);
        }
    }

    /**
     * getEntryFocusId returns 0 when no row is selected (it shows a tip) or when the row has no
     * bill (no tip); in both cases nothing opens.
     */
    private void openOperationSelectForm(String key) {


        BillFieldTypeEmum billfieldtype = getType(key);
        long entryFocusId = getEntryFocusId();
        if (entryFocusId == 0L) {
            return;
        }
        // 统一打开字段选择界面
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_fieldselect");
        form.getOpenStyle().setShowType(ShowType.Modal);
        // Only the first selected row is used, both here and in extracted.
        form.setCustomParam("clickrow", entryGrid.getSelectRows()[0]); // 传递行号
        form.setCustomParam("clickkey", key);

        // Every key routed here by click is in needCacheKeys, so the current cell text is sent
        // whenever it is non-empty.
        if (needCacheKeys.contains(key)) {
            extracted(key, entryGrid, form, entryGrid.getSelectRows()[0]);
        }

        // The caption follows the key suffix: the four *operation keys get the operation caption;
        // takevalue, runvalue and writeoffsfield get the value-field caption.
        if (key.endsWith("operation")) {
            form.setCaption(ResManager.loadKDString("控制单据操作", "ControlProcessAddPlugin_4", "epm-eb-formplugin"));
        } else {
            form.setCaption(ResManager.loadKDString("单据取值字段", "ControlProcessAddPlugin_5", "epm-eb-formplugin"));
        }
        // Looks up the bill structure's field table and asks BgRegisterUtils whether its
        // registered units allow occupying again; any failure is only logged and leaves isOccAgain
        // false.
        boolean isOccAgain = false;
        try {
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entryFocusId, "eb_structofbill", "fieldtable");
            String[] props = BgRegisterUtils.queryRegisterBizUnit(dy.getString("fieldtable"));
            isOccAgain = BgRegisterUtils.isOccAgain(props);
        } catch (Throwable e) {
            log.info("openOperationSelectForm-error:{}", e);
        }
        // getType maps takevalue, runvalue and writeoffsfield to CONTROLVALUE, so those always
        // open single-select; runoperation is single-select unless isOccAgain is true; the other
        // operations allow several choices.
        if ((BillFieldTypeEmum.CONTROLVALUE == billfieldtype) || (!isOccAgain && BillFieldTypeEmum.RUNOPERATION == billfieldtype)
                || (BillFieldTypeEmum.WRITEOFFS == billfieldtype)) {
            form.setCustomParam("onlyOne", "true");
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, SELECTFORMREFRESH);
        form.setCloseCallBack(closeCallBack);
        this.getView().showForm(form);
    }

    /**
     * Passes the cell's current text as the custom parameter named by key. When that text equals
     * the info row's display value, the number form from getShowByKey(key, true) goes along under
     * key + "!number". Rows past the end of the info list, or an empty cell, send less or nothing.
     */
    private void extracted(String key, EntryGrid entryGrid, FormShowParameter form, int row) {
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        DynamicObject dataEntity = dataEntitys[entryGrid.getSelectRows()[0]];
        Object checkObject = dataEntity.get(key);
        if (checkObject == null || StringUtils.isEmpty(checkObject.toString())) {
            // 没有内容
        } else {
            form.setCustomParam(key, checkObject);

            ControlProcessInfo currentInfo = getInfo();
            // Guards against grid rows that have no matching info row, such as rows added in the
            // grid after loading.
            if (row >= 0 && currentInfo != null && currentInfo.getRowInfos().size() > row) {
                String showKey = currentInfo.getRowInfo(row).getShowByKey(key);
                if (checkObject.toString().equals(showKey)) {
                    form.setCustomParam(key + "!number", currentInfo.getRowInfo(row).getShowByKey(key, true));
                }
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        // Only picker results come back through SELECTFORMREFRESH; other action ids are left to
        // the superclass.
        String key = cb.getActionId();
        if (SELECTFORMREFRESH.equals(key)) {
            Map<String, Object> returnvalue = (Map<String, Object>) cb.getReturnData();
            // A null return leaves the grid unchanged; otherwise the returned map must carry
            // "clickrow" as an Integer and "clickkey" as a String.
            if (returnvalue != null) {
                Integer row = (Integer) returnvalue.get("clickrow");
                String clickkey = (String) returnvalue.get("clickkey");
                changeByRowAndKey(row, clickkey);
                // After the cell is refreshed the per-row write-off locks are applied again.
                this.getView().updateView(ENTRYENTITY);
                lockWriteoffs();
            }
        }
    }


    /**
     * Writes the display text that the info row holds for clickkey into the matching model row, so
     * the model and info must share row indexes.
     */
    private void changeByRowAndKey(Integer row, String clickkey) {
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(row);
        info = getInfo();
        String show = info.getRowInfos().get(row).getShowByKey(clickkey);
        dynamicObject.set(clickkey, show);

        // 设置操作或取值后，若清除操作为空，自动带出删除操作作为清除操作
        if (("takeoperation".equals(clickkey) || "takevalue".equals(clickkey)
                || "runoperation".equals(clickkey) || "runvalue".equals(clickkey))
                && kd.epm.eb.common.utils.StringUtils.isEmpty((String) dynamicObject.get("clearoperation"))) {
            // When a take or run field was set and the row's clear operation is still empty, the
            // registered bill parameters in the page cache supply a default. The first
            // CLEAROPERATION entry numbered "delete" for the row's bill becomes the clear
            // operation in info as a single item, and its name fills the grid cell.
            Map<Long, Map<String, List<ParaInfo>>> regbills =
                    ControlProcessParasUtil.getRegBillsFromCache(getPageCache());
            if (!regbills.isEmpty() && dynamicObject.get("bill.id") != null) {
                Map<String, List<ParaInfo>> stringListMap = regbills.get(dynamicObject.getLong("bill.id"));
                if (stringListMap != null) {
                    List<ParaInfo> paraInfos = stringListMap.get("CLEAROPERATION");
                    if (paraInfos != null && !paraInfos.isEmpty()) {
                        for (ParaInfo paraInfo : paraInfos) {
                            if (paraInfo.getNumber().equals("delete")) {

                                SimpleObject simpleObject = new SimpleObject(paraInfo.getFid(), paraInfo.getName(), paraInfo.getNumber());
                                info.getRowInfos().get(row).getCells().put("clearoperation", Collections.singletonList(simpleObject));
                                // The info change is cached before the grid cell is set, and the
                                // loop stops at the first "delete" match.
                                cacheInfo();
                                dynamicObject.set("clearoperation", paraInfo.getName());

                                break;
                            }
                        }
                    }
                }

            }
        }
    }


    /**
     * Validates in a fixed order (name, number rule, priorities, number uniqueness) and returns
     * false with a tip at the first failure. A null "pkid" means insert; otherwise the stored
     * setting is updated.
     */
    private boolean barSave() {

        //名称不能为空
        if (this.getModel().getValue("name") == null || StringUtils.isEmpty(String.valueOf(this.getModel().getValue("name")))) {
            getView().showTipNotification(ResManager.loadKDString("名称不能为空", "ControlProcessAddPlugin_1", "epm-eb-formplugin"));
            return false;
        }

        //校验编码规则
        String tips = NumberCheckUtils.checkNumberRule((String) this.getModel().getValue("number"));
        if (StringUtils.isNotEmpty(tips)) {
            getView().showTipNotification(tips);
            return false;
        }

        // 优先级不能重复
        String checkpri = checkPriority();
        if (checkpri != null) {
            getView().showTipNotification(checkpri);
            return false;
        }

        boolean b;
        try {
            // New setting: it gets a global id, the current user as creator and modifier, the
            // current time for both timestamps, and enable 0.
            if (this.getModel().getValue("pkid") == null) {
                // 执行新增逻辑
                if (NumberCheckUtils.checkNumberExist("eb_bgcontrolprocess", (String) this.getModel().getValue("number"), null)) {
                    getView().showTipNotification(ResManager.loadKDString("编码已存在，请重新输入。", "ControlProcessAddPlugin_2", "epm-eb-formplugin"));
                    return false;
                }
                // 创建dy
                DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolprocess");
                // 基础属性填充
                Long settingid = DBServiceHelper.genGlobalLongId();
                setting.set("id", settingid);
                setting.set("creator", UserUtils.getUserId());
                setting.set("modifier", UserUtils.getUserId());
                setting.set("createtime", TimeServiceHelper.now());
                setting.set("modifiertime", TimeServiceHelper.now());
                setting.set("enable", 0);
                b = saveSetting(setting);
            } else {
                // 若已存在则 执行修改逻辑
                Long pkid = ((DynamicObject) this.getModel().getValue("pkid")).getLong("id");
                // On update the uniqueness check excludes the setting's own id, so keeping the
                // same number passes.
                if (NumberCheckUtils.checkNumberExist("eb_bgcontrolprocess", (String) this.getModel().getValue("number"), String.valueOf(pkid))) {
                    getView().showTipNotification(ResManager.loadKDString("编码已存在，请重新输入。", "ControlProcessAddPlugin_2", "epm-eb-formplugin"));
                    return false;
                }
                Set<String> entityNumbers = new HashSet<>();
                // 修改dy
                DynamicObject setting = BusinessDataServiceHelper.loadSingle(pkid, "eb_bgcontrolprocess");
                //非失效前，获取上次保存的单据
                getEntityNumbers(setting, entityNumbers);

                // 填充dy
                setting.set("modifier", UserUtils.getUserId());
                setting.set("modifiertime", TimeServiceHelper.now());

                QFilter qFilter = new QFilter("id", "=", pkid);
                qFilter.and("enable", "=", true);
                b = saveSetting(setting);

                //非失效后，获取本次保存的单据进行结构清理
                if (setting.getBoolean("enable")) {
                    DynamicObject setting1 = BusinessDataServiceHelper.loadSingle(pkid, "eb_bgcontrolprocess");
                    getEntityNumbers(setting1, entityNumbers);
                    OpBizRuleUtils.updateOpBizRule(entityNumbers);
                }
            }
        } catch (Throwable e) {
            log.error(e);
            b = false;
            getView().showTipNotification(e.getMessage());
        }

        // Runs after success and failure alike, so the model is marked unchanged either way.
        this.getModel().setDataChanged(false);

        return b;

    }

    /**
     * Adds to entityNumbers the "fieldtable" of each entry's bill; entries that are not
     * DynamicObjects or have no bill object are skipped, and the set drops repeats.
     */
    private void getEntityNumbers(DynamicObject setting, Set<String> entityNumbers) {
        Object entryentityObj = setting.get(ENTRYENTITY);
        Object[] entryentitylist = null;
        if (entryentityObj instanceof Collection) {
            entryentitylist = ((Collection<?>) entryentityObj).toArray();
        } else if (entryentityObj instanceof DynamicObjectCollection) {
            entryentitylist = ((DynamicObjectCollection) entryentityObj).toArray();
        }

        if (entryentitylist == null) {
            return;
        }

        for (Object entryObj : entryentitylist) {
            DynamicObject entry = null;
            if (entryObj instanceof DynamicObject) {
                entry = (DynamicObject) entryObj;
                Object obj = entry.get("bill");
                if (obj instanceof DynamicObject) {
                    entityNumbers.add(((DynamicObject) obj).getString("fieldtable"));
                }
            }
        }
    }

    /**
     * Maps the four operation keys to their field types; every other key, including the value
     * keys, falls back to CONTROLVALUE.
     */
    private BillFieldTypeEmum getType(String key) {
        switch (key) {
            case "takeoperation":
                return BillFieldTypeEmum.TAKEOPERATION;
            case "runoperation":
                return BillFieldTypeEmum.RUNOPERATION;
            case "returnoperation":
                return BillFieldTypeEmum.RETURNOPERATION;
            case "clearoperation":
                return BillFieldTypeEmum.CLEAROPERATION;
            default:
                return BillFieldTypeEmum.CONTROLVALUE;
        }
    }

    /**
     * Returns the bill id of the first selected row and remembers its name and id in the page
     * cache under "entryfocusname" and "entryfocusid"; a zero id is returned without caching.
     */
    private long getEntryFocusId() {
        EntryGrid entry = this.getControl(ENTRYENTITY);
        int[] rows = entry.getSelectRows();
        if (rows == null || rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
            return 0L;
        }
        // 获取单据
        DynamicObjectCollection rowobjs = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObject bill = rowobjs.get(rows[0]).getDynamicObject("bill");
        if (bill == null) {
            return 0L;
        }
        long focusId = bill.getLong("id");
        String focusName = bill.getString("name");
        if (focusId != 0L) {
            getPageCache().put("entryfocusname", focusName);
            getPageCache().put("entryfocusid", String.valueOf(focusId));
        }
        return focusId;
    }


    /**
     * 判断是否具有启用冲销借款的资格
     */
    private void lockWriteoffs() {
        EntryGrid entry = this.getControl(ENTRYENTITY);
        if (entry != null) {
            DynamicObjectCollection entitys = this.getModel().getEntryEntity(ENTRYENTITY);
            if (entitys != null) {
                Object obj = null;
                // Each row is set both ways: enabled only for the three listed bill numbers,
                // disabled otherwise, so a row whose bill changes away is locked again. Here
                // writeoffsfield follows the bill alone, not the writeoffs checkbox.
                for (int i = 0; i < entitys.size(); i++) {
                    boolean isEnable = false;
                    //锁定“报销单启用冲销借款设置”
                    DynamicObject entity = (DynamicObject) entitys.get(i);
                    if (entity != null) {
                        obj = entity.get("bill.number");
                        if ("er_dailyreimbursebill".equals(obj) || "er_publicreimbursebill".equals(obj)
                                || "er_tripreimbursebill".equals(obj)) {
                            isEnable = true;
                        }
                        getView().setEnable(isEnable, i, new String[]{"writeoffs"});
                        //锁定冲销字段
                        getView().setEnable(isEnable, i, new String[]{"writeoffsfield"});
                    }
                }
            }
        }
    }


    /**
     * Copies name and number from the model and builds entries from info. Everything runs in a new
     * transaction, so a failure here is handled locally: rollback, a failure log entry, a tip and
     * false, without reaching the catch in barSave.
     */
    private boolean saveSetting(DynamicObject setting) {
        info = getInfo();
        // 更新dy
        setting.set("name", this.getModel().getValue("name"));
        setting.set("number", this.getModel().getValue("number"));

        // 生成待保存的分录
        List<DynamicObject> tosaveentry = info.createSaveEntry();

        TXHandle th = TX.requiresNew();
        try {
            // An empty entry list is rejected by throwing into the catch below, which rolls back
            // and reports the message.
            if (tosaveentry.size() <= 0) {
                throw new KDBizException(ResManager.loadKDString("请至少填写一个表单的内容。", "ControlProcessAddPlugin_17", "epm-eb-formplugin"));
            }
            setting.set(ENTRYENTITY, tosaveentry);
            SaveServiceHelper.save(new DynamicObject[]{setting});

            //对分录中的所有单据进行字段缓存删除
            if (info.getRowInfos() != null) {
                Set<String> entityNumbers = new HashSet<>(info.getRowInfos().size());
                for (ControlProcessRowInfo row : info.getRowInfos()) {
                    if (row.needSave() && row.getBill() != null) {
                        entityNumbers.add(row.getBill().getNumber());
                    }
                }
                for (String entitynumber : entityNumbers) {
                    CacheServiceHelper.clearFieldsCache(entitynumber);
                }
            }
        } catch (Exception ex) {
            th.markRollback();
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "ControlProcessAddPlugin_16", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存失败", "ControlProcessAddPlugin_18", "epm-eb-formplugin");
            writeLog(null, "save", opName, opDesc, null, false);
            getView().showTipNotification(ex.getMessage());
            return false;
        } finally {
            // The transaction handle is closed on every path, after any rollback mark.
            th.close();
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each write-off, condition and priority field has its own handler; every other property
        // goes to otherChange, which acts only on operation and value keys.
        switch (e.getProperty().getName()) {
            case "writeoffs":
                writeOffsChange(e);
                break;
            case "writeoffsfield":
                writeOffsFieldChange(e);
                break;
            case WRITEOFFSCHEME:
                writeOffSchemeChange(e);
                break;
            case CONDITION:
                conditionChange(e);
                break;
            case "priority":
                priorityChange(e);
                break;
            default:
                otherChange(e, e.getProperty().getName());

        }

    }

    /**
     * Only clearing is tracked here: an emptied cell sets that key's item list to empty in the
     * info row. Non-empty new values leave info untouched. info is cached after the loop even when
     * nothing changed.
     */
    private void otherChange(PropertyChangedArgs e, String clickkey) {
        if (e == null || e.getChangeSet() == null) return;
        if (operations.contains(clickkey) || values.contains(clickkey)) {
            info = getInfo();
            int changeCount = e.getChangeSet().length;
            for (int i = 0; i < changeCount; i++) {
                ChangeData changeData = e.getChangeSet()[i];
                int index = changeData.getRowIndex();
                if (changeData.getNewValue() == null || changeData.getNewValue().toString().isEmpty()) {
                    info.updateRowInfo(index, clickkey, new ArrayList<>());
                }
            }
            cacheInfo();
        }
    }

    /**
     * A true value unlocks the row's write-off field and shows a notice; any other value locks it
     * and, after setting the flag, also empties the info row's write-off field.
     */
    protected void writeOffsChange(PropertyChangedArgs e) {
        if (e == null || e.getChangeSet() == null) return;
        info = getInfo();
        int changeCount = e.getChangeSet().length;
        for (int i = 0; i < changeCount; i++) {
            ChangeData changeData = e.getChangeSet()[i];
            //获取并调整状态
            int rowIndex = changeData.getRowIndex();
            if (changeData.getNewValue() instanceof Boolean && (Boolean) changeData.getNewValue()) {
                this.getView().setEnable(true, rowIndex, new String[]{"writeoffsfield"});
                this.getView().showSuccessNotification(ResManager.loadKDString("报销单启用冲销借款设置后，还需要在维度匹配中设置借款单的维度匹配规则。", "ControlProcessAddPlugin_20", "epm-eb-formplugin"));
            } else {
                this.getView().setEnable(false, rowIndex, new String[]{"writeoffsfield"});
            }
            ControlProcessRowInfo rowInfo = info.getRowInfo(rowIndex);
            rowInfo.setWriteOffs((Boolean) changeData.getNewValue());
            if (!rowInfo.isWriteOffs()) {
                rowInfo.setWriteOffsField(null);
            }
        }
        cacheInfo();
    }


    /**
     * Mirrors each new write-off field text into the info row; a null value stores null.
     */
    protected void writeOffsFieldChange(PropertyChangedArgs e) {
        if (e == null || e.getChangeSet() == null) return;
        info = getInfo();
        int changeCount = e.getChangeSet().length;
        for (int i = 0; i < changeCount; i++) {
            ChangeData changeData = e.getChangeSet()[i];
            int rowIndex = changeData.getRowIndex();
            ControlProcessRowInfo rowInfo = info.getRowInfo(rowIndex);
            if (changeData.getNewValue() != null) {
                rowInfo.setWriteOffsField((String) changeData.getNewValue());
            } else {
                rowInfo.setWriteOffsField(null);
            }
        }
        cacheInfo();
    }

    // 冲销方案被清空时，同步清空行信息中的方案
    protected void writeOffSchemeChange(PropertyChangedArgs e) {
        if (e == null || e.getChangeSet() == null) return;
        info = getInfo();
        int changeCount = e.getChangeSet().length;
        for (int i = 0; i < changeCount; i++) {
            ChangeData changeData = e.getChangeSet()[i];
            int rowIndex = changeData.getRowIndex();
            ControlProcessRowInfo rowInfo = info.getRowInfo(rowIndex);
            // Only a null or empty value acts, resetting the scheme text to "" and its id to 0;
            // non-empty values are not stored here.
            if (changeData.getNewValue() == null || "".equals(changeData.getNewValue())) {
                rowInfo.setWriteoffschemecn("");
                rowInfo.setWriteoffscheme(0L);
            }
        }
        cacheInfo();
    }


    /**
     * Clearing a condition cell also empties the row's serqfilter, which the condition picker
     * receives as "filterjson" on its next opening.
     */
    protected void conditionChange(PropertyChangedArgs e) {
        if (e == null || e.getChangeSet() == null) return;
        info = getInfo();
        int changeCount = e.getChangeSet().length;
        for (int i = 0; i < changeCount; i++) {
            ChangeData changeData = e.getChangeSet()[i];
            int rowIndex = changeData.getRowIndex();
            ControlProcessRowInfo rowInfo = info.getRowInfo(rowIndex);
            if (changeData.getNewValue() == null || "".equals(changeData.getNewValue())) {
                rowInfo.setCondition("");
                rowInfo.setSerqfilter("");
            }
        }
        cacheInfo();
    }

    /**
     * Stores each new priority as text, for example 3 becomes "3"; checkPriority and copyNewEntry
     * read this text.
     */
    protected void priorityChange(PropertyChangedArgs e) {
        if (e == null || e.getChangeSet() == null) return;
        info = getInfo();
        int changeCount = e.getChangeSet().length;
        for (int i = 0; i < changeCount; i++) {
            ChangeData changeData = e.getChangeSet()[i];
            int rowIndex = changeData.getRowIndex();
            ControlProcessRowInfo rowInfo = info.getRowInfo(rowIndex);
            // Clearing the priority cell stores an empty priority.
            rowInfo.setPriority(changeData.getNewValue() == null ? "" : changeData.getNewValue().toString());
        }
        cacheInfo();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        // Copying requires a selected row that has an info row, that needs saving, and whose bill
        // and application appear in at most 3 rows; count > 3 means 4 already exist.
        if ("copyentryrow".equals(opType)) {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
            }
            // Grid rows at or beyond the info list size have no info row to copy from, so they are
            // refused.
            if (rows[0] >= getInfo().getRowInfos().size()) {
                throw new KDBizException(ResManager.loadKDString("新增的分录不允许复制。", "ControlProcessAddPlugin_23", "epm-eb-formplugin"));
            }
            // 获取行信息
            ControlProcessRowInfo rowInfo = getInfo().getRowInfo(rows[0]);
            if (!rowInfo.needSave()) {
                throw new KDBizException(ResManager.loadKDString("未配置单据操作动作或取值字段的分录不允许复制。", "ControlProcessAddPlugin_21", "epm-eb-formplugin"));
            }
            // 同一单据超过4无效
            String currentBillnumber = rowInfo.getBill().getNumber();
            String appnumber = rowInfo.getApplication().getNumber();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            // When the application number is null the filter matches nothing, so the count is 0
            // and the limit passes.
            long count = entryEntity.stream().filter(entry -> currentBillnumber.equals(entry.getString("bill.number")) &&
                    appnumber != null && appnumber.equals(entry.getString("application.number"))).count();
            if (count > 3) {
                throw new KDBizException(ResManager.loadKDString("同一单据最多存在4条分录。", "ControlProcessAddPlugin_22", "epm-eb-formplugin"));
            }
            getModel().getEntryRowEntity(ENTRYENTITY, rows[0]);
            if (StringUtils.isNotEmpty(rowInfo.getPriority()) && !" ".equals(rowInfo.getPriority()) && !"1".equals(rowInfo.getPriority())) {
            }
            // 复制新的分录至model和info
            copyNewEntry(rowInfo);
        } else if ("deleteentry".equals(opType)) {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
            }
            // 判断是否有剩余单据
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

            // Counts rows with the same bill number as the first selected row, that row included,
            // so a count below 2 means it is the only one.
            long count = entryEntity.stream().filter(entry ->
                    ((DynamicObject) entryEntity.get(rows[0])).getString("bill.number").equals(entry.getString("bill.number"))).count();
            if (count < 2) {
                throw new KDBizException(ResManager.loadResFormat("%1单据最后一条控制过程方案数据不允许删除", "ControlProcessAddPlugin_24", "epm-eb-formplugin",
                        ((DynamicObject) entryEntity.get(rows[0])).getString("bill.name")));
            }

            // The info rows are removed, highest index first, before the platform deletes the model
            // rows, which keeps the indexes of the two aligned.
            int[] sortedRows = rows.clone();
            Arrays.sort(sortedRows);
            for (int i = sortedRows.length - 1; i >= 0; i--) {
                getInfo().getRowInfos().remove(sortedRows[i]);
            }
            cacheInfo();
        }
    }

    /**
     * Appends a copy of row to info with condition and filter cleared and a decremented priority.
     * A priority that is not numeric makes parseInt fail, and that surfaces as the copy-error
     * exception.
     */
    private void copyNewEntry(ControlProcessRowInfo row) {
        // 复制去缓存
        ControlProcessRowInfo rowInfo = new ControlProcessRowInfo();
        try {
            // BeanUtils copies property references, so the cells map is rebuilt below to keep the
            // copy's lists apart from the source's.
            BeanUtils.copyProperties(rowInfo, row);
            rowInfo.setCondition(null);
            rowInfo.setSerqfilter(null);
            // Priority "3" becomes "2"; empty, " " and "1" become "1", so a copy of a priority-1
            // row also gets 1 and must be changed before checkPriority accepts the save.
            if (StringUtils.isNotEmpty(row.getPriority()) && !" ".equals(row.getPriority()) && !"1".equals(row.getPriority())) {
                rowInfo.setPriority(String.valueOf(Integer.parseInt(row.getPriority()) - 1));
            } else {
                rowInfo.setPriority("1");
            }
            Map<String, List<SimpleObject>> newCell = new HashMap<>(row.getCells().size());
            for (Map.Entry<String, List<SimpleObject>> c : row.getCells().entrySet()) {
                List<SimpleObject> oldSinpleObject = c.getValue();
                List<SimpleObject> newSinpleObject = new ArrayList<>(oldSinpleObject.size());
                for (SimpleObject simpleObject : oldSinpleObject) {
                    newSinpleObject.add(new SimpleObject(simpleObject.getId(), simpleObject.getName(), simpleObject.getNumber()));
                }
                newCell.put(c.getKey(), newSinpleObject);
            }
            rowInfo.setCells(newCell);
            getInfo().getRowInfos().add(rowInfo);
            cacheInfo();
            getView().showSuccessNotification(ResManager.loadKDString("复制新增成功", "ControlProcessAddPlugin_28", "epm-eb-formplugin"));
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("复制分录发生错误。", "ControlProcessAddPlugin_25", "epm-eb-formplugin"));
        }

    }

    /**
     * Returns a message for the first rule broken, or null. Any row that needs saving must have a
     * priority, and no two rows may share application number, bill number and priority.
     */
    private String checkPriority() {
        List<ControlProcessRowInfo> rowInfos = getInfo().getRowInfos();
        if (rowInfos.stream().anyMatch(row -> row.needSave() && StringUtils.isEmpty(row.getPriority()))) {
            return ResManager.loadKDString("请填写优先级。", "ControlProcessAddPlugin_27", "epm-eb-formplugin");
        }
        // All rows are grouped, including ones that do not need saving; for example two rows with
        // key "A-B-2" form a group of size 2 and fail.
        Map<String, List<ControlProcessRowInfo>> collect = rowInfos.stream().collect(Collectors.groupingBy(k ->
                k.getApplication().getNumber() + "-" + k.getBill().getNumber() + "-" + k.getPriority()));
        for (List<ControlProcessRowInfo> value : collect.values()) {
            if (value.size() > 1) {
                return ResManager.loadResFormat("%1的优先级重复。", "ControlProcessAddPlugin_26", "epm-eb-formplugin", value.get(0).getBill().getName());
            }
        }

        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        // The platform has added the copied model row; its priority is set from the last info row,
        // which copyNewEntry just appended, and any failure is only logged.
        if ("copyentryrow".equals(opType)) {
            try {
                int rowindex = getInfo().getRowInfos().size() - 1;
                ControlProcessRowInfo rowInfo = getInfo().getRowInfos().get(rowindex);
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY, rowindex);
                if (rowInfo != null) {
                    entryRowEntity.set("priority", rowInfo.getPriority());
                }
            } catch (Exception e) {
                log.info("afterDoOperation-error{}", e);
            }
            this.getView().updateView(ENTRYENTITY);
        }

        // After copy or delete, the last row, taken from the info size, is selected and its bill
        // cell focused.
        if ("copyentryrow".equals(opType) || "deleteentry".equals(opType)) {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int size = getInfo().getRowInfos().size();
            entryGrid.selectRows(size - 1);
            entryGrid.focusCell(size - 1, "bill");
        }
    }
}
