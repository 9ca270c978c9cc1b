/*
 * Form plugin for editing a budget-control warning scheme. It binds the scheme to the model and
 * business model chosen on the parent page, and lets users pick warning organizations, target
 * members per dimension, receiver mappings and a multilingual message. It also validates, imports
 * and exports the target rows. beforeBindData lays out the dimension columns and stores a
 * dimension-number-to-column-key map in the page cache; getCurrentDimNumber, click,
 * propertyChanged and closedCallBack all translate between a column and its dimension through that
 * map, so it must exist before they run. Each target row keeps its member picks in subentry rows,
 * and the row's text columns only show joined member names derived from them. Pop-ups are opened
 * in click or beforeDoOperation, and their results return in closedCallBack, keyed by action id.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SaveCheckTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SaveCheck;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class WarnningSchemePlugin extends AbstractBasePlugin implements BeforeF7SelectListener, SaveCheck {
    private static String SHOWWARNNINGENTITY = "showwarnningentity";
    private static String WARNNINGENTITY = "warnningentity";
    private static String TARGETENTITY = "targetentity";
    private static String TARGETSUBENTITY = "targetsubentity";
    /**
     * Prefix of the seven user-defined dimension columns target_defined1 to target_defined7.
     * Together with target_account, these share the "target_" prefix that isTargetKey tests.
     */
    private static String TARGET_PREX = "target_defined";
    private static String MSG = "warnningmsg";
    private static String MSGLANG = "warnningmsglang";
    private static String RECEIVEDMAPPING = "receivermapping";
    private static String TARGET_ACCOUNT_KEY = "target_account";
    /**
     * Page-cache key for the serialized map from dimension number to column key, for example
     * Account to target_account. It is written in beforeBindData and read by getCurrentDimNumber
     * and the import callback.
     */
    private static String DIMKEYMAP = "userdefinedMap";

    /**
     * Registers click handling for the organization display field, the message field, the account
     * column and the view-more link, plus F7 hooks for receiver mapping and warning rule. The loop
     * registers all seven user-defined columns, whether or not a dimension is later shown in them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{SHOWWARNNINGENTITY, MSG, TARGET_ACCOUNT_KEY, "viewmore"});
        addF7SelectListener(this, new String[]{RECEIVEDMAPPING, "warnningrule"});
        for (int i = 1; i <= 7; i++) {
            this.addClickListeners(new String[]{TARGET_PREX + i});
        }
    }

    /**
     * Cancels opening when the parent page cache holds no model id. For a model that has business
     * models, it also cancels when no business model id is cached. beforeBindData later reads the
     * same two ids from the parent cache.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        IPageCache parentPacheCache = new PageCache(e.getFormShowParameter().getParentPageId());
        if (StringUtils.isEmpty(parentPacheCache.get("KEY_MODEL_ID"))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请先选择体系", "WarnningSchemePlugin_11", "epm-eb-formplugin", new Object[0]));
        }
        // The business-model check depends on the model id, so it runs after the model check and
        // can replace that cancel message with its own.
        if (CommonUtils.hasBusinessModel(IDUtils.toLong(parentPacheCache.get("KEY_MODEL_ID")))) {
            if (StringUtils.isEmpty(parentPacheCache.get("KEY_BUSMODEL_ID"))) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("请先选择业务模型", "WarnningSchemePlugin_12", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Maps a column key to its dimension number through the cached map, which is stored as
     * dimension number to column key. A value match therefore returns the entry's key: with
     * {Account=target_account, Dept=target_defined1}, "target_defined1" yields "Dept". When no
     * value matches, the key itself is looked up, which gives null for an unknown column. Before
     * the cache is filled, every key resolves to "Account".
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        String userdefinedStr = (String) getPageCache().get(DIMKEYMAP);
        Map<String, String> customDimKeyNums = new HashMap<>(16);
        if (userdefinedStr != null) {
            customDimKeyNums = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(userdefinedStr);
            if (customDimKeyNums.containsValue(controlKey)) {
                for (Map.Entry<String, String> keyNum : customDimKeyNums.entrySet()) {
                    if (keyNum.getValue().equals(controlKey)) {
                        return keyNum.getKey();
                    }
                }
            }
            return customDimKeyNums.get(controlKey);
        }
        return "Account";
    }

    /**
     * Runs before data is shown. It fixes the model and business model, lays out the dimension
     * columns, then rebuilds the display text of the organization field and of every target column
     * from the stored entry rows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IPageCache parentPageCache = ((BaseView) e.getSource()).getParentView().getPageCache();
        if (parentPageCache.get("KEY_MODEL_ID") != null)
            this.getModel().setValue("model", IDUtils.toLong(parentPageCache.get("KEY_MODEL_ID")));
        if (parentPageCache.get("KEY_BUSMODEL_ID") != null) {
            this.getModel().setValue("businessmodel", IDUtils.toLong(parentPageCache.get("KEY_BUSMODEL_ID")));
        }
        Long modelId = getModelId();
        // For a budget model, the business model field is set to the model's default business
        // model, even if the parent page supplied one.
        if (CommonUtils.isBgModel(modelId)) {
            DynamicObject businessModel = BusinessModelServiceHelper.getInstance().getDefaultBusModel(modelId, "id,number,name");
            this.getModel().setValue("businessmodel", businessModel.getLong("id"));
        }
        //初始化自定义维度列
        Map<String, String> defineDim2F7key = new HashMap<>(16);
        List<Dimension> dimensionList = getDimension();
        EntryGrid grid = this.getControl(TARGETENTITY);
        //先清空自定义维度列
        for (int i = 1; i <= 7; i++) {
            this.getView().setVisible(false, new String[]{TARGET_PREX + i});
        }
        // The first dimension in load order is bound to the fixed account column under the Account
        // number. Each later dimension i takes column target_defined+i, with its header set to the
        // dimension name. With Account, Dept and Project loaded, the map becomes
        // {Account=target_account, Dept=target_defined1, Project=target_defined2}.
        for (int i = 0; i < dimensionList.size(); i++) {
            if (i == 0) {
                defineDim2F7key.put(SysDimensionEnum.Account.getNumber(), TARGET_ACCOUNT_KEY);
            } else {
                this.getView().setVisible(true, new String[]{TARGET_PREX + i});
                grid.setColumnProperty(TARGET_PREX + i, "header", new LocaleString(dimensionList.get(i).getName()));
                defineDim2F7key.put(dimensionList.get(i).getNumber(), TARGET_PREX + i);
            }
        }
        // Stored before the target loop below, because getCurrentDimNumber reads the map from the
        // page cache.
        getPageCache().put(DIMKEYMAP, ObjectSerialUtil.toByteSerialized(defineDim2F7key));
        //初始化预警组织
        DynamicObjectCollection entitys = getModel().getEntryEntity(WARNNINGENTITY);
        // Each organization row is shown as name_rangeName, with a removed marker appended for
        // excluded rows, and rows are joined with commas.
        if (entitys != null && !entitys.isEmpty()) {
            String showEntity = (String) entitys.stream().map(k -> {
                return k.getString("entity.name") + "_" + RangeEnum.getRangeByVal(k.getInt("range")).getName()
                        + (k.getBoolean("isexclude") ? ResManager.loadKDString("（移除）", "WarnningSchemePlugin_20", "epm-eb-formplugin", new Object[0]) : "");
            }).collect(Collectors.joining(","));
            this.getModel().setValue(SHOWWARNNINGENTITY, showEntity);
        }
        // 初始化预警指标
        DynamicObjectCollection targetCollection = getModel().getEntryEntity(TARGETENTITY);
        // For each property whose name starts with "target_", the member names of the row's
        // subentries with that column's dimension are joined. A row with Dept members D1 and D2
        // therefore shows "D1,D2" in target_defined1.
        for (DynamicObject targetEntity:targetCollection) {
            DynamicObjectCollection targetEntityCollection = targetEntity.getDynamicObjectCollection(TARGETSUBENTITY);
            for (IDataEntityProperty property : targetEntity.getDynamicObjectType().getProperties()) {
                if (!isTargetKey(property.getName())) continue;
                String targetAcc = getCurrentDimNumber(property.getName());
                List<DynamicObject> members = targetEntityCollection.stream().filter(k -> k.getString("dimension.number").equals(targetAcc)).collect(Collectors.toList());
                targetEntity.set(property.getName(),members.stream().map(k->k.getString("member.name")).collect(Collectors.joining(",")));
            }
        }
    }

    /**
     * Returns the dimensions offered as warning columns, ordered by dseq. The first call loads
     * them with the filters from dimensionQf and stores the list, Base64-serialized, in the page
     * cache; later calls return that cached copy without querying again.
     */
    private List<Dimension> getDimension() {
        if (this.getPageCache().get("cache_dimension") != null) {
            return (List<Dimension>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cache_dimension"));
        }
        QFilter[] qFilters = dimensionQf(getModelId(), getBusinessModelId());
        DynamicObject[] doc = BusinessDataServiceHelper.load("epm_dimension", "id,number,name,issysdimension", qFilters, "dseq");
        List<Dimension> dimensionList = Arrays.stream(doc).map(k -> {
            Dimension dimension = new Dimension();
            dimension.setId(k.getLong("id"));
            dimension.setName(k.getString("name"));
            dimension.setNumber(k.getString("number"));
            dimension.setPreset(k.getBoolean("issysdimension"));
            return dimension;
        }).collect(Collectors.toList());
        this.getPageCache().put("cache_dimension", SerializationUtils.serializeToBase64(dimensionList));
        return dimensionList;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Chooses the text for the plain message field from the multilingual message. It takes the
     * current-language value, else the GLang entry when the current value is empty, else the
     * simplified-Chinese value when still null.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ILocaleString localeString = (ILocaleString) this.getModel().getValue(MSGLANG);
        String showMsg = localeString.getLocaleValue();
        if (StringUtils.isEmpty(showMsg) && localeString.get("GLang") != null) {
            showMsg = (String) localeString.get("GLang");
        }
        if (showMsg == null) {
            showMsg = localeString.getLocaleValue_zh_CN();
        }
        this.getModel().setValue(MSG, showMsg);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    /**
     * Adjusts the two registered F7 pickers before they open.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (RECEIVEDMAPPING.equals(key)) {
            FormShowParameter formShowParameter = event.getFormShowParameter();
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            // The OR is appended after the optional business-model condition, so default mappings
            // pass the filter as well as the ones matching the model condition.
            QFilter qFilter = new QFilter("model", "=", getModelId());
            if (CommonUtils.isBgmdModel(getModelId())) {
                qFilter.and("businessmodel", "=", getBusinessModelId());
            }
            qFilter.or("isDefault", "=", Boolean.TRUE);
            addF7Filter(event, qFilter);
            DynamicObjectCollection cols = (DynamicObjectCollection) this.getModel().getValue(RECEIVEDMAPPING);
            // Preselects the receiver mappings already held by the multi-value field, by their
            // base data ids.
            if (cols != null && !cols.isEmpty()) {
                String[] array = (String[]) cols.stream().map(k -> k.getString("fbasedataid.id")).toArray(String[]::new);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.setSelectedRows(array);
            }
        } else if ("warnningrule".equals(key)) {
            // Only an existing rule is preselected; with no rule set, the list opens without a
            // selection.
            if (this.getModel().getValue("warnningrule") != null) {
                ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                DynamicObject warrningRule = (DynamicObject) this.getModel().getValue("warnningrule");
                formShowParameter.setSelectedRow(warrningRule.getLong("id"));
            }
        }
    }


    /**
     * Dispatches clicks. A target column opens the member picker for its dimension, the
     * organization field opens a range picker, the message field opens the message editor, and the
     * view-more link opens the receiver view. Each picker returns through closedCallBack under the
     * action id given here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (isTargetKey(key)) {
            String currentDimNumber = getCurrentDimNumber(key);
            Long modelId = getModelId();
            Long busModelId = getBusinessModelId();
            // The picker is multi-select and allows non-leaf members; its dimension is resolved
            // from the clicked column through getCurrentDimNumber.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, currentDimNumber), ListSelectedRow.class.getName());
            f7Param.setSwitchViewBySelMem(false);
            f7Param.setBusModelId(busModelId);
            f7Param.setMultiSelect(true);
            f7Param.setOnlySelLeaf(false);
            // For the Account dimension, the picker is limited to the data sets of the business
            // model, and the dimension root cannot be chosen.
            if (SysDimensionEnum.Account.getNumber().equals(currentDimNumber)) {
                f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId()));
                f7Param.setCanSelectRoot(false);
            }
            // Checked after the parameters are built but before anything opens; a zero id means no
            // business model is set for a model that needs one.
            if (CommonUtils.isBgmdModel(modelId) && busModelId == 0)
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型", "WarnningSchemePlugin_9", "epm-eb-formplugin", new Object[0]));
            // The picker edits the focused target row, and that row's members of this dimension
            // are preselected.
            int focusRow = ((EntryGrid) this.getControl(TARGETENTITY)).getEntryState().getFocusRow();
            DynamicObject grid = this.getModel().getEntryRowEntity(TARGETENTITY, focusRow);
            Set<Long> subEntrys = grid.getDynamicObjectCollection(TARGETSUBENTITY).stream().filter(k -> k.getString("dimension.number").equals(currentDimNumber)).map(k -> k.getLong("member.id")).collect(Collectors.toSet());
            if (!subEntrys.isEmpty()) {
                f7Param.setSelectIds(subEntrys);
            }
            // The callback id joins the column key and the row, e.g. "target_defined2#3";
            // closedCallBack splits it to find the row and dimension to update.
            NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, key + "#" + focusRow));
        } else if (SHOWWARNNINGENTITY.equals(key)) {
            RangeF7Param param = new RangeF7Param();
            param.setEnableView(false);
            CloseCallBack closeCallBack = new CloseCallBack(this, "entityback");
            param.setCloseCallBack(closeCallBack);
            param.setNeedPermCheck(true);
            param.setBizModelId(this.getBusinessModelId());
            param.setRangeType(F7RangeTypeEnum.MINI);
            param.setDefaultRange(RangeEnum.ALL);
            param.setMustSelected(true);
            param.setShowExclude(true);
            param.setSwitchViewBySelMem(false);
            // Excluded organizations are passed as their own id set. The condition list carries
            // every row with its range, so the picker reopens with the current selection.
            Set<Long> excludes = getModel().getEntryEntity(WARNNINGENTITY).stream().filter(k -> k.getBoolean("isexclude")).map(k -> k.getLong("entity.id")).collect(Collectors.toSet());
            param.setExcludeMemberIds(excludes);

            List<MemberCondition> members = getModel().getEntryEntity(WARNNINGENTITY).stream().map(k -> {
                MemberCondition memberRang = new MemberCondition(k.getLong("entity.id"), k.getString("entity.number"), k.getString("entity.name"), null, k.getString("range"));
                return memberRang;
            }).collect(Collectors.toList());
            param.setCon_list(members);
            CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Entity.getNumber(), null, getView(), param);
        } else if (MSG.equals(key)) {
            // The variable tree must be in the page cache before the message form opens.
            cacheMsgTree();
            FormShowParameter messageForm = new FormShowParameter();
            messageForm.setFormId("bgc_warnningmessage");
            messageForm.getOpenStyle().setShowType(ShowType.Modal);
            messageForm.setCustomParam(MSG, this.getModel().getValue(MSGLANG));
            messageForm.setCloseCallBack(new CloseCallBack(this, "msgback"));
            this.getView().showForm(messageForm);
        } else if ("viewmore".equals(key)) {
            // Only the view of the first organization row is used when expanding every row.
            Long viewId = null;
            DynamicObjectCollection entitys = this.getModel().getEntryEntity(WARNNINGENTITY);
            if (!entitys.isEmpty()) {
                if (entitys.get(0).get("view") != null) {
                    viewId = entitys.get(0).getLong("view.id");
                }
            }
            // Included and excluded rows are expanded to member ids separately, then the excluded
            // ids are removed. Including org A with its descendants and excluding A2 with its
            // descendants leaves A and every descendant outside A2's subtree.
            Set<Long> inIds = orgIds(entitys.stream().filter(k -> !k.getBoolean("isexclude")), viewId);
            Set<Long> notInIds = orgIds(entitys.stream().filter(k -> k.getBoolean("isexclude")), viewId);
            inIds.removeIf(k -> notInIds.contains(k));
            // The id filter is passed to the receiver view as a serialized string, with the
            // receiver mapping ids joined by commas and the view id when known.
            QFilter entityQfilter = new QFilter("memberid", "in", inIds);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bgc_vieworgreceiver");
            showParameter.setCustomParam("model", this.getModelId());
            showParameter.setCustomParam("qfilterStr", entityQfilter.toSerializedString());
            if (this.getModel().getValue(RECEIVEDMAPPING) != null) {
                DynamicObjectCollection receiverMapping = (DynamicObjectCollection) this.getModel().getValue(RECEIVEDMAPPING);
                showParameter.setCustomParam("receptMapping", receiverMapping.stream().map(k -> k.getString("fbasedataid.id")).collect(Collectors.joining(",")));
            }
            if (viewId != null) {
                showParameter.setCustomParam("view", String.valueOf(viewId));
            }
            showParameter.setCustomParam("businessModel", this.getBusinessModelId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }


    /**
     * Expands organization rows into entity member ids according to each row's range. ONLY adds
     * the member itself, ALL_EXCLUDE adds only its descendants, and ALL adds both. ALL_DETAIL and
     * ALL_NOTDETAIL add descendants found through the detail and non-detail child lookups. A range
     * matching none of these adds nothing, and the results of all rows merge into one set, so
     * overlaps count once.
     */
    private Set<Long> orgIds(Stream<DynamicObject> stream, Long viewId) {
        Long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<Long> entityIds = new HashSet<>(16);
        stream.forEach(entity -> {
            if (RangeEnum.ONLY.getIndStr().equals(entity.getString("range"))) {
                entityIds.add(entity.getLong("entity.id"));
            } else if (RangeEnum.ALL_EXCLUDE.getIndStr().equals(entity.getString("range"))) {
                entityIds.addAll(allMembers(modelCache, viewId, entity.getLong("entity.id"), 0));
            } else if (RangeEnum.ALL.getIndStr().equals(entity.getString("range"))) {
                entityIds.add(entity.getLong("entity.id"));
                entityIds.addAll(allMembers(modelCache, viewId, entity.getLong("entity.id"), 0));
            } else if (RangeEnum.ALL_DETAIL.getIndStr().equals(entity.getString("range"))) {
                entityIds.addAll(allMembers(modelCache, viewId, entity.getLong("entity.id"), 1));
            } else if (RangeEnum.ALL_NOTDETAIL.getIndStr().equals(entity.getString("range"))) {
                entityIds.addAll(allMembers(modelCache, viewId, entity.getLong("entity.id"), 2));
            }
        });

        return entityIds;
    }

    /**
     * Recursively collects the descendants of an Entity member under the given view, using the
     * same child lookup at every level: tp 0 uses getChildren, 1 getDetailChildren and 2
     * getNotDetailChildren. Any other tp gives an empty set. The start member itself is not added,
     * null children are skipped, and a member without children ends the recursion.
     */
    private Set<Long> allMembers(IModelCacheHelper modelCache, Long viewId, Long memberId, int tp) {
        Set<Long> memberIds = new HashSet<>();
        List<Member> childrens = null;
        if (tp == 0) {
            childrens = modelCache.getChildren(modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, memberId), false);
        } else if (tp == 1) {
            childrens = modelCache.getDetailChildren(modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, memberId));
        } else if (tp == 2) {
            childrens = modelCache.getNotDetailChildren(modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, memberId));
        }
        if (childrens == null || childrens.isEmpty()) {
            return memberIds;
        }
        for (Member children : childrens) {
            if (children == null) continue;
            memberIds.add(children.getId());
            memberIds.addAll(allMembers(modelCache, viewId, children.getId(), tp));
        }
        return memberIds;
    }


    /**
     * Intercepts three operations. Save runs this plugin's own checks, while import and export are
     * carried out here and the standard operation is cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        if ("save".equals(opType)) {
            if (!checkBeforeSave()) {
                args.setCancel(true);
            }
        } else if ("importentry".equals(opType)) {
            // Import opens a modal form whose configured plugins are replaced by the target import
            // plugin; its result returns as "importback".
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_rulecontrolimport");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("model", this.getModelId());
            showParameter.setCustomParam("bussmodel", this.getBusinessModelId());
            showParameter.setCaption(ResManager.loadKDString("预警指标导入", "WarnningSchemePlugin_8", "epm-eb-formplugin", new Object[0]));
            FormConfig formConfig = FormMetadataCache.getFormConfig("eb_rulecontrolimport");
            formConfig.getPlugins().clear();
            showParameter.setFormConfig(formConfig);
            showParameter.addCustPlugin("kd.epm.eb.formplugin.control.budgetwarnning.WarnningTargetImportPlugin");
            CloseCallBack callBack = new CloseCallBack(this, "importback");
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
            args.setCancel(true);
        } else if ("donothing".equals(opType)) {
            // Export builds two columns per dimension, name then number, so three dimensions give
            // six titles. Each target row becomes one data line from trandimMember, in the same
            // order.
            List<Dimension> dimensions = getDimension();
            String[] excelTitle = new String[dimensions.size() * 2];
            int index = 0;
            DynamicObjectCollection targetEntitys = this.getModel().getEntryEntity(TARGETENTITY);
            for (Dimension dimension : dimensions) {
                excelTitle[index++] = ResManager.loadResFormat("%1.名称", "WarnningSchemePlugin_2", "epm-eb-formplugin", new Object[]{dimension.getName()});
                excelTitle[index++] = ResManager.loadResFormat("%1.内码", "WarnningSchemePlugin_1", "epm-eb-formplugin", new Object[]{dimension.getName()});
            }
            List<String[]> datas = targetEntitys.stream().map(k -> trandimMember(k)).collect(Collectors.toList());
            String url = ImportAndExportUtil.export(ResManager.loadKDString("预警指标导出", "WarnningSchemePlugin_10", "epm-eb-formplugin", new Object[0]), new ThreeTuple[]{new ThreeTuple(ResManager.loadKDString("预警指标导出", "WarnningSchemePlugin_10", "epm-eb-formplugin", new Object[0]), excelTitle, datas)});
            // The file is delivered through a client download action only when the export returned
            // a link.
            if (StringUtils.isNotEmpty(url)) {
                ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
            }
            args.setCancel(true);
        }

    }

    /**
     * Builds one export line for a target row. For each dimension in getDimension order, it writes
     * the names and then the numbers of that dimension's subentry members, each joined by commas.
     * A dimension without members yields two empty strings, keeping the line aligned with the
     * titles.
     */
    private String[] trandimMember(DynamicObject dynamicObject) {
        List<Dimension> dimensions = getDimension();
        String[] memberStr = new String[dimensions.size() * 2];
        int index = 0;
        for (Dimension dimension : dimensions) {
            List<DynamicObject> members = dynamicObject.getDynamicObjectCollection(TARGETSUBENTITY).stream().filter(k -> dimension.getNumber().equals(k.getString("dimension.number"))).map(k -> k.getDynamicObject("member")).collect(Collectors.toList());
            memberStr[index++] = members.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
            memberStr[index++] = members.stream().map(k -> k.getString("number")).collect(Collectors.joining(","));
        }
        return memberStr;
    }

    /**
     * After a successful save, the number becomes read-only, and an operation log is written when
     * the form status gives an operation name.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        if(type.equals("save")) {
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
            if(issuccess) {
                this.getView().setEnable(false, "number");
                String number = (String) this.getModel().getValue("number");
                MultiLangEnumBridge opName = getOpName();
                if (opName != null) {
                    writeLog(number, "save", getOpName(), getOpDesc(), new String[]{number});
                }
            }
        }
    }
    /**
     * Copy takes precedence over the form status. Otherwise add-new and edit map to their names,
     * and any other status gives null, which suppresses logging in both callers.
     */
    private MultiLangEnumBridge getOpName() {
        if (this.isCopy()) {
            return new MultiLangEnumBridge("复制", "WarnningSchemePlugin_17", "epm-eb-formplugin");
        } else {
            return OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus() ? new MultiLangEnumBridge("新增", "WarnningSchemePlugin_18", "epm-eb-formplugin") : (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus() ? new MultiLangEnumBridge("修改", "WarnningSchemePlugin_19", "epm-eb-formplugin") : null);
        }
    }

    /**
     * Mirrors getOpName and returns the matching success text with a number placeholder, or null
     * for other statuses.
     */
    private MultiLangEnumBridge getOpDesc() {
        if (this.isCopy()) {
            return new MultiLangEnumBridge("编号“%1$s”，复制成功。", "AbstractBasePlugin_17", "epm-eb-formplugin");
        } else {
            return OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus() ? new MultiLangEnumBridge("编号“%1$s”，新增成功。", "AbstractBasePlugin_21", "epm-eb-formplugin") : (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus() ? new MultiLangEnumBridge("编号“%1$s”，修改成功。", "AbstractBasePlugin_19", "epm-eb-formplugin") : null);
        }
    }


    /**
     * Keeps hidden data in step with cleared display fields. Emptying a target column deletes that
     * row's subentries of the column's dimension, and emptying the message text clears the
     * multilingual message. Only the first entry of the change set is examined.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (isTargetKey(key) && "".equals(e.getChangeSet()[0].getNewValue())) {
            String dimNumber = getCurrentDimNumber(key);
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection dynamicObjectCollection = getModel().getEntryRowEntity(TARGETENTITY, rowIndex).getDynamicObjectCollection(TARGETSUBENTITY);
            dynamicObjectCollection.removeIf(k -> dimNumber.equals(k.getString("dimension.number")));
        } else if (MSG.equals(key) && "".equals(e.getChangeSet()[0].getNewValue())) {
            getModel().setValue(MSGLANG, null);
        }
    }

    /**
     * Clears the changed flags of the model, business model and organization display fields, and
     * of their _id companions when present. It does the same for every property of every target
     * row, leaving these marked as unchanged for the close check.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (Arrays.asList("model", "businessmodel", SHOWWARNNINGENTITY).contains(property.getName())) {
                dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                IDataEntityProperty baseDataIdProp = (IDataEntityProperty)properties.get(property.getName() + "_id");
                if (baseDataIdProp != null) {
                    dataEntity.getDataEntityState().setBizChanged(baseDataIdProp.getOrdinal(), false);
                }
            }

        }
        for (ICollectionProperty entryProperty : dataEntity.getDynamicObjectType().getProperties().getCollectionProperties(false)) {
            if (TARGETENTITY.equals(entryProperty.getName())) {
                DynamicObjectCollection entryField = dataEntity.getDynamicObjectCollection(entryProperty.getName());
                for (IDataEntityProperty property : entryField.getDynamicObjectType().getProperties()) {
                    entryField.forEach(k -> k.getDataEntityState().setBizChanged(property.getOrdinal(), false));
                }
            }
        }


    }

    /**
     * Handles results of the pop-ups opened by this plugin. A null result means the pop-up
     * returned no data, and nothing changes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        switch (actionId) {
            // Each returned object carries id, name, scope, the exclude flag and optionally
            // viewId; the display text is built as in beforeBindData.
            case "entityback": {
                DynamicObjectCollection returnData = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                String showEntity = (String) returnData.stream().map(k -> {
                    return k.getString("name") + "_" + RangeEnum.getRangeByVal(k.getInt("scope")).getName()
                            + (k.getBoolean("exclude") ? ResManager.loadKDString("（移除）", "WarnningSchemePlugin_20", "epm-eb-formplugin", new Object[0]) : "");
                }).collect(Collectors.joining(","));
                getModel().setValue(SHOWWARNNINGENTITY, showEntity);
                // Rows are deleted and recreated, so the returned list is the full new selection
                // rather than an addition.
                getModel().deleteEntryData(WARNNINGENTITY);
                getModel().batchCreateNewEntryRow(WARNNINGENTITY, returnData.size());
                for (int i = 0; i < returnData.size(); i++) {
                    getModel().setValue("entity", ((DynamicObject) returnData.get(i)).getLong("id"), i);
                    getModel().setValue("range", ((DynamicObject) returnData.get(i)).getLong("scope"), i);
                    getModel().setValue("isexclude", ((DynamicObject) returnData.get(i)).getBoolean("exclude"), i);
                    //加载viewId
                    if (((DynamicObject) returnData.get(i)).get("viewId") != null) {
                        getModel().setValue("view", ((DynamicObject) returnData.get(i)).getLong("viewId"), i);
                    }

                }
                break;
            }
            case "msgback": {
                // The edited multilingual message is stored whole, and its current-language value
                // is shown.
                ILocaleString localeString = (ILocaleString) closedCallBackEvent.getReturnData();
                this.getModel().setValue(MSGLANG, localeString);
                this.getModel().setValue(MSG, localeString.getLocaleValue());
                break;
            }
            case "importback": {
                // The import result pairs a success flag with one map per imported row, from
                // dimension number to members. A false flag only shows a tip; the returned rows
                // are still appended after the existing ones.
                Pair<Boolean, List<Map<String, List<Member>>>> tuple = (Pair) closedCallBackEvent.getReturnData();
                if (!tuple.p1) {
                    this.getView().showTipNotification(ResManager.loadKDString("导入存在错误，请查看详细文档。", "WarnningSchemePlugin_14", "epm-eb-formplugin", new Object[0]));
                }
                List<Map<String, List<Member>>> renturnLists = (List<Map<String, List<Member>>>) tuple.p2;
                int cnt = this.getModel().getEntryRowCount(TARGETENTITY);
                Map<String, String> dimMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(DIMKEYMAP));
                for (Map<String, List<Member>> map : renturnLists) {
                    int i = this.getModel().insertEntryRow(TARGETENTITY, cnt++);
                    DynamicObject entryRowEntity = getModel().getEntryRowEntity(TARGETENTITY, i);
                    for (Map.Entry<String, List<Member>> m : map.entrySet()) {
                        if (m.getValue() == null) continue;
                        // The dimension number becomes its column key through the cached map. The
                        // column shows the member names, and one subentry is added per member,
                        // marked as leaf with scope "10" and using the account or user-defined
                        // member tree by dimension.
                        String ctrlKey = dimMap.get(m.getKey());
                        this.getModel().setValue(ctrlKey, m.getValue().stream().map(Member::getName).collect(Collectors.joining(",")), i);
                        DynamicObjectCollection targetSubEntry = entryRowEntity.getDynamicObjectCollection(TARGETSUBENTITY);
                        for (Member member : m.getValue()) {
                            DynamicObject addNewObj = targetSubEntry.addNew();
                            String treeModel = SysDimensionEnum.Account.getNumber().equals(m.getKey()) ? "epm_accountmembertree" : "epm_userdefinedmembertree";
                            addNewObj.set("dimensiontreemodel", treeModel);
                            addNewObj.set("member", BusinessDataServiceHelper.loadSingle(member.getId(), treeModel));
                            addNewObj.set("dimension", NewF7Utils.getDimension(getModelId(), m.getKey()));
                            addNewObj.set("isleaf", true);
                            addNewObj.set("scope", "10");
                        }
                    }
                }

                break;
            }
        }
        // Target-column picks return under "column#row": split[0] is the column key and split[1]
        // the row index.
        if (isTargetKey(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            String[] split = actionId.split("#");
            String currentDimNumber = getCurrentDimNumber(split[0]);
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            String showName = (String) returnData.stream().map(k -> k.getName()).collect(Collectors.joining(","));
            getModel().setValue(split[0], showName, Integer.parseInt(split[1]));
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(TARGETENTITY, Integer.parseInt(split[1]));
            DynamicObjectCollection targetSubEntry = entryRowEntity.getDynamicObjectCollection(TARGETSUBENTITY);
            DynamicObject dimObj = NewF7Utils.getDimension(getModelId(), currentDimNumber);
            // The dimension's existing subentries in that row are removed by dimension id first,
            // so reopening the picker replaces members rather than accumulating them. The leaf
            // flag and scope of each new row come from the selected row's data map.
            targetSubEntry.removeIf(k -> k.getLong("dimension.id") == dimObj.getLong("id"));
            String treeModel = SysDimensionEnum.Account.getNumber().equals(currentDimNumber) ? "epm_accountmembertree" : "epm_userdefinedmembertree";
            for (ListSelectedRow returnDatum : returnData) {
                DynamicObject addNewObj = targetSubEntry.addNew();
                addNewObj.set("dimensiontreemodel", treeModel);
                addNewObj.set("member", BusinessDataServiceHelper.loadSingle(returnDatum.getPrimaryKeyValue(), treeModel));
                addNewObj.set("dimension", dimObj);
                Map<String, Object> dataMap = returnDatum.getDataMap();
                addNewObj.set("isleaf", dataMap.get("isleaf"));
                addNewObj.set("scope", dataMap.get("scope"));
            }

        }
    }

    /**
     * Returns the string unchanged when hasL is true. Otherwise, if a GLang entry exists, every
     * language entry is overwritten with its text; only existing keys are updated, so putting
     * while iterating adds no entries.
     */
    private ILocaleString processGLang(ILocaleString localeString, boolean hasL) {
        if (hasL) return localeString;
        if (localeString != null && localeString.keySet().contains("GLang")) {
            String msg = (String) localeString.get("GLang");
            for (Map.Entry<String, String> local : localeString.entrySet()) {
                localeString.put(local.getKey(), msg);
            }
        }
        return localeString;
    }

    /**
     * Builds the variable tree for the message editor and stores it, Base64-serialized, under
     * "cache_msgsetting_tree". Under root "0" it has three branches: node "1" with a number leaf
     * and a name leaf per dimension (data such as "Account.number"), node "2" with the
     * organization number and name, and node "3" with one leaf per warning calculator type.
     */
    private void cacheMsgTree() {
        List<Dimension> dimensions = getDimension();
        List<TreeNode> dims = new ArrayList<>(dimensions.size());
        dimensions.forEach(k -> {
            dims.add(new TreeNode("1", k.getId() + "_1", ResManager.loadResFormat("%1.内码", "WarnningSchemePlugin_1", "epm-eb-formplugin", new Object[]{k.getName()}), k.getNumber() + ".number"));
            dims.add(new TreeNode("1", k.getId() + "_2", ResManager.loadResFormat("%1.名称", "WarnningSchemePlugin_2", "epm-eb-formplugin", new Object[]{k.getName()}), k.getNumber() + ".name"));
        });
        List<TreeNode> entitys = new ArrayList<>(dimensions.size());
        entitys.add(new TreeNode("2", "entityid_1", ResManager.loadKDString("组织.内码", "WarnningSchemePlugin_7", "epm-eb-formplugin", new Object[0]), "Entity.number"));
        entitys.add(new TreeNode("2", "entityid_2", ResManager.loadKDString("组织.名称", "WarnningSchemePlugin_13", "epm-eb-formplugin", new Object[0]), "Entity.name"));
        TreeNode root = new TreeNode(null, "0", ResManager.loadKDString("预算控制预警", "WarnningSchemePlugin_3", "epm-eb-formplugin", new Object[0]));
        root.addChildren(new LinkedList<TreeNode>() {{
            add(new TreeNode("0", "1", ResManager.loadKDString("预警维度", "WarnningSchemePlugin_6", "epm-eb-formplugin", new Object[0])).addChildren(dims));
            add(new TreeNode("0", "2", ResManager.loadKDString("预警组织", "WarnningSchemePlugin_4", "epm-eb-formplugin", new Object[0])).addChildren(entitys));
            add(new TreeNode("0", "3", ResManager.loadKDString("预算控制值", "WarnningSchemePlugin_5", "epm-eb-formplugin", new Object[0])).addChildren(CalculatorTypeEnum.getWaringTypes().stream().map(k -> new TreeNode("3", String.valueOf(k.getIndex()), k.getName(), k.getNumber())).collect(Collectors.toList())));
        }});
        this.getPageCache().put("cache_msgsetting_tree", SerializationUtils.serializeToBase64(root));
    }

    /**
     * Builds the filters that choose which dimensions become warning columns. Without business
     * models, the model's non-system dimensions plus Account are used. With business models, the
     * model's control-dimension settings supply the dimension ids, narrowed to the business model
     * for that model kind. If none are found only Account is used; otherwise those ids are limited
     * to non-system dimensions plus Account.
     */
    private QFilter[] dimensionQf(Long modelId, Long businessModelId) {
        Set<Long> dimensionIdSet = new HashSet<>(16);

        boolean hasBusinessModel = CommonUtils.hasBusinessModel(modelId);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        if (hasBusinessModel) {
            if (CommonUtils.isBgmdModel(modelId)) {
                builder.add(new QFilter("businessmodel.id", "=", businessModelId));
            }
            String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
            DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", fields, builder.toArrays());
            for (DynamicObject ctrlDim : ctrlDims) {
                if (IDUtils.isNotEmptyLong(ctrlDim.getLong("entryentity.dimensionid"))) {
                    dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));
                }
            }

            // Clearing drops the filters used for the settings query, so they do not carry into
            // the dimension filter.
            builder.clear();
            if (dimensionIdSet.isEmpty()) {
                builder.add(new QFilter("model", "=", modelId))
                        .add(new QFilter("number", "=", SysDimensionEnum.Account.getNumber()));
            } else {
                builder.add(new QFilter("id", "in", dimensionIdSet))
                        .add(new QFilter("issysdimension", "=", Boolean.FALSE)
                                .or("number", "=", SysDimensionEnum.Account.getNumber()));
            }
        } else {
            // In this branch the model filter added above is still in the builder, so both
            // conditions apply.
            builder.add(new QFilter("issysdimension", "=", Boolean.FALSE)
                    .or("number", "=", SysDimensionEnum.Account.getNumber()));

        }
        return builder.toArray();
    }


    /**
     * Runs the checks in order and stops at the first failure: the SaveCheck validation, then
     * duplicate member combinations, then rows without an account. The first failing message is
     * shown as an error and, when an operation name applies, logged as a failed save. True means
     * every check passed.
     */
    private Boolean checkBeforeSave() {
        String checkMessage;
        if (!StringUtils.isNotEmpty(checkMessage = saveValidate())) {
            if (null != (checkMessage = checkRepeate())) {
            } else if (null == (checkMessage = checkTargetAccountNull())) {
                return true;
            }
        }

        getView().showErrorNotification(ResManager.loadResFormat("保存失败，%s", "WarnningSchemePlugin_0", "epm-eb-formplugin", new Object[]{checkMessage}));
        MultiLangEnumBridge opName = getOpName();
        if (opName != null) {
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存失败，%s", "WarnningSchemePlugin_0", "epm-eb-formplugin");
            writeLog(null, "save", getOpName(), opDesc, new String[]{checkMessage}, false);
        }
        return false;
    }


    /**
     * Compares every pair of target rows, dimension by dimension. A dimension empty in both rows
     * is skipped; otherwise the rows must share at least one member, and the first dimension
     * without one ends the comparison as distinct. Example: row 1 Account {A,B}, Dept {D1} and row
     * 2 Account {B}, Dept {D1,D2} share B and D1, so rows 1 and 2 are reported, 1-based. With Dept
     * set only on row 1, they would not be reported.
     */
    private String checkRepeate() {
        DynamicObject entity = this.getModel().getDataEntity(true);
        DynamicObjectCollection targetEntitys = entity.getDynamicObjectCollection(TARGETENTITY);
        List<Dimension> dimensionList = getDimension();
        for (int i = 0; i < targetEntitys.size(); i++) {
            for (int j = i + 1; j < targetEntitys.size(); j++) {

                Boolean isRepeate = false;
                DynamicObjectCollection c1 = targetEntitys.get(i).getDynamicObjectCollection(TARGETSUBENTITY);
                DynamicObjectCollection c2 = targetEntitys.get(j).getDynamicObjectCollection(TARGETSUBENTITY);
                for (Dimension dimension : dimensionList) {
                    List<Long> i1 = c1.stream().filter(k -> dimension.getNumber().equals(k.getString("dimension.number"))).map(k -> k.getLong("member.id")).collect(Collectors.toList());
                    List<Long> i2 = c2.stream().filter(k -> dimension.getNumber().equals(k.getString("dimension.number"))).map(k -> k.getLong("member.id")).collect(Collectors.toList());
                    if (i1.isEmpty() && i2.isEmpty()) {
                        continue;
                    }
                    // retainAll leaves in the first list only the members both rows hold.
                    i1.retainAll(i2);
                    if (!i1.isEmpty()) {
                        isRepeate = true;
                    } else {
                        // a dimension without common members means the two rows differ
                        isRepeate = false;
                        break;
                    }
                }
                if (isRepeate) {
                    return ResManager.loadResFormat("预警指标分录第%1行与第%2行存在相同维度成员组合，请检查。", "WarnningSchemePlugin_15", "epm-eb-formplugin", new Object[]{i + 1, j + 1});
                }
            }
        }
        return null;
    }

    /**
     * Reports an error when any target row has no subentry of the Account dimension; an empty
     * target entry passes.
     */
    private String checkTargetAccountNull() {
        if (getModel().getEntryEntity(TARGETENTITY).stream().anyMatch(
                k -> {
                    return k.getDynamicObjectCollection(TARGETSUBENTITY).stream().noneMatch(p -> SysDimensionEnum.Account.getNumber().equals(p.getString("dimension.number")));
                })) {
            return ResManager.loadKDString("预警指标-预警科目字段不允许为空。", "WarnningSchemePlugin_16", "epm-eb-formplugin", new Object[0]);
        }
        return null;
    }

    /**
     * True for any key starting with "target_". This covers target_account, target_defined1 to 7,
     * and the callback ids built from them.
     */
    private Boolean isTargetKey(String key) {
        return key.startsWith("target_");
    }

    /**
     * A copy reports 0 instead of a record id; otherwise the shown form's pk id is converted to
     * Long.
     */
    public Long getPkId() {
        if (this.isCopy()) {
            return 0L;
        } else {
            Object pkId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
            return IDUtils.toLong(pkId);
        }
    }

    /**
     * Any value of the "iscopy" custom parameter marks the form as a copy.
     */
    private Boolean isCopy() {
        return this.getView().getFormShowParameter().getCustomParam("iscopy") != null;
    }

    /**
     * Both ids are read through getPageF7Id with the "model" and "businessmodel" field keys that
     * beforeBindData sets.
     */
    @Override
    public Long getModelId() {
        return this.getPageF7Id("model");
    }

    private Long getBusinessModelId() {
        return this.getPageF7Id("businessmodel");
    }

    /**
     * In edit status, only the empty-value check runs; every other status uses the SaveCheck
     * default list.
     */
    @Override
    public List<String> getAllCheckTypes() {
        if (getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
            return Collections.singletonList(SaveCheckTypeEnum.EMPTY_CHECK.getCheckKey());
        } else {
            return SaveCheck.super.getAllCheckTypes();
        }
    }
}
