/*
 * Drives a card-list page of analysis schemes of two kinds, execute schemes and multi-dimensional
 * schemes, grouped under a tree whose node ids hold the scheme type and, optionally, a business
 * model and a dataset, joined by underscores. Clicking a node rebuilds the card entry from queries
 * on the two scheme entities. The current node id, the serialized tree and the search hits are
 * kept in the page cache, so later refresh, search and navigation can replay that click. Toolbar
 * items and card buttons add, copy, delete, enable, disable, share and open schemes, save through
 * the service helpers and then reload the list. Preset and shared schemes pass model-admin and
 * share-permission checks before any change.
 */
package kd.epm.eb.formplugin.executeanalyse;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dataSet.BusinessModel;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.executeanalyse.entity.BizModel;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

public class ExecuteAnalyseSchemeListPlugin extends AbstractFormPlugin implements TreeNodeClickListener, AnalyseCommonMethod {

    /**
     * Card fields made read-only on every row. Multi-dimensional rows use this list as is, while
     * execute rows may add more keys through getExecuteUnableKeys.
     */
    private final List<String> unableKeys = Arrays.asList("analysetype", "rowdim", "accountrange", "coldim", "desc");

    /**
     * Fields left out when a scheme is duplicated, so the copy gets its own number, name and audit
     * values. Both spellings of the audit fields are listed because execute schemes use
     * creater/createdate while multi-dimensional schemes use creator/createtime, and getCopyScheme
     * then sets whichever pair applies to the entity being copied.
     */
    private final Set<String> ignoreKeys = Sets.newHashSet("number", "name",
            "creater", "creater_id", "createdate", "modifier", "modifier_id", "modifydate",
            "creator", "creator_id", "createtime", "modifytime");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Toolbar items are handled in itemClick, card buttons and the search arrows in click, row
        // hyperlinks in hyperLinkClick, and the search box's enter key in search.
        this.addItemClickListeners("itemap");

        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);

        Search search = this.getControl("searchap");
        search.addEnterListener(this::search);

        this.addClickListeners("searchbefore", "searchnext", "edit", "enjoy", "unable", "enable", "view");

        CardEntry cardEntry = this.getView().getControl("entryentity");
        cardEntry.addHyperClickListener(this);

        // Only the model field gets the F7 filter; beforeF7Select ignores any other property.
        this.addF7SelectListener(this::beforeF7Select, "model");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Restores the model this user last worked with. Without a nonzero id no tree is built,
        // and every later getModelId call returns 0 until a model is chosen.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (modelId == null || modelId == 0) {

            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExecuteAnalyseSchemeListPlugin_29", "epm-eb-formplugin"));
            return;
        }
        this.getModel().setValue("model", modelId);

        // Builds the tree and, through the replayed node click, fills the card entry for the first
        // time.
        initTree();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // "btn_addnew" passes id 0, which openSchemeEditPage treats as creating a new scheme under
        // the current tree node. "btn_refresh" rebuilds the whole tree rather than only the card
        // entry.
        switch (itemKey) {
            case "btn_addnew":
                openSchemeEditPage(0L);
                break;
            case "btn_copy":
                copyScheme();
                break;
            case "btn_del":
                delete();
                break;
            case "btn_enjoyrecord":
                openEnjoyRecordList();
                break;
            case "btn_enable":
                enableSchemes(true);
                break;
            case "btn_unable":
                enableSchemes(false);
                break;
            case "btn_refresh":
                initTree();
                break;
        }

    }

    /**
     * 删除记录
     */
    private void delete() {
        // Selection is read from the card entry's state, not from the data model.
        int[] selectRows = this.getSelectedRows();
        if (selectRows.length == 0) {

            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据。", "ExecuteAnalyseSchemeListPlugin_0", "epm-eb-formplugin"));
            return;
        }

        List<Long> allPkIds = getAllPkIds(selectRows);
        // checkBeforeDelete shows its own tip when it blocks, so returning here is enough.
        if (checkBeforeDelete(allPkIds, selectRows))
            return;

        // Nothing is removed yet. deleteScheme runs only when confirmCallBack receives the
        // "deleteSchemes" callback with a result other than Cancel.
        this.getView().showConfirm(
                ResManager.loadKDString("确认删除所选数据？", "ExecuteAnalyseSchemeListPlugin_1", "epm-eb-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteSchemes", this));
    }

    /**
     * 打开分析方案编辑页面
     *
     * @param schemeId 方案pkid
     */
    private void openSchemeEditPage(Long schemeId) {
        FormShowParameter formShowParameter = new FormShowParameter();

        // A nonzero id edits the focused row, whose preset, type and share flags gate access. Zero
        // creates a new scheme whose type and models are read from the cached current node id.
        AnalyseType analyseType = null;
        if (schemeId != 0) {
            formShowParameter.setCustomParam("id", schemeId);

            int focusRow = this.getFocusRow();
            String isPreset = this.getModel().getValue("ispreset", focusRow).toString();
            boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(this.getModelId());
            // Non-admins cannot open preset rows; model admins skip this block.
            if (Convert.toBool(isPreset, false) && !modelAdmin) {
                this.getView().showTipNotification(ResManager.loadKDString("预置方案不可编辑。", "ExecuteAnalyseSchemeListPlugin_2", "epm-eb-formplugin"));
                return;
            }

            String type = this.getModel().getValue("analysetype", focusRow).toString();
            analyseType = AnalyseType.getEnumByValue(type);
            // Scheme type "2" is the value getUnVisibleKeys treats as shared. Non-admins then need
            // share permission on the report form that matches the scheme type.
            boolean isShare = "2".equals(this.getModel().getValue("schemetype", focusRow));
            if (isShare && !modelAdmin) {
                String fromId = analyseType == AnalyseType.EXECUTE ? "eb_execanalysereport" : "eb_diffanalysis";
                if (!checkSharePerm(fromId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有共享权限，不可编辑共享方案。", "ExecuteAnalyseSchemeListPlugin_46", "epm-eb-formplugin"));
                    return;
                }
            }

            // The row's dataset is passed as busModel so replaceParamKey can rename it when the
            // multi-dimensional form is used.
            formShowParameter.setCustomParam("busModel", this.getModel().getValue("dataset"));
        } else {
            String curNode = this.getPageCache().get("curNode");
            // For example, a node id "t_12_34" gives type "t", bizModel "12" and busModel "34". A
            // type-only node passes neither model parameter.
            String[] split = curNode.split("_");

            analyseType = AnalyseType.getEnumByValue(split[0]);
            int length = split.length;
            if (length >= 2) {
                formShowParameter.setCustomParam("bizModel", split[1]);

                if (length == 3)
                    formShowParameter.setCustomParam("busModel", split[2]);
            }
        }
        if (analyseType == null) {
            throw new KDBizException(ResManager.loadKDString("未知方案类型", "ExecuteAnalyseSchemeListPlugin_3", "epm-eb-formplugin"));
        }
        // The root node maps to ALL, which is no concrete scheme type, so a new scheme cannot be
        // created under it.
        if (AnalyseType.ALL == analyseType && schemeId == 0) {
            // 不允许在根节点新增方案
            throw new KDBizException(ResManager.loadKDString("不允许在根节点新增方案。", "ExecuteAnalyseSchemeListPlugin_4", "epm-eb-formplugin"));

        }
        formShowParameter.setCustomParam("model", this.getModelId());
        if (AnalyseType.EXECUTE == analyseType) {
            formShowParameter.setFormId("eb_execanalysescheme");
        } else {
            formShowParameter.setFormId("eb_diffanalysis_scheme");
            // The multi-dimensional form expects other parameter keys. The rename happens here, so
            // parameters added afterwards, such as newEbForm and those from addSpecialParam, keep
            // their names.
            replaceParamKey(formShowParameter.getCustomParams());

            formShowParameter.setCaption(ResManager.loadKDString("多维分析方案", "ExecuteAnalyseSchemeListPlugin_5", "epm-eb-formplugin"));
        }

        if (NewEbAppUtil.isNewEbApp(this.getView())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        addSpecialParam(formShowParameter);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // Closing the edit page returns through closedCallBack with "openSchemePage", which
        // reloads the tree or switches the model.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openSchemePage"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Renames keys for the multi-dimensional forms, for example {model=7, busModel=9, id=5}
     * becomes {KEY_MODEL_ID="7", eb_dataset="9", eb_diffanalyzescheme="5"}. busModel and dataset
     * both map to eb_dataset, and id and schemeId both map to eb_diffanalyzescheme, so if both
     * keys of a pair are present the later rename wins.
     */
    private void replaceParamKey(Map<String, Object> customParams) {
        replaceParamKey(customParams, "model", "KEY_MODEL_ID");
        replaceParamKey(customParams, "busModel", "eb_dataset");
        replaceParamKey(customParams, "dataset", "eb_dataset");

        replaceParamKey(customParams, "id", "eb_diffanalyzescheme");
        replaceParamKey(customParams, "schemeId", "eb_diffanalyzescheme");
    }

    private void replaceParamKey(Map<String, Object> customParams, String preKey, String nextKey) {
        // The old key is always removed. A null or missing value is not put back, so absent keys
        // stay absent, and present values are stored as strings.
        Object value = customParams.remove(preKey);
        if (value != null)
            customParams.put(nextKey, String.valueOf(value));
    }

    /**
     * 复制分析方案（同步复制）
     */
    private void copyScheme() {
        int[] selectedRows = this.getSelectedRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的数据。", "ExecuteAnalyseSchemeListPlugin_6", "epm-eb-formplugin"));
            return;
        }

        // For every selected row this collects the execute copies, the multi-dimensional copies
        // keyed by source id, the copied column settings, and source-to-copy numbers for the log.
        // All of it is gathered before any save, so a length check that throws on any row leaves
        // nothing saved.
        List<DynamicObject> copySchemes_exec = new ArrayList<>(16);
        Map<Long, DynamicObject> copySchemes_diff = new HashMap<>(16);
        List<SchemeColSetting> colSettings = new ArrayList<>(16);
        Map<String, String> copySchemeMap = new HashMap<>(16);
        for (int selectedRow : selectedRows) {

            getCopyScheme(selectedRow, colSettings, copySchemes_exec, copySchemes_diff, copySchemeMap);
        }

        // Scheme headers are saved first, then the column settings converted to entities, then the
        // entities that convertDiffToDyn builds from the multi-dimensional map.
        SaveServiceHelper.save(copySchemes_exec.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(copySchemes_diff.values().toArray(new DynamicObject[0]));
        List<DynamicObject> dynamicObjects = ExecuteAnalyseUtil.getInstance().convertSchemeSettingToDyn(colSettings);
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));

        dynamicObjects = ExecuteAnalyseUtil.getInstance().convertDiffToDyn(copySchemes_diff);
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));

        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));

        // Replays the current node click so the new copies appear in the card entry.
        refreshBillList();

        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ExecuteAnalyseSchemeListPlugin_37", "epm-eb-formplugin"));

        // Writes one log entry per copied scheme, naming the source number and the new number.
        for (Map.Entry<String, String> entry : copySchemeMap.entrySet()) {
            writeLog(entry.getValue(), "copy", new MultiLangEnumBridge("复制", "ExecuteAnalyseSchemeListPlugin_38", "epm-eb-formplugin"), new MultiLangEnumBridge("复制方案：%1$s成功，新方案：%2$s。", "ExecuteAnalyseSchemeListPlugin_42", "epm-eb-formplugin"), new String[]{entry.getKey(), entry.getValue()});
        }

    }

    /**
     * 获取复制的方案信息
     *
     * @param selectedRow        选中行
     * @param colSettings        复制的调整维度列设置
     * @param copySchemes_exec   复制的方案 - 全维度方案
     * @param copySchemes_diff   复制的方案 - 多维分析方案
     * @param copySchemeMap      原方案编码 - 新方案编码
     */
    private void getCopyScheme(int selectedRow, List<SchemeColSetting> colSettings, List<DynamicObject> copySchemes_exec, Map<Long, DynamicObject> copySchemes_diff, Map<String, String> copySchemeMap) {

        // The row's analyse type picks the entity that is loaded and cloned. A row of unknown type
        // throws in getSelectEntityKey.
        Long pkId = ConvertUtils.toLong(this.getModel().getValue("pkid", selectedRow));

        String entityKey = getSelectEntityKey(selectedRow);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pkId, entityKey);
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("获取方案信息失败。", "ExecuteAnalyseSchemeListPlugin_7", "epm-eb-formplugin"));
        }
        Long userId = this.getUserId();
        Date now = TimeServiceHelper.now();

        DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject(entityKey);

        DynamicObjectUtils.copy(scheme, scheme_copy, ignoreKeys);

        // A fresh global id replaces whatever id the copy carried over from the source.
        long schemeId = DB.genGlobalLongId();

        String number = scheme.getString("number");
        // The same suffix from getCopyIndex is appended to both number and name. For number "S01"
        // and suffix x, the copy's number is "S01" followed by x; it must stay within 75
        // characters and the name within 250, or the whole batch aborts.
        String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number, entityKey, getModelId());
        String number_copy = number + indexStr;
        checkNumberLength(number_copy);
        String name_copy = scheme.getString("name") + indexStr;
        checkNameLength(name_copy);

        scheme_copy.set("number", number_copy);
        // The map is keyed by source number, so copying the same scheme twice in one batch keeps
        // only the last pair for logging.
        copySchemeMap.put(number, number_copy);

        scheme_copy.set("name", name_copy);

        scheme_copy.set("id", schemeId);

        // 若原来方案是共享方案 则复制后 需要转换为私有方案
        scheme_copy.set("type", "1");

        if ("eb_execschemeentity".equals(entityKey)) {
            // 复制的预置方案不再属于预置方案
            scheme_copy.set("ispreset", false);

            // One new global id is generated per column. idMap links each old column id to its new
            // id, as decimal strings, so formulas can be rewritten.
            List<SchemeColSetting> schemeColSettings = ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById(pkId, false);
            long[] pkIds = DB.genGlobalLongIds(schemeColSettings.size());
            int index = 0;
            Map<String, String> idMap = new HashMap<>(16);
            for (int i = 0; i < schemeColSettings.size(); i++) {
                // idMap is complete before the rewrite loop starts, so a formula can refer to
                // columns that appear later in the list.
                idMap.put(String.valueOf(schemeColSettings.get(i).getId()), String.valueOf(pkIds[i]));
            }
            for (SchemeColSetting schemeSetting : schemeColSettings) {

                schemeSetting.setSchemeId(schemeId);

                // index advances in step with i of the loop above, so each column receives the
                // same new id that idMap recorded for it.
                long replace_id = pkIds[index++];
                schemeSetting.setNew(true);

                SchemeColType colType = schemeSetting.getColType();
                if (SchemeColType.FORMULA == colType) {
                    String settingNumber = schemeSetting.getNumber();
                    // A formula column's number embeds its own id. With 101→901, a number
                    // containing "101" becomes one containing "901".
                    schemeSetting.setNumber(settingNumber.replace(String.valueOf(schemeSetting.getId()), String.valueOf(replace_id)));
                    // The formula's "expr" refers to other columns by id; each old id is replaced
                    // with that column's new id.
                    String formula = schemeSetting.getFormula();
                    if (StringUtils.isNotEmpty(formula)) {
                        Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
                        String expr = formulaMap.get("expr");
                        if (expr != null) {
                            for (Map.Entry<String, String> entry : idMap.entrySet()) {
                                // Each old id in expr is replaced with its new id. With 101→901
                                // and 102→902, "101+102" becomes "901+902".
                                expr = expr.replace(entry.getKey(), entry.getValue());
                            }
                            formulaMap.put("expr", expr);
                            schemeSetting.setFormula(SerializationUtils.toJsonString(formulaMap));
                        }
                    }
                }
                // The id is set only after the rewrite, because the number replacement above still
                // reads the old id through getId.
                schemeSetting.setId(replace_id);
                colSettings.add(schemeSetting);
            }

            // The audit fields were excluded through ignoreKeys, so the copy is stamped with the
            // current user and time.
            scheme_copy.set("creater", userId);
            scheme_copy.set("createdate", now);
            scheme_copy.set("modifier", userId);
            scheme_copy.set("modifydate", now);

            copySchemes_exec.add(scheme_copy);
        } else {
            scheme_copy.set("creator", userId);
            scheme_copy.set("createtime", now);
            scheme_copy.set("modifier", userId);
            scheme_copy.set("modifytime", now);

            // Keyed by the source pkId, the form in which convertDiffToDyn receives the
            // multi-dimensional copies.
            copySchemes_diff.put(pkId, scheme_copy);
        }
    }

    /**
     * 检查复制后的方案 编码长度
     */
    private void checkNumberLength(String propertyString) {
        // Limit of 75 characters, checked on the number plus the copy suffix.
        if (propertyString.length() > 75) {
            throw new KDBizException(ResManager.loadKDString("复制方案后，编码长度不得超过75个字符。", "ExecuteAnalyseSchemeListPlugin_8", "epm-eb-formplugin"));
        }
    }

    /**
     * 检查复制后的方案 名称长度
     */
    private void checkNameLength(String propertyString) {
        // Limit of 250 characters, checked on the name plus the copy suffix.
        if (propertyString.length() > 250) {
            throw new KDBizException(ResManager.loadKDString("复制方案后，名称长度不得超过250个字符。", "ExecuteAnalyseSchemeListPlugin_9", "epm-eb-formplugin"));
        }
    }

    /**
     * 获取所选节点方案对应的实体
     *
     * @return eb_execschemeentity/eb_diffanalyzescheme
     */
    private String getSelectEntityKey(int selectedRow) {
        String entityKey = null;
        // ALL, an unknown type, and the null returned for an ambiguous selection all throw.
        // Callers therefore only ever receive one of the two entity keys.
        AnalyseType type = getCurSchemeAnalyseType(selectedRow);
        if (AnalyseType.EXECUTE == type)
            entityKey = "eb_execschemeentity";
        else if (AnalyseType.MULTI_DIM == type) {
            entityKey = "eb_diffanalyzescheme";
        } else {
            throw new KDBizException(ResManager.loadKDString("未知的方案类型", "ExecuteAnalyseSchemeListPlugin_10", "epm-eb-formplugin"));
        }
        return entityKey;
    }

    /**
     * 获取当前选中的方案类型
     *
     * @param selectedRow 传入 -1 时取当前唯一选中行
     */
    private AnalyseType getCurSchemeAnalyseType(int selectedRow) {
        // Passing -1 asks for the only selected row. With zero or several rows a tip is shown and
        // null is returned.
        if (selectedRow == -1) {
            int[] selectedRows = this.getSelectedRows();
            if (selectedRows.length != 1) {

                this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "ExecuteAnalyseSchemeListPlugin_11", "epm-eb-formplugin"));
                return null;
            }
            selectedRow = selectedRows[0];
        }
        String analyseType = this.getModel().getValue("analysetype", selectedRow).toString();
        AnalyseType type = AnalyseType.getEnumByValue(analyseType);
        return type;
    }

    private void refreshBillList() {
        // Replays a click on the cached current node so the card entry is rebuilt from fresh
        // queries. It does nothing until a node has been chosen.
        String curNodeId = this.getPageCache().get("curNode");

        TreeNode root = getRoot();
        if (root == null || StringUtils.isEmpty(curNodeId)) {
            return;
        }
        TreeNode focusNode = root.getTreeNode(curNodeId, 5);

        TreeNodeEvent evt = new TreeNodeEvent(this, focusNode.getParentid(), focusNode.getId());
        treeNodeClick(evt);
    }

    private int[] getSelectedRows() {
        CardEntry cardEntry = this.getView().getControl("entryentity");
        return cardEntry.getEntryState().getSelectedRows();
    }

    /**
     * 删除方案记录
     */
    private void deleteScheme() {
        // The selection is read again at confirm time, not taken from the moment the delete button
        // was pressed.
        int[] selectRows = this.getSelectedRows();
        List<Long> allPkIds = getAllPkIds(selectRows);
        // The same id filter is used against both entities. Ids of one kind match no rows of the
        // other, so a mixed selection is handled.
        QFilter qFilter = new QFilter("id", "in", allPkIds);

        Set<String> deleteSchemes = new HashSet<>(16);
        // 删除全维度分析方案
        getSchemes("eb_execschemeentity", qFilter, deleteSchemes);
        // deleteSize counts only execute schemes, so filter schemes are removed only when at least
        // one execute scheme was deleted.
        int deleteSize = DeleteServiceHelper.delete("eb_execschemeentity", new QFilter[]{qFilter});

        // 删除关联的调整维度列
        deleteSchemeCols(allPkIds);

        getSchemes("eb_diffanalyzescheme", qFilter, deleteSchemes);
        // 删除多维分析方案
        DeleteServiceHelper.delete("eb_diffanalyzescheme", new QFilter[]{qFilter});
        refreshBillList();

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "ExecuteAnalyseSchemeListPlugin_12", "epm-eb-formplugin"));

        // 删除筛选方案
        if (deleteSize != 0) {
            deleteFilterSchemes(allPkIds);
        }
        writeLog(null, "delete", new MultiLangEnumBridge("删除", "ExecuteAnalyseSchemeListPlugin_39", "epm-eb-formplugin"), new MultiLangEnumBridge("方案：%1$s已删除。", "ExecuteAnalyseSchemeListPlugin_43", "epm-eb-formplugin"), new String[]{String.join("、", deleteSchemes)});
    }

    /**
     * 获取符合条件的方案编码
     */
    private void getSchemes(String entityKey, QFilter qFilter, Set<String> schemes) {
        // Adds into a set, so a number found in both entities is listed once.
        DynamicObjectCollection query = QueryServiceHelper.query(entityKey, "number", new QFilter[]{qFilter});
        query.forEach(e -> schemes.add(e.getString("number")));
    }

    /**
     * 删除对应的筛选方案
     */
    private void deleteFilterSchemes(List<Long> allPkIds) {

        // Filter schemes are stored against the execute analysis report form. filterSchemeByPkIds
        // picks those tied to the deleted ids, and every deletion is attempted before the
        // collected errors are thrown as one exception.
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId("eb_execanalysereport");

        List<FilterScheme> filterSchemes = filterModel.getSchemeList();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        List<FilterScheme> curFilterSchemes = instance.filterSchemeByPkIds(filterSchemes, allPkIds);

        StringBuilder errMessage = new StringBuilder();
        curFilterSchemes.forEach(e -> filterModel.deleteScheme(e.getId(), errMessage));

        if (errMessage.length() != 0)
            throw new KDBizException(errMessage.toString());
    }

    /**
     * 获取主键id集合
     */
    private List<Long> getAllPkIds(int[] selectRows) {
        List<Long> allPkIds = new ArrayList<>(16);
        for (int selectedRow : selectRows) {
            // pkid is held as a string on the card, so each value is converted to Long.
            Object pkId = this.getModel().getValue("pkid", selectedRow);
            allPkIds.add(ConvertUtils.toLong(pkId));
        }
        return allPkIds;
    }

    /**
     * 删除前条件检查
     *
     * @param pkIds      删除对象主键
     * @param selectRows 当前选择行索引
     * @return 是否拦截
     */
    private boolean checkBeforeDelete(List<Long> pkIds, int[] selectRows) {

        // 是否是体系管理员
        boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(this.getModelId());

        // 预置方案不可删除
        for (int selectRow : selectRows) {
            String analyseType = this.getModel().getValue("analysetype", selectRow).toString();
            String isPreset = this.getModel().getValue("ispreset", selectRow).toString();
            // For preset rows, a multi-dimensional preset can never be deleted and an execute
            // preset only by a model admin. The first blocking row stops the check with a tip.
            if (Convert.toBool(isPreset, false)) {
                AnalyseType analyseTypeEnum = AnalyseType.getEnumByValue(analyseType);
                if (AnalyseType.MULTI_DIM == analyseTypeEnum || !modelAdmin) {
                    // 多维分析方案或非体系管理员 预置方案不允许删除
                    this.getView().showTipNotification(ResManager.loadKDString("预置方案不可删除。", "ExecuteAnalyseSchemeListPlugin_13", "epm-eb-formplugin"));
                    return true;
                }
            }
        }

        // 存在有效分享记录的方案不允许删除
        List<String> schemeIds = pkIds.stream().map(Object::toString).collect(Collectors.toList());
        // If any selected id has an active share record, the whole delete is refused.
        if (ReportShareHelper.checkEnjoyed(schemeIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("方案存在有效的分享记录，请先取消分享。", "ExecuteAnalyseSchemeListPlugin_14", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 删除关联的调整维度列
     *
     * @param pkIds 方案 主键ids
     */
    private void deleteSchemeCols(List<Long> pkIds) {
        // 去除 0 值主键
        pkIds.remove(0L);
        // List.remove(Object) above drops the first entry equal to 0, and the caller's list
        // changes with it. Once nothing is left, no delete is issued.
        if (pkIds.size() == 0) {
            return;
        }

        // Column settings point at their execute scheme through exescheme. Multi-dimensional ids
        // match none of them.
        QFilter qFilter = new QFilter("exescheme", "in", pkIds);
        DeleteServiceHelper.delete("eb_execcolentity", new QFilter[]{qFilter});
    }

    /**
     * 打开分享记录列表
     */
    private void openEnjoyRecordList() {

        // The share list opens in a new main tab for the current model, flagged newEbForm when
        // either the app or the model counts as new.
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("model", this.getModelId());

        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParams(customParams);

        String formId = "bgm_report_share_list";

        if (NewEbAppUtil.isNewEbApp(this.getView()) || NewEbAppUtil.isNewEbModel(getModelId())) {
            parameter.setCustomParam("newEbForm", "true");
        }

        addSpecialParam(parameter);

        parameter.setFormId(formId);

        parameter.setCaption(ResManager.loadKDString("分析报表分享列表", "ExecuteAnalyseSchemeListPlugin_15", "epm-eb-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        this.getView().showForm(parameter);
    }

    /**
     * 启用/禁用方案
     *
     * @param enable true：启用 false：禁用
     */
    private void enableSchemes(boolean enable) {
        int[] selectedRows = this.getSelectedRows();
        if (selectedRows.length == 0) {

            this.getView().showTipNotification(ResManager.loadKDString("请选择需要启用/禁用的数据。", "ExecuteAnalyseSchemeListPlugin_16", "epm-eb-formplugin"));
            return;
        }

        // 是否是体系管理员
        boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(this.getModelId());

        List<Long> pkIds = new ArrayList<>(16);
        for (int selectedRow : selectedRows) {
            String isPreset = this.getModel().getValue("ispreset", selectedRow).toString();
            // A single preset row blocks the whole batch for non-admins, before anything is saved.
            if (Convert.toBool(isPreset, false) && !modelAdmin) {
                // 非体系管理员 预置方案不允许启用/禁用
                this.getView().showTipNotification(ResManager.loadKDString("不允许启用/禁用预置方案。", "ExecuteAnalyseSchemeListPlugin_17", "epm-eb-formplugin"));
                return;
            }

            Object pkId = this.getModel().getValue("pkid", selectedRow);
            pkIds.add(ConvertUtils.toLong(pkId));
        }
        // The same ids are run against both entities, as in delete. Each load returns only the
        // rows of its own kind.
        updateSchemeStatus(pkIds, "eb_execschemeentity", enable);
        updateSchemeStatus(pkIds, "eb_diffanalyzescheme", enable);

        refreshBillList();

        // 记录日志
        Set<String> enableSchemes = new HashSet<>(16);
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Numbers are read after the save only for the log; status is not part of this query.
        getSchemes("eb_execschemeentity", qFilter, enableSchemes);
        getSchemes("eb_diffanalyzescheme", qFilter, enableSchemes);
        enableLog(enableSchemes, enable);
    }

    private void updateSchemeStatus(List<Long> pkIds, String entityKey, boolean enable) {
        // Loads by id using the entity type taken from a fresh empty object, then sets status on
        // each loaded row and saves them all.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(pkIds.toArray(), BusinessDataServiceHelper.newDynamicObject(entityKey).getDynamicObjectType());
        if (schemes == null)
            return;

        for (DynamicObject scheme : schemes) {
            scheme.set("status", enable);
        }

        SaveServiceHelper.save(schemes);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        if (nodeId == null)
            return;

        // The part count picks the handler: "t" loads by type or root, "t_12" by business model
        // 12, "t_12_34" by dataset 34. An unknown type prefix returns early and leaves curNode
        // unchanged.
        String[] split = nodeId.toString().split("_");
        AnalyseType analyseType = AnalyseType.getEnumByValue(split[0]);
        if (analyseType == null)
            return;

        int length = split.length;
        switch (length) {
            case 1:
                rootOrTypeNodeClick(analyseType);
                break;
            case 2:
                bizModelNodeClick(analyseType, split[1]);
                break;
            case 3:
                busModelNodeClick(analyseType, split[2]);
                break;
        }

        // Stored after loading, so refreshBillList, openSchemeEditPage and searchMove read the
        // node that is now shown.
        this.getPageCache().put("curNode", nodeId.toString());
    }

    /**
     * 根（全部节点）节点 或方案类型节点 下的方案
     *
     * @param analyseType 方案类型
     */
    private void rootOrTypeNodeClick(AnalyseType analyseType) {

        // Collects the dataset ids of every business model returned for the current model.
        List<Long> busModelIds = new ArrayList<>(16);

        List<BizModel> bizModels = getBizModels(null, getModelId());
        bizModels.forEach(e -> busModelIds.addAll(e.getBusModels().stream().map(BusinessModel::getId).collect(Collectors.toList())));

        // ALL shows both kinds, MULTI_DIM only multi-dimensional schemes, and any other type,
        // reached from the execute type node, only execute schemes.
        if (AnalyseType.ALL == analyseType) {
            loadAllSchemes(busModelIds);
        } else if (AnalyseType.MULTI_DIM == analyseType) {
            loadMultiDimSchemes(busModelIds);
        } else {
            // 全维度方案节点 重新加载方案分录
            loadExecuteSchemes(busModelIds, true);
        }
    }

    private void loadAllSchemes(List<Long> busModelIds) {
        // Order matters: loadMultiDimSchemes clears the entry and the execute rows are then
        // appended with deleteSchemes false. Swapping the calls would wipe the execute rows.
        loadMultiDimSchemes(busModelIds);
        // 全维度方案节点 再加载方案分录（上面已经清空方案分录）
        loadExecuteSchemes(busModelIds, false);
    }

    /**
     * 根据业务模型加载多维分析方案
     */
    private void loadMultiDimSchemes(List<Long> busModelIds) {
        // Clears the entry first, so a null query result leaves it empty.
        this.getModel().deleteEntryData("entryentity");
        DynamicObjectCollection schemes = getMultiSchemes(busModelIds);
        if (schemes == null)
            return;

        // The result, ordered by modifytime, is walked from last to first while rows are created,
        // so the list runs in reverse of the query order.
        for (int i = schemes.size() - 1; i >= 0; i--) {
            DynamicObject scheme = (DynamicObject) schemes.get(i);

            int newEntryRow = this.getModel().createNewEntryRow("entryentity");

            this.getModel().setValue("pkid", scheme.getString("id"), newEntryRow);
            this.getModel().setValue("dataset", scheme.getString("dataset"), newEntryRow);
            this.getModel().setValue("analysetype", AnalyseType.MULTI_DIM.getValue(), newEntryRow);
            // Each _text field holds a labelled version of its plain field, formatted through a
            // resource string, for display on the card.
            this.getModel().setValue("analysetype_text", ResManager.loadResFormat("方案类型：%1", "ExecuteAnalyseSchemeListPlugin_30", "epm-eb-formplugin", AnalyseType.MULTI_DIM.getDesc()), newEntryRow);
            this.getModel().setValue("name", scheme.getString("name"), newEntryRow);
            this.getModel().setValue("schemetype", scheme.getString("type"), newEntryRow);
            // 获取科目范围
            List<Member> members = getAccountMembers(scheme);
            // Builds one "name_rangeName" entry per account member, joined by "、", for example two
            // members give "A_x、B_y".
            String accountRange = members.stream().map(e -> e.getName() + "_" + RangeEnum.getRangeByVal(e.getRange()).getName()).collect(Collectors.joining("、"));
            this.getModel().setValue("accountrange", accountRange, newEntryRow);
            this.getModel().setValue("accountrange_text", ResManager.loadResFormat("科目范围：%1", "ExecuteAnalyseSchemeListPlugin_31", "epm-eb-formplugin", accountRange), newEntryRow);
            // 多维分析方案列维度 为期间维度
            String chineseName = SysDimensionEnum.BudgetPeriod.getChineseName();
            this.getModel().setValue("coldim", chineseName, newEntryRow);
            this.getModel().setValue("coldim_text", ResManager.loadResFormat("列维度：%1", "ExecuteAnalyseSchemeListPlugin_32", "epm-eb-formplugin", chineseName), newEntryRow);
            // 设置说明
            String schemeDesc = scheme.getString("desc");
            this.getModel().setValue("desc", schemeDesc, newEntryRow);
            this.getModel().setValue("desc_text", ResManager.loadResFormat("说明：%1", "ExecuteAnalyseSchemeListPlugin_33", "epm-eb-formplugin", schemeDesc), newEntryRow);
            // 多维分析方案 非预置方案
            this.getModel().setValue("ispreset", "false", newEntryRow);
            CardEntry cardEntry = this.getView().getControl("entryentity");
            // Hides the controls chosen by getUnVisibleKeys and disables the fixed unableKeys for
            // this row only.
            cardEntry.setChildVisible(false, newEntryRow, getUnVisibleKeys(scheme, true));
            this.getView().setEnable(false, newEntryRow, unableKeys.toArray(new String[0]));
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 根据当前选择的 业务模型 加载对应全维度方案
     */
    private void loadExecuteSchemes(List<Long> busModelIds, boolean deleteSchemes) {
        if (deleteSchemes)
            this.getModel().deleteEntryData("entryentity");
        DynamicObjectCollection schemes = getExecSchemes(busModelIds);
        if (schemes == null)
            return;

        for (int i = schemes.size() - 1; i >= 0; i--) {
            DynamicObject scheme = (DynamicObject) schemes.get(i);
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");

            this.getModel().setValue("pkid", scheme.getString("id"), newEntryRow);
            // Execute schemes keep their dataset in the bizmodel field, so it goes into the card's
            // dataset field.
            this.getModel().setValue("dataset", scheme.getString("bizmodel"), newEntryRow);
            this.getModel().setValue("analysetype", AnalyseType.EXECUTE.getValue(), newEntryRow);
            this.getModel().setValue("analysetype_text", ResManager.loadResFormat("方案类型：%1", "ExecuteAnalyseSchemeListPlugin_30", "epm-eb-formplugin", AnalyseType.EXECUTE.getDesc()), newEntryRow);
            this.getModel().setValue("name", scheme.getString("name"), newEntryRow);
            this.getModel().setValue("schemetype", scheme.getString("type"), newEntryRow);
            // 获取维度名称
            Map<String, List<String>> dimMap = getDimMap(scheme);
            String row = String.join("、", dimMap.get("row"));
            this.getModel().setValue("rowdim", row, newEntryRow);
            this.getModel().setValue("rowdim_text", ResManager.loadResFormat("行维度：%1", "ExecuteAnalyseSchemeListPlugin_34", "epm-eb-formplugin", row), newEntryRow);
            String col = String.join("、", dimMap.get("col"));
            this.getModel().setValue("coldim", col, newEntryRow);
            this.getModel().setValue("coldim_text", ResManager.loadResFormat("列维度：%1", "ExecuteAnalyseSchemeListPlugin_32", "epm-eb-formplugin", col), newEntryRow);
            // 设置说明
            String schemeDesc = scheme.getString("desc");
            this.getModel().setValue("desc", schemeDesc, newEntryRow);
            this.getModel().setValue("desc_text",
                    ResManager.loadResFormat("说明：%1", "ExecuteAnalyseSchemeListPlugin_33", "epm-eb-formplugin", schemeDesc), newEntryRow);        // 是否预置方案
            // Stored as "true" or "false" so later checks can parse it with Convert.toBool.
            this.getModel().setValue("ispreset", String.valueOf(scheme.getBoolean("ispreset")), newEntryRow);
            CardEntry cardEntry = this.getView().getControl("entryentity");
            cardEntry.setChildVisible(false, newEntryRow, getUnVisibleKeys(scheme, false));
            this.getView().setEnable(false, newEntryRow, getExecuteUnableKeys(scheme));
        }
        this.getView().updateView("entryentity");
    }

    private Map<String, List<String>> getDimMap(DynamicObject scheme) {
        // Both the "row" and "col" keys are always present, so the joins in loadExecuteSchemes
        // never see a missing list.
        Map<String, List<String>> dimMap = new HashMap<>(16);
        // 行列维
        SchemeDimension schemeDimension = getSchemeDimension(scheme.getString("memberjson"));
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        dimMap.put("row", rowDimensions.stream().map(Dimension::getName).collect(Collectors.toList()));
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        dimMap.put("col", colDimensions.stream().map(Dimension::getName).collect(Collectors.toList()));
        return dimMap;
    }

    /**
     * 获取科目成员
     */
    private List<Member> getAccountMembers(DynamicObject scheme) {
        List<Member> members = new ArrayList<>(16);

        String schemeConfigJson = scheme.getString("configjson");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

        // TOP_ITEMS holds comma-separated account member numbers. For "A1,,A2" the empty piece is
        // skipped, and numbers not found in the model cache are skipped as well.
        if (StringUtils.isNotEmpty(schemeConfigJson)) {
            Map<String, String> configJson = (Map<String, String>) SerializationUtils.fromJsonString(schemeConfigJson, Map.class);
            String topItems = configJson.get("TOP_ITEMS");
            if (StringUtils.isNotEmpty(topItems)) {
                String[] topItem_split = topItems.split(",");
                for (String item : topItem_split) {
                    if (StringUtils.isNotEmpty(item)) {
                        kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, item);
                        if (cacheMember != null)
                            members.add(Member.loadFormCache(cacheMember));

                    }
                }
            }
        }

        // With no usable top items, the account dimension's own top member is shown with range
        // ALL.
        if (members.size() == 0) {
            // 获取科目顶层
            String accountNumber = SysDimensionEnum.Account.getNumber();
            Member member = Member.loadFormCache(modelCacheHelper.getMember(accountNumber, null, accountNumber));
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("获取成员信息失败。", "ExecuteAnalyseSchemeListPlugin_18", "epm-eb-formplugin"));
            }
            member.setRange(RangeEnum.ALL.getIndex());
            members.add(member);
        }
        return members;
    }

    /**
     * 获取全维度方案 维度集合
     */
    private SchemeDimension getSchemeDimension(String memberJson) {
        // memberjson holds a Base64-serialized SchemeDimension object. A null result is turned
        // into a business exception.
        SchemeDimension schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(memberJson);
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度信息获取失败。", "ExecuteAnalyseSchemeListPlugin_19", "epm-eb-formplugin"));
        }
        return schemeDimension;
    }

    /**
     * 获取全维度方案 不可用字段
     */
    private String[] getExecuteUnableKeys(DynamicObject scheme) {
        // Works on a new list so the shared fixed-size unableKeys stays untouched. A preset row
        // that is also disabled lists "enjoy" twice.
        List<String> unableKeyList = new ArrayList<>(16);
        unableKeyList.addAll(unableKeys);
        boolean isPreset = scheme.getBoolean("ispreset");
        if (isPreset) {
            // 预置方案 不允许分享 不允许禁用
            unableKeyList.add("enjoy");
            unableKeyList.add("unable");
        }
        // 禁用方案 不允许分享
        boolean status = scheme.getBoolean("status");
        if (!status) {
            unableKeyList.add("enjoy");
        }
        return unableKeyList.toArray(new String[0]);
    }

    /**
     * 获取隐藏字段
     *
     * @param scheme  方案
     * @param isMulti 是否是多维分析方案
     */
    private String[] getUnVisibleKeys(DynamicObject scheme, boolean isMulti) {
        // For example, an enabled, private, non-preset execute scheme hides btn_preset,
        // accountrange, accountrange_text, btn_unablestatus, enable, type_enjoy_vector and
        // type_enjoy.
        List<String> unVisibleKeys = new ArrayList<>(16);
        if (isMulti) {
            unVisibleKeys.add("btn_preset");
            // 多维分析方案不设置行维度
            unVisibleKeys.add("rowdim");
            unVisibleKeys.add("rowdim_text");
        } else {
            // 未预置 隐藏预置标识
            if (!scheme.getBoolean("ispreset")) {

                unVisibleKeys.add("btn_preset");
            }
            // 全维度方案 不显示科目范围
            unVisibleKeys.add("accountrange");
            unVisibleKeys.add("accountrange_text");
        }
        // 隐藏 取消禁用/禁用
        boolean status = scheme.getBoolean("status");
        if (status) {

            unVisibleKeys.add("btn_unablestatus");
            unVisibleKeys.add("enable");
        } else {

            unVisibleKeys.add("btn_enablestatus");
            unVisibleKeys.add("unable");
        }
        String type = scheme.getString("type");
        // 隐藏 共享图标
        if ("2".equals(type)) {

            unVisibleKeys.add("type_self_vector");
            unVisibleKeys.add("type_self");
        } else {

            unVisibleKeys.add("type_enjoy_vector");
            unVisibleKeys.add("type_enjoy");
        }
        return unVisibleKeys.toArray(new String[0]);
    }

    /**
     * 根据当前业务模型查询方案
     *
     * @return 全维度方案集合
     */
    private DynamicObjectCollection getExecSchemes(List<Long> busModelIds) {
        QFilter qFilter = getExecQFilter(busModelIds);
        // Results come back in ascending modifydate order, which loadExecuteSchemes then walks in
        // reverse.
        return QueryServiceHelper.query("eb_execschemeentity", "id, name, type, desc, memberjson, ispreset, status, bizmodel",
                new QFilter[]{qFilter}, "modifydate");
    }

    /**
     * 全维度方案过滤条件
     */
    private QFilter getExecQFilter(List<Long> busModelIds) {

        // The base filter covers the given business models by the bizmodel field and the creater
        // field for the current model. Model admins see everything it matches.
        QFilter qFilter = ExecuteAnalyseUtil.getInstance().getQFilter(busModelIds, "bizmodel", "creater", this.getModelId(), false, false);
        boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(this.getModelId());
        if (!modelAdmin) {
            // 非模型管理员 需要过滤掉 禁用预置方案 仅显示 启用的预置方案|非预置方案
            QFilter presetQFilter = new QFilter("ispreset", "=", true);
            presetQFilter.and("status", "=", true);
            QFilter nonPresetQFilter = new QFilter("ispreset", "=", false);
            QFilter combinedQFilter = presetQFilter.or(nonPresetQFilter);
            qFilter.and(combinedQFilter);
        }
        return qFilter;
    }

    /**
     * 根据业务模型查询多维分析方案
     */
    private DynamicObjectCollection getMultiSchemes(List<Long> busModelIds) {
        QFilter qFilter = getMultiQFilter(busModelIds);
        return QueryServiceHelper.query("eb_diffanalyzescheme", "id, name, type, desc, configjson, status, dataset",
                new QFilter[]{qFilter}, "modifytime");
    }

    /**
     * 多维分析方案过滤条件
     */
    private QFilter getMultiQFilter(List<Long> busModelIds) {
        // Matches on the dataset and creator fields. No preset clause is added, since
        // multi-dimensional rows are always shown as non-preset.
        return ExecuteAnalyseUtil.getInstance().getQFilter(busModelIds, "dataset", "creator", this.getModelId(), false, false);
    }

    /**
     * 业务模型节点点击
     *
     * @param analyseType 方案类型
     * @param bizModelId  业务模型
     */
    private void bizModelNodeClick(AnalyseType analyseType, String bizModelId) {
        List<Long> busModelIds = new ArrayList<>(16);

        // Limits the load to the datasets under this one business model.
        List<BizModel> bizModels = getBizModels(Collections.singletonList(ConvertUtils.toLong(bizModelId)), getModelId());
        bizModels.forEach(e -> busModelIds.addAll(e.getBusModels().stream().map(BusinessModel::getId).collect(Collectors.toList())));

        if (AnalyseType.MULTI_DIM == analyseType) {
            loadMultiDimSchemes(busModelIds);
        } else if (AnalyseType.EXECUTE == analyseType) {
            loadExecuteSchemes(busModelIds, true);
        }
    }

    /**
     * 业务模型下 数据集节点点击
     *
     * @param analyseType 方案类型
     * @param busModelId  数据集
     */
    private void busModelNodeClick(AnalyseType analyseType, String busModelId) {
        // A dataset node loads schemes for that single dataset.
        List<Long> busModelIdList = Collections.singletonList(ConvertUtils.toLong(busModelId));
        if (AnalyseType.MULTI_DIM == analyseType) {
            loadMultiDimSchemes(busModelIdList);
        } else if (AnalyseType.EXECUTE == analyseType) {
            loadExecuteSchemes(busModelIdList, true);
        }
    }

    /**************** 方案搜索检索 begin *************/
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        // Empty search text leaves the tree and the cached hits unchanged.
        if (StringUtils.isEmpty(text))
            return;

        // 加载Root
        TreeNode root = getRoot();
        if (root == null)
            return;

        // 检索
        List<String> searInfos = getSearchInfo(root, text);
        if (searInfos.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "ExecuteAnalyseSchemeListPlugin_20", "epm-eb-formplugin"));
            return;
        }
        // 保存检索记录
        cacheSearchInfo(searInfos);

        String curNodeId = this.getPageCache().get("curNode");
        String result = searInfos.get(0);
        // Reloading is skipped when the first hit is already the current node.
        if (!result.equals(curNodeId)) {
            // 聚焦第一个检索到的节点
            focusNode(result);
        }
    }

    /**
     * 搜索后聚焦目标节点
     */
    private void focusNode(String id) {
        TreeNode root = getRoot();
        if (root == null)
            return;

        // Looks up the node in the cached tree, replays its click to reload the card entry and set
        // curNode, then moves the tree view's focus.
        TreeNode treeNode = root.getTreeNode(id, 5);

        TreeNodeEvent evt = new TreeNodeEvent(this, treeNode.getParentid(), treeNode.getId());
        treeNodeClick(evt);

        TreeView treeView = this.getControl("treeviewap");
        treeView.focusNode(treeNode);
    }

    /**
     * 缓存搜索结果
     */
    private void cacheSearchInfo(List<String> searInfos) {
        // Stored as a JSON list of node ids; initTree removes it whenever the tree is rebuilt.
        this.getPageCache().put("searchInfo", SerializationUtils.toJsonString(searInfos));
    }

    /**
     * 获取对应检索结果
     *
     * @param node 遍历处理的节点
     * @param text 检索文本
     * @return 检索到相关信息的节点id
     */
    private List<String> getSearchInfo(TreeNode node, String text) {
        // Recurses through the tree and collects ids in visiting order.
        List<String> searchInfos = new ArrayList<>(16);
        String nodeText = node.getText();
        if (nodeText.contains(text)) {
            searchInfos.add(node.getId());
        }
        List<TreeNode> children = node.getChildren();
        if (children == null || children.size() == 0)
            return searchInfos;
        children.forEach(e -> searchInfos.addAll(getSearchInfo(e, text)));
        return searchInfos;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The focused row's scheme id is read for every key, even the search arrows that never use
        // it.
        Long schemeId = getCurSelectedSchemeId();
        switch (key) {
            case "edit":
                openSchemeEditPage(schemeId);
                break;
            case "enable":
                setSchemeStatus(schemeId, true);
                break;
            case "unable":
                setSchemeStatus(schemeId, false);
                break;
            case "searchbefore":
                searchMove(true);
                break;
            case "searchnext":
                searchMove(false);
                break;
            case "view":
                viewReport(getFocusRow());
                break;
        }
    }

    /**
     * 上一个 / 下一个
     *
     * @param isBefore true：上一个 false:下一个
     */
    private void searchMove(boolean isBefore) {
        String curNodeId = this.getPageCache().get("curNode");
        String searchInfo = this.getPageCache().get("searchInfo");
        if (searchInfo == null)
            return;

        // For hits [a, b, c] with b current, "before" focuses a and "next" focuses c. Moving next
        // from c gives index 3, which is out of range and only shows a tip.
        List<String> searchList = (List<String>) SerializationUtils.fromJsonString(searchInfo, List.class);
        if (searchList.size() == 0)
            return;

        int index = getCurSearchIndex(searchList, curNodeId);
        // If the current node is not among the hits, for example after a manual click elsewhere,
        // navigation restarts at the first hit.
        if (index == -1) {
            focusNode(searchList.get(0));
            return;
        }
        if (isBefore) --index;
        else index++;

        if (index < 0 || index >= searchList.size()) {

            this.getView().showTipNotification(ResManager.loadKDString("已是第一个或最后一个，无法继续查找。", "ExecuteAnalyseSchemeListPlugin_21", "epm-eb-formplugin"));

        } else {
            focusNode(searchList.get(index));
        }
    }

    /**
     * 获取当前选中节点下标
     *
     * @param searchList 所有检索结果
     * @param curNodeId  当前节点Id
     * @return 下标，未找到时为 -1
     */
    private int getCurSearchIndex(List<String> searchList, String curNodeId) {
        for (int i = 0; i < searchList.size(); i++) {
            String searchInfo = searchList.get(i);
            if (searchInfo.equals(curNodeId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 启用/禁用当前焦点行方案
     */
    private void setSchemeStatus(Long schemeId, boolean enable) {
        int focusRow = this.getFocusRow();
        String isPreset = this.getModel().getValue("ispreset", focusRow).toString();
        // Non-admins cannot toggle preset rows; model admins can.
        if (Convert.toBool(isPreset, false) && !CentralAppBillService.getInstance().isModelAdmin(this.getModelId())) {

            this.getView().showTipNotification(ResManager.loadKDString("不允许启用/禁用预置方案。", "ExecuteAnalyseSchemeListPlugin_22", "epm-eb-formplugin"));
            return;
        }
        String selectEntityKey = getSelectEntityKey(focusRow);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, selectEntityKey);
        if (scheme == null) {

            this.getView().showTipNotification(ResManager.loadKDString("获取方案信息失败。", "ExecuteAnalyseSchemeListPlugin_23", "epm-eb-formplugin"));
            return;
        }
        boolean status = scheme.getBoolean("status");
        // When the requested status equals the stored one, nothing is saved or logged.
        if (enable && status || !enable && !status) {
            // 无状态改变 直接返回
            return;
        }
        scheme.set("status", enable);
        // After saving, only this row's buttons are switched, without a reload. The keys mirror
        // the status branch of getUnVisibleKeys.
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // 修改页面显示
        CardEntry cardEntry = this.getView().getControl("entryentity");

        List<String> unVisibleKeys = new ArrayList<>(16);
        List<String> visibleKeys = new ArrayList<>(16);
        if (enable) {

            unVisibleKeys.add("btn_unablestatus");
            unVisibleKeys.add("enable");

            visibleKeys.add("btn_enablestatus");
            visibleKeys.add("unable");
        } else {

            visibleKeys.add("btn_unablestatus");
            visibleKeys.add("enable");

            unVisibleKeys.add("btn_enablestatus");
            unVisibleKeys.add("unable");
        }
        cardEntry.setChildVisible(false, focusRow, unVisibleKeys.toArray(new String[0]));
        cardEntry.setChildVisible(true, focusRow, visibleKeys.toArray(new String[0]));

        // 记录日志
        Set<String> enableSchemes = new HashSet<>(1);
        // Logged with this single scheme's number.
        enableSchemes.add(scheme.getString("number"));
        enableLog(enableSchemes, enable);
    }

    /**
     * 启用成功 / 禁用成功 日志记录
     *
     * @param enableSchemes 被启用|禁用方案编码
     * @param enable        启用/禁用
     */
    private void enableLog(Set<String> enableSchemes, boolean enable) {
        // Shows the success tip and writes one log entry naming every number, joined by "、".
        if (enable) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ExecuteAnalyseSchemeListPlugin_35", "epm-eb-formplugin"));

            writeLog(null, "enable", new MultiLangEnumBridge("启用", "ExecuteAnalyseSchemeListPlugin_40", "epm-eb-formplugin"), new MultiLangEnumBridge("%1$s已启用。", "ExecuteAnalyseSchemeListPlugin_44", "epm-eb-formplugin"), new String[]{String.join("、", enableSchemes)});

        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ExecuteAnalyseSchemeListPlugin_36", "epm-eb-formplugin"));

            writeLog(null, "disable", new MultiLangEnumBridge("禁用", "ExecuteAnalyseSchemeListPlugin_41", "epm-eb-formplugin"), new MultiLangEnumBridge("禁用%1$s成功。", "ExecuteAnalyseSchemeListPlugin_45", "epm-eb-formplugin"), new String[]{String.join("、", enableSchemes)});
        }
    }

    /**
     * 获取当前选中的方案Id
     */
    private Long getCurSelectedSchemeId() {
        // The pkid of the focused card row, converted to Long.
        int focusRow = this.getFocusRow();
        Object pkId = this.getModel().getValue("pkid", focusRow);
        return ConvertUtils.toLong(pkId);
    }

    private int getFocusRow() {
        CardEntry cardEntry = this.getView().getControl("entryentity");
        return cardEntry.getEntryState().getFocusRow();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only changes to the model field are handled here.
        if (!"model".equals(name))
            return;

        Object newValue = e.getChangeSet()[0].getNewValue();
        // Clearing the model is undone by restoring the previous value, so the page keeps a
        // selected model.
        if (newValue == null) {
            this.getModel().setValue("model", e.getChangeSet()[0].getOldValue());
            return;
        }

        // Remembers the new model for this user, then rebuilds the tree from scratch.
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), ((DynamicObject) newValue).getLong("id"));

        afterChangeModel();
    }

    /**
     * 切换体系后 刷新树节点
     */
    private void afterChangeModel() {
        // Dropping curNode and root makes initTree start at the new model's root instead of
        // looking for a node id from the previous model.
        this.getPageCache().remove("curNode");
        this.getPageCache().remove("root");
        initTree();
    }

    /**
     * 加载树视图
     */
    private void initTree() {
        TreeView treeView = this.getControl("treeviewap");
        // All nodes are removed, then the root from getRootNode is added with every branch
        // expanded.
        treeView.deleteAllNodes();

        TreeNode root = getRootNode(getModelId(), this.getView());

        treeView.addNode(root);
        // 展开所有节点
        expandAll(root, treeView);

        TreeNode focusNode = root;

        // The previously shown node is restored if it still exists in the new tree; otherwise the
        // root is used.
        String curNodeId = this.getPageCache().get("curNode");
        if (StringUtils.isNotEmpty(curNodeId)) {
            focusNode = root.getTreeNode(curNodeId, 5);
            if (focusNode == null) {
                focusNode = root;
            }
        }

        // The replayed click fills the card entry and stores curNode.
        TreeNodeEvent evt = new TreeNodeEvent(this, focusNode.getParentid(), focusNode.getId());

        treeNodeClick(evt);
        // After focusing, the tree is cached as JSON for getRoot, and old search hits are dropped
        // because they may point at nodes that no longer exist.
        treeView.focusNode(focusNode);

        // 缓存 root树节点
        this.getPageCache().put("root", SerializationUtils.toJsonString(root));
        // 重置 预查询信息
        this.getPageCache().remove("searchInfo");
    }

    /**
     * 递归展开有子节点的节点
     */
    private void expandAll(TreeNode node, TreeView treeView) {
        // Leaf nodes are not expanded; every node that has children is expanded recursively.
        List<TreeNode> children = node.getChildren();
        if (children == null || children.size() == 0)
            return;
        treeView.expand(node.getId());
        children.forEach(e -> expandAll(e, treeView));
    }

    /**
     * 获取根节点
     */
    private TreeNode getRoot() {
        // Throws when no tree has been cached, so callers' null checks only catch a null
        // deserialization.
        String rootJson = this.getPageCache().get("root");
        if (StringUtils.isEmpty(rootJson)) {

            throw new KDBizException(ResManager.loadKDString("无法获取根节点信息。", "ExecuteAnalyseSchemeListPlugin_24", "epm-eb-formplugin"));
        }
        return (TreeNode) SerializationUtils.fromJsonString(rootJson, TreeNode.class);
    }

    @Override
    public List<Long> getBusModelIdsByMultiDim() {
        // Returns one dataset id per visible multi-dimensional scheme, so the same id can repeat.
        // A null business-model list is passed to getQFilter here.
        List<Long> busModelIds = new ArrayList<>(16);
        QFilter qFilter = getMultiQFilter(null);
        DynamicObjectCollection multiSchemes = QueryServiceHelper.query("eb_diffanalyzescheme", "dataset.id", new QFilter[]{qFilter});
        if (multiSchemes != null) {
            multiSchemes.forEach(e -> busModelIds.add(e.getLong("dataset.id")));
        }
        return busModelIds;
    }

    @Override
    public List<Long> getBusModelIdsByExecute() {
        // Same as above for execute schemes, including the non-admin preset and status clause from
        // getExecQFilter.
        List<Long> busModelIds = new ArrayList<>(16);
        QFilter qFilter = getExecQFilter(null);
        DynamicObjectCollection execSchemes = QueryServiceHelper.query("eb_execschemeentity", "bizmodel.id", new QFilter[]{qFilter});
        if (execSchemes != null) {
            execSchemes.forEach(e -> busModelIds.add(e.getLong("bizmodel.id")));
        }
        return busModelIds;
    }

    @Override
    public Long getModelId() {

        // Returns 0 when the model field is empty.
        Object modelObj = this.getModel().getValue("model");
        if (modelObj instanceof DynamicObject) {
            return ((DynamicObject) modelObj).getLong("id");
        }
        return 0L;
    }

    /**
     * 打开分析报表
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

        // When admin mode needs handling, the helper has already updated the view, so the report
        // is not opened.
        if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) {
            // 界面已做处理 此处直接返回
            return;
        }

        int rowIndex = event.getRowIndex();
        viewReport(rowIndex);
    }

    /**
     * 查看报表
     */
    private void viewReport(int rowIndex) {
        // Execute reports open through a ReportShowParameter and keep the keys schemeId, model and
        // dataset. Multi-dimensional ones use a plain FormShowParameter with the keys renamed by
        // replaceParamKey.
        Object pkId = this.getModel().getValue("pkid", rowIndex);
        Object dataset = this.getModel().getValue("dataset", rowIndex);
        FormShowParameter formShowParameter = null;

        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("schemeId", pkId);
        customMap.put("model", getModelId());
        customMap.put("dataset", dataset);

        AnalyseType curSchemeAnalyseType = getCurSchemeAnalyseType(rowIndex);
        String tableModel = null;
        String formId = null;
        if (AnalyseType.EXECUTE == curSchemeAnalyseType) {
            formShowParameter = new ReportShowParameter();
            formId = "eb_execanalysereport";
            tableModel = "eb_execschemeentity";
        } else {

            formShowParameter = new FormShowParameter();
            formId = "eb_diffanalysis";
            replaceParamKey(customMap);
            tableModel = "eb_diffanalyzescheme";
        }
        formShowParameter.setCustomParams(customMap);
        // 禁用的方案无法查看报表
        if (checkUnable(pkId, tableModel)) {
            this.getView().showTipNotification(ResManager.loadKDString("只能查看启用方案下的报表。", "ExecuteAnalyseSchemeListPlugin_25", "epm-eb-formplugin"));
            return;
        }
        if (NewEbAppUtil.isNewEbApp(this.getView()) || NewEbAppUtil.isNewEbModel(this.getModelId())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        addSpecialParam(formShowParameter);
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Closing the report triggers refreshBillList through the "openReport" callback.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openReport"));
        this.getView().showForm(formShowParameter);
    }

    private boolean checkUnable(Object pkId, String tableModel) {
        // Returns true when the stored status is false, that is, when the scheme is disabled.
        QFilter qFilter = new QFilter("id", "=", ConvertUtils.toLong(pkId));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(tableModel, "status", new QFilter[]{qFilter});
        return !dynamicObject.getBoolean("status");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // "openSchemePage" with a Long return sets the model field, which goes through
        // propertyChanged and rebuilds the tree; any other return rebuilds the tree directly.
        if ("openSchemePage".equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Long) {
                Long modelId = ConvertUtils.toLong(returnData);
                this.getModel().setValue("model", modelId);
            } else {
                initTree();
            }
        } else if ("share".equals(actionId)) {
            shareRecord(event);
        } else if ("openReport".equals(actionId)) {
            // 从报表界面返回 刷新
            refreshBillList();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only the "enjoy" operation is handled: it checks the focused scheme, caches its details
        // and opens a user picker.
        if ("enjoy".equals(operateKey)) {
            int focusRow = getFocusRow();

            String entityKey = getSelectEntityKey(focusRow);

            // The card fields hold strings because the loaders fill them through getString, so the
            // casts are to String.
            String reportName = (String) this.getModel().getValue("name", focusRow);
            String datasetId = (String) this.getModel().getValue("dataset", focusRow);
            String reportId = (String) this.getModel().getValue("pkid", focusRow);
            String reportType = (String) this.getModel().getValue("analysetype", focusRow);
            if (checkUnable(reportId, entityKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("禁用的方案无法分享。", "ExecuteAnalyseSchemeListPlugin_26", "epm-eb-formplugin"));
                return;
            }

            Map<String, String> cardMap = new HashMap<>(4);
            cardMap.put("reportName", reportName);
            cardMap.put("datasetId", datasetId);
            cardMap.put("reportId", reportId);
            cardMap.put("reportType", reportType);
            // shareCache is read back by shareRecord once the user list closes with the "share"
            // callback.
            this.getPageCache().put("shareCache", SerializationUtils.toJsonString(cardMap));

            // A multi-select list of users that leaves out the current user.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("id", "!=", getUserId()));

            listShowParameter.setCloseCallBack(new CloseCallBack(this, "share"));
            this.getView().showForm(listShowParameter);
        }
    }

    public void shareRecord(ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        // A null return means the picker closed without a selection, and nothing is shared.
        if (returnData == null)
            return;

        List<Long> receivers = new ArrayList<>(returnData.size());
        for (int i = 0; i < returnData.size(); i++) {
            ListSelectedRow selectedRow = returnData.get(i);
            // Each selected row's primary key is cast to Long as a receiver id.
            Long userId = (Long) selectedRow.getPrimaryKeyValue();
            receivers.add(userId);
        }

        String shareCache = this.getPageCache().get("shareCache");
        Map<String, String> shareMap = (Map<String, String>) SerializationUtils.fromJsonString(shareCache, HashMap.class);
        Long reportId = Long.valueOf(shareMap.get("reportId"));
        String reportType = shareMap.get("reportType");
        Long datasetId = Long.valueOf(shareMap.get("datasetId"));
        Map<Long, Pair<Long, Long>> userIdToPairMsgIdShareId = ReportShareHelper.sendMessageToReceivers(receivers, reportId, reportType, getModelId(), datasetId, isNewEbForm());
        // One map entry per receiver that was sent to; an empty map reports failure.
        if (userIdToPairMsgIdShareId.size() > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("分享成功。", "ExecuteAnalyseSchemeListPlugin_27", "epm-eb-formplugin"));

            // 存储分享记录
            String traceId = RequestContext.getOrCreate().getTraceId();
            int curUserDefaultUnit = ExecuteAnalyseUtil.getInstance().getCurUserDefaultUnit(reportId);
            EpmThreadPools.CommPools.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                ReportShareHelper.saveReportShare(userIdToPairMsgIdShareId, getModelId(), shareCache, "", curUserDefaultUnit);
            });

            // 写日志
            MultiLangEnumBridge opName = new MultiLangEnumBridge("分享", "ExecuteAnalyseReportPlugin_37", "epm-eb-formplugin");
            String reportName = shareMap.get("reportName");
            Set<Long> set = userIdToPairMsgIdShareId.keySet();
            // Receivers are logged as a JSON list of user ids.
            String userInfo = JSONUtils.toString(set);
            MultiLangEnumBridge msg = new MultiLangEnumBridge("分享报表%1$s给用户%2$s。", "ExecuteAnalyseReportPlugin_38", "epm-eb-formplugin");
            writeLog(null, "share", opName, msg, new String[]{reportName, userInfo});

        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("分享失败。", "ExecuteAnalyseSchemeListPlugin_28", "epm-eb-formplugin"));

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if (!"model".equals(name)) {
            return;
        }

        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        Object source = event.getSource();
        // Special parameters are added in every case.
        addSpecialParam(showP);
        if (source instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) source;
            // When the value is typed rather than picked through F7, the list is limited to the
            // allowed model ids and to the current app's models.
            if (!basedataEdit.isF7Click()) {
                Set<Long> ids = ModelUtil.getModelIds(this.getView(), false);
                qs.add(new QFilter("id", "in", ids));
                qs.add(ModelUtil.getModelQfilterByApp(this.getView()));
                event.setFormShowParameter(showP);
            }
        }
        event.setFormShowParameter(showP);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbcx) {

        super.confirmCallBack(mbcx);
        MessageBoxResult result = mbcx.getResult();

        // A Cancel result ends here; any other result continues to the callback id check.
        if (MessageBoxResult.Cancel == result)
            return;
        String callBackId = mbcx.getCallBackId();
        if ("deleteSchemes".equals(callBackId)) {
            // 删除方案
            deleteScheme();
        }
    }

    public String getBGRPSpecialEntity() {
        return null;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // btn_close is passed as an exception to the admin-mode check, so the page can still be
        // closed.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("btn_close"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        AdminModelUtil.checkAdminModeBeforeClick(evt, getModelId(), this.getView());
    }

    /**
     * check共享权限
     */
    private boolean checkSharePerm(String formId) {
        // Checks the current user's function permission for this model, app and report form
        // against a fixed permission item.
        String appId = getBizAppId();
        Long modelId = getModelId();
        return FunPermissionHelper.checkPageModelFunPerm(getUserId(), modelId, appId, formId, "16/IQBV3L=/T", this.getView(), true);
    }
}
