package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Report view plugin for fixed reports. Covers the status bar member display, the float-row
 * context menu, validation and adjustment recording on cell edits, and drillthrough.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {

    private Map<String, Long> defaultDimMember;

    /**
     * Extra filters keyed by dimension number, 16 initial buckets.
     */
    private Map<String, QFilter> extraQfilter = new HashMap<>(16);

    /**
     * Builds the status bar text from the dimension members behind the selected cell. Also shows
     * or removes the "insertFloatRows" menu item, which only appears on float header cells. No
     * selection, no spread manager, or a cell outside any area clears both.
     */
    protected void showDimensionInfoOnBottom(SpreadSelector selector) {
        AreaInfo areaInfo = null;
        if (selector != null && getSpreadManager() != null) {
            areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
            if (areaInfo != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {
                ECell cell = null;
                cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                String dimnumber = null;
                String floatDimNumber = null;
                String propertyName = "";//属性
                Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
                boolean onfloatcell = false;
                MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
                int rowPropetyCount = 0;
                int colPropetyCount = 0;
                Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
                Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
                if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
                    rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
                    colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
                }

                // Floating on rows (0): the leading columns hold the row partition members and
                // their property columns. Any relative column below that count is a header cell,
                // e.g. 2 row dims plus 1 property column gives header columns 0 to 2.
                if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {
                    if (areaInfo.getRelativecol() < areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount) {
                        cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                        dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol());
                        onfloatcell = true;
                        // Only a header cell flagged as a float cell sets floatDimNumber. The
                        // column-floating branch below never sets it, so the insert menu is
                        // removed there.
                        if (cell != null && cell.isFloatCell()) {
                            floatDimNumber = dimnumber;
                        }
                    }
                } else if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1) {
                    if (areaInfo.getRelativerow() < areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount) {
                        cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                        dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow());
                        onfloatcell = true;
                    }
                }
                if (!onfloatcell) {
                    Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
                    if (rowMems != null)
                        dimMemberMap.putAll(rowMems);
                    Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
                    if (colMems != null)
                        dimMemberMap.putAll(colMems);
                    Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
                    if (pageViewDimMemberMap != null) {
                        for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                            dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
                        }
                    }
                    // If the row, column and page members together do not cover every row/col
                    // dimension of the template, the cell cannot be resolved. The status bar is
                    // cleared and the float-row menu removed.
                    if (dimMemberMap.size() != this.getTemplateModel().getRowcolDims().size()) {
                        setStatusBarContent("", "", "");
                        getspreadContainer().deleteContextMenuItems("insertFloatRows");
                        return;
                    }
                }

                StringBuilder sb = new StringBuilder();
                Map<String, Long> dimensionViews = this.getSpreadManager().getDimemsionViews();
                Dimension dim;
                //保存浮动维
                this.getPageCache().put("floatDimNumber", floatDimNumber);
                if (floatDimNumber != null) {
                    getspreadContainer().addContextMenuItems("insertFloatRows", ResManager.loadKDString("插入浮动行", "ContextMenuItemsEnum_33", "epm-eb-spread"), new ContextMenuWorkArea().setViewport(true));
                } else {
                    getspreadContainer().deleteContextMenuItems("insertFloatRows");
                }
                // A data cell (no header dimension found) lists every resolved dimension. A header
                // cell shows only its own dimension's member.
                if (cell == null || dimnumber == null) {
                    for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
                        if (entry.getValue() == null)
                            continue;
                        dim = this.getModelCacheHelper().getDimension(entry.getKey());
                        if (dim != null) {
                            sb.append(dim.getName()).append("：");
                            Member m = this.getModelCacheHelper().getMember(entry.getKey(), DimensionViewServiceHelper.getViewId(dimensionViews, entry.getKey(), areaInfo.getMultiAreaManager().getAreaIndex()), entry.getValue().getDimMemberNumber());
                            if (m != null) {
                                sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
                            }
                        }
                    }
                } else {
                    //多属性，系统属性和自定义属性，需要区分
                    dim = this.getModelCacheHelper().getDimension(dimnumber);
                    if (dim != null) {
                        sb.append(dim.getName()).append("：");
                        // Property cells need both "typename" and "memnum". Without either, only
                        // the dimension name is appended.
                        if (TemplateHelper.checkPropertyCell(cell)) {//属性
                            if (cell.containsUserObjectKey("typename") && cell.containsUserObjectKey("memnum")) {
                                String value = cell.getValue() == null ? "" : cell.getValue().toString();
                                String property = ResManager.loadResFormat("属性[%1：%2]", "FixReportProcess_11", "epm-eb-formplugin",
                                        cell.getUserObject("typename"), value);
                                Member m = this.getModelCacheHelper().getMember(dimnumber, DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()), String.valueOf((Object) cell.getUserObject("memnum")));
                                if (m != null) {
                                    sb.append(m.getNumber()).append(" ").append(m.getName()).append(" ").append(property).append("，");
                                }
                            }
                        } else {
                            if (cell.containsUserObjectKey("number")) {
                                Member m = this.getModelCacheHelper().getMember(dimnumber, DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()), String.valueOf((Object) cell.getUserObject("number")));
                                if (m != null) {
                                    sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
                                }
                            }
                        }
                    }
                }
                //去掉末尾的逗号
                if (sb.length() > 0) {
                    // Drops the last character, which is the separator appended after the last
                    // entry. When nothing was appended, the status bar is left unchanged.
                    sb.setLength(sb.length() - 1);
                    setStatusBarContent("", sb.toString(), "");
                }
            } else {
                setStatusBarContent("", "", "");
                getspreadContainer().deleteContextMenuItems("insertFloatRows");
                return;
            }
        } else {
            setStatusBarContent("", "", "");
            getspreadContainer().deleteContextMenuItems("insertFloatRows");
            return;
        }
    }

    /**
     * Order matters: default members are refreshed first, the filter map is rebuilt from them, the
     * data is recreated, and filtered rows are hidden. Finally the selection shrinks to the single
     * top-left cell of the previous selection.
     */
    private void refreshSpreadAfterSave() {
        // 刷新维度成员的值
        this.refreshDefaultDimMember();
        // 重新设置过滤成员
        this.setFilterMemberMap(this.getFilterWithFilterAndCentralized());
        this.afterCreateNewData(null);
        this.handleFilterHidden(this.getFilterWithFilterAndCentralized());

        SpreadSelector selector = getSpreadSelector();
        if (selector != null) {
            getSpreadContainer().setSelections(new CellArea(selector.getStartRow(), selector.getStartCol(), 1, 1), true);
        }
    }

    /**
     * Maps each page F7 to its dimension number and stores the chosen member ids in the page
     * cache. F7s without a value are skipped. A missing mapping throws.
     */
    protected void refreshDefaultDimMember() {
        Map<String, String> mapping = this.getDimMapping();
        if (mapping == null) {
            throw new KDBizException(ResManager.loadKDString("页面维维度映射为空，请打开页面重试。", "FixReportProcess_12", "epm-eb-formplugin"));
        }
        Map<String, Long> defaultDimMember = new HashMap<>(16);
        mapping.forEach((f7key, dimnumber) -> {
                    DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(f7key);
                    if (dynamicObject != null) {
                        defaultDimMember.put(dimnumber, dynamicObject.getLong("id"));
                    }
                    // The entity F7's own filter becomes the extra filter for the entity
                    // dimension. If the control has no filter, the previous extra filter is kept.
                    if (f7key.equals("ebf7_entity")) {
                        // 按照实体控件的过滤条件过滤
                        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7key);
                        if (basedataEdit != null && basedataEdit.getQFilter() != null) {
                            // A new map replaces the whole extra filter set, so only the entity
                            // entry remains.
                            Map<String, QFilter> extraQfilter = new HashMap<>(16);
                            extraQfilter.put(SysDimensionEnum.Entity.getNumber(), basedataEdit.getQFilter());
                            this.setExtraQfilter(extraQfilter);
                        }
                    }
                }
        );
        // Stored serialized under "defaultDimMember", replacing any earlier value.
        this.getPageCache().put("defaultDimMember", ObjectSerialUtil.toByteSerialized(defaultDimMember));
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
        ECell cell = cellValueEvent.getCell();
        // Edits are rejected when float members are inserted, for property cells ("isproperty" =
        // "1") and for cells marked as fixed members.
        if (floatMembersInserted() || cell == null || "1".equals(cell.getUserObject("isproperty")) || "true".equals(cell.getUserObject("fixMember"))) {
            cellValueEvent.setCancel(true);
            return;
        }

        AreaInfo areaInfo = cellValueEvent.getAreaInfo();
        String metricMember = null;
        MetricDataTypeEnum metricDataType = null;
        //首先在页面维中找到指标
        PageViewDimMember pageViewDimMember = (PageViewDimMember) getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember == null) {
            pageViewDimMember = (PageViewDimMember) areaInfo.getMultiAreaManager().getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        }
        if (pageViewDimMember != null) {
            // A null view id looks the metric up without a dimension view.
            Member cacheMember = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), null, pageViewDimMember.getNumber());
            if (cacheMember != null) {
                metricMember = cacheMember.getNumber();
                metricDataType = MetricDataTypeEnum.getByIndex(cacheMember.getDatatype());
            }
        }
        if (metricDataType == null) {
            //页面维没找到则查看所在的单元格
            MetricCellDimMember metricCellDimMember = getMetricCellDimMember(areaInfo);
            if (metricCellDimMember != null) {
                metricMember = metricCellDimMember.getDimMemberNumber();
                metricDataType = MetricDataTypeEnum.getByIndex(metricCellDimMember.getDatatype());
            }
        }
        //校验数据类型
        boolean changed = false;
        if (metricDataType != null) {
            // Rate, currency and non-monetary metrics all require a double value.
            if (MetricDataTypeEnum.RATE == metricDataType
                    || MetricDataTypeEnum.CURRENCY == metricDataType
                    || MetricDataTypeEnum.NONMONETARY == metricDataType) {//校验双精度
                changed = checkDataIsDouble(cellValueEvent);
            } else if (MetricDataTypeEnum.DATE == metricDataType) {//校验时间
                changed = checkDataIsDate(cellValueEvent);
            } else if (MetricDataTypeEnum.ENUM == metricDataType) {//校验枚举
                if (checkEnumValueIsValid(metricMember, cellValueEvent.getNewValue())) {
                    changed = true;
                } else {
                    // An invalid enum value clears the cell. changed stays false, so no adjustment
                    // is recorded.
                    cellValueEvent.setSetValueNull(true);//如果枚举不是有效值，则清空
                }
            } else if (MetricDataTypeEnum.TEXT == metricDataType) {//校验文本
                changed = checkTextIsValid(cellValueEvent);
                //无需处理的，则放行
            } else {
                changed = true;
            }

            //如果格式校验通过，才允许保存
            if (changed) {
                Object newValue = cellValueEvent.getNewValue();
                // 文本值过长时取重置值
                if (MetricDataTypeEnum.TEXT == metricDataType && newValue != null &&
                        newValue.toString().length() > 600) {
                    newValue = cellValueEvent.getResetValue();
                }
                // Cell row/col are relative to the area. Adding the area start gives sheet
                // coordinates, e.g. area row start 5 plus cell row 2 gives row 7.
                Map<String, String> memberMap = getMemberMapByCell(cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());
                if (memberMap != null && !memberMap.isEmpty()) {
                    //隐藏的行列不记录调整
                    List<Integer> hiddenRow = new ArrayList<>(16);
                    List<Integer> hiddenCol = new ArrayList<>(16);
                    int rowStart = areaInfo.getRow_start();
                    int colStart = areaInfo.getCol_start();
                    String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
                    if (StringUtils.isNotEmpty(hiddenInfo)) {
                        // The cached JSON holds "row" and "col" lists of sheet indices. An edit in
                        // a hidden row or column returns here, before the data-changed flag is
                        // updated.
                        Map<String, List<Integer>> map = SerializationUtils.fromJsonString(hiddenInfo, Map.class);
                        if (CollectionUtils.isNotEmpty(map.get("row")))
                            hiddenRow = map.get("row");
                        if (CollectionUtils.isNotEmpty(map.get("col")))
                            hiddenCol = map.get("col");
                    }
                    if (hiddenRow.contains(cell.getRow() + rowStart) || hiddenCol.contains(cell.getCol() + colStart)) {
                        return;
                    }
                    // Keys the adjustment cache per page and process, so two open reports do not
                    // share records.
                    String cacheKey = getView().getPageId() + "#" + getProcessId();
                    // Adjustments are only recorded while the report is incomplete or underway.
                    if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(getPageCache().get("current_report_status"))
                            || BgTaskStateEnum.UNDERWAY.getNumber().equals(getPageCache().get("current_report_status"))) {

                        getDimenDataLocalCache(getTemplateModel().getTemplateBaseInfo().getDatasetID(),
                                cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());
                        Object value = getUnitValue(cellValueEvent.getNewValue(), metricDataType, memberMap.get(SysDimensionEnum.Metric.getNumber()));
                        Object oldValue = getUnitValue(cellValueEvent.getOldValue(), metricDataType, memberMap.get(SysDimensionEnum.Metric.getNumber()));
                        //非自定义成员不进入调整流水缓存
                        String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, getModelCacheHelper()));
                        // xy2Pos takes the column first, then the row.
                        String posStr = ExcelUtils.xy2Pos(cell.getCol() + areaInfo.getCol_start(), cell.getRow() + areaInfo.getRow_start());
                        AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, value);
                        // The adjust record page is only notified when its page model is cached,
                        // i.e. when it is open.
                        if (getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
                            CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "updateValue",
                                    new Object[]{posStr, jsonKey, oldValue, value});
                            sendMsg(getView(), cmd);

                        }
                    }
                    // The data-changed flag follows whether any adjustment is cached. It is not
                    // based on this edit alone.
                    if (!AdjustRecordCacheHelper.getAdjustRecordCache(cacheKey).isEmpty()) {
                        areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
                    } else {
                        areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(false);
                    }
                }
                //枚举类型恢复单元格的原始值
                if (MetricDataTypeEnum.ENUM == metricDataType) {
                    // Enum cells are put back to their original value after the edit is recorded.
                    cell.setValue(cellValueEvent.getOriginValue());
                }
            }
        }
    }

    /**
     * 从页面维取得指标
     */
    private String getMetricNumberFromPageView() {
        PageViewDimMember pageViewDimMember = (PageViewDimMember) getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember != null) {
            return pageViewDimMember.getNumber();
        }
        return null;
    }

    /**
     * 从当前单元格获取指标
     */
    private MetricCellDimMember getMetricCellDimMember(AreaInfo areaInfo) {
        // Row members are checked before column members. Null is returned when neither holds a
        // MetricCellDimMember or both relative indices are negative.
        if (areaInfo != null && (areaInfo.getRelativerow() >= 0 || areaInfo.getRelativecol() >= 0)) {
            Map<String, CellDimMember> dimMemberMap = null;
            if (areaInfo.getRelativerow() >= 0) {
                dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
                if (dimMemberMap != null && dimMemberMap.get(SysDimensionEnum.Metric.getNumber()) instanceof MetricCellDimMember) {
                    return (MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
                }
            }
            if (areaInfo.getRelativecol() >= 0) {
                dimMemberMap = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
                if (dimMemberMap != null && dimMemberMap.get(SysDimensionEnum.Metric.getNumber()) instanceof MetricCellDimMember) {
                    return (MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
                }
            }
            return null;
        } else {
            return null;

        }
    }

    /**
     * Runs drillthrough through a task execute plugin bound to this view. The process id, process
     * type and the cached ReportOrTaskPojo are copied into its page cache first. Business
     * exceptions show their own message; any other failure shows a generic "select a valid cell"
     * message.
     */
    public void drillthrough(Object param) {
        try {
            IBgTaskExecutePlugin taskPlugin = new BgTaskExecutePlugin();
            taskPlugin.setView(getView());
            taskPlugin.initialize();
            taskPlugin.getView().getPageCache().put("processId", getProcessId() + "");
            taskPlugin.getView().getPageCache().put("processType", getProcessType());

            CacheUtils.put(taskPlugin.getView().getPageCache(), ReportOrTaskPojo.class.getName(), CacheUtils.get(getPageCache(), ReportOrTaskPojo.class.getName()));
            new ShowInfoCommand("drillthrough").execute(taskPlugin);
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            getView().showErrorNotification(ResManager.loadKDString("请选择有效的单元格。", "FixReportProcess_14", "epm-eb-formplugin"));
        }
    }
}
