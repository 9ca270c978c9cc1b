package kd.epm.eb.formplugin.report.reportview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 固定表
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {

    /**
     * key:"rows&cols"
     */
    private Set<String> lockedCells = new HashSet<>(16);

    private String repeatConfirmAction = "";
    private boolean needCheckRepeatAndComplete = false;

    /**
     * Returns false when duplicate rows were found and not confirmed, and true after saving.
     * Throws KDBizException for enum values outside a metric's range.
     */
    public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
        BigDecimal unit = null;
        BigDecimal templateUnit = OlapQuerySync.getDataUnit(getTemplateModel().getTemplateBaseInfo().getDataunit());
        Map<String, Pair<Boolean,BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());

        IEbSpreadManager ebSpreadManager = getSpreadManager();

        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
        List<String> dimNumbers = dimensions.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // 无效的枚举值
        Map<String, Set<Object>> invalidEnumValues = new HashMap<>(16);
        //过账浮动行
        List<FloatRows> floatRowsList = new ArrayList<>(16);
        //隐藏的行列号
        List<Integer> hiddenRow = new ArrayList<>(16);
        List<Integer> hiddenCol = new ArrayList<>(16);
        String hiddenInfo = this.getPageCache().get("hiddenRowAndColInfo");
        if (StringUtils.isNotEmpty(hiddenInfo)) {
            // Expected shape: "row" and "col" lists. A missing or empty list leaves nothing hidden
            // in that direction.
            Map<String, List<Integer>> map = (Map<String, List<Integer>>)SerializationUtils.fromJsonString(hiddenInfo, Map.class);
            if (CollectionUtils.isNotEmpty(map.get("row"))) {
                hiddenRow = map.get("row");
            }
            if (CollectionUtils.isNotEmpty(map.get("col"))) {
                hiddenCol = map.get("col");
            }
        }

        //按区域汇总单元格
        Map<String, List<BGCell>> partitionDatas = new LinkedHashMap<>(10);
        //按区域汇总需要重置的重复单元格
        Map<String, List<BGCell>> partitionResetDatas = new LinkedHashMap<>(10);
        //汇总所有单元格
        Map<String, BGCell> cellMap = new HashMap<>(128);
        FixReportProcessValidate.Builder processValidate = new FixReportProcessValidate.Builder(this.getView(), partitionDatas);
        List<MultiAreaManager> multiAreaManager1 = this.getSpreadManager().getMultiAreaManager();
        Map<MembersKey, Long> cellTagKeys = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(multiAreaManager1)){
            // Attachment keys are loaded only when every area has floatOnWhere 0. Otherwise
            // cellTagKeys stays empty and all attachment steps are skipped.
            boolean allFloatOnWhereZero = multiAreaManager1.stream().allMatch(area -> area.getFloatonWhere() == 0);
            if (allFloatOnWhereZero){
                cellTagKeys = AttachmentHelper.getCellTagKeys(this.getModelId(), this.getSpreadManager());
            }
        }
        List<String> dimensionNums = new ArrayList<>(16);
        //需要修改的批注id
        Map<MembersKey, Long> needUpdateCellTag = new HashMap<>(16);
        Map<String, String> tempMemberKeyMap = new HashMap<>(16);

        if (!cellTagKeys.isEmpty()){
            Map<String, Integer> dimIndex = AttachmentHelper.getDimIndex(this.getSpreadManager().getAlldimensionWithMembers());
            Map<String, Integer> stringIntegerMap = AttachmentHelper.sortDimNumByPos(dimIndex);
            dimensionNums = stringIntegerMap.entrySet().stream().map(entry -> entry.getKey())
                    .collect(Collectors.toList());
        }

        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int rowStart = valueAreaStart.getRow_start();
            int colStart = valueAreaStart.getCol_start();

            String areaIndex = multiAreaManager.getAreaIndex();
            ISheet sheet = multiAreaManager.getData().getDataSheet();
            int floatOnWhere = multiAreaManager.getFloatonWhere();
            Set<String> toDeleteRowCols = multiAreaManager.getToDeleteData();
            Set<String> updatedData = multiAreaManager.getUpdatedData();
            int realMaxRows = sheet.getRealMaxRows();
            int realMaxCols = sheet.getRealMaxCols();
            //待删除单元格的行列号也计入最大行列
            if (toDeleteRowCols != null) {
                // Keys have the form "row&col". A deleted cell may lie beyond the sheet's real
                // extent, and the loops below must still reach it so its deletion is written.
                for (String rcs : toDeleteRowCols) {
                    String[] rc = rcs.split("&");
                    int dRow = Integer.parseInt(rc[0]);
                    int dCol = Integer.parseInt(rc[1]);
                    if (dRow > realMaxRows) {
                        realMaxRows = dRow;
                    }
                    if (dCol > realMaxCols) {
                        realMaxCols = dCol;
                    }
                }
            }
            Integer floatIndex = null;
            for (int row = sheet.getValueAreaRowStart(); row <= realMaxRows; row++) {
                Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
                List<ECell> rowCells = multiAreaManager.getData().getDataSheet().getRow(row);
                //过账搜集浮动行信息
                if (CollectionUtils.isNotEmpty(rowCells)) {
                    Optional<ECell> scope = rowCells.stream().filter(cell -> cell.getUserObject("scope") != null).findFirst();
                    if (scope.isPresent()) {
                        if (floatIndex == null) {
                            floatIndex = 0;
                        } else {
                            floatIndex++;
                        }
                    }
                }
                if(rowdims == null || rowdims.size() == 0) {
                    continue;
                }
                // Hidden rows and columns, like lockedCells, use sheet coordinates, while row and
                // col are relative to the area, hence the added start offsets.
                if(hiddenRow.contains(row + rowStart)) {
                    continue;
                }
                //过账收集浮动行需要的数据
                Map<String,String> updatedDimMembers = new HashMap<>(16);
                Map<String, String> loadedDimMembers = new LinkedHashMap<>(16);
                String dimNumber = null;
                //行上所有点开的维度成员
                List<String> tempMember = new ArrayList<>(16);
                boolean isFloatRow = false;
                //行上所有点开的维度编码
                List<String> tempDim = new ArrayList<>(16);
                if (floatOnWhere == 0) {
                    for (ECell rowCell : rowCells) {
                        if (rowCell.isFloatCell()) {
                            //过账浮动行处理
                            isFloatRow = true;
                            Object numberLoaded;
                            if (null != (numberLoaded = rowCell.getUserObject("numberLoaded"))
                                    && null != (dimNumber = (String) rowCell.getUserObject("dimNumber"))) {
                                loadedDimMembers.put(dimNumber, (String) numberLoaded);
                                if (updatedData.contains(String.valueOf(row)) && !numberLoaded.equals(rowCell.getUserObject("number"))) {
                                    updatedDimMembers.put(dimNumber, (String) numberLoaded);
                                }
                            }
                            if (rowCell.getUserObject("number") != null) {
                                //点开的浮动行上维度的成员number
                                tempMember.add((String) rowCell.getUserObject("number"));
                                //点开的浮动行上维度编码
                                if (StringUtils.isNotEmpty(dimNumber)) {
                                    tempDim.add(dimNumber);
                                }
                            }
                        }
                    }
                }
                boolean isEmptyRow = true;
                for (int col = sheet.getValueAreaColStart(); col <= realMaxCols; col++) {
                    Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
                    if(coldims == null || coldims.size() == 0) {
                        continue;
                    }
                    if(hiddenCol.contains(col + colStart)) {
                        continue;
                    }
                    ECell cell = sheet.getECellNotAdd(row, col);
                    boolean isdelete = multiAreaManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);

                    // Cells flagged "l" and cells in lockedCells are never saved.
                    if ((isdelete || cell != null && cell.getValue() != null)//有无数据
                            && !TemplateHelper.checkPropertyCell(cell)//属性
                            && !Boolean.TRUE.equals(cell.getUserObject("l"))
                            && !lockedCells.contains(rowStart + row + "&" + (colStart + col))
                            ) {
                        // Members are layered in this order: the page view map given, page view
                        // dimensions, area page view dimensions, then row and column members. A
                        // later entry for the same dimension overwrites an earlier one, and
                        // metricNumber comes from the last source that names a metric.
                        BGCell data = new BGCell(new HashMap<>(pageViewMemberMap));
                        //先把存在数据的单元格找出来
                        String metricNumber = null;
                        MetricDataTypeEnum metricDataTypeEnum = MetricDataTypeEnum.CURRENCY;
                        //其它维度成员
                        for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
                            if ("Metric".equals(pageviewdim.getKey())) {
                                metricNumber = pageviewdim.getValue().getNumber();
                            }
                            data.getMemberMap().put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
                        }
                        //添加分区维度
                        for (Map.Entry<String, PageViewDimMember> areapageviewdim : multiAreaManager.getAreaPageViewDims().entrySet()) {
                            if ("Metric".equals(areapageviewdim.getKey())) {
                                metricNumber = areapageviewdim.getValue().getNumber();
                            }
                            data.getMemberMap().put(areapageviewdim.getKey(), areapageviewdim.getValue().getNumber());
                        }

                        //行维新
                        boolean needContinue = false;
                        for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
                            CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                            String memNumber;
                            // A deleted cell may have lost its row member. It falls back to the
                            // member loaded for that dimension and is skipped if there is none. A
                            // null column member always skips the cell.
                            if (cellDimMember == null || StringUtils.isEmpty(cellDimMember.getDimMemberNumber())) {
                                //删除的单元格取之前加载的成员，没有则跳过
                                if (isdelete && (memNumber = loadedDimMembers.get(stringCellDimMemberEntry.getKey())) != null) {
                                } else {
                                    needContinue = true;
                                    break;
                                }
                            }else {
                                memNumber = cellDimMember.getDimMemberNumber();
                            }
                            if (cellDimMember instanceof MetricCellDimMember) {
                                metricNumber = cellDimMember.getDimMemberNumber();
                                metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
                            }
                            data.getMemberMap().put(stringCellDimMemberEntry.getKey(), memNumber);
                        }
                        if (needContinue) {
                            continue;
                        }
                        //列维新
                        for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
                            CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                            if (cellDimMember == null) {
                                needContinue = true;
                                break;
                            }
                            if (cellDimMember instanceof MetricCellDimMember) {
                                metricNumber = cellDimMember.getDimMemberNumber();
                                metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
                            }
                            data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                        }
                        if (needContinue) {
                            continue;
                        }

                        // The cell is listed before its value is set. The list holds the same
                        // object, so the later setValue calls still reach the save.
                        List<BGCell> datas = partitionDatas.computeIfAbsent(areaIndex, key -> new ArrayList<>(16));
                        datas.add(data);

                        Object value = cell.getValue();
                        // Only BigDecimal values are scaled. The template unit applies unless the
                        // metric's setting has p1 FALSE and a non-null p2, in which case p2 is
                        // used. For example, 2.5 entered with unit 1000 is stored as 2500.
                        if (value instanceof BigDecimal) {
                            //单位转换
                            unit = templateUnit;
                            Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
                            if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
                                unit = unitSetting.p2;
                            }
                            if (unit != null) {
                                value = ((BigDecimal) value).multiply(unit);
                            }
                        }
                        // Invalid enum values are gathered per metric across all areas and
                        // reported together at line 399, before anything is saved.
                        if (metricDataTypeEnum == MetricDataTypeEnum.ENUM && value != null && !checkEnumValueIsValid(metricNumber, value)) {
                            //枚举值性质，校验是否合法
                            Set<Object> invalids = invalidEnumValues.computeIfAbsent(metricNumber, key -> new HashSet<>(16));
                            invalids.add(value);
                        }
                        if (metricDataTypeEnum == MetricDataTypeEnum.DATE && value != null) {// 校验数据是否为日期格式
                            checkDataIsDate(value);
                        }
                        // Only a collected cell with a non-null value marks the row as non-empty.
                        // A deleted cell with a null value does not.
                        if(isEmptyRow && value != null) {
                            isEmptyRow = false;
                        }
                        data.setValue(value);
                        data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
                        String cellKey = data.getKey2(dimensions);
                        // A cell key can occur in more than one area, so cellMap keeps the copy
                        // with the latest "ut" update time. If another copy is newer, this cell
                        // takes over its value and time. If this one is newer, it replaces the map
                        // entry. Equal times change nothing. Only the current cell is modified: a
                        // copy already added to partitionDatas keeps the value it had.
                        BGCell otherCell = cellMap.computeIfAbsent(cellKey, key -> data);
                        if (otherCell.getUpdateTime() > data.getUpdateTime()) {//其它更新
                            data.setValue(otherCell.getValue());
                            data.setUpdateTime(otherCell.getUpdateTime());
                        } else if (otherCell.getUpdateTime() < data.getUpdateTime()){//自己更新
                            cellMap.put(cellKey, data);
                        }
                        // A float row whose opened member changed since loading also yields a
                        // reset cell. It copies this cell's members, swaps in the loaded members,
                        // and gets no value here, so the old member combination is written as
                        // well.
                        if(updatedDimMembers.size() > 0) {//只有数据变化了并且行上有维度成员，收集一下点开的出现数据的行
                            BGCell toResetData = new BGCell(new HashMap(data.getMemberMap()));
                            updatedDimMembers.forEach((key, value2) -> {
                                String s = toResetData.getMemberMap().put(key, value2);
                            });
                            // Looks up an attachment stored under the old member combination,
                            // ordered by dimensionNums. If one exists, it records the key of the
                            // new combination so the attachment can be moved to it. Slot 0 of the
                            // key array is never written here, and line 444 reads from slot 1 on
                            // to match.
                            if (!cellTagKeys.isEmpty() && CollectionUtils.isNotEmpty(dimensionNums)){
                                Map<String, String> memberMap = data.getMemberMap();
                                Object[] values = new Object[dimensionNums.size()+1];
                                tempMemberKeyMap.clear();
                                for (Map.Entry<String, String> entry : data.getMemberMap().entrySet()) {
                                    if (updatedDimMembers.containsKey(entry.getKey())) {
                                        tempMemberKeyMap.put(entry.getKey(), updatedDimMembers.get(entry.getKey()));
                                    } else {
                                        tempMemberKeyMap.put(entry.getKey(), entry.getValue());
                                    }
                                }

                                for (int i = 0; i < dimensionNums.size(); i++) {
                                    String member = tempMemberKeyMap.get(dimensionNums.get(i));
                                    values[i+1] = member;
                                }
                                MembersKey membersKey = new MembersKey(values);
                                Long cellTagId = cellTagKeys.get(membersKey);
                                if (IDUtils.isNotNull(cellTagId)) {
                                    //需要修改批注
                                    for (int i = 0; i < dimensionNums.size(); i++) {
                                        String member = memberMap.get(dimensionNums.get(i));
                                        values[i+1] = member;
                                    }
                                    membersKey = new MembersKey(values);
                                    needUpdateCellTag.put(membersKey, cellTagId);
                                }
                            }

                            List<BGCell> resetDatas = partitionResetDatas.computeIfAbsent(areaIndex, key -> new ArrayList<>(16));
                            resetDatas.add(toResetData);
                        }
                    }
                }
                // Only non-empty rows in float areas with opened members are recorded. Rows with
                // the same area and floatIndex are grouped under one FloatRows entry, whose
                // dimension list comes from the first such row.
                if (floatOnWhere == 0 && !isEmptyRow && tempMember.size() > 0 && isFloatRow) {
                    //过账行有可能是空行 & 判断点开的行是否跟之前点开的行有重复维度
                    boolean isinclude = false;
                    for (FloatRows floatRows : floatRowsList) {
                        if (floatRows.getSeq() != floatIndex || !floatRows.getNumber().equals(areaIndex)) {
                            continue;
                        }
                        FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                        floatRow.setColItems(tempMember);
                        floatRows.getFloatRows().add(floatRow);
                        isinclude = true;
                        break;
                    }
                    if (!isinclude && floatIndex != null) {
                        FloatRows floatRows = new FloatRows(areaIndex, floatIndex, tempDim);
                        FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                        floatRow.setColItems(tempMember);
                        List<FloatRows.FloatRow> floatRows1 = floatRows.getFloatRows();
                        if (floatRows1 == null) {
                            floatRows1 = new ArrayList<>(16);
                            floatRows1.add(floatRow);
                            floatRows.setFloatRows(floatRows1);
                        } else {
                            floatRows.getFloatRows().add(floatRow);
                        }
                        floatRowsList.add(floatRows);
                    }
                }
                if (loadedDimMembers.size() > 0) {
                    Collection<String> values = loadedDimMembers.values();
                    StringJoiner joiner = new StringJoiner("#");
                    values.forEach(joiner::add);
                }
            }
            // Duplicate checking runs only for float-on-zero areas, and only when the save came
            // from the toolbar click or needCheckRepeatAndComplete is set. The builder is shared,
            // and each call replaces its area.
            if (0 == floatOnWhere && ("true".equals(this.getView().getPageCache().get("isFromItemClickSave"))
                    || needCheckRepeatAndComplete)) {
                processValidate.multiAreaManager(multiAreaManager)
                        .refreshedRows(getRefreshedRows())
                        .build()
                        .validate();
            }
            multiAreaManager.getData().getDataSheet().setIsdatachanged(false);
        }
        // Throwing here aborts the save, but each area's data-changed flag has already been
        // cleared at line 397.
        if (!invalidEnumValues.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, Set<Object>> entry : invalidEnumValues.entrySet()) {
                stringBuilder.append(ResManager.loadResFormat("%1不在度量枚举%2范围内。", "FixReportProcess_42", "epm-eb-formplugin", entry.getValue(), entry.getKey()));
            }
            throw new KDBizException(stringBuilder.toString());
        }
        FixReportProcessValidate build = processValidate.build();
        build.joinerRepeatHandler();
        boolean bol = build.isFromItemClickSave(repeatConfirmAction, needCheckRepeatAndComplete);
        // floatMembers is cached before the duplicate check, so it is refreshed even when the save
        // stops here.
        getPageCache().put("floatMembers", SerializationUtils.serializeToBase64(floatRowsList));
        // A false return skips float info, the data save, the attachment update and the clearing
        // of the adjust cache.
        if (!bol) {
            //存在数据重复，返回
            return bol;
        }
        saveFloatInfo(floatRowsList);
        // Reset cells whose key matches a cell entered in the same area are dropped, so user input
        // wins over the reset. The rest are appended to that area's list before saving.
        partitionDatas.forEach((partition, datas) -> {
            List<BGCell> resetDatas = partitionResetDatas.get(partition);
            if (CollectionUtils.isNotEmpty(resetDatas)) {
                Map<String, List<BGCell>> userInputDatas = datas.stream().collect(Collectors.groupingBy(e -> e.getKey(dimNumbers)));
                resetDatas.removeIf(e -> userInputDatas.containsKey(e.getKey(dimNumbers)));
                datas.addAll(resetDatas);
            }
        });
        Long approveBillId = getApproveBillId();
        if (IDUtils.isNull(approveBillId)) {
            approveBillId = getApproveBillIdByReportProcessId(getProcessId());
        }
        RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getProcessId(), approveBillId);
        List<AdjustSaveDto> saveCaches = AdjustRecordCacheHelper.getAdjustRecordCache(getView().getPageId() + "#"+getProcessId());
        // With approval adjust enabled, cached adjust records are saved instead of the cell data
        // when the rejected process allows adjusting, or when the report is incomplete and records
        // are cached.
        if (CommonUtils.approveAdjust(getModelId()) && (processRejectStatus.getCanAdjust() || (BgTaskStateEnum.INCOMPLETE.getNumber().equals(this.getPageCache().get("current_report_status"))
                && !saveCaches.isEmpty())) ){
            saveAdjust(saveCaches);
        } else {
            saveToOlap(partitionDatas);
        }
        if (!needUpdateCellTag.isEmpty()){
            Map<String, String> dimMemberInfoMap = new HashMap<>(16);
            String updateDetailSql = "update t_eb_reportattachment set fmodifytime= ?, fmodifierid=?, fmemberskey=? where " +
                    "fid=?";
            List<Object[]> updateParameters = new ArrayList<>(16);
            for (Map.Entry<MembersKey, Long> membersKeyLongEntry : needUpdateCellTag.entrySet()) {
                MembersKey key = membersKeyLongEntry.getKey();
                // Rebuilds dimension-to-member pairs from key slots 1 onward, sorts them by
                // dataset dimension order and then by key, and stores them as JSON along with the
                // modifier and time.
                for (int i = 0; i < dimensionNums.size(); i++) {
                    String dimNumber1 = dimensionNums.get(i);
                    String key1 = (String) key.getKeys()[i+1];
                    dimMemberInfoMap.put(dimNumber1, key1);
                }
                Map<String, String> result = AttachmentHelper.sortDimByDataSet(dimMemberInfoMap, dimNumbers);
                result = AttachmentHelper.sortDimNumByKey(result);
                updateParameters.add(new Object[]{TimeServiceHelper.now(), UserUtils.getUserId(), SerializationUtils.toJsonString(result), membersKeyLongEntry.getValue()});
            }
            if (CollectionUtils.isNotEmpty(updateParameters)){
                DB.executeBatch(BgBaseConstant.epm, updateDetailSql, updateParameters);
            }
        }
        // Runs after both the adjust and the OLAP path.
        AdjustRecordCacheHelper.clearCache(getView().getPageId() + "#" + getProcessId());
        return true;
    }

}
