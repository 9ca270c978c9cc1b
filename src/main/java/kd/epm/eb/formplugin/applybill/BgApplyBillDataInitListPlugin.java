/*
 * Lets a user pick dimension-member combinations from queried initial data in a two-grid dialog
 * and returns the picked ones to the parent view. loadCustomControlMetas builds base-data columns
 * for both grids from the row-dimension columns named in the data-init config and stores that
 * config under Cache_DataInitCfgEntity. getEntityType registers matching dynamic properties, and
 * onGetControl builds runtime edits for them. After new data is created, loadData collects
 * candidate members, narrows them by read permission and dimension relations, queries initial data
 * and splits the permitted rows between the two grids by the current org. The move buttons shift
 * checked rows across, and btn_ok returns the sel_ rows as JSON.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.service.ApplyBillServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDataInitCfgEntity;
import kd.epm.eb.common.applyTemplate.helper.CustomControlHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.jetbrains.annotations.NotNull;

/**
 * 申请单维度初始化
 */
public class BgApplyBillDataInitListPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(BgApplyBillDataInitListPlugin.class);
    private static final String ENTRYENTITY = "entryentity";
    private static final String SEL_ENTRYENTITY = "sel_entryentity";
    /**
     * Both grids share one column layout built from the same configured columns, and every loop
     * that builds metadata, entity properties or custom controls walks this array, so each step
     * covers the left grid and the sel_ grid in this order.
     */
    private static String[] EntryArrays = {ENTRYENTITY,SEL_ENTRYENTITY};

    /**
     * Prefix of every field key in the sel_entryentity grid, while left-grid keys are the bare
     * template column keys; a column keyed acct is therefore acct on the left and sel_acct on the
     * right, and every copy between the grids adds or drops this prefix.
     */
    private static final String prefx = "sel_";
    /**
     * Custom-parameter key under which renderEntryEntityCol stores the data-init config as JSON;
     * getApplyTemplateDataInitCfgEntity reads it back, so those readers depend on the metadata
     * step having run first.
     */
    private static final String Cache_DataInitCfgEntity = "Cache_DataInitCfgEntity";

    /**
     * Maps the control keys entity and account to the system dimension numbers. onGetControl
     * removes grid items with either key before rebuilding the grid, and getCurrentDimNumber
     * resolves through it, giving null for any other key. A new map is built on every call.
     */
    private Map<String,String> getMap(){
        Map<String,String> map = new HashMap<>(16);
        map.put("entity", SysDimensionEnum.Entity.getNumber());
        map.put("account", SysDimensionEnum.Account.getNumber());
        return map;
    }

    //移入移出明细
    private static final String BTN_ADDSEL = "btn_addsel";
    /**
     * Key of the move-out button; together with BTN_ADDSEL it is wired to click in
     * registerListener and dispatched there to removeSelect and addSelect.
     */
    private static final String BTN_REMOVESEL = "btn_removesel";

    /**
     * loadData writes entry rows through getModel(), so it runs here, once the new data model
     * exists.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.loadData();
    }

    /**
     * Builds candidate rows in five stages: collect member ids per dimension id, narrow them by
     * read permission and relation schemes, turn them into member numbers, query initial data
     * keyed by those numbers, then keep rows with a permitted combination and place each in a
     * grid. Each stage feeds the next through local maps.
     */
    private void loadData() {
        // Only the left grid is emptied before refilling; rows already in the sel_ grid are left
        // in place.
        getModel().deleteEntryData(ENTRYENTITY);

        //读取表模板维度配置信息
        EntryTemplateConfig entityEntryTemplateConfig = getEntityEntryTemplateConfig();
        if (entityEntryTemplateConfig == null)
            return;

        //申请单维度初始化配置
        ApplyTemplateDataInitCfgEntity applyTemplateDataInitCfgEntity = getApplyTemplateDataInitCfgEntity();

        //表模板维度配置信息中维度类型列
        List<BaseColumn> dimBaseColumns = getConfigColumns(entityEntryTemplateConfig, applyTemplateDataInitCfgEntity);

        //获取缓存对象
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());


        // With no configured row-dimension columns there is nothing to query; returning here also
        // guards dimBaseColumns.get(0) below.
        if (dimBaseColumns.isEmpty()) return;

        Map<String, Set<String>> queryOlapSourceData = new HashMap<>(16);

        long _modelId = entityEntryTemplateConfig.getModelId();
        BaseColumn baseColumn = dimBaseColumns.get(0);
        // getConfigColumns returns only RowDimensionColumn instances, so the cast holds. The first
        // column's business-model id is loaded as an eb_dataset record, and that record's
        // businessmodel gives the model id for permissions and the view id per dimension number
        // used in every member lookup below.
        RowDimensionColumn first = (RowDimensionColumn) baseColumn;

        long datasetId = first.getBussinessModelId();
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
        DynamicObject bussRangeModel = dataset.getDynamicObject("businessmodel");

        Long bussModelId = bussRangeModel.getLong("id");

        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bussRangeModel.getLong("id"));

        Long viewId = null;


        // 0 为派生维度
        //1 来自模版维度行级引用
        Set<String> columnKeys = applyTemplateDataInitCfgEntity.getColumnKeys();//维度类型列

        //导入列配置，存在取导入列维度待用
        Set<BaseColumn> fields = entityEntryTemplateConfig.getEntryColumns()
                .stream().filter(s -> (s instanceof DimensionDataColumn && columnKeys.contains(s.getKey())))
                .collect(Collectors.toSet());

        // 0 为派生维度
        Map<Long,Set<Long>> dimIdMapMembers = new HashMap<>(16);



        // Set when at least one selected data column does not pull from the model. In that case
        // the configured ranges of every row-dimension column are merged into the candidates as
        // well.
        boolean isExitNoFromModel = false;


        //导入列
        if (!fields.isEmpty()) {

            for (BaseColumn field : fields) {

                DimensionDataColumn dataColumn = (DimensionDataColumn) field;

                // Columns that pull from the model take members from their data-map dimensions
                // instead of the row ranges.
                boolean ispullfrommodel = dataColumn.getIspullfrommodel();
                if (ispullfrommodel) {
                    //从模版内配置的行列取维度成员

                    List<DataMapDimension> dataMapDimensions = dataColumn.getDataMapDimensions();

                    // Only mapped dimensions that belong to the data-init config contribute
                    // members.
                    List<DataMapDimension> datamaps = dataMapDimensions.stream()
                            .filter(s -> applyTemplateDataInitCfgEntity.getDimIds().contains(s.getDimensionId()))
                            .collect(Collectors.toList());

                    if (!datamaps.isEmpty()){

                        for (DataMapDimension datamap : datamaps) {

                            long dimensionRememberId = datamap.getDimensionRememberId();

                            // A remember id of 0 carries no fixed member, so the members come from
                            // the row-dimension column of the same dimension id, limited to the
                            // leaves inside its configured ranges. If the template has no such
                            // column, the mapping adds nothing.
                            if (dimensionRememberId == 0) {

                                //派生维度
                                BaseColumn rowDimensionByDimenId = getRowDimensionByDimenId(entityEntryTemplateConfig.getEntryColumns(), datamap.getDimensionId());
                                if (rowDimensionByDimenId != null) {

                                    Set<Long> result = getDefaultMembersByRowsRange(rowDimensionByDimenId,viewIds,modelCacheHelper);

                                    Set<Long> memberIds = dimIdMapMembers.computeIfAbsent(datamap.getDimensionId(), s -> new HashSet<>(16));
                                    memberIds.addAll(result);
                                }


                            } else {

                                // A fixed member contributes all its leaves. For example, member
                                // 10 with leaves 11 and 12 adds {11, 12} to its dimension's set,
                                // while a member missing from the cache adds nothing.
                                Member member = modelCacheHelper.getMember(datamap.getDimNum(), viewIds.get(datamap.getDimNum()), dimensionRememberId);
                                if (null!=member){
                                    List<Member> leaf = member.getLeaf();

                                    Set<Long> memberIds = dimIdMapMembers.computeIfAbsent(datamap.getDimensionId(), s -> new HashSet<>(16));
                                    memberIds.addAll(leaf.stream().map(s->s.getId()).collect(Collectors.toSet()));

                                }



                            }

                        }

                    }


                } else {
                    isExitNoFromModel= true;
                }
            }
        }

        // Merges the row ranges into the same per-dimension sets, so a dimension reached both
        // through a data map and through a range gets the union of both.
        if (isExitNoFromModel){
            for (BaseColumn dimBaseColumn : dimBaseColumns) {

                if (dimBaseColumn instanceof RowDimensionColumn) {

                    RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) dimBaseColumn;
                    String dimensionNumber = rowDimensionColumn.getDimNumber();

                    List<Long> memberIds = new ArrayList<>(16);

                    viewId = viewIds.get(dimensionNumber);

                    List<DimensionMemberRange> dimensionMemberRanges = rowDimensionColumn.getDimensionMemberRanges();
                    if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()){

                        for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {
                            String memberNumber = dimensionMemberRange.getNumber();
                            // The scope must be an integer string. Integer.parseInt throws
                            // NumberFormatException otherwise, and that aborts the whole load.
                            int range = Integer.parseInt(dimensionMemberRange.getScope());
                            List<Member> members =  modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber, range);

                            if (members != null && !members.isEmpty()) {

                                for (Member member : members) {
                                    // Only leaf members become candidates, because initial data is
                                    // queried per leaf combination.
                                    if(member.isLeaf()) memberIds.add(member.getId());
                                }
                            }
                        }
                    }
                    // computeIfAbsent creates an entry even when no leaf was found, so every
                    // configured dimension ends up with a set, possibly empty.
                    Set<Long> prememberIds = dimIdMapMembers.computeIfAbsent(rowDimensionColumn.getDimensionId(), s -> new HashSet<>(16));
                    prememberIds.addAll(memberIds);


                }

            }
        }

        //模板配置的过滤维度关系
        List<BaseColumn> relationDimColumns = entityEntryTemplateConfig.getEntryColumns().stream().filter(s -> {

            // Keeps only row-dimension columns with relation filtering switched on and at least
            // one relation scheme. The rest impose no relation limit.
            if (s instanceof RowDimensionColumn) {
                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) s;
                //是否启用维度过滤
                if (rowDimensionColumn.getEnableDimensionRelation()) {

                    return !rowDimensionColumn.getDimensionRelationSchemas().isEmpty();

                } else {

                    return false;
                }
            } else {
                return false;
            }

        }).collect(Collectors.toList());

        // The helper turns the relation schemes into lists of dimension-number to member-id maps,
        // which getRelationMaps then expands to leaf ids.
        Map<String, List<Map<String, String>>> rowMemberByFilterDimensionScheme = ApplyBillPluginUitl.getRowMemberByFilterDimensionScheme(relationDimColumns);

        log.info("BgApplyBillDataInitListPlugin.rowMemberByFilterDimensionScheme"+SerializationUtils.toJsonString(rowMemberByFilterDimensionScheme));

        //维度关系过滤成员
        Map<String, Set<Long>> relationMaps = getRelationMaps(rowMemberByFilterDimensionScheme, modelCacheHelper,viewIds);
        log.info("BgApplyBillDataInitListPlugin.relationMaps"+SerializationUtils.toJsonString(relationMaps));

        //按权限和维度关系过滤成员
        for (BaseColumn dimBaseColumn : dimBaseColumns) {

            // For each configured dimension the candidate set is narrowed in place, then converted
            // to member numbers for the initial-data query.
            if (dimBaseColumn instanceof RowDimensionColumn) {

                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) dimBaseColumn;
                String dimensionNumber = rowDimensionColumn.getDimNumber();
                /**
                 * 行维度来自 行级引用和模板配置 配置合并后进行成员权限过滤，生成备选成员给过滤申请单使用
                 */
                Set<Long> memberIds = dimIdMapMembers.computeIfAbsent(rowDimensionColumn.getDimensionId(), s -> new HashSet<>(16));

                // Read-permission member ids for this dimension. A null result leaves the
                // candidates as they are, while a non-null set removes every id outside it; for
                // example, candidates {1,2,3} with permitted {2,3,4} keep {2,3}.
                Set<Long> permissionsColumns = DimMembPermHelper.getPermMembIds(dimensionNumber, _modelId, bussModelId, viewIds.get(dimensionNumber), DimMembPermType.READ, true);
                if (permissionsColumns != null) {
                    memberIds.retainAll(permissionsColumns);
                }

                //成员关系过滤
                if (!relationMaps.isEmpty()) {
                    Set<Long> reids = relationMaps.get(dimensionNumber);
                    if (null != reids) {
                        memberIds.retainAll(reids);
                    }
                }

                Set<String> sourceMemberIds = queryOlapSourceData.computeIfAbsent(dimensionNumber, s -> new HashSet<>(16));

                // The query is keyed by member number, so ids are mapped back to numbers through
                // the view's member list, and ids not found in that list drop out.
                List<Member> members = modelCacheHelper.getMembers(viewIds.get(dimensionNumber), dimensionNumber);
                Set<String> memberNumbers = members.stream().filter(s -> memberIds.contains(s.getId())).map(s -> s.getNumber()).collect(Collectors.toSet());

                sourceMemberIds.addAll(memberNumbers);

            }

        }

        //olap查询成员初始化数据
        Map<String, Map<String, Object>> applyBillInitDataMap = ApplyBillServiceHelper.getInstance().getApplyBillInitData(getModelId(), entityEntryTemplateConfig, queryOlapSourceData,applyTemplateDataInitCfgEntity.getColumnKeys());

        // Keeps only the row keys for which at least one cell's full dimension combination passes
        // the read-permission check.
        Set<String> applyBillInitData = getGroupPermMember(entityEntryTemplateConfig,modelCacheHelper,applyBillInitDataMap,viewIds);


        List<Map<String, Long>> leftEntrys = new ArrayList<>(16);
        List<Map<String, Long>> rightEntrys = new ArrayList<>(16);

        // The org comes from the custom parameter. When it is null, no Entity member matches, and
        // every row goes to the left grid.
        Long org = getOrg();

        if (!applyBillInitData.isEmpty()) {

            for (String data : applyBillInitData) {

                // Each row key is split into dimension number to member number, and each
                // configured column then takes the member id of its own dimension.
                Map<String, String> dimNumberMapMemberNumber = getDimNumberMapMemberNumber(data);

                boolean iscurrentOrg = false;
                Map<String, Long> map = new HashMap<>(16);

                for (BaseColumn dimBaseColumn : dimBaseColumns) {

                    String key = dimBaseColumn.getKey();

                    if (dimBaseColumn instanceof RowDimensionColumn) {
                        RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) dimBaseColumn;
                        String dimNumber = rowDimensionColumn.getDimNumber();
                        // A dimension absent from the row key, or a number not in the view, yields
                        // null. Its column is then skipped and its cell stays empty, which
                        // addSelect later rejects.
                        Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), dimNumberMapMemberNumber.get(dimNumber));
                        //获取不到成员
                        if (null == member) continue;

                        //判断是否是当前组织
                        if ( (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) && member.getId().equals(org)) {
                            iscurrentOrg = true;
                        }

                        map.put(key, member.getId());
                    }


                }

                // Rows whose Entity member is the current org start out selected in the sel_ grid;
                // all others are left-grid candidates.
                if (iscurrentOrg) {
                    rightEntrys.add(map);
                } else {
                    leftEntrys.add(map);
                }

            }

        }


        if (!leftEntrys.isEmpty()) {

            int rowIndex = 0;

            // All rows are created first, and then filled by index. rowIndex starts at 0 because
            // the left grid was emptied at the top of loadData.
            getModel().batchCreateNewEntryRow(ENTRYENTITY,leftEntrys.size());

            // The values for the whole batch are written between beginInit and endInit, the
            // model's initialization mode.
            getModel().beginInit();
            for (Map<String, Long> leftEntry : leftEntrys) {

                for (Map.Entry<String, Long> stringLongEntry : leftEntry.entrySet()) {

                    getModel().setValue(stringLongEntry.getKey(),stringLongEntry.getValue(),rowIndex);

                }

                rowIndex++;

            }

            getModel().endInit();

        }

        if (!rightEntrys.isEmpty()) {

            int rowIndex = 0;

            // Rows are created from index 0 in the sel_ grid. This lines up only because that grid
            // is expected to be empty when the data is first created.
            getModel().batchCreateNewEntryRow(SEL_ENTRYENTITY,rightEntrys.size());

            getModel().beginInit();
            for (Map<String, Long> rightEntry : rightEntrys) {

                for (Map.Entry<String, Long> stringLongEntry : rightEntry.entrySet()) {

                    // The sel_ prefix is added because the maps carry bare column keys.
                    getModel().setValue(prefx + stringLongEntry.getKey(),stringLongEntry.getValue(),rowIndex);

                }

                rowIndex++;

            }

            getModel().endInit();

        }


    }

    /**
     * Linear scan that returns the first row-dimension column with the given dimension id, or null
     * when the template has none.
     */
    private BaseColumn getRowDimensionByDimenId(List<BaseColumn> baseColumns, long dimId) {

        for (BaseColumn baseColumn : baseColumns) {
            if (baseColumn instanceof RowDimensionColumn) {
                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
                if (rowDimensionColumn.getDimensionId() == dimId) {
                    return baseColumn;
                }
            }
        }

        return null;
    }

    /**
     * 模板配置行级范围默认成员
     * @return 范围内叶子成员id
     */
    private Set<Long> getDefaultMembersByRowsRange(BaseColumn baseColumn, Map<String, Long> viewIds, IModelCacheHelper modelCacheHelper) {

        // Non-row-dimension columns and columns without ranges give an empty set. Each range
        // expands its member by the integer scope through the cache, and only the leaves are kept.
        Set<Long> result = new HashSet<>(16);

        if (baseColumn instanceof RowDimensionColumn){

            RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
            String dimensionNumber = rowDimensionColumn.getDimNumber();

            Long viewId = viewIds.get(dimensionNumber);


            List<DimensionMemberRange> dimensionMemberRanges = rowDimensionColumn.getDimensionMemberRanges();

            if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {

                for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {
                    String memberNumber = dimensionMemberRange.getNumber();
                    int range = Integer.parseInt(dimensionMemberRange.getScope());
                    List<Member> members = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber, range);

                    if (members != null && !members.isEmpty()) {

                        for (Member member : members) {
                            if(member.isLeaf()) result.add(member.getId());
                        }
                    }
                }

            }

        }

        return result;
    }

    /**
     * Turns the relation schemes into a map from dimension number to leaf member ids. A leaf adds
     * itself and a parent adds all its leaves, so a scheme naming parent 5 with leaves 6 and 7
     * yields {6, 7} for that dimension.
     */
    private Map<String,Set<Long>> getRelationMaps(Map<String, List<Map<String, String>>> rowMemberByFilterDimensionScheme, IModelCacheHelper modelCacheHelper, Map<String, Long> dimViewMap) {

        Map<String,Set<Long>> result = new HashMap<>(16);
        for (List<Map<String, String>> value : rowMemberByFilterDimensionScheme.values()) {

            for (Map<String, String> map : value) {

                for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {

                    // The set is created before the member lookup, so a dimension whose members
                    // are all missing still maps to an empty set.
                    Set<Long> memberIds = result.computeIfAbsent(stringStringEntry.getKey(), s -> new HashSet<>(16));

                    // The scheme stores member ids as strings, so a non-numeric value throws
                    // NumberFormatException.
                    Long elementId = Long.valueOf(stringStringEntry.getValue());
                    Member member = modelCacheHelper.getMember(stringStringEntry.getKey(), dimViewMap.get(stringStringEntry.getKey()), elementId);
                    if (null!=member){
                        if (member.isLeaf()) {
                            memberIds.add(member.getId());
                        }else {
                            List<Long> leafs = member.getLeaf().stream().map(s->s.getId()).collect(Collectors.toList());
                            memberIds.addAll(leafs);
                        }
                    }

                }

            }

        }

        return result;

    }

    //获取申请单申请配置信息
    private ApplyTemplateDataInitCfgEntity getApplyTemplateDataInitCfgEntity(){

        // Reads the config that renderEntryEntityCol stored as JSON on the show parameter, and
        // parses it again on every call.
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        String customParam = (String) formShowParameter.getCustomParam(Cache_DataInitCfgEntity);
        ApplyTemplateDataInitCfgEntity applyTemplateDataInitCfgEntity = SerializationUtils.fromJsonString(customParam, ApplyTemplateDataInitCfgEntity.class);

        return applyTemplateDataInitCfgEntity;
    }

    /**
     * Parses a row key of the form dim#member joined by "!". For example, "D1#M1!D2#M2" gives
     * {D1=M1, D2=M2}. A segment without "#" throws ArrayIndexOutOfBoundsException, and a repeated
     * dimension keeps its last member.
     */
    private Map<String,String> getDimNumberMapMemberNumber(String data) {

        Map<String,String> map = new HashMap<>(16);

        String[] memberNumbers = data.split("!");
        for (String memberNumber : memberNumbers) {
            String[] value = memberNumber.split("#");
            map.put(value[0],value[1]);
        }

        return map;
    }

    private List<String> getDimKeys(){

        // Bare column keys of the configured row dimensions, in template order, which are the
        // field keys of the left grid. With no template config the list is empty, and then moves
        // copy no values.
        EntryTemplateConfig entityEntryTemplateConfig = getEntityEntryTemplateConfig();
        if (entityEntryTemplateConfig == null)
            return new ArrayList<>(16);

        //申请单维度初始化配置
        ApplyTemplateDataInitCfgEntity applyTemplateDataInitCfgEntity = getApplyTemplateDataInitCfgEntity();

        //表模板维度配置信息中维度类型列
        List<BaseColumn> dimBaseColumns = getConfigColumns(entityEntryTemplateConfig, applyTemplateDataInitCfgEntity);

        List<String> collect = dimBaseColumns.stream().map(s -> s.getKey()).collect(Collectors.toList());
        return collect;

    }

    /**
     * Declares both grid keys as custom controls; their column metadata is then supplied in
     * loadCustomControlMetas.
     */
    @Override
    public void initialize() {
        super.initialize();

        for (String entryArray : EntryArrays) {

            getView().addCustomControls(new String[]{entryArray});

        }



    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        //给分录添加动态属性，数据源动态设置
        renderEntryEntityCol(e);
    }

    /**
     * Dynamic properties are registered on a clone of the original entity type, and the clone
     * replaces it for this form. A failed clone is rethrown as KDException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        this.registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    /**
     * Supplies runtime controls for dynamically built keys. Field keys get a field edit that is
     * bound to the right grid, and grid keys get their items rebuilt from the dynamic layout.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String controlKey = e.getKey();

        // Reads as h_ prefix OR (sel_ prefix AND containing h_). For example, h_x maps to the left
        // grid and sel_h_x to the sel_ grid, while sel_x falls through to the grid check below.
        if (controlKey.startsWith("h_") || controlKey.startsWith(prefx) && (controlKey.contains("h_"))){

            String entryKey = controlKey.startsWith("h_") ? ENTRYENTITY : SEL_ENTRYENTITY;

            EntryAp entryAp = getEntryAp(entryKey);
            if (entryAp == null)
                return;

            List<ControlAp<?>> items = entryAp.getItems();

            setEntryApplyControls(items, controlKey, e, entryKey);

        } else if (controlKey.contains(ENTRYENTITY)) {
            Control entryControl = e.getControl();
            if (entryControl != null){
                EntryGrid entryGrid = (EntryGrid) entryControl;
                //去除默认添加的控件，以动态添加替换
                entryGrid.getItems().removeIf(s -> getMap().containsKey(s.getKey()));
                //设置当前页面为该标签的容器页面，否则无法触发相关事件
                if (entryGrid.getItems().isEmpty()) {
                    EntryAp entryAp = getEntryAp(controlKey);
                    if (entryAp == null)
                        return;

                    List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                    addThisViewToEntryGrid(entryGrid, fieldEdits);
                }
            }else {
                // When the event carries no control, the grid is found in the form tree and
                // handled the same way. If it is not found there, nothing happens.
                EntryGrid entryGrid = (EntryGrid)findControl(controlKey);
                if (entryGrid != null) {
                    entryGrid.getItems().removeIf(s -> getMap().containsKey(s.getKey()));
                    if (entryGrid.getItems().isEmpty()) {
                        EntryAp entryAp = getEntryAp(controlKey);
                        if (entryAp == null)
                            return;

                        List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                        addThisViewToEntryGrid(entryGrid, fieldEdits);
                    }

                }
            }
        }
    }

    /**
     * Adds each runtime control to the grid after binding it to this view. Containers other than
     * operation columns get their children bound recursively, and operation columns are bound
     * without descending into them.
     */
    private void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits) {
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (fieldEdit instanceof OperationColumn)
                    fieldEdit.setView(this.getView());
                else {
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems());
                    fieldEdit.setView(this.getView());
                }

            } else {
                if(fieldEdit!=null)
                fieldEdit.setView(this.getView());//标签内部的元素view为空，设置为page，否则getView为空
            }
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * Recursive helper for nested containers. It binds the children first and then the container
     * itself, and it skips the children of operation columns.
     */
    private void addThisViewToEntryEditField(List<Control> items) {
        for (Control fieldEdit : items) {
            if (fieldEdit instanceof Container) {

                if (!(fieldEdit instanceof OperationColumn))
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems());

                fieldEdit.setView(this.getView());
            } else {
                if(fieldEdit!=null)
                fieldEdit.setView(this.getView());//标签内部的元素view为空，设置为page，否则getView为空
            }
        }

    }

    /**
     * Searches the layout, including field groups at any depth, for the field whose key equals
     * controlKey. It then sets a matching edit: a checkbox gets a FieldEdit, text a TextEdit, and
     * base data a BasedataEdit. Any other field type leaves the event's control unset.
     */
    private void setEntryApplyControls(List<ControlAp<?>> items, String controlKey, OnGetControlArgs e,String entryKey) {

        for (ControlAp<?> item : items) {

            if (item instanceof EntryFieldAp) {

                EntryFieldAp entryFieldAp = (EntryFieldAp) item;
                String key = entryFieldAp.getKey();

                if (StringUtils.equals(controlKey,key)) {
                    Field<?> field = entryFieldAp.getField();
                    if (field instanceof CheckBoxField) {
                        FieldEdit fieldEdit = new FieldEdit();
                        fieldEdit.setKey(controlKey);
                        fieldEdit.setModel(this.getModel());
                        fieldEdit.setView(this.getView());

                        fieldEdit.setFieldKey(controlKey);
                        fieldEdit.setEntryKey(entryKey);


                        e.setControl(fieldEdit);

                    } else if (field instanceof TextField) {
                        TextEdit textEdit = new TextEdit();
                        textEdit.setKey(controlKey);
                        textEdit.setModel(this.getModel());
                        textEdit.setView(this.getView());

                        textEdit.setFieldKey(controlKey);
                        textEdit.setEntryKey(entryKey);


                        e.setControl(textEdit);

                    } else if (field instanceof BasedataField) {
                        BasedataEdit bsEdit = new BasedataEdit();
                        bsEdit.setKey(controlKey);

                        bsEdit.setModel(this.getModel());
                        bsEdit.setView(this.getView());

                        bsEdit.setFieldKey(controlKey);
                        bsEdit.setEntryKey(entryKey);

                        e.setControl(bsEdit);
                    }
                }

            } else if (item instanceof EntryFieldGroupAp) {

                EntryFieldGroupAp entryFieldGroupAp = (EntryFieldGroupAp) item;
                List<ControlAp<?>> entryFieldGroupApItems = entryFieldGroupAp.getItems();

                setEntryApplyControls(entryFieldGroupApItems,controlKey,e,entryKey);

            }

        }

    }

    //注册动态属性
    private void registerDynamicProps(MainEntityType newMainType) {

        // Runs inside getEntityType, so both grids' properties exist before the form binds data.
        for (String entryKey : EntryArrays) {
            registerEntryEntityApplyDynamicProps(newMainType, entryKey);
        }

    }

    /**
     * Rebuilds the same layout that renderEntryEntityCol sent to the client and adds one property
     * per field. Fields nested in groups are handled only one level deep.
     */
    private void registerEntryEntityApplyDynamicProps(MainEntityType newMainType, String entryKey) {


        //分录的控件集合
        List<ControlAp<?>> entryApItems = getEntryApItems(entryKey);

        EntryTemplateConfig entityEntryTemplateConfig = getEntityEntryTemplateConfig();
        if (entityEntryTemplateConfig == null)
            return;
        // The entry type is looked up by grid key on the cloned main type, so the properties land
        // on the copy and not on the original.
        EntryType entryType = (EntryType)newMainType.getAllEntities().get(entryKey);
        entryType.createPropIndexs();

        for (ControlAp<?> controlAp : entryApItems) {

            if (controlAp instanceof EntryFieldAp) {
                EntryFieldAp entryFieldAp = (EntryFieldAp) controlAp;

                registerEntryFieldAp(entryType, entryFieldAp, entityEntryTemplateConfig.getEntryColumns());

            } else if (controlAp instanceof EntryFieldGroupAp) {

                EntryFieldGroupAp entryFieldGroupAp = (EntryFieldGroupAp) controlAp;

                List<ControlAp<?>> items = entryFieldGroupAp.getItems();
                for (ControlAp<?> item : items) {

                    if (item instanceof EntryFieldAp) {
                        EntryFieldAp entryFieldAp = (EntryFieldAp) item;
                        registerEntryFieldAp(entryType, entryFieldAp, entityEntryTemplateConfig.getEntryColumns());

                    }

                }

            }

        }

    }

    /**
     * Adds the property matching the field's kind. A base-data field also gets its reference-id
     * LongProp, so its .id value can be read and written.
     */
    private void registerEntryFieldAp(EntryType entryType, EntryFieldAp entryFieldAp, List<BaseColumn> columns) {
        Field<?> field = entryFieldAp.getField();


        if (field instanceof TextField) {

            TextProp dynamicTextProp = (TextProp)CustomControlHelper.createDynamicFieldProp(entryFieldAp.getKey(), entryFieldAp.getName().toString(), FieldTypeEnum.TextField);
            entryType.addProperty(dynamicTextProp);

        }else if (field instanceof CheckBoxField){


            BooleanProp dynamicBooleanProp = (BooleanProp)CustomControlHelper.createDynamicFieldProp(entryFieldAp.getKey(), entryFieldAp.getName().toString(), FieldTypeEnum.Boolean);
            entryType.addProperty(dynamicBooleanProp);

        }else if (field instanceof BasedataField){

            // Matches by substring: the first template column whose key is contained in the field
            // key wins. For example, sel_acct matches column acct, so its base entity type comes
            // from that column. A base-data field with no match gets no property.
            Optional<BaseColumn> dimColumn = columns.stream().filter(s -> (field.getKey().contains(s.getKey()))).findFirst();

            if (dimColumn.isPresent()) {

                BaseColumn baseColumn = dimColumn.get();
                BasedataProp basedataProp = CustomControlHelper.createDynamicBaseDataProp(field.getKey(), baseColumn.getBaseEntityId());

                entryType.addProperty(basedataProp);
                entryType.addProperty((LongProp) basedataProp.getRefIdProp());



            }

        }


    }

    /**
     * Returns the items of a freshly built layout for the grid. It is empty when there is no
     * template config.
     */
    private List<ControlAp<?>> getEntryApItems(String entryKey) {
        EntryTemplateConfig entityEntryTemplateConfig = getEntityEntryTemplateConfig();
        if (entityEntryTemplateConfig == null)
            return new ArrayList<>(16);

        //申请单维度初始化配置
        ApplyTemplateDataInitCfgEntity applyTemplateDataInitCfgEntity = getApplyTemplateDataInitCfgEntity();

        //表模板维度配置信息中维度类型列
        List<BaseColumn> dimBaseColumns = getConfigColumns(entityEntryTemplateConfig, applyTemplateDataInitCfgEntity);

        EntryAp entryAp = createEntryAp(dimBaseColumns,entryKey);

        return entryAp.getItems();

    }


    /**
     * Runs while metadata loads. It parses the template config, fetches the data-init config by
     * template id and stores it as JSON for later readers, then emits both grids' columns.
     */
    private void renderEntryEntityCol(LoadCustomControlMetasArgs e) {

        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

        String paramStr = (String) formShowParameter.getCustomParam("entityEntryTemplateConfig");
        if (paramStr == null)
            return;

        // 在这里获取原来的数据 JSON 数据，然后进行处理, 转化处理为结构化数据
        EntryTemplateConfig entityEntryTemplateConfig = SerializationUtils.fromJsonString(paramStr, EntryTemplateConfig.class);
        if (entityEntryTemplateConfig == null)
            return;

        ApplyTemplateDataInitCfgEntity applyTemplateDataInitCfgEntity = ApplyTemplateDimCfgService.getInstance().getApplyTemplateDataInitCfgEntity(entityEntryTemplateConfig.getTemplateID());

        // A missing data-init config, or one with no column keys or no dimension ids, stops the
        // form from opening.
        if (applyTemplateDataInitCfgEntity == null || applyTemplateDataInitCfgEntity.getColumnKeys().isEmpty() || applyTemplateDataInitCfgEntity.getDimIds().isEmpty()) {

            //请先配置模板数据初始化。
            throw new KDBizException(ResManager.loadKDString("请先配置模板数据初始化。", "BgApplyBillDataInitListPlugin_2", "epm-eb-formplugin", new Object[0]));
        }

        formShowParameter.setCustomParam(Cache_DataInitCfgEntity, SerializationUtils.toJsonString(applyTemplateDataInitCfgEntity));


        //申请单配置列
        List<BaseColumn> dimBaseColumns = getConfigColumns(entityEntryTemplateConfig, applyTemplateDataInitCfgEntity);


        for (String entryKey : EntryArrays) {
            EntryAp entryAp = createEntryAp(dimBaseColumns,entryKey);
            setEntryApProperties(e, entryAp,entryKey);
        }

    }

    @NotNull
    private List<BaseColumn> getConfigColumns(EntryTemplateConfig entityEntryTemplateConfig, ApplyTemplateDataInitCfgEntity applyTemplateDataInitCfgEntity) {
        // Keeps the template's row-dimension columns whose dimension id is in the data-init
        // config, in template order. Every caller uses this one list, so the grid columns,
        // properties, listeners and returned maps stay aligned.
        List<BaseColumn> dimBaseColumns = new ArrayList<>(16);

        for (BaseColumn entryColumn : entityEntryTemplateConfig.getEntryColumns()) {

            if (entryColumn instanceof RowDimensionColumn) {

                RowDimensionColumn dimensionColumn = (RowDimensionColumn) entryColumn;
                if (applyTemplateDataInitCfgEntity.getDimIds().contains(dimensionColumn.getDimensionId())) {
                    dimBaseColumns.add(entryColumn);
                }
            }
        }
        return dimBaseColumns;
    }

    private void setEntryApProperties(LoadCustomControlMetasArgs e, EntryAp entryAp,String entryKey) {
        // Hands the client one metadata item per grid: its id and the columns rendered from the
        // dynamic layout.
        Map<String, Object> mapEntry = new HashMap(16);

        mapEntry.put("id", entryKey);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * Builds the layout for one grid from the configured columns, with a sequence column and
     * paging at 100 rows per page.
     */
    private EntryAp createEntryAp(List<BaseColumn> columns,String entrykey) {

        List<ControlAp<?>> entryFieldAps = buildEntryFields(columns,entrykey);

        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entrykey);
        entryAp.setOrderAndFilter(0);
        entryAp.setShowSeq(true);
        entryAp.setSplitPage(true);
        //设置每页显示条目数,可选设置
        entryAp.setPageRow(100);

        entryAp.getItems().addAll(entryFieldAps);
        return entryAp;

    }

    private EntryAp getEntryAp(String entryKey) {

        EntryTemplateConfig entityEntryTemplateConfig = getEntityEntryTemplateConfig();
        if (entityEntryTemplateConfig == null)
            return null;

        //申请单维度初始化配置
        ApplyTemplateDataInitCfgEntity applyTemplateDataInitCfgEntity = getApplyTemplateDataInitCfgEntity();

        //表模板维度配置信息中维度类型列
        List<BaseColumn> dimBaseColumns = getConfigColumns(entityEntryTemplateConfig, applyTemplateDataInitCfgEntity);

        EntryAp entryAp = createEntryAp(dimBaseColumns,entryKey);

        return entryAp;
    }

    /**
     * Every column becomes a base-data field of the column's base entity. Fields for the sel_ grid
     * take the sel_ prefix, and those for the left grid keep the bare key.
     */
    private List<ControlAp<?>> buildEntryFields(List<BaseColumn> columns,String entrykey) {
        List<ControlAp<?>> entryFieldAps = new ArrayList<>(16);

        String prefxx = "";
        if (entrykey.equals(SEL_ENTRYENTITY)) {
            prefxx = prefx;
        }


        for (BaseColumn column : columns) {

            String key = column.getKey();
            key = prefxx + key;


            EntryFieldAp entryFieldAp = CustomControlHelper.createEntryFieldAp(key, column.getTitle(), FieldTypeEnum.BaseDataField);
            BasedataField baseDataField = (BasedataField) entryFieldAp.getField();

            baseDataField.setBaseEntityId(column.getBaseEntityId());

            entryFieldAps.add(entryFieldAp);

        }

        return entryFieldAps;

    }

    //设置分录焦点设置选中行
    private void setEntryEntityFocusRow(int row) {

        // A negative index means no row, so nothing is focused.
        if (row < 0) return;
        EntryGrid entryentity = (EntryGrid) getControl(ENTRYENTITY);

        entryentity.getEntryState().setFocusRow(row);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Listeners are attached to the left grid's dynamic base-data edits, so F7 filtering
        // applies there.
        this.addBaseDataListener();

        //移入
        Button addsel =(Button) getControl(BTN_ADDSEL);
        addsel.addClickListener(this);

        //移出
        Button removesel =(Button) getControl(BTN_REMOVESEL);
        removesel.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // Dispatches the two move buttons by key; other clicks only reach the base handler.
        if (StringUtils.equals(key,BTN_ADDSEL)) {

            //移入
            addSelect();

        }else if (StringUtils.equals(key,BTN_REMOVESEL)){

            //移出
            removeSelect();

        }

    }

    /**
     * Moves the checked sel_ rows back to the end of the left grid, copying each dimension's
     * member id from sel_key to key, and then deletes the source rows.
     */
    private void removeSelect() {


        EntryGrid entryGrid = (EntryGrid) getControl(SEL_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();

        if (selectRows == null || selectRows.length == 0) {
            //请先勾选要移除的数据。
            throw new KDBizException(ResManager.loadKDString("请先勾选要移除的数据。", "BgApplyBillDataInitListPlugin_3", "epm-eb-formplugin", new Object[0]));
        }

        DynamicObjectCollection entrys = (DynamicObjectCollection) getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        DynamicObjectCollection selentrys = (DynamicObjectCollection) getModel().getDataEntity(true).getDynamicObjectCollection(SEL_ENTRYENTITY);

        // New rows are appended after the existing ones. If the left grid has 3 rows and 2 are
        // moved, they land at indexes 3 and 4.
        int i = entrys.size();


        getModel().batchCreateNewEntryRow(ENTRYENTITY, selectRows.length);

        List<String> dimKeys = getDimKeys();

        for (int selectRow : selectRows) {

            DynamicObject dynamicObject = selentrys.get(selectRow);
            for (String dimKey : dimKeys) {

                getModel().setValue(dimKey,dynamicObject.getLong(prefx + dimKey + ".id"),i);

            }

            i++;

        }

        // Deletion comes after the copy, because deleting first would shift the indexes held in
        // selectRows.
        getModel().deleteEntryRows(SEL_ENTRYENTITY,selectRows);




    }

    /**
     * Moves the checked left rows to the end of the sel_ grid, but only after every one of them
     * has a member in every configured dimension.
     */
    private void addSelect() {


        EntryGrid entryGrid = (EntryGrid) getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();

        if (selectRows == null || selectRows.length == 0) {
            //请先勾选要添加的数据。
            throw new KDBizException(ResManager.loadKDString("请先勾选要添加的数据。", "BgApplyBillDataInitListPlugin_4", "epm-eb-formplugin", new Object[0]));
        }

        DynamicObjectCollection entrys = (DynamicObjectCollection) getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        DynamicObjectCollection selentrys = (DynamicObjectCollection) getModel().getDataEntity(true).getDynamicObjectCollection(SEL_ENTRYENTITY);

        int i = selentrys.size();


        List<String> dimKeys = getDimKeys();


        //校验维度成员为空的行
        Set<String> validateEmptyindexs = new HashSet<>(16);
        // Collects 1-based row numbers with any empty dimension. For example, checked rows 0 and 2
        // with a blank cell in row 2 report 3. The numbers come from a HashSet, so their order in
        // the message is not fixed.
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entrys.get(selectRow);
            for (String dimKey : dimKeys) {
                Long sid = dynamicObject.getLong(dimKey + ".id");
                if(sid== null || sid == 0L) {
                    validateEmptyindexs.add(String.valueOf(selectRow+1));
                    break;
                }
            }
        }
        if(validateEmptyindexs.size()>0) {
            //第%1行，维度成员不能为空。
            throw new KDBizException(ResManager.loadResFormat("第%1行，维度成员不能为空。", "BgApplyBillDataInitListPlugin_6", "epm-eb-formplugin",  new Object[]{String.join(",",validateEmptyindexs)}));
        }

        // Rows are created only after validation passes, so a rejected move leaves both grids
        // unchanged.
        getModel().batchCreateNewEntryRow(SEL_ENTRYENTITY, selectRows.length);

        for (int selectRow : selectRows) {


            DynamicObject dynamicObject = entrys.get(selectRow);
            for (String dimKey : dimKeys) {

                getModel().setValue(prefx + dimKey,dynamicObject.getLong(dimKey + ".id"),i);

            }

            i++;

        }

        // As in removeSelect, the source rows are deleted after copying so the indexes stay valid
        // during the copy.
        getModel().deleteEntryRows(ENTRYENTITY,selectRows);




    }

    /**
     * Registers this plugin as the F7 listener on each configured row-dimension edit found by its
     * bare key. Edits that cannot be found are skipped.
     */
    private void addBaseDataListener() {
        // 动态创建的字段过滤需自定义实现BeforeF7SelectListener接口
        // 需要在控件获取后注册监听
        EntryTemplateConfig entityEntryTemplateConfig = this.getEntityEntryTemplateConfig();
        if (entityEntryTemplateConfig == null)
            return;

        //申请单维度初始化配置
        ApplyTemplateDataInitCfgEntity applyTemplateDataInitCfgEntity = getApplyTemplateDataInitCfgEntity();

        //表模板维度配置信息中维度类型列
        List<BaseColumn> dimBaseColumns = getConfigColumns(entityEntryTemplateConfig, applyTemplateDataInitCfgEntity);

        for (BaseColumn dimBaseColumn : dimBaseColumns) {
            if (dimBaseColumn.getType() == ColumnEnum.RowDimension) {

                BasedataEdit basedataEdit = (BasedataEdit) getControl(dimBaseColumn.getKey());
                if (basedataEdit != null){
                    basedataEdit.addBeforeF7SelectListener(this);
                }

            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();

        // Confirms the selection: it needs at least one sel_ row, builds one map of dimension
        // number to member number per row, returns the list as JSON to the parent and closes.
        if (StringUtils.equals(opKey,"btn_ok")) {

            DynamicObjectCollection selentrys = (DynamicObjectCollection) getModel().getDataEntity(true)
                    .getDynamicObjectCollection(SEL_ENTRYENTITY);

            if (selentrys.size() == 0) {
                //请添加要初始化的行。
                throw new KDBizException(ResManager.loadKDString("请添加要初始化的行。", "BgApplyBillDataInitListPlugin_5", "epm-eb-formplugin", new Object[0]));
            }

            EntryTemplateConfig entityEntryTemplateConfig = getEntityEntryTemplateConfig();

            List<BaseColumn> dimBaseColumns = new ArrayList<>(16);
            if (null!=entityEntryTemplateConfig){

                //申请单维度初始化配置
                ApplyTemplateDataInitCfgEntity applyTemplateDataInitCfgEntity = getApplyTemplateDataInitCfgEntity();

                //表模板维度配置信息中维度类型列
                dimBaseColumns  = getConfigColumns(entityEntryTemplateConfig, applyTemplateDataInitCfgEntity);

            }



            // Maps each configured column key to its dimension number. Without a template config
            // this map stays empty, and every returned row map is then empty too.
            Map<String,String> columnKeyMapDimnumber = new HashMap<>(16);

            for (BaseColumn dimBaseColumn : dimBaseColumns) {

                if (dimBaseColumn.getType() == ColumnEnum.RowDimension) {

                    RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) dimBaseColumn;

                    columnKeyMapDimnumber.put(dimBaseColumn.getKey() ,rowDimensionColumn.getDimNumber());

                }

            }

            List<Map<String,String>> values = new ArrayList<>(16);

            for (DynamicObject row : selentrys) {

                Map<String,String> value = new HashMap<>(16);

                for (Map.Entry<String, String> map : columnKeyMapDimnumber.entrySet()) {

                    String key = map.getKey();
                    String dimNumber = map.getValue();

                    // Reads the member number through the base-data reference of the sel_ field;
                    // an empty cell gives a null value for that dimension.
                    String memberNumber = row.getString(prefx + key + ".number");

                    value.put(dimNumber,memberNumber);

                }
                values.add(value);
            }

            // For example, two selected rows over dimensions D1 and D2 return
            // [{"D1":"M1","D2":"M2"},{"D1":"M3","D2":"M4"}].
            getView().returnDataToParent(SerializationUtils.toJsonString(values));
            getView().close();



        }else if (StringUtils.equals(opKey,"btn_addrow")) {

            // Appends an empty row to the left grid; its cells must be filled before addSelect
            // accepts it.
            getModel().createNewEntryRow(ENTRYENTITY);
        }else if (StringUtils.equals(opKey,"btn_delrow")) {

            EntryGrid entrygrid = (EntryGrid) getView().getControl(ENTRYENTITY);
            int[] selectRows = entrygrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                //请选择要删除的行。
                throw new KDBizException(ResManager.loadKDString("请选择要删除的行。", "BgApplyBillDataInitListPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
            getModel().deleteEntryRows(ENTRYENTITY, selectRows);

        }

    }



    /**
     * Finds the template row-dimension column whose key equals the F7 property name and opens the
     * filtered picker for its dimension. Only bare left-grid keys can match, because sel_ keys
     * carry the prefix.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        EntryTemplateConfig entityEntryTemplateConfig = getEntityEntryTemplateConfig();
        log.info("BgApplyBillDataInitListPlugin.ApplyDataInitF7:map.get(name):"+SerializationUtils.toJsonString(entityEntryTemplateConfig));

        if(entityEntryTemplateConfig != null){
            for (BaseColumn column : entityEntryTemplateConfig.getEntryColumns()) {

                if (column.getType() == ColumnEnum.RowDimension) {

                    RowDimensionColumn dimensionColumn = (RowDimensionColumn) column;

                    String dimNumber = dimensionColumn.getDimNumber();
                    String name = beforeF7SelectEvent.getProperty().getName();
                    log.info("BgApplyBillDataInitListPlugin.ApplyDataInitF7:name:"+name);
                    log.info("BgApplyBillDataInitListPlugin.ApplyDataInitF7:dimNumber:"+dimNumber);
                    if (StringUtils.equals(name, column.getKey())) {
                        beforeFilterDimensionF7(dimNumber,dimensionColumn.getBussinessModelId(),dimensionColumn.getDimensionMemberRanges(), beforeF7SelectEvent);
                    }

                }

            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {




    }

    /**
     * f7过滤起效
     * @param dimensionNumber
     * @param dimensionMemberRanges
     * @param arg
     */
    private void beforeFilterDimensionF7(String dimensionNumber,Long busModelId,List<DimensionMemberRange> dimensionMemberRanges, BeforeF7SelectEvent arg) {
        // Limits the picker to the leaf members inside the column's ranges, and passes the
        // business model, the view and the combination-permission map.
        Set<String> allMemberNumbers = new HashSet<>(16);

        Long bussModelId = 0L;
        if (dimensionNumber == null) {
            return;
        }

        Long viewId = null;

        //获取缓存对象
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(busModelId, "eb_dataset");

        // When the dataset is not found, bussModelId stays 0, viewId stays null and no range
        // members are collected.
        if (dataset != null) {
            DynamicObject bussRangeModel = dataset.getDynamicObject("businessmodel");


            bussModelId = bussRangeModel.getLong("id");

            Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bussRangeModel.getLong("id"));
            viewId = viewIds.get(dimensionNumber);

            //存在维度级别引用
            if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {
                for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {

                    String memberNumber = dimensionMemberRange.getNumber();
                    int range = Integer.parseInt(dimensionMemberRange.getScope());
                    List<Member> members = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber, range);
                    if (members != null && !members.isEmpty()) {
                        for (Member member : members) {
                            allMemberNumbers.add(member.getNumber());
                        }
                    }
                }
            }

        }


        // Range members are cut down to the leaves of the view. For example, a range yielding {P,
        // L1, L2} where P is a parent keeps {L1, L2}.
        List<String> leafMembers = modelCacheHelper.getMembers(viewId, dimensionNumber).stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toList());
        allMemberNumbers = allMemberNumbers.stream().filter(leafMembers::contains).collect(Collectors.toSet());

        //新多选f7
        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimensionNumber), ListSelectedRow.class.getName());

        f7Param.setBusModelId(bussModelId);
        //科目单独处理
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            f7Param.setDatasetId(busModelId);
        }

        if (IDUtils.isNotNull(viewId)) {
            f7Param.setViewId(viewId);
        }
        // The number filter restricts the picker to the collected leaves; without ranges the
        // filter set is empty.
        f7Param.addCustomFilter(new QFilter("number", "in", allMemberNumbers));

        //组合权限过滤
        Map<String, Set<Long>> members =
                getMembers(getEntityEntryTemplateConfig(), dimensionNumber, modelCacheHelper);
        // A combination map is set only when the focused row already holds members in related
        // permission-group dimensions.
        if (!members.isEmpty())
            f7Param.setCombPermMap(members);

        NewF7Utils.openF7(arg, f7Param);
    }

    /**
     * Resolves only the entity and account control keys to system dimension numbers; other keys
     * give null.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {

        log.info("BgApplyBillDataInitListPlugin.ApplyDataInitF7:getCurrentDimNumber:controlKey:"+controlKey);
        log.info("BgApplyBillDataInitListPlugin.ApplyDataInitF7:getCurrentDimNumber:map.get(controlKey):"+getMap().get(controlKey));

        return getMap().get(controlKey);
    }

    /**
     * 组合成员权限过滤
     *
     * @param entryTemplateConfig
     * @param dimensionNumber
     * @param modelCacheHelper
     * @return
     */
    private Map<String, Set<Long>> getMembers(EntryTemplateConfig entryTemplateConfig, String dimensionNumber, IModelCacheHelper modelCacheHelper) {

        // For the focused left-grid row, collects the member already chosen in each dimension that
        // is both in the data-init config and in the permission-group references of
        // dimensionNumber, as dimension number to a one-id set.
        Map<String, Set<Long>> combMembers = new HashMap<>(16);

        //获取当前行的列
        //组合维度权限过滤
        //获取权限组的引用维度
        Set<String> refDimGroupNums = DimMembPermHelper.getRefDimGroupNums(getModelId(), dimensionNumber);


        ApplyTemplateDataInitCfgEntity applyTemplateDataInitCfgEntity = getApplyTemplateDataInitCfgEntity();

        List<String> dimgroups = new ArrayList<>(refDimGroupNums.size());
        // A dimension qualifies only when it is in the data-init config and also referenced by the
        // permission group.
        modelCacheHelper.getDimensionList().stream().filter(s->applyTemplateDataInitCfgEntity.getDimIds().contains(s.getId())).forEach(dimension -> {
            if (refDimGroupNums.contains(dimension.getNumber())) {
                dimgroups.add(dimension.getNumber());
            }
        });

        if (dimgroups.isEmpty()) {
            return combMembers;
        }

        String entityKey = ENTRYENTITY;
        // The focused row of the left grid supplies the current choices; with no focused row there
        // is nothing to combine.
        int rowIndex = getModel().getEntryCurrentRowIndex(entityKey);

        if (rowIndex < 0)
            return combMembers;
        DynamicObject rowObj = getModel().getEntryRowEntity(entityKey, rowIndex);

        if (rowObj == null)
            return combMembers;


            if (entryTemplateConfig == null)
                return combMembers;

            List<BaseColumn> columns = entryTemplateConfig.getEntryColumns().stream().filter(s -> (s instanceof RowDimensionColumn)).collect(Collectors.toList());


            // If several columns share a dimension, the last one with a value wins. A dimension
            // whose cells are all empty keeps id 0 and is left out.
            for (String refDimGroupNum : dimgroups) {
                Set<Long> members = new HashSet<>(16);
                long id = 0L;
                for (BaseColumn baseColumn : columns) {

                    RowDimensionColumn rowColumn = (RowDimensionColumn) baseColumn;
                    if (refDimGroupNum.equals(rowColumn.getDimNumber())) {

                        // Entry rows are read by the lower-cased column key.
                        String columnKey = rowColumn.getKey().toLowerCase();


                        DynamicObject entityObj = rowObj.getDynamicObject(columnKey);
                        if (entityObj == null) {
                            continue;
                        }
                        id = entityObj.getLong("id");

                    }

                }
                if (id == 0)
                    continue;

                members.add(id);
                combMembers.put(refDimGroupNum, members);
            }


        return combMembers;
    }

    /**
     * Parses the template config from the show parameter on every call, and returns null when the
     * parameter is absent.
     */
    private EntryTemplateConfig getEntityEntryTemplateConfig() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        String paramStr = (String) formShowParameter.getCustomParam("entityEntryTemplateConfig");
        if (paramStr != null) {
            return SerializationUtils.fromJsonString(paramStr, EntryTemplateConfig.class);
        }

        return null;
    }


    @Override
    public Long getModelId() {

        // A missing or zero model id stops the operation with a business error instead of
        // returning.
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));

        if (modelId ==null || modelId == 0) {

            throw new KDBizException(ResManager.loadKDString("获取体系信息失败。", "BgApplyBillPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        return modelId;
    }

    // Form中查找控件(递归)
    private Control findControl(String key) {

        // Depth-first search from the form root. It returns the first control whose key matches,
        // checking a container before its children.
        FormRoot root = (FormRoot) getView().getRootControl();
        return findControl(key, root.getItems());
    }

    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }

            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    /**
     * 组合成员权限过滤
     *
     * @param entryTemplateConfig
     * @param dimensionNumber
     * @param modelCacheHelper
     * @param column
     * @return
     */
    private Map<String, Set<Long>> getMembers(EntryTemplateConfig entryTemplateConfig, String dimensionNumber, IModelCacheHelper modelCacheHelper, RowDimensionColumn column) {

        Map<String, Set<Long>> combMembers = new HashMap<>(16);

        return combMembers;
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);


    }

    /**
     * Org id passed by the caller. It is null when the parameter is absent.
     */
    private Long getOrg(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long org = (Long) formShowParameter.getCustomParam("org");
        return org;
    }

    //过滤成员结果
    private Set<String> getGroupPermMember(EntryTemplateConfig entryConfig, IModelCacheHelper modelCacheHelper, Map<String, Map<String, Object>> datamap, Map<String, Long> viewIds) {

        // Keeps the initial-data row keys for which at least one cell passes the read check. Each
        // cell's combination merges the row members, the cell's column members and the hidden
        // dimension members.
        Set<String> results = new HashSet<>(16);

        List<BaseColumn> measureCols = new ArrayList<>(16);

        List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
        // Text companion columns, whose keys end in _text, are ignored, and only measure and
        // dimension-data columns can carry a cell's members.
        List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());

        for (BaseColumn column : columns) {
            if (column.getType() != ColumnEnum.Measure && column.getType() != ColumnEnum.DimensionData) {
                continue;
            }
            measureCols.add(column);
        }

        //key为列标识，value为维度编码对应的成员id
        Map<String, Map<String, Long>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMemberIds(measureCols,modelCacheHelper);

        //隐藏维度成员
        Map<String, Long> hideDimMembers = entryConfig.getHiddenDimMemMap();



        // Each key is a row key of the form dim#member joined by "!", and its value holds the
        // cells keyed by column key.
        for (Map.Entry<String, Map<String, Object>> map : datamap.entrySet()) {


            String key = map.getKey();
            Map<String, Object> colMap = map.getValue();
            Set<String> colkeys = colMap.keySet();

            String[] dimMember = key.split("!");
            Map<String,Long> rowMemMap = new HashMap<>(16);
            for (String s : dimMember) {

                String[] split = s.split("#");
                String dimNumber = split[0];
                String memberNumber = split[1];

                Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memberNumber);
                // Members missing from the view are dropped, so their dimension takes its value
                // from the column or hidden maps if either has one.
                if (null != member) {
                    rowMemMap.put(dimNumber,member.getId());
                }

            }

            boolean exitHasPerm = false;

            for (String colkey : colkeys) {

                Map<String, Long> colDimMembers = allColDimMembers.get(colkey);
                if (colDimMembers == null) {
                    continue;
                }

                // A column value of 0 for a dimension the row already fixes is removed, so it
                // cannot overwrite the row member. This edits the shared map in allColDimMembers,
                // so the removal carries over to later rows.
                colDimMembers.entrySet().removeIf(e -> (rowMemMap.containsKey(e.getKey()) && e.getValue()== 0L));

                Map<String, Long> mergedDimMembers = new HashMap<>(rowMemMap);

                // Later puts win: hidden members override column members, which override row
                // members. For example, row {D1=5} with column {D1=7, D2=8} and hidden {D3=9}
                // gives {D1=7, D2=8, D3=9}.
                mergedDimMembers.putAll(colDimMembers);
                mergedDimMembers.putAll(hideDimMembers);

                exitHasPerm = filterPermRead(mergedDimMembers, entryConfig.getDatasetId(),modelCacheHelper);

                // One permitted cell is enough to keep the row, so the remaining cells are not
                // checked.
                if (exitHasPerm) {
                    //遍历到1个有权限的组合 直接break
                    break;
                }


            }

            if (exitHasPerm) {
                results.add(key);
            }

        }



        return results;


    }

    /**
     * Checks read permission for one full member combination on the given dataset of the cached
     * model.
     */
    private Boolean filterPermRead(Map<String, Long> dimMap, long datasetId,IModelCacheHelper modelCache) {

        Long modelId = modelCache.getModelobj().getId();

        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, datasetId);

        // A user holding all permissions passes without building the member group.
        if ( readPermChecker.hasAllPerm()) {
            return true;
        }

        Map<String, MemberItem> memberGroup = new HashMap(16);

        for (Map.Entry<String, Long> dimEntry : dimMap.entrySet()) {

            // Each dimension is checked with a MemberItem flagged true for its single member id.
            MemberItem mi = new MemberItem(true, dimEntry.getValue());
            memberGroup.put(dimEntry.getKey(), mi);

        }

        boolean check = readPermChecker.check(memberGroup);

        log.info("BgApplyBillDataInitListPlugin.filterPermRead--读权限过滤："+SerializationUtils.toJsonString(dimMap)+"----result:"+check);

        return check;

    }

}
