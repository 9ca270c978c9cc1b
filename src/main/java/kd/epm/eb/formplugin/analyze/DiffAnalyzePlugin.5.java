package kd.epm.eb.formplugin.analyze;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.analyze.command.SwitchColDimensionCommand;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class DiffAnalyzePlugin extends AbstractFormPlugin
        implements ISpreadBaseSupport, SpreadActionListener, ClickListener, BeforeF7SelectListener, AfterF7SelectListener,
        IDiffAnalyzePlugin, DiffAnalyzeMenuActions, DiffAnalyzePluginConstant, CellClickListener, RowClickEventListener {

    private IDiffAnalyzeSpreadManager spreadManager = null;
    private Map<String, String> dimCtrlKeyMap = null;
    private Map<String, String> f7KeyDimMap = null;
    private Map<String, String> f7KeyDimMap2 = null;
    private Map<String, String> f7KeyDimMapMul = null;
    private Map<String, String> f7KeyDimMapPage = null;
    private List<Dimension> allDims = null;
    private Map<String, Long> dimemsionViews = null;
    private Map<String, String> colIndexNameMap = null;
    private boolean isAdminMode = false;

    private IModelCacheHelper modelCacheHelper = null;

    @Override
    public void displayDimInfoOnStatusBar(SpreadSelector selector) {
        StringBuilder cellMsg = new StringBuilder();
        if (selector != null) {
            int r = selector.getStartRow();
            int c = selector.getStartCol();
            spreadManager = getSpreadManager();
            int schemeowIndex = spreadManager.getSchemeRowIndex();
            // Sheet 索引
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            List<DiffCellDimMember> rowCells = spreadManager.getRowCellDimMembers();
            List<DiffCellDimMember> colCells = spreadManager.getColCellDimMembers();
            // Row 0 is excluded, and r must be a valid index into the row members; otherwise the
            // status bar is cleared.
            if (rowCells != null && r > 0 && r < rowCells.size()) {
                DiffCellDimMember rowCell = rowCells.get(r);
                if (rowCell != null && rowCell.getDimNumber() != null) {
                    modelCacheHelper = getModelCacheHelper();
                    dimemsionViews = getDimensionViews();
                    // Entries are pushed column first, then row, then each parent upward, so
                    // popping prints the outermost parent first and the column member last.
                    Stack<String> stack = new Stack<>();
                    // Each dimension is shown once; a parent on a dimension already shown is
                    // skipped.
                    Set<String> dimNumbers = new HashSet<>(16);
                    String memNumber;
                    Dimension dimension;
                    Member member;
                    // Column 0 holds the row dimension and is excluded; without a valid column
                    // cell only the row path is shown.
                    if (colCells != null && c > 0 && c < colCells.size()) {
                        DiffCellDimMember colCell = colCells.get(c);
                        if (colCell != null
                                && colCell.getDimNumber() != null) {
                            dimension = modelCacheHelper.getDimension(colCell.getDimNumber());
                            memNumber = colCell.getMemNumber();
                            // 预算期间使用方案行单元格中的选定期间显示
                            if (dimension != null && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                                ECell schemeCell = sheet.getECellNotAdd(schemeowIndex, c);
                                if (schemeCell != null && schemeCell.getUserObject(
                                        "leadPeriod") != null) {
                                    memNumber = schemeCell.getUserObject("leadPeriod") + "";
                                }
                            }
                            member = modelCacheHelper.getMember(colCell.getDimNumber(),
                                    dimemsionViews.get(colCell.getDimNumber()),
                                    memNumber);
                            // A missing dimension or member is shown as a localized "does not
                            // exist" text, so every level still gets a "name:member" entry.
                            stack.push((dimension != null ? dimension.getName() :
                                    ResManager.loadResFormat("维度“%1”不存在。", "DiffAnalyzePlugin_40", "epm-eb-formplugin", colCell.getDimNumber())) + ":" +
                                    (member != null ? member.getName() :
                                            ResManager.loadResFormat("维度成员%1不存在。", "DiffAnalyzePlugin_39", "epm-eb-formplugin", memNumber))
                            );
                            dimNumbers.add(colCell.getDimNumber());
                        }
                    }
                    dimension = modelCacheHelper.getDimension(rowCell.getDimNumber());
                    member = modelCacheHelper.getMember(rowCell.getDimNumber(),
                            dimemsionViews.get(rowCell.getDimNumber()),
                            rowCell.getMemNumber());
                    stack.push((dimension != null ? dimension.getName() :
                            ResManager.loadResFormat("维度“%1”不存在。", "DiffAnalyzePlugin_40", "epm-eb-formplugin", rowCell.getDimNumber())) + ":" +
                            (member != null ? member.getName() :
                                    ResManager.loadResFormat("维度成员%1不存在。", "DiffAnalyzePlugin_39", "epm-eb-formplugin", rowCell.getMemNumber()))
                    );
                    dimNumbers.add(rowCell.getDimNumber());
                    //向上父级
                    if (rowCell.getUpperDimParent() != null) {
                        // Walks up until a cell has no parent; the loop runs only when at least
                        // one parent exists.
                        do {
                            rowCell = rowCell.getUpperDimParent();
                            if (!dimNumbers.contains(rowCell.getDimNumber())) {
                                dimension = modelCacheHelper.getDimension(rowCell.getDimNumber());
                                member = modelCacheHelper.getMember(rowCell.getDimNumber(),
                                        dimemsionViews.get(rowCell.getDimNumber()),
                                        rowCell.getMemNumber());
                                stack.push((dimension != null ? dimension.getName() :
                                        ResManager.loadResFormat("维度“%1”不存在。", "DiffAnalyzePlugin_40", "epm-eb-formplugin", rowCell.getDimNumber())) + ":" +
                                        (member != null ? member.getName() :
                                                ResManager.loadResFormat("维度成员%1不存在。", "DiffAnalyzePlugin_39", "epm-eb-formplugin", rowCell.getMemNumber()))
                                );
                                dimNumbers.add(rowCell.getDimNumber());
                            }
                        } while (rowCell.getUpperDimParent() != null);
                    }
                    while (!stack.empty()) {
                        cellMsg.append(stack.pop()).append(" ");
                    }
                }
            }
        }
        // Also runs for a null selector or out-of-range cells, which writes an empty message.
        getspreadContainer().setDisplayContent("", cellMsg.toString(), "");
    }

    @Override
    public boolean isClickRowDimCell(SpreadSelector selector) {
        // Row dimension cells sit in column 0 below rows 0 and 1.
        return selector.getStartRow() > 1 && selector.getStartCol() == 0;
    }

    @Override
    public boolean isClickColDimCell(SpreadSelector selector) {
        // Column dimension cells sit in row 0, excluding column 0.
        return selector.getStartCol() > 0 && selector.getStartRow() == 0;
    }

    public void cellClick(SpreadSelector selector) {
        // 判断当前模型是否为管理员模式
        if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) {
            isAdminMode = true;
            return;
        }
        handleCellClick(selector);
    }

    @Override
    public List<Dimension> getAllDimension() {
        // Built once per plugin instance, ordered by ascending dimension seq.
        if (allDims == null) {
            allDims = getModelCacheHelper().getDimensionList(getDatasetId()).stream().sorted(Comparator.comparingInt(Dimension::getSeq)).collect(Collectors.toList());
        }
        return allDims;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only rows added while an "opKey" is cached are initialised; other row additions are left
        // as they are.
        String opKey = getCache("opKey");
        if (opKey == null) {
            return;
        }
        if (e.getRowDataEntities() != null) {
            CardEntry cardEntry = this.getView().getControl("entryentity");
            // Only the first of the added rows is set up.
            int rowIndex = e.getRowDataEntities()[0].getRowIndex();
            getModel().updateCache();
            // Each new row gets a freshly generated global id.
            getModel().getEntryEntity("entryentity").get(rowIndex).set("id", DBServiceHelper.genGlobalLongId());
            //数值列
            if ("newdataentry".equals(opKey)) {
                getModel().getEntryEntity("entryentity").get(rowIndex).set("col_type", DataRowEnum.DATA.getIndex());
                // The default name uses the row index, e.g. the row at index 2 becomes "数值列2".
                getModel().setValue("col_name",ResManager.loadResFormat( "数值列%1","DiffAnalyzePlugin_15", "epm-eb-formplugin",rowIndex), rowIndex);
                // 隐藏公式显示框和公式编辑按钮
                cardEntry.setChildVisible(false, rowIndex, "col_exprdisplay", "editcol");
                // All card F7s are hidden first, so only the current scheme's dimensions are shown
                // again below.
                cardEntry.setChildVisible(false, rowIndex, F7_KEYS_CARD);
                // 对应维度的F7显示
                Set<String> schemeDims = getSchemeDims();
                if (schemeDims != null && schemeDims.size() > 0) {
                    String[] dimCtrlKeys = new String[schemeDims.size()];
                    String[] dimCtrlOpKeys = new String[schemeDims.size()];
                    int i = 0;
                    for (String dimNumber : schemeDims) {
                        // Type 3 gives the card field key "col_" plus the dimension's control key.
                        dimCtrlKeys[i++] = dimNumber2CtrlKey(dimNumber, 3);
                    }
                    cardEntry.setChildVisible(true, rowIndex, dimCtrlKeys);
                    cardEntry.setChildVisible(true, rowIndex, dimCtrlOpKeys);
                }

            } else if ("newexprentry".equals(opKey)) {
                getModel().getEntryEntity("entryentity").get(rowIndex).set("col_type", DataRowEnum.CUSTOM.getIndex());
                getModel().setValue("col_name", ResManager.loadResFormat( "公式列%1","DiffAnalyzePlugin_16", "epm-eb-formplugin",rowIndex), rowIndex);
                // 隐藏维度F7、期间偏移和editcol1，显示公式显示框
                cardEntry.setChildVisible(false, rowIndex, F7_KEYS_CARD);
                cardEntry.setChildVisible(false, rowIndex, "col_periodoffset");
                cardEntry.setChildVisible(false, rowIndex, "editcol1");
                cardEntry.setChildVisible(true, rowIndex, "col_exprdisplay");
            }
        }
    }

    @Override
    public Map<String, String> getF7KeyDimMap() {
        if (f7KeyDimMap == null) {
            // One call fills all four F7 key maps; each getter triggers it when its own map is
            // still null.
            cacheF7KeyDimMap();
        }
        return f7KeyDimMap;
    }

    /**
     * Type 1 gives "ebf7_<key>_p", 2 gives "ebf7_<key>_p1", 3 gives "col_<key>", any other type
     * gives null, e.g. key "x" with type 3 gives "col_x". A dimension without a control key throws
     * KDBizException.
     */
    private String dimNumber2CtrlKey(String dimNumber, int ctrlKeyType) {
        dimCtrlKeyMap = getDimCtrlKeyMap();
        if (dimCtrlKeyMap.containsKey(dimNumber)) {
            if (ctrlKeyType == 1){
                return "ebf7_" + dimCtrlKeyMap.get(dimNumber) + "_p";
            } else if (ctrlKeyType == 2){
                return "ebf7_" + dimCtrlKeyMap.get(dimNumber) + "_p1";
            } else if (ctrlKeyType == 3){
                return "col_" + dimCtrlKeyMap.get(dimNumber);
            } else {
                return null;
            }
        } else {
            throw new KDBizException(ResManager.loadResFormat("维度“%1”不存在。", "DiffAnalyzePlugin_40", "epm-eb-formplugin",dimNumber));
        }
    }

    private Map<String, String> getF7KeyDimMap2() {
        if (f7KeyDimMap2 == null) {
            cacheF7KeyDimMap();
        }
        return f7KeyDimMap2;
    }

    @Override
    public Map<String, String> getF7KeyDimMapMul() {
        if (f7KeyDimMapMul == null) {
            cacheF7KeyDimMap();
        }
        return f7KeyDimMapMul;
    }

    @Override
    public Map<String, String> getF7KeyDimMapPage() {
        if (f7KeyDimMapPage == null) {
            cacheF7KeyDimMap();
        }
        return f7KeyDimMapPage;
    }

    /**
     * 1、清空表格
     * 2、重新生成数值列和公式列的表格
     * 3、对于不同的列配置，生成不同的界面
     * 	3.1 自定义公式：生成公式输入
     * 	3.2 维度普通使用：赋值对应维度
     *  3.3 维度setSecondPage：清空对应维度的值
     */
    protected Set<String> displaySchemeConfig(DynamicObject scheme) {
        // A null scheme throws; a scheme without entries returns an empty set and leaves the grid
        // unchanged.
        if (scheme != null) {
            DynamicObjectCollection entrys = scheme.getDynamicObjectCollection("entryentity");
            if (entrys == null || entrys.isEmpty()) {
                return Collections.emptySet();
            }
            IDataModel dataModel = getModel();
            modelCacheHelper = getModelCacheHelper();
            String schemeConfigJson = scheme.getString("configjson");
            // Without config JSON the map is empty, so the default column dimension falls back to
            // the budget period.
            Map<String, String> schemeConfigMap = StringUtils.isNotEmpty(schemeConfigJson) ?
                    (Map<String, String>) SerializationUtils.fromJsonString(schemeConfigJson, Map.class) : new HashMap<>(16);
            // 页面维度F7设置
            setPageF7(schemeConfigMap);
            // 按方案的默认列维度切换列维度
            List<String> switchColDims = getSwitchColDims();
            String defColDimension = schemeConfigMap.get("def_col_dimension");
            if (defColDimension == null) {
                defColDimension = SysDimensionEnum.BudgetPeriod.getNumber();
            }
            updateByWhichDimLabels();
            updateByWhichDimLabel(defColDimension);
            // The column dimension is switched, and the spread refreshed, only if it is switchable
            // and differs from the current one.
            if (switchColDims.contains(defColDimension) &&
                    !defColDimension.equals(getCurrentColDimension())) {
                new SwitchColDimensionCommand(defColDimension, defColDimension,
                        RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), getSpreadManager()).execute(this);
                refreshSpread();
            }
            int size = entrys.size();
            dimCtrlKeyMap = getDimCtrlKeyMap();
            colIndexNameMap = cacheColIndexNameMap(entrys, true, true);
            Set<Integer> dataRows = new HashSet<>(16);//数值列index集合
            Set<Integer> exprRows = new HashSet<>(16);
            Set<String> visibleKeys = new HashSet<>(16);
            Set<String> schemeDims = new HashSet<>(16);
            // Column config keys that are not dimensions of this dataset are skipped below;
            // "_PERIOD_OFFSET" is handled before that check.
            Set<String> allDimNumbers = getAllDimension().stream().map(e1->e1.getNumber()).collect(Collectors.toSet());
            // 删除表格数据
            dataModel.deleteEntryData("entryentity");
            dataModel.beginInit();
            dataModel.batchCreateNewEntryRow("entryentity", size);
            for (int i = 0; i < size; i++) {
                DynamicObject entry = entrys.get(i);
                int coltype = entry.getInt("coltype");
                dataModel.setValue("col_type", coltype, i);
                dataModel.setValue("col_name", entry.getString("colname"), i);
                String colconfigjson = entry.getString("colconfigjson");
                String entryId = entry.getString("id");
                // 解析colconfigjson，表格赋值
                dataModel.getEntryRowEntity("entryentity", i).set("id", entryId);
                Map<String, String> colConfigMap = null;
                if (StringUtils.isEmpty(colconfigjson)) {
                    colConfigMap = new HashMap<>(1);
                } else {
                    colConfigMap = (Map<String, String>) SerializationUtils.fromJsonString(colconfigjson, Map.class);
                }
                if (DataRowEnum.DATA.getIndex() == coltype) {
                    dataRows.add(i);
                    for (Map.Entry<String, String> e : colConfigMap.entrySet()) {
                        if ("_PERIOD_OFFSET".equals(e.getKey()) && e.getValue() != null) {
                            // Period letters are stripped, e.g. "-1Y" becomes "-1" and "2M"
                            // becomes "2".
                            String offsetValue = e.getValue().replaceAll("Y", "")
                                    .replaceAll("Q", "").replaceAll("M", "");
                            dataModel.setValue("col_periodoffset", offsetValue, i);
                        } else {
                            String dimNumber = e.getKey();
                            String memNumber = e.getValue();
                            if(!allDimNumbers.contains(dimNumber))
                            {
                                continue;
                            }
                            String ctrlKey_f7 = dimNumber2CtrlKey(dimNumber, 3);//数值列
                            String ctrlKey_f7card =  dimNumber2CtrlKey(dimNumber, 3);//数值列
                            // "_SECOND_PAGE" leaves the value empty but still shows the
                            // dimension's F7 and counts it as a scheme dimension.
                            if ("_SECOND_PAGE".equals(memNumber)) {
                                dataModel.setValue(ctrlKey_f7, null, i);
                                visibleKeys.add(ctrlKey_f7card);
                                schemeDims.add(dimNumber);
                            } else if (e.getValue() != null && !e.getKey().startsWith("_DIMVIEW_")) {
                                String viewId;
                                Member member;
                                // A view is used only when its id parses to a non-null id and the
                                // record exists in eb_dimensionview; otherwise the member is
                                // looked up without a view.
                                if ((viewId = colConfigMap.get("_DIMVIEW_" + dimNumber)) != null) {
                                    if (IDUtils.isNotNull(IDUtils.toLong(viewId))) {
                                        boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewId);
                                        if (exists) {
                                            member = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewId), memNumber);
                                            String key = dimNumber + "_" + entryId;
                                            // Cache key example: dimension "D1" on entry 123 gives
                                            // "D1_123".
                                            cacheEntryDimensionViews(key, IDUtils.toLong(viewId));
                                        } else {
                                            member = modelCacheHelper.getMember(dimNumber, null, memNumber);
                                        }
                                    } else {
                                        // 未取到视图信息
                                        member = modelCacheHelper.getMember(dimNumber, null, memNumber);
                                    }
                                } else {
                                    member = modelCacheHelper.getMember(dimNumber, null, memNumber);
                                }
                                // The member id is filled only if the member is found and the user
                                // has permission; otherwise the F7 stays empty but visible.
                                if (member != null && !getMemberPerm().isNoperm(dimNumber, memNumber, IDUtils.toLong(viewId))) {
                                    dataModel.setValue(ctrlKey_f7, member.getId(), i);
                                }
                                visibleKeys.add(ctrlKey_f7card);
                                schemeDims.add(dimNumber);
                            }
                        }
                    }
                } else if (DataRowEnum.CUSTOM.getIndex() == coltype) {
                    exprRows.add(i);
                    String expr = colConfigMap.get("_EXPRESSION"),
                            expr_disp = colConfigMap.get("_EXPRESSION_DISP"),
                            fm = colConfigMap.get("_DISP_FORMAT");
                    dataModel.setValue("col_expr", expr, i);
                    dataModel.setValue("col_exprdisplay", expr_disp, i);
                    dataModel.setValue("col_type", DataRowEnum.CUSTOM.getIndex(), i);
                    dataModel.setValue("col_fm", fm, i);
                }
            }
            dataModel.endInit();
            CardEntry cardEntry = this.getView().getControl("entryentity");
            // 卡片区域输入框显示与隐藏
            for (Integer r : exprRows) {
                cardEntry.setChildVisible(false, r, F7_KEYS_CARD);
                cardEntry.setChildVisible(false, r, "col_periodoffset");
                cardEntry.setChildVisible(true, r, "col_exprdisplay", "editcol");
                cardEntry.setChildVisible(false, r, "editcol1");
            }
            for (Integer r : dataRows) {
                cardEntry.setChildVisible(false, r, F7_KEYS_CARD);
                cardEntry.setChildVisible(false, r, "col_exprdisplay", "editcol");
                cardEntry.setChildVisible(true, r, "editcol1");
                // visibleKeys is the union over all data rows, so every data row shows the F7 of
                // any dimension used by any data column.
                cardEntry.setChildVisible(true, r, visibleKeys.toArray(new String[0]));
            }
            this.getView().updateView("entryentity");
            // Holds the dimensions configured in any data column, including "_SECOND_PAGE" ones.
            return schemeDims;
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("暂无分析方案，加载失败。", "DiffAnalyzePlugin_21", "epm-eb-formplugin", new Object[0]));
        }
    }
}
