/*
 * Edits the float partitions of one area of a fixed budget template in a form whose entry grid
 * holds one row per partition. Each row shows a cell range, a row count, a range type and a text
 * field per row dimension. A BatchMembEntity kept base64-serialized in the page cache mirrors the
 * grid row for row; it holds the member selection, sort infos and total-row formats of each
 * partition. afterCreateNewData must cache the model id, build that entity and only then load the
 * rows. The add, delete and move handlers and the selector callbacks write the entity back after
 * each change. On confirm, validate checks ranges and members, sync rebuilds the area's FloatInfo
 * list and sheet cells, and the result goes to the parent view as a serialized map.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.BatchMembEntity;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * description: 浮动区域信息插件
 */
public class BgFloatSettingPlugin extends AbstractFormPlugin implements CellClickListener, RowClickEventListener {

    /**
     * Keys used across views: BGTEMPLATE_INFO and TEMPLATE_MODEL name custom parameters of this
     * form. TEMPLATE_MODEL is also looked up in the parent's page cache. The *_CALLBACK values are
     * the action ids that closedCallBack matches when a child dialog closes.
     */
    private static final String BGTEMPLATE_INFO = "bgtemplate_info";
    private static final String TEMPLATE_MODEL = "TemplateModel";
    private static final String AREASETTING = "areaSetting";
    private static final String ENTRYENTITY = "entryentity";
    private static final String FLOATSIZE = "floatsize";
    private static final String FLOATRANGE = "floatrange";
    private static final String RANGETYPE = "rangetype";
    private static final String FILTERTOPITEMS = "filtertopitems";
    private static final String TOTALROWSORTRULE = "totalrowsortrule";
    private static final String TOTALROWSORTTULE_CALLBACK = "totalrowsortrule_callback";
    private static final String TOTALROWFORMAT_CALLBACK = "totalrowformat_callback";
    private static final String TOTALROWSEQ_CALLBACK = "totalrowseq_callback";

    /**
     * 模板实体
     */
    private ITemplateModel templateModel;

    /**
     * 区域配置
     */
    private IMultiAreaSetting area_Setting;
    /**
     * 行列成员字段集
     */
    private DynamicObjectCollection rowColDimObjs = null;
    /**
     * 行列成员实体
     */
    private BatchMembEntity entityModel = null;
    /**
     * 行列维度相关字段的实体fieldkey与维度编码对应关系
     */
    private Map<String, String> fieldKeys = null;
    /**
     * 成员自定义属性缓存，key是维度成员编码
     */
    private Map<String, List<PropertyObj>> memberProperties = new LinkedHashMap<>(16);

    /**
     * ITEM_KEY is the page-cache slot where beforeItemClick stores the toolbar item just clicked.
     * afterAddRow reads it once, so a row added from ADDFLOATPARTITION becomes a detail row and
     * any other toolbar item adds a total row.
     */
    private final static String ITEM_KEY = "itemKey";
    private final static String ADDFLOATPARTITION = "addfloatpartition";

    /**
     * Toolbar item keys dispatched by itemClick: SEQ_SETTING opens the row-sequence dialog, while
     * TOTALROWSORT and TOTALROWTITLE require a single selected total row.
     */
    private final static String SEQ_SETTING = "seqsetting";

    private final static String TOTALROWSORT = "totalrowsort";
    private final static String TOTALROWTITLE = "totalrowtitle";

    /**
     * ROWFORMAT is both a grid field and a click source. Its text is the localized "已设置" label
     * while a row has total-row formats, and blank otherwise.
     */
    private final static String ROWFORMAT = "rowformat";
    /**
     * 汇总行汇总维度成员组合数的上限
     */
    private final static Integer ALLOW_MAX_COUNT = 1000;
    private static final Log log = LogFactory.getLog(BgFloatSettingPlugin.class);

    /**
     * Registers the row-partition toolbar, the confirm and cancel buttons, and cell and row clicks
     * on the grid. It also makes the dim0..dim22 member fields and the sort-rule and row-format
     * fields click sources, so click() can open the selectors. Only dim0 up to one less than the
     * area's dimension count are made visible, by initRCMembEntry.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbaraprowpartion");
        addClickListeners("btn_confirm", "btn_cancel");

        // The grid listeners record the row the user works on as currentIndexRow. The click
        // handlers, callbacks and propertyChanged all read it.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addCellClickListener(this);
        entryGrid.addRowClickListener(this);

        addClickListeners("dim0",
                "dim1", "dim2", "dim3",
                "dim4","dim5", "dim6", "dim7",
                "dim8","dim9", "dim10", "dim11",
                "dim12","dim13", "dim14", "dim15",
                "dim16","dim17", "dim18", "dim19",
                "dim20","dim21", "dim22",TOTALROWSORTRULE,
                ROWFORMAT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // "area" is the area range text handed in by the parent. When it is empty, no rows or
        // member entity are prepared here.
        String area = (String) this.getView().getFormShowParameter().getCustomParam("area");

        //获取模型Id。
        this.getPageCache().put("modelId", String.valueOf(this.getTemplateModel().getModelId()));
        if (StringUtils.isNotEmpty(area)) {
            // Must run before loadEntry: it caches the empty BatchMembEntity and the
            // dimension-to-field map that loadEntry's sync and getFieldKeys read back.
            initRCMembEntry();
            IMultiAreaSetting areaSetting = this.getTemplateModel().getAreaRangeByArea(area);
            // Stored in this form's page cache with SerializationUtils. getAreaSetting looks for
            // AREASETTING in the parent view's page cache, read with ObjectSerialUtil.
            this.getPageCache().put(AREASETTING, SerializationUtils.serializeToBase64(areaSetting));
            List<MultiAreaSetting.FloatInfo>  floatInfos =  areaSetting.getFloatInfos();
            //加载配置信息。
            loadEntry(floatInfos);
            // The row-sequence setting travels as a byte-serialized string under rowseqinfo.
            // openRowSeq passes it to the sequence dialog, the sequence callback replaces it, and
            // the confirming sync copies it back onto the area setting.
            FixReportRowSeqDto rowSeq = areaSetting.getRowSeq();
            if (rowSeq != null) {
                getPageCache().put("rowseqinfo", ObjectSerialUtil.toByteSerialized(rowSeq));
            }
        }

    }

    /**
     * Fills one grid row per float info in list order. sync appends member rows in that same
     * order, so grid row i and member row i always describe the same partition. A null or empty
     * list leaves the grid untouched.
     */
    private void loadEntry(List<MultiAreaSetting.FloatInfo> floatInfos) {
        if (floatInfos ==null || floatInfos.isEmpty()) {
            return;
        }
        IDataModel dataModel = this.getModel();
        // Rows are created in one batch first so every later setValue can address its row by
        // index.
        dataModel.batchCreateNewEntryRow(ENTRYENTITY,floatInfos.size());
        int fs = 0;
        // Fills the cached member entity from the area's partitions and returns it. Its member
        // rows, dimensions and the field map then drive the per-dimension cell text below.
        BatchMembEntity batchMembEntity = sync(getAreaSetting(), getBatMembEntityModel());
        List<RowColDimMember[]> memberRows = batchMembEntity.getMemberRows();
        List<IDimension> dimensions = batchMembEntity.getDimensions();
        fieldKeys = getFieldKeys();
        for (int i = 0;i<floatInfos.size();i++){
            MultiAreaSetting.FloatInfo floatInfo = floatInfos.get(i);
            // Row count is inclusive of both ends; for example, row offsets 2 through 5 give 4.
            fs = floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() +1;
            RowColDimMember[] members = memberRows.get(i);
            dataModel.setValue(FLOATSIZE,fs,i);
            dataModel.setValue(FLOATRANGE,getFloatRange(getAreaSetting(),floatInfo),i);
            
            dataModel.setValue(RANGETYPE,floatInfo.getRangeType(),i);
            // Range type 1 marks a total row. Any other type is a detail row: it gets the filter
            // flag forced off, and the filter, sort-rule and row-format cells are disabled. A
            // total row shows its stored filter flag, a readable sort description, and the "set"
            // label when it has formats.
            if(floatInfo.getRangeType() != 1){
                dataModel.setValue(FILTERTOPITEMS,false,i);
                getView().setEnable(false,i,FILTERTOPITEMS,TOTALROWSORTRULE,ROWFORMAT);
            }else{
                dataModel.setValue(FILTERTOPITEMS,floatInfo.isFilterTopItems(),i);
                getView().setEnable(true,i,FILTERTOPITEMS,TOTALROWSORTRULE,ROWFORMAT);
                dataModel.setValue(TOTALROWSORTRULE,getSortInfoName(floatInfo.getTotalRowSortInfos()),i);
                if(floatInfo.getTotalRowFormatInfos() != null && floatInfo.getTotalRowFormatInfos().size() > 0){
                    String title = ResManager.loadKDString("已设置", "BgFloatSettingPlugin_18", "epm-eb-formplugin", new Object[0]);
                    dataModel.setValue(ROWFORMAT,title,i);
                }
            }
            // Members sit at their dimension's index in the entity. fieldKeys turns the dimension
            // number into the visible dimN field, and a null slot leaves that cell blank.
            for (int j = 0;j<members.length;j++){
                if(members[j] != null) {
                    dataModel.setValue(fieldKeys.get(dimensions.get(j).getNumber()), getMembShowInfo(members[j], null,i), i);
                }


            }
        }

    }

    /**
     * 拼装浮动区域范围
     * @param areaSetting 区域模型
     * @param floatInfo 浮动信息
     * @return 浮动区域范围，如 A1:B2
     */
    private String getFloatRange(IMultiAreaSetting areaSetting, MultiAreaSetting.FloatInfo floatInfo) {

        // Returns the absolute range text of one float, such as "A5:C8", or null when either input
        // is null or the area has no start position.
        if (areaSetting == null || floatInfo == null){
            return null;
        }

        String range = areaSetting.getAreaRange();

        // The start position is a relative "x:y" pair. getAbsolutePosPoint turns relative
        // coordinates into sheet points against the area range before they are formatted as cell
        // names.
        String startPosition = areaSetting.getStartPosition();
        int xStart = -1;
        int xEnd = -1;
        int yStart = -1;
        int yEnd = -1;

        if (StringUtils.isNotEmpty(startPosition)) {
            String[] startPositionSplit  = startPosition.split(":");
            // Any floatOnWhere value other than 1 means rows float. The range then spans the
            // row-header columns, widened by the row dimensions' property columns, and the rows
            // from start y plus the row offsets. For example, start "0:3" with 2 row dimensions, 1
            // property column and offsets 1..4 gives x 0..2 and y 4..7.
            if(areaSetting.getFloatOnWhere() != 1) {
                int rowdims = areaSetting.getRowdims().size();

                if(areaSetting.getDimPropertys() != null)
                    rowdims += FixTemplateProcessHelper.getPropertyCount(areaSetting.getDimPropertys(), areaSetting.getRowdims());

                xStart = Integer.parseInt(startPositionSplit[0]);
                xEnd = Integer.parseInt(startPositionSplit[0])+rowdims-1;

                yStart = Integer.parseInt(startPositionSplit[1]) + floatInfo.getRow_offset();
                yEnd = Integer.parseInt(startPositionSplit[1]) + floatInfo.getRowEnd_offset();

                Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(range, xStart + ":" + yStart);
                Point endPoint = FixTemplateProcessHelper.getAbsolutePosPoint(range, xEnd + ":" + yEnd);
                return ExcelUtils.xy2Pos(startPoint.x, startPoint.y) + ":"
                        + ExcelUtils.xy2Pos(endPoint.x, endPoint.y);


            }else{
                // Column floats mirror the row case. Rows span the column headers plus their
                // property rows, and columns come from the column offsets. The end column
                // subtracts one from ColEnd_offset, unlike the row branch.
                int coldims = areaSetting.getColdims().size();

                if(areaSetting.getDimPropertys() != null)
                    coldims += FixTemplateProcessHelper.getPropertyCount(areaSetting.getDimPropertys(),areaSetting.getColdims());

                yStart = Integer.parseInt(startPositionSplit[1]);
                yEnd = Integer.parseInt(startPositionSplit[1])+coldims-1;

                xStart = Integer.parseInt(startPositionSplit[0]) + floatInfo.getCol_offset();
                xEnd = Integer.parseInt(startPositionSplit[0]) + floatInfo.getColEnd_offset()-1;

                Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(range, xStart + ":" + yStart);
                Point endPoint = FixTemplateProcessHelper.getAbsolutePosPoint(range, xEnd + ":" + yEnd);
                return ExcelUtils.xy2Pos(startPoint.x, startPoint.y) + ":"
                        + ExcelUtils.xy2Pos(endPoint.x, endPoint.y);

            }

        }else{
            return null;
        }

    }


