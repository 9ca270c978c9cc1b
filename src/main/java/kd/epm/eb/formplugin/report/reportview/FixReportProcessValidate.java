/*
 * Checks the dynamic-row value area of a report sheet before saving and prepares the feedback
 * shown to the user. A Builder wires in the view, the partition data, the area manager, the loaded
 * dimension combinations and the rows to examine; validate then marks rows whose dimension
 * combination or values are incomplete and rows whose combination repeats, adding one coloured
 * style per offending cell. joinerRepeatHandler must run after validate to move duplicate pairs
 * into the message text, and isFromItemClickSave then caches styles and data in the page cache,
 * shows a confirm box and reports whether saving may go on.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 实现空间验证
 */
public class FixReportProcessValidate {

    /**
     * Absolute row numbers (value-area row start plus sheet row) that the completeness check
     * examines; with the default empty set that check skips every row.
     */
    protected Set<Integer> refreshedRows = new HashSet<>(16);
    /**
     * 该sheet页需要验证的区域
     */
    private MultiAreaManager          multiAreaManager;
    /**
     * 优化行维度组合和属性为空，行维度组合            重复
     * 只是为了记录下重复的行
     */
    private StringJoiner              joinerGroup, joinerRepeat;
    /**
     * 需要变色的单元格   只添加了有错误的
     */
    private List<AreasStyle>          areasStyleList;
    /**
     * 当前的视图
     */
    private IFormView iFormView;
    /**
     * Serialized into the page cache under REPEAT_CELLS_CACHE_KEY whenever the save check runs.
     */
    private Map<String, List<BGCell>> partitionDatas = new LinkedHashMap<>(16);
    /**
     * Sorted duplicate row pairs such as 6&9; being a set, a pair found again is kept once.
     */
    private Set<String>               strSet         = new HashSet<>();
    /**
     * 加载进来的行维度组合
     */
    private Set<String> loadNumberSet = new HashSet<>();

    /**
     * SPLIT_01 separates reported row numbers, SPLIT_02 joins dimension numbers in a row key, and
     * SPLIT_03 joins a duplicate row pair.
     */
    private static final String SPLIT_01 = "、";
    private static final String SPLIT_02 = "#";
    private static final String SPLIT_03 = "&";

    /**
     * 优化行维度组合重复行底色
     */
    public static final String BACK_COLOR             = "#FF8888";
    /**
     * 单元格为空时的底色
     */
    public static final String BACK_COLOR_FFF         = "#FFA07A";
    public static final String REPEAT_CELLS_CACHE_KEY = "repeat_cells_CacheKey";
    /**
     * isFromItemClickSave writes this key as a literal, storing false when it finds problems.
     */
    public static final String REFRESH_BOOLEAN_CACHEKEY = "refresh_boolean_CacheKey";


    public static final String AREA_STYLE_LIST_CACHE_KEY = "areaStyleListCacheKey";

    /**
     * 确定界面唯一标识
     */
    public static final String REPEAT_CONFIRM = "repeat_confirm";


    public void validate() {
        // Completeness runs before the duplicate check; both append to the same areasStyleList, so
        // one cell can receive two styles.
        validateDimensionGroup(multiAreaManager, joinerGroup, areasStyleList);
        validateDimensionGroupRepeat(multiAreaManager, areasStyleList);
    }

