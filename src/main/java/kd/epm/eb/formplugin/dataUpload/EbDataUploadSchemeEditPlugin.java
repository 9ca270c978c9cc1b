/*
 * Edits a data upload scheme that maps dimensions and accounts from a source business model onto a
 * target business model, within one model. Picking either business model rebuilds the dimension
 * mapping grid from that model's dimensions, leaving out Entity, BudgetPeriod, Metric and Account,
 * and refreshes the account lookups. State passes between events through the page cache: model and
 * business model ids, dimension id lists, leaf period orderings and account number maps are
 * written on binding or on property changes, then read back by F7 filtering, import and the save
 * checks. Saving runs through beforeItemClick, which validates the enable state, dimension and
 * account rows, task fields, and that the stored models and dimensions still exist.
 */
package kd.epm.eb.formplugin.dataUpload;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DataUploadServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据上传方案插件
 */
public class EbDataUploadSchemeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Control and entry keys shared by the handlers. Because they are final fields initialised
     * with string literals, they are constant expressions, which is what lets the switch
     * statements in beforeF7Select, itemClick and propertyChanged use them as case labels.
     */
    private final String SRCBUSINESSMODEL = "srcbusinessmodel";
    private final String TRGBUSINESSMODEL = "trgbusinessmodel";
    private final String BTN_ADDENTRY = "btn_addentry";
    private final String BTN_DELETEENTRY = "btn_deleteentry";
    private final String BTN_IMPORTENTRY = "btn_importentry";
    private final String BTN_EXPORTENTRY = "btn_exportentry";
    /**
     * Key of the account mapping entry grid. Its rows hold a source account, a target account, a
     * use status ("0" shown as enabled, "1" as deleted) and a start period with an optional end
     * period.
     */
    private final String ACCOUNT_ENTITY = "accountentryentity";
    /**
     * Page cache key for a JSON map from account number to account id over both business models.
     * queryAccountByBizModel writes it, and accountShow reads it to turn imported numbers into
     * ids.
     */
    private final String NUMBER_ID_CACHE = "numberIdCache";

    /**
     * Singleton helpers. instance answers per-business-model questions such as dimension ids, view
     * ids and dataset ids. uploadInstance reads stored schemes, their logs, their mappings and
     * whether a business model still exists.
     */
    private BusinessModelServiceHelper instance = BusinessModelServiceHelper.getInstance();
    private DataUploadServiceHelper uploadInstance = DataUploadServiceHelper.getInstance();

    /**
     * Used only to log a ParseException raised while appending imported account rows.
     */
    private static final Log log = LogFactory.getLog(EbDataUploadSchemeEditPlugin.class);

    /**
     * Before-F7 listeners go on the two business model fields, the two account fields, both period
     * fields and both dimension member fields. Each key is cast to BasedataEdit, so each must name
     * a basedata control. orgtext and periodtext are text fields, so their click listener is what
     * opens their member picker in click().
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addBeforeF7SelectListeners(new String[]{this.SRCBUSINESSMODEL, this.TRGBUSINESSMODEL, "srcaccount", "trgaccount", "enddate", "startdate", "srcdimmemshow", "trgdimmemshow"});
        // step 1. 绑定按钮事件
        TextEdit f7text = (TextEdit) this.getControl("orgtext");
        f7text.addClickListener(this);
        TextEdit f7text2 = (TextEdit) this.getControl("periodtext");
        f7text2.addClickListener(this);
        this.addClickListeners("first", "previous", "next", "last");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        this.addItemClickListeners("advcontoolbarap1", this.BTN_ADDENTRY);
        // Selecting any tab other than the dimension mapping page activates the account mapping
        // page. The key is compared without regard to case, and setF7Filter later reads the active
        // tab to decide which member picker a field gets.
        Tab tab = this.getControl("tabap1");
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent tabSelectEvent) {
                String key = tabSelectEvent.getTabKey();
                if ("tabpage_ebdimmapping".equalsIgnoreCase(key)) {
                    tab.activeTab("tabpage_ebdimmapping");
                } else {
                    tab.activeTab("tabpage_ebaccountmapping");
                }
            }
        });
        this.getView().setVisible(Boolean.TRUE, new String[]{"advconchildpanelap"});
    }

    // 控件系统组织 计划期间
    @Override
    public void click(EventObject evt) {
        // Every registered click, including the four navigation buttons, first requires a target
        // business model and stops with an error notification without one. After that, only
        // orgtext and periodtext open a picker, on the Entity and BudgetPeriod dimensions. The
        // target business model id is passed so the members are scoped to that model.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        String orgDimNumber = "Entity";
        String budperDimNumber = "BudgetPeriod";
        DynamicObject trgdc = (DynamicObject) this.getModel().getValue(TRGBUSINESSMODEL);
        if (trgdc == null) {
            String msg = ResManager.loadKDString("请先选择目标业务模型。", "EbDataUploadSchemeEditPlugin_35", "epm-eb-formplugin");
            this.getView().showErrorNotification(msg);
            return;
        }
        long busModelId = trgdc.getLong("id");
        switch (fieldKey) {
            case "orgtext":
                openF7("orgtext", orgDimNumber, busModelId);
                break;
            case "periodtext":
                openF7("periodtext", budperDimNumber, busModelId);
                break;
            default:
                break;
        }
    }

    /**
     * 打开维度多级F7
     *
     * @param actionId
     * @param dimnumber
     */
    private void openF7(String actionId, String dimnumber, Long busModelId) {
        // Opens a multi-select member picker for the scheme's organisations or periods. The
        // previous choice is restored from the JSON list in "org" or "period", whose entries have
        // the form "id,number[,viewId]" as written by f7closedCallBack. For
        // ["101,E01,5","102,E02,5"] the picker preselects ids 101 and 102 and opens on view 5,
        // taken from the first entry only. Period entries carry no view, so their view stays 0.
        Long modelId = this.getModelId();
        Long viewId = 0L;
        DynamicObject dimension = null;
        // 已经选中的统一务单位成员
        Set<Long> selectIds = null;
        // 统一务单位F7
        if ("orgtext".equals(actionId)) {
            dimension = NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber());
            // 回显已经设置的值
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            String org1 = (String) getModel().getValue("org", rowIndex);
            if (StringUtils.isNotEmpty(org1)) {
                List<String> orgList = SerializationUtils.fromJsonString(org1, List.class);
                // The first segment of each entry must be numeric. A malformed id throws
                // NumberFormatException here, and nothing around this call catches it.
                selectIds = orgList.stream().map(e -> Long.parseLong(e.split(",")[0])).collect(Collectors.toSet());
                String firstLine = orgList.get(0);
                try {
                    // Any parse failure falls back to view 0. An entry without a third segment,
                    // such as "101,E01", yields "E01" here and so also ends at 0.
                    viewId = Long.parseLong(StringUtils.substringAfterLast(firstLine, ","));
                } catch (Exception exception) {
                    viewId = 0L;
                }
            }
            // 计划期间F7
        } else if ("periodtext".equals(actionId)) {
            dimension = NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber());
            // 回显已经设置的值
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            String org1 = (String) getModel().getValue("period", rowIndex);
            if (StringUtils.isNotEmpty(org1)) {
                List<String> periodList = SerializationUtils.fromJsonString(org1, List.class);
                selectIds = periodList.stream().map(e -> Long.parseLong(e.split(",")[0])).collect(Collectors.toSet());
            }
        }
        // When actionId matches neither key, or the dimension is not found, no picker opens.
        if (dimension != null) {
            // 封装参数，打开维度多级F7
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, dimension, ListSelectedRow.class.getName());
            if (selectIds != null) {
                f7Param.setSelectIds(selectIds);
            }
            // Only leaf members can be chosen. The close callback carries actionId so that
            // closedCallBack can route the selection back to the matching field.
            f7Param.setOnlySelLeaf(true);
            f7Param.setBusModelId(busModelId);
            f7Param.setEnableView(true);
            f7Param.setViewId(viewId);
            NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, actionId));
        }
    }

    // 导入回写
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Routes returned data by action id. An import returns either a list of parsed rows, which
        // accountShow appends to the account grid, or a message string shown as a tip. A
        // ParseException during that append is only logged. Any action id containing "orgtext" or
        // "periodtext" goes to f7closedCallBack, which acts only on exact matches. Other ids, such
        // as "upload" from toDataUpload, get only the base handling.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("importcloseback".equals(actionId)) {
            if (event.getReturnData() instanceof List) {
                List<EbDataUploadEntity> accountList = (List<EbDataUploadEntity>) event.getReturnData();
                try {
                    accountShow(accountList);
                } catch (ParseException e) {
                    log.error(e.getMessage());
                }
            } else if (event.getReturnData() instanceof String) {
                this.getView().showTipNotification(String.valueOf(event.getReturnData()));
            }
        } else {
            // 维度多级F7回写
            if (actionId.contains("orgtext") || actionId.contains("periodtext")) {
                f7closedCallBack(event, actionId);
            }
        }
    }

    /**
     * 维度多级F7回写：拼接显示名称，并以“id,编码[,视图id]”的形式保存选中成员
     */
    private void f7closedCallBack(ClosedCallBackEvent e, String actionId) {
        // An empty or missing selection returns early and leaves both the display text and the
        // stored JSON as they were.
        super.closedCallBack(e);
        if (Objects.nonNull(e.getReturnData())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            if (returnData == null || returnData.size() <= 0) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            // Both lists are created, but only the one matching actionId is filled and stored.
            List<String> orgList = new ArrayList<>(returnData.size());
            List<String> periodList = new ArrayList<>(returnData.size());
            for (int i = 0; i < returnData.size(); i++) {
                String name = returnData.get(i).getName();
                String number = returnData.get(i).getNumber();
                if ("orgtext".equals(actionId)) {
                    StringBuilder orgsb = new StringBuilder();
                    String id = returnData.get(i).getPrimaryKeyValue().toString();
                    orgsb.append(id).append(",");
                    orgsb.append(number).append(",");
                    // The view id comes from the row's data map, with "0" when it is absent, so
                    // every stored organisation entry has three segments, such as "101,E01,5".
                    // openF7 and buildTaskInfos both parse this layout.
                    orgsb.append(MapUtils.getString(returnData.get(i).getDataMap(), "viewid", "0"));
                    orgList.add(orgsb.toString());
                } else if ("periodtext".equals(actionId)) {
                    StringBuilder periodsb = new StringBuilder();
                    String id = returnData.get(i).getPrimaryKeyValue().toString();
                    // Period entries have two segments, "id,number", because periods are picked
                    // without a view.
                    String idStr = id + ",";
                    periodsb.append(idStr);
                    periodsb.append(number);
                    periodList.add(periodsb.toString());
                }
                // Names are joined with commas and nothing follows the last one, so names A and B
                // give "A,B".
                if (i == returnData.size() - 1) {
                    sb.append(name);
                } else {
                    String nameNew = name + ",";
                    sb.append(nameNew);
                }
            }
            // The display text is written first. propertyChanged clears "org" or "period" only
            // when that text is empty, so a non-empty text leaves the JSON written next intact.
            this.getModel().setValue(actionId, sb);
            if ("orgtext".equals(actionId)) {
                this.getModel().setValue("org", SerializationUtils.toJsonString(orgList));
            }
            if ("periodtext".equals(actionId)) {
                this.getModel().setValue("period", SerializationUtils.toJsonString(periodList));
            }
        }
    }

    /**
     * In copy mode, the form is filled from the source scheme before the task display is rebuilt.
     * Otherwise, after rebuilding the task display, this caches all of the model's dimensions by
     * number and the leaf period orderings, drops empty mapping rows, and caches the dimension ids
     * already mapped on each side plus the account lookups. A saved record also gets the edit-time
     * locks.
     */
    @Override
    public void afterBindData(EventObject e) {
        DynamicObject modelObject = (DynamicObject) this.getModel().getValue("model");
        Long model = modelObject.getLong("id");
        if ("copy".equals(this.getPageCache().get("operationStatus"))) {
            afterBindDataByCopy(model);
            buildTaskInfos();
        } else {
            buildTaskInfos();
            String status = null;
            String id = String.valueOf(this.getModel().getValue("id"));
            // Only a non-empty id other than "0" counts as an existing record and leads to
            // afterBindDataByEdit.
            if (StringUtils.isNotEmpty(id) && !"0".equals(id)) {
                status = "edit";
            }
            //获取所有维度缓存
            List<DynamicObject> dynamicObjects = DimensionServiceHelper.queryAllDim(model, "id, name, number");
            Map<String, DynamicObject> dimsAll = new HashMap<>(16);
            for (DynamicObject dy : dynamicObjects) {
                dimsAll.put(dy.getString("number"), dy);
            }
            this.getPageCache().put("dimsAll", SerializationUtils.serializeToBase64(dimsAll));
            //获取期间缓存
            queryBperiodOrderByNumber();
            //如果维度不存在 批量设变灰
            setEnable();
            // These lists seed the dimension id caches that checkDimIsExist later compares with
            // the business models' current dimensions. Each non-empty number in the grid must be
            // present in dimsAll, because its id is read directly.
            List<Long> srcDimsCache = new ArrayList<>(16);
            List<Long> trgDimsCache = new ArrayList<>(16);
            DynamicObjectCollection dimEntryEntity = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject dy : dimEntryEntity) {
                String srcdimnumber = dy.getString("srcdimnumber");
                String trgdimnumber = dy.getString("trgdimnumber");
                if (StringUtils.isNotEmpty(srcdimnumber)) {
                    srcDimsCache.add(dimsAll.get(srcdimnumber).getLong("id"));
                }
                if (StringUtils.isNotEmpty(trgdimnumber)) {
                    trgDimsCache.add(dimsAll.get(trgdimnumber).getLong("id"));
                }
            }
            this.getPageCache().put("srcDimsCache", SerializationUtils.serializeToBase64(srcDimsCache));
            this.getPageCache().put("trgDimsCache", SerializationUtils.serializeToBase64(trgDimsCache));
            //业务模型中的科目缓存
            queryAccountByBizModel();
            if ("edit".equals(status)) {
                afterBindDataByEdit(status, model);
            }
        }
        // Binding sets values that fire propertyChanged and mark dataChange "true". Resetting the
        // flag here means only later edits count when setDataChange decides whether to clear the
        // model's dirty flag.
        this.getPageCache().put("dataChange", "false");
    }

    /**
     * 构建任务信息
     */
    private void buildTaskInfos() {
        // When tasks control the scheme, the organisation and period texts are rebuilt from the
        // stored JSON through the model cache, made required and shown. Otherwise they are made
        // optional and hidden. The value is unboxed, so taskstatus must hold a non-null Boolean.
        Boolean taskstatus = (Boolean) this.getModel().getValue("taskstatus");
        if (taskstatus) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            this.getView().setVisible(true, new String[]{"fs_taskinfo"});
            String org1 = (String) this.getModel().getValue("org");
            if (StringUtils.isNotEmpty(org1)) {
                List<String> orgList = SerializationUtils.fromJsonString(org1, List.class);
                // Each organisation entry is resolved by number within its stored view.
                // "101,E01,5" looks up E01 in view 5, and a two-segment entry uses view 0. Members
                // no longer in the cache give an empty name and are filtered out, so the text
                // lists only names still found.
                List<String> names = orgList.stream().map(x -> {
                    String[] split = x.split(",");
                    long viewId = 0L;
                    if (split.length > 2) {
                        viewId = Long.parseLong(split[2]);
                    }
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, split[1]);
                    if (member == null) {
                        return "";
                    }
                    return member.getName();
                }).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
                this.getModel().setValue("orgtext", String.join(",", names));
            }
            String period = (String) this.getModel().getValue("period");
            if (StringUtils.isNotEmpty(period)) {
                List<String> periodList = SerializationUtils.fromJsonString(period, List.class);
                List<String> names = periodList.stream().map(x -> {
                    // Period entries are looked up by their number segment, with no view.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, x.split(",")[1]);
                    if (member == null) {
                        return "";
                    }
                    return member.getName();
                }).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
                this.getModel().setValue("periodtext", String.join(",", names));
            }
            TextEdit orgtext = (TextEdit) this.getControl("orgtext");
            orgtext.setMustInput(true);
            TextEdit periodtext = (TextEdit) this.getControl("periodtext");
            periodtext.setMustInput(true);
            this.getView().updateView("fs_taskinfo");
        } else {
            TextEdit orgtext = (TextEdit) this.getControl("orgtext");
            orgtext.setMustInput(false);
            TextEdit periodtext = (TextEdit) this.getControl("periodtext");
            periodtext.setMustInput(false);
            this.getView().setVisible(false, new String[]{"fs_taskinfo"});
        }
    }

    /**
     * 编辑方案时
     * 如果有日志 就锁定属性 不能修改
     */
    private void afterBindDataByEdit(String status, Long model) {
        // Caches the business model ids, the "edit" status and the model id that the save checks
        // and F7 filters read. If any upload log exists for this scheme number, every dimension
        // row's dimension and member cells are locked. Every account row's accounts and start
        // period are locked too, along with the add, delete and import buttons. End periods and
        // export are not touched here. Both business model fields must be filled, since their ids
        // are read directly.
        String srcbusmodelid = ((DynamicObject) this.getModel().getValue(SRCBUSINESSMODEL)).getString("id");
        String trgbusmodelid = ((DynamicObject) this.getModel().getValue(TRGBUSINESSMODEL)).getString("id");
        this.getPageCache().put("srcbusmodelid", srcbusmodelid);
        this.getPageCache().put("trgbusmodelid", trgbusmodelid);
        this.getPageCache().put("status", status);
        this.getPageCache().put("model", String.valueOf(model));
        DynamicObjectCollection logs = uploadInstance.querySchemeLogByNumber((String) this.getModel().getValue("number"), model);
        if (logs != null && logs.size() > 0) {
            DynamicObjectCollection dimEntryEntity = this.getModel().getEntryEntity("entryentity");
            if (dimEntryEntity != null && dimEntryEntity.size() > 0) {
                for (int i = 0; i < dimEntryEntity.size(); i++) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"srcdimtext", "srcdimmemshow", "trgdimtext", "trgdimmemshow"});
                }
            }
            DynamicObjectCollection accEntryEntity = this.getModel().getEntryEntity(ACCOUNT_ENTITY);
            if (accEntryEntity != null && accEntryEntity.size() > 0) {
                for (int j = 0; j < accEntryEntity.size(); j++) {
                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"srcaccount", "trgaccount", "startdate"});
                }
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_addentry", "btn_deleteentry", "btn_importentry"});
        }
    }

    /**
     * 复制方案
     * 维度 科目数据回显
     */
    private void afterBindDataByCopy(Long model) {
        // Fills a new record from the scheme named by the "schemeId" parameter; a missing scheme
        // leaves the form as it is. Header fields are copied first. Then each dimension row's
        // chosen members are reloaded as objects. Finally one account row is created per stored
        // account mapping.
        Long schemeId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("schemeId"));
        DynamicObject dataSchemeById = uploadInstance.querySchemeById(IDUtils.toLong(schemeId), model);
        if (dataSchemeById == null) {
            return;
        }
        this.getModel().setValue(SRCBUSINESSMODEL, dataSchemeById.get(SRCBUSINESSMODEL));
        this.getModel().setValue(TRGBUSINESSMODEL, dataSchemeById.get(TRGBUSINESSMODEL));
        this.getModel().setValue("description", dataSchemeById.get("description"));
        this.getModel().setValue("name", dataSchemeById.get("name"));
        this.getModel().setValue("model", model);
        this.getModel().setValue("org", dataSchemeById.get("org"));
        this.getModel().setValue("period", dataSchemeById.get("period"));
        // step 1 维度回显
        DynamicObjectCollection entryentity = uploadInstance.querySchemeDimMapById(schemeId, model);
        // Stored dimension rows are keyed by their source dimension number, or by the target
        // number when the source is empty. The index j walks the same rows as dy. A stored row
        // mapping Currency to Currency is keyed "Currency" and serves both the source and the
        // target lookups below.
        Map<String, DynamicObject> entryMap = new HashMap<>(16);
        int j = 0;
        for (DynamicObject dy : entryentity) {
            String srcdimnumber = entryentity.get(j).getString("entryentity.srcdimnumber");
            String trgdimnumber = entryentity.get(j).getString("entryentity.trgdimnumber");
            if (StringUtils.isNotEmpty(srcdimnumber)) {
                entryMap.put(dy.getString("entryentity.srcdimnumber"), dy);
            } else if (StringUtils.isNotEmpty(trgdimnumber)) {
                entryMap.put(dy.getString("entryentity.trgdimnumber"), dy);
            }
            j++;
        }
        DynamicObjectCollection entryEntity2 = this.getModel().getEntryEntity("entryentity");
        for (int t = 0; t < entryEntity2.size(); t++) {
            String srcdimnumber2 = entryEntity2.get(t).getString("srcdimnumber");
            String trgdimnumber2 = entryEntity2.get(t).getString("trgdimnumber");
            if (StringUtils.isNotEmpty(srcdimnumber2)) {
                Set<Long> s = new HashSet<>(16);
                if (entryMap.get(srcdimnumber2) != null) {
                    // Only the stored member id is kept. queryByIds turns it into the member
                    // object for that dimension number, and an id it does not return leaves the
                    // cell empty.
                    s.add(entryMap.get(srcdimnumber2).getLong("entryentity.srcdimmemshow"));
                    Map<Object, DynamicObject> mems = MemberServiceHelper.queryByIds(srcdimnumber2, s);
                    DynamicObject srcdimmemshow = mems.get(entryMap.get(srcdimnumber2).getLong("entryentity.srcdimmemshow"));
                    this.getModel().getEntryEntity("entryentity").get(t).set("srcdimmemshow", srcdimmemshow);
                }
            }
            if (StringUtils.isNotEmpty(trgdimnumber2)) {
                Set<Long> s = new HashSet<>(16);
                if (entryMap.get(trgdimnumber2) != null) {
                    s.add(entryMap.get(trgdimnumber2).getLong("entryentity.trgdimmemshow"));
                    Map<Object, DynamicObject> mems = MemberServiceHelper.queryByIds(trgdimnumber2, s);
                    DynamicObject trgdimmemshow = mems.get(entryMap.get(trgdimnumber2).getLong("entryentity.trgdimmemshow"));
                    this.getModel().getEntryEntity("entryentity").get(t).set("trgdimmemshow", trgdimmemshow);
                }
            }
        }
        this.getView().updateView("entryentity");
        // step 2 科目回显
        DynamicObjectCollection accountentryentity = uploadInstance.querySchemeAccMapById(
                schemeId, model);
        int i = 0;
        // Rows are created in one batch and filled by position, so rows[i] pairs with the i-th
        // stored mapping. Values are set as id strings for the basedata fields.
        int[] rows = this.getModel().batchCreateNewEntryRow("accountentryentity", accountentryentity.size());
        for (DynamicObject dy : accountentryentity) {
            this.getModel().setValue("srcaccount", dy.getString("accountentryentity.srcaccount"), rows[i]);
            this.getModel().setValue("trgaccount", dy.getString("accountentryentity.trgaccount"), rows[i]);
            this.getModel().setValue("entrystatus", dy.getString("accountentryentity.entrystatus"), rows[i]);
            this.getModel().setValue("enddate", dy.getString("accountentryentity.enddate"), rows[i]);
            this.getModel().setValue("startdate", dy.getString("accountentryentity.startdate"), rows[i]);
            i++;
        }
        // 复制后设置源目标模型不可编辑
        this.getView().setEnable(Boolean.FALSE, new String[]{SRCBUSINESSMODEL, TRGBUSINESSMODEL});
        this.getView().updateView(ACCOUNT_ENTITY);
        this.getPageCache().put("operationStatus", null);
    }

    /**
     * Clears the dirty flag when nothing has changed since binding, so closing does not prompt
     * over values the code itself set.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        setDataChange();
    }

    /**
     * Applies the same reset as beforeClosed before any button click.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        setDataChange();
    }

    private void setDataChange() {
        // Only the exact value "false" resets the flag. "true" or a missing entry leaves the
        // model's own change tracking as it is.
        String dataChange = this.getPageCache().get("dataChange");
        if ("false".equals(dataChange)) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Gatekeeper for toolbar items; the admin-mode check covers every item except bar_close. For
     * bar_save, the checks on enable state, dimension rows, presence of an account row and the
     * account rows cancel the click with a notification. The later checks on task fields, business
     * model existence and dimension existence throw a business exception instead. Only after all
     * of them pass does a pending copy disable its source scheme. When state is on and no copy is
     * pending, the "model" page cache entry must be set, as afterCreateNewData and
     * afterBindDataByEdit do.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        //增加管理员权限校验
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(), Sets.newHashSet("bar_close"));

        String model = this.getPageCache().get("model");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ACCOUNT_ENTITY);
        if ("bar_save".equals(evt.getItemKey())) {
            String copyStatus = this.getPageCache().get("copyStatus");
            // copyStatus is set only when copying from an enabled scheme. In that case this
            // uniqueness check and the enable mirroring are skipped, because updateCopyScheme
            // disables the source and enables the copy.
            if (StringUtils.isEmpty(copyStatus)) {
                //先处理状态
                Boolean state = (Boolean) this.getModel().getValue("state");
                if (state) {
                    // Looks up enabled schemes with the same name in this model. Only the first
                    // match is checked, and it blocks the save only when its number differs from
                    // this record's, so a record that finds itself passes. Saving S001 while only
                    // S001 is enabled under that name succeeds, but an enabled S002 with the same
                    // name stops it.
                    DynamicObject[] dyArray = uploadInstance.getSchemeByName(this.getModel().getValue("name").toString(), Long.valueOf(model), "1");
                    if (dyArray != null && dyArray.length > 0 && !this.getModel().getValue("number").equals(dyArray[0].getString("number"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("相同名称的数据上传方案只允许一个方案为启用状态。", "EbDataUploadSchemeEditPlugin_0", "epm-eb-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                }
                // The enable field mirrors the state checkbox, 1 when on and 0 when off.
                if (state) {
                    this.getModel().setValue("enable", Integer.valueOf(1));
                } else {
                    this.getModel().setValue("enable", Integer.valueOf(0));
                }
            }
            // 校验维度信息
            String msg = checkDim();
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showErrorNotification(msg);
                evt.setCancel(true);
                return;
            }
            if (entryEntity == null || entryEntity.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写科目映射关系。", "EbDataUploadSchemeEditPlugin_1", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }
            boolean checkAccount = checkAccount();
            if (!checkAccount) {
                evt.setCancel(true);
                return;
            }
            //是否要根据任务控制统一务单位/计划期间
            checkTaskStatus();

            //保存方案时判断被删除的模型 维度 Account等改变的主数据
            checkBusModelIsExist();
            checkDimIsExist();
            if (StringUtils.isNotEmpty(copyStatus) && "1".equals(copyStatus)) {
                updateCopyScheme();
            }
        }
    }

    /**
     * 是否要根据任务控制统一务单位/计划期间
     */
    private void checkTaskStatus() {
        // With task control on, both the organisation JSON and the period JSON must be non-empty;
        // the display text alone does not satisfy this.
        Boolean taskstatus = (Boolean) this.getModel().getValue("taskstatus");
        if (taskstatus) {
            String org1 = (String) this.getModel().getValue("org");
            if (StringUtils.isEmpty(org1)) {
                String msg = ResManager.loadKDString("组织不能为空。", "EbDataUploadSchemeEditPlugin_33", "epm-eb-formplugin");
                throw new KDBizException(msg);
            }
            String budgetPeriod = (String) this.getModel().getValue("period");
            if (StringUtils.isEmpty(budgetPeriod)) {
                String msg = ResManager.loadKDString("预算期间不能为空。", "EbDataUploadSchemeEditPlugin_34", "epm-eb-formplugin");
                throw new KDBizException(msg);
            }
        }
    }

    /**
     * Disables the scheme this record was copied from and saves it straight away, as a separate
     * save ahead of this form's own. It then marks the copy enabled. Clearing copyStatus makes a
     * later save run the normal enabled-name check.
     */
    private void updateCopyScheme() {
        Long schemeId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("schemeId"));
        List<Long> ids = new ArrayList<>(10);
        ids.add(schemeId);
        DynamicObject[] schemeList = uploadInstance.getSchemeListByIds(ids, this.getModelId());
        if (schemeList != null && schemeList.length > 0) {
            for (DynamicObject scheme : schemeList) {
                scheme.set("state", "0");
                scheme.set("enable", "0");
            }
        }
        SaveServiceHelper.save(schemeList);
        this.getModel().setValue("state", "1");
        this.getModel().setValue("enable", "1");
        this.getPageCache().put("copyStatus", null);
    }

    /**
     * Dispatches toolbar items. Adding a row needs both business models chosen. Deleting refreshes
     * the grid afterwards. Export works on whatever rows exist.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ADDENTRY:
                if (!isAlreadySeleBizModel()) {
                    return;
                }
                newAddAccountRow();
                break;
            case BTN_DELETEENTRY:
                deleteEntryRow();
                this.getView().updateView(ACCOUNT_ENTITY);
                break;
            case BTN_IMPORTENTRY:
                importAccMappingCase();
                break;
            case BTN_EXPORTENTRY:
                exportAccMappingCase();
                break;
            case "upload":
                toDataUpload();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the batch upload dialog for this scheme. The scheme is reloaded from storage by
     * primary key, so unsaved edits are not part of the upload, and the stored enable value must
     * be "1". The loaded record is serialised as a one-element list, and the dialog closes back
     * with action id "upload".
     */
    private void toDataUpload() {
        long modelId = this.getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "EbDataUploadSchemeListPlugin_1", "epm-eb-formplugin"));
            return;
        }
        Long id = (Long) this.getModel().getDataEntity().getPkValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_datauploadscheme");
        String enable = (String) dynamicObject.get("enable");
        if (!"1".equals(enable)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先启用方案。", "EbDataUploadSchemeEditPlugin_36", "epm-eb-formplugin"));
        } else {
            String uploadSchemes = SerializationUtils.serializeToBase64(Lists.newArrayList(dynamicObject));
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("eb_datamoreupload");
            param.setCustomParam("model", this.getModelId());
            param.setCustomParam("uploadschemes", uploadSchemes);
            param.setCloseCallBack(new CloseCallBack(this, "upload"));
            this.getView().showForm(param);
        }
    }

    /**
     * Passes the model, both business model ids, the cached account number lists and the leaf
     * period number list to the import dialog, whose plugin parses the file. Those caches must
     * already be filled by queryAccountByBizModel and queryBperiodOrderByNumber. The result comes
     * back to closedCallBack as "importcloseback".
     */
    private void importAccMappingCase() {
        if (!isAlreadySeleBizModel()) {
            return;
        }
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "epm_import");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        DynamicObject srcBussModel = (DynamicObject) this.getModel().getValue(SRCBUSINESSMODEL);
        showParameter.setCustomParam("srcBussModel", srcBussModel.getLong("id"));
        DynamicObject tarBussModel = (DynamicObject) this.getModel().getValue(TRGBUSINESSMODEL);
        showParameter.setCustomParam("tarBussModel", tarBussModel.getLong("id"));
        showParameter.setCustomParam("sourceAccount", this.getPageCache().get("sourceAccountList"));
        showParameter.setCustomParam("targetAccount", this.getPageCache().get("targetAccountList"));
        showParameter.setCustomParam("BudgetPeriodCache", this.getPageCache().get("BudgetPeriodCache"));
        showParameter.setCaption(ResManager.loadKDString("科目映射关系导入", "EbDataUploadSchemeEditPlugin_2", "epm-eb-formplugin"));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.dataUpload.importandexport.DataUploadAccountImportPlugin");
        showParameter.setCloseCallBack(new CloseCallBack(this, "importcloseback"));
        this.getView().showForm(showParameter);
    }

    /**
     * Appends one account row per imported entry, turning account numbers into ids through
     * numberIdCache and period numbers through bPMapCache. An account number missing from the map
     * sets the cell to null. The start period number must be in the period map, because its id is
     * read directly. A number present in both business models resolves to the target's id, since
     * those entries are written last.
     */
    private void accountShow(List<EbDataUploadEntity> accountList) throws ParseException {
        String accountCache = this.getPageCache().get("numberIdCache");
        String bPMapCache = this.getPageCache().get("bPMapCache");
        Map<String, DynamicObject> bp = (Map<String, DynamicObject>) SerializationUtils.deSerializeFromBase64(bPMapCache);
        Map<String, String> map = SerializationUtils.fromJsonString(accountCache, Map.class);
        if (accountList == null) {
            return;
        }
        if (CollectionUtils.isNotEmpty(accountList)) {
            int[] rows = this.getModel().batchCreateNewEntryRow(ACCOUNT_ENTITY, accountList.size());
            int i = 0;
            for (EbDataUploadEntity accountEntity : accountList) {
                String startdate = accountEntity.getStartDate();
                String enddate = accountEntity.getEndDate();
            this.getModel().setValue("srcaccount", map.get(accountEntity.getSrcdimNumber()), rows[i]);
            this.getModel().setValue("trgaccount", map.get(accountEntity.getTrgdimNumber()), rows[i]);
            // Only the localised "deleted" label gives status "1". The "enabled" label, any other
            // text and a missing value all give "0".
            if (accountEntity.getAccountStatus() == null || !ResManager.loadKDString("启用", "EbDataUploadSchemeEditPlugin_3", "epm-eb-formplugin").equals(accountEntity.getAccountStatus())) {
                    if (ResManager.loadKDString("删除", "EbDataUploadSchemeEditPlugin_4", "epm-eb-formplugin").equals(accountEntity.getAccountStatus())) {
                        this.getModel().setValue("entrystatus", "1", rows[i]);
                    } else {
                        this.getModel().setValue("entrystatus", "0", rows[i]);
                    }
                } else {
                    this.getModel().setValue("entrystatus", "0", rows[i]);
                }
                // The end period is optional and is skipped when blank.
                if (StringUtils.isNotEmpty(enddate)) {
                    this.getModel().setValue("enddate", bp.get(enddate).getString("id"), rows[i]);
                }
                this.getModel().setValue("startdate", bp.get(startdate).getString("id"), rows[i]);
                i++;
            }
        }
    }

    /**
     * Exports account mappings to an Excel file built from a classpath template. Header
     * placeholders are replaced with localised labels, the status column gets a two-option
     * dropdown, and data rows begin at the start position set below. Selected rows are exported
     * when there are any, otherwise every row. The file is then offered to the client as a
     * download.
     */
    private void exportAccMappingCase() {
        // 模板路径
        String tempPath = "dataupload/dataupload_accountmapping.xlsx";
        BgExcelWriter excelWriter = BgExcelWriter.getInstance()
                .readTemplateByClasspath(tempPath);
        Map<String, String> finalDataMap = Maps.newHashMapWithExpectedSize(10);
        finalDataMap.put("title", ResManager.loadKDString("数据上传科目映射方案导出模板", "DataUploadAccountImportPlugin_11", "epm-eb-formplugin"));
        finalDataMap.put("tip",
                ResManager.loadKDString("红色*必填", "DataUploadAccountImportPlugin_12", "epm-eb-formplugin"));
        finalDataMap.put("srcAccNumber",
                ResManager.loadKDString("*源科目编码", "DataUploadAccountImportPlugin_13", "epm-eb-formplugin"));
        finalDataMap.put("srcAccName",
                ResManager.loadKDString("源科目名称", "DataUploadAccountImportPlugin_14", "epm-eb-formplugin"));
        finalDataMap.put("tarAccNumber",
                ResManager.loadKDString("*目标科目编码", "DataUploadAccountImportPlugin_15", "epm-eb-formplugin"));
        finalDataMap.put("tarAccName",
                ResManager.loadKDString("目标科目名称", "DataUploadAccountImportPlugin_16", "epm-eb-formplugin"));
        finalDataMap.put("status",
                ResManager.loadKDString("*使用状态（不填默认为启用状态）", "DataUploadAccountImportPlugin_17", "epm-eb-formplugin"));
        String[] statusOpt = {
                ResManager.loadKDString("启用", "DataUploadAccountImportPlugin_18", "epm-eb-formplugin"),
                ResManager.loadKDString("删除", "DataUploadAccountImportPlugin_19", "epm-eb-formplugin")};
        // Limits a fixed cell range of the template to the "enabled" and "deleted" labels.
        excelWriter.setDropDownBox(statusOpt, 3, 100, 4, 4);
        finalDataMap.put("startBpNumber",
                ResManager.loadKDString("*生效起始期间编码(格式:例：FY2020.M01）", "DataUploadAccountImportPlugin_20",
                        "epm-eb-formplugin"));
        finalDataMap.put("starBpName",
                ResManager.loadKDString("生效起始期间名称(格式:例：2020年1月）", "DataUploadAccountImportPlugin_21",
                        "epm-eb-formplugin"));
        finalDataMap.put("endBpNumber",
                ResManager.loadKDString("生效结束期间编码(格式:例：FY2020.M01）", "DataUploadAccountImportPlugin_22",
                        "epm-eb-formplugin"));
        finalDataMap.put("endBpName",
                ResManager.loadKDString("生效结束期间名称(格式:例：2020年1月）", "DataUploadAccountImportPlugin_23",
                        "epm-eb-formplugin"));
        // 设置模板的静态信息
        excelWriter.replaceFinalData(finalDataMap);
        excelWriter.setStarPosition(3, 0);
        // A fresh collection holds the selected row entities, so both cases feed the same loop.
        DynamicObjectCollection accountentryentity = new DynamicObjectCollection();
        EntryGrid control = (EntryGrid) this.getControl(ACCOUNT_ENTITY);
        int[] selectRows = control.getSelectRows();
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                accountentryentity.add(this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, selectRow));
            }
        } else {
            accountentryentity = this.getModel().getEntryEntity(ACCOUNT_ENTITY);
        }
        if (accountentryentity != null && accountentryentity.size() != 0) {
            for (DynamicObject dy : accountentryentity) {
                // Status "0" and "1" become the "enabled" and "deleted" labels; any other value is
                // written as the raw default "0".
                String entrystatus = "0";
                String srcaccountNumber = null;
                String srcaccountName = null;
                String trgaccountNumber = null;
                String trgaccountName = null;
                String startdateNumber = null;
                String startdateName = null;
                String enddateNumber = null;
                String enddateName = null;
                if ("0".equals(dy.getString("entrystatus"))) {
                    entrystatus = ResManager.loadKDString("启用", "EbDataUploadSchemeEditPlugin_3", "epm-eb-formplugin");
                } else if ("1".equals(dy.getString("entrystatus"))) {
                    entrystatus = ResManager.loadKDString("删除", "EbDataUploadSchemeEditPlugin_6", "epm-eb-formplugin");
                }
                DynamicObject srcaccount = (DynamicObject) dy.get("srcaccount");
                if (srcaccount != null) {
                    srcaccountNumber = srcaccount.getString("number");
                    srcaccountName = srcaccount.getString("name");
                }
                DynamicObject trgaccount = (DynamicObject) dy.get("trgaccount");
                if (trgaccount != null) {
                    trgaccountNumber = trgaccount.getString("number");
                    trgaccountName = trgaccount.getString("name");
                }
                DynamicObject startdate = (DynamicObject) dy.get("startdate");
                if (startdate != null) {
                    startdateNumber = startdate.getString("number");
                    startdateName = startdate.getString("name");
                }
                DynamicObject enddate = (DynamicObject) dy.get("enddate");
                if (enddate != null) {
                    enddateNumber = enddate.getString("number");
                    enddateName = enddate.getString("name");
                }

                // Cell order matches the header: source number and name, target number and name,
                // status, start number and name, then end number and name. Empty references leave
                // their cells null.
                excelWriter.createRow(new Object[]{srcaccountNumber, srcaccountName, trgaccountNumber, trgaccountName, entrystatus, startdateNumber, startdateName, enddateNumber, enddateName});
            }
        }
        String fileName = ResManager.loadKDString("数据上传科目映射方案导出成功",
                "EbDataUploadSchemeEditPlugin_5", "epm-eb-formplugin",
                new Object[0]);
        fileName = fileName + ".xlsx";
        String url = excelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    /**
     * Validates dimension rows and returns the first error message, or an empty string when every
     * row passes. Before judging a row, it writes the chosen members' numbers, and for ChangeType
     * the view id, back into the row, so these fields are refreshed on every save attempt. A row
     * with only one side's dimension needs that side's member. A row with both needs both members
     * or neither. For example, Project on both sides with only the source member chosen fails.
     */
    private String checkDim() {
        Long modelId = Long.valueOf(this.getPageCache().get("model"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String msg = "";
        for (DynamicObject dimEntity : entryEntity) {
            DynamicObject srcdimmemshow = (DynamicObject) dimEntity.get("srcdimmemshow");
            DynamicObject trgdimmemshow = (DynamicObject) dimEntity.get("trgdimmemshow");
            String srcdimnumber = dimEntity.getString("srcdimnumber");
            String trgdimnumber = dimEntity.getString("trgdimnumber");
            setMemAndViewId(dimEntity, srcdimmemshow, srcdimnumber, modelId, "srcdimmemnumber", "srcdimview");
            setMemAndViewId(dimEntity, trgdimmemshow, trgdimnumber, modelId, "trgdimmemnumber", "trgdimview");
            if (StringUtils.isEmpty(srcdimnumber)) {
                // With no source dimension, the row passes when there is no target dimension
                // either or the target member is chosen. A row with neither dimension therefore
                // never fails.
                if (!StringUtils.isNotEmpty(trgdimnumber) || trgdimmemshow != null) {
                    continue;
                }
                msg = ResManager.loadKDString("当源维度与目标维度不一致时，请确保维度成员不为空。", "EbDataUploadSchemeEditPlugin_7", "epm-eb-formplugin");
                break;
            } else if (StringUtils.isEmpty(trgdimnumber)) {
                if (srcdimmemshow != null) {
                    continue;
                }
                msg = ResManager.loadKDString("当源维度与目标维度不一致时，请确保维度成员不为空。", "EbDataUploadSchemeEditPlugin_7", "epm-eb-formplugin");
                break;
            } else if (srcdimmemshow == null) {
                if (trgdimmemshow == null) {
                    continue;
                }
                msg = ResManager.loadKDString("源维度为空，目标维度必须为空。", "EbDataUploadSchemeEditPlugin_8", "epm-eb-formplugin");
                break;
            } else {
                if (trgdimmemshow != null) {
                    continue;
                }
                msg = ResManager.loadKDString("源维度不为空时，目标维度不允许为空。", "EbDataUploadSchemeEditPlugin_9", "epm-eb-formplugin");
                break;
            }
        }
        return msg;
    }

    /**
     * Copies the chosen member's number into the row, or clears it. For the ChangeType dimension
     * the view is recalculated too: the member's own view when a member is chosen, or the
     * dimension's base view when none is. Other dimensions keep the view set when the row was
     * built.
     */
    private void setMemAndViewId(DynamicObject dimEntity, DynamicObject dimmemshow, String dimnumber, Long modelId,
            String dimmemnumberstr, String dimviewstr) {
        DimensionViewServiceHelper viewInstance = DimensionViewServiceHelper.getInstance();
        if (dimmemshow != null) {
            dimEntity.set(dimmemnumberstr, dimmemshow.getString("number"));
            if (SysDimensionEnum.ChangeType.getNumber().equals(dimnumber)) {
                Long id = viewInstance.getChangeTypeViewId(dimmemshow.getLong("id"));
                dimEntity.set(dimviewstr, id);
            }
        } else {
            dimEntity.set(dimmemnumberstr, null);
            if (SysDimensionEnum.ChangeType.getNumber().equals(dimnumber)) {
                Long id = viewInstance.queryBaseViewIdByNumber(modelId, dimnumber);
                dimEntity.set(dimviewstr, id);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    /**
     * Uses the business model ids cached at binding or on a model change, and throws with a
     * message naming which of the two no longer exists.
     */
    private void checkBusModelIsExist() {
        Long srcbusmodelid = IDUtils.toLong(this.getPageCache().get("srcbusmodelid"));
        Long trgbusmodelid = IDUtils.toLong(this.getPageCache().get("trgbusmodelid"));
        DynamicObject srcObject = uploadInstance.busModelIsExit(srcbusmodelid);
        DynamicObject trgObject = uploadInstance.busModelIsExit(trgbusmodelid);
        if (srcObject == null && trgObject == null) {
            throw new KDBizException(ResManager.loadKDString("源业务模型和目标业务模型已删除。", "EbDataUploadSchemeEditPlugin_10", "epm-eb-formplugin"));
        } else if (srcObject == null) {
            throw new KDBizException(ResManager.loadKDString("源业务模型已删除。", "EbDataUploadSchemeEditPlugin_11", "epm-eb-formplugin"));
        } else if (trgObject == null) {
            throw new KDBizException(ResManager.loadKDString("目标业务模型已删除。", "EbDataUploadSchemeEditPlugin_12", "epm-eb-formplugin"));
        }
    }

    /**
     * Finds dimensions that were mapped on a side but are no longer on that business model. For
     * each side with such dimensions, that side of the grid is rebuilt from the model's current
     * dimensions and the missing numbers are listed comma-separated, such as "Custom1,Custom2".
     * The source text comes before the target text.
     */
    private void checkDimIsExist() {
        String srcDims = this.getPageCache().get("srcDimsCache");
        String trgDims = this.getPageCache().get("trgDimsCache");
        String srcbusmodelid = this.getPageCache().get("srcbusmodelid");
        String trgbusmodelid = this.getPageCache().get("trgbusmodelid");
        DynamicObjectCollection srcDimAllDel = getDimsDel(srcDims, srcbusmodelid);
        DynamicObjectCollection trgDimAllDel = getDimsDel(trgDims, trgbusmodelid);
        StringBuilder sbSrc = new StringBuilder();
        StringBuilder sbTrg = new StringBuilder();
        if (srcDimAllDel != null && srcDimAllDel.size() > 0) {
            DynamicObject newValue = (DynamicObject) this.getModel().getValue(SRCBUSINESSMODEL);
            // Rebuilding before the exception is thrown means the grid already shows the model's
            // current dimensions when the error appears.
            srcBusModelProChange(newValue);
            sbSrc.append(ResManager.loadKDString("源业务模型中的编码为：", "EbDataUploadSchemeEditPlugin_13", "epm-eb-formplugin"));
            for (int i = 0; i < srcDimAllDel.size(); i++) {
                if (i == srcDimAllDel.size() - 1) {
                    sbSrc.append(srcDimAllDel.get(i).getString("number"));
                } else {
                    String numberNew = srcDimAllDel.get(i).getString("number") + ",";
                    sbSrc.append(numberNew);
                }
            }
            sbSrc.append(ResManager.loadKDString("维度不存在，请重新设置。", "EbDataUploadSchemeEditPlugin_14", "epm-eb-formplugin"));
        }
        if (trgDimAllDel != null && trgDimAllDel.size() > 0) {
            DynamicObject newValue = (DynamicObject) this.getModel().getValue(TRGBUSINESSMODEL);
            trgBusModelProChange(newValue);
            sbTrg.append(ResManager.loadKDString("目标业务模型中的编码为：", "EbDataUploadSchemeEditPlugin_15", "epm-eb-formplugin"));
            for (int i = 0; i < trgDimAllDel.size(); i++) {
                if (i == trgDimAllDel.size() - 1) {
                    sbTrg.append(trgDimAllDel.get(i).getString("number"));
                } else {
                    String numberNew = trgDimAllDel.get(i).getString("number") + ",";
                    sbTrg.append(numberNew);
                }
            }
            sbTrg.append(ResManager.loadKDString("维度不存在，请重新设置。", "EbDataUploadSchemeEditPlugin_14", "epm-eb-formplugin"));
        }
        String str = "";
        if (sbSrc != null && sbSrc.length() > 0) {
            str = sbSrc.toString();
        }
        if (sbTrg != null && sbTrg.length() > 0) {
            String s = sbTrg.toString();
            str += s;
        }
        // On a mismatch, the account caches and the row enable states are refreshed, and the save
        // is stopped with an error.
        if ((sbSrc != null && sbSrc.length() > 0) || (sbTrg != null && sbTrg.length() > 0)) {
            queryAccountByBizModel();
            setEnable();
            throw new KDBizException(ResManager.loadKDString(str, "EbDataUploadSchemeEditPlugin_13", "EbDataUploadSchemeEditPlugin_16", new Object[0]));
        }
    }

    /**
     * Returns null when no dimension ids are cached. Otherwise it compares the cached ids with the
     * business model's current dimension ids and loads the number and name of those no longer
     * present. With cached [11, 12, 13] and current {11, 13}, only dimension 12 is returned.
     * busmodelid must be a numeric string.
     */
    public DynamicObjectCollection getDimsDel(String dims, String busmodelid) {
        DynamicObjectCollection dimAllDel = null;
        if (StringUtils.isNotEmpty(dims)) {
            List<Long> dimSet = (List<Long>) SerializationUtils.deSerializeFromBase64(dims);
            Set<Long> dimSetExit = instance.queryDimIdByBizModelId(Long.valueOf(busmodelid));
            List<Long> dimDel = new ArrayList<>(16);
            for (Long dim : dimSet) {
                boolean contains = dimSetExit.contains(dim);
                if (!contains) {
                    dimDel.add(dim);
                }
            }
            QFilter qf1 = new QFilter("id", "in", dimDel);
            dimAllDel = QueryServiceHelper.query("epm_dimension", "id, number, name", new QFilter[]{qf1});
        }
        return dimAllDel;
    }

    /**
     * Replaces the dimension grid with one row per id in dims. Only the side named by dimKind is
     * filled, with the dimension's name, number, member model and its view on that business model.
     * Names come from dimMap, built over the full dimension set, while the row order follows
     * queryDimensionByIds over the filtered list. Rows are created between beginInit and endInit,
     * and the grid is refreshed once at the end.
     */
    private void setEntity(List<Long> dims, Set<Long> dimSet, Long busmodelid, String dimKind) {
        getModel().deleteEntryData("entryentity");
        Map<Long, DynamicObject> dimMap = this.getDimMap(dimSet);
        Map<Long, Long> viewIds = instance.getViewIds(busmodelid, dimSet);
        String model = this.getPageCache().get("model");

        DynamicObjectCollection dynamicObjects = DimensionServiceHelper.queryDimensionByIds(Long.valueOf(model), dims,
                "id, name, number, issysdimension, dseq");
        int i = 0;
        this.getModel().beginInit();
        for (DynamicObject dy : dynamicObjects) {
            DynamicObject query = dimMap.get(dy.getLong("id"));
            if (query != null) {
                int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                String dimtitle = query.getString("name");
                String dimnumber = query.getString("number");
                if ("srcdimmemnumber".equals(dimKind)) {
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimtext", dimtitle);
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimnumber", dimnumber);
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimmembertype",
                            query.getString("membermodel"));
                    if (viewIds != null) {
                        Long viewId = viewIds.get(dy.getLong("id"));
                        this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimview", viewId);
                    }
                } else {
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimtext", dimtitle);
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimnumber", dimnumber);
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimmembertype",
                            query.getString("membermodel"));
                    if (viewIds != null) {
                        Long viewId = viewIds.get(dy.getLong("id"));
                        this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimview", viewId);
                    }
                }
            }
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }
    

    /**
     * Prepares a new record from custom parameters: caches the model id, caches every dimension of
     * the model by number and caches the leaf period orderings. In copy mode, the operation status
     * is cached for afterBindData, and the source scheme's task, state and enable values are
     * copied. copyStatus "1" is recorded only when the source's state reads "true".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, "fs_taskinfo");
        this.getView().setEnable(true, "number");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        Long modelId = IDUtils.toLong(customParams.get("model"));
        this.getPageCache().put("model", String.valueOf(modelId));
        // Set before queryBperiodOrderByNumber, which reads the model back through getModelId.
        model.setValue("model", modelId);
        // 获取所有维度的缓存
        List<DynamicObject> dynamicObjects = DimensionServiceHelper.queryAllDim(modelId, "id, name, number, membermodel");
        Map<String, DynamicObject> dimsAll = new HashMap<>(16);
        for (DynamicObject dy : dynamicObjects) {
            dimsAll.put(dy.getString("number"), dy);
        }
        queryBperiodOrderByNumber();
        this.getPageCache().put("dimsAll", SerializationUtils.serializeToBase64(dimsAll));
        // afterBindData checks this cache entry for "copy" to choose the copy path.
        Object operationStatus = customParams.get("operationStatus");
        if (operationStatus != null) {
            String operationToString = operationStatus.toString();
            this.getPageCache().put("operationStatus", operationToString);
            if ("copy".equals(operationToString)) {
                Long schemeId = IDUtils.toLong(customParams.get("schemeId"));
                DynamicObject dataSchemeById = uploadInstance.querySchemeById(schemeId, modelId);
                if (dataSchemeById == null) {
                    return;
                }
                String state = dataSchemeById.getString("state");
                if ("true".equals(state)) {
                    this.getPageCache().put("copyStatus", "1");
                }
                this.getModel().setValue("taskstatus", dataSchemeById.get("taskstatus"));
                this.getModel().setValue("state", dataSchemeById.getString("state"));
                this.getModel().setValue("enable", dataSchemeById.get("enable"));
            }
        }
    }

    /**
     * Routes each basedata field to its filter. Business model, period and dimension member fields
     * go through setF7Filter. Account fields go through setF7FilterOfAccount with the business
     * model on their side.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        String key = ((BasedataEdit) f7.getSource()).getKey();
        switch (key) {
            case SRCBUSINESSMODEL:
                this.setF7Filter(f7, SRCBUSINESSMODEL);
                break;
            case TRGBUSINESSMODEL:
                this.setF7Filter(f7, TRGBUSINESSMODEL);
                break;
            case "srcaccount":
                this.setF7FilterOfAccount(f7, SRCBUSINESSMODEL);
                break;
            case "trgaccount":
                this.setF7FilterOfAccount(f7, TRGBUSINESSMODEL);
                break;
            case "startdate":
                this.setF7Filter(f7, "startdate");
                break;
            case "enddate":
                this.setF7Filter(f7, "enddate");
                break;
            case "srcdimmemshow":
                this.setF7Filter(f7, "srcdimmemshow");
                break;
            case "trgdimmemshow":
                this.setF7Filter(f7, "trgdimmemshow");
                break;
            default:
                break;
        }
    }

    /**
     * Each key must name a BasedataEdit control, or the cast fails.
     */
    private void addBeforeF7SelectListeners(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Restricts every list to the current model, and business model fields stop there. Other
     * fields get a member picker instead. On the account tab this is a single BudgetPeriod picker
     * for the period fields. On the dimension tab it is a picker on the first selected row's
     * source or target dimension. With no selected row, or a negative index, the method returns
     * before any picker is configured.
     */
    private void setF7Filter(BeforeF7SelectEvent f7, String actionId) {
        String key = ((BasedataEdit) f7.getSource()).getKey();
        ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
        List<QFilter> qFilterList = showParameter.getListFilterParameter().getQFilters();
        String model = this.getPageCache().get("model");
        qFilterList.add(new QFilter("model", "=", IDUtils.toLong(model)));

        if (!SRCBUSINESSMODEL.equals(key) && !TRGBUSINESSMODEL.equals(key)) {
            // 业务参数（与点击F7的位置有关的）
            Long modelId = IDUtils.toLong(model);
            MemberF7Parameter f7Param;
            String dimNumber = "";
            Tab tab = this.getControl("tabap1");
            String currentTab = tab.getCurrentTab();
            // The active tab decides the dimension, so a period field is expected to be opened
            // from the account tab.
            if ("tabpage_ebaccountmapping".equals(currentTab)) {
                dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            } else {
                EntryGrid control = (EntryGrid) this.getControl("entryentity");
                int[] selectRows = control.getSelectRows();
                if (selectRows.length > 0) {
                    int index = selectRows[0];
                    if (index >= 0) {
                        String srcDimNumber = this.getModel().getEntryRowEntity("entryentity", index).getString("srcdimnumber");
                        String trgDimNumber = this.getModel().getEntryRowEntity("entryentity", index).getString("trgdimnumber");
                        dimNumber = srcDimNumber;
                        if ("trgdimmemshow".equals(actionId)) {
                            dimNumber = trgDimNumber;
                        }
                        f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                        String changeTypeNumber = SysDimensionEnum.ChangeType.getNumber();
                        // 控制过滤隐藏的变动类型
                        if (changeTypeNumber.equals(srcDimNumber) && "srcdimmemshow".equals(key)
                                || changeTypeNumber.equals(trgDimNumber) && "trgdimmemshow".equals(key)) {
                            // This runs only when the clicked member field is on the side whose
                            // dimension is ChangeType. Every number from getAllMembers of the
                            // EBChanges member is excluded, and a missing EBChanges member adds no
                            // filter.
                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(IDUtils.toLong(model));
                            Member ebChangesMember = modelCacheHelper.getMember(changeTypeNumber, null, "EBChanges");
                            if (ebChangesMember != null) {
                                List<String> allMemberNumber = ebChangesMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                                QFilter filter3 = new QFilter("number", "not in", allMemberNumber);
                                f7Param.addCustomFilter(filter3);
                            }
                        }
                        if ("srcdimmemshow".equals(key)) {
                            String srcdimview = this.getModel().getEntryRowEntity("entryentity", index).getString("srcdimview");
                            if (StringUtils.isEmpty(srcdimview)) {
                                srcdimview = "0";
                            }
                            // On the source side, only Entity limits the choice to leaves; other
                            // source dimensions allow any member. The target side is always
                            // leaf-only. Both sides fall back to view "0" when the row has none.
                            boolean isLeaf = "Entity".equals(getCurrentDimNumber(key));
                            f7Param.setOnlySelLeaf(isLeaf);
                            DynamicObject srcdc = (DynamicObject) this.getModel().getValue(SRCBUSINESSMODEL);
                            if (srcdc != null) {
                                f7Param.setBusModelId(srcdc.getLong("id"));
                            }
                            f7Param.setViewId(Long.parseLong(srcdimview));
                        } else if ("trgdimmemshow".equals(key)) {
                            String trgdimview = this.getModel().getEntryRowEntity("entryentity", index).getString("trgdimview");
                            if (StringUtils.isEmpty(trgdimview)) {
                                trgdimview = "0";
                            }
                            DynamicObject trgdc = (DynamicObject) this.getModel().getValue(TRGBUSINESSMODEL);
                            if (trgdc != null) {
                                f7Param.setBusModelId(trgdc.getLong("id"));
                            }
                            f7Param.setOnlySelLeaf(true);
                            f7Param.setViewId(Long.parseLong(trgdimview));
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            // 生效期间只能选择末级
            if ("startdate".equals(key) || "enddate".equals(key)) {
                f7Param.setOnlySelLeaf(true);
            }
            f7Param.setEnableView(true);
            NewF7Utils.openF7(f7, f7Param);
        }
    }

    /**
     * Any property change marks dataChange "true", which keeps the dirty flag on close. A business
     * model change rebuilds that side of the dimension grid and fixes row enabling. It reloads
     * account lookups once both models are set. A target change also clears organisation and
     * period. Turning task control off clears them too, and clearing a display text clears its
     * JSON.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        this.getPageCache().put("dataChange", "true");
        switch (fieldKey) {
            case SRCBUSINESSMODEL: {
                // srcBusModelProChange can set this field back to null when both models share a
                // name. That nested change arrives here with a null value and returns at once.
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                srcBusModelProChange(newValue);
                setEnable();
                if (getModel().getValue(TRGBUSINESSMODEL) != null) {
                    queryAccountByBizModel();
                }

                break;
            }
            case TRGBUSINESSMODEL: {
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                trgBusModelProChange(newValue);
                setEnable();
                if (getModel().getValue(SRCBUSINESSMODEL) != null) {
                    queryAccountByBizModel();
                }
                // click() opens both pickers scoped to the target business model, so earlier
                // choices are discarded along with the old target.
                this.getModel().setValue("orgtext", "");
                this.getModel().setValue("periodtext", "");
                this.getModel().setValue("org", "");
                this.getModel().setValue("period", "");
                break;
            }
            case "taskstatus":
                Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
                if (newValue) {
                    TextEdit orgtext = (TextEdit) this.getControl("orgtext");
                    orgtext.setMustInput(true);
                    TextEdit periodtext = (TextEdit) this.getControl("periodtext");
                    periodtext.setMustInput(true);
                    this.getView().setVisible(true, new String[]{"fs_taskinfo"});
                } else {
                    TextEdit orgtext = (TextEdit) this.getControl("orgtext");
                    orgtext.setMustInput(false);
                    TextEdit periodtext = (TextEdit) this.getControl("periodtext");
                    periodtext.setMustInput(false);
                    this.getModel().setValue("orgtext", "");
                    this.getModel().setValue("periodtext", "");
                    this.getModel().setValue("org", "");
                    this.getModel().setValue("period", "");
                    this.getView().setVisible(Boolean.FALSE, "fs_taskinfo");
                }
                break;
            case "orgtext":
                String newValue2 = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isEmpty(newValue2)) {
                    this.getModel().setValue("org", "");
                }
                break;
            case "periodtext":
                String newValue3 = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isEmpty(newValue3)) {
                    this.getModel().setValue("period", "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deletes rows that have neither a source nor a target dimension, then enables each member
     * cell only where its side has a dimension. For rows [Project/-, -/-, -/Currency], the middle
     * row is deleted. The first remaining row then has only its source member editable, and the
     * second only its target member.
     */
    private void setEnable() {
        DynamicObjectCollection dy1 = this.getModel().getEntryEntity("entryentity");
        int i = 0;
        List<Integer> st = new ArrayList<>(16);
        int k = 0;
        for (DynamicObject dd : dy1) {
            if (StringUtils.isEmpty(dd.getString("trgdimnumber")) && StringUtils.isEmpty(dd.getString("srcdimnumber"))) {
                st.add(i);
                k++;
            }
            i++;
        }
        int [] y = new int[st.size()];
        for (int c = 0; c < st.size(); c++) {
            y[c] = st.get(c);
        }
        this.getModel().deleteEntryRows("entryentity",y);
        this.getView().updateView("entryentity");
        // The grid is read again after the deletion, because removed rows shift the positions of
        // the rest.
        DynamicObjectCollection dy2 = this.getModel().getEntryEntity("entryentity");
        for (int j = 0; j < dy2.size(); j++) {
            if (StringUtils.isEmpty(dy2.get(j).getString("srcdimnumber"))) {
                this.getView().setEnable(Boolean.FALSE, j, new String[]{"srcdimmemshow"});
            } else {
                this.getView().setEnable(Boolean.TRUE, j, new String[]{"srcdimmemshow"});
            }
            if (StringUtils.isEmpty(dy2.get(j).getString("trgdimnumber"))) {
                this.getView().setEnable(Boolean.FALSE, j, new String[]{"trgdimmemshow"});
            } else {
                this.getView().setEnable(Boolean.TRUE, j, new String[]{"trgdimmemshow"});
            }
        }
    }

    /**
     * Throws when the business model has no datasets, which stops the rest of the change handler
     * before the grid is rebuilt. By then, that side's account column has already been cleared.
     */
    private void haveDataSet(Long busmodelid) {
        List<Long> dataSetIds = instance.queryDataSetIds(busmodelid);
        if (dataSetIds == null || dataSetIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("此业务模型下无关联的数据集，可在此业务模型下添加数据集。", "EbDataUploadSchemeEditPlugin_17", "epm-eb-formplugin"));
        }
    }

    /**
     * 源业务模型属性改变
     *
     * @param newValue
     */
    private void srcBusModelProChange(DynamicObject newValue) {
        // Rebuilds the source side of the dimension grid after the source business model changes,
        // clearing the source accounts first. A source named the same as the target is rejected:
        // the source side of every row is wiped, the field is reset to null and a tip is shown.
        // Otherwise, when a target exists, the scheme is renamed "source-target". The source
        // model's id and its non-system dimension ids are cached for checkDimIsExist.
        if (newValue == null) {
            return;
        }
        // 清空科目映射关系的源科目
        DynamicObjectCollection accountEntrys = this.getModel().getEntryEntity(ACCOUNT_ENTITY);
        if (accountEntrys != null && accountEntrys.size() > 0) {
            for (DynamicObject dy : accountEntrys) {
                dy.set("srcaccount", null);
            }
        }
        String srcbusmodelname = newValue.getString("name");
        Long srcbusmodelId = newValue.getLong("id");
        DynamicObject trg = (DynamicObject) this.getModel().getValue(TRGBUSINESSMODEL);
        haveDataSet(srcbusmodelId);
        // 获取以源业务模型+源维度+目标维度是否都选中的映射关系
        DynamicObjectCollection dyList = this.getModel().getEntryEntity("entryentity");
        if(trg != null) {
            String trgbusmodelname = trg.getString("name");
            if (trgbusmodelname.equals(srcbusmodelname)) {
                for (DynamicObject dy : dyList) {
                    dy.set("srcdimview", null);
                    dy.set("srcdimnumber", null);
                    dy.set("srcdimtext", null);
                    dy.set("srcdimmemshow", null);
                    dy.set("srcdimmembertype", null);
                }
                this.getModel().setValue(SRCBUSINESSMODEL,null);
                this.getView().updateView("entryentity");
                this.getView().showTipNotification(ResManager.loadKDString("目标业务模型不允许与源业务模型相同。", "EbDataUploadSchemeEditPlugin_18", "epm-eb-formplugin"));
                return;
            }
            this.getView().getModel().setValue("name", srcbusmodelname + "-" + trgbusmodelname);
        }
        Set<Long> srcDims = instance.queryDimIdByBizModelId(srcbusmodelId);
        Map<Long, DynamicObject> dimMap = this.getDimMap(srcDims);
        // viewIds may be null, in which case rows get no view; the guards below check for that.
        Map<Long, Long> viewIds = instance.getViewIds(srcbusmodelId, srcDims);
        this.getPageCache().put("srcbusmodelid", srcbusmodelId.toString());
        List<Long> srcDimsCache = new ArrayList<>(16);
        for (Long srcDim : srcDims) {
            DynamicObject query = dimMap.get(srcDim);
            if (query != null) {
                String number = query.getString("number");
                // Entity, BudgetPeriod, Metric and Account never get mapping rows. Entity and
                // BudgetPeriod are chosen in the task fields, and Account in the account grid.
                if (!SysDimensionEnum.Entity.getNumber().equals(number) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(number) && !SysDimensionEnum.Metric.getNumber().equals(number) && !SysDimensionEnum.Account.getNumber().equals(number)) {
                    srcDimsCache.add(srcDim);
                }
            }
        }
        this.getPageCache().put("srcDimsCache", SerializationUtils.serializeToBase64(srcDimsCache));
        // With an empty grid or no target, the grid is replaced by source-only rows.
        if (this.getModel().getEntryEntity("entryentity").size() == 0 || trg == null) {
            setEntity(srcDimsCache, srcDims, srcbusmodelId, "srcdimmemnumber");
            return;
        }
        // Otherwise, the source side of each row is wiped and the target numbers are collected.
        // Each source dimension then lands on the row whose target has the same number, or becomes
        // a new source-only row. With target rows [Project, Currency] and source dimensions
        // [Currency, Channel], Currency fills the second row's source and Channel gets a new row.
        // Project's row keeps an empty source, which setEnable then disables.
        List<String> numList = new ArrayList<>(16);
        for(DynamicObject dy : dyList) {
            dy.set("srcdimview", null);
            dy.set("srcdimnumber", null);
            dy.set("srcdimtext", null);
            dy.set("srcdimmemshow", null);
            dy.set("srcdimmembertype", null);
            numList.add((String) dy.getString("trgdimnumber"));
        }
        this.getModel().beginInit();
        for (Long srcDim : srcDimsCache) {
            DynamicObject query = dimMap.get(srcDim);
            if (query == null) {
               continue;
            }
            String srcdimtitle = query.getString("name");
            for (int i = 0; i < dyList.size(); i++) {
                String trgdimnumber = dyList.get(i).getString("trgdimnumber");
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", i);
                String srcdimnumber = query.getString("number");
                // This test does not depend on the row, so an unmatched dimension gets its new row
                // on the first pass and the inner loop ends.
                if (!numList.contains(srcdimnumber)) {
                    int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimtext", srcdimtitle);
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimnumber", srcdimnumber);
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimmembertype",
                            query.getString("membermodel"));
                    if (viewIds != null) {
                        Long viewId = viewIds.get(srcDim);
                        this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimview", viewId);
                    }
                    break;
                } else if(!srcdimnumber.equals(trgdimnumber)) {
                    continue;
                }
                String trgdimnumber1 = entryRowEntity.getString("trgdimnumber");
                String trgdimtext = entryRowEntity.getString("trgdimtext");
                String trgdimview = entryRowEntity.getString("trgdimview");
                String trgdimmembertype = entryRowEntity.getString("trgdimmembertype");
                DynamicObject trgdimmemshow = (DynamicObject) entryRowEntity.get("trgdimmemshow");
                entryRowEntity.set("trgdimnumber", trgdimnumber);
                entryRowEntity.set("trgdimtext", trgdimtext);
                entryRowEntity.set("trgdimmemshow", trgdimmemshow);
                entryRowEntity.set("trgdimview", trgdimview);
                entryRowEntity.set("trgdimmembertype", trgdimmembertype);
                // The source number is copied from the row's target number, which equals this
                // dimension's number once the match above has succeeded. The target fields are
                // written back unchanged.
                entryRowEntity.set("srcdimnumber", trgdimnumber1);
                entryRowEntity.set("srcdimmembertype", query.getString("membermodel"));
                entryRowEntity.set("srcdimtext", srcdimtitle);
                if (viewIds != null) {
                    Long viewId = viewIds.get(srcDim);
                    this.getModel().getEntryRowEntity("entryentity", i).set("srcdimview", viewId);
                }
                break;
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        this.getView().updateView(ACCOUNT_ENTITY);
    }

    /**
     * 根据维度id批量查询维度，构建以维度id为key的维度map
     *
     * @param dims
     * @return
     */
    private Map<Long, DynamicObject> getDimMap(Set<Long> dims) {
        // Loads the name, number and member model for the given ids in one query, keyed by id. Ids
        // not found are simply absent, and callers skip them. The model id must be in the page
        // cache.
        Long[] dimensionIds = new Long[dims.size()];
        int dimIndex = 0;
        for (Long Dim : dims) {
            dimensionIds[dimIndex] = Dim;
            dimIndex++;
        }
        String selectFields = "id, name, number, membermodel";
        DynamicObjectCollection dimensionList = DimensionServiceHelper.queryDimensionByIds(
                Long.valueOf(this.getPageCache().get("model")), dimensionIds, selectFields);
        Map<Long, DynamicObject> dimensionMap = new HashMap<>(16);
        for (DynamicObject dy : dimensionList) {
            dimensionMap.put(dy.getLong("id"), dy);
        }
        return dimensionMap;
    }

    /**
     * 目标业务模型属性改变
     *
     * @param newValue
     */
    private void trgBusModelProChange(DynamicObject newValue) {
        // Mirrors srcBusModelProChange for the target side. It clears target accounts and rejects
        // a target named like the source. It caches the target model id, its full dimension set
        // and its non-system dimension ids. Each target dimension is placed on the row whose
        // source has the same number, or in a new target-only row. Unlike the source handler, it
        // does not rename the scheme.
        if (newValue == null) {
            return;
        }
        // 清空科目映射关系的目标科目
        DynamicObjectCollection accountEntrys = this.getModel().getEntryEntity(ACCOUNT_ENTITY);
        if (accountEntrys != null && accountEntrys.size() > 0) {
            for (DynamicObject dy : accountEntrys) {
                dy.set("trgaccount", null);
            }
        }

        String trgbusmodelname = newValue.getString("name");
        Long trgbusmodelid = newValue.getLong("id");
        DynamicObject src = (DynamicObject) this.getModel().getValue(SRCBUSINESSMODEL);
        haveDataSet(trgbusmodelid);
        DynamicObjectCollection dyList = this.getModel().getEntryEntity("entryentity");
        if(src != null) {
            String srcbusmodelname = src.getString("name");
            if (srcbusmodelname.equals(trgbusmodelname)) {
                for (DynamicObject dy : dyList) {
                    dy.set("trgdimview", null);
                    dy.set("trgdimnumber", null);
                    dy.set("trgdimtext", null);
                    dy.set("trgdimmemshow", null);
                    dy.set("trgdimmembertype", null);
                }
                this.getModel().setValue(TRGBUSINESSMODEL,null);
                this.getView().updateView("entryentity");
                this.getView().showTipNotification(ResManager.loadKDString("目标业务模型不允许与源业务模型相同。", "EbDataUploadSchemeEditPlugin_18", "epm-eb-formplugin"));
                return;
            }
        }
        Set<Long> trgDims = instance.queryDimIdByBizModelId(trgbusmodelid);
        Map<Long, DynamicObject> dimMap = this.getDimMap(trgDims);
        Map<Long, Long> viewIds = instance.getViewIds(trgbusmodelid, trgDims);
        this.getPageCache().put("trgbusmodelid", String.valueOf(trgbusmodelid));
        // "trgDims" keeps every dimension id of the target model, including the system ones left
        // out of trgDimsCache.
        this.getPageCache().put("trgDims", SerializationUtils.serializeToBase64(trgDims));
        List<Long> trgDimsCache = new ArrayList<>(16);
        for (Long trgDim : trgDims) {
            DynamicObject query = dimMap.get(trgDim);
            if (query != null) {
                String number = query.getString("number");
                if (!SysDimensionEnum.Entity.getNumber().equals(number) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(number) && !SysDimensionEnum.Metric.getNumber().equals(number) && !SysDimensionEnum.Account.getNumber().equals(number)) {
                    trgDimsCache.add(trgDim);
                }
            }
        }
        this.getPageCache().put("trgDimsCache", SerializationUtils.serializeToBase64(trgDimsCache));
        if (this.getModel().getEntryEntity("entryentity").size() == 0 || src == null) {
            setEntity(trgDimsCache, trgDims, trgbusmodelid, "trgdimmemnumber");
            return;
        }
        List<String> numList = new ArrayList<>(16);
        for(DynamicObject entryRowEntity : dyList) {
            entryRowEntity.set("trgdimview", null);
            entryRowEntity.set("trgdimnumber", null);
            entryRowEntity.set("trgdimtext", null);
            entryRowEntity.set("trgdimmemshow", null);
            entryRowEntity.set("trgdimmembertype", null);
            numList.add((String) entryRowEntity.getString("srcdimnumber"));
        }
        this.getModel().beginInit();
        for (Long trgDim : trgDimsCache) {
            DynamicObject query = dimMap.get(trgDim);
            if (query != null) {
                String trgdimtitle = query.getString("name");
                for (int i = 0; i < dyList.size(); i++) {
                    String srcdimnumber = dyList.get(i).getString("srcdimnumber");
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", i);
                    String trgdimnumber = query.getString("number");
                    if (!numList.contains(trgdimnumber)) {
                        int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimtext", trgdimtitle);
                        this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimnumber", trgdimnumber);
                        this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimmembertype",
                                query.getString("membermodel"));
                        if (viewIds != null) {
                            Long viewId = viewIds.get(trgDim);
                            this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimview", viewId);
                        }
                        break;
                    } else if (!trgdimnumber.equals(srcdimnumber)) {
                        continue;
                    }
                    // The source fields are written back unchanged; only the target side of the
                    // matched row is filled.
                    String srcdimnumber1 = entryRowEntity.getString("srcdimnumber");
                    String srcdimtext = entryRowEntity.getString("srcdimtext");
                    String srcdimview = entryRowEntity.getString("srcdimview");
                    DynamicObject srcdimmemshow = (DynamicObject) entryRowEntity.get("srcdimmemshow");
                    String srcdimmembertype = entryRowEntity.getString("srcdimmembertype");
                    entryRowEntity.set("srcdimnumber", srcdimnumber1);
                    entryRowEntity.set("srcdimtext", srcdimtext);
                    entryRowEntity.set("srcdimview", srcdimview);
                    entryRowEntity.set("srcdimmemshow", srcdimmemshow);
                    entryRowEntity.set("srcdimmembertype", srcdimmembertype);
                    entryRowEntity.set("trgdimtext", trgdimtitle);
                    entryRowEntity.set("trgdimnumber", trgdimnumber);
                    entryRowEntity.set("trgdimmembertype", query.getString("membermodel"));
                    if (viewIds != null) {
                        Long viewId = viewIds.get(trgDim);
                        this.getModel().getEntryRowEntity("entryentity", i).set("trgdimview", viewId);
                    }
                    break;
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        this.getView().updateView(ACCOUNT_ENTITY);
    }

    /**
     * Returns a business model's dataset ids. The list is empty for a null or zero id, or when no
     * dataset is found.
     */
    public List<Long> queryDataSetIds(Long bizModelId) {
        List<Long> datasetIds = new LinkedList<>();
        if (bizModelId == null || bizModelId == 0L) {
            return datasetIds;
        }
        QFilter filter = new QFilter("businessmodel", "=", bizModelId);
        DynamicObjectCollection dcs = QueryServiceHelper.query("eb_dataset", "id", new QFilter[]{filter});
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dc : dcs) {
                datasetIds.add(dc.getLong("id"));
            }
        }
        return datasetIds;
    }

    /**
     * Loads the id, name, number and parent of every account member in the business model's
     * datasets. With no datasets, it returns an empty collection without querying accounts.
     */
    private DynamicObjectCollection queryDataSetAccount(Long bizModelId) {
        DynamicObjectCollection dyAccount;
        List<Long> accounts = queryDataSetIds(bizModelId);
        if (accounts == null || accounts.size() == 0) {
            return new DynamicObjectCollection();
        }
        List<QFilter> qFilterList = new ArrayList<>(16);
        QFilter filter = new QFilter("dataset", "in", accounts);
        qFilterList.add(filter);
        dyAccount = QueryServiceHelper.query("epm_accountmembertree", "id,name,number,parent", qFilterList.toArray(new QFilter[0]));
        return dyAccount;
    }

    /**
     * Shows one tip naming what is missing (both models, the source or the target) and returns
     * false. True means both are chosen.
     */
    private boolean isAlreadySeleBizModel() {
        boolean isSelect = true;
        Object bizModel1 = this.getModel().getValue(this.SRCBUSINESSMODEL);
        Object bizModel2 = this.getModel().getValue(this.TRGBUSINESSMODEL);
        if (bizModel1 == null && bizModel2 == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择源业务模型和目标业务模型。",
                    "EbDataUploadSchemeEditPlugin_19", "epm-eb-formplugin",
                    new Object[0]));
            isSelect = false;
        } else if (bizModel1 == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择源业务模型。",
                    "EbDataUploadSchemeEditPlugin_20", "epm-eb-formplugin",
                    new Object[0]));
            isSelect = false;
        } else if (bizModel2 == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择目标业务模型。",
                    "EbDataUploadSchemeEditPlugin_21", "epm-eb-formplugin",
                    new Object[0]));
            isSelect = false;
        }
        return isSelect;
    }

    /**
     * Opens a single Account picker limited to the datasets of the business model on this field's
     * side. With no business model or no datasets, it returns before any picker is configured.
     */
    private void setF7FilterOfAccount(BeforeF7SelectEvent f7, String bizModelFlag) {
        DynamicObject dc = (DynamicObject) this.getModel().getValue(bizModelFlag);
        if (dc == null) {
            return;
        }
        // 业务参数（与点击F7的位置有关的）
        List<Long> accounts = queryDataSetIds(dc.getLong("id"));
        if (accounts == null || accounts.size() == 0) {
            return;
        }
        MemberF7Parameter f7Param;
        Long modelId = this.getModelId();
        f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Account.getNumber()), ListSelectedRow.class.getName());
        f7Param.setBusModelId(dc.getLong("id"));
        f7Param.setDatasetIds(accounts);
        String key = f7.getProperty().getName();
        // The condition reduces to the key being "trgaccount", so only target accounts are
        // leaf-only.
        if (!"srcaccount".equals(key) && "trgaccount".equals(key)) {
            f7Param.setOnlySelLeaf(true);
        }
        NewF7Utils.openF7(f7, f7Param);
    }

    /**
     * Reads the id from the "model" field, so that field must be set; when it is empty, the
     * getLong call throws.
     */
    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        return model.getLong("id");
    }

    /**
     * Maps a field key to its dimension number. Account and period fields map to fixed numbers.
     * Member fields read the first selected dimension row, so at least one row must be selected,
     * which setF7Filter checks before calling. Unknown keys give null.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        EntryGrid control = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        switch (controlKey) {
            case "srcaccount":
            case "trgaccount":
                return "Account";
            case "startdate":
            case "enddate":
                return "BudgetPeriod";
            case "srcdimmemshow":
                int index = selectRows[0];
                return this.getModel().getEntryRowEntity("entryentity", index).getString("srcdimnumber");
            case "trgdimmemshow":
                index = selectRows[0];
                return this.getModel().getEntryRowEntity("entryentity", index).getString("trgdimnumber");
            default:
                return null;
        }
    }

    /**
     * Adds an account row with status "0". When the period cache exists, the row's start is the
     * first leaf period in ascending number order. The row is filled between beginInit and
     * endInit, and the grid is refreshed afterwards.
     */
    private void newAddAccountRow() {
        this.getModel().beginInit();
        int newEntryRow = this.getModel().createNewEntryRow(ACCOUNT_ENTITY);
        this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, newEntryRow).set("entrystatus", "0");
        String bpDyCache = this.getPageCache().get("bpDyCache");
        if(bpDyCache != null){
            List<DynamicObject> bp = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(bpDyCache);
            this.getModel().setValue("startdate",bp.get(0).getString("id"), newEntryRow);
        }
        this.getModel().endInit();
        this.getView().updateView(ACCOUNT_ENTITY);
    }

    /**
     * Validates account rows for save and returns false to cancel it. With several rows, each row
     * except the last is checked for required fields and a start not after its end, then compared
     * with every later row. With one row, only required fields and period order are checked.
     * Periods are compared by their position in the sorted leaf list. Some failures show a tip at
     * once; others are gathered in msg and shown at the end.
     */
    private boolean checkAccount() {
        boolean isRignt = true;
        // Maps each account number of either business model to its parent id, and refreshes the
        // cached account number lists along the way.
        Map accountNumberMap = queryAccountDataByBizModel();
        int count = this.getModel().getEntryRowCount(ACCOUNT_ENTITY);
        String bPeriodMapCache = this.getPageCache().get("bPeriodMapCache");
        // Maps a period number to its position in the ascending leaf list from
        // queryBperiodOrderByNumber. If that list begins FY2020.M01, FY2020.M02, they map to 0 and
        // 1, so comparing positions compares period order.
        Map<String, Integer> bpMap = (Map) SerializationUtils.deSerializeFromBase64(bPeriodMapCache);
        // 如果仅有一行 enddate如果有就必须大于等于startDate
        String msg = "";
        // The outer loop stops one row early, because the last row is only ever checked as the
        // later row j.
        if (count != 1) {
            for (int i = 0; i < count - 1; i++) {
                // 第i行
                DynamicObject IsrcAccount = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, i).get(
                        "srcaccount");
                DynamicObject ItrgAccount = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, i).get(
                        "trgaccount");
                 String IsrcStatus = this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, i).getString("entrystatus");
                DynamicObject srcStartdate = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, i).get(
                        "startdate");
                // Required fields are checked in the order source account, target account, start
                // period, status. The first missing one shows a tip and stops all checking.
                if (IsrcAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("源科目不允许为空。",
                            "EbDataUploadSchemeEditPlugin_22", "epm-eb-formplugin",
                            new Object[0]));
                    isRignt = false;
                    break;
                } else if (ItrgAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("目标科目不允许为空。",
                            "EbDataUploadSchemeEditPlugin_23", "epm-eb-formplugin",
                            new Object[0]));
                    isRignt = false;
                    break;
                } else if (srcStartdate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("生效起始时间不允许为空。",
                            "EbDataUploadSchemeEditPlugin_26", "epm-eb-formplugin",
                            new Object[0]));
                    isRignt = false;
                    break;
                } else if (IsrcStatus == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("使用状态不能为空",
                            "EbDataUploadSchemeEditPlugin_32", "epm-eb-formplugin",
                            new Object[0]));
                    isRignt = false;
                    break;
                }
                String IsrcAccountValue = IsrcAccount.getString("number");
                String ItrgAccountValue = ItrgAccount.getString("number");
                String IsrcStartData = null;
                DynamicObject IsrcStartDataDy = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, i).get(
                        "startdate");
                DynamicObject obEndDate = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, i).get(
                        "enddate");
                String ItrgEndDate = null;
                if (IsrcStartDataDy != null) {
                    IsrcStartData = IsrcStartDataDy.getString("number");
                }
                if (obEndDate != null) {
                    ItrgEndDate = obEndDate.getString("number");
                }
                Integer srcStartDate = bpMap.get(IsrcStartData);
                Integer srcEndDate = null;
                if (ItrgEndDate != null) {
                    srcEndDate = bpMap.get(ItrgEndDate);
                }
                if (srcStartDate != null && srcEndDate != null) {
                    // A start after the end fails the check but does not stop the loop, so further
                    // tips may follow.
                    if (srcStartDate > srcEndDate) {
                        this.getView().showTipNotification(ResManager.loadKDString("生效结束期间需大于等于生效起始期间。",
                                "EbDataUploadSchemeEditPlugin_25", "epm-eb-formplugin",
                                new Object[0]));
                        isRignt = false;
                    }
                }
                boolean boolea1 = StringUtils.isEmpty(IsrcAccountValue);
                boolean loolea2 = StringUtils.isEmpty(ItrgAccountValue);
                // Once msg holds an overlap message, the next outer pass ends the loop in the else
                // branch. A false result from earlier tips ends it at the check below instead.
                if (StringUtils.isEmpty(msg)) {
                    if (boolea1 && !loolea2) {
                        this.getView().showTipNotification(ResManager.loadKDString("源科目不允许为空。",
                                "EbDataUploadSchemeEditPlugin_22", "epm-eb-formplugin",
                                new Object[0]));
                        isRignt = false;
                        break;
                    } else if (!boolea1 && loolea2) {
                        this.getView().showTipNotification(ResManager.loadKDString("目标科目不允许为空。",
                                "EbDataUploadSchemeEditPlugin_23", "epm-eb-formplugin",
                                new Object[0]));
                        isRignt = false;
                        break;
                    }
                    if (!isRignt) {
                        break;
                    }
                    // 与其后各行逐一比较
                    for (int j = i + 1; j < count; j++) {
                        DynamicObject JsrcAccount = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, j).get(
                                "srcaccount");
                        DynamicObject JtrgAccount = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, j).get(
                                "trgaccount");
                        String JsrcStatus = this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, j).getString("entrystatus");
                        DynamicObject trgDateObject = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, j).get(
                                "startdate");
                        String JsrcAccountValue = JsrcAccount == null ? null : JsrcAccount.getString("number");
                        String JtrgAccountValue = JtrgAccount == null ? null : JtrgAccount.getString("number");
                        if (JsrcAccountValue == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("源科目不允许为空。",
                                    "EbDataUploadSchemeEditPlugin_22", "epm-eb-formplugin",
                                    new Object[0]));
                            isRignt = false;
                            break;
                        } else if (JtrgAccountValue == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("目标科目不允许为空。",
                                    "EbDataUploadSchemeEditPlugin_23", "epm-eb-formplugin",
                                    new Object[0]));
                            isRignt = false;
                            break;
                        } else if (trgDateObject == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("生效起始时间不允许为空。",
                                    "EbDataUploadSchemeEditPlugin_26", "epm-eb-formplugin",
                                    new Object[0]));
                            isRignt = false;
                            break;
                        }
                        String JsrcStartData = null;// 生效起始时间
                        DynamicObject JsrcStartDataDy = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, j).get(
                                "startdate");
                        String JtrgEndDate = null;// 生效结束时间
                        JsrcStartData = JsrcStartDataDy == null ? null : JsrcStartDataDy.getString("number");
                        if (trgDateObject == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("生效起始时间不允许为空。",
                                    "EbDataUploadSchemeEditPlugin_26", "epm-eb-formplugin",
                                    new Object[0]));
                            isRignt = false;
                            break;
                        } else if (JsrcStartData == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("生效起始时间不允许为空。",
                                    "EbDataUploadSchemeEditPlugin_26", "epm-eb-formplugin",
                                    new Object[0]));
                            isRignt = false;
                            break;
                        }
                        DynamicObject tdb = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, j).get(
                                "enddate");
                        if (tdb != null) {
                            JtrgEndDate = tdb.getString("number");
                        }
                        Integer JstartDate = bpMap.get(JsrcStartData);
                        Integer JEndDate = null;
                        if (JtrgEndDate != null) {
                            JEndDate = bpMap.get(JtrgEndDate);
                        }
                        if (JstartDate != null && JEndDate != null) {
                            if (JstartDate > JEndDate) {
                                this.getView().showTipNotification(ResManager.loadKDString("生效结束期间需大于等于生效起始期间。",
                                        "EbDataUploadSchemeEditPlugin_25", "epm-eb-formplugin",
                                        new Object[0]));
                                isRignt = false;
                            }
                        }

                        // boo6 holds when one row's source account is the parent of the other's.
                        // It compares the parent id from accountNumberMap with the other account's
                        // id in both directions.
                        boolean boo2 = IsrcStatus.equals(JsrcStatus);// 使用状态相同
                        boolean boo4 = IsrcAccountValue.equals(JsrcAccountValue);// 源科目
                        boolean boo5 = ItrgAccountValue.equals(JtrgAccountValue);// 目标科目
                        boolean boo6 = accountNumberMap.get(IsrcAccountValue).equals(JsrcAccount.getString("id"))
                                || IsrcAccount.getString("id").equals(accountNumberMap.get(JsrcAccountValue));
                        if (IsrcStartData == null) {
                            msg = ResManager.loadKDString("请选择生效起始时间。", "EbDataUploadSchemeEditPlugin_27", "epm-eb-formplugin",
                                    new Object[0]);
                            isRignt = false;
                            break;
                        } else if (boo2) {

                            // Two rows with the same status and the same or parent-child source
                            // account may not have overlapping periods, where an empty end means
                            // open-ended. Two open rows fail. With one open row, the pair fails
                            // when the closed row's end is at or after the open row's start. Two
                            // closed rows fail when either end falls inside the other range. I =
                            // 0..5 and J = 3..8 fail, since 5 lies within 3..8. I = 0..2 and J =
                            // 3..open pass.
                            if (boo4 || boo6) {
                                String msginfo = ResManager.loadKDString("同一使用状态下，同一树级源科目生效期间不能存在交叉。", "EbDataUploadSchemeEditPlugin_28", "epm-eb-formplugin",
                                    new Object[0]);
                                if (srcEndDate == null && JEndDate == null) {
                                    msg = msginfo;
                                    isRignt = false;
                                    break;
                                } else if (srcEndDate != null && JEndDate == null) {
                                    if (srcEndDate >= JstartDate) {
                                        msg = msginfo;
                                        isRignt = false;
                                        break;
                                    }
                                } else if (JEndDate != null && srcEndDate == null) {
                                    if (JEndDate >= srcStartDate) {
                                        msg = msginfo;
                                        isRignt = false;
                                        break;
                                    }
                                } else if ((JEndDate != null && srcEndDate != null) && (JEndDate <= srcEndDate && JEndDate >= srcStartDate)) {
                                        msg = msginfo;
                                        isRignt = false;
                                        break;
                                } else if ((JEndDate != null && srcEndDate != null) && (srcEndDate <= JEndDate && srcEndDate >= JstartDate)) {
                                        msg = msginfo;
                                        isRignt = false;
                                        break;
                                }
                            } else if (boo5) {
                                String s = ResManager.loadKDString("同一使用状态下，相同目标科目的生效期间不允许交叉。", "EbDataUploadSchemeEditPlugin_29", "epm-eb-formplugin",
                                    new Object[0]);
                                if ((srcEndDate == null && JEndDate == null)) {
                                    msg = s;
                                    isRignt = false;
                                    break;
                                } else if (srcEndDate != null && JEndDate == null) {
                                    if (srcEndDate >= JstartDate) {
                                        msg = s;
                                        isRignt = false;
                                        break;
                                    }
                                } else if (JEndDate != null && srcEndDate == null) {
                                    if (JEndDate >= srcStartDate) {
                                        msg = s;
                                        isRignt = false;
                                        break;
                                    }
                                } else if ((JEndDate != null && srcEndDate != null) && (JEndDate <= srcEndDate && JEndDate >= srcStartDate)) {
                                        msg = s;
                                        isRignt = false;
                                        break;
                                } else if ((JEndDate != null && srcEndDate != null) && (srcEndDate <= JEndDate && srcEndDate >= JstartDate)) {
                                        msg = s;
                                        isRignt = false;
                                        break;
                                }
                            }
                        }
                    }

                } else {
                    break;
                }
            }

        } else {
            // 仅一行时结束期间可以不填
            DynamicObject IsrcAccount = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, 0).get(
                    "srcaccount");
            // Each missing field overwrites msg. When several are missing, the start period
            // message wins, then the source account message, then the target one.
            DynamicObject ItrgAccount = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, 0).get(
                    "trgaccount");
            String IsrcStartData = null;// 生效起始时间
            DynamicObject IsrcStartDataDy = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, 0).get(
                    "startdate");
            DynamicObject obEndDate = (DynamicObject) this.getModel().getEntryRowEntity(ACCOUNT_ENTITY, 0).get(
                    "enddate");
            String ItrgEndDate = null;// 生效结束时间
            if (ItrgAccount == null) {
                msg = ResManager.loadKDString("目标科目不允许为空。",
                        "EbDataUploadSchemeEditPlugin_23", "epm-eb-formplugin",
                        new Object[0]);
                isRignt = false;
            }
            if (IsrcAccount == null) {
                msg = ResManager.loadKDString("源科目不允许为空。",
                        "EbDataUploadSchemeEditPlugin_22", "epm-eb-formplugin",
                        new Object[0]);
                isRignt = false;
            }
            if(IsrcStartDataDy == null){
                msg = ResManager.loadKDString("生效起始期间不允许为空。",
                    "EbDataUploadSchemeEditPlugin_24", "epm-eb-formplugin",
                    new Object[0]);
                isRignt = false;
            }
            if (IsrcStartDataDy != null) {
                IsrcStartData = IsrcStartDataDy.getString("number");
            }
            if (obEndDate != null) {
                ItrgEndDate = obEndDate.getString("number");
            }

            Integer srcStartDate = bpMap.get(IsrcStartData);
            Integer srcEndDate = null;
            if (ItrgEndDate != null) {
                srcEndDate = bpMap.get(ItrgEndDate);
            }
            if (srcStartDate != null && srcEndDate != null) {
                if (srcStartDate > srcEndDate) {
                    msg = ResManager.loadKDString("生效结束期间需大于等于生效起始期间。", "EbDataUploadSchemeEditPlugin_25", "epm-eb-formplugin",
                            new Object[0]);
                    isRignt = false;
                }
            }
        }
        // Messages gathered in msg are shown once here; tips shown earlier are not repeated.
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
        }
        return isRignt;
    }

    /**
     * Caches the leaf members of the model's BudgetPeriod dimension, sorted by number ascending
     * and skipping numbers that end in "._inv". It writes four entries: the member objects in
     * order (the new-row default), the numbers (import), number to position (checkAccount) and
     * number to object (accountShow). Nothing is written when the model has no BudgetPeriod
     * dimension.
     */
    private void queryBperiodOrderByNumber() {
        Map<String, Integer> map = new HashMap<>(16);
        Map<String, DynamicObject> bpMap = new HashMap<>(16);
        QFilter q1 = new QFilter("number", "=", "BudgetPeriod");
        QFilter q2 = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection query = QueryServiceHelper.query("epm_dimension", "id, number, name, model", new QFilter[]{q1.and(q2)});
        // 获取到id后再根据id从bperiod获取顺序
        if (query != null && query.size() > 0) {
            Long id = query.get(0).getLong("id");
            QFilter qf1 = new QFilter("dimension", "=", id);
            QFilter qf2 = new QFilter("isleaf", "=", "1");
            DynamicObjectCollection epm_bperiodmembertree = QueryServiceHelper.query("epm_bperiodmembertree", "number, id, name", new QFilter[]{qf1.and(qf2)}, "number asc");
            List<String> bpCache = new ArrayList<>(16);
            List<DynamicObject> bpDyCache = new ArrayList<>(16);
            if (epm_bperiodmembertree != null && epm_bperiodmembertree.size() > 0) {
                for (int i = 0; i < epm_bperiodmembertree.size(); i++) {
                    String number = epm_bperiodmembertree.get(i).getString("number");
                    if (!number.endsWith("._inv")) {
                        // The position is the index in the full query result, skipped entries
                        // included. Positions can therefore have gaps, but they still rise with
                        // the number order.
                        map.put(number, i);
                        bpCache.add(number);
                        bpDyCache.add(epm_bperiodmembertree.get(i));
                        bpMap.put(number, epm_bperiodmembertree.get(i));
                    }
                }
            }
            this.getPageCache().put("bpDyCache", SerializationUtils.serializeToBase64(bpDyCache));
            this.getPageCache().put("BudgetPeriodCache", SerializationUtils.serializeToBase64(bpCache));
            this.getPageCache().put("bPeriodMapCache", SerializationUtils.serializeToBase64(map));
            this.getPageCache().put("bPMapCache", SerializationUtils.serializeToBase64(bpMap));
        }
    }

    /**
     * Builds the number-to-parent map used by checkAccount and rewrites the cached account number
     * lists. Both business models must be set, since their ids are read directly. When a number
     * exists in both models, the target's parent wins because its entries are written last.
     */
    private Map queryAccountDataByBizModel() {
        List<String> sourceAccountList;
        List<String> targetAccountList;
        Map accountNumberMap = new HashMap<>(16);
        DynamicObject srcdc = (DynamicObject) this.getModel().getValue(SRCBUSINESSMODEL);
        Long srcBusinessModelId = Long.parseLong(srcdc.getString("id"));
        DynamicObject trgdc = (DynamicObject) this.getModel().getValue(TRGBUSINESSMODEL);
        Long trgBusinessModelId = Long.parseLong(trgdc.getString("id"));
        DynamicObjectCollection srcBusiMods;
        DynamicObjectCollection trgBusiMods;
        sourceAccountList = new ArrayList<>(10);

        targetAccountList = new ArrayList<>(10);
        srcBusiMods = this.queryDataSetAccount(srcBusinessModelId);
        trgBusiMods = this.queryDataSetAccount(trgBusinessModelId);
        for (DynamicObject dynamicObject : srcBusiMods) {
            accountNumberMap.put(dynamicObject.getString("number"), dynamicObject.getString("parent"));
            sourceAccountList.add(dynamicObject.getString("number"));
        }
        for (DynamicObject trgObject : trgBusiMods) {
            accountNumberMap.put(trgObject.getString("number"), trgObject.getString("parent"));
            targetAccountList.add(trgObject.getString("number"));
        }
        this.getPageCache().put("sourceAccountList", SerializationUtils.toJsonString(sourceAccountList));
        this.getPageCache().put("targetAccountList", SerializationUtils.toJsonString(targetAccountList));
        return accountNumberMap;
    }

    /**
     * Rewrites the cached account number lists and the number-to-id map from whichever business
     * models are set; a missing model leaves its list empty. A number present in both models maps
     * to the target's id, because target entries are written last.
     */
    private void queryAccountByBizModel() {
        DynamicObjectCollection srcBusiMods;
        DynamicObjectCollection trgBusiMods;
        List<String> sourceAccountList = new ArrayList<>(10);
        List<String> targetAccountList = new ArrayList<>(10);
        Map map = new HashMap<>(16);
        DynamicObject srcdc = (DynamicObject) this.getModel().getValue(SRCBUSINESSMODEL);
        if (srcdc != null) {
            Long srcBusinessModelId = Long.parseLong(srcdc.getString("id"));
            srcBusiMods = this.queryDataSetAccount(srcBusinessModelId);
            for (DynamicObject dynamicObject : srcBusiMods) {
                sourceAccountList.add(dynamicObject.getString("number"));
                map.put(dynamicObject.getString("number"), dynamicObject.getString("id"));
            }
        }
        DynamicObject trgdc = (DynamicObject) this.getModel().getValue(TRGBUSINESSMODEL);
        if (trgdc != null) {
            Long trgBusinessModelId = Long.parseLong(trgdc.getString("id"));
            trgBusiMods = this.queryDataSetAccount(trgBusinessModelId);
            for (DynamicObject trgObject : trgBusiMods) {
                targetAccountList.add(trgObject.getString("number"));
                map.put(trgObject.getString("number"), trgObject.getString("id"));
            }
        }
        this.getPageCache().put("sourceAccountList", SerializationUtils.toJsonString(sourceAccountList));
        this.getPageCache().put("targetAccountList", SerializationUtils.toJsonString(targetAccountList));
        this.getPageCache().put(NUMBER_ID_CACHE, SerializationUtils.toJsonString(map));
    }

    /**
     * Deletes the selected account rows in one call and confirms, or asks for a selection when
     * none is made.
     */
    private void deleteEntryRow() {
        EntryGrid eg = this.getControl(ACCOUNT_ENTITY);
        int[] rows = eg.getSelectRows();
        List<Integer> allowDel = new ArrayList<>(16);
        if (rows.length > 0) {
            for (int row : rows) {
                allowDel.add(row);
            }
            int [] dels = new int[allowDel.size()];
            int i = 0;
            for (Integer integer : allowDel) {
                dels[i] = integer;
                i++;
            }
            this.getModel().deleteEntryRows(ACCOUNT_ENTITY, dels);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                    "EbDataUploadSchemeEditPlugin_30", "epm-eb-formplugin",
                    new Object[0]));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据行。",
                    "EbDataUploadSchemeEditPlugin_31", "epm-eb-formplugin",
                    new Object[0]));
        }
    }
}
