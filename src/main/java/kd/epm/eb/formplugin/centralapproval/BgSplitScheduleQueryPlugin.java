/*
 * Shows the progress of a budget decomposition scheme for one split bill: a row of clickable step
 * labels, and a grid of ordering organization, decomposition organization, persons in charge, and
 * the generated split bill's number and status. Its input comes from the custom parameters
 * splitBillId, splitSchemeId, model and sourceBillId. The first call to getCurSplitBillStepData
 * reads the scheme's step rows, keeps only the branch below this bill's split organization, and
 * caches the result in the page cache as Base64 for later calls. updateSplitProcess draws the
 * labels as control metadata, and onGetControl attaches a click listener to them so that clicking
 * a step redraws the labels and refills the grid. Clicking a bill number opens that split bill
 * after a permission check.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applybill.DecpRowData;
import kd.epm.eb.common.applybill.DecpStepData;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算分解进度列表页面
 */
public class BgSplitScheduleQueryPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(BgSplitScheduleQueryPlugin.class);

    /**
     * The process panel is built first, so its call to getCurSplitBillStepData fills the page
     * cache before refreshEntry reads it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 拆分流程
        this.updateSplitProcess(null);
        // 拆分组织进度列表
        this.refreshEntry(null);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        String fieldName = evt.getFieldName();
        // Only the split bill number column opens a form. Rows without a generated bill leave this
        // field unset.
        if (fieldName.equals("splitbillnumber")) {
            // 点击了单号，打开预算分解单
            int rowIndex = evt.getRowIndex();
            // refreshEntry stores the id as a string, and IDUtils.toLong converts it back before
            // it is used as the primary key.
            Object splitBillId = this.getModel().getValue("splitbillid", rowIndex);
            // 权限控制
            checkCurUserPermission(rowIndex);

            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("eb_bgdecompose");
            baseShowParameter.setCaption(ResManager.loadKDString("预算分解单", "BgSplitScheduleQueryPlugin_0", "epm-eb-formplugin", new Object[0]));
            // 设置单据id
            baseShowParameter.setPkId(IDUtils.toLong(splitBillId));
            // 设置单据全屏
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置界面状态编辑
            baseShowParameter.setStatus(OperationStatus.EDIT);
            // 开启页面
            this.getView().showForm(baseShowParameter);
        }
    }

    /**
     * Users with root permission on the model always pass. Anyone else must be one of the row's
     * persons in charge. When the row holds no charge-person collection, the method returns
     * without raising.
     */
    private void checkCurUserPermission(int rowIndex) {
        // 判断当前用户是否有权打开拆分单
        if (!ModelServiceHelper.isUserHasRootPermByModel(getUserId(), getModelId())) {
            DynamicObjectCollection chargePerson = (DynamicObjectCollection) this.getModel()
                    .getValue("chargeperson", rowIndex);
            if (chargePerson == null) {
                return;
            }
            Set<Long> userIds = new HashSet<>();
            for (DynamicObject object : chargePerson) {
                // Each multi-basedata entry carries the user id in fbasedataid_id.
                userIds.add(object.getLong("fbasedataid_id"));
            }
            if (!userIds.contains(getUserId())) {
                throw new KDBizException(ResManager.loadKDString("无操作权限。", "BgSplitScheduleQueryPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 1.获取当前单据关联的拆分方案
     * 2.获取拆分方案中的所有拆分详情
     * 3.查询每个组织在拆分方案中是否生成了拆分单据
     * 4.按拆分步骤展示发起组织、拆分组织及负责人，已生成拆分单的组织再展示拆分单据号、状态
     * 确认当前拆分的步骤号。拆分流程进度根据步骤号获取所有拆分组织，根据原单中拆分组织信息进行匹配
     */
    private void refreshEntry(String step) {
        // Bills are queried again on every call, but the step structure comes from the page cache
        // once it has been built.
        Map<Long, DynamicObject> orgSplitMap = getSplitBillsByScheme();
        // 当前单据的拆分信息
        DecpStepManager curSplitBillStepData = getCurSplitBillStepData();
        if (curSplitBillStepData != null) {
            DecpStepData stepData = new DecpStepData();
            // With no step given, the first matched step is shown. When nothing matched, the step
            // list is empty and an empty DecpStepData is used. An unknown step falls back to an empty
            // DecpStepData, which clears the grid.
            if (step == null) {
                if (!curSplitBillStepData.getStepDataList().isEmpty()) {
                    stepData = curSplitBillStepData.getStepDataList().get(0);
                }
            } else if (curSplitBillStepData.getStepDataByNumber(step) != null) {
                stepData = curSplitBillStepData.getStepDataByNumber(step);
            }
            List<DecpRowData> rowDataList = stepData.getRowDataList();
            // Old rows are cleared first, and rows are then created in one batch. indexs maps each
            // position in the list to the row index the model assigned.
            this.getModel().deleteEntryData("entryentity");
            int[] indexs = this.getModel().batchCreateNewEntryRow("entryentity", stepData.getRowDataList().size());
            for (int i = 0; i < rowDataList.size(); i++) {
                // 行号
                int index = indexs[i];
                DecpRowData rowData = rowDataList.get(i);
                this.getModel().setValue("orderorg", rowData.getOrderOrgId(), index);
                this.getModel().setValue("decporg", rowData.getDecpOrgId(), index);
                List<Long> chargePersonsId = rowData.getChargePersonsId();
                // When the list of charge-person ids is empty, the field stays blank.
                if (CollectionUtils.isNotEmpty(chargePersonsId)) {
                    this.getModel()
                            .setValue("chargeperson", chargePersonsId.toArray(new Object[0]), index);
                }
                if (rowData.getDecpOrgId() != null) {
                    // orgSplitMap is keyed by split organization, so a row shows bill details only
                    // when some generated bill has this row's decomposition organization as its
                    // split org.
                    DynamicObject dynamicObject = orgSplitMap.get(rowData.getDecpOrgId());
                    if (dynamicObject != null) {
                        // 拆分单号，状态，id
                        this.getModel()
                                .setValue("splitbillnumber", dynamicObject.getString("billnumber"), index);
                        this.getModel().setValue("splitstatus", dynamicObject.getString("splitstatus"), index);
                        this.getModel().setValue("splitbillid", dynamicObject.getString("id"), index);
                    }
                }
            }
        }
    }

    /**
     * 获取当前单据生成的所有拆分单据信息分解信息
     */
    private Map<Long, DynamicObject> getSplitBillsByScheme() {
        // All three values come from the caller's custom parameters. sourcebillid is compared as a
        // string, and the other two are converted to Long.
        Object splitSchemeId = this.getView().getFormShowParameter().getCustomParam("splitSchemeId");
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        Object sourceBillId = this.getView().getFormShowParameter().getCustomParam("sourceBillId");
        QFilter qFilter = new QFilter("decomposescheme", "=", IDUtils.toLong(splitSchemeId));
        qFilter.and(new QFilter("model", "=", IDUtils.toLong(model)));
        qFilter.and(new QFilter("sourcebillid", "=", String.valueOf(sourceBillId)));
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                "eb_bgdecompose", qFilter.toArray());
        Map<Long, DynamicObject> orgSplitMap = new HashMap<>(16);
        if (objectDynamicObjectMap != null) {
            for (Map.Entry<Object, DynamicObject> map : objectDynamicObjectMap.entrySet()) {
                DynamicObject value = map.getValue();
                // When two bills share a split organization, the one read later replaces the
                // earlier one in the map.
                orgSplitMap.put(value.getLong("splitorg.id"), value);
            }
        }
        return orgSplitMap;
    }

    /**
     * 生成拆分流程的控件
     */
    private void updateSplitProcess(String clickStep) {
        // Builds a flex panel with one label per step, keyed by the step number, and a ">>"
        // separator between neighbouring steps. The label for clickStep is drawn in blue.
        DecpStepManager curSplitBillStepData = getCurSplitBillStepData();
        if (curSplitBillStepData != null) {
            List<DecpStepData> stepDataList = curSplitBillStepData.getStepDataList();
            FlexPanelAp flexPanelAp = new FlexPanelAp();
            flexPanelAp.setKey("stepFlexPanelAp");
            flexPanelAp.setId("stepFlexPanelAp");
            if (clickStep == null) {
                // The first step key is highlighted by default. Nothing is drawn if the scheme
                // produced no steps for this bill.
                if (curSplitBillStepData.getStepKeys().isEmpty()) {
                    return;
                }
                // With no step clicked, the first step key is the one highlighted.
                clickStep = curSplitBillStepData.getStepKeys().get(0);
            }
            for (int i = 0; i < stepDataList.size(); i++) {
                String name = stepDataList.get(i).getName();
                String number = stepDataList.get(i).getNumber();
                LabelAp labelAp = new LabelAp();
                labelAp.setKey(number);
                labelAp.setName(new LocaleString(name));
                labelAp.setClickable(true);
                // The highlighted step is picked by comparing the step number with clickStep.
                if (clickStep.equals(number)) {
                    labelAp.setForeColor("blue");
                }
                labelAp.setFontSize(15);
                flexPanelAp.getItems().add(labelAp);
                labelAp.setClickable(true);
                // Only non-final steps get a separator, so n steps give n-1 ">>" labels.
                if (i < stepDataList.size() - 1) {
                    LabelAp labelSignAp = new LabelAp();
                    labelSignAp.setKey(number + "_sign");
                    labelSignAp.setName(new LocaleString(">>"));
                    labelSignAp.setFontSize(20);
                    flexPanelAp.getItems().add(labelSignAp);
                }
                // 更新控件
                this.getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
            }
        }
    }

    /**
     * Returns the cached DecpStepManager when one exists. Otherwise it builds the manager from the
     * split bill and the scheme, then caches it.
     */
    private DecpStepManager getCurSplitBillStepData() {
        // 获取页面缓存
        String curSplitBillStepDataCache = this.getView().getPageCache().get("curSplitBillStepData");
        if (curSplitBillStepDataCache != null) {
            return (DecpStepManager) SerializationUtils.deSerializeFromBase64(curSplitBillStepDataCache);
        }
        // 当前拆分单信息
        DynamicObject splitBill = BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam("splitBillId"),
                "eb_bgdecompose");
        // 以及拆分组织，也就是当前单据的拆分组织
        Long splitOrgId = splitBill.getLong("splitorg.id");
        // 拆分方案id
        Long splitSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam("splitSchemeId");
        DynamicObject splitScheme = BusinessDataServiceHelper.loadSingle(splitSchemeId, "eb_decomposescheme");
        String rowsDataJson = splitScheme.getString("rowsdata");
        // The scheme's rowsdata column holds the whole step and row layout as JSON.
        DecpStepManager decpStepManager = SerializationUtils.fromJsonString(rowsDataJson, DecpStepManager.class);
        // 获取此单据可能拥有的拆分步骤进度。
        DecpStepManager curSplitBillStepData = new DecpStepManager();
        // Matching starts at step1 with no ordering organizations known yet.
        getCurSplitBillStepData(curSplitBillStepData, null, decpStepManager, 1, splitOrgId);
        // 缓存到页面中
        this.getView().getPageCache().put("curSplitBillStepData", SerializationUtils.serializeToBase64(curSplitBillStepData));
        return curSplitBillStepData;
    }

    /**
     * 通过拆分方案的信息，获取当前单据的拆分步骤信息，根据每一步中包含的发起组织信息，不断的进行匹配，缩小拆分范围
     */
    private void getCurSplitBillStepData(DecpStepManager curSplitBillStepData, Set<Long> curOrderOrgIds,
                                         DecpStepManager decpStepManager, Integer stepNum, Long curBillSplitOrg) {
        // Steps are looked up as "step1" to "stepN", where N is decpStepManager.size(), so the
        // scheme's step numbers must follow that pattern.
        if (stepNum > decpStepManager.size()) {
            return;
        }
        DecpStepData stepData = decpStepManager.getStepDataByNumber("step" + stepNum);
        Set<Long> matchOrderOrgIds = new HashSet<>(16);
        List<DecpRowData> matchRowData = new ArrayList<>();
        List<DecpRowData> rowDataList = stepData.getRowDataList();
        // While no ordering organizations are known, a step is searched for a row whose
        // decomposition organization is this bill's split org. No row is kept, and only that org
        // is passed on. Once it is known, each row whose ordering organization is among the known
        // ones is kept, and its decomposition org feeds the next step. For example, with split org
        // B, step1 rows A->B and A->C, and step2 rows B->D, B->E and C->F: step1 yields {B}, then
        // step2 keeps B->D and B->E and passes {D, E} to step3.
        for (DecpRowData decpRowData : rowDataList) {
            if ((curOrderOrgIds == null || curOrderOrgIds.size() == 0) && curBillSplitOrg.equals(decpRowData.getDecpOrgId())) {
                matchOrderOrgIds.add(decpRowData.getDecpOrgId());
                // The search stops at the first row that matches the bill's own split
                // organization.
                break;
            }
            if (curOrderOrgIds != null && curOrderOrgIds.size() > 0 && curOrderOrgIds.contains(decpRowData.getOrderOrgId())) {
                matchRowData.add(decpRowData);
                matchOrderOrgIds.add(decpRowData.getDecpOrgId());
            }
        }
        // Steps with no kept rows are left out. The result therefore lists only the steps below
        // the bill's organization, and the step whose row matches the split org is never shown.
        if (matchRowData.size() > 0) {
            DecpStepData matchStepData = new DecpStepData(stepData.getName(), stepData.getNumber());
            matchStepData.getRowDataList().addAll(matchRowData);
            curSplitBillStepData.addStepData(matchStepData);
        }
        // An empty match set sends the next step back to searching for the bill's split
        // organization.
        getCurSplitBillStepData(curSplitBillStepData, matchOrderOrgIds, decpStepManager, stepNum + 1, curBillSplitOrg);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // 刷新
            case "btn_refresh":
                // Refresh shows the first step and leaves the label highlighting as it is.
                this.refreshEntry(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Step labels are keyed by step numbers beginning with "step". A click redraws the labels
        // with that step highlighted and fills the grid with its rows.
        if (key.startsWith("step")) {
            this.updateSplitProcess(key);
            this.refreshEntry(key);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // The labels exist only as metadata pushed by updateSplitProcess, so a runtime Label
        // carrying this plugin as click listener is supplied for them here. Without it, click()
        // would never receive their events.
        if (key != null && key.startsWith("step")) {
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.setModel(this.getModel());
            label.addClickListener(this);
            e.setControl(label);
        }
    }
}
