package kd.epm.eb.formplugin.decompose.plugin;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener,
        TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {
    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();
    private static final Log log = LogFactory.getLog(DataDecomposeService.class);

    /**
     * Returns the row index of the entry row whose primary key equals this row's pid, searching
     * only rows above it. Row 0, or a pid with no matching row, gives -1.
     */
    private int getParentIndex(int index) {
        if (index == 0) {
            return -1;
        }
        IDataModel model = this.getModel();
        Long pid = model.getEntryRowEntity("tree_entryentity", index).getLong("pid");
        for (int i = index - 1; i >= 0; i--) {
            DynamicObject entryRowEntity = model.getEntryRowEntity("tree_entryentity", i);
            Long pkValue = (Long) entryRowEntity.getPkValue();
            if (Objects.equals(pkValue, pid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Row 0 yields -1 even if it is a root row. A row whose pid is 0 is its own root.
     */
    private int getRootIndex(int index) {
        if (index == 0) {
            return -1;
        }
        IDataModel model = this.getModel();
        Long pid = model.getEntryRowEntity("tree_entryentity", index).getLong("pid");
        if (Objects.equals(pid, 0L)) {
            return index;
        }
        // Scans backwards because the walk expects a parent row to come before its children.
        // Recursion climbs one level per call until it reaches a row whose pid is 0. It returns -1
        // if a parent id is not found above the row.
        for (int i = index - 1; i >= 0; i--) {
            DynamicObject entryRowEntity = model.getEntryRowEntity("tree_entryentity", i);
            Long pkValue = (Long) entryRowEntity.getPkValue();
            if (Objects.equals(pkValue, pid)) {
                if (entryRowEntity.getLong("pid") == 0) {
                    return i;
                } else {
                    return getRootIndex(i);
                }
            }
        }
        return -1;
    }

    /**
     * True only when agent equals the value of some DecomposeAgentEnum constant. A null or unknown
     * agent gives false.
     */
    private boolean validAgent(String agent) {
        DecomposeAgentEnum[] values = DecomposeAgentEnum.values();
        boolean include = false;
        for (DecomposeAgentEnum decomposeAgentEnum : values) {
            if (decomposeAgentEnum.getValue().equals(agent)) {
                include = true;
                break;
            }
        }
        return include;
    }

    private void decomposeAgentChanged() {
        String value = (String) getModel().getValue("decompose_agent");
        if (this.validAgent(value)) {
            String needConfirm = this.getPageCache().get("needConfirm");
            // Only these two agents ask for confirmation first. Returning here skips caching the
            // agent and refreshing the "last_period" visibility, so the "confirm_agent_change"
            // callback has to finish that work.
            if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(value) ||
                    DecomposeAgentEnum.AVG.getValue().equals(value)) {
                // A non-empty "needConfirm" page-cache entry skips the prompt, so the agent is
                // applied straight away.
                if (StringUtils.isEmpty(needConfirm)) {
                    this.getView().showConfirm(ResManager.loadKDString("继续操作将会清除未保存的数据，是否确认继续操作？", "DecomposeTaskPlugin_32", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, (new ConfirmCallBackListener("confirm_agent_change", this)));
                    return;
                }
            } else {
                this.enableTreeEntryEntityCell(0, true);
            }
            this.getPageCache().put("decompose_agent", value);
        } else if (StringUtils.isEmpty(value)) {
            if (DecomposeSchemeType.TARGET.getValue().equals(getSchemeType())) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分解动因，再进行操作。", "DecomposeTaskPlugin_5", "epm-eb-formplugin", new Object[0]));
            }
        }
        this.setLastPeriodVisible();
    }

    private void setLastPeriodVisible() {
        String value = (String) getModel().getValue("decompose_agent");
        this.getView().setVisible(DecomposeAgentEnum.LAST_PERIOD.getValue().equals(value), "last_period");
    }

    public void click(EventObject evt) {
        super.click(evt);
        try {
            String key = ((Control) evt.getSource()).getKey();
            if ("bizmodelswitch".equals(key)) {
                this.showBizModelForm();
            } else if ("searchbefore".equals(key)) {
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache",
                        TreeSearchUtil.SearchBtnStatus.LEFT));
            } else if ("searchnext".equals(key)) {
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache",
                        TreeSearchUtil.SearchBtnStatus.RIGHT));
            }
        } catch (Exception ex) {
            // Only the message is kept in the rethrown exception, and nothing is logged here,
            // unlike itemClick.
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Returns true when the prompt is shown, meaning unsaved changes are flagged with "1". The
     * caller should stop there and let the callback identified by callBackId continue the action.
     */
    private boolean showChangeFlagConfirm(String callBackId) {
        String changeFlag = getPageCache().get("change_flag_cache");
        if ("1".equals(changeFlag)) {
            this.getView().showConfirm(ResManager.loadKDString("分解数据未保存，继续操作将会清除未保存的数据，是否确认继续操作？", "DecomposeTaskPlugin_13", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(callBackId, this));
            return true;
        }
        return false;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        //管理员模式时工具栏按钮控制
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(),
                Sets.newHashSet("btn_exit"));

    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        try {
            String key = evt.getItemKey();
            switch (key) {
                case "btn_start":
                    this.start();
                    break;
                case "dec_submit":
                    // Submit and save share one path and differ only in the first flag.
                    this.submitDecLog(true, true);
                    break;
                case "dec_save":
                    this.submitDecLog(false, true);
                    break;
                case "btn_issue":
                    this.beforeIssue();
                    break;
                case "btn_cancel":
                    this.cancel();
                    break;
                case "btn_unit":
                case "btn_unit4":
                    this.setUnitTitle(key);
                    break;
                case "btn_refresh":
                    this.btnRefresh();
                    break;
                case "btn_done":
                    this.complete();
                    break;
                case "floatmenuitemap":
                    this.showFloat();
                    break;
                case "clear_value":
                    this.clearValue();
                    break;
                case "btn_export":
                    this.exportData();
                    break;
                case "btn_import":
                    this.openImportPage();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // The full stack trace is logged before rethrowing, because the KDBizException carries
            // only the message.
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            throw new KDBizException(ex.getMessage());
        }
    }

    private void openImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("decompose_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("导入", "DecomposeTaskPlugin_50", "epm-eb-formplugin", new Object[0]));
        // The result of the import page comes back through the "close_import" close callback.
        CloseCallBack callBack = new CloseCallBack(this, "close_import");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    private void exportData() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        String schemeType = getSchemeType();
        String agent = (String) this.getModel().getValue("decompose_agent");
        //表头
        long taskId = Long.parseLong(this.getPageCache().get("currentTaskId"));
        DynamicObject task = this.getTask(taskId);
        String decDimensionJson = task.getString("decdimensionjson");
        List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
        DecDimension decDimension = getDecDimension();
        ImportEntity importEntity = decomposeTaskService.prepareTemplateData(modelCache, schemeType,
                decDimensions, decDimension.getDimNumber(), agent);
        Map<String, Header> sheetHeaderMap = importEntity.getSheetHeaderMap();
        //数据
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tree_entryentity");
        Long viewId = getViewId(decDimension.getDimNumber());
        for (DynamicObject dynamicObject : entryEntity) {
            Map<String, Object> dataMap = new HashMap<>(sheetHeaderMap.size());
            String src = dynamicObject.getString("tab_dimensionjson");
            Map<String, String> demensionMap = decomposeTaskService.stringtoMap(src);
            // The decomposed dimension is resolved through its view so that parent numbers follow
            // that view. The other dimensions are resolved with view 0 and only their names are
            // exported.
            Member decMember = decomposeTaskService.getMemberFromJson(modelCache, demensionMap, decDimension.getDimNumber(), viewId);
            for (DecDimension dimension : decDimensions) {
                Member member = decomposeTaskService.getMemberFromJson(modelCache, demensionMap, dimension.getDimNumber(), 0L);
                dataMap.put(dimension.getDimNumber(), member.getName());
            }
            dataMap.put("pid", dynamicObject.getLong("pid"));
            dataMap.put("id", dynamicObject.getLong("id"));
            dataMap.put("number", decMember.getNumber());
            dataMap.put("parentNumber", decMember.getParentNumber());
            Member parent = modelCache.getMember(decDimension.getDimNumber(), viewId, decMember.getParentNumber());
            // "grandParentNumber" is left out when the parent member cannot be found in the view.
            if (parent != null) {
                dataMap.put("grandParentNumber", parent.getParentNumber());
            }
            long pid = dynamicObject.getLong("pid");
            BigDecimal value = dynamicObject.getBigDecimal("tab_value");
            BigDecimal change = dynamicObject.getBigDecimal("tab_change");
            dataMap.put("change", change);
            // The original value is exported only for root rows (pid 0). Child rows carry their
            // change plus the scheme-specific columns.
            if (pid == 0) {
                dataMap.put("value", value);
            }
            // Rows are added only for ADJUST or TARGET schemes. Any other scheme type exports
            // headers with no data rows.
            if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
                BigDecimal totalValue = dynamicObject.getBigDecimal("tab_result");
                BigDecimal pendingtrial = dynamicObject.getBigDecimal("tab_pendingtrial");
                dataMap.put("pendingtrial", pendingtrial);
                dataMap.put("result", totalValue);
                dataList.add(dataMap);
            } else if (DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
                BigDecimal ratio = dynamicObject.getBigDecimal("tab_ratio");
                dataMap.put("ratio", ratio);
                dataList.add(dataMap);
            }
        }
        String url = decomposeTaskService.exportData(importEntity, dataList);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        writeLog("export", new MultiLangEnumBridge("导出","RelQueryExecuteRecordPlugin_46","epm-eb-formplugin"), new MultiLangEnumBridge("导出成功。","RelQueryExecuteRecordPlugin_45","epm-eb-formplugin"));
    }

    private void clearValue() {
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("tree_entryentity");
        // 获取表单视图
        IFormView view = this.getView();
        //清空调整值:调整后金额=本期金额+调整值=本期金额，调整占比=调整值/本期金额=0，调整值=0
        for (DynamicObject dynamicObject : entryEntitys) {
            // Adjusted amount = current amount + change. With change reset to 0 it equals the
            // current amount, e.g. pendingtrial 100 gives result 100, ratio 0 and change 0.
            if (DecomposeSchemeType.ADJUST.getValue().equals(getSchemeType())){
                BigDecimal pendingtrial = dynamicObject.getBigDecimal("tab_pendingtrial");
                dynamicObject.set("tab_result", pendingtrial);
            }
            dynamicObject.set("tab_ratio", BigDecimal.ZERO);
            dynamicObject.set("tab_change", BigDecimal.ZERO);
            // 需重新相同的行，刷新明细表的计算
            dynamicObject.set("issueflag", "1");
        }
        // The view is refreshed only after every row is reset, then row 0 is enabled for editing
        // again.
        view.updateView("tree_entryentity");
        this.enableTreeEntryEntityCell(0, true);
    }

    private void showFloat() {
        String showFloat = this.getPageCache().get("showFloat");
        // Only the exact value "false" shows the panel. A missing cache entry counts as shown, so
        // the first click hides the panel.
        if ("false".equals(showFloat)) {
            this.getView().setVisible(true, "flex_float");
            this.getPageCache().put("showFloat", "true");
        } else {
            this.getView().setVisible(false, "flex_float");
            this.getPageCache().put("showFloat", "false");
        }
    }

    /**
     * Node ids are "!"-separated. The first segment is the scheme id and the last segment is the
     * entity id, so a single-segment id gives the same value from both methods. An empty id gives
     * 0, and a non-numeric segment throws NumberFormatException.
     */
    private Long getSchemeIdFromNodeId(String focusNodeId) {
        if (StringUtils.isNotEmpty(focusNodeId)) {
            String[] strings = focusNodeId.split("!");
            return Long.parseLong(strings[0]);
        }
        return 0L;
    }

    private Long getEntityIdFromNodeId(String focusNodeId) {
        if (StringUtils.isNotEmpty(focusNodeId)) {
            String[] strings = focusNodeId.split("!");
            return Long.parseLong(strings[strings.length - 1]);
        }
        return 0L;
    }

    private void complete() {
        TreeView tree = (TreeView) this.getView().getControl("lefttree");
        Long schemeId = this.getSchemeIdFromNodeId(tree.getTreeState().getFocusNodeId());
        // With no focused node the scheme id is 0. If nothing loads, no message is shown.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId,
                "eb_decompose_scheme", "id,status");
        if (dynamicObject != null) {
            String status = dynamicObject.getString("status");
            // A scheme that is not finished gets a confirmation first. The "confirm_complete"
            // callback does the actual completion.
            if (!DecomposeSchemeStatus.FINISHED.getNumber().equals(status)) {
                this.getView().showConfirm(ResManager.loadKDString("分解方案还存在未完成分解的数据，方案设置分解完成后，将不能继续进行目标分解。",
                                "DecomposeTaskPlugin_15",
                                "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("confirm_complete", this));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("方案已分解完成。", "DecomposeTaskPlugin_18",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
    }

}