    /**
     * 根据区域的浮动信息填充行列成员实体。
     * @param areaSetting 区域模型
     * @param batchMembEntity 行列成员实体
     * @return 填充后的行列成员实体
     */
    private BatchMembEntity sync(IMultiAreaSetting areaSetting, BatchMembEntity batchMembEntity) {

        // Returns null when there is no area, no entity or no dimension, so the entity is then
        // neither filled nor cached.
        if(areaSetting == null || batchMembEntity == null || batchMembEntity.getDimensions().isEmpty()){
            return null;
        }

        // Maps dimension number to its position in the entity. Partition entries can then be put
        // in the right slot whatever order the partition lists them in.
        Map<String,Integer> dimIndex = new HashMap<>(16);
        for(int i = 0;i<batchMembEntity.getDimensions().size();i++){
            dimIndex.put(batchMembEntity.getDimensions().get(i).getNumber(),i);
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        List<MultiAreaSetting.FloatInfo> floatInfos = areaSetting.getFloatInfos();
        Member cacheMem = null;
        Map<String, Map<String, String>> varNumberNameMap = null;
        // Map of template variables for the model, passed into member resolution so variable
        // entries can also get ids and names.
        varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", this.getTemplateModel().getModelId());

        for(int i = 0 ;i<floatInfos.size();i++){
            MultiAreaSetting.FloatInfo floatInfo = floatInfos.get(i);

            List<IRowColDimensionEntry> rowColDimensionEntries = floatInfo.getPartition().getRowColDimensionEntries();
            // One slot per entity dimension. A dimension absent from the partition stays null,
            // which loadEntry shows blank and validate reports as incomplete.
            RowColDimMember[] rowColDimMemberRow = new RowColDimMember[batchMembEntity.getDimensions().size()];
            for(int j = 0;j<rowColDimensionEntries.size();j++){
                IRowColDimensionEntry rowColDimensionEntry = rowColDimensionEntries.get(j);
                IDimension dimension = rowColDimensionEntry.getDimension();
                RowColDimMember member = new RowColDimMember();
                member.setFloat(rowColDimensionEntry.isFloat());
                member.setQuickAddNew(rowColDimensionEntry.isQuickAddNew());
                // The dimension view is chosen per dimension at the area's start cell, so member
                // ids and names come from that view.
                Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(),
                        dimension.getNumber(), areaSetting.getAreaRangeStart());
                member.setMembers(accomplishMemberInfo(modelCacheHelper,dimension.getNumber(),rowColDimensionEntry.getMembers(),varNumberNameMap,viewId));
                // For quick-add-new entries with a default parent number, the parent's id, name
                // and number are read from the model cache into a DefaultDimMember.
                if (member.isQuickAddNew() && rowColDimensionEntry.getDefaultParentNum()!= null&&modelCacheHelper!=null){
                    cacheMem = modelCacheHelper.getMember(dimension.getNumber(),viewId,rowColDimensionEntry.getDefaultParentNum());
                    DefaultDimMember defaultDimMember =new DefaultDimMember(cacheMem.getId(),cacheMem.getName(),cacheMem.getNumber(),10);
                    member.setDefaultParent(defaultDimMember);
                }
                rowColDimMemberRow[dimIndex.get(rowColDimensionEntry.getDimension().getNumber())] = member;
            }
            batchMembEntity.getMemberRows().add(rowColDimMemberRow);

            // An empty list is appended when a float has no sort or format infos. This keeps sort,
            // format and member lists index-aligned, which the callbacks rely on when they get or
            // set by row index.
            List<FixReportSortDiminfoDto> totalRowSortInfos = floatInfo.getTotalRowSortInfos();
            if (CollectionUtils.isEmpty(totalRowSortInfos)) {
                batchMembEntity.getSortInfoList().add(Collections.emptyList());
            } else {
                batchMembEntity.getSortInfoList().add(floatInfo.getTotalRowSortInfos());
            }
            List<FixReportTotalTitleFormatDto> totalRowFormatInfos = floatInfo.getTotalRowFormatInfos();
            if (CollectionUtils.isEmpty(totalRowFormatInfos)) {
                batchMembEntity.getTotalRowFormatList().add(Collections.emptyList());
            } else {
                batchMembEntity.getTotalRowFormatList().add(floatInfo.getTotalRowFormatInfos());
            }
        }
        // Writes the filled entity to the page cache so later events, which may not share this
        // instance, see the same rows.
        cacheBatMembEntityModel(batchMembEntity);
        return batchMembEntity;
    }

    private int getfloatPosEnd(List<String> dimNums, Map<String, List<PropertyObj>> propertyMap, int posEnd) {
        int floatPosEnd = 0;
        int propertyCount = 0;
        for(int i=0;i<dimNums.size();i++){
            String dimNum = dimNums.get(i);
            if(propertyMap.get(dimNum)!= null){
                propertyCount += propertyMap.get(dimNum).size();
            }
            floatPosEnd = i + propertyCount;
            if (floatPosEnd >= posEnd){
                break;
            }
        }
        return floatPosEnd;
    }