    /**
     * Returns false only when the save flag is set or checking is forced and at least one problem
     * was recorded; in every other case it returns true, even if validate found problems.
     */
    boolean isFromItemClickSave(String repeatConfirmAction, boolean needCheckRepeatAndComplete) {
        String isFromSave = this.getView().getPageCache().get("isFromItemClickSave");
        if ("true".equals(isFromSave) || needCheckRepeatAndComplete) {
            //清空标识
            this.getView().getPageCache().put("isFromItemClickSave", null);
            // The partition data is cached on every checked save, whether or not problems exist.
            String cellsStr = SerializationUtils.serializeToBase64(partitionDatas);
            this.getView().getPageCache().put(REPEAT_CELLS_CACHE_KEY, cellsStr);

            boolean bol1 = this.joinerGroup.length() != 0;
            boolean bol2 = this.joinerRepeat.length() != 0;
            if (bol1 || bol2) {
                StringBuilder stringBuilder = new StringBuilder();
                if (bol1) {
                    String groupStr = ResManager.loadResFormat("存在维度组合或数值为空的行：%1。", "FixReportProcess_19", "epm-eb-formplugin", new Object[]{this.joinerGroup.toString()});
                    stringBuilder.append(groupStr).append("\n");
                    // Either branch caches the same style list; when both apply it is written
                    // twice with the same content.
                    String s = SerializationUtils.serializeToBase64(areasStyleList);
                    this.getView().getPageCache().put(AREA_STYLE_LIST_CACHE_KEY, s);
                }
                if (bol2) {
                    String repeatStr = ResManager.loadResFormat("存在维度组合重复的行：%1。", "FixReportProcess_20", "epm-eb-formplugin", new Object[]{this.joinerRepeat.toString()});
                    stringBuilder.append(repeatStr);
                    String s = SerializationUtils.serializeToBase64(areasStyleList);
                    this.getView().getPageCache().put(AREA_STYLE_LIST_CACHE_KEY, s);
                }
                this.confirmFormView(stringBuilder.toString(), repeatConfirmAction);
                this.getView().getPageCache().put("refresh_boolean_CacheKey", "false");
                return false;
            }
        }

        return true;
    }

