/*
 * Shows a grid that compares a current and a target version/data type for budget members read from
 * an OLAP cube. When the form is created, the detail parameter is parsed from the
 * "viewdetailparam" custom parameter. Custom dimensions are then mapped to numbered "customize"
 * fields, and that mapping is kept in the page cache. Filter fields for dimensions outside the
 * no-detail map are hidden, value column formats and tooltips are set, and the data is loaded.
 * queryDetailData is the one loading path, rerun after filter changes and the viewdiff/viewall
 * buttons; it builds member filters, pairs current and target cells per member combination,
 * computes differences and refills "entryentity". beforeF7Select opens member pickers limited to
 * the parameter's default members.
 */
package kd.epm.eb.formplugin.versionconstrast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.olap.service.AlgoCalcUtils;

/**
 * Besides handling form events, the plugin registers itself as the before-F7 listener of the
 * dimension filter fields, so every member picker on the panel goes through beforeF7Select.
 */
public class VersionConstrastViewDetailPlugin  extends AbstractFormPlugin implements
        VersionConstrastConstants, BeforeF7SelectListener {
    
    private static final Log log = LogFactory.getLog(VersionConstrastViewDetailPlugin.class);
    
    private static final int MAX_USERDEFINED = 12;
    /**
     * Prefix of the form fields that stand for custom dimensions; afterCreateNewData appends a
     * counter starting at 1, so the first custom dimension met gets "customize1" and the second
     * "customize2".
     */
    private static final String USERDEFINED = "customize";
    /**
     * Prefix of grid column keys: a dimension column is "col_" plus either the lowercased
     * dimension number or the mapped custom field, e.g. "col_customize1".
     */
    private static final String USERDEFINED_COL = "col_";
    
    /**
     * Indices 0, 1 and 2 of each row's BigDecimal[3] hold current value, target value and
     * difference; the reading loop fills the first two and the difference pass fills the third.
     */
    private static final int CURVALUE = 0; //当前版本
    
    private static final int TARGERVALUE = 1; //对比版本
    
    private static final int DIFFVALUE = 2; //差额
    
    
    @Override
    public void initialize() {
        super.initialize();
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click, which switches the view mode and reloads.
        this.addClickListeners("viewdiff", "viewall");
        
        // Every BasedataEdit in the dimension panel gets this plugin as F7 listener; the null
        // checks let a form without the panel or its items skip this step.
        Container con = (Container) this.getControl("flexpaneldimension");
        
        if (con != null && con.getItems() != null) {
            for (Control ctrl : con.getItems()) {
                if (ctrl instanceof BasedataEdit) {
                    ((BasedataEdit) ctrl).addBeforeF7SelectListener(this);
                }
            }
        }
    }
    
    
    
    /**
     * Reads the dimension-number-to-field mapping that afterCreateNewData stored as JSON; with
     * nothing cached it returns a new empty map, so callers never get null from here.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getUserdefinedIndex() {
        String json = this.getPageCache().get("userdefinedindex");
        if (StringUtils.isEmpty(json)) {
            return new HashMap<>(10);
        }
        return JSONUtils.parse(json, Map.class);
    }
    
    /**
     * An empty mapping removes the cache entry rather than storing an empty JSON object, so the
     * next read falls back to a fresh empty map.
     */
    private void cacheUserdefinedIndex(Map<String, String> userdefinedIndex) {
        if (userdefinedIndex == null || userdefinedIndex.isEmpty()) {
            this.getPageCache().remove("userdefinedindex");
        } else {
            this.getPageCache().put("userdefinedindex", JSONUtils.toString(userdefinedIndex));
        }
    }

    
    @Override
    public void afterCreateNewData(EventObject e) {

       // Without a parameter nothing is set up or loaded and the grid stays as created.
       VersionConstrastDetailParam  param = getParam();
        
        if  (param  == null || param.isEmpty()) {
            return ;
        }
        
        //未明细展现的维度不显示.
        IModelCacheHelper  cacheHelper = ModelCacheContext.getOrCreate(param.getModelId());
        // Counter for custom dimensions, advanced in the dataset's dimension order, so the field a
        // custom dimension gets depends on the order getDimensionList returns.
        int userIndex = 1;
        List<Dimension> dimensions = cacheHelper.getDimensionList( param.getDatasetid());
        Map<String, String> userdefinIndex = new HashMap<>();
        Set<String> displayFields = new HashSet<>();
        
        
        EntryGrid grid = (EntryGrid)this.getControl("entryentity");
        
        for (Dimension  dim : dimensions) {
            // Non-custom dimensions use the lowercased dimension number as field key, which is
            // also how queryDetailData and the grid columns find them.
            String field = dim.getNumber().toLowerCase();
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                field = USERDEFINED+userIndex ++;
                userdefinIndex.put(dim.getNumber(), field);
                
                // The generic custom field and its "col_" grid header take the dimension's name,
                // so the slot reads as the real dimension on screen.
                BasedataEdit edit = (BasedataEdit) this.getControl(field);
                edit.setCaption(new LocaleString(dim.getName()));
               
                //设置分类字段名称.
                grid.setColumnProperty(USERDEFINED_COL+field,"header",dim.getName());
            }
           
            // Only dimensions in the no-detail member map keep a visible filter field; the panel
            // loop below hides every other control by key.
            if (param.getNoDetailMemberMap().containsKey(dim.getNumber())) {
                displayFields.add(field);
            }
        }
        
        this.cacheUserdefinedIndex(userdefinIndex);
        
        Container con = (Container) this.getControl("flexpaneldimension");
        
        if (con != null && con.getItems() != null) {
            for (Control ctrl : con.getItems()) {
                // Matching is by control key, so any panel control whose key is not one of the
                // computed field names is hidden as well.
                if (!displayFields.contains(ctrl.getKey())) {
                  this.getView().setVisible(false,ctrl.getKey());
                }
            }
        }
        
        //根据精度和类型显示数值格式.
        VersionConstrastHelper helper = new VersionConstrastHelper();
        
        // The number format depends on whether the metric data type is the rate type; the helper
        // derives it from the parameter's data object.
        String formatString = helper.getNumberFormat(param.getData(),
                MetricDataTypeEnum.RATE.getIndex()
                        .equals(param.getData().getMetricDataType().getIndex()));
        
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class); 
        
        // The three value columns get the same precision ("sc") and format ("df"), so current,
        // target and difference line up.
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{"curvalue", "sc", param.getData().getPrecision()});
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{"targetvalue", "sc", param.getData().getPrecision()});
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{"diffvalue", "sc", param.getData().getPrecision()});
       
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{"curvalue", "df", formatString});
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{"targetvalue", "df", formatString});
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{"diffvalue", "df", formatString});
        
        //显示版本和数据类型.
        Map<String, Object> data = new HashMap<>();
        // The hover tip of the current value column shows the names of the current version and
        // data type, looked up in the model cache by member number.
        data.put("content", cacheHelper.getMember(SysDimensionEnum.Version.getNumber(), null, param.getCurVersion()).getName()+"\\r\\n"+ cacheHelper.getMember(SysDimensionEnum.DataType.getNumber(), null, param.getCurDataType()).getName());
        data.put("type", "text");
        data.put("triggerType", "hover");
        data.put("showIcon", Boolean.TRUE);
        
        clientViewProxy.invokeControlMethod("entryentity", "setColProp", new Object[]{"curvalue", "tips", data});
        
        data = new HashMap<>();
        // Same tip for the target column, built from the target version and data type.
        data.put("content", cacheHelper.getMember(SysDimensionEnum.Version.getNumber(), null, param.getTargetVersion()).getName()+"\\r\\n"+ cacheHelper.getMember(SysDimensionEnum.DataType.getNumber(), null, param.getTargetDataType()).getName());
        data.put("type", "text");
        data.put("triggerType", "hover");
        data.put("showIcon", Boolean.TRUE);
        clientViewProxy.invokeControlMethod("entryentity", "setColProp", new Object[]{"targetvalue", "tips", data});
        
        this.getView().updateView("entryentity");
        
        // The button state is set before the first load; with no cached view type the mode is
        // false, so only rows with a non-zero difference show and the "viewall" button is visible.
        setViewTypeState();
        
        queryDetailData();
        
    }



    /**
     * Only the button that switches to the other mode is shown: "viewdiff" in view-all mode,
     * "viewall" otherwise.
     */
    private void setViewTypeState() {
        
        boolean isViewAll =  isViewAll();
        this.getView().setVisible(isViewAll,"viewdiff");
        this.getView().setVisible(!isViewAll,"viewall");
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        
        String key = ((Control) evt.getSource()).getKey();
        
        // Each button stores the new mode in the page cache before reloading, because
        // queryDetailData reads it back through isViewAll when it drops zero-difference rows.
        switch (key) {
            case "viewdiff":
                this.setViewAll(false);
                setViewTypeState();
                queryDetailData();
                break;
             case "viewall":
                    this.setViewAll(true);
                    setViewTypeState();
                    queryDetailData();
                    break;
            default:
                break;
        }
    }



    /**
     * A missing cache entry converts to false, meaning only rows with a non-zero difference are
     * listed.
     */
    private boolean isViewAll() {
        return Convert.toBool(this.getPageCache().get("viewtype"), Boolean.FALSE);
    }
    
    private void setViewAll(boolean isViewAll) {
        // Stored as the text "true" or "false" so isViewAll can convert it back.
        this.getPageCache().put("viewtype", String.valueOf(isViewAll));
    }
    
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        
        // Only the first entry of the change set is looked at.
        if (e == null || e.getProperty() == null || e.getChangeSet() == null
                || e.getChangeSet().length == 0) {
            return;
        }
        
        // Both values are passed through StringUtils.toNoEmptyString before comparing, so only a
        // change in that string form triggers a reload.
        String newValue = StringUtils.toNoEmptyString(e.getChangeSet()[0].getNewValue());
        String oldValue = StringUtils.toNoEmptyString(e.getChangeSet()[0].getOldValue());
        
        if (newValue.equals(oldValue)) {
            return;
        }
        // Any real change reloads the whole grid rather than updating single rows.
        queryDetailData();
    }
    
    private void queryDetailData() {
        
        // Any Throwable during the load, including one from the cube reader, is logged and handed
        // to CommonServiceHelper.dealExceptionNoShowForm instead of propagating to the form.
        try { 
            VersionConstrastDetailParam param = getParam();
            
            if (param == null || param.isEmpty()) {
                return;
            }
            
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
            // The cube to read is resolved from the dataset id of the parameter.
            String cubeNumber = AlgoCalcUtils.getCubeNumber(param.getDatasetid());
            
            //上面选择的维度成员.
            Map<String, Set<String>> memberInfo = new HashMap<>(16);
            //下面选择的维度成员.
            List<String> selectDims = new ArrayList<>();
            // Each detail entry adds its one fixed member to the filter of its dimension; these
            // dimensions do not become grid columns.
            param.getDetailMemberMap().entrySet().forEach(f -> memberInfo.computeIfAbsent(f.getKey(),
                    s -> new HashSet<>()).add(f.getValue()));
            
            
            
            Map<String, String> userDefinedIndex = getUserdefinedIndex();  //key是维度编码
           
            //选择的成员.
            for (Map.Entry<String, Set<String>> entry : param.getNoDetailMemberMap().entrySet()) {
                Dimension dim =  modelCache.getDimension(entry.getKey());
                String field = dim.getNumber().toLowerCase();
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                    // A custom dimension with no cached field mapping stops the whole load after
                    // logging, leaving the grid as it was.
                    if (!userDefinedIndex.containsKey(dim.getNumber())) {
                        log.info("queryDetailData-no-userDefinedIndex dimNumber = " + dim.getNumber()
                                + " userDefinedIndex : " + JSONUtils.toString(userDefinedIndex));
                        return;
                    }
                    field = userDefinedIndex.get(dim.getNumber());
                }
                
                //当前选择的成员.
                Object f7value =(Object) this.getModel().getValue(field);
                
                // Field value cases: an empty collection or any non-collection, non-object value
                // (such as null) falls back to the parameter's whole member set and makes the
                // dimension a grid column; a collection with two or more members also makes it a
                // column; exactly one member, or a single object, only filters.
                if (f7value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection col =  (DynamicObjectCollection) f7value;
                    if (col.isEmpty()) {
                        memberInfo.put(entry.getKey(), entry.getValue());//全部
                        selectDims.add(entry.getKey());
                    } else {
                         for (DynamicObject obj : col) {
                             memberInfo.computeIfAbsent(entry.getKey(),
                                     f -> new HashSet<>(10))
                                     .add(obj.getDynamicObject("fbasedataid").getString("number"));
                          }
                         if (col.size() > 1) {
                             selectDims.add(entry.getKey());
                         }
                    }
                } else if (f7value instanceof DynamicObject) {
                    memberInfo.computeIfAbsent(entry.getKey(), f -> new HashSet<>(10))
                    .add(((DynamicObject) f7value).getString("number"));
                } else {
                    memberInfo.put(entry.getKey(), entry.getValue());  //默认选择
                    selectDims.add(entry.getKey());
                }
            }
            
            //设置分录的默认显示.
            EntryGrid table = (EntryGrid) this.getControl("entryentity");
            // All "col_" columns are hidden first and then only those for dimensions in selectDims
            // are shown, so columns left over from a previous load disappear.
            int totalCols = table.getItems().size();
            for (int c = 0; c < totalCols; c++) {
                Control control = table.getItems().get(c);
                if (!(control instanceof FieldEdit)) {
                    continue;
                }
                
                String field = control.getKey();
                
                if (field.substring(0, USERDEFINED_COL.length()).equals(USERDEFINED_COL)) {
                    table.setColumnProperty(field, "vi", false);
                }
            }
            
            for (String dimNumber : selectDims) {
                Dimension dim = modelCache.getDimension(dimNumber);
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                    if (userDefinedIndex.containsKey(dim.getNumber())) {
                        // Custom dimension columns use the mapped field name; the containsKey
                        // check skips one that has no mapping.
                        table.setColumnProperty(USERDEFINED_COL + userDefinedIndex.get(dimNumber),
                                "vi", true);
                    }
                } else {
                    table.setColumnProperty(USERDEFINED_COL + dimNumber.toLowerCase(),
                            "vi", true);
                }
                
            }
            // Version and DataType are added after the column loop, so they get no grid column but
            // are still read as cell coordinates, which the loop below needs to tell current from
            // target cells.
            selectDims.add(SysDimensionEnum.Version.getNumber());
            selectDims.add(SysDimensionEnum.DataType.getNumber());
            
            // Both versions and both data types go into the filter; because these are sets, equal
            // current and target members collapse into one.
            memberInfo.computeIfAbsent(SysDimensionEnum.Version.getNumber(),
                    f -> new HashSet<>(2)).add(param.getCurVersion());
            memberInfo.computeIfAbsent(SysDimensionEnum.Version.getNumber(),
                    f -> new HashSet<>(2)).add(param.getTargetVersion());
            
            memberInfo.computeIfAbsent(SysDimensionEnum.DataType.getNumber(),
                    f -> new HashSet<>(2)).add(param.getCurDataType());
            memberInfo.computeIfAbsent(SysDimensionEnum.DataType.getNumber(),
                    f -> new HashSet<>(2)).add(param.getTargetDataType());
            
            // key 是 组合维度和成员, 用于求差额, 值是 p1, 当前版本 对比 差额,  p2 是 分录显示的维度与成员.
            HashMap<String, Pair<BigDecimal[], Map<String, String[]>>> dataMap = new HashMap<>(160);
            Map<String, String[]> memberNames = new HashMap<>(16);  // key0是名称.key1是number
            // Reused for every cell and reset before building each key.
            StringBuilder memberKey = new StringBuilder();
            
            //读取结果.
            try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber,
                    memberInfo, selectDims, null);) {
                
                while (reader.hasNext()) {
                    
                    Object[] datas = reader.next();
                    
                    // BGCells.of maps the row to member numbers in selectDims order; datas[0] is
                    // taken as the cell value further down.
                    BGCell cell = BGCells.of(datas, selectDims);
                    
                    //判断当前是否是当前版本和当前类型.
                    boolean isCurValue = true;
                    boolean isTargetValue = true;
                    // Each cell starts flagged as both current and target; a version differing
                    // from the current version clears isCurValue, while one equal to it but
                    // differing from the target clears isTargetValue. The data type is checked the
                    // same way, and cells with both flags cleared are skipped.
                    String number = cell.getMemberMap().get(SysDimensionEnum.Version.getNumber());
                    if (!number.equals(param.getCurVersion())) {
                        isCurValue = false;
                    } else if (!number.equals(param.getTargetVersion())) {
                        isTargetValue = false;
                    }
                    
                    number = cell.getMemberMap().get(SysDimensionEnum.DataType.getNumber());
                    
                    if (!number.equals(param.getCurDataType())) {
                        isCurValue = false;
                    } else if (!number.equals(param.getTargetDataType())) {
                        isTargetValue = false;
                    }
                    
                    if (!(isCurValue || isTargetValue)) {
                        continue;
                    }
                    //其他维度组合 ,key ,取唯一number.用以更新明细的值, 多选也只取匹配的.
                    
                    memberNames.clear();
                    memberKey.setLength(0);
                    
                    // The row key joins "dimension!member" pairs for the non-version, non-datatype
                    // dimensions in selectDims order, e.g. "D1!M01,D2!M05", so a current cell and
                    // a target cell with the same other members land on one row.
                    for (int d = 0; d < selectDims.size(); d++) {
                        String dimNumber = selectDims.get(d);
                        if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)
                                || SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                            continue;
                        }
                        
                        number = cell.getMemberMap().get(dimNumber);
                        
                        // Dimensions with an empty member are left out of both the key and the
                        // names map.
                        if (!StringUtils.isEmpty(number)) {
                            // Each entry holds the member's display name at index 0 and its number
                            // at index 1; the name is resolved through the parameter's view
                            // groups.
                            memberNames.put(dimNumber,
                                    new String[] {
                                            new VersionConstrastHelper().getMember(dimNumber, number,
                                                    param.getViewGroupViewsMap(),
                                                    modelCache).getName(), number });
                            if (memberKey.length() > 0) {
                                memberKey.append(",");
                            }
                            memberKey.append(dimNumber).append("!").append(number);
                        }
                    }
                    
                    Pair<BigDecimal[], Map<String, String[]>> data = dataMap.get(memberKey.toString());
                    if (data == null) {
                        // The first cell for a key creates the pair with a copy of memberNames,
                        // which is needed because that map is cleared and reused for the next
                        // cell.
                        data = Pair.onePair(new BigDecimal[3], new HashMap<>(memberNames));
                        dataMap.put(memberKey.toString(), data);
                    }
                    
                    // A cell flagged current is written to slot 0, otherwise to slot 1; a later
                    // cell with the same key and flag overwrites the earlier value.
                    data.p1[isCurValue ? CURVALUE : TARGERVALUE] = new VersionConstrastHelper().getNumberValue(
                            param.getData(),
                            String.valueOf(datas[0]),
                            MetricDataTypeEnum.RATE.getIndex()
                                    .equals(param.getData().getMetricDataType().getIndex()));
                }
            }
            
            List<Pair<BigDecimal[], Map<String, String[]>>> dataList = new ArrayList<>(
                    dataMap.values());
            
            // Drops the map reference so only dataList keeps the rows.
            dataMap = null;
            
            boolean isViewAll  = isViewAll();
            //差额的处理.
            for (Iterator<Pair<BigDecimal[], Map<String, String[]>>> it = dataList.iterator(); it
                    .hasNext(); ) {
                Pair<BigDecimal[], Map<String, String[]>> data = it.next();
                
                BigDecimal curValue = data.p1[0];
                BigDecimal targetValue = data.p1[1];
                BigDecimal diffValue = null;
                
                // Difference rules: both values null keeps null; only target gives its negation;
                // only current gives current; otherwise current minus target. E.g. 120 and 100
                // give 20, while null and 30 give -30.
                if (curValue != null || targetValue != null) {
                    
                    if (curValue == null) {
                        diffValue = targetValue.negate();
                    } else if (targetValue == null) {
                        diffValue = curValue;
                    } else {
                        diffValue = curValue.subtract(targetValue);
                    }
                }
                
                data.p1[DIFFVALUE] = diffValue;
                
                
                // In difference mode rows with a null or zero difference are removed; compareTo
                // treats 0.00 as zero, unlike equals.
                if (!isViewAll && (diffValue == null || BigDecimal.ZERO.compareTo(diffValue) == 0)) {
                    it.remove();
                }         
            }
            
            //   排序 
            
            dataList.sort(new DataCompartor(selectDims));
            this.getModel().beginInit();
           
            // The grid is rebuilt from scratch: old entries are deleted, exactly dataList.size()
            // rows are created, and they are filled by position.
            this.getModel().deleteEntryData("entryentity");
            if (!dataList.isEmpty()) {
                this.getModel().batchCreateNewEntryRow("entryentity", dataList.size());
                
                int index = 0;
                List<CellStyle> cellStyles = new ArrayList<>();
                for (Pair<BigDecimal[], Map<String, String[]>> data : dataList) {
                    
                    DynamicObject row = this.getModel().getEntryRowEntity("entryentity", index++);
                    
                    row.set("curvalue", data.p1[0]);
                    row.set("targetvalue", data.p1[1]);
                    row.set("diffvalue", data.p1[2]);
                    
                    // Rows with a non-zero difference get red text in all three value cells; the
                    // style row is index - 1 because index was already advanced when the row was
                    // fetched.
                    if (data.p1[2] != null && BigDecimal.ZERO.compareTo(data.p1[2]) != 0) {
                        
                        CellStyle style = new CellStyle();
                        style.setRow(index -1 );
                        style.setFieldKey("curvalue");
                        style.setForeColor("#FF0000");
                        cellStyles.add(style);
                        
                        style = new CellStyle();
                        style.setRow(index -1 );
                        style.setFieldKey("targetvalue");
                        style.setForeColor("#FF0000");
                        cellStyles.add(style);
                        
                        style = new CellStyle();
                        style.setRow(index -1 );
                        style.setFieldKey("diffvalue");
                        style.setForeColor("#FF0000");
                        cellStyles.add(style);
                    }
                    
                    
                    
                    // Member names go into the "col_" columns; a custom dimension without a
                    // mapping yields a null field and is skipped.
                    for (Map.Entry<String, String[]> entry : data.p2.entrySet()) {
                        Dimension dim = modelCache.getDimension(entry.getKey());
                        String field = dim.getNumber().toLowerCase();
                        if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                            field = userDefinedIndex.get(dim.getNumber());
                        }
                        if (field != null) {
                            row.set(USERDEFINED_COL + field, entry.getValue()[0]);
                        }
                    }
                }
                
              // Styles are applied only when there are rows; with an empty list the grid is just
              // cleared.
              table.setCellStyle(cellStyles);
            }
            this.getModel().endInit();
            
            this.getView().updateView("entryentity");
            
        } catch (Throwable e) {
            log.error(e);
            CommonServiceHelper.dealExceptionNoShowForm(this.getView(), "queryDetail", e);
        }
    }
    
    
    /**
     *行比较器
     **/
    static class DataCompartor implements Comparator<Pair<BigDecimal[], Map<String, String[]>>> {
        
        /**
         * Dimension numbers in the order they decide the sort.
         */
        List<String> selectDim = null;
        
        public DataCompartor(List<String> selectDim) {
            this.selectDim = selectDim;
        }
        
        @Override
        public int compare(Pair<BigDecimal[], Map<String, String[]>> param1,
                Pair<BigDecimal[], Map<String, String[]>> param2) {
            
            // Compares member numbers (index 1 of the names array) dimension by dimension, and the
            // first difference decides; e.g. rows with members (M01, A02) and (M01, A01) sort the
            // second first.
            int r = 0;
            for (String dimNumber : selectDim) {
                r = compare(param1.p2.get(dimNumber)[1],
                        param2.p2.get(dimNumber)[1]);
                
                if (r != 0) {
                    return r;
                }
            }
            return 0;
        }
        
        /**
         * A null number sorts before any non-null one; otherwise plain String.compareTo applies,
         * so "10" sorts before "9".
         */
        private int compare(String str1, String str2) {
            
            if (str1 == null && str2 == null) {
                return 0;
            }
            
            if (str1 == null) {
                return -1;
            }
            
            if (str2 == null) {
                return 1;
            }
            
            return str1.compareTo(str2);
        }
        
    }


    
    
    /**
     * Parsed once per plugin instance on first use and then reused; it stays null when the custom
     * parameter is empty, which callers treat as having no data.
     */
    private VersionConstrastDetailParam param = null;
    
    private VersionConstrastDetailParam getParam() {
        
        if  (param == null) {
            
            
            // The parameter arrives as JSON in the form's custom parameter "viewdetailparam".
            String jsonstr = (String) this.getView().getFormShowParameter().getCustomParam("viewdetailparam");
            
            if (StringUtils.isNotEmpty(jsonstr)) {
                param = JSONUtils.parse(jsonstr, VersionConstrastDetailParam.class);
            }
            
        }
        
        return param;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        
        // Any missing prerequisite below cancels the picker after logging, so the picker is never
        // opened unfiltered.
        if (beforeF7SelectEvent == null)  {
            return ;
        }
        
        if (beforeF7SelectEvent.getProperty() == null) {
            log.info("beforeF7Select-getProperty-null");
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        VersionConstrastDetailParam param = getParam();
        
        if (param == null || param.isEmpty()) {
            log.info("beforeF7Select-param-null");
            beforeF7SelectEvent.setCancel(true);
            return;
        }


        // The property name is the field key; for custom fields the reverse lookup below turns
        // "customizeN" back into the dimension number.
        String key = beforeF7SelectEvent.getProperty().getName();
        
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
        
        List<Dimension> dimensions = modelCache.getDimensionList();
        
        if (dimensions == null || dimensions.isEmpty()) {
            log.info("beforeF7Select-dimensions-null");
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        
        Dimension dim = null;
        
        Map<String, String> userdefinedIndex = getUserdefinedIndex();
        if (userdefinedIndex != null) {
            for (Map.Entry<String, String> entry : userdefinedIndex.entrySet()) {
                if (key.equals(entry.getValue())) {
                    key = entry.getKey();
                }
            }
        }
        
        // Matched ignoring case because non-custom field keys are lowercased dimension numbers.
        for (Dimension d : dimensions ) {
            if (d.getNumber().equalsIgnoreCase(key)) {
                dim = d;
                break;
            }
        }
        
        if (dim == null) {
            log.info("beforeF7Select-dim-null:"+key);
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        
        
        
        // Starts from a single-select F7 for the dimension; the setters below turn it into a
        // multi-select.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(param.getModelId(),
                NewF7Utils.getDimension(param.getModelId(), dim.getNumber()),
                    ListSelectedRow.class.getName());
        f7Param.setBusModelId(param.getBussModelId());
        
        // The view defaults to the dataset's view of the dimension; when view groups exist, the
        // first view containing any default member replaces it, and the labelled break leaves both
        // loops on that first hit.
        f7Param.setViewId(modelCache.getViewByDataSetAndDimNumber(param.getDatasetid(), dim.getNumber()));
        
        if (param.getViewGroupViewsMap() != null && param.getViewGroupViewsMap().get(dim.getNumber()) != null
            && param.getNoDetailMemberMap().get(dim.getNumber()) != null ) {
            //在这些视图中查找这些成员在那个视图中存在。
            //取第一个.
            Set<String> numbers = param.getNoDetailMemberMap().get(dim.getNumber());
            nma:
            for (String number: numbers) {
                for ( Long viewId :  param.getViewGroupViewsMap().get(dim.getNumber())) {
                    if (dim.getMember(viewId, number) != null) {
                        f7Param.setViewId(viewId);
                        break nma;
                    }
                }
            }
            
        }
        
        
        f7Param.setDatasetId(param.getDatasetid());
        f7Param.setShowDisable(true);
        // Only leaf members can be picked, disabled ones are listed, and confirming with nothing
        // picked is allowed, in which case queryDetailData falls back to the whole default set.
        f7Param.setOnlySelLeaf(true);
        f7Param.setMultiSelect(true);
        f7Param.setMustSelected(false);
        
        Set<String> numbers = param.getNoDetailMemberMap().get(dim.getNumber());
                
        QFilter  filter = null;
        
        // Pickable members are limited to the parameter's default members for this dimension; with
        // none, the filter falls back to an id equal to 0 condition.
        if (numbers != null && !numbers.isEmpty()) {
            filter = new QFilter("number", "in", numbers);      
        }  else {
            filter = new QFilter("id", "=", 0L);
        }
        
        f7Param.setCustomFilters(filter.toSerializedString());
       
        NewF7Utils.openF7(beforeF7SelectEvent,f7Param);
    }
}