    /**
     * 根据页面配置，获取浮动信息。
     * @param batchMembEntity 行列成员实体
     * @param areaSetting 区域模型
     * @param propertyCells 收集更新过的属性单元格
     * @return 更新后的区域模型
     */
    private IMultiAreaSetting sync(BatchMembEntity batchMembEntity, IMultiAreaSetting areaSetting,List<ECell> propertyCells){

        // Rebuilds the area's float infos from the grid and member entity, rewrites the area sheet
        // cells, and collects every property cell it touched into propertyCells. A missing area,
        // entity or dimension list returns the area unchanged.
        if(areaSetting == null || batchMembEntity == null || batchMembEntity.getDimensions().isEmpty()){
            return areaSetting;
        }

        Map<String,List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();
        // The row sequence edited in the dialog is moved from the page cache onto the area before
        // the floats are rebuilt, so it is kept even when no float changes.
        String rowseqinfo = this.getPageCache().get("rowseqinfo");
        if (StringUtils.isNotEmpty(rowseqinfo)) {
            FixReportRowSeqDto fixReportRowSeqDto = (FixReportRowSeqDto)ObjectSerialUtil.deSerializedBytes(rowseqinfo);
            areaSetting.setRowSeq(fixReportRowSeqDto);
        }

        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        // Start y is the base for offsets. Grid ranges are absolute, so each end is first made
        // area-relative and then this value is subtracted.
        int startpos_y = Integer.parseInt(areaSetting.getStartPosition().split(":")[1]);
        List<RowColDimMember[]> memberRows = batchMembEntity.getMemberRows();
        List<MultiAreaSetting.FloatInfo> floatInfos = new ArrayList<>(16);
        List<IDimension> dimensions = batchMembEntity.getDimensions();
        List<String> dimNums = dimensions.stream().map(dimension -> dimension.getNumber()).collect(Collectors.toList());
        ISheet sheet = areaSetting.getAreaSheet();
        // Only row-direction floats are rebuilt. With floatOnWhere 1, only the row sequence above
        // changes on the area.
        if(areaSetting.getFloatOnWhere() != 1){

            // Pairs member row i with grid row i. This relies on the add, delete and move handlers
            // having kept both lists the same length and order.
            for(int i =0;i<memberRows.size();i++){
                DynamicObject dynamicObject = (DynamicObject)dynamicObjects.get(i);
                List<FixReportSortDiminfoDto> sortInfos = batchMembEntity.getSortInfoList().get(i);
                List<FixReportTotalTitleFormatDto> formatInfos = batchMembEntity.getTotalRowFormatList().get(i);
                String[] floatRangeSplit = dynamicObject.getString("floatrange").split(":");
                // A range that is not exactly "start:end" adds no float info for that row.
                if (floatRangeSplit.length == 2) {
                    MultiAreaSetting.FloatInfo floatInfo = new MultiAreaSetting.FloatInfo();
                    // Each end is converted to area-relative "x:y". If either end cannot be
                    // converted, the row still adds a FloatInfo, but with no offsets or partition
                    // set.
                    String floatPosStart = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaSetting.getAreaRange(), floatRangeSplit[0]);
                    String floatPosEnd = FixTemplateProcessHelper.getXYRelatedToAreaRange(areaSetting.getAreaRange(), floatRangeSplit[1]);
                    if (floatPosStart != null && floatPosEnd != null) {
                        int float_start_y = Integer.parseInt(floatPosStart.split(":")[1]);
                        int float_end_y = Integer.parseInt(floatPosEnd.split(":")[1]);
                        // For example, a start y of 3 and a range covering relative rows 5 to 8
                        // give row offsets 2 to 5.
                        floatInfo.setRow_offset(float_start_y - startpos_y);
                        floatInfo.setRowEnd_offset(float_end_y - startpos_y);
                        floatInfo.setCol_offset(0);

                        // The float spans every row-header column. With 3 row dimensions and 2
                        // property columns, ColEnd_offset is 3 - 1 + 2 = 4.
                        int rowCount = areaSetting.getRowdims().size() - 1;
                        rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
                        floatInfo.setColEnd_offset(rowCount);

                        RowColPartition partition = new RowColPartition();
                        RowColDimMember[] rowMembs = memberRows.get(i);
                        RowColDimMember memb = null;

                        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);

                        String rangeType = "0";
                        if (entryentity.size() >= memberRows.size()) {
                            DynamicObject temp = (DynamicObject) entryentity.get(i);
                            rangeType = dynamicObject.getString(RANGETYPE);
                        }
                        // Only "0" keeps the detail type; any other grid value is saved as 1, a
                        // total row.
                        floatInfo.setRangeType("0".equals(rangeType) ? 0 : 1);
                        floatInfo.setFilterTopItems(dynamicObject.getBoolean(FILTERTOPITEMS));
                        floatInfo.setTotalRowSortInfos(sortInfos);
                        floatInfo.setTotalRowFormatInfos(formatInfos);
                        // Builds one partition entry per entity dimension, in entity order.
                        // curDimIndex is the dimension's column in the row headers, and
                        // curDimPropIndexes receives the columns of its property headers.
                        for (int j = 0; j < rowMembs.length; j++) {
                            IDimension dimension = dimensions.get(j);
                            IRowColDimensionEntry dimensionEntry = new DefaultRowColDimensionEntry();
                            dimensionEntry.setDimension(dimension);
                            partition.addOneRowColDimensionEntry(dimensionEntry);
                            memb = rowMembs[j];
                            Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                            int curDimIndex = DimPropertyHelper.getDimAndPropPos(rowHeaders, dimension.getNumber(), curDimPropIndexes);
                            // An unset dimension aborts the whole confirm with a business
                            // exception. validate normally reports this first.
                            if (memb == null) {

                                throw new KDBizException(
                                        ResManager.loadKDString("固定成员不允许为空。",
                                                "BgFloatSettingPlugin_0",
                                                "epm-eb-formplugin",
                                                new Object[0]));
                            }

                            boolean isFloatMember = memb.isFloat();
                            IDimensionMember fixmemb = null;
                            // A float dimension flags its entry as float, keeping quick-add-new. A
                            // fixed dimension writes its first selected member into every row of
                            // the range. For detail rows, clearFixMembsAfterSelFloat already drops
                            // fixed selections of more than one member.
                            if (isFloatMember) {
                                dimensionEntry.setFloat(true);
                                dimensionEntry.setQuickAddNew(memb.isQuickAddNew());
                            } else if (memb.getMembers() != null && !memb.getMembers().isEmpty()) {
                                fixmemb = memb.getMembers().get(0);
                            }

                            // Visits each sheet row of the float, both ends inclusive, in the
                            // dimension's header column.
                            for (int r = floatInfo.getRow_offset(); r <= floatInfo.getRowEnd_offset(); r++) {
                                ECell cell = sheet.getECell(r, curDimIndex);
                                List<ECell> curPropertyCells = new ArrayList<>(16);
                                if (isFloatMember) {
                                    // Float cells lose their value and user objects, and their
                                    // property cells are cleared by passing an empty member
                                    // number.
                                    cell.setValue(null);
                                    cell.setFloatCell(true);
                                    cell.clearAllUserObject();
                                    curPropertyCells = setPropertyCells(dimension.getNumber(), "", r, 0,
                                            true, propertyMap, curDimPropIndexes, sheet);
                                } else {
                                    if ((fixmemb == null)) {
                                        throw new KDBizException(
                                                ResManager.loadKDString("固定成员不允许为空。",
                                                        "BgFloatSettingPlugin_0",
                                                        "epm-eb-formplugin",
                                                        new Object[0]));
                                    }

                                    // The fixed member's number goes in the cell. Dimension
                                    // number, name and number are stored as user objects, and its
                                    // property cells get the member's property values.
                                    cell.setValue(fixmemb.getNumber());
                                    cell.setUserObject("dimnumber", dimension.getNumber());
                                    cell.setUserObject("name", fixmemb.getName());
                                    cell.setUserObject("number", fixmemb.getNumber());
                                    String memNum = fixmemb == null? "": fixmemb.getNumber();
                                    curPropertyCells = setPropertyCells(dimension.getNumber(), memNum,
                                            r, 0, true, propertyMap, curDimPropIndexes, sheet);
                                }

                                //更新属性单元格
                                propertyCells.addAll(curPropertyCells);
                            }
                            // The entry keeps the whole selection, not just the first member. A
                            // default parent number is kept only for quick-add-new dimensions that
                            // have one.
                            dimensionEntry.setMembers(memb.getMembers());
                            if(dimensionEntry.isQuickAddNew()){
                                if(memb.getDefaultParent() != null) {
                                    dimensionEntry.setDefaultParentNum(memb.getDefaultParent().getNumber());
                                }
                            }
                        }
                        floatInfo.setPartition(partition);
                    }
                    floatInfos.add(floatInfo);
                }


            }
            // With at least one float, floatOnWhere is set to 0 (rows). With none, it is set to -1
            // and the list to null, so the area no longer floats.
            if (floatInfos.size() > 0) {
                areaSetting.setFloatOnWhere(0);
                areaSetting.setFloatInfos(floatInfos);
            }else{
                areaSetting.setFloatOnWhere(-1);
                areaSetting.setFloatInfos(null);
            }
            // Runs after the float list is replaced, so the sheet's float marks match the new
            // partitions.
            updateSheetAfterFloatInfoChanged(areaSetting);
        }

        return areaSetting;
    }




    /**
     * 设置维度成员对应的属性单元格
     * @param dimNum 维度编码
     * @param curMemNum 当前成员编码，浮动成员为空
     * @param startRow
     * @param startCol
     * @param isRow
     * @param propertyMap
     * @param propPosMap
     * @param sheet
     * @return 更新过的属性单元格
     */
    private List<ECell> setPropertyCells(String dimNum, String curMemNum, int startRow, int startCol, Boolean isRow, Map<String, List<PropertyObj>> propertyMap, Map<String, Integer> propPosMap, ISheet sheet) {
        // Writes the property columns of one dimension for one sheet row (isRow) or column. It
        // returns every cell written. The result is empty when the dimension has no configured
        // properties or no property header positions.
        List<ECell> result = new ArrayList<>(6);
        if (propertyMap.get(dimNum) == null || propPosMap == null || propPosMap.isEmpty()) {
            return result;
        }

        List<String> propertyNums = propertyMap.get(dimNum).stream().map(parm -> parm.getNumber()).collect(Collectors.toList());
        Map<String, List<PropertyObj>> memPropertyMap = new HashMap<>(8);
        Map<String, PropertyObj> curMap = new HashMap<>(8);

        // Properties are looked up only for a fixed member. A float member has an empty number, so
        // its property cells are only cleared and tagged.
        if (!StringUtils.isEmpty(curMemNum)) {
            memPropertyMap = getMembersProperties(Collections.singletonList(curMemNum), dimNum);
            // Collectors.toMap throws IllegalStateException if one member lists two properties
            // with the same number.
            curMap = memPropertyMap.get(curMemNum)
                    .stream().collect(Collectors.toMap(key -> key.getNumber(), value -> value));
        }

        int pos = 0;
        for (String propertyNum : propertyNums) {
            String typeNum = propertyNum;
            String typeName = "";
            String curPropertyNum = "";
            // Properties without a header column in this area are skipped.
            Integer index = propPosMap.get(propertyNum);
            if (index == null) {
                continue;
            }
            ECell propertyCell;
            // isRow picks the cell at the given row in the property's column. Otherwise it picks
            // the property's row in the given column.
            if (isRow) {
                propertyCell = sheet.getECell(startRow, index);
            } else {
                propertyCell = sheet.getECell(index, startCol);
            }
            // The cell is cleared first, then gets the name of the member's first value for that
            // property when one exists. The type number and name fall back to the configured
            // property number and an empty name.
            propertyCell.setValue(null);
            PropertyObj curPropertyObj  = curMap.get(propertyNum);
            if (curPropertyObj != null){
                if (curPropertyObj.getPropertyValueEntries() != null && curPropertyObj.getPropertyValueEntries().size()>0){
                    propertyCell.setValue(((PropertyMemObj) curPropertyObj.getPropertyValueEntries().get(0)).getName());
                }
                typeNum = curPropertyObj.getNumber();
                typeName = curPropertyObj.getName();
            }
            TemplateHelper.setPropertyCellUserObject(propertyCell, dimNum, curMemNum, typeNum,
                    typeName, curPropertyNum);
            result.add(propertyCell);
            pos ++;
        }
        return result;
    }

    /**
     * 根据浮动信息刷新区域单元格的浮动标记
     */
    private void updateSheetAfterFloatInfoChanged(IMultiAreaSetting areaSetting) {
        if (areaSetting == null) {
            return;
        }
        ISheet sheet = areaSetting.getAreaSheet();

        // Every float flag is reset before marking, so cells of removed or shrunk partitions stop
        // being float cells.
        sheet.iteratorECells(e -> {
            e.setFloatCell(false);
        });
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<String> dimNums = areaSetting.getRowdims();
        Map<String, Integer> rowDimIndex = new HashMap<>(16);
        rowDimIndex = TemplateHelper.getDimPosMap(areaSetting.getRowHeaders());
        List<MultiAreaSetting.FloatInfo> floatInfos = areaSetting.getFloatInfos();
        // Only row-direction float lists are marked. Each float dimension's header column is
        // flagged float, and its user objects are cleared over the partition's row span.
        if (areaSetting.getFloatOnWhere() != 1 && floatInfos != null){
            for (MultiAreaSetting.FloatInfo floatInfo : floatInfos) {
                RowColPartition partition = floatInfo.getPartition();
                List<IRowColDimensionEntry> rowColDimensionEntries = partition.getRowColDimensionEntries();
                if (rowColDimensionEntries != null) {
                    for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {
                        if (rowColDimensionEntry.isFloat()) {
                            int c = rowDimIndex.get(rowColDimensionEntry.getDimension().getNumber());
                            if (rowColDimensionEntry.isFloat()) {

                                for (int r = floatInfo.getRow_offset(); r <= floatInfo.getRowEnd_offset(); r++) {
                                    ECell cell = sheet.getECell(r, c);
                                    cell.setFloatCell(true);
                                    cell.clearAllUserObject();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills in missing ids and names of a dimension's selected members in place and returns the
     * same list. Members typed Member or Var are resolved by number through the model cache and
     * variables. Property-typed members are resolved by their "propertyNumber!valueNumber" long
     * number.
     */
    private List<IDimensionMember> accomplishMemberInfo(IModelCacheHelper modelCacheHelper, String dimension, List<IDimensionMember> dimensionMembers, Map<String, Map<String, String>> varNumberNameMap, Long viewId) {

        if (dimensionMembers == null || dimensionMembers.isEmpty()
               ) {
            return dimensionMembers;
        }

        // 有一个成员id或name为空就需要全部加工一遍
        boolean needAccomplish = dimensionMembers.stream().filter(e -> e.getId() == null || e.getName() == null).findAny().isPresent();
        if (!needAccomplish) {
            return dimensionMembers;
        }
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }

        List<String> numbers = new ArrayList<>(16);
        dimensionMembers.forEach(e -> numbers.add(e.getNumber()));
        // Resolves all numbers at once, including template variables from the variable map, in the
        // given view.
        List<Member> members = TemplateVarUtil.getMemberVar(modelCacheHelper, numbers, dimension, varNumberNameMap, viewId);

        // Property members are collected up front. The loop below only resolves Member and Var
        // types, and every element is cast to DefaultDimMember.
        List<IDimensionMember> dimensionProperties = dimensionMembers.stream().filter(member ->RangeF7PropertyCataEnum.Property.getIndex().equals(((DefaultDimMember) member).getType())).collect(Collectors.toList());

        if (members != null) {
            Map<String, Member> numberMemVars = new HashMap<>(16);
            // 这样处理可以保留名称相同的 e -> e 会报重复
            members.stream().forEach(m -> {
                // A later member with the same number replaces an earlier one in the map.
                Member member = numberMemVars.put(m.getNumber(),m);
            });

            for (Iterator it = dimensionMembers.iterator(); it.hasNext();) {
                DefaultDimMember member = (DefaultDimMember) it.next();
                // Entries without a type are treated as plain members from here on.
                if (StringUtils.isEmpty(member.getType())){
                    member.setType(RangeF7PropertyCataEnum.Member.getIndex());
                }
                if (member.getId() != null && member.getName() != null) {
                    continue;
                }
                if (numberMemVars.get(member.getNumber()) == null){
                    continue;
                }
                // Only Member and Var entries take id and name from the resolved member. Entries
                // whose number did not resolve stay as they are.
                if (RangeF7PropertyCataEnum.Member.getIndex().equals(member.getType()) || RangeF7PropertyCataEnum.Var.getIndex().equals(member.getType())){
                    member.setId(numberMemVars.get(member.getNumber()).getId());
                    member.setName(numberMemVars.get(member.getNumber()).getName());
                }
            }
        }

        if (dimensionProperties != null && dimensionProperties.size()>0){
            Dimension dim = ModelCacheContext.getOrCreate(this.getModelId()).getDimension(dimension);
            // 属性
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
            // Property values are limited to this dimension's id. They are keyed as property
            // number, "!", value number, matching the long number that closedCallBack builds for
            // property selections.
            Map<Long, CustomPropertyValue> propertyValues = memberPropCache.getPropertyValues(dimension);
            if (CollectionUtils.isNotEmpty(propertyValues)){
                Map<String, CustomPropertyValue> propertyMems = new HashMap<>(propertyValues.size());
                propertyValues.values().stream().filter(e -> e.getProp().getDimId().equals(dim.getId()))
                        .forEach(x -> {
                            CustomPropertyValue value = propertyMems.put(x.getProp().getNumber() + "!" + x.getNumber(), x);
                        });
                for (Iterator it = dimensionProperties.iterator(); it.hasNext();) {
                    DefaultDimMember member = (DefaultDimMember) it.next();
                    if (member.getId() != null && member.getName() != null) {
                        continue;
                    }
                    if (!propertyMems.containsKey(member.getLongNumber())){
                        continue;
                    }
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                        member.setId(propertyMems.get(member.getLongNumber()).getId());
                        member.setName(propertyMems.get(member.getLongNumber()).getName());
                    }
                }
            }
        }
        return dimensionMembers;
    }

    /**
     * The field copy lasts only for this plugin instance, so the entity is read from the page
     * cache the first time. Every handler that changes it writes it back with
     * cacheBatMembEntityModel. A missing cache entry throws, for example when no area was passed
     * so initRCMembEntry never ran.
     */
    private BatchMembEntity getBatMembEntityModel() {
        if (this.entityModel == null) {
            String cacheStr = this.getPageCache().get("entitymodel");
            if (cacheStr == null) {
                throw new KDBizException("get batch members entity model failed");
            }
            this.entityModel = SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        return this.entityModel;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e){
        //点击新增行，给成员实体添加一行。
        BatchMembEntity membsModel = getBatMembEntityModel();
        // A new empty member row keeps the entity in step with the grid. needRepaint is later
        // handed to the parent on confirm.
        membsModel.addRow();
        cacheBatMembEntityModel(membsModel);
        getPageCache().put("needRepaint", "true");

        String itemKey = this.getPageCache().get(ITEM_KEY);
        // A row added from ADDFLOATPARTITION becomes a detail row ("0") with the filter flag off
        // and disabled. Any other toolbar item gives a total row ("1"), with sort rule and format
        // enabled.
        boolean isDetail = ADDFLOATPARTITION.equals(itemKey);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if(rowDataEntities.length >0 && StringUtils.isNotEmpty(itemKey)){
            RowDataEntity rowDataEntity = rowDataEntities[0];
            this.getModel().setValue(RANGETYPE,isDetail ? "0" : "1",rowDataEntity.getRowIndex());
            this.getView().setEnable(!isDetail,rowDataEntity.getRowIndex(), TOTALROWSORTRULE, ROWFORMAT);
            if (isDetail) {
                this.getModel().setValue(FILTERTOPITEMS, false, rowDataEntity.getRowIndex());
                // 浮动条件过滤
                this.getView().setEnable(false, rowDataEntity.getRowIndex(), FILTERTOPITEMS);
            }
            // Below the first row, the new range continues from the previous row's range as one
            // row under its end. For example, "A3:C5" gives "A6:C6". A previous range without
            // letters or a trailing number leaves the new range blank.
            if(rowDataEntity.getRowIndex() >0){
                Object value = this.getModel().getValue(FLOATRANGE, rowDataEntity.getRowIndex() -1);
                String rangeType = (String) this.getModel().getValue(RANGETYPE, rowDataEntity.getRowIndex() -1);
                if(value != null){
                    //上一行浮动范围不为空，取上一行范围向下移动
                    String rangeStr = (String)value;
                    String[] split = rangeStr.split(":");
                    if(split.length>1){
                        String startChar = split[0].replaceAll("[^a-zA-Z]","");
                        String endChar = split[1].replaceAll("[^a-zA-Z]","");
                        String endNumber = split[1].replaceAll("[^0-9]","");
                        if(StringUtils.isNotEmpty(startChar) && StringUtils.isNotEmpty(endChar) && StringUtils.isNotEmpty(endNumber)){
                            int endIndex = Integer.parseInt(endNumber);
                            StringBuilder sb = new StringBuilder(startChar);
                            sb.append(endIndex+1).append(":").append(endChar).append(endIndex+1);
                            this.getModel().setValue(FLOATRANGE,sb.toString(), rowDataEntity.getRowIndex());
                        }
                    }
                }

            }
        }
        // Removed so a row added later without a toolbar click is not typed from a stale item key.
        getPageCache().remove(ITEM_KEY);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e){
        // 删除行，同步删除成员实体中的对应行
        BatchMembEntity membsModel = getBatMembEntityModel();
        // The same indexes are deleted from the member entity, which keeps it aligned with the
        // grid.
        membsModel.delRows(e.getRowIndexs());
        cacheBatMembEntityModel(membsModel);
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        //由于需要刷新父面板的单元格范围，启动预加载。
        pageCache.put("pageid", this.getView().getPageId());
        pageCache.put("row", null);
        getPageCache().put("needRepaint", "true");
    }

    /**
     * 上移行，同步成员实体
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        e.getEntryProp().getName();
        BatchMembEntity membsModel = getBatMembEntityModel();
        // The same rows move one place up in the member entity, including their sort and format
        // lists, to mirror the grid.
        membsModel.moveRow(e.getRowIndexs(), true);
        cacheBatMembEntityModel(membsModel);
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        BatchMembEntity membsModel = getBatMembEntityModel();
        // Mirrors a grid move down, passing false for the direction.
        membsModel.moveRow(e.getRowIndexs(), false);
        cacheBatMembEntityModel(membsModel);
    }

    /**
     * 查询模板行列维度信息
     */
    private List<DynamicObject> getRankDim() {
        // The dimensions are queried once per plugin instance: this model's dimensions whose
        // numbers are among the template's row and column dimensions, ordered by number. It
        // returns null when the template lists none.
        if (rowColDimObjs == null) {
            if (this.getTemplateModel().getRowcolDims() == null || this.getTemplateModel().getRowcolDims().isEmpty()) {
                return null;
            }
            String selectFields = "id,number,name,membermodel,dseq";
            QFilter fmodelid = new QFilter("model", "=", this.getModelId());
            QFilter fmodelid2 = new QFilter("number", "in", this.getTemplateModel().getRowcolDims());
            QFilter[] filters = new QFilter[]{fmodelid, fmodelid2};
            rowColDimObjs = QueryServiceHelper.query("DimMetaUtil", "epm_dimension", selectFields, filters, "number");
        }
        return rowColDimObjs;
    }

    private void cacheBatMembEntityModel(BatchMembEntity entityModel) {
        // This base64 string is the lasting copy of the member entity. Every change to member
        // rows, sort infos or formats is written back here.
        this.getPageCache().put("entitymodel", SerializationUtils.serializeToBase64(entityModel));
    }

    /**
     * 根据报表配置，初始化行列成员实体
     */
    private void initRCMembEntry() {
        // Dimension rows are keyed by number so the area's dimension list can be matched against
        // them.
        List<DynamicObject> rowColDimObjs = getRankDim();
        if (rowColDimObjs != null) {
            Map<String, DynamicObject> dimObjsMap = new HashMap<>(16);
            rowColDimObjs.forEach(dimObj -> dimObjsMap.put(dimObj.getString("number"), dimObj));
            log.info("initRCMembEntry all number:{}", dimObjsMap.keySet().toString());
            this.initRCMembEntry(dimObjsMap);
        }
    }

    private void initRCMembEntry(Map<String, DynamicObject> dimObjs) {
        BatchMembEntity membsEntity = new BatchMembEntity();

        IMultiAreaSetting as = this.getAreaSetting();
        List<String> dims = null;
        // Takes the row dimensions unless the area floats along columns (floatOnWhere 1). The
        // entity's dimension order is therefore the area's header order.
        if (as.getFloatOnWhere() != 1) {
            dims = as.getRowdims();
        } else {
            dims = as.getColdims();
        }
        if(dims != null) {
            log.info("dim row :{}", dims.toString());
            // Dimensions missing from the query are skipped. Entity index j then matches field
            // "dim"+j, which click() and closedCallBack parse back into an index.
            dims.forEach(d -> {
                DynamicObject obj = dimObjs.get(d);
                if (obj != null) {
                    membsEntity.addDimension(obj.getLong("id"), obj.getString("number"), obj.getString("name"), obj.getInt("dseq"), obj.getString("membermodel"));
                }
            });
            Map<String, String> fieldKeys = new HashMap<>(16);
            if (!membsEntity.getDimensions().isEmpty()) {
                int seq = 0;
                // Shows and captions dim0, dim1 and so on in entity order, and maps each dimension
                // number to its field key for loadEntry.
                for (IDimension dim : membsEntity.getDimensions()) {
                    log.info("add textEdit:{}", "dim" + seq);
                    TextEdit textEdit = this.getControl("dim" + seq++);
                    textEdit.setCaption(new LocaleString(dim.getName()));
                    textEdit.setVisible(null, true);
                    fieldKeys.put(dim.getNumber(), textEdit.getKey());
                }
            }
            cacheFieldKeys(fieldKeys);
        }
        // The entity is cached even with no dimensions, so getBatMembEntityModel finds it.
        cacheBatMembEntityModel(membsEntity);


    }


    private void cacheFieldKeys(Map<String, String> fieldKeys) {
        this.getPageCache().put("fieldKeys", SerializationUtils.toJsonString(fieldKeys));
    }

    /**
     * Uses the field once loadEntry has set it, then the JSON copy in the page cache. It returns
     * null when neither exists.
     */
    private Map<String, String> getFieldKeys() {
        if (fieldKeys != null) {
            return fieldKeys;
        }
        String str_fieldKeys = this.getPageCache().get("fieldKeys");
        if (StringUtils.isNotEmpty(str_fieldKeys)) {
            return SerializationUtils.fromJsonString(str_fieldKeys, Map.class);
        }
        return null;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // Clicking a row makes it the target for the dim, sort-rule and row-format actions and
        // their callbacks. Those actions do nothing while no row is recorded.
        this.getPageCache().put("currentIndexRow", String.valueOf(row));  //记录模板面板当前正在处理的行记录
    }


    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        int rowIndex = cellClickEvent.getRow();
        this.getPageCache().put("currentIndexRow", String.valueOf(rowIndex));
        // Dimension, sort-rule and row-format clicks are handled in click(). Here, a click on the
        // range cell only tells the parent which page and row to refresh so a range can be picked.
        if ((!fieldKey.equals(TOTALROWSORTRULE)) && (!fieldKey.equals(ROWFORMAT)) && (!fieldKey.startsWith("dim"))) {
            if(FLOATRANGE.equals(fieldKey)){
                IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
                //由于需要刷新父面板的单元格范围，启动预加载。
                pageCache.put("pageid", this.getView().getPageId());
                pageCache.put("row", String.valueOf(cellClickEvent.getRow()));
            }
            return;
        }

    }

    /**
     * Lists the numbers of the dimensions that hold a float member in one member row, in entity
     * order. Unset slots are skipped.
     */
    private List<String> getAreaFloatDimnumber(int rowIndex,BatchMembEntity batchMembEntity) {

        // 获取当前行上所有浮动维度编码
        RowColDimMember[] rowMembs = batchMembEntity.getMemberRows().get(rowIndex);
        List<IDimension> dimensions = batchMembEntity.getDimensions();
        List<String> dimNemberList = new ArrayList<>(dimensions.size());
        for (int i = 0; i < rowMembs.length; i++) {
            RowColDimMember rowMemb = rowMembs[i];
            if (rowMemb == null){
                continue;
            }
            if (rowMemb.isFloat()){
                dimNemberList.add(dimensions.get(i).getNumber());
            }
        }
        return dimNemberList;

    }

    /**
     * Opens the total-row format dialog as a modal for the row's float dimensions and range.
     * Existing formats are passed only when not empty, and the result returns through
     * TOTALROWFORMAT_CALLBACK.
     */
    private void openRowFormat(List<String> dimNemberList,String floatRange,List<FixReportTotalTitleFormatDto> fixReportTotalTitleFormatDtos) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_fixtemplate_rowformat");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, TOTALROWFORMAT_CALLBACK));
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("dimNumbers", SerializationUtils.toJsonString(dimNemberList));
        formShowParameter.setCustomParam("modelid", getModelId());
        if(CollectionUtils.isNotEmpty(fixReportTotalTitleFormatDtos)){
            formShowParameter.setCustomParam("fixTotalRowFormat", ObjectSerialUtil.toByteSerialized(fixReportTotalTitleFormatDtos));
        }
        formShowParameter.setCustomParam("floatrange",floatRange);
        this.getView().showForm(formShowParameter);
    }

    private void openRowSeq(){
        // The sequence column needs room before the area. With "col" overlap, the area's start
        // column index must be at least 1. With "row" overlap, it must also be greater than the
        // previous area's end column index plus one. For example, a start index of 4 with a
        // previous end of 3 is rejected, and with a previous end of 2 it is allowed.
        String overlapOnAreas = FixTemplateProcessHelper.checkRowColOverlapOnAreas(this.getTemplateModel().getAreaRanges());
        IMultiAreaSetting areaSetting = this.getAreaSetting();
        int i = ExcelUtils.pos2X(areaSetting.getAreaRangeStart());
        if("col".equals(overlapOnAreas)){
            if(i< 1 ){
                this.getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号", "BGFixTemplateSeqSettingPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }else if("row".equals(overlapOnAreas)){
            if(i< 1 ){
                this.getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号", "BGFixTemplateSeqSettingPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            IMultiAreaSetting beforeAreaSetting = null;
            // Sorts the template's area list in place so the entry just before this area's
            // position is its previous area.
            FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());
            for(int i1= 0;i1<this.getTemplateModel().getAreaRanges().size();i1++){
                IMultiAreaSetting areaSetting1 = this.getTemplateModel().getAreaRanges().get(i1);
                if(areaSetting1.getAreaRange().equals(areaSetting.getAreaRange())){
                    if(i1 > 0){
                        beforeAreaSetting = this.getTemplateModel().getAreaRanges().get(i1 - 1);
                        break;
                    }
                }

            }
            if(beforeAreaSetting != null){
                int i1 = ExcelUtils.pos2X(beforeAreaSetting.getAreaRange().split(":")[1]);
                if(i1>= i - 1){
                    this.getView().showTipNotification(ResManager.loadKDString("区域预留位置不足、无法设置序列号", "BGFixTemplateSeqSettingPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
        }

        // The sequence dialog opens floating with the current sequence setting, the area under the
        // key "arae", and the template and base info as received. Its result returns through
        // TOTALROWSEQ_CALLBACK.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_fixtemplate_rowseq");
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, TOTALROWSEQ_CALLBACK));
        formShowParameter.setShowTitle(true);
        String rowseqinfo = this.getPageCache().get("rowseqinfo");
        formShowParameter.setCustomParam("seqinfo", rowseqinfo);
        String area = (String) this.getView().getFormShowParameter().getCustomParam("area");
        formShowParameter.setCustomParam("arae", area);
        formShowParameter.setCustomParam(TEMPLATE_MODEL, this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
        formShowParameter.setCustomParam(BGTEMPLATE_INFO, this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO));
        this.getView().showForm(formShowParameter);
    }

    private void showMuliteF7View(RangeF7Param param, IDimension dimsion, Long viewId, List<String> useRange) {
        String actionId = "memberselect";
        // The entity dimension gets its own show parameter and the floatEntitySelect action.
        // closedCallBack handles it like memberselect except when building the display text.
        if (SysDimensionEnum.Entity.getNumber().equals(dimsion.getNumber())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            param.setShowParameter(formShowParameter);
            actionId = "floatEntitySelect";
        }
        // Selectors open in float pattern, with variables and properties selectable. A range list,
        // when given, limits which ranges the user may choose.
        param.setPattern(F7PatternEnum.FLOAT);
        param.setIsNeedVar("isNeedVar");
        param.setOpenProperty(true);
        param.setCloseCallBack(new CloseCallBack(this, actionId));
        if (useRange != null) {
            param.setUserRange(useRange);
        }
        CustomF7utils.openCustomF7Range(getModelId(), dimsion.getNumber(), viewId, this.getView(), param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String backKey = closedCallBackEvent.getActionId();
        // Member selection result. A null return means cancel and changes nothing. An empty
        // selection clears the cell and the member slot.
        if (backKey.equals("memberselect") || "floatEntitySelect".equals(backKey)) {
            RowColDimMember backMemb = (RowColDimMember) closedCallBackEvent.getReturnData();
            if (backMemb == null) {
                return; //取消设置直接退出
            }
            if (backMemb.getMembers().isEmpty()) {
                backMemb = null;
            }

            // More than 5000 selected members are rejected with a tip, leaving the grid and entity
            // unchanged.
            if (backMemb != null && backMemb.getMembers().size() > 5000) {
                this.getView().showTipNotification(ResManager.loadResFormat("最多仅支持选择%1条记录。",
                        "BgFloatSettingPlugin_22", "epm-eb-formplugin", new Object[]{"5000"}));
                return;
            }

            if (backMemb != null) {
                // Property selections get the long number "propertyNumber!valueNumber", the key
                // accomplishMemberInfo and getMembShowInfo use to find them.
                Set<Long> ids = new HashSet<>(8);
                backMemb.getMembers().stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).forEach(e -> {
                    ids.add(e.getId());
                });
                Map<Long, String> longStringMap = queryProInfo(ids);

                if (!longStringMap.isEmpty()) {
                    backMemb.getMembers().stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).forEach(e -> {
                        e.setLongNumber(longStringMap.get(e.getId()) + "!" + e.getNumber());
                    });
                }
            }

            // click() stores the clicked dimN field before opening the selector, so the callback
            // knows which dimension it fills.
            String fieldKey = this.getPageCache().get("currentEntityField");// 当前编辑的
            IDataModel dataModel = this.getModel();
            // 判断还有无正在编辑的
            String cuurrentIndexRow = this.getPageCache().get("currentIndexRow");
            // The row recorded by a click wins. Otherwise the grid's current row is used.
            int rowIndex = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
            if (StringUtils.isNotEmpty(cuurrentIndexRow)) {
                rowIndex = Integer.parseInt(cuurrentIndexRow);
            }

            dataModel.setValue(fieldKey, getMembShowInfo(backMemb, backKey, rowIndex), rowIndex); //动态数据

            // 更新成员实体中当前单元格的成员
            BatchMembEntity membersModel = getBatMembEntityModel();
            // The dimension index is the number after "dim"; for example, "dim7" gives 7.
            int fieldIndex = Integer.parseInt(fieldKey.substring(3));
            RowColDimMember oldMemb = membersModel.getMemberRows().get(rowIndex)[fieldIndex];

            // A repaint is flagged when a slot is first filled, cleared, or switched between float
            // and fixed.
            if (oldMemb == null || backMemb == null || backMemb.isFloat() != oldMemb.isFloat()) {
                getPageCache().put("needRepaint", "true");
            }

            membersModel.getMemberRows().get(rowIndex)[fieldIndex] = backMemb;

            // 如果当前行设置了浮动成员，清空多选的固定成员
            checkFloatInfo(rowIndex);

            cacheBatMembEntityModel(membersModel);//缓存起来
            // After the row marker is removed, propertyChanged ignores dim, sort-rule and
            // row-format edits until a row is clicked again.
            this.getPageCache().remove("currentIndexRow");// 清除当前正在编辑的行
        }
        else if(backKey.equals(TOTALROWSORTTULE_CALLBACK)){

            Object returnData = closedCallBackEvent.getReturnData();
            String cuurrentIndexRow = this.getPageCache().get("currentIndexRow");
            IDataModel dataModel = this.getModel();
            int rowIndex = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
            if (StringUtils.isNotEmpty(cuurrentIndexRow)) {
                rowIndex = Integer.parseInt(cuurrentIndexRow);
            }

            BatchMembEntity membersModel = getBatMembEntityModel();
            if(returnData != null){
                // "reset" empties the stored sort list in place and blanks the cell. A list
                // replaces the row's sort infos and shows their description. A null result only
                // refreshes the cell.
                if("reset".equals(returnData)){
                    if (membersModel.getSortInfoList().get(rowIndex) != null) {
                        membersModel.getSortInfoList().get(rowIndex).clear();
                    }
                    this.getModel().setValue("totalrowsortrule","",rowIndex);
                }else{
                    List<FixReportSortDiminfoDto> temp = (List<FixReportSortDiminfoDto>)returnData;
                    membersModel.getSortInfoList().set(rowIndex,temp);
                    this.getModel().setValue("totalrowsortrule",getSortInfoName(temp),rowIndex);
                }
            }
            this.getView().updateView("totalrowsortrule", rowIndex);
            cacheBatMembEntityModel(membersModel);//缓存起来
            this.getPageCache().remove("currentIndexRow");// 清除当前正在编辑的行

        }
        else if(TOTALROWFORMAT_CALLBACK.equals(backKey)){

            Object returnData = closedCallBackEvent.getReturnData();
            String cuurrentIndexRow = this.getPageCache().get("currentIndexRow");
            IDataModel dataModel = this.getModel();
            int rowIndex = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
            if (StringUtils.isNotEmpty(cuurrentIndexRow)) {
                rowIndex = Integer.parseInt(cuurrentIndexRow);
            }

            BatchMembEntity membersModel = getBatMembEntityModel();
            if(returnData != null){
                // Same pattern as the sort callback. An empty returned list shows a blank cell
                // instead of the "set" label.
                if("reset".equals(returnData)){
                    if (membersModel.getTotalRowFormatList().get(rowIndex) != null) {
                        membersModel.getTotalRowFormatList().get(rowIndex).clear();
                    }
                    this.getModel().setValue(ROWFORMAT,"",rowIndex);
                }else{
                    List<FixReportTotalTitleFormatDto> temp = (List<FixReportTotalTitleFormatDto>)returnData;
                    membersModel.getTotalRowFormatList().set(rowIndex,temp);
                    String title = ResManager.loadKDString("已设置", "BgFloatSettingPlugin_18", "epm-eb-formplugin", new Object[0]);
                    this.getModel().setValue(ROWFORMAT,CollectionUtils.isEmpty(temp)? "":title,rowIndex);
                }
            }
            this.getView().updateView(ROWFORMAT, rowIndex);
            cacheBatMembEntityModel(membersModel);//缓存起来
            this.getPageCache().remove("currentIndexRow");// 清除当前正在编辑的行

        }
        else if(TOTALROWSEQ_CALLBACK.equals(backKey)){

            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The new sequence is stored both in the page cache, which sync reads, and in the
                // form's custom parameter.
                FixReportRowSeqDto seqDto = (FixReportRowSeqDto)returnData;
                String seqDtoStr = ObjectSerialUtil.toByteSerialized(seqDto);
                this.getPageCache().put("rowseqinfo", seqDtoStr);
                this.getView().getFormShowParameter().setCustomParam("rowseqinfo", seqDtoStr);
            }
        }
    }

    /**
     * Maps each selected property value id to the number of its property, for building long
     * numbers.
     */
    private Map<Long, String> queryProInfo(Set<Long> ids) {
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(this.getModelId());
        List<CustomPropertyValue> propertyValues = propCache.getPropertyValue(ids);
        Map<Long, String> longStringMap = new HashMap<>(propertyValues.size());
        propertyValues.forEach(x -> {
            String s = longStringMap.put(x.getId(), x.getProp().getNumber());
        });

        return longStringMap;
    }

    /**
     * When the given row holds a float member, that row's fixed dimensions with several selected
     * members are cleared. The scan over all rows stops its inner loop at the first float member
     * of the target row.
     */
    private void checkFloatInfo(int rowIndex) {

        BatchMembEntity membersModel = getBatMembEntityModel();
        boolean hasFloat = false;
        boolean rowHasFloat = false;
        int index = 0;
        for (RowColDimMember[] rowMembs: membersModel.getMemberRows()) {
            for (RowColDimMember memb: rowMembs ) {
                if (memb != null && memb.isFloat()) {
                    hasFloat = true;
                    if (index == rowIndex) {
                        rowHasFloat = true;
                        break;
                    }
                }
            }
            index++;
        }

        if(rowHasFloat){
            clearFixMembsAfterSelFloat(membersModel.getMemberRows().get(rowIndex), rowIndex);
        }
    }

    private void clearFixMembsAfterSelFloat(RowColDimMember[] membs,int rowIndex) {

        // Only fixed slots with more than one member are cleared; single fixed members stay. For
        // example, a row of [float, fixed with 3 members, fixed with 1] clears only the second
        // slot and its dim1 cell.
        for (int i = 0; i < membs.length; i++) {
            //跳过空成员和浮动成员
            if (membs[i] == null || membs[i].isFloat()) {
                continue;
            }
            if (membs[i].getMembers().size() > 1) {
                //处理批量成员,清除固定成员
                membs[i].setMembers(null);
                this.getModel().setValue("dim" + i, null, rowIndex);
            }
        }
    }

    /**
     * 选择成员后，生成所选成员的显示文本
     *
     * @param member
     * @param backKey
     * @param rowIndex
     * @return
     */
    private String getMembShowInfo(RowColDimMember member, String backKey, int rowIndex) {
        // Builds the cell text: a float or fixed prefix, then member names joined by commas, each
        // followed by its range name unless the range is ONLY. A null member gives "". An empty
        // selection shows a tip and returns "".
        StringBuilder sb = new StringBuilder();
        if (member != null) {
            if (member.isFloat())
                sb.append(ResManager.loadKDString("浮动成员：", "BgFloatSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
            else
                sb.append(ResManager.loadKDString("固定成员：", "BgFloatSettingPlugin_2", "epm-eb-formplugin", new Object[0]));
            // For entity selections, names are looked up from the entity dimension in the area's
            // view. Duplicate number and range pairs collapse in the LinkedHashMap, keeping
            // first-seen order.
            if ("floatEntitySelect".equals(backKey)) {
                String fieldKey = this.getPageCache().get("currentEntityField");// 当前编辑的
                int dimIndex = Integer.parseInt(fieldKey.substring(3));
                BatchMembEntity batchMembEntity = getBatMembEntityModel();
                IDimension dimsion = batchMembEntity.getDimensions().get(dimIndex);
                Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(), this.getTemplateModel().getTemplateBaseInfo().getDatasetID(),
                        dimsion.getNumber(), this.getAreaSetting().getAreaRangeStart());

                if (!member.getMembers().isEmpty()) {

                    IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                    Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());

                    Map<String, Integer> valueMap = new LinkedHashMap<>(16);
                    member.getMembers().forEach(memb -> {
                        if (RangeF7PropertyCataEnum.Member.getIndex().equals(memb.getType())) {
                            // The separator in each key records the member kind: "_!" for members,
                            // "#" for properties and "_@" for variables. A variable's key carries
                            // its name, which is shown directly.
                            valueMap.put(memb.getNumber() + "_!" + memb.getScope(), memb.getScope());
                        }
                        if (RangeF7PropertyCataEnum.Property.getIndex().equals(memb.getType())) {
                            valueMap.put(memb.getLongNumber() + "#" + memb.getScope(), memb.getScope());
                        }
                        if (RangeF7PropertyCataEnum.Var.getIndex().equals(memb.getType())) {
                            valueMap.put(memb.getNumber() + "_@" + memb.getName(), memb.getScope());
                        }
                    });

                    if (valueMap.size() <= 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选成员范围解析结果为空，请重新选择。", "BgTemplateListPlugin_47", "epm-eb-formplugin", new Object[0]));
                        return "";
                    }
                    for (Map.Entry<String, Integer> next : valueMap.entrySet()) {
                        String key = next.getKey();
                        String[] s = new String[0];
                        boolean isProperty = false;
                        boolean isVar = false;
                        if (key.contains("_!")) {
                            s = key.split("_!");
                        } else if (key.contains("#")) {
                            s = key.split("#");
                            isProperty = true;
                        } else if (key.contains("_@")) {
                            s = key.split("_@");
                            isVar = true;
                        }
                        // Keys that do not split into exactly two parts are skipped.
                        if (s.length != 2) continue;
                        Integer value = next.getValue();
                        if (isProperty) {
                            for (IDimensionMember memberMember : member.getMembers()) {
                                if (memberMember.getLongNumber() != null && memberMember.getLongNumber().equals(s[0])) {
                                    sb.append(memberMember.getName());
                                }
                            }
                        } else if (isVar) {
                            sb.append(s[1]);
                        } else {
                            Member dimensionMember = dimension.getMember(viewId, s[0]);
                            if (dimensionMember != null) {
                                sb.append(dimensionMember.getName());
                            }
                        }

                        RangeEnum rangeEnum = RangeEnum.getRangeByVal(value);
                        if (rangeEnum != RangeEnum.ONLY) {
                            sb.append(rangeEnum.getName());
                        }
                        sb.append(",");
                    }

                    // Drops the trailing comma left by the loop.
                    if (sb.lastIndexOf(",") == (sb.length() - 1))
                        sb.deleteCharAt(sb.length() - 1);
                }
            } else {
                if (member.getMembers().isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选成员范围解析结果为空，请重新选择。", "BgTemplateListPlugin_47", "epm-eb-formplugin", new Object[0]));
                    return "";
                }
                member.getMembers().forEach(memb -> {
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(memb.getScope());
                    sb.append(memb.getName());
                    if (rangeEnum != RangeEnum.ONLY) {
                        sb.append(rangeEnum.getName());
                    }
                    sb.append(",");
                });
                if (sb.lastIndexOf(",") == (sb.length() - 1))
                    sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {


    }

    /**
     * 忽略的字段修改值
     */
    private Set<String> ignoreChangeProperties = null;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propKey = e.getProperty().getName();
        if(ignoreChangeProperties != null && ignoreChangeProperties.contains(propKey)){
            return;
        }
        String currentIndexRow = this.getPageCache().get("currentIndexRow");
        int index = -1;
        if(StringUtils.isNotEmpty(currentIndexRow)){
            index = Integer.parseInt(currentIndexRow);
        }
        // A new range sets the row count to end row minus start row plus one; for example, "B4:D9"
        // gives 6. The row comes from the entity's 1-based seq.
        if (propKey.equals(FLOATRANGE)){
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            DynamicObject dynamicObject = e.getChangeSet()[0].getDataEntity();
            if(newValue != null && StringUtils.isNotEmpty(newValue)){
                String[] floatrangeSplit = newValue.split(":");
                if(floatrangeSplit.length ==2){
                    Point startPoint =ExcelUtils.pos2Point(floatrangeSplit[0]);
                    Point endPoint =ExcelUtils.pos2Point(floatrangeSplit[1]);
                    int rowIndex = dynamicObject.getInt("seq")-1;
                    ignoreChangeProperties = Collections.singleton(FLOATSIZE);
                    this.getModel().setValue(FLOATSIZE,String.valueOf(endPoint.y - startPoint.y + 1),rowIndex);
                }
                getPageCache().put("needRepaint", "true");
            }
        }
        else if(propKey.equals(FLOATSIZE)){
            // A new row count moves the range's end row to start row plus count minus one, keeping
            // the end column. For example, "B4:D9" with count 3 becomes "B4:D6". Without a stored
            // range, nothing changes.
            Integer newValue = (Integer)e.getChangeSet()[0].getNewValue();
            DynamicObject dynamicObject = e.getChangeSet()[0].getDataEntity();
            if(newValue != null){
                String floatrange = dynamicObject.getString(FLOATRANGE);
                if(StringUtils.isNotEmpty(floatrange)) {
                    String[] floatrangeSplit = floatrange.split(":");
                    if(floatrangeSplit.length == 2){
                        Point startPoint =ExcelUtils.pos2Point(floatrangeSplit[0]);
                        Point endPoint =ExcelUtils.pos2Point(floatrangeSplit[1]);
                        ignoreChangeProperties = Collections.singleton(FLOATRANGE);
                        this.getModel().setValue(FLOATRANGE,floatrangeSplit[0]+":"+ExcelUtils.xy2Pos(endPoint.x,startPoint.y + (newValue - 1)),dynamicObject.getInt("seq")-1);
                    }
                    getPageCache().put("needRepaint", "true");
                }
            }
        }
        else if(propKey.startsWith("dim")){
            // Clearing a dim cell nulls the matching member slot in the recorded row. Edits while
            // no row is recorded are ignored.
            if(index == - 1){
                return;
            }
            if(e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() == ""){
                BatchMembEntity membersModel = getBatMembEntityModel();
                int fieldIndex = Integer.parseInt(propKey.substring(3));
                membersModel.getMemberRows().get(index)[fieldIndex] = null;
                cacheBatMembEntityModel(membersModel);
            }

        }else if(propKey.equals(TOTALROWSORTRULE)){
            if(index == - 1){
                return;
            }
            // A cleared sort or format cell sets that row's list to null, not to an empty list.
            // The dialog openers treat both alike.
            if(e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() == ""){
                BatchMembEntity membersModel = getBatMembEntityModel();
                membersModel.getSortInfoList().set(index,null);
                cacheBatMembEntityModel(membersModel);
            }
        }else if(propKey.equals(ROWFORMAT)){
            if (index == -1) {
                return;
            }
            if(e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() == ""){
                BatchMembEntity membersModel = getBatMembEntityModel();
                membersModel.getTotalRowFormatList().set(index,null);
                cacheBatMembEntityModel(membersModel);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        if(SEQ_SETTING.equals(itemKey)){
            openRowSeq();
        }
        else if (TOTALROWSORT.equals(itemKey) || TOTALROWTITLE.equals(itemKey)) {

            // Sort and title settings require exactly one selected grid row, and its range type
            // must be "1", a total row. The row is then recorded for the callback.
            if(entryGrid == null){
                return;
            }
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的汇总行", "BgFloatSettingPlugin_20", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if (selectRows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请单选汇总行进行操作", "BgFloatSettingPlugin_19", "epm-eb-formplugin", new Object[0]));
                return;
            }

            int  rowIndex = selectRows[0];
            String rangetype = (String)this.getModel().getValue(RANGETYPE,rowIndex);
            if(!"1".equals(rangetype)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择汇总行进行操作", "BgFloatSettingPlugin_21", "epm-eb-formplugin", new Object[0]));
                return;
            }


            this.getPageCache().put("currentIndexRow", String.valueOf(rowIndex));
            if(TOTALROWTITLE.equals(itemKey)){
                openTotalRowTitle(rowIndex);
            }else if(TOTALROWSORT.equals(itemKey)){
                openTotalSort(rowIndex);
            }
        }
    }

    private void openTotalSort(int rowIndex) {
        // The dialog opens only for a total row with at least one float dimension. The float
        // dimension numbers and any existing sort infos are passed to it.
        String rangeType = (String) this.getModel().getValue(RANGETYPE, rowIndex);
        if (!"1".equals(rangeType)) {
            return;
        }
        // 获取当前行上所有浮动维度编码
        BatchMembEntity batchMembEntity = getBatMembEntityModel();
        List<String> dimNemberList = getAreaFloatDimnumber(rowIndex, batchMembEntity);
        if(CollectionUtils.isNotEmpty(dimNemberList)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_fixtemplate_rowsort");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, TOTALROWSORTTULE_CALLBACK));
            formShowParameter.setShowTitle(true);
            formShowParameter.setCustomParam("dimNumbers",SerializationUtils.toJsonString(dimNemberList));
            formShowParameter.setCustomParam("modelid",getModelId());
            List<FixReportSortDiminfoDto> fixReportSortDiminfoDtos = batchMembEntity.getSortInfoList().get(rowIndex);
            if(CollectionUtils.isNotEmpty(fixReportSortDiminfoDtos)){
                formShowParameter.setCustomParam("sortInfo", ObjectSerialUtil.toByteSerialized(fixReportSortDiminfoDtos));
            }
            this.getView().showForm(formShowParameter);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("所选行未设置浮动成员，请设置浮动成员后再试。","BgFloatSettingPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void openTotalRowTitle(int rowIndex) {
        String rangeType = (String) this.getModel().getValue(RANGETYPE, rowIndex);
        if (!"1".equals(rangeType)) {
            return;
        }
        // Same checks as the sort dialog, passing the row's range and existing formats to the
        // format dialog.
        BatchMembEntity batchMembEntity = getBatMembEntityModel();
        List<String> dimNemberList = getAreaFloatDimnumber(rowIndex, batchMembEntity);
        if(CollectionUtils.isNotEmpty(dimNemberList)){
            String floatRange = (String) this.getModel().getValue(FLOATRANGE, rowIndex);
            List<FixReportTotalTitleFormatDto> fixReportTotalTitleFormatDtos = batchMembEntity.getTotalRowFormatList().get(rowIndex);
            openRowFormat(dimNemberList,floatRange,fixReportTotalTitleFormatDtos);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("所选行未设置浮动成员，请设置浮动成员后再试。","BgFloatSettingPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        String currentIndexRow = this.getPageCache().get("currentIndexRow");
        int index = -1;
        if(StringUtils.isNotEmpty(currentIndexRow)){
            index = Integer.parseInt(currentIndexRow);
        }
        // Confirm returns a map with the rebuilt area, the range it had before, the property cells
        // sync rewrote, and the repaint flag ("true" or null). The map is serialized to base64 for
        // the parent, then the form closes. Nothing is returned when validate fails.
        if (clickKey.equals("btn_confirm")) {
            if (validate()) {

                IMultiAreaSetting areaSetting = getAreaSetting();
                String oldAreaRange = areaSetting.getAreaRange();
                Map<String, Object> backData = new HashMap<>(16);
                List<ECell> propertyCells = new ArrayList<>(16);
                // sync changes the area setting object returned by getAreaSetting, so newAreaSet
                // and the cached area are the same instance.
                IMultiAreaSetting newArea = sync(getBatMembEntityModel(), areaSetting, propertyCells);
                backData.put("newAreaSet", newArea);
                backData.put("oldAreaRange", oldAreaRange);
                backData.put("propertyCells", propertyCells);
                backData.put("needRepaint", getPageCache().get("needRepaint"));
                this.getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
                this.getView().close();
            }
        } else if (clickKey.equals(TOTALROWSORTRULE)) {
            if(index == -1){
                return;
            }
            openTotalSort(index);
        }else if(ROWFORMAT.equals(clickKey)){
            if(index == -1){
                return;
            }
            openTotalRowTitle(index);
        }
        else if (clickKey.startsWith("dim")) {
            if(index == -1){
                return;
            }
            RangeF7Param param = new RangeF7Param();

            int dimIndex = Integer.parseInt(clickKey.substring(3, clickKey.length()));
            BatchMembEntity batchMembEntity = getBatMembEntityModel();

            // Out-of-range dimension or row indexes end the click silently.
            if (batchMembEntity == null || batchMembEntity.getDimensions() == null
                    || dimIndex < 0 || dimIndex >= batchMembEntity.getDimensions().size()
                    || index <0 || index >= batchMembEntity.getMemberRows().size()) {
                return;
            }
            IDimension dimsion = batchMembEntity.getDimensions().get(dimIndex);

            //获取行哪个单元格数据
            RowColDimMember[] rowMembs = batchMembEntity.getMemberRows().get(index);
            RowColDimMember member = rowMembs[dimIndex]; 

            // checkFloat stays on unless the slot already holds a fixed member. An existing
            // selection is serialized so the selector opens with it.
            param.setCheckFloat(true);
            if (member != null && !member.isFloat()){
                param.setCheckFloat(false);
            }

            if (member != null){
                param.setMemberInfo(SerializationUtils.serializeToBase64(member));
            }
            param.setBizModelId(this.getTemplateModel().getTemplateBaseInfo().getBizModel());
            // For the Account dimension, when the template has a dataset, accounts are limited to
            // that dataset or dataset 0.
            if (SysDimensionEnum.Account.getNumber().equals(dimsion.getNumber())) {
                Long dataSet = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
                if (dataSet != null && dataSet != 0L) {
                    List<QFilter> qFilters = new ArrayList<>(16);
                    QFilter qFilter = new QFilter("dataset", "=", dataSet).or(new QFilter("dataset", "=", 0));
                    qFilters.add(qFilter);
                    param.setqFilters(qFilters);
                    param.setDatasetId(dataSet);
                }
            }
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dimsion.getNumber())) {
                List<QFilter> qFilters = new ArrayList<>(16);
                qFilters.add(new QFilter("number", "!=", "BudgetOccupation"));
                param.setQueryDecompose(true);
            }

            Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(), this.getTemplateModel().getTemplateBaseInfo().getDatasetID(),
                    dimsion.getNumber(), this.getAreaSetting().getAreaRangeStart());

            //获取当前浮动范围类型，是否显示不同范围类型。
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            // Detail rows ("0") may only pick the ONLY and ALL_DETAIL ranges; other rows are
            // unrestricted.
            String rangeType = "0";
            if (entryentity.size() >= index) {
                DynamicObject dynamicObject = (DynamicObject) entryentity.get(index);
                rangeType = dynamicObject.getString(RANGETYPE);
            }
            // Remembers the clicked field for closedCallBack and getMembShowInfo.
            getPageCache().put("currentEntityField", clickKey);

            param.setCanSelectBudgetPeriodRoot(false);
            param.setEnableView(false);
            if ("0".equals(rangeType)) {
                List<String> useRange = new ArrayList<>();
                useRange.add(RangeEnum.ONLY.getIndex() + "");
                useRange.add(RangeEnum.ALL_DETAIL.getIndex() +"");
                showMuliteF7View(param, dimsion, viewId, useRange);
            } else {
                showMuliteF7View(param, dimsion, viewId, null);
            }
        }
    }

    private boolean validate() {

        // Checks ranges first, then members; the first failure shows a tip and returns false. Each
        // range must be well formed, lie inside the area's valid float range, and overlap no other
        // row's range.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        List<String> floatRanges = new ArrayList<>(16);
        IMultiAreaSetting areaRange = this.getAreaSetting();
        Map<String,List<PropertyObj>> propertysMap = areaRange.getDimPropertys();
        // The valid range is derived from the area and its property columns, and is also shown in
        // the tip.
        String validFloatRange = FixTemplateProcessHelper.getValidFloatRange(areaRange, propertysMap);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        if(dynamicObjects != null && dynamicObjects.size() > 0){
            for (int i = 0;i<dynamicObjects.size();i++){
                DynamicObject dynamicObject = (DynamicObject)dynamicObjects.get(i);
                String floatRange = dynamicObject.getString(FLOATRANGE);
                if (!FixTemplateProcessHelper.validateArea(floatRange) || !SpreadAreaUtil.isInArea(floatRange,validFloatRange)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("请输入%1内的有效区域。",
                            "BgFloatSettingPlugin_3", "epm-eb-formplugin", new Object[]{validFloatRange}));
                    return false;
                }
                floatRanges.add(floatRange);
            }

            // Every pair is compared; for example, "A3:C5" and "A5:C6" overlap on row 5.
            if (floatRanges.size() > 1) {
                for (int i = 0; i < floatRanges.size(); i++) {
                    for (int j = i + 1; j < floatRanges.size(); j++) {
                        if (ExcelUtils.isOverlap(floatRanges.get(i), floatRanges.get(j))){
                            this.getView().showTipNotification(ResManager.loadResFormat("浮动区域%1与%2存在重叠的区域。",
                                    "BgFloatSettingPlugin_5", "epm-eb-formplugin", new Object[]{floatRanges.get(i),floatRanges.get(j)}));
                            return false;
                        }
                    }
                }
            }
        }


        BatchMembEntity batchMembEntity = getBatMembEntityModel();
        if(batchMembEntity != null){
            List<RowColDimMember[]> rowColDimMembers = batchMembEntity.getMemberRows();

            List<List<FixReportSortDiminfoDto>> sortInfoList = batchMembEntity.getSortInfoList();
            if(rowColDimMembers != null && rowColDimMembers.size() > 0){
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
                List<String> largeMaxCountRangeList = new ArrayList<>(entryentity.size());
                for (int i = 0;i<rowColDimMembers.size();i++){
                    DynamicObject dynamicObject1 = (DynamicObject)entryentity.get(i);
                    String rangetype = dynamicObject1.getString(RANGETYPE);
                    // A total row needs every dimension set and no property member in a fixed
                    // slot. Each selection must also resolve to members, and at least one
                    // dimension must float. Every sort dimension's member count feeds the
                    // combination product.
                    if("1".equals(rangetype)){
                        //汇总行
                        RowColDimMember[] rowColDimMember = rowColDimMembers.get(i);
                        List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(16);
                        // Sort infos of this row name the dimensions whose member counts are
                        // multiplied.
                        if (CollectionUtils.isNotEmpty(sortInfoList) && sortInfoList.size() >=i) {
                            sortDiminfoDtos = sortInfoList.get(i);
                        }
                        Set<String> sortDimNumbers = new HashSet<>(16);
                        if (CollectionUtils.isNotEmpty(sortDiminfoDtos)) {
                            for(FixReportSortDiminfoDto sortDiminfoDto:sortDiminfoDtos){
                                sortDimNumbers.add(sortDiminfoDto.getDimnumber());
                            }
                        }
                        boolean isEmpty = false;
                        boolean hasFloat = false;
                        boolean isError = false;
                        int i2 = 0;
                        boolean fixMemberIsProperty = false;

                        //单个列表明细是否存在的标识。
                        List<Boolean> leafColFlag = new ArrayList<>(rowColDimMember.length);
                        //排序维度的成员组合数，超过ALLOW_MAX_COUNT时提示。
                        Integer totalCount = 1;
                        // Stops at the first unset dimension, the first fixed slot holding a
                        // property, or the first unresolvable selection. Only fully checked
                        // dimensions add a leaf flag.
                        for (int i1 = 0;i1<rowColDimMember.length;i1++){
                            RowColDimMember colDimMember = rowColDimMember[i1];
                            if(colDimMember == null || colDimMember.getMembers() == null || colDimMember.getMembers().size() == 0){

                                isEmpty = true;
                                break;
                            }
                            List<IDimensionMember> members = colDimMember.getMembers();
                            if(colDimMember != null && !colDimMember.isFloat()){
                                IDimensionMember iDimensionMember = members.stream().filter(x -> RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).findAny().orElse(null);
                                if(iDimensionMember != null){
                                    fixMemberIsProperty = true;
                                    break;
                                }

                            }
                            if(colDimMember != null && colDimMember.isFloat()){
                                hasFloat = true;
                            }
                            IDimension dimsion = batchMembEntity.getDimensions().get(i1);
                            Long viewId = DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimemsionViews(), this.getTemplateModel().getTemplateBaseInfo().getDatasetID(),
                                    dimsion.getNumber(), this.getAreaSetting().getAreaRangeStart());
                            boolean oneDimHasLeaf = false;
                            Integer oneDimMentersCount= 0;
                            for (IDimensionMember member:members) {
                                if(member == null){
                                    isEmpty = true;
                                    break;
                                }

                                // Expands each selected member by its range into members of the
                                // view.
                                List<Member> member2 = modelCache.getMember(dimsion.getNumber(), viewId, member.getNumber(),member.getScope());
                                // A null result adds nothing to the sum.
                                oneDimMentersCount += member2 == null ? 0 : member2.size();
                                if(member2 != null && member2.size() > 0){
                                    Member result = member2.stream().filter(x -> x.isLeaf()).findAny().orElse(null);
                                    if(result != null){
                                        // 至少有一个明细成员。
                                        oneDimHasLeaf = true;
                                    }
                                }else if(member2 == null && !member.getNumber().startsWith("@")){
                                    // 为非变量，也找不到有效成员。
                                    isError = true;
                                    i2 = i1;
                                }

                            }
                            // For example, sort dimensions resolving to 5 and 8 members make the
                            // product 40. Dimensions not sorted on don't change it.
                            if(sortDimNumbers.contains(dimsion.getNumber())){
                                //本次维度的成员组合在排序维度。需要计算组合数。
                                totalCount *= oneDimMentersCount;
                            }
                            

                            if(isEmpty){
                                break;
                            }
                            if(isError){
                                break;
                            }

                            leafColFlag.add(oneDimHasLeaf);

                        }
                        if(isEmpty){
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整。",
                                    "BgFloatSettingPlugin_14", "epm-eb-formplugin", new Object[]{i+1}));
                            return false;
                        }
                        if (fixMemberIsProperty) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行非浮动成员不支持自定义属性，请重新选择。",
                                    "BgFloatSettingPlugin_15",
                                    "epm-eb-formplugin", new Object[]{i+1}));
                            return false;
                        }

                        if(isError){
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行汇总行，第%2列所选范围无有效成员，请修改设置。",
                                    "BgFloatSettingPlugin_12",
                                    "epm-eb-formplugin", new Object[]{i+1, i2+1}));
                            return false;
                        }

                        // findAny returns false as soon as any dimension lacks a leaf. Otherwise
                        // orElse gives true, so the row is rejected only when every checked
                        // dimension has at least one leaf member.
                        if(leafColFlag.size() > 0 && leafColFlag.stream().filter(x->!x).findAny().orElse(true)){
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行汇总行包含明细维度组合，请修改设置。",
                                    "BgFloatSettingPlugin_11",
                                    "epm-eb-formplugin", new Object[]{i+1}));
                            return false;

                        }
                        if(!hasFloat){
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行：请设置至少一个浮动成员。",
                                    "BgFloatSettingPlugin_8",
                                    "epm-eb-formplugin", new Object[]{i+1}));
                            return false;
                        }

                        // Rows over the limit are collected and reported together. That happens
                        // only after every row has passed the other checks.
                        if(totalCount > ALLOW_MAX_COUNT){
                            largeMaxCountRangeList.add(dynamicObject1.getString(FLOATRANGE));
                        }

                    }else{
                        // A detail row needs more than one float row, every dimension set with
                        // members, no property member in a fixed slot, and at least one float
                        // dimension.
                        int floatsize = dynamicObject1.getInt(FLOATSIZE);
                        if(floatsize <=1){
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行浮动类型为明细区域，浮动行数设置应大于1行。",
                                    "BgFloatSettingPlugin_16",
                                    "epm-eb-formplugin", new Object[]{i+1}));
                            return false;
                        }

                        //明细行
                        RowColDimMember[] rowColDimMember = rowColDimMembers.get(i);
                        boolean hasFloat = false;
                        boolean fixMemberIsProperty = false;
                        for (RowColDimMember m :rowColDimMember){
                            if(m!= null  && (m.getMembers()== null || m.getMembers().size() == 0)){
                                this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整。",
                                        "BgFloatSettingPlugin_14", "epm-eb-formplugin", new Object[]{i+1}));
                                return false;
                            }

                            if(m != null && !m.isFloat()){
                                List<IDimensionMember> members = m.getMembers();
                                IDimensionMember iDimensionMember = members.stream().filter(x->RangeF7PropertyCataEnum.Property.getIndex().equals(x.getType())).findAny().orElse(null);
                                if(iDimensionMember != null){
                                    fixMemberIsProperty = true;
                                    break;
                                }
                            }


                            if(m!= null && m.isFloat()) {
                                hasFloat = true;
                            } else if (m == null)
                            {
                                this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员设置不完整。",
                                        "BgFloatSettingPlugin_14", "epm-eb-formplugin", new Object[]{i+1}));
                                return false;
                            }

                        }
                        if (fixMemberIsProperty) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行非浮动成员不支持自定义属性，请重新选择。",
                                    "BgFloatSettingPlugin_15",
                                    "epm-eb-formplugin", new Object[]{i+1}));
                            return false;
                        }
                        if(!hasFloat){
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行：请设置至少一个浮动成员。",
                                    "BgFloatSettingPlugin_8",
                                    "epm-eb-formplugin", new Object[]{i+1}));
                            return false;
                        }

                    }
                }
                if (CollectionUtils.isNotEmpty(largeMaxCountRangeList)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("浮动区域%1汇总行的汇总维度成员排列组合超过1000条，为应用体验和性能考虑系统作了限制，请检查设置是否有误，如确实需要建议分设多个汇总行。",
                            "BgFloatSettingPlugin_17",
                            "epm-eb-formplugin", new Object[]{String.join(";",largeMaxCountRangeList)}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 模板实体
     */
    private ITemplateModel getTemplateModel() {
        // Loaded once per instance: from the parent's page cache first, then from the custom
        // parameter, else as an empty FixTemplateModel. The template base info from the custom
        // parameter is then set on it.
        if (templateModel != null)
            return templateModel;
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String template = pageCache.get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            template = (String) this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }
        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }

        String baseinfo = (String) this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if (StringUtils.isNotEmpty(baseinfo)) {
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(baseinfo));
        }
        return templateModel;

    }

    private IMultiAreaSetting getAreaSetting() {
        if (area_Setting != null)
            return area_Setting;
        // Prefers a byte-serialized copy in the parent's page cache. Otherwise it looks the area
        // up by its range text. Failing that, it takes the first area whose range starts at the
        // same cell and whose end has the same column letters. For example, "B3:F9" matches an
        // area "B3:F12". No match throws.
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String as = pageCache.get(AREASETTING);
        if (StringUtils.isEmpty(as)) {
            String area = (String) this.getView().getFormShowParameter().getCustomParam("area");
            area_Setting = this.getTemplateModel().getAreaRangeByArea(area);
            if (area_Setting == null) {
                List<IMultiAreaSetting> areaRanges = this.getTemplateModel().getAreaRanges();
                for (IMultiAreaSetting areaRange : areaRanges) {
                    String areaRange1 = areaRange.getAreaRange();
                    String[] split = areaRange1.split(":");
                    if(StringUtils.isNotEmpty(area) && area.startsWith(split[0])){
                        String endChar = split[1].replaceAll("[^a-zA-Z]","");
                        String[] split1 = area.split(":");
                        if (split1.length > 1 &&  split1[1].startsWith(endChar)) {
                            area_Setting = areaRange;
                            break;
                        }
                    }

                }
            }

        } else {
            area_Setting = (IMultiAreaSetting) ObjectSerialUtil.deSerializedBytes(as);
        }
        if (area_Setting == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "请选择一个区域范围。",
                    "FixTemplateProcess_31",
                    "epm-eb-formplugin", new Object[]{}));
        }
        return area_Setting;
    }

    @Override
    public Long getModelId() {
        // Returns 0 until afterCreateNewData has cached the model id.
        String cacheStr = this.getPageCache().get("modelId");
        if (cacheStr == null) {
            return 0L;
        }
        return Long.valueOf(cacheStr);
    }


    private Map<String, List<PropertyObj>> getAllMemberProperties() {
        return this.memberProperties;
    }

    /**
     * Queries properties only for member numbers not already cached, then merges them into
     * memberProperties. Every requested number is in the result, with an empty list when it has no
     * properties, so callers can stream without null checks.
     */
    private Map<String, List<PropertyObj>> getMembersProperties(List<String> memNums, String dimNum) {
        Map<String, List<PropertyObj>> allPropertys = getAllMemberProperties();
        Set<String> allKeys = allPropertys.keySet();
        Set<String> copyMemNums = new HashSet<>(memNums);
        copyMemNums.removeAll(allKeys);
        if (copyMemNums.size() > 0) {
            Map<String, List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper.getInstance()
                    .queryMembersCustomProperties(new ArrayList<>(copyMemNums), this.getModelId(), dimNum);
            allPropertys.putAll(memEntitys);
        }
        // 避免没有对应关系的时候报错
        Map<String, List<PropertyObj>> result = new HashMap<>(16);
        for (String memNum : memNums) {
            if (allPropertys.containsKey(memNum)) {
                result.put(memNum, allPropertys.get(memNum));
            } else {
                result.put(memNum, new ArrayList<>(1));
            }
        }
        return result;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // After a new entry row, the parent is told this page and the new last row index so it can
        // refresh its range picking.
        if("newentry".equals(evt.getOperateKey())){
            int cnt=  this.getModel().getEntryRowCount(ENTRYENTITY);
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            //由于需要刷新父面板的单元格范围，启动预加载。
            pageCache.put("pageid", this.getView().getPageId());
            pageCache.put("row", String.valueOf(cnt-1));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Runs before the toolbar click, storing the item key that afterAddRow uses to choose the
        // new row's range type.
        this.getPageCache().put(ITEM_KEY, itemKey);
    }

    /**
     * Describes each sort info as dimension name, level order, in-level key (number or name) and
     * in-level order, joined by ";". "0" means ascending or by number, and any other value means
     * descending or by name. An empty list gives "".
     */
    private String getSortInfoName(List<FixReportSortDiminfoDto> sortInfoList) {
        if(CollectionUtils.isEmpty(sortInfoList)){
            return "";
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
        String sortUP = ResManager.loadKDString("升序","BgFloatSettingPlugin_9", "epm-eb-formplugin", new Object[0]);
        String sortDown = ResManager.loadKDString("降序","BgFloatSettingPlugin_10", "epm-eb-formplugin", new Object[0]);
        String byName = ResManager.loadKDString("名称","ExportTemplatePlugin_4", "epm-eb-formplugin", new Object[0]);
        String byNumber = ResManager.loadKDString("编码","ExportTemplatePlugin_3", "epm-eb-formplugin", new Object[0]);
        List<String> showList = new ArrayList<>(sortInfoList.size());
        for (FixReportSortDiminfoDto fixReportSortDiminfoDto:sortInfoList){
            Dimension dimension = orCreate.getDimension(fixReportSortDiminfoDto.getDimnumber());
            String levelsort = fixReportSortDiminfoDto.getLevelCombo().equals("0") ? sortUP:sortDown;
            String sortBy =  fixReportSortDiminfoDto.getSortOrder().equals("0") ? sortUP:sortDown;
            String orderBy =  fixReportSortDiminfoDto.getOrderBy().equals("0") ? byNumber:byName;
            String result = ResManager.loadResFormat("%1维层级%2，层级内%3%4",
                    "BgFloatSettingPlugin_6", "epm-eb-formplugin", new Object[]{dimension.getName(), levelsort,orderBy,sortBy});
            showList.add(result);
        }
        return String.join(";",showList);
    }
}
