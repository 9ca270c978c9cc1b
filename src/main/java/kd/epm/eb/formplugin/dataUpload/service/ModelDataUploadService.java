/*
 * Copies budget data between datasets of one model, following data upload schemes. modelDataUpload
 * picks the schemes named in the request and resolves their entity pairs and periods. For each
 * account mapping entry, getSelectCommandInfo builds the source member filter, an OLAP reader
 * fetches the source cells, getMapperCells rewrites each cell's members into the target
 * dimensions, and saveToOlap writes them. Entries marked for deletion are written with null
 * values, clearing target cells, before active entries copy real values. The current scheme,
 * entity, period and mode sit in instance fields shared between calls, and each outcome is stored
 * as an upload log record.
 */
package kd.epm.eb.formplugin.dataUpload.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.dataUpload.dto.ModelDataUploadRequest;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ModelDataUploadService {

    private static Log log = LogFactory.getLog(ModelDataUploadService.class);


    /**
     * Holds the first part of the current "a,b" entity pair from the scheme's org list; it is
     * written only into log records, while the second part is what the queries use.
     */
    private String currOrgId;//实体
    /**
     * Taken from the request in the constructor and written into every log record's model field.
     */
    private Long currModelId;//模型

    /**
     * JSON array of period numbers that upload builds from the part after the comma in each
     * configured period entry; getSelectCommandInfo parses it back, and addUploadLog stores it
     * as-is.
     */
    private String currPeriod;

    /**
     * Set by upload before any mapping runs; addUploadLog reads its number and name, so logging
     * before the first upload call would dereference null.
     */
    private DynamicObject currScheme;

    //标识："delete" 为删除模式（目标数据置空），"using" 为启用模式（正常上传数据）
    private String handleFlag;

    /**
     * Supplies the model id, scheme numbers, optional per-scheme org and period maps, and the
     * login IP used when saving.
     */
    private ModelDataUploadRequest modelDataUploadRequest;


    /**
     * Only stores the request and caches its model id; all scheme loading happens in
     * modelDataUpload.
     */
    public ModelDataUploadService(ModelDataUploadRequest modelDataUploadRequest) {
        this.modelDataUploadRequest = modelDataUploadRequest;
        this.currModelId = modelDataUploadRequest.getModelId();
    }


    /**
     * 按请求中的模型和方案编码执行数据上传。
     */
    public boolean modelDataUpload() {
        // The starting value is not what the mapping sees, because upload resets handleFlag before
        // each handleAccountMapData call.
        handleFlag = "delete";

        //以模型为单位，传进来的一定都是具体上传方案
        QFilter qFilter = new QFilter("model", "=", modelDataUploadRequest.getModelId())
                .and("number", "in", modelDataUploadRequest.getSchemeNumbers());
        // Only the ids are queried here; the full scheme documents, with their entry collections,
        // are loaded below.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_datauploadscheme", "id", qFilter.toArray());
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            // With no matching schemes there is nothing to do, and this still reports success; the
            // method returns true whenever it finishes, since per-account problems are recorded as
            // log records instead.
            return true;
        }
        List<Long> schemeIds = dynamicObjects.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        // Loads complete scheme objects so that the account entries ("accountentryentity") and
        // dimension entries ("entryentity") are available to upload.
        DynamicObject[] schemeArry =
                (DynamicObject[]) BusinessDataServiceHelper.load(schemeIds.toArray(new Long[schemeIds.size()]), BusinessDataServiceHelper.newDynamicObject("eb_datauploadscheme").getDataEntityType());
        Map<Long, DynamicObject> schemeMap = Arrays.stream(schemeArry).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        for (DynamicObject schemeDoc : schemeArry) {
            // Each scheme resolves its cache by its own model id, which is then used to check the
            // entity member.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(
                    schemeDoc.getLong("model.id"));

            String orgId;
            long id = schemeDoc.getLong("id");
            boolean taskstatus = schemeDoc.getBoolean("taskstatus");
            // Scheduled schemes (taskstatus true) take their org list from the request's orgMap
            // when one is given, otherwise from the scheme's own org field; other schemes run only
            // when the request supplies an orgMap.
            if (taskstatus) {
                Map<String, String> orgMap = modelDataUploadRequest.getOrgMap();
                if (orgMap == null) {
                    orgId = schemeDoc.getString("org");
                } else {
                    orgId = orgMap.get(schemeDoc.getString("number"));
                }
            } else {
                Map<String, String> orgMap = modelDataUploadRequest.getOrgMap();
                if (orgMap == null) {
                    log.info("org is null :" + schemeDoc.getString("number"));
                    continue;
                }
                orgId = orgMap.get(schemeDoc.getString("number"));
            }

            // Also covers an orgMap that has no key for this scheme number, in which case get
            // returns null and the scheme is skipped.
            if (StringUtils.isEmpty(orgId)) {
                log.info("org is null :" + schemeDoc.getString("number"));
                continue;
            }
            // The org value is a JSON array of strings, each expected to hold two parts separated
            // by a comma; index 1 is read below, so every entry needs a comma.
            List<String> orgList =
                    (List<String>) SerializationUtils.fromJsonString(orgId, List.class);

            for (String entity : orgList) {
                String[] orgStr = entity.split(",");
                this.currOrgId = orgStr[0];
                String tarOrg = orgStr[1];
                //检查目标实体在源业务模型下是否存在
                Member srcOrgMember = modelCache.getMemberByAnyView(schemeDoc.getLong("srcbusinessmodel.id"), SysDimensionEnum.Entity.getNumber(), tarOrg);
                if (srcOrgMember == null) {
                    continue;
                }
                // The same scheme is uploaded once per qualifying entity pair, with currOrgId
                // already set for the logs.
                this.upload(schemeMap.get(id), tarOrg);
            }
        }
        log.info("execute finish!");
        return true;
    }


    /**
     * Resolves the period list for the scheme, then runs the delete-mode account entries before
     * the active ones, so a pair mapped both ways is first cleared and then rewritten.
     */
    private void upload(DynamicObject dym, String orgNumber) {
        this.currScheme = dym;

        boolean taskstatus = dym.getBoolean("taskstatus");
        // Mirrors the org rule: scheduled schemes fall back to the scheme's own period when the
        // request has no periodMap, while others need an entry in periodMap or are skipped without
        // a log record.
        if (taskstatus) {
            Map<String, String> periodMap = modelDataUploadRequest.getPeriodMap();

            String period;
            if (periodMap == null) {
                period = dym.getString("period");
            } else {
                period = periodMap.get(dym.getString("number"));
                if (StringUtils.isEmpty(period)) {
                    return;
                }
            }
            List<String> budgetperiod =
                    (List<String>) SerializationUtils.fromJsonString(period, List.class);

            // Keeps the text after the first comma of each entry, so an entry "x,p1" contributes
            // "p1"; an entry without a comma would throw here.
            budgetperiod = budgetperiod.stream().map(x -> x.split(",")[1]).collect(Collectors.toList());
            this.currPeriod = SerializationUtils.toJsonString(budgetperiod);
        } else {

            Map<String, String> periodMap = modelDataUploadRequest.getPeriodMap();
            if (periodMap == null) {
                return;
            }
            String period = periodMap.get(dym.getString("number"));
            if (StringUtils.isEmpty(period)) {
                return;
            }
            List<String> budgetperiod =
                    (List<String>) SerializationUtils.fromJsonString(period, List.class);
            budgetperiod = budgetperiod.stream().map(x -> x.split(",")[1]).collect(Collectors.toList());
            this.currPeriod = SerializationUtils.toJsonString(budgetperiod);
        }

        DynamicObjectCollection accountCol = dym.getDynamicObjectCollection("accountentryentity");
        // entrystatus "1" marks entries that clear the target, "0" marks entries that copy values;
        // entries with any other status are not processed at all.
        Set<DynamicObject> accoutMapOfDelete = accountCol.stream().filter(e -> "1".equals(e.getString("entrystatus"))).collect(Collectors.toSet()); //删除模式
        Set<DynamicObject> accoutMapOfUsing = accountCol.stream().filter(e -> "0".equals(e.getString("entrystatus"))).collect(Collectors.toSet()); //启用模式

        //删除模式的科目映射：目标数据以空值写入
        if (accoutMapOfDelete != null && accoutMapOfDelete.size() > 0) {
            // getMapperCells reads this flag to decide whether mapped values are replaced by null,
            // so it must be set before each pass.
            this.handleFlag = "delete";
            this.handleAccountMapData(dym, accoutMapOfDelete, accountCol, orgNumber);
        }
        if (accoutMapOfUsing != null && accoutMapOfUsing.size() > 0) {
            this.handleFlag = "using";
            this.handleAccountMapData(dym, accoutMapOfUsing, accountCol, orgNumber);
        }
    }


    /**
     * 按科目映射执行上传并记录日志详情信息
     */

    private void handleAccountMapData(DynamicObject dym, Set<DynamicObject> accountMap, DynamicObjectCollection accountCol, String org) {
        // 维度映射关系
        DynamicObjectCollection dimCol = dym.getDynamicObjectCollection("entryentity");
        // Account members are loaded for every entry of the scheme, not just this pass's subset,
        // so both lookups below find any entry's account by id.
        Set<Long> srcAccIds = accountCol.stream().map(e -> e.getLong("srcaccount.id")).collect(Collectors.toSet());
        DynamicObject[] srcAccCol =
                (DynamicObject[]) BusinessDataServiceHelper.load(srcAccIds.toArray(new Long[srcAccIds.size()]), BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree").getDataEntityType());
        Map<Long, DynamicObject> srcAccMap = Stream.of(srcAccCol).collect(Collectors.toMap(e->e.getLong("id"),e->e));
        Set<Long> tarAccIds = accountCol.stream().map(e -> e.getLong("trgaccount.id")).collect(Collectors.toSet());
        DynamicObject[] tarAccCol =
                (DynamicObject[]) BusinessDataServiceHelper.load(tarAccIds.toArray(new Long[tarAccIds.size()]), BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree").getDataEntityType());
        Map<Long, DynamicObject> tarAccMap = Stream.of(tarAccCol).collect(Collectors.toMap(e->e.getLong("id"),e->e));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dym.getLong("model.id"));
        for (DynamicObject dymAccount : accountMap) {
            StringBuilder msg = new StringBuilder();
            long srcAccountId = dymAccount.getLong("srcaccount.id");
            DynamicObject srcAccountDym = srcAccMap.get(srcAccountId);
            // The source account's dataset decides which dimensions are queried; the target
            // account's dataset, read below, decides which dimensions the mapped cells carry.
            long srcDatasetId = srcAccountDym.getLong("dataset.id");
            List<Dimension> srcDimensionList = modelCache.getDimensionList(srcDatasetId);

            long tarAccountId = dymAccount.getLong("trgaccount.id");
            DynamicObject tarAccountDym = tarAccMap.get(tarAccountId);
            long tarDatasetId = tarAccountDym.getLong("dataset.id");

            //构建查询参数
            Map<String, List<String>> srcInfoMap = this.getSelectCommandInfo(org, dimCol, modelCache,
                    srcAccountDym, srcDimensionList, dymAccount, dym);
            // null means some configured dimension had no member holding data, and
            // getSelectCommandInfo has already written the log record.
            if (srcInfoMap == null) {
                continue;
            }

            List<String> bgMembers = srcInfoMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            // An empty list means every scheme period fell outside this entry's start and end
            // period, so there is nothing to query.
            if (bgMembers.size() < 1) {
                msg.append(ResManager.loadResFormat("预算期间不在有效时间范围内:%1%2%3%4", "EbDataUploadRecordPlugin_4", "epm-eb-formplugin",
                        this.getSrcAccount(), dymAccount.getString("srcaccount.name"), this.getTrgAccount(), dymAccount.getString("trgaccount.name")));
                log.info(msg.toString());
                this.addUploadLog(msg.toString(), "", "");
                continue;
            }

            List<Dimension> srcDimensions = modelCache.getDimensionList(srcDatasetId);
            Map<String, Set<String>> queryMemberMap = Maps.newHashMapWithExpectedSize(srcDimensions.size());
            for (Dimension dimension : srcDimensions) {
                // Dimensions with no filter in srcInfoMap are left out of the query map rather
                // than sent with an empty member set.
                if (srcInfoMap.get(dimension.getNumber()) == null) {
                    continue;
                }
                queryMemberMap.put(dimension.getNumber(), new HashSet<>(srcInfoMap.get(dimension.getNumber())));
            }
            String[] dimensionNums = modelCache.getDimensionNums(srcDatasetId);
            List<BGCell> cells = new ArrayList<>(10);



            try(BgmdOlapReader reader = OlapManager.getInstance().queryReader(new QueryRequest(modelCache.getModelobj().getId(), srcDatasetId, queryMemberMap))){
                while(reader.hasNext()){
                    Object[] row = reader.next();
                    // Rows whose first column is null are dropped and never become cells, so they
                    // do not count toward the source total in the log.
                    if(row[0]==null){
                        continue;
                    }
                    // BGCells.of pairs the row values with the dataset's dimension numbers in
                    // order, so the reader's column order must match getDimensionNums.
                    BGCell cell = BGCells.of(row,Arrays.asList(dimensionNums));
                    cells.add(cell);
                }
            }


            if (cells.isEmpty()) {
                String loadMsg = ResManager.loadResFormat("当前科目映射下未找到源数据,%1%2%3%4", "EbDataUploadRecordPlugin_5", "epm-eb-formplugin", this.getSrcAccount(), dymAccount.getString("srcaccount.name"), this.getTrgAccount(), dymAccount.getString("trgaccount.name"));
                log.info(loadMsg);
                msg.append(loadMsg);
                this.addUploadLog(msg.toString(), "", "");
                continue;
            }

            //维度映射匹配，拿源的科目+金额+维度成员  去 目标模型中的科目+维度成员组合
            List<Dimension> tarDimensionList = modelCache.getDimensionList(tarDatasetId);
            List<BGCell> newCells;
            try {
                newCells = this.getMapperCells(modelCache, dimCol, dymAccount, cells,
                        tarDimensionList, dym);
            } catch (Exception mapEx) {
                String s = ResManager.loadKDString("维度映射匹配报错:", "EbDataUploadRecordPlugin_6", "epm-eb-formplugin");
                log.error(s, mapEx);
                this.addUploadLog(s + mapEx.getMessage(), "", "");
                // After logging the failure, the exception is rethrown, which abandons the
                // remaining entries and schemes.
                throw mapEx;
            }

            // Every source cell was rejected because one of its members was not a leaf of the
            // allowed target members; the source count is logged with an empty mapped count.
            if (newCells.size() < 1) {
                log.info("维度映射匹配失败，保存数为0");
                msg.append(ResManager.loadResFormat("维度映射匹配失败，保存数为0:%1%2%3%4", "EbDataUploadRecordPlugin_7", "epm-eb-formplugin",
                        this.getSrcAccount(), dymAccount.getString("srcaccount.name"), this.getTrgAccount(), dymAccount.getString("trgaccount.name")));
                this.addUploadLog(msg.toString(), String.valueOf(cells.size()), "");
                continue;
            }
            // On failure saveToOlap has already logged the error, so only success writes a record
            // here, with an empty message, which addUploadLog turns into status "1".
            boolean isSuccess = this.saveToOlap(tarDatasetId, newCells, modelCache, dym.getString("number"));
            if (isSuccess) {
                // 保存映射之后的数据时的应保存数
                this.addUploadLog(msg.toString(), String.valueOf(cells.size()),
                        String.valueOf(newCells.size()));
            }

            //清空最大数据量块数据
            newCells.clear();
        }
    }

    /**
     * Builds one target cell per source cell by choosing, for each target dimension, a member from
     * fixed rules or from the dimension mapping; a cell is dropped entirely when a mapped
     * dimension's member is not a leaf among the allowed target members.
     */
    private List<BGCell> getMapperCells(IModelCacheHelper modelCache, DynamicObjectCollection dimCol,
                                        DynamicObject dymAccount, List<BGCell> cells,
                                        List<Dimension> tarDimensionList, DynamicObject scheme) {
        // 维度映射表
        Map<String, DynamicObject> srcDimNumberMap = dimCol.stream().collect(Collectors.toMap(e -> e.getString("srcdimnumber"), e -> e, (v1, v2) -> v1));
        // 维度之间只映射维度，维度成员空映射就默认找相同的

        // 维度成员空映射的配置
        Set<DynamicObject> emptyCfgList = dimCol.stream().filter(e -> StringUtils.isBlank(e.getString("srcdimmemnumber"))).collect(Collectors.toSet());
        // 空映射的目标维度下可匹配的成员
        Map<String, List<Member>> tarMbrMap = new HashMap<>(16);

        // 目标维度且空映射的维度成员
        Map<String, String> lackDimMap = new HashMap<>(16);

        // For each member-matching row, collects the members allowed in its target dimension:
        // members from the target business model's views with INNER_REF members removed, or all
        // members of the dimension when no views are grouped for it.
        for (DynamicObject cfg : emptyCfgList) {
            String tarDimNumber = cfg.getString("trgdimnumber");
            // The row's target member becomes the default for target cells whose source cell has
            // no member in that dimension.
            lackDimMap.put(tarDimNumber, cfg.getString("trgdimmemnumber"));

            Map<String, List<Long>> groupViewMap = modelCache.getViewGroupViewsByBusModel(scheme.getLong("trgbusinessmodel.id"));
            List<Long> viewList = groupViewMap.get(tarDimNumber);
            List<Member> members = Lists.newArrayListWithCapacity(10);
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(viewList)) {
                members = modelCache.getMembers(null, tarDimNumber);
            } else {
                for (Long vid : viewList) {
                    List<Member> vMembers = modelCache.getMembers(vid, tarDimNumber);
                    List<Member> rawMembers = vMembers.stream().filter(e -> !ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getSource())).collect(Collectors.toList());
                    if (!rawMembers.isEmpty()) {
                        members.addAll(rawMembers);
                    }
                }
            }

            tarMbrMap.put(tarDimNumber, members);
        }

        // Each cell is matched independently; the source cell list is left unchanged.
        List<BGCell> newCells = new ArrayList<>(cells.size());

        for (BGCell cell : cells) {
            Map<String, String> srcFieldMap = cell.getMemberMap();
            boolean flag = true;
            Map<String, String> newMemberMap = Maps.newHashMapWithExpectedSize(srcFieldMap.size());
            for (Dimension dimension : tarDimensionList) {
                String tarDimNumber = dimension.getNumber();
                String srcMemberNumber = srcFieldMap.get(tarDimNumber);
                // The source dataset does not carry this target dimension, so the configured
                // default from a member-matching row is used, or else the dimension's none member.
                if (StringUtils.isBlank(srcMemberNumber)) {
                    String tarMemberNumber = lackDimMap.get(tarDimNumber);
                    if (StringUtils.isNotBlank(tarMemberNumber)) {
                        newMemberMap.put(tarDimNumber, tarMemberNumber);
                    } else {
                        newMemberMap.put(tarDimNumber, dimension.getNoneNumber());
                    }
                    continue;
                }

                // Account always becomes the entry's target account, while Entity, BudgetPeriod
                // and Metric members are copied unchanged.
                if (StringUtils.equals(SysDimensionEnum.Account.getNumber(), tarDimNumber)) {
                    newMemberMap.put(tarDimNumber, dymAccount.getString("trgaccount.number"));
                    continue;
                } else if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), tarDimNumber)) {
                    newMemberMap.put(tarDimNumber, srcMemberNumber);
                    continue;
                } else if (StringUtils.equals(SysDimensionEnum.BudgetPeriod.getNumber(), tarDimNumber)) {
                    newMemberMap.put(tarDimNumber, srcMemberNumber);
                    continue;
                } else if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(), tarDimNumber)) {
                    newMemberMap.put(tarDimNumber, srcMemberNumber);
                    continue;
                }

                // 维度配置
                DynamicObject dimMap = srcDimNumberMap.get(tarDimNumber);
                // Dimensions without a mapping row keep the source member number unchanged.
                if (dimMap == null) {
                    newMemberMap.put(tarDimNumber, srcMemberNumber);
                    continue;
                }
                String srcdimmemnumber = dimMap.getString("srcdimmemnumber");
                String trgdimnumber = dimMap.getString("trgdimnumber");
                String trgdimmemnumber = dimMap.getString("trgdimmemnumber");

                // A fixed-member row sends every cell to its target member; the query already
                // limited this dimension to that one source member.
                if (!StringUtils.isBlank(srcdimmemnumber)) {
                    newMemberMap.put(tarDimNumber, trgdimmemnumber);
                    continue;
                }

                // Never null here: this row has a blank source member, so it was in emptyCfgList
                // and its target dimension was filled in tarMbrMap.
                List<Member> members = tarMbrMap.get(trgdimnumber);
                // Example: a source member "D01" passes only if some allowed member numbered "D01"
                // is a leaf; if that member exists only as a parent, the whole cell is rejected.
                boolean match = members.stream().anyMatch(e -> e.getNumber().equals(srcMemberNumber) && e.isLeaf());
                if (!match) {
                    flag = false;
                    break;
                }

                newMemberMap.put(tarDimNumber, srcMemberNumber);
            }

            if (flag) {
                BGCell newCell = new BGCell(newMemberMap, cell.getValue());
                // In delete mode the mapped cell keeps its coordinates but its value is null, so
                // saving clears the target cell.
                if ("delete".equals(this.handleFlag)) {
                    newCell.setValue(null);
                }
                newCells.add(newCell);
                cell = null;
            }
        }

        return newCells;
    }



    private String getSrcAccount() {
        return ResManager.loadKDString("源科目:", "EbDataUploadRecordPlugin_9", "epm-eb-formplugin");
    }

    private String getTrgAccount() {
        return ResManager.loadKDString("目标科目:", "EbDataUploadRecordPlugin_10", "epm-eb-formplugin");
    }


    /**
     * Writes the mapped cells to the target dataset and reports success; any exception is caught,
     * logged with the intended cell count, and turned into false instead of propagating.
     */
    private boolean saveToOlap(long tarDatasetId, List<BGCell> newCells,
                               IModelCacheHelper tarModelCache, String opTargetNum) {
        boolean isSuccess = true;

        try {
            // The IP on the request context is logged and then replaced with the one from the
            // request, so that audit data for this save uses the caller's IP.
            log.info("loginIP:" + RequestContext.get().getLoginIP());
            // 设置日志ip
            RequestContext.get().setLoginIP(modelDataUploadRequest.getLoginIp());
            OlapTraceServiceHelper.setTraceOpInfo(opTargetNum);
            // Tags the save as a DataUpload audit event and names the scheme number as the trace
            // target before writing.
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataUpload));
            OlapWriteOption olapWriteOption=new OlapWriteOption();
            // With this option a data lock on target cells makes saveList throw, which lands in
            // the catch block as a failed save.
            olapWriteOption.setDataLockThrowErr(true);
            OlapManager.getInstance().saveList(new SaveRequest(tarModelCache.getModelobj().getId(),tarDatasetId,newCells),olapWriteOption);
        } catch (Exception e) {
            String s = ResManager.loadKDString("数据上传保存错误", "ModelDataUploadService_1", "epm-eb-formplugin");
            log.error(s + e.getMessage(), e);
            this.addUploadLog(s + e.getMessage(), "", String.valueOf(newCells.size()));
            isSuccess = false;
        }
        return isSuccess;
    }


    /**
     * 构建查询的信息：维度、维度成员
     */

    private Map<String, List<String>> getSelectCommandInfo(
            String orgId, DynamicObjectCollection dimCol,
            IModelCacheHelper modelCache, DynamicObject srcAccountDym,
            List<Dimension> srcDimensionList, DynamicObject dymAccount, DynamicObject scheme) {

        Map<String, DynamicObject> srcDimNumberMap = dimCol.stream().collect(Collectors.toMap(e -> e.getString("srcdimnumber"), e -> e, (v1, v2) -> v1));
        long srcDatasetId = srcAccountDym.getLong("dataset.id");

        Map<String, List<String>> srcDimAndMemMap = new HashMap<>(16);
        for (Dimension dim : srcDimensionList) {

            // The four system dimensions get fixed filters after the loop, so a mapping row for
            // them is ignored here.
            if (SysDimensionEnum.Entity.getNumber().equals(dim.getNumber())
                    || SysDimensionEnum.Account.getNumber().equals(dim.getNumber())
                    || SysDimensionEnum.BudgetPeriod.getNumber().equals(dim.getNumber())
                    || SysDimensionEnum.Metric.getNumber().equals(dim.getNumber())
            ) {
                // 系统维度在循环之后单独处理
            } else {
                DynamicObject dymDimMap = srcDimNumberMap.get(dim.getNumber());
                if (dymDimMap == null) {
                    continue;
                }
                String srcdimnumber = dymDimMap.getString("srcdimnumber");
                String srcdimmemnumber = dymDimMap.getString("srcdimmemnumber");
                List<String> memList = new ArrayList<>(1);
                // A blank source member means any member of the dimension may be copied, so
                // candidates are gathered from the source business model's views, again without
                // INNER_REF members.
                if (StringUtils.isEmpty(srcdimmemnumber)) {
                    Map<String, List<Long>> groupViewMap = modelCache.getViewGroupViewsByBusModel(scheme.getLong("srcbusinessmodel.id"));
                    List<Long> viewList = groupViewMap.get(dim.getNumber());
                    List<Member> members = Lists.newArrayListWithCapacity(10);
                    if (CollectionUtils.isEmpty(viewList)) {
                        members = modelCache.getMembers(null, dim.getNumber());
                    } else {
                        for (Long vid : viewList) {
                            List<Member> vMembers = modelCache.getMembers(vid, dim.getNumber());
                            List<Member> rawMembers = vMembers.stream().filter(e -> !ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getSource())).collect(Collectors.toList());
                            if (!rawMembers.isEmpty()) {
                                members.addAll(rawMembers);
                            }
                        }
                    }

                    Set<String> memberNumbers = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(srcDatasetId));
                    //只包括有数据的成员
                    memberNumbers = ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), Collections.singletonList(dataset), dim.getNumber(), memberNumbers);

                    if (memberNumbers == null || memberNumbers.size() < 1) {
                        this.addUploadLog(ResManager.loadResFormat("源成员组合下没有数据科目%1、维度%2。", "EbDataUploadRecordPlugin_22", "epm-eb-formplugin",
                                dymAccount.getString("srcaccount.name"), srcdimnumber), "", "");
                        // Returning null skips this account entry after its log record; other
                        // entries still run.
                        return null;
                    }
                    srcDimAndMemMap.put(srcdimnumber,new ArrayList<>(memberNumbers));
                }else {
                    memList.add(srcdimmemnumber);
                    srcDimAndMemMap.put(srcdimnumber,memList);
                }
            }
        }

        //拼接实体
        srcDimAndMemMap.put(SysDimensionEnum.Entity.getNumber(),Lists.newArrayList(orgId));
        // The query reads only the source account's own number, not its descendants.
        srcDimAndMemMap.put(SysDimensionEnum.Account.getNumber(),Lists.newArrayList(srcAccountDym.getString("number")));
        //预算期间
       List<String> budgetperiod = (List<String>) SerializationUtils.fromJsonString(this.currPeriod, List.class);
        // currPeriod was built by upload for the current scheme, then trimmed to this entry's date
        // range.
        List<String> bgFilterList = getBudgetperiodList(budgetperiod, dymAccount);
        srcDimAndMemMap.put(SysDimensionEnum.BudgetPeriod.getNumber(),bgFilterList);
        //度量
        List<String> metricNumbers = modelCache.getMembers(null, SysDimensionEnum.Metric.getNumber()).stream()
                .map(BaseCache::getNumber)
                .collect(Collectors.toList());
        srcDimAndMemMap.put(SysDimensionEnum.Metric.getNumber(),metricNumbers);
        return srcDimAndMemMap;
    }

    /**
     * Keeps the periods inside the entry's start and end periods, inclusive; with no end period,
     * every period from the start onward is kept.
     */
    private List<String> getBudgetperiodList(List<String> budgetperiod, DynamicObject dymAccount) {
        List<String> bgFilterList = new ArrayList<>(budgetperiod.size());
        //按科目映射的起止期间过滤预算期间
        for (String date : budgetperiod) {
            // Start periods are parsed as "<two chars><year>.<one char><month>"; for example
            // "FY2024.M03" gives year 2024 and month 3 through substring(2) and substring(1). A
            // missing start period makes this throw.
            String startDate = dymAccount.getString("startdate.number");
            int startYear = Integer.parseInt(startDate.split("\\.")[0].substring(2));
            int startMonth = Integer.parseInt(startDate.split("\\.")[1].substring(1));

            String endDate = dymAccount.getString("enddate.number");
            int endYear = 0;
            int endMonth = 0;

            int uploadYear = Integer.parseInt(date.split("\\.")[0].substring(2));
            int uploadMonth = Integer.parseInt(date.split("\\.")[1].substring(1));

            if (endDate != null) {
                endYear = Integer.parseInt(endDate.split("\\.")[0].substring(2));
                endMonth = Integer.parseInt(endDate.split("\\.")[1].substring(1));

                // Example with start FY2024.M03 and end FY2024.M06: FY2025.M01 fails on year,
                // FY2024.M02 fails on the start month, FY2024.M04 is kept.
                if (uploadYear < startYear || uploadYear > endYear) {
                    continue;
                } else if ((uploadYear == startYear && uploadMonth < startMonth)
                        || (uploadYear == endYear && uploadMonth > endMonth)) {
                    continue;
                } else {
                    bgFilterList.add(date);
                }
            } else if (endDate == null) {
                // Without an end period, only the lower bound applies: FY2024.M02 is dropped for
                // start FY2024.M03, but FY2030.M01 is kept.
                if (uploadYear < startYear) {
                    continue;
                } else if (uploadYear == startYear && uploadMonth < startMonth) {
                    continue;
                } else {
                    bgFilterList.add(date);
                }
            }
        }
        return bgFilterList;
    }


    /**
     * 添加日志记录
     */
    public void addUploadLog(String msg, String srcCellNums, String trgCellNums) {
        DynamicObject logDetail = BusinessDataServiceHelper.newDynamicObject("eb_datauploadlog");
        logDetail.set("number", currScheme.getString("number"));
        logDetail.set("name", currScheme.getString("name"));
        logDetail.set("uploaduser", UserUtils.getUserId());
        logDetail.set("uploaddate", new Date());
        logDetail.set("entity", currOrgId);
        logDetail.set("description", msg);
        logDetail.set("model", currModelId);

        // Stores the JSON period list of the scheme being processed, not the subset left after an
        // entry's date filter.
        logDetail.set("budgetperiod", currPeriod);

        // Both totals are strings and may be empty, since some callers pass "" when a count does
        // not apply.
        logDetail.set("srctotal", srcCellNums);
        logDetail.set("totalmapping", trgCellNums);

        if (StringUtils.isEmpty(msg)) {
            logDetail.set("uploadstatus", "1");
        } else {
            logDetail.set("uploadstatus", "2");
        }

        List<DynamicObject> logDocs = new ArrayList<>(16);
        logDocs.add(logDetail);
        SaveServiceHelper.save(logDocs.toArray(new DynamicObject[logDocs.size()]));
    }


}