    /**
     * 确定界面
     */
    private void confirmFormView(String detail, String repeatConfirmAction) {
        // The short message depends on which kinds of problem exist, while detail carries the row
        // numbers built by the caller; with both kinds the two texts are stacked.
        String msg = "";
        boolean bol1 = this.joinerGroup.length() != 0;
        boolean bol2 = this.joinerRepeat.length() != 0;
        if (bol1 && bol2) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("存在维度组合不全或数值为空的行，继续保存将会清空数据。", "FixReportProcess_26", "epm-eb-formplugin"))
                    .append("\n")
                    .append(ResManager.loadKDString("存在维度组合重复的行，继续保存将只会存储最后编辑的数据。", "FixReportProcess_27", "epm-eb-formplugin"));
            msg = sb.toString();

        } else {
            if (bol1) {
                msg = ResManager.loadKDString("存在维度组合不全或数值为空的行，继续保存将会清空数据。", "FixReportProcess_26", "epm-eb-formplugin");
            }
            if (bol2) {
                msg = ResManager.loadKDString("存在维度组合重复的行，继续保存将只会存储最后编辑的数据。", "FixReportProcess_27", "epm-eb-formplugin");
            }
        }
        //自定义按钮相关:
        final Map<Integer, String> btnNames = new HashMap<>(16);
        String back = ResManager.loadKDString("重新编辑", "FixReportProcess_23", "epm-eb-formplugin");
        String save = ResManager.loadKDString("继续保存", "FixReportProcess_24", "epm-eb-formplugin");
        //objects[viewKey,callBackId,btnNames,msg,detail]   callBackId弹框回调
        btnNames.put(MessageBoxResult.Cancel.getValue(), back);
        btnNames.put(MessageBoxResult.Yes.getValue(), save);
        this.getView().showConfirm(msg, detail, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(REPEAT_CONFIRM), btnNames, repeatConfirmAction);
        // The callback data is also cached as one string joined by !, in the order method name,
        // callback id, button prefix plus the btnNames map text, message and detail.
        this.getView().getPageCache().put(ExcelApiCommon.CACHE_CALLBACKMETHOD, StringUtils.join(Arrays.asList("confirmCallBack", REPEAT_CONFIRM, ExcelApiCommon.CACHE_CALLBACKBUTTON + btnNames, msg, detail).toArray(), "!"));
    }


    /**
     * 验证维度组合不全和维度组合数值为空
     */
    private void validateDimensionGroup(MultiAreaManager multiAreaManager, StringJoiner joinerGroup, List<AreasStyle> areasStyleList) {
        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
        // dimGroupSize is the number of row-partition dimensions; a row is fully dimensioned when
        // its dimension cells reach this count.
        int dimGroupSize = multiAreaManager.getRowpartitionDims().size();
        int row_start = valueAreaStart.getRow_start(); int col_start = valueAreaStart.getCol_start();
        ISheet sheet = multiAreaManager.getData().getDataSheet();
        int maxRowCount = sheet.getMaxRowCount();
        int rangeType = 0;
        // Rows run from the value-area start up to and including maxRowCount.
        for (int row = sheet.getValueAreaRowStart(); row <= maxRowCount; row++) {
            List<ECell> rowCells = sheet.getRow(row);
            if (rowCells.size() == 0) {
                continue;
            }
            if (!this.refreshedRows.contains(row_start + row)) {
                continue;
            }

            // newRow stays 0 when the row has no float cell, and such a row is never reported.
            int i = 0,j = 0,k = 0,m = 0,newRow = 0;
            StringJoiner tempJoiner = new StringJoiner(SPLIT_02);
            List<Integer> colList = new ArrayList(16);
            //范围类型截至日期
            if (CollectionUtils.isNotEmpty(rowCells)) {
                Optional<ECell> scope = rowCells.stream().filter(x -> x.getUserObject("scope") != null && x.getUserObject("rangeType") != null).findFirst();
                rangeType = 0;
                if (scope.isPresent()) {
                    // rangeType is reset per row, so a row without a range type is checked
                    // as an ordinary row.
                    rangeType = (int) scope.get().getUserObject("rangeType");
                }
            }
            for (ECell temp : rowCells) {
                if ("1".equals(temp.getUserObject("isproperty"))) {
                    /*
                     * 属性单元格不用校验
                     */
                     continue;
                }
                if(!temp.isFloatCell()){
                    /*
                    非单元格区域有UT或者是维度
                     */
                    if(!temp.hasUserObjectExcludeLock()){
                        // Any non-null value, even an empty string, counts toward i here.
                        Object value = temp.getValue();
                        if (value != null) {
                            i++;
                        }
                        continue;
                    }
                    Object number = temp.getUserObject("number");
                    if( number != null ){
                        /*
                            m.number是维度的number
                            i.ut的值
                            j.数值区没有number的行
                            k.数值区有number的行-》为了兼容老行维度
                            tempJoiner：把行维度组合起来-》兼容使用
                         */
                        m++;
                        tempJoiner.add(number.toString());
                        continue;
                    }
                    /*
                        非单元格区域如果有ut
                     */
                    Object ut = temp.getUserObject("ut");
                    // A ut cell counts toward i only when its value is non-empty text; an empty ut
                    // cell leaves every counter unchanged.
                    if(ut != null){
                        Object value = temp.getValue();
                        if(value !=null){
                            String s = String.valueOf(value);
                            if(StringUtils.isNotEmpty(s)){
                                i++;
                            }
                        }
                    }
                    continue;
                }
                // newRow is the 1-based sheet row, e.g. sheet row 3 with data_row_start 5 gives 9.
                newRow = ( temp.getRow() + valueAreaStart.getData_row_start() ) + 1;
                if(temp.hasUserObject() && temp.getValue()!=null){
                    /*
                    预算指标区
                        1. 有维度
                        2.没有维度
                    非编码指标区.没有number
                     */
                    Object number = temp.getUserObject("number");
                    if (Objects.isNull(number)) {
                        // Float cells whose number was already loaded count neither as empty nor
                        // as dimensioned.
                        if(StringUtils.isEmpty((String)temp.getUserObject("numberLoaded"))){
                            j++;
                            colList.add(temp.getCol());
                        }
                    }else {
                        k++;
                        tempJoiner.add(number.toString());
                    }
                }else{
                    /*
                    数值区域,没有UT的了
                     */
                    j++;
                    colList.add(temp.getCol());
                }
            }
            int all = m + k;
            /*
            all==dimGroupSize行上所有维度都有了
            并且行维度是加载进来的，
            该行的维度组合不会为空的，不用验证
             */
            if(loadNumberSet.contains(tempJoiner.toString()) && (all == dimGroupSize)){
                continue;
            }
            /*
             (i > 0 && j >0) 属性和数值不要一起为空，即可以一起为空
             (k > 0 ）表示就算一个维度都没有的数据都要保存
             i==0 表示属性区没有值，所以如果维度有值的话，属性必须要有一个有值得（兼容旧数据），
             其实就是所有维度都没有值的行不能清空维度的，既然不能清空维度，就只能清空属性和数值区的值了，
             所以如果有一个维度有值得话，那么不能允许不能被清空的维度存在
             */
            boolean bol = (i > 0 && j > 0)||(k > 0 && i == 0);
            /*
            范围类型单元格为空，单独判断
            范围类型截至日期
             */
            if(rangeType == 0){
                // Example: one filled property (i=1) with two empty value cells (j=2) is flagged;
                // no filled property but one coded float cell (k=1, i=0) is flagged; i=0 and k=0
                // is not. Any non-zero rangeType skips the row.
                bol = (i > 0 && j > 0)||(k > 0 && i == 0);
            }else {
                //范围类型为过期日期，其不验证数值区属性区为空的情况(ut != null)
                continue;
            }
            if (bol && newRow > 0) {
                if (CollectionUtils.isNotEmpty(colList) ) {
                    /*
                        all < dimGroupSize 行维度没有加上
                     */
                    if(all < dimGroupSize){
                        // With dimensions missing, each empty value column is coloured at col plus
                        // col_start; when all are present the row is listed but not coloured.
                        for (Integer integer : colList) {
                            areasStyleList.add(setRepeatSpreadColor(newRow - 1, integer+col_start, BACK_COLOR_FFF));
                        }
                    }
                }else {
                    // With no empty columns the row's first data column is coloured instead.
                    areasStyleList.add(setRepeatSpreadColor(newRow - 1, valueAreaStart.getData_col_start(), BACK_COLOR_FFF));
                }
                StringJoiner joiner = new StringJoiner(SPLIT_01);
                joiner.add(String.valueOf(newRow));
                // merge appends the row number using joinerGroup's own delimiter, so two flagged
                // rows read like 9、12.
                joinerGroup.merge(joiner);
            }
        }
    }

    /**
     * 验证维度组合重复
     */
    private void validateDimensionGroupRepeat(MultiAreaManager multiAreaManager, List<AreasStyle> areasStyleList) {
        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
        multiAreaManager.getRowpartitionDims().size();
        ISheet sheet = multiAreaManager.getData().getDataSheet();
        Map<String, Integer[]> map = new HashMap<>(16);
        int maxRowCount = sheet.getMaxRowCount();
        int rangeType = 0;
        // Rows run up to maxRowCount exclusive, and every row is checked, not only the refreshed
        // ones.
        for (int row = sheet.getValueAreaRowStart(); row < maxRowCount; row++) {
            List<ECell> rowCells = sheet.getRow(row);
            if (rowCells.size() == 0) {
                continue;
            }
            //范围类型截至日期
            if (CollectionUtils.isNotEmpty(rowCells)) {
                Optional<ECell> scope = rowCells.stream().filter(x -> x.getUserObject("scope") != null && x.getUserObject("rangeType") != null).findFirst();
                rangeType = 0;
                if (scope.isPresent()) {
                    rangeType = (int) scope.get().getUserObject("rangeType");
                }
            }
            /*
            范围类型不定日期，不验证维度组合重复，
            因为这种数据一行可能会生成多行数据，数据重复
             */
            if(rangeType == 1){
                continue;
            }
            //对所有行开始判断
            int indexRow = valueAreaStart.getData_row_start() + row;
            StringJoiner joiner = new StringJoiner(SPLIT_02);
            int i =0;
            for (ECell rowCell : rowCells) {
                if (rowCell.hasUserObject()) {
                    Object numberObj = rowCell.getUserObject("number");
                    if (numberObj != null ) {
                        // Only float cells with a number raise i, but numbers from all coded cells
                        // go into the key.
                        if(rowCell.isFloatCell()){
                            /*
                            兼容老数据，老数据存在旧维度单元格是编码行维度
                             */
                            i++;
                        }
                        String number= String.valueOf(numberObj);
                        joiner.add(number);
                    }
                }
            }
            // Rows with no coded float cell are left out; appending the row index keeps keys
            // unique, so every row gets its own entry.
            if (joiner.length() > 0 && i > 0) {
                joiner.add(String.valueOf(indexRow));
                map.put(joiner.toString(), new Integer[]{indexRow, valueAreaStart.getCol_start()});

            }
        }
        repeatMapHandler(map, areasStyleList);
    }

    /**
     * 判断重复：
     *  将行维度字符串不断放入另一个map，如果存在就表示有重复的
     */
    private void repeatMapHandler(Map<String, Integer[]> indexMap, List<AreasStyle> areasStyleList) {
        if (indexMap == null || indexMap.isEmpty()) {
            return;
        }
        Map<String, Integer[]> map = new HashMap<>(16);
        Set<Map.Entry<String, Integer[]>> entries = indexMap.entrySet();
        for (Map.Entry<String, Integer[]> entity : entries) {
            String key = entity.getKey();
            // Cutting at the last # removes the row index, e.g. A#B#8 becomes A#B.
            int i = key.lastIndexOf(SPLIT_02);
            String substring = key.substring(0, i);

            Integer[] value = entity.getValue();
            // A non-null previous value means another row had the same combination; with three
            // equal rows, each later one in iteration order is paired with the last stored row.
            Integer[] put = map.put(substring, value);

            if (put != null) {
                // Rows are shown 1-based and sorted, so the pair text does not depend on which row
                // the map visits first, e.g. 8 and 5 give 6&9.
                List<Integer> integers = Arrays.asList(put[0] + 1, value[0] + 1);
                integers.sort(Integer::compareTo);

                StringJoiner joiner = new StringJoiner(SPLIT_03);
                integers.forEach(index -> joiner.add(String.valueOf(index)));
                strSet.add(joiner.toString());
                // Both rows are coloured at their first value-area column; a row in several pairs
                // gets several styles.
                areasStyleList.add(setRepeatSpreadColor(put[0], put[1], BACK_COLOR));
                areasStyleList.add(setRepeatSpreadColor(value[0], value[1], BACK_COLOR));
            }

        }
    }

    /**
     * 验证维度成员是否是叶子节点
     *
     * @return true : 所有维度成员都是叶子节点；false : 存在维度成员为非叶子节点
     */
    private boolean validateMemberIsLeaf(Map<String, CellDimMember> map) {
        // Null members are ignored, and an empty map gives true because the reduction starts from
        // true.
        List<CellDimMember> list = new ArrayList<>(16);
        Set<Map.Entry<String, CellDimMember>> entries = map.entrySet();
        for (Map.Entry<String, CellDimMember> entity : entries) {
            CellDimMember value = entity.getValue();
            if (value != null) {
                list.add(value);
            }
        }
        return list.stream().map(CellDimMember::isIsleaf).reduce(true, (result, current) -> result && current);
    }

    void joinerRepeatHandler() {
        // Must run after validate, since strSet is filled only by the duplicate check; without it
        // isFromItemClickSave sees no duplicates.
        strSet.forEach(joinerRepeat::add);
    }

    /**
     * 设置单元格底色
     */
    private AreasStyle setRepeatSpreadColor(int row, int col, String color) {
        AreasStyle areasStyle = new AreasStyle();
        // The style covers exactly one cell and sets only its background colour.
        CellArea cellArea = new CellArea(row, col, 1, 1);
        areasStyle.setRange(Collections.singletonList(cellArea));

        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        areasStyle.setStyle(cellStyleInfo);

        // 底色
        cellStyleInfo.setBkc(color);

        return areasStyle;
    }

    /**
     * The constructor creates fresh joiners and an empty style list, so each build starts with no
     * recorded problems; multiAreaManager must be set before validate, while loadNumberSet and
     * refreshedRows fall back to empty sets.
     */
    public static class Builder {
        private FixReportProcessValidate validate = new FixReportProcessValidate();

        Builder(IFormView iFormView, Map<String, List<BGCell>> partitionDatas) {
            validate.joinerGroup = new StringJoiner(SPLIT_01);
            validate.joinerRepeat = new StringJoiner(SPLIT_01);
            validate.areasStyleList = new ArrayList<>(16);
            validate.iFormView = iFormView;
            validate.partitionDatas = partitionDatas;
        }

        Builder multiAreaManager(MultiAreaManager multiAreaManager) {
            validate.multiAreaManager = multiAreaManager;
            return this;
        }
        Builder loadNumberSet(Set<String> loadNumberSet) {
            validate.loadNumberSet = loadNumberSet;
            return this;
        }
        Builder refreshedRows(Set<Integer> refreshedRows) {
            validate.refreshedRows = refreshedRows ;
            return this;
        }


        /**
         * Returns the one instance held by the builder, so building twice yields the same object.
         */
        public FixReportProcessValidate build() {
            return validate;
        }

    }

    private IFormView getView() {
        return iFormView;
    }
}
