package kd.epm.eb.formplugin.applybill;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;

/**
 * 预算申报单基础插件
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener
        , TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener
        , AttachmentDownloadListener
        , AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

    protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

    protected BgApplyENtryInfo templateInfo = null;

    /**
     * 已经创建过分录F7单据体列模板控件使用,防止重复创建
     */
    private Map<String, String> columnMapEntry = null;

    private Map<String, String> getColumnMapEntry() {
        // The map is loaded once per plugin instance: from the page cache when present, otherwise
        // started empty. The JSON is read into a raw HashMap.
        if (columnMapEntry == null) {
            String cacheStr = this.getPageCache().get("ColumnMapEntry");
            if (StringUtils.isNotEmpty(cacheStr)) {
                columnMapEntry = SerializationUtils.fromJsonString(cacheStr, HashMap.class);
            } else {
                columnMapEntry = new HashMap<>(16);
            }
        }
        return this.columnMapEntry;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        // Only controls whose keys carry the dynamic-entry prefixes are built from the template.
        if (isDyItem(controlKey)) {
            BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
            Map<String, EntryTemplateConfig> entryconfiginfo = bgApplyENtryInfo.mergeAllEntryConfig();
            Map<String, String> columnMapEntry = getColumnMapEntry();
            String entryNumber = columnMapEntry.get(controlKey);
            // A key that is not in the column map is taken to be an entry key and its columns are
            // built. A known key is a column inside an entry and is handed to initControl with
            // that entry's column config.
            if (entryNumber == null) {
                entryNumber = controlKey;//分录模板可能配置的是多个分录,每个分录在页面模型中对应的key名称为分录key
                EntryTemplateConfig config = entryconfiginfo.get(entryNumber);
                if (config != null) {
                    Control entryControl = e.getControl();
                    if (entryControl != null) {
                        EntryGrid entryGrid = (EntryGrid) entryControl;
                        // Up to 10000 rows are shown on a single page.
                        entryGrid.setPageRow(10000);
                        // Columns are built only while the grid is still empty. onGetControl can
                        // run again for the same key, and building again would add every column to
                        // the grid a second time.
                        if (entryGrid.getItems().isEmpty()) {
                            //创建列 分录编码，分录的行，列配置，
                            EntryAp entryAp = createEntryAp(entryNumber, config);
                            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                            addThisViewToEntryGrid(entryGrid, fieldEdits);
                        }
                    }
                }
            } else {
                EntryTemplateConfig config = entryconfiginfo.get(entryNumber);
                EntryGrid grid = (EntryGrid) this.getControl(entryNumber);
                ApplyTemplateUtils.initControl(e, controlKey, entryNumber, grid, config.getEntryColumns());
            }
        }
    }

    /**
     * 判断控件是否是动态创建的
     */
    private boolean isDyItem(String controlKey) {
        return controlKey.startsWith("h_") || controlKey.startsWith("e_")
                || controlKey.startsWith("bizentryentity")
                || controlKey.startsWith("entryentity")
                || controlKey.startsWith("s_")
                || controlKey.startsWith("splitentryentity");
    }

    /**
     * 设置模板所有列的view,并加入分录控件
     */
    private void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits) {
        // Only top-level controls are added to the grid. Nested columns stay inside their
        // containers and only get the view set.
        for (Control fieldEdit : fieldEdits) {
            //处理容器控件
            if (fieldEdit instanceof Container) {
                // Operation columns are containers, but their children are not walked; only the
                // column itself gets the view.
                if (fieldEdit instanceof OperationColumn) {//操作列
                    fieldEdit.setView(getView());
                } else {
                    // Child columns get the view before their container.
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems());//子列数据
                    fieldEdit.setView(getView());
                }
            } else if (fieldEdit instanceof Control) {
                fieldEdit.setView(getView());
            }
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * 设置模板所有列的view
     */
    private void addThisViewToEntryEditField(List<Control> items) {
        for (Control fieldEdit : items) {
            //处理容器控件
            if (fieldEdit instanceof Container) {
                if (fieldEdit instanceof OperationColumn) {//操作列
                    fieldEdit.setView(getView());
                } else {
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems());//子列数据
                    fieldEdit.setView(getView());
                }
            } else if (fieldEdit instanceof Control) {
                fieldEdit.setView(getView());
            }
        }
    }

    /**
     * 从页面缓存或页面参数中获取申报模板信息,申报模板详细规则json
     */
    protected BgApplyENtryInfo getEntryInfoFromFormParam() {
        // The result is kept in the field after the first call. The page cache takes priority over
        // the form parameter, and null is returned when neither holds the template.
        if (templateInfo == null) {
            String formatSetInfo = getPageCache().get("bgApplyENtryInfo");
            if (formatSetInfo != null) {
                templateInfo = SerializationUtils.fromJsonString(formatSetInfo, BgApplyENtryInfo.class);
            } else {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String paramStr = (String) formShowParameter.getCustomParam("bgApplyENtryInfo");
                if (paramStr != null) {
                    templateInfo = SerializationUtils.fromJsonString(paramStr, BgApplyENtryInfo.class);
                }
            }
        }
        return templateInfo;
    }

    /**
     * 获取申报方案Id
     */
    protected Long getSchemeId() {
        // The scheme on the bill comes first, then the schemeId form parameter. When both are
        // missing, KDBizException is thrown.
        Long schemeId = (Long) this.getValue("applyscheme", "id");
        if (schemeId == null) {
            schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
            if (schemeId == null) {
                throw new KDBizException(ResManager.loadKDString("获取关联申报方案失败。", "BgApplyBillBasePlugin_12", "epm-eb-formplugin", new Object[0]));
            }
        }
        return schemeId;
    }

    /**
     * 获取申报组织Id
     */
    protected Long getBgOrgId() {
        long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("orgId").toString());
        // An org id of 0 counts as missing and raises KDBizException.
        if (orgId == 0) {
            throw new KDBizException(ResManager.loadKDString("获取申报组织信息失败。", "BgApplyBillBasePlugin_13", "epm-eb-formplugin", new Object[0]));
        }
        return orgId;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("viewrejectlog".equals(key)) {//查看驳回信息查询
            handleViewRejectClick();
        } else if ("btn_bizimport".equals(key)) {//业务导入
            bizEntryEntityImport();
        } else if ("btn_bizexport".equals(key)) {//业务导出
            bizEntryEntityExport();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String billType = getBillType();//涉及到单据类型
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_setting"://打开单据设置界面
                showOpenSettingFrom();
                break;
            case "btn_stats"://打开汇总处理界面
                handleOpenStatsForm();
                break;
            case "btn_viewappbill":
                //预算情况表
                openAppBillCollectForm();
                break;
            case "btn_selappbill":
                openAppSelBillForm();
                break;
            case "view_workflow"://查看审批流程
                viewWorkFlow();
                break;
            case "btn_changeshow0":
            case "btn_changeshow1":
            case "btn_changeshow2":
                updateMemberShow(itemKey);
                break;
            case "btn_circulation"://流转
                showCirculationPage();
                break;
            case "btn_circulationrecord"://流转记录
                showCirculationRecordPage();
                break;
            case "close":
                closePage();
                break;
            case "btn_adjrecord":
                openAppAdjPage();
                break;
            case "btn_allowaddsign":
                //加签
                showAllowAddSignPage();
                break;
            case "btn_coordinate":
                //协调
                showCoordinatePage();
                break;
            case "btn_transfer":
                //转办
                showTransferPage();
                break;
            case "btn_examine_report":
                //检查报告
                showExamineReportPage();
                break;
            case "btn_examinecheck":
                // Central audit bill types check the eb_centralappbill record using the
                // applyAuditParam custom parameter. Apply and collect types check the
                // eb_bgapplybill record. A failed check marks cells, a passing one clears earlier
                // marks, and any other bill type does nothing.
                if (ApplyBillType.APPLYAUDIT.getNumber().equals(billType) || ApplyBillType.COLLECYAUDIT.getNumber().equals(billType)) {
                    //中央
                    DynamicObject dynamicObject_sp = BusinessDataServiceHelper.loadSingle(getBillId(),
                            "eb_centralappbill");
                    String cacheStr = (String) this.getView().getFormShowParameter().getCustomParam("applyAuditParam");
                    CentralAppShowInfo showInfo = SerializationUtils.fromJsonString(cacheStr, CentralAppShowInfo.class);
                    boolean examineCheck = new CommitExaminCheck().examineCheck2(Lists.newArrayList(new DynamicObject[]{dynamicObject_sp}),
                            this.getView(), this.getBillType(), showInfo);
                    if (!examineCheck) {
                        examineCheckMarkerColor();
                    } else {
                        restoreCellColor();
                    }
                } else if (billType.equals(ApplyBillType.APPLY.getNumber()) || billType.equals(ApplyBillType.COLLECY.getNumber())) {
                    //校验并给单元格标记颜色
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getBillId(),
                            "eb_bgapplybill");
                    boolean examineCheck = new CommitExaminCheck().examineCheck(Lists.newArrayList(new DynamicObject[]{dynamicObject}),
                            this.getView(), false);
                    if (!examineCheck) {
                        examineCheckMarkerColor();
                    } else {
                        restoreCellColor();
                    }
                }
                break;
            case "unsubmit":
            default:
                break;
        }
    }

    /**
     * 勾稽检查 标记颜色
     */
    private void examineCheckMarkerColor() {
        try {
            //恢复之前存在的颜色
            this.restoreCellColor();
            //标记颜色
            this.examineRemark();
        } catch (Exception e) {
            log.error("examine remark color error:",e);
            getView().showErrorNotification(ResManager.loadKDString("勾稽检查标记颜色失败。", "ReportPreparationListPlugin_45",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 重新标记之前,先恢复单元格的颜色
     */
    private void restoreCellColor() {

        String changeColorMapStr = this.getView().getPageCache().get("changeColorMapList");
        if (changeColorMapStr == null) {
            return;
        }
        List<Map<String, Map<String, List<String>>>> changeColorMapList =
                SerializationUtils.fromJsonString(changeColorMapStr, ArrayList.class);
        ArrayList<CellStyle> csList = new ArrayList<>();
        for(Map<String, Map<String, List<String>>> changeColorMap : changeColorMapList ) {
            Set<Map.Entry<String, Map<String, List<String>>>> changeColorMapEntrySet = changeColorMap.entrySet();

            for (Map.Entry<String, Map<String, List<String>>> entry : changeColorMapEntrySet) {
                AbstractGrid grid = (AbstractGrid) this.getView().getControl(entry.getKey());
                //循环行，设置行颜色
                for (Map.Entry<String, List<String>> rowColEntry : entry.getValue().entrySet()) {
                    for (String rowkey : rowColEntry.getValue()) {
                        //不清空的话，嵌套的单元格都会变色
                        csList.clear();
                        CellStyle cs = new CellStyle();
                        //背景色
                        cs.setBackColor("#ffffff");
                        //列
                        cs.setFieldKey(rowkey);
                        //行-从0开始
                        cs.setRow(Integer.parseInt(rowColEntry.getKey()));
                        csList.add(cs);
                        grid.setCellStyle(csList);
                    }
                }
            }
        }
    }

    /**
     * 报审、预算模板标记颜色
     */
    private void examineRemark() {
        //获取勾稽检查结果
        Long billId = getBillId();
        // A null or 0 bill id means there is no saved bill to look up results for, so no cells are
        // marked.
        if (billId != null && billId != 0) {
            List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListNew(Collections.singletonList(billId));
            // With no check reports the cells stay as restoreCellColor left them.
            if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
                return;
            }
            //根据勾稽编码 查询出来 勾稽公式的颜色
            Set<String> examineNumbers = examineCheckReportV1List.stream().map(ExamineCheckReportV1::getExamineNumber).collect(Collectors.toSet());
            Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers, this.getModelId());
            //根据不同的勾稽结果，分别标记颜色。
            this.updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
        }
    }

    /**
     * 根据不同的勾稽结果标记颜色
     *
     * @param examineCheckReportV1List   勾稽检查结果
     * @param examineNoPassSignColor     勾稽标记颜色
     */
    public void updateCellColorByExamineCheckResult(List<ExamineCheckReportV1> examineCheckReportV1List, Map<String, String> examineNoPassSignColor) {
        if (examineCheckReportV1List != null && !examineCheckReportV1List.isEmpty() && examineNoPassSignColor.size() != 0) {
            //通过view 或者 PageCache获取模板信息
            BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();

            List<Map<String, Map<Integer, Set<String>>>> changeColorMapList = new ArrayList<>(16);
            for (ExamineCheckReportV1 examineCheckReportV1 : examineCheckReportV1List) {
                //获取勾稽检查
                if (examineCheckReportV1.getExamineCheckResultEnum() != ExamineCheckResultEnum.NoExamine && examineCheckReportV1.getExamineCheckResultEnum() != ExamineCheckResultEnum.Pass) {
                    //获取勾稽检查结果的不通过成员
                    List<ExamineCheckMemGroup> noPassMemberGroups = ExamineReportUtils.getNoPassMemberGroupV1(examineCheckReportV1);
                    for (ExamineCheckMemGroup noPassMemberGroup : noPassMemberGroups) {
                        // Groups with no dimensions or no member keys cannot be placed in any cell
                        // and are skipped.
                        if (noPassMemberGroup.getDimNums() == null || noPassMemberGroup.getDimNums().length == 0 || noPassMemberGroup.getMemberKeys().size() == 0) {
                            continue;
                        }
                        //通过成员获取标记颜色单元格位置
                        Map<String, Map<Integer, Set<String>>> changeColorMap = this.obtainDimensionMember(entryInfoFromFormParam, noPassMemberGroup);
                        if (!changeColorMap.isEmpty()) {
                            //标注颜色，并收集
                            this.updateCellColorByPosition(changeColorMap, examineNoPassSignColor, examineCheckReportV1);
                            changeColorMapList.add(changeColorMap);
                        }
                    }
                }
            }

            //缓存
            this.getView().getPageCache().put("changeColorMapList", SerializationUtils.toJsonString(changeColorMapList));
        }
    }

    /**
     * 通过获取出来的单元格位置标记颜色
     *
     * @param changeColorMap         表单和标记颜色单元格映射
     * @param examineNoPassSignColor 勾稽标记颜色
     * @param examineCheckReportV1   勾稽检查结果
     */
    private void updateCellColorByPosition(Map<String, Map<Integer, Set<String>>> changeColorMap, Map<String, String> examineNoPassSignColor, ExamineCheckReportV1 examineCheckReportV1) {
        //  勾稽标记颜色
        String backColor = examineNoPassSignColor.get(examineCheckReportV1.getExamineNumber());
        ArrayList<CellStyle> csList = new ArrayList<>();
        Set<Map.Entry<String, Map<Integer, Set<String>>>> changeColorMapEntrySet = changeColorMap.entrySet();
        for (Map.Entry<String, Map<Integer, Set<String>>> entry : changeColorMapEntrySet) {
            AbstractGrid grid = (AbstractGrid) this.getView().getControl(entry.getKey());
            //循环行，设置行颜色
            for (Map.Entry<Integer, Set<String>> rowColEntry : entry.getValue().entrySet()) {
                for (String rowkey : rowColEntry.getValue()) {
                    //不清空的话，嵌套的单元格都会变色
                    csList.clear();
                    CellStyle cs = new CellStyle();
                    //背景色
                    cs.setBackColor(backColor);
                    //列
                    cs.setFieldKey(rowkey);
                    //行-从0开始
                    cs.setRow(rowColEntry.getKey());
                    csList.add(cs);
                    grid.setCellStyle(csList);
                }
            }
        }
    }


    /**
     * 获取不通过成员组所在的单元格位置
     *
     * @param bgApplyENtryInfo   申报模板
     * @param noPassMemberGroup  成员组信息
     * @return 分录标识到行号及列标识的映射
     */
    protected Map<String, Map<Integer, Set<String>>> obtainDimensionMember(BgApplyENtryInfo bgApplyENtryInfo, ExamineCheckMemGroup noPassMemberGroup) {
        getBillType();
        //获取所有表单收集模板
        Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
        //获取业务维度和业务、数据视图信息
        Long bizCtrlRangeId = this.getBizCtrlRangeId();
        //维度以及维度视图信息
        Map<String, Long> viewMap = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);

        Map<String, Map<Integer, Set<String>>> changeColorMap = new HashMap<>(16);
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            EntryTemplateConfig entryConfig = entry.getValue();
            String entityKey = entry.getKey();
            EntryGrid control = (EntryGrid) this.getView().getControl(entityKey);
            DynamicObject[] entryData = control.getEntryData().getDataEntitys();

            //跳过业务组织分录和无数据的分录
            if (entityKey.startsWith("bizentryentity") || (entryData == null || entryData.length == 0)) {
                continue;
            }
            // 拆分列的类型（类型一：维度成员列，类型二：明细列）
            List<BaseColumn> measureCols = new ArrayList<>(16);
            List<BaseColumn> dimensionCols = new ArrayList<>(16);
            //列对象
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
            // Columns whose key ends with "_text" are left out. Row and relation dimensions
            // identify rows, and DimensionData columns carry the column members.
            List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
            for (BaseColumn column : columns) {
                if (column.getType() == ColumnEnum.RowDimension || column.getType() == ColumnEnum.RelationDimension) {
                    dimensionCols.add(column);
                } else if (column.getType() == ColumnEnum.DimensionData) {
                    measureCols.add(column);
                }
            }
            //获得每列的维度成员
            Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, Long.valueOf(entryConfig.getDatasetId()), modelCacheHelper, true);

            Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);

            // Row index i counts from 0, which matches the 0-based row used by CellStyle.setRow.
            for (int i = 0; i < entryData.length; i++) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity(entityKey, i);
                //每行维度成员
                Map<String, String> rowMemMap = new HashMap<>(16);
                for (BaseColumn column : dimensionCols) {
                    String dimNumber = null;
                    //维度行
                    if (column instanceof RowDimensionColumn) {
                        dimNumber = ((RowDimensionColumn) column).getDimNumber();
                    }
                    Object o = rowObj.get(column.getKey());
                    // Each dimension cell is read as a member object whose primary key is a Long
                    // member id. A member not found in the cached view is left out of the row's
                    // map.
                    long memberId = (Long) ((DynamicObject) o).getPkValue();
                    Member member = modelCacheHelper.getMember(dimNumber, viewMap.get(dimNumber), memberId);
                    if (member != null) {
                        rowMemMap.put(dimNumber, member.getNumber());
                    }
                }

                allRowDimMembers.put(i, rowMemMap);
            }

            //获取模板中设置所有默认和固定成员
            Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);

            //将所有的动态维度和隐藏维度放一起。将所有维度成员合并为一个Map
            Map<String, Set<String>> dimGroups = new HashMap<>(16);
            // All member maps are merged per dimension only to collect the set of dimension
            // numbers the entry uses.
            BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
            allRowDimMembers.values().forEach((e) -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
            allColDimMembers.values().forEach((e) -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));

            //判断模板中的所有维度是否都在勾稽检查出错的维度里
            Set<String> dimNumberSet = new HashSet<>(Arrays.asList(noPassMemberGroup.getDimNums()));
            // An entry qualifies only when every dimension it uses (fixed or default members, row
            // dimensions and column dimensions) is among the failed group's dimensions. For
            // example, a template using Entity, Account and Period matches a group over Entity,
            // Account, Period and Version, but is skipped for a group over Entity and Account
            // only.
            boolean isContains = dimNumberSet.containsAll(dimGroups.keySet());
            if (!isContains) {
                continue;
            }

            //获取出错维度的所有组合成员，查找出所在的单元格位置。
            HashMap<Integer, Set<String>> colorMap = new HashMap<>(16);
            for (String[] memberKey : noPassMemberGroup.getMemberKeys()) {
                Integer index = null;
                String key = null;
                Set<String> memberSet = new HashSet<>(Arrays.asList(memberKey));

                //用行成员去匹配，是不是所有维度成员都在行成员中。
                for (Map.Entry<Integer, Map<String, String>> mapEntry : allRowDimMembers.entrySet()) {
                    // The first row whose member numbers all appear in this key gives the row
                    // index, and the search stops there, so later rows with the same members are
                    // never marked. A row whose member map is empty matches every key.
                    if (memberSet.containsAll(mapEntry.getValue().values())) {
                        index = mapEntry.getKey();
                        break;
                    }
                }
                //没找到行，列没必要找。
                if (index == null) {
                    // Without a matching row there is no cell to mark, so the columns are not
                    // searched.
                    continue;
                }

                //行已经找到，找列的数据位置，将行列的位置取交集就是标记颜色的单元格。
                Set<String> colDimNums = entryConfig.getColDimNums();
                for (Map.Entry<String, Map<String, String>> colMapEntry : allColDimMembers.entrySet()) {
                    // The column's members are copied and narrowed to the template's column
                    // dimensions before matching, so members of other dimensions that this column
                    // carries cannot block the match. A column left with no members matches any
                    // key.
                    Map<String, String> map = new HashMap<>(colMapEntry.getValue());
                    map.entrySet().removeIf(e -> !colDimNums.contains(e.getKey()));
                    if (memberSet.containsAll(map.values())) {
                        key = colMapEntry.getKey();
                        break;
                    }
                }

                //如果列没找到，不用标识颜色
                if (key == null) {
                    continue;
                }

                //同一行可能有多个列需要标记，需要加入一个集合中
                colorMap.computeIfAbsent(index, k -> new HashSet<>(16)).add(key);
            }
            // Entries with no matched cell are left out, so an empty result means nothing to
            // color.
            if (!colorMap.isEmpty()) {
                changeColorMap.put(entityKey, colorMap);
            }
        }
        return changeColorMap;
    }
}
