package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.stream.Collectors;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport, ApproveBillEditSupport {
    private static Log log = LogFactory.getLog(DynamicReportProcess.class);

    @Override
    protected void hideOrShowMenu() {
    }

    @Override
    protected void replaceFormulaCellValue(int displayTypeIndex) {
        ITemplateModel templateModel = getTemplateModel();
        // Without formulas there is nothing to replace.
        if (templateModel.getFormulaMap() == null || templateModel.getFormulaMap().isEmpty()) {
            return;
        }
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        Long modelId = templateModel.getModelId();

        // Stays 0 when there is no current entity view id.
        Long entityViewId = 0L;
        String currentEntityViewId = getCurrentEntityViewId();
        if (StringUtils.isNotBlank(currentEntityViewId)) {
            entityViewId = IDUtils.toLong(currentEntityViewId);
        }

        String entityPageView = null;
        Set<String> rowcolDims = templateModel.getRowcolDims();

        // When the entity is not on rows or columns, the first of its members is taken as the page
        // entity, and its name is resolved through the entity view. entityPageView stays null when
        // the entity is on a row or column, or when the member is not found.
        if (!rowcolDims.contains(SysDimensionEnum.Entity.getNumber())) {

            Set<String> numbers = getSpreadManager().getAlldimensionWithMembers().get(SysDimensionEnum.Entity.getNumber());
            if (numbers != null && !numbers.isEmpty()) {

                String entityNumberPageView = numbers.iterator().next();

                Long viewId = templateModel.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
                Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumberPageView);
                if (member != null) {
                    entityPageView = member.getName();
                }
            }
        }

        Map<String, Object> datasMap = TemplateFormulaUtil.ofDatasMap(this.getProcessType(),
                getTaskProcessId(),
                getCurrentEntityNumber(), dataUnit, modelId, displayTypeIndex, entityViewId, entityPageView);
        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(getSpreadContainer(), templateModel.getFormulaMap()
                , datasMap);
    }

    public void dataDetailsItem(Object args){
        FormShowParameter showParameter = new FormShowParameter();
        List<String> rowAndColDims=new ArrayList<>(10);
        addDims(rowAndColDims,getSpreadManager().getRowpartitionDims());
        addDims(rowAndColDims,getSpreadManager().getColpartitionDims());
        getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));
        getModelCacheHelper().getModelobj().getDimension().stream().forEach(e -> {
            dimenCnName.put(e.getNumber(), e.getName());
        });
        getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));
        // Stays 0 when there is no template base info.
        Long datasetId= 0L;
        BgTemplate bgTemplate=getTemplateBaseInfo();
        if (bgTemplate!=null) {
            datasetId = bgTemplate.getDatasetID();
        }
        Map<String,Map<String,String>> dimensionData=new LinkedHashMap<>(16);
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();
        for(int i = startRow; i <= endRow; ++i) {
            for(int j = startCol; j <= endCol; ++j) {
                // Each selected cell is keyed by the name built from its column and row. Cells
                // without dimension data are left out.
                indexName = BasedataUtil.loadIndexName(j,i);
                Map<String,String> dimenData =getDimenDataLocalCache(datasetId,i, j);
                if(dimenData==null || dimenData.size()==0)continue;
                dimensionData.put(indexName,dimenData);
            }
        }
        // The data key is written only when at least one cell had data; otherwise the value cached
        // earlier stays. SortField orders fields by name in the stored JSON.
        if (dimensionData.size()>0) getPageCache().put("eb_datadetails_data_key", JSON.toJSONString(dimensionData,SerializerFeature.SortField));
        visitDataDetailsPage(showParameter);
    }

    private FormShowParameter getFormShowParameterForDataUpdate() {
        FormShowParameter formShowParameter = new FormShowParameter();


        PageViewDimMember entityPageViewDims = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
        Set<String> entitys = new HashSet<>(10);
        if (entityPageViewDims != null) {
            String number = entityPageViewDims.getNumber();
            entitys.add(number);
        } else {
            // Entity members come from the page view when present, otherwise from the row dims,
            // then the column dims. A negative result is taken to mean the entity is not on rows.
            int indexOf = collectRowOrColDims(entitys, getSpreadManager().getRowpartitionDims(), getSpreadManager().getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
            if (indexOf < 0) {
                collectRowOrColDims(entitys, getSpreadManager().getColpartitionDims(), getSpreadManager().getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
            }
        }
        formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));
        dealBudgetIdsForSort(formShowParameter);
        return formShowParameter;
    }

    private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
        // Keys are kept in descending order, so the first value below belongs to the largest key.
        // Equal keys keep only the last value put. Example: keys 3.0 and 1.0 give the value stored
        // at 3.0.
        Map<Double, Long> map = new TreeMap<>(new Comparator<Double>() {
            @Override
            public int compare(Double o1, Double o2) {
                return o2.compareTo(o1);
            }
        });
        String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        PageViewDimMember budgetPeriodPageViewDims = getSpreadManager().getPageViewDims().get(periodDimKey);
        if (budgetPeriodPageViewDims != null) {
            String number = budgetPeriodPageViewDims.getNumber();
            Member member = modelCacheHelper.getMember(periodDimKey, null, number);
            loadAllLeafMember(map, Collections.singletonList(member));
        } else {
            Set<String> entitys = new HashSet<>(10);
            int indexOf = collectRowOrColDims(entitys, getSpreadManager().getRowpartitionDims(), getSpreadManager().getRowpartitionDimMems(), periodDimKey);
            // When the period is found on rows, nothing is loaded, the map stays empty and no
            // BUDGETPERIOD_KEY is set.
            if (indexOf < 0) {
                collectRowOrColDims(entitys, getSpreadManager().getColpartitionDims(), getSpreadManager().getRowpartitionDimMems(), periodDimKey);
                List<Member> collect = entitys.stream().map(number -> modelCacheHelper.getMember(periodDimKey, null, number)).collect(Collectors.toList());
                loadAllLeafMember(map, collect);
            }
        }
        if (map.size() > 0) {
            List<Long> periodList = map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
            formShowParameter.setCustomParam("BUDGETPERIOD_KEY", periodList.get(0));
        }
    }

    /**
     * 维度层级折叠与展开。
     */
    public void groupNodeChange(Object args) {
        if (args == null || !(args instanceof Map)) {
            return;
        }
        Map<String, Integer> cell = (Map<String, Integer>) ((Map) args).get("cell");
        if (cell != null) {
            int groupNodeType = cell.get("groupNodeType");
            boolean isExpand = groupNodeType == 1;
            int r = cell.get("r");
            int c = cell.get("c");

            EbSpreadManager ebSpreadManager = (EbSpreadManager) getSpreadManager();
            ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
            ECell eCell = sheet.getECellNotAdd(r, c);
            if (eCell != null) {
                String dimNumber = (String) eCell.getUserObject("dimnumber");
                String memNumber = (String) eCell.getUserObject("number");
                if (dimNumber != null && memNumber != null) {
                    // A dimension not among the row partition dims is treated as a column
                    // dimension.
                    boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);
                    if (isExpand) {
                        expandNode(ebSpreadManager, r, c, isRow, 0);
                    } else {
                        collapseNode(ebSpreadManager, r, c, isRow, 0);
                    }
                    // Row and column indexes shift after the toggle, so the empty-row and
                    // empty-column hiding is reapplied. The spread manager cache is copied under
                    // the current tab's key, and the stored hidden row and column lists are
                    // dropped.
                    if (isReportQueryProcess()) {
                        hideDisableMemberEmptyRowCols();
                        handleRowAndColVisable();
                        String tabKey = getPageCache().get("currentTabKey");
                        if (StringUtils.isNotEmpty(tabKey)) {
                            getPageCache().putBigObject("spread_mananger_cache_key" + tabKey, getPageCache().getBigObject("spread_mananger_cache_key"));
                        }
                        getPageCache().remove("hidedRows");
                        getPageCache().remove("hidedCols");
                    }
                }
            }
        }
    }

    /**
     * 行列效果隐藏 适用于改变全局树节点后
     **/
    public void handleRowAndColVisable() {
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");

        // Hiding happens only when the cached flag is exactly "false". A missing or other value
        // leaves rows and columns as they are.
        if ("false".equals(isEmptyrowsVisible)) {
            hideShowEmptyRows(false);
        }

        if ("false".equals(isEmptycolsVisible)) {
            hideShowEmptyCols(false);
        }
    }

    /**
     * 折叠节点，包含单节点折叠与全部折叠。
     */
    public void collapseNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow, int collapseLevel) {
        Map<String, Object> result = new HashMap<>(16);
        Stack<ECell> cells = new Stack<>();
        List<Integer> indexes = new LinkedList<>();
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        if (collapseLevel <= 0) {
            result = ebSpreadManager.collapseNode(r, c);
            indexes = (List<Integer>) result.get("indexes");
            cells.push(sheet.getECellNotAdd(r, c));
        } else {
            ECell eCell = sheet.getECellNotAdd(r, c);
            ECell nextCell = null;
            Integer selectedCellLevel = null, nextCellLevel = null;
            if (eCell != null && (selectedCellLevel = (Integer) eCell.getUserObject("level")) != null) {
                Integer targetLevel = selectedCellLevel + collapseLevel;
                // Walks forward from the next row or column. It stops at the first cell whose
                // level is not deeper than the selected one, which is where the subtree ends.
                // Cells without a level are skipped and do not stop the walk. Example: selected
                // level 2 with collapseLevel 1 gathers only level-3 descendants.
                for (int i = isRow ? r + 1 : c + 1, iEnd = isRow ? sheet.getMaxRowCount() : sheet.getMaxColumnCount(); i < iEnd; i++) {
                    nextCell = isRow ? sheet.getECellNotAdd(i, c) : sheet.getECellNotAdd(r, i);
                    if (nextCell != null && (nextCellLevel = (Integer) nextCell.getUserObject("level")) != null) {
                        if (nextCellLevel > selectedCellLevel) {
                            if (nextCellLevel.equals(targetLevel)) {
                                cells.push(nextCell);
                            }
                        } else break;
                    }

                }
                if (cells.size() > 0) {
                    Map<String, Object> subResult;
                    List<Integer> sunIndexes;
                    // The cells were pushed in ascending position, so they are popped from the
                    // farthest one back to the nearest. This also empties the stack, so on this
                    // path the group-node loop below finds no cells.
                    while (!cells.isEmpty() && (nextCell = cells.pop()) != null) {
                        subResult = ebSpreadManager.collapseNode(nextCell.getRow(), nextCell.getCol());
                        if (subResult != null && (sunIndexes = (List<Integer>) subResult.get("indexes")) != null && subResult.size() > 0) {
                            indexes.addAll(sunIndexes);
                        }
                    }
                }
            }
        }
        cacheSpreadManager();
        if (indexes.size() > 0) {
            getSpreadContainer().deleteRowCol(isRow ? indexes : null, isRow ? null : indexes);
            Set<Integer> refreshedRows = null;
            if (isRow && (refreshedRows = getRefreshedRows()) != null) {
                // Collapsed rows are deleted below r, so cached refreshed rows past r no longer
                // point at the same data. Only rows at or above r are kept.
                refreshedRows.removeIf(row -> row > r);
                cacheRefreshRows(refreshedRows);
            }
        }
        Collection<CellGroupNodeInfo> cellGroupNodeInfos = new LinkedList<>();
        List<Integer> groupRow = new ArrayList<>(16);
        for (ECell eCell : cells) {
            Integer groupNode, level;
            if (eCell == null || (groupNode = (Integer) eCell.getUserObject("groupNode")) == null || (level = (Integer) eCell.getUserObject("level")) == null) {
                continue;
            }
            if (isRow) {
                cellGroupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
            } else {
                // Column headers are sent with level minus 2 and the extra flag. Example: level 3
                // is sent as 1. Only cells with a real group node get their row enlarged to 60 and
                // aligned top-centre.
                cellGroupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level - 2, true));
                if (GroupNodeTypeEnum.NONE.getIndex() != groupNode) {
                    groupRow.add(eCell.getRow());
                }
            }
        }
        getSpreadContainer().setGroupColNode(cellGroupNodeInfos);
        if (groupRow.size() > 0) {
            getspreadContainer().setRowsHeight(groupRow, 60);
            List<CellArea> cellAreas = new ArrayList<>(16);
            for (Integer i : groupRow) {
                cellAreas.add(new CellArea(i, 0, 1, sheet.getMaxColumnCount()));
            }
            spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(cellAreas
                    , new CellStyleInfo().ofVa(VerticalAlignEnum.TOP).ofHa(HorizontalAlignEnum.Center))));
        }
    }

    /**
     * Passes level 0, so this collapses only the node at (r, c), the same as a single toggle.
     */
    public void collapseAll(int r, int c) {
        EbSpreadManager ebSpreadManager = (EbSpreadManager) getSpreadManager();
        if (ebSpreadManager == null || ebSpreadManager.getEbook() == null) {
            return;
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        if (sheet == null) return;
        ECell eCell = sheet.getECellNotAdd(r, c);
        if (eCell != null) {
            String dimNumber = (String) eCell.getUserObject("dimnumber");
            String memNumber = (String) eCell.getUserObject("number");
            if (dimNumber != null && memNumber != null) {
                boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);
                collapseNode(ebSpreadManager, r, c, isRow, 0);
            }
        }
    }

    public void expandAll(int r, int c) {
        EbSpreadManager ebSpreadManager = (EbSpreadManager) getSpreadManager();
        if (ebSpreadManager == null || ebSpreadManager.getEbook() == null) {
            return;
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        if (sheet == null) return;
        ECell eCell = sheet.getECellNotAdd(r, c);
        if (eCell != null) {
            String dimNumber = (String) eCell.getUserObject("dimnumber");
            String memNumber = (String) eCell.getUserObject("number");
            if (dimNumber != null && memNumber != null) {
                boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);
                // Expands up to 15 levels below the node. internalExpandNode recurses from 15 down
                // to 0, so at most 16 levels of nodes are expanded.
                expandNode(ebSpreadManager, r, c, isRow, 15);
            }
        }
    }

    /**
     * 展开节点，包含单节点展开与全部展开。
     * 若全部展开 则level等于15
     */
    public void expandNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow, int expandLevel) {
        Map<String, Object> result = new HashMap<>(16);
        internalExpandNode(ebSpreadManager, r, c, isRow, expandLevel, result);
        Integer count;
        // No "count" means nothing was expanded, and the method returns before the spread manager
        // is cached.
        if (result.get("count") == null) {
            return;
        }
        // The manager is cached as soon as something expanded, even if no cells come back below.
        cacheSpreadManager();

        count = (Integer) result.get("count");
        List<ECell> cells = (List<ECell>) result.get("cells");
        if (cells == null || cells.size() == 0) {
            return;
        }
        IEBook ebook = ebSpreadManager.getEbook();
        ISheet sheet = ebook.iterator().next();
        if (isRow) {
            // Opens the new rows in the grid, then clears the tags of the inserted cells from the
            // value-area start to the real last column.
            getSpreadContainer().insertRowsBelow(r, count, true);
            int valueAreaColStart = sheet.getValueAreaColStart();
            int realMaxCols = sheet.getRealMaxCols();
            getSpreadContainer().clearRowCellTags3(r, count, valueAreaColStart, realMaxCols);
        } else {
            getSpreadContainer().insertColsAfter(c, count, true);
            int startRow = sheet.getValueAreaRowStart();
            int endRow = sheet.getRealMaxRows();
            getSpreadContainer().clearColCellTags3(c, count, startRow, endRow);
        }
        getSpreadContainer().updateCellValue2(cells);
        Set<CellGroupNodeInfo> groupNodeInfos = new HashSet<>(16);
        List<Integer> groupRow = new ArrayList<>(16);
        cells.forEach(e1 -> {
            if (e1.getUserObject("groupNode") == null || e1.getUserObject("level") == null) {
                return;
            }
            // Leaf cells are always shown as NONE so they get no toggle. The row-height check
            // below still reads the stored groupNode, not this value.
            int groupIndex = Boolean.TRUE.equals(e1.getUserObject("isLeaf")) ? GroupNodeTypeEnum.NONE.getIndex() : (Integer) e1.getUserObject("groupNode");
            if (isRow) {
                groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e1.getRow(), e1.getCol(), groupIndex, (Integer) e1.getUserObject("level")));
            } else {
                groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e1.getRow(), e1.getCol(), groupIndex, (Integer) e1.getUserObject("level") - 2, true));
                if (GroupNodeTypeEnum.NONE.getIndex() != (Integer) e1.getUserObject("groupNode")) {
                    groupRow.add(e1.getRow());
                }
            }
        });
        if (groupNodeInfos.size() > 0) {
            getSpreadContainer().setGroupColNode(groupNodeInfos);
        }

        if (groupRow.size() > 0) {
            getspreadContainer().setRowsHeight(groupRow, 60);
            List<CellArea> cellAreas = new ArrayList<>(16);
            for (Integer i : groupRow) {
                cellAreas.add(new CellArea(i, 0, 1, sheet.getMaxColumnCount()));
            }
            spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(cellAreas
                    , new CellStyleInfo().ofVa(VerticalAlignEnum.TOP).ofHa(HorizontalAlignEnum.Center))));
        }

        Set<Integer> refreshedRows = getRefreshedRows();
        if (refreshedRows != null) {
            if (isRow) {
                // Rows at or above r keep their index and rows below shift down by count. Example:
                // with r=5 and count=3, cached row 7 becomes 10. Column expansion moves no rows,
                // so that cache is dropped instead.
                Set<Integer> renewRows = new HashSet<>(16);
                for (Integer row : refreshedRows) {
                    if (row <= r) {
                        renewRows.add(row);
                    } else {
                        renewRows.add(row + count);
                    }
                }
                cacheRefreshRows(renewRows);
            } else {
                removeRefreshRows();
            }
        }
        if (isRow) {
            //展开节点时自动加载
            Integer defaultCount = 1000;
            try {
                // The load size falls back to 1000 when reading the BG065 "defaultloadrow"
                // parameter throws.
                defaultCount = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065, "defaultloadrow");
            } catch (Exception e) {
                log.error("load params error:", e);
            }
            // Loads at most defaultCount new rows. Example: with count 2500 and a limit of 1000,
            // rows r to r+1000 are refreshed.
            refreshRows(r, r + (count < defaultCount ? count : defaultCount));
        } else {
            // After a column expansion, the last viewed row range is reloaded, or rows 0 to
            // defaultCount when there is none.
            OlapQuerySync.ViewArea lastViewArea = getLastViewArea();
            if (lastViewArea != null) {
                refreshRows(lastViewArea.getStartrow(), lastViewArea.getEndrow());
            } else {
                //展开节点时自动加载
                Integer defaultCount = 1000;
                try {
                    defaultCount = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065, "defaultloadrow");
                } catch (Exception e) {
                    log.error("load params error:", e);
                }
                refreshRows(0, defaultCount);
            }
        }
        if (isReportQueryProcess()) {
            // The report query view locks Sheet1 again after rows or columns are inserted.
            getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        }
    }

    /**
     * With level 0 or less, only (r, c) is expanded. Otherwise the node is expanded, its count
     * children are read at r+i (rows) or c+i (columns), and each is expanded with level - 1. Every
     * result is merged into allResult.
     */
    private void internalExpandNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow, int level, Map<String, Object> allResult) {
        Map<String, Object> result;
        if (level <= 0) {
            result = ebSpreadManager.expandNode(r, c);
            updateResult(result, allResult);
        } else {
            result = ebSpreadManager.expandNode(r, c);
            Integer count;
            // A node that yields no positive count is left alone. If this is the top node,
            // allResult stays empty and expandNode returns early.
            if (result == null || (count = (Integer) result.get("count")) == null || count <= 0) {
                return;
            }
            updateResult(result, allResult);
            ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
            List<ECell> childCells = new LinkedList<>();
            for (int i = 1; i <= count; i++) {
                childCells.add(sheet.getECell(isRow ? r + i : r, isRow ? c : c + i));
            }
            for (ECell eCell : childCells) {
                internalExpandNode(ebSpreadManager, eCell.getRow(), eCell.getCol(), isRow, level - 1, allResult);
            }
        }
    }

}
