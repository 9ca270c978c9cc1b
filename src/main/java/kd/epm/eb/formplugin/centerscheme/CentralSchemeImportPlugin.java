/*
 * Imports central schemes for the current model from an uploaded Excel sheet, and offers the blank
 * template for download. Uploaded file URLs are kept as a JSON list in the page cache under
 * file_url, and the OK button reads them back. importData reads the rows and resolves every
 * business model, organization, account and user number in one pass. It then validates each row
 * and either returns an annotated error workbook or groups the rows into CentralScheme objects. A
 * row with a scheme number opens a scheme, and the rows below it without a number add more
 * organizations, accounts and approvers to it. Saving deletes any scheme in the model with the
 * same number, then writes headers through the ORM and entry and approver rows by batch SQL, all
 * in one transaction.
 */
package kd.epm.eb.formplugin.centerscheme;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralapproval.CentralApprovePlanService;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanDto;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 归口方案导入
 *
 */
public class CentralSchemeImportPlugin extends AbstractBasePlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(CentralSchemeImportPlugin.class);

    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String BTN_OK = "btnok";

    /**
     * Shared helper that supplies the template check, title row and dimension explanation for
     * workbooks, the allowed status and range texts, and the model's existing scheme numbers and
     * names.
     */
    CentralSchemeImportExportUtils instance = CentralSchemeImportExportUtils.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> dataMap = new HashMap<>(16);
        //最多只能1个文件
        dataMap.put("maxatmcount", 1);
        // The maxatmcount key limits the attachment panel to one file on the client, but upload
        // still stores the URLs as a list.
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click itself acts only on OK and download; any other key, cancel included, is left to
        // the base class.
        this.addClickListeners(new String[]{BTN_CANCEL, BTN_DOWNLOAD, BTN_OK});
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        // Registering this plugin as the upload listener makes the panel call upload and
        // afterRemove, which keep the file_url cache entry in step with the attached files.
        attach.addUploadListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                importData();
                break;
            case BTN_DOWNLOAD:
                downImportTemplate();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the whole import for the OK button: read, look up, validate, then either offer an error
     * workbook or convert and save. The order matters, because validExcel removes the title row
     * and inserts an extra first cell into every non-blank row. getExcelValidInfo must run before
     * that change, and toObj depends on it.
     */
    private void importData() {
        //上传的附件
        String fileUrl = (String) this.getPageCache().get("file_url");
        // The cache entry is null until the first upload; after that it holds a JSON list of URLs.
        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请上传附件。", "CentralSchemeImportPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        // Each stream is read with the arguments 2, 0 and 14, and all rows are joined into one
        // list, so the first entry is the row treated as the title below.
        List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);
        List<List<String>> dataList = new ArrayList<>(10);
        try {
            for (InputStream inputStream : inputStreams) {
                BgExcelReader excelReader = BgExcelReader.getInstance().readByInputstream(inputStream);
                List<List<String>> datas = excelReader.read(2, 0, 14);
                dataList.addAll(datas);
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "CentralSchemeImportPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        // An empty result, a null first row or a first row flagged by checkTemplateFormat stops
        // the import with a format notice before any lookups run.
        if (CollectionUtils.isEmpty(dataList) || dataList.get(0) == null || instance.checkTemplateFormat(dataList.get(0))) {
            this.getView().showTipNotification(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "CentralSchemeImportPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Lookups run while the title row is still at index 0, which is why getExcelValidInfo
        // starts its loop at 1.
        ValidDataInfo validDataInfo = getExcelValidInfo(dataList);
        // validExcel returns true when any row failed. By then each non-blank row carries its
        // error text, or null, as a new first cell, so the rows can be written back as they are.
        if (validExcel(dataList, validDataInfo)) {
            BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("dataintegration/centralScheme_err.xlsx");
            instance.modifyTitleRow(excelWriter, true);
            // Data rows go below the title row, starting at position 3, 0 of the error template,
            // after modifyTitleRow has adjusted the title with the true flag.
            excelWriter.setStarPosition(3, 0);
            for (List<String> list : dataList) {
                excelWriter.createRow(list);
            }
            instance.createDimExplain(excelWriter);
            String fileName = ResManager.loadKDString("导入错误详情.xlsx", "CentralSchemeImportPlugin_3", "epm-eb-formplugin", new Object[0]);
            String url = excelWriter.getDownloadUrl(fileName);
            IClientViewProxy viewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            // The download action sends the error workbook to the browser; nothing is saved when
            // any row fails.
            viewProxy.addAction("download", url);
            this.getView().showTipNotification(ResManager.loadKDString("导入出错，请查看导入错误详情。", "CentralSchemeImportPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // toObj reads the shifted rows, so its column indexes are one higher than those used in
        // checkoutDataValid.
        List<CentralScheme> mapObjList = toObj(dataList, validDataInfo);
        // An empty list means no data row carried a scheme number.
        if (mapObjList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写有效数据。", "CentralSchemeImportPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //保存数据
        saveData(mapObjList);
        this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "DataUploadAccountImportPlugin_1", "epm-eb-formplugin", new Object[0]));

    }

    /**
     * Turns each CentralScheme into one header DynamicObject plus row arrays for the organization,
     * account and approver tables, then hands everything to executeSave. Existing schemes are
     * matched by number within the current model. A match keeps its id, creator and creation date,
     * and its old record is queued for deletion so the new one replaces it.
     */
    private void saveData(List<CentralScheme> mapObjList) {
        if (CollectionUtils.isEmpty(mapObjList)) {
            return;
        }
        List<String> numbers = mapObjList.stream().map(CentralScheme::getNumber).collect(Collectors.toList());
        Map<String, DynamicObject> objectsMap = new HashMap<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_centralscheme",
                "id,creater,createdate,number",
                new QFilter[]{new QFilter("number", "in", numbers).and(new QFilter("model", "=", getModelId()))});
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            // Keys are scheme numbers, and the query is limited to the current model, so a scheme
            // with the same number in another model is never replaced.
            objectsMap = dynamicObjects.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e));
        }
        List<Long> needDelData = new ArrayList<>(10);
        List<DynamicObject> centralSchemeObjects = new ArrayList<>(10);
        // These three lists collect rows for every scheme in the import, and executeSave writes
        // each of them as one batch.
        List<Object[]> entityObjs = new ArrayList<>(16);
        List<Object[]> accountObjs = new ArrayList<>(16);
        List<Object[]> approverObjs = new ArrayList<>(16);
        Long modelId = getModelId();
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        for (CentralScheme scheme : mapObjList) {
            // One id for the header plus one for each organization entry and each account entry.
            // Example: 2 organizations and 3 accounts give 6 ids, with ids[0] for the header,
            // ids[1] and ids[2] for organization entries, and ids[3] to ids[5] for account
            // entries.
            long[] ids = GlobalIdUtil.genGlobalLongIds(scheme.getAccountMembers().size() + scheme.getEntityMembers().size() + 1);
            DynamicObject object = objectsMap.get(scheme.getNumber());
            if (object != null) {
                // Reusing the stored id keeps the same primary key after the old record is
                // deleted; the id generated for index 0 is dropped.
                ids[0] = object.getLong("id");
            }
            DynamicObject centralSchemeObject = BusinessDataServiceHelper.newDynamicObject("eb_centralscheme");
            packageSchemeObject(ids, scheme, centralSchemeObject, entityObjs, accountObjs, approverObjs, modelId, now, userId);
            if (object != null) {
                needDelData.add(object.getLong("id"));
                // Set after packageSchemeObject has written the current user and time to these
                // fields, so the original creator and date win.
                centralSchemeObject.set("creater", object.getLong("creater.id"));
                centralSchemeObject.set("createdate", object.getDate("createdate"));
            }
            // The lists tested here hold rows from every scheme processed so far, so a header is
            // queued once all three have at least one row.
            if (!CollectionUtils.isEmpty(accountObjs) && !CollectionUtils.isEmpty(entityObjs) && !CollectionUtils.isEmpty(approverObjs)) {
                centralSchemeObjects.add(centralSchemeObject);
            }
        }
        executeSave(needDelData, entityObjs, accountObjs, approverObjs, centralSchemeObjects);
    }

    /**
     * Runs everything inside one required transaction. Old schemes are deleted first so their
     * numbers are free, then headers are saved through the ORM, then the account, organization and
     * approver rows are inserted by batch SQL on the epm route. Any error marks the transaction
     * for rollback and is rethrown as a business exception with the same message.
     */
    private void executeSave(List<Long> needDelData, List<Object[]> entityObjs, List<Object[]> accountObjs, List<Object[]> approverObjs, List<DynamicObject> centralSchemeObjects) {
        // Placeholders follow the arrays built in packageSchemeObject: scheme id, organization id,
        // collect organization id, range index, sequence, entry id.
        String centralSchemeOrgSql = "insert into t_eb_centralschemeorg(FId,forgid,fcollectorgid,forgscope,FSeq,FEntryId) VALUES (?,?,?,?,?,?)";
        // Placeholders: scheme id, account id, range index, sequence, entry id.
        String centralSchemeAccountSql = "insert into t_eb_centralschemeaccount(FId,faccountid,faccountscope,FSeq,FEntryId) VALUES (?,?,?,?,?)";
        // Placeholders: organization entry id, user id, and a new id for the link row.
        String centralSchemeCheckerSql = "insert into t_eb_centralschemechecker(FEntryId,FBasedataId,Fpkid) VALUES (?,?,?)";
        try (TXHandle tx = TX.required()) {
            try {
                if (needDelData.size() > 0) {
                    //删除相同编码相的归口填报方案
                    DeleteServiceHelper.delete("eb_centralscheme", new QFilter[]{new QFilter("id", "in", needDelData)});
                }
                // With no headers to save, the method returns without marking rollback, so the
                // deletion above still commits.
                if (centralSchemeObjects.size() < 1) {
                    return;
                }
                DBRoute epm = DBRoute.of("epm");
                // Headers are saved before the entry rows whose FId holds the header id.
                SaveServiceHelper.save(centralSchemeObjects.toArray(new DynamicObject[0]));
                executeOrBatch(epm, centralSchemeAccountSql, accountObjs, true);
                executeOrBatch(epm, centralSchemeOrgSql, entityObjs, true);
                executeOrBatch(epm, centralSchemeCheckerSql, approverObjs, true);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }


    /**
     * 执行单条或批量更新
     *
     * @param sql      sql
     * @param isBatch  是否批量更新
     */
    private void executeOrBatch(DBRoute route, String sql, List<Object[]> paramsList, boolean isBatch) {
        // With isBatch true, each array in paramsList fills the placeholders of one execution of
        // sql.
        if (isBatch) {
            DB.executeBatch(route, sql, paramsList);
        } else {
            DB.execute(route, sql);
        }
    }

    /**
     * Fills the header object and appends this scheme's rows to the shared lists. Organization and
     * account members carry the sheet's range text in their long number field, set in toObj, and
     * RangeEnum turns that text into a range index; a member whose text matches no range is left
     * out. Members repeating an id already taken are skipped, so sequence numbers can have gaps.
     */
    private void packageSchemeObject(long[] ids, CentralScheme scheme, DynamicObject centralSchemeObject,
                                     List<Object[]> entityObjs, List<Object[]> accountObjs, List<Object[]> approverObjs
            , Long modelId, Date now, Long userId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // Maps dimension numbers to view ids for this scheme's business model; getCollectEntity
        // takes the Entity view from it.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(scheme.getBizRangeId());
        centralSchemeObject.set("id", ids[0]);
        centralSchemeObject.set("number", scheme.getNumber());
        centralSchemeObject.set("name", scheme.getName());
        centralSchemeObject.set("bizrange", scheme.getBizRangeId());
        centralSchemeObject.set("model", modelId);
        centralSchemeObject.set("entitynumber", scheme.getCentralEntity());
        centralSchemeObject.set("status", scheme.getStatus());
        centralSchemeObject.set("creater", userId);
        centralSchemeObject.set("createdate", now);
        centralSchemeObject.set("modifier", userId);
        centralSchemeObject.set("modifydate", now);
        List<Member> entities = scheme.getEntityMembers();
        List<Object[]> curEntities = new ArrayList<>(10);
        Set<Long> entityIds = new HashSet<>(16);
        for (int i = 0; i < entities.size(); i++) {
            if (entityIds.contains(entities.get(i).getId())) {
                continue;
            }
            Object[] obj = new Object[6];
            obj[0] = ids[0];
            obj[1] = entities.get(i).getId();
            // The collect organization depends on all organization members of the scheme, not on
            // this one, so every entry gets the same value.
            obj[2] = getCollectEntity(scheme.getEntityMembers(), dimViewMap);
            RangeEnum rangeByName = RangeEnum.getRangeByName(entities.get(i).getLongNumber());
            if (rangeByName != null) {
                obj[3] = rangeByName.getIndex();
                obj[4] = i + 1;
                // Entry ids come from position i + 1 even when earlier members were skipped, so
                // each entry keeps a distinct id from the block reserved in saveData.
                obj[5] = ids[i + 1];
                entityObjs.add(obj);
                // curEntities holds only this scheme's organization rows, for the approver step
                // below.
                curEntities.add(obj);
                entityIds.add(entities.get(i).getId());
            }
        }
        List<Member> accounts = scheme.getAccountMembers();
        Set<Long> accountIds = new HashSet<>(16);
        for (int i = 0; i < accounts.size(); i++) {
            if (accountIds.contains(accounts.get(i).getId())) {
                continue;
            }
            Object[] obj = new Object[5];
            obj[0] = ids[0];
            obj[1] = accounts.get(i).getId();
            RangeEnum rangeByName = RangeEnum.getRangeByName(accounts.get(i).getLongNumber());
            if (rangeByName != null) {
                obj[2] = rangeByName.getIndex();
                obj[3] = i + 1;
                // Account entry ids start after the organization block: with 2 organizations,
                // account i = 0 takes ids[3].
                obj[4] = ids[i + entities.size() + 1];
                accountObjs.add(obj);
                accountIds.add(accounts.get(i).getId());
            }
        }
        Set<Long> approvers = scheme.getApprovers();
        // Every approver is linked to every organization entry of this scheme, keyed by that
        // entry's id in e[5]. Example: 2 entries and 3 approvers give 6 rows; with no organization
        // entries, no approver rows are made.
        curEntities.forEach(e -> {
            for (Long id : approvers) {
                Object[] obj = new Object[3];
                obj[0] = e[5];
                obj[1] = id;
                obj[2] = GlobalIdUtil.genGlobalLongId();
                approverObjs.add(obj);
            }
        });
    }

    /**
     * For each organization member with a known range, asks the model cache which members that
     * number and range cover in the Entity view, and collects their long numbers. getSameParent
     * reduces them to their shared leading path, and the last segment of that path is looked up as
     * a member. Example: A!B!C and A!B!D share [A, B], so member B is looked up. Returns its id,
     * or null when no path is shared or the lookup finds nothing.
     */
    private Object getCollectEntity(List<Member> entityMembers, Map<String, Long> dimViewMap) {
        List<String> entityMemberNumbers = new ArrayList<>(10);
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (int i = 0; i < entityMembers.size(); i++) {
            RangeEnum rangeByName = RangeEnum.getRangeByName(entityMembers.get(i).getLongNumber());
            if (rangeByName != null) {
                int orgScope = rangeByName.getIndex();
                String orgNumber = entityMembers.get(i).getNumber();
                List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewMap.get(SysDimensionEnum.Entity.getNumber()), orgNumber, orgScope);
                if (members != null && members.size() > 0) {
                    members.forEach(h -> {
                        entityMemberNumbers.add(h.getLongNumber());
                    });
                }
            }
        }
        List<String> sameParent = getSameParent(entityMemberNumbers);
        if (!sameParent.isEmpty()) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewMap.get(SysDimensionEnum.Entity.getNumber()), sameParent.get(sameParent.size() - 1));
            if (member != null) {
                return member.getId();
            }
        }
        return null;
    }

    /**
     * Returns the segments, split on "!", that the long numbers start with in common, narrowing
     * the kept prefix one long number at a time. Examples: A!B!C then A!B!D gives [A, B], and A!B
     * then A!B!C keeps [A, B]. When a long number is no longer than the kept prefix and matches it
     * up to its own end, the prefix is cut to that number's length minus one: A!B!C then A!B gives
     * [A], and A!B twice also gives [A]. An empty input gives an empty list.
     */
    private List<String> getSameParent(List<String> memberList) {
        List<String> longNumberList = new ArrayList<>(16);
        for (String longNumber : memberList) {
            String[] longNUmberStrArray = longNumber.split("!");
            // The first long number, or any long number met while the kept prefix is empty,
            // becomes the starting prefix.
            if (longNumberList.size() == 0) {
                longNumberList = Arrays.asList(longNUmberStrArray);
                continue;
            }
            int n = longNumberList.size();
            for (int m = 0; m < longNumberList.size(); m++) {
                // The loop runs over the kept prefix, so the else branch stops it at the last
                // segment of a shorter long number before m passes that array's end.
                if (!longNumberList.get(m).equals(longNUmberStrArray[m])) {
                    n = m;
                    break;
                } else if (m == longNUmberStrArray.length - 1) {
                    /*
                     * 当前循环的 longNUmberStrArray 是 longNumberList 的前缀时，
                     * 当前 n 为 longNUmberStrArray 的长度减一
                     */
                    n = longNUmberStrArray.length - 1;
                    break;
                }
            }
            if (n < longNumberList.size()) {
                longNumberList = longNumberList.subList(0, n);
            }
        }
        return longNumberList;
    }

    /**
     * Validates every data row and marks it in place: the title row is removed first, then each
     * non-blank row gets its error texts joined by commas, or null, inserted as a new first cell.
     * A row with a scheme number, or the first data row, is a scheme row; it sets the scheme
     * number and business model that the rows below it inherit. Returns true when any row failed.
     */
    private boolean validExcel(List<List<String>> dataList, ValidDataInfo validDataInfo) {
        //去除标题
        dataList.remove(0);
        boolean hasErr = false;
        String bizNumber = null;
        String schemeNumber = null;
        Map<String, String> schemeEntityNumberMap = new HashMap<>(16);
        Map<String, Integer> schemeNumberRowMap = new HashMap<>(16);
        CentralSchemeImportExportUtils.CentralSchemeDataOfModel centralSchemeData = instance.getCentralSchemeDataOfModel(getModelId());
        // 获取已经被审批方案引用的归口方案编码集合
        Map<String, Set<String>> quotedCentralSchemeNumberInfo = CentralApprovePlanService.getInstance().getQuotedCentralSchemeNumbers(getModelId());
        boolean isAddAndUpdate = isAddAndUpdate();
        for (int i = 0; i < dataList.size(); i++) {
            // A row of 15 nulls counts as blank and is skipped without the extra first cell; a row
            // holding even one empty string is not blank by this test.
            List<String> emptyCollection = new ArrayList<>(Collections.nCopies(15, null));
            if (CollectionUtils.isEqualCollection(dataList.get(i), emptyCollection)) {
                continue;
            }
            List<String> row = dataList.get(i);
            List<String> errMsgList = new ArrayList<>(4);
            Boolean isSchemeRow = Boolean.FALSE;
            // i == 0 makes the first data row a scheme row even when its number is empty, so it is
            // checked against the required fields rather than treated as a continuation.
            if ((row.get(0) != null && !"".equals(row.get(0))) || i == 0) {
                schemeNumber = row.get(0);
                bizNumber = row.get(2);
                isSchemeRow = Boolean.TRUE;
            }
            checkoutDataValid(row, errMsgList, bizNumber, isSchemeRow,
                    schemeEntityNumberMap, schemeNumberRowMap
                    , centralSchemeData, validDataInfo, isAddAndUpdate, quotedCentralSchemeNumberInfo);
            if (!errMsgList.isEmpty()) {
                hasErr = Boolean.TRUE;
                row.add(0, StringUtils.join(errMsgList, ","));
            } else {
                // Only the first error-free row for a scheme number is recorded, with its
                // organization from column 4 and the row number i + 4 shown to the user; the first
                // data row (i = 0) is reported as row 4.
                if (isSchemeRow && schemeEntityNumberMap.get(schemeNumber) == null) {
                    schemeEntityNumberMap.put(schemeNumber, row.get(4));
                    schemeNumberRowMap.put(schemeNumber, i + 4);
                }
                row.add(0, null);
            }
        }

        return hasErr;
    }

    /**
     * Adds the localized message for each rule a row breaks to errMsgList; columns here are those
     * of the sheet before the extra first cell is added. Scheme rows need all of columns 0, 1, 2,
     * 4, 6, 8, 9, 11, 12 and 14, then go through number, name, business model, organization,
     * account, approver and status checks. Continuation rows are checked only in the cells they
     * fill, and only when the inherited business model exists.
     */
    private void checkoutDataValid(List<String> row, List<String> errMsgList, String bizNumber,
                                   Boolean isSchemeRow,
                                   Map<String, String> schemeEntityNumberMap,
                                   Map<String, Integer> schemeNumberRowMap,
                                   CentralSchemeImportExportUtils.CentralSchemeDataOfModel centralSchemeData,
                                   ValidDataInfo validDataInfo, boolean isAddAndUpdate,
                                   Map<String, Set<String>> quotedCentralSchemeNumberInfo) {

        Map<String, Long> validBizModelInfo = validDataInfo.getValidBizModelInfo();
        // These lookups are chosen by bizNumber and are null when the business model is unknown,
        // which the checks below count as not found.
        Map<String, Long> validEntityInfo = validDataInfo.getValidEntityInfo().get(bizNumber);
        Map<String, Long> validAccountInfo = validDataInfo.getValidAccountInfo().get(bizNumber);
        Map<String, Long> validUserInfo = validDataInfo.getValidUserInfo();
        List<String> status = instance.getStatus();
        Set<String> rangeApproveEntityList = instance.getRangeApproveEntityList();
        Set<String> rangeApproveAccountList = instance.getRangeApproveAccountList();

        Set<String> allNames = centralSchemeData.getAllNames();
        Map<String, CentralSchemeImportExportUtils.SimpleCentralScheme> allNumberToObjectMap = centralSchemeData.getAllNumberToSchemeMap();
        if (isSchemeRow) {
            // A missing required cell skips every other scheme-row check, so that row shows only
            // this message.
            if (StringUtils.isAnyBlank(row.get(0), row.get(1), row.get(2), row.get(4), row.get(6), row.get(8), row.get(9)
                    , row.get(11), row.get(12), row.get(14))) {
                errMsgList.add(ResManager.loadKDString("必录项未填", "CentralSchemeImportPlugin_7", "epm-eb-formplugin", new Object[0]));
            } else {
                if (!CheckStringsUtil.checkAllowNumStart(row.get(0))) {
                    errMsgList.add(ResManager.loadKDString("编码只可包含半角数字和半角字母。", "CentralSchemeImportPlugin_8", "epm-eb-formplugin", new Object[0]));
                } else if (row.get(0).length() > 75) {
                    errMsgList.add(ResManager.loadKDString("编码最多支持75个字符。", "CentralSchemeImportPlugin_9", "epm-eb-formplugin", new Object[0]));
                } else {
                    boolean existRepeatNumber = allNumberToObjectMap.containsKey(row.get(0));
                    // In add-only mode any existing number is an error; in add-and-update mode an
                    // existing number means the row replaces that scheme in saveData.
                    if (!isAddAndUpdate && existRepeatNumber) {
                        errMsgList.add(ResManager.loadKDString("该编码的方案已存在于体系中。", "CentralSchemeImportPlugin_10", "epm-eb-formplugin", new Object[0]));
                    }
                }
                CentralSchemeImportExportUtils.SimpleCentralScheme centralSchemeDto = allNumberToObjectMap.get(row.get(0));
                if (!checkAllowNameStart(row.get(1))) {
                    errMsgList.add(ResManager.loadKDString("名称格式只可包含中英文,数字或英文括号、横杠、下划线。", "CentralSchemeImportPlugin_11", "epm-eb-formplugin", new Object[0]));
                } else if (row.get(1).length() > 75) {
                    errMsgList.add(ResManager.loadKDString("名称最多支持75个字符。", "CentralSchemeImportPlugin_12", "epm-eb-formplugin", new Object[0]));
                } else {
                    boolean existRepeatName = allNames.contains(row.get(1));
                    // In update mode a name is a clash when a new scheme uses a name already in
                    // use, or the row renames an existing scheme to one. Keeping its own name is allowed.
                    if (isAddAndUpdate && existRepeatName && (centralSchemeDto == null || (centralSchemeDto.getName() != null && !centralSchemeDto.getName().equals(row.get(1))))) {
                        errMsgList.add(ResManager.loadKDString("该名称的方案已存在于体系中。", "CentralSchemeImportPlugin_13", "epm-eb-formplugin", new Object[0]));
                    } else if (!isAddAndUpdate && existRepeatName) {
                        errMsgList.add(ResManager.loadKDString("该名称的方案已存在于体系中。", "CentralSchemeImportPlugin_13", "epm-eb-formplugin", new Object[0]));
                    }
                }
                // When the number matches a stored scheme with a different business model, the
                // update is refused and the old business model is named. Otherwise the business
                // model must be one found for this model in getExcelValidInfo.
                if (isAddAndUpdate && centralSchemeDto != null && centralSchemeDto.getBizRangeNumber() != null && !centralSchemeDto.getBizRangeNumber().equals(row.get(2))) {
                    errMsgList.add(ResManager.loadResFormat("更新数据时不能修改业务模型，原业务模型为%1。", "CentralSchemeImportPlugin_14", "epm-eb-formplugin", new Object[]{centralSchemeDto.getBizRangeNumber()}));
                } else if (validBizModelInfo.size() < 1 || !validBizModelInfo.containsKey(row.get(2))) {
                    errMsgList.add(ResManager.loadKDString("该业务模型不存在于该体系中。", "CentralSchemeImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                }
                // For scheme rows, bizNumber is this row's column 2, since validExcel sets it
                // before the call.
                if (validBizModelInfo.containsKey(bizNumber)) {
                    // Rows repeating a scheme number must repeat the organization of the first
                    // valid row with that number.
                    if (schemeEntityNumberMap.get(row.get(0)) != null && !row.get(4).equals(schemeEntityNumberMap.get(row.get(0)))) {
                        errMsgList.add(ResManager.loadResFormat("与第%1行归口方案编码相同，归口组织不同。", "CentralSchemeImportPlugin_16", "epm-eb-formplugin", new Object[]{schemeNumberRowMap.get(row.get(0))}));
                    }
                    if (validEntityInfo == null || !validEntityInfo.containsKey(row.get(4))) {
                        errMsgList.add(ResManager.loadKDString("该业务模型下，该归口组织不存在。", "CentralSchemeImportPlugin_17", "epm-eb-formplugin", new Object[0]));
                    }
                    if (validEntityInfo == null || !validEntityInfo.containsKey(row.get(6))) {
                        errMsgList.add(ResManager.loadKDString("该业务模型下，该审批编制组织不存在。", "CentralSchemeImportPlugin_18", "epm-eb-formplugin", new Object[0]));
                    }
                    // The root members are caught by their numbers, Entity and Account, in
                    // addition to the lookup.
                    if ("Entity".equals(row.get(6))) {
                        errMsgList.add(ResManager.loadKDString("审批编制组织无法选择根节点。", "CentralSchemeImportPlugin_19", "epm-eb-formplugin", new Object[0]));
                    }
                    if (!rangeApproveEntityList.contains(row.get(8))) {
                        errMsgList.add(ResManager.loadKDString("审批编制组织范围不合法", "CentralSchemeImportPlugin_20", "epm-eb-formplugin", new Object[0]));
                    }
                    if (validAccountInfo == null || !validAccountInfo.containsKey(row.get(9))) {
                        errMsgList.add(ResManager.loadKDString("该业务模型下，该审批科目不存在。", "CentralSchemeImportPlugin_21", "epm-eb-formplugin", new Object[0]));
                    }
                    if ("Account".equals(row.get(9))) {
                        errMsgList.add(ResManager.loadKDString("审批科目不允许选择根节点。", "CentralSchemeImportPlugin_22", "epm-eb-formplugin", new Object[0]));
                    }
                    if (!rangeApproveAccountList.contains(row.get(11))) {
                        errMsgList.add(ResManager.loadKDString("审批编制科目范围不合法", "CentralSchemeImportPlugin_23", "epm-eb-formplugin", new Object[0]));
                    }
                }
                //审批人校验
                if (!validUserInfo.containsKey(row.get(12))) {
                    errMsgList.add(ResManager.loadKDString("该审批人不存在。", "CentralSchemeImportPlugin_24", "epm-eb-formplugin", new Object[0]));
                }
                //关闭状态校验
                //1.覆盖更新且状态为关闭
                //2.再判断是否已被审批方案引用
                //3.已被引用，则不允许状态更改为关闭(提示：该归口方案已被审批方案“**”引用，无法关闭)
                if (isAddAndUpdate && status.get(1).equals(row.get(14)) && quotedCentralSchemeNumberInfo.containsKey(row.get(0))) {
                    errMsgList.add(ResManager.loadResFormat("该归口方案已被审批方案“%1”引用，无法关闭。", "CentralSchemeImportPlugin_25", "epm-eb-formplugin", new Object[]{kd.bos.dataentity.utils.StringUtils.join(quotedCentralSchemeNumberInfo.get(row.get(0)).toArray(), ",")}));
                }
                //状态校验
                if (!status.contains(row.get(14))) {
                    errMsgList.add(ResManager.loadKDString("状态只可以为[启用]或[关闭]", "CentralSchemeImportPlugin_31", "epm-eb-formplugin", new Object[0]));
                }
            }
        } else {
            // Continuation rows get no checks when the inherited business model is not valid; the
            // scheme row above already carries that error.
            if (validBizModelInfo.size() > 0 && validBizModelInfo.containsKey(bizNumber)) {
                //归口组织已在方案行校验
                if (row.get(6) != null && !"".equals(row.get(6)) && (validEntityInfo == null || (!validEntityInfo.containsKey(row.get(6))))) {
                    errMsgList.add(ResManager.loadKDString("该业务模型下，该审批编制组织不存在。", "CentralSchemeImportPlugin_18", "epm-eb-formplugin", new Object[0]));
                }
                if ("Entity".equals(row.get(6))) {
                    errMsgList.add(ResManager.loadKDString("审批编制组织无法选择根节点。", "CentralSchemeImportPlugin_19", "epm-eb-formplugin", new Object[0]));
                }
                if (row.get(8) != null && !"".equals(row.get(8)) && !rangeApproveEntityList.contains(row.get(8))) {
                    errMsgList.add(ResManager.loadKDString("审批编制组织范围不合法", "CentralSchemeImportPlugin_20", "epm-eb-formplugin", new Object[0]));
                }
                // A filled organization needs its range, and a filled account needs its range,
                // because toObj adds a member only when both cells are present.
                if (!StringUtil.isEmptyString(row.get(6)) && StringUtil.isEmptyString(row.get(8))) {
                    errMsgList.add(ResManager.loadKDString("请填写审批组织范围。", "CentralSchemeImportPlugin_27", "epm-eb-formplugin", new Object[0]));
                }
                if (row.get(9) != null && !"".equals(row.get(9)) && (validAccountInfo == null || (!validAccountInfo.containsKey(row.get(9))))) {
                    errMsgList.add(ResManager.loadKDString("该业务模型下，该审批科目不存在。", "CentralSchemeImportPlugin_21", "epm-eb-formplugin", new Object[0]));
                }
                if ("Account".equals(row.get(9))) {
                    errMsgList.add(ResManager.loadKDString("审批科目不允许选择根节点。", "CentralSchemeImportPlugin_22", "epm-eb-formplugin", new Object[0]));
                }
                if (row.get(11) != null && !"".equals(row.get(11)) && !rangeApproveAccountList.contains(row.get(11))) {
                    errMsgList.add(ResManager.loadKDString("审批编制科目范围不合法", "CentralSchemeImportPlugin_23", "epm-eb-formplugin", new Object[0]));
                }
                if (!StringUtil.isEmptyString(row.get(9)) && StringUtil.isEmptyString(row.get(11))) {
                    errMsgList.add(ResManager.loadKDString("请填写审批科目范围。", "CentralSchemeImportPlugin_28", "epm-eb-formplugin", new Object[0]));
                }
                if (row.get(12) != null && !"".equals(row.get(12)) && !validUserInfo.containsKey(row.get(12))) {
                    errMsgList.add(ResManager.loadKDString("该审批人不存在。", "CentralSchemeImportPlugin_24", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Builds CentralScheme objects from the marked rows, where each column index is one higher
     * than in the sheet: 1 number, 2 name, 3 business model, 5 central organization, 7 and 9
     * approval organization and its range, 10 and 12 account and its range, 13 approver, 15
     * status. A row with a number starts a scheme, or resumes the one with that number. Every
     * later row adds organizations, accounts and approvers to it until the next number.
     */
    private List<CentralScheme> toObj(List<List<String>> dataList, ValidDataInfo validDataInfo) {
        /*
         * 1.判断编码是否存在
         * 2.拿到编码所在行（过滤出非编码行）
         * 3.处理非编码行的数据
         */

        List<CentralScheme> centralSchemes = new ArrayList<>();
        Map<String, CentralScheme> centralSchemeMap = new HashMap<>(16);

        Map<String, Long> validBizModelInfo = validDataInfo.getValidBizModelInfo();
        Map<String, Map<String, Long>> validEntityInfo = validDataInfo.getValidEntityInfo();
        Map<String, Map<String, Long>> validAccountInfo = validDataInfo.getValidAccountInfo();
        Map<String, Long> validUserInfo = validDataInfo.getValidUserInfo();

        String bizModelNumber = "";
        for (List<String> list : dataList) {
            if (list == null || list.size() <= 0) {
                continue;
            }
            if (!"".equals(list.get(1)) && list.get(1) != null) {
                // getOrDefault returns the object made for an earlier row with the same number, so
                // repeated numbers merge into one scheme, and the latest such row overwrites the
                // header fields.
                CentralScheme centralScheme = centralSchemeMap.getOrDefault(list.get(1), new CentralScheme());
                centralScheme.setNumber(list.get(1));
                centralScheme.setName(list.get(2));
                // bizModelNumber is kept for the rows that follow without a number.
                bizModelNumber = list.get(3);
                centralScheme.setBizRangeId(validBizModelInfo.get(bizModelNumber));
                if (validEntityInfo.get(bizModelNumber) != null) {
                    centralScheme.setCentralEntity(validEntityInfo.get(bizModelNumber).get(list.get(5)));
                }
                // Status is true only when column 15 equals the localized enabled text; any other
                // value gives false.
                centralScheme.setStatus(ResManager.loadKDString("启用", "CentralSchemeImportPlugin_29", "epm-eb-formplugin", new Object[0]).equals(list.get(15)) ? Boolean.TRUE : Boolean.FALSE);
                centralSchemes.add(centralScheme);
                centralSchemeMap.put(centralScheme.getNumber(), centralScheme);
            }
            //审批组织为空直接跳过（校验会提示）
            CentralScheme centralScheme = centralSchemes.get(centralSchemes.size() - 1);
            if (!StringUtil.isEmptyString(list.get(7)) && !StringUtil.isEmptyString(list.get(9))
                    && validEntityInfo.get(bizModelNumber) != null) {
                Member entityMember = new Member();
                entityMember.setId(validEntityInfo.get(bizModelNumber).get(list.get(7)));
                entityMember.setNumber(list.get(7));
                // The range text goes into the long number field, which packageSchemeObject reads
                // back through RangeEnum.
                entityMember.setLongNumber(list.get(9));
                if (centralScheme.getEntityMembers().size() > 0) {
                    // A member with the same id and range is removed and added again, so it
                    // appears once, at the position of its last row.
                    centralScheme.getEntityMembers().removeIf(k -> k.getId().equals(entityMember.getId()) && k.getLongNumber().equals(entityMember.getLongNumber()));
                }
                centralScheme.getEntityMembers().add(entityMember);
            }
            if (!StringUtil.isEmptyString(list.get(10)) && !StringUtil.isEmptyString(list.get(12))
                    && validAccountInfo.get(bizModelNumber) != null) {
                Member accountMember = new Member();
                accountMember.setId(validAccountInfo.get(bizModelNumber).get(list.get(10)));
                accountMember.setNumber(list.get(10));
                accountMember.setLongNumber(list.get(12));
                if (centralScheme.getAccountMembers().size() > 0) {
                    centralScheme.getAccountMembers().removeIf(k -> k.getId().equals(accountMember.getId()) && k.getLongNumber().equals(accountMember.getLongNumber()));
                }
                centralScheme.getAccountMembers().add(accountMember);
            }
            if (!StringUtil.isEmptyString(list.get(13))) {
                // Approvers are kept in a set, so a user named on several rows of one scheme is
                // linked once.
                centralScheme.getApprovers().add(validUserInfo.get(list.get(13)));
            }
        }
        //去除重复数据
        if (centralSchemeMap.size() > 0) {
            // One scheme object is kept for each number, and rows under every repeat of that
            // number are merged into it. HashMap values have no fixed order, so save order
            // is not row order.
            centralSchemes = new ArrayList<>(centralSchemeMap.values());
        }
        return centralSchemes;
    }

    /**
     * Builds the blank template from the classpath file, with the title adjusted by the false flag
     * and the dimension explanation added. It is sent as a download whose name carries today's
     * date in yyyyMMdd form.
     */
    private void downImportTemplate() {
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("dataintegration/centralScheme.xlsx");
        instance.modifyTitleRow(excelWriter, false);
        instance.createDimExplain(excelWriter);
        String fileName = ResManager.loadResFormat("归口方案导入模板%1.xlsx", "CentralSchemeImportPlugin_30", "epm-eb-formplugin", new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
        String url = excelWriter.getDownloadUrl(fileName);
        IClientViewProxy viewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        viewProxy.addAction("download", url);
    }

    /**
     * Reads the model id from the page cache and fills the cache from the form's model custom
     * parameter on first use. If neither holds a value, toString throws a NullPointerException.
     */
    @Override
    public Long getModelId() {
        String modelId = (String) this.getPageCache().get("model");
        if (modelId == null) {
            modelId = this.getView().getFormShowParameter().getCustomParam("model").toString();
            this.getPageCache().put("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }

    /**
     * Appends the URL of each uploaded file to the JSON list kept under file_url, creating the
     * list on the first upload; importData later reads this entry.
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = (String) this.getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);

        }
        //记录本次上传的文件地址
        for (Object url : evt.getUrls()) {

            // Each entry of getUrls is a map whose url key holds the file address.
            urls.add((String) ((Map) url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    /**
     * Removes the URLs of deleted attachments from the cached list and stores the shortened list,
     * possibly empty, back under file_url.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = (String) this.getPageCache().get("file_url");
        //移除时，如果file_url缓存为空，则返回
        if (file_url == null) {
            return;
        }
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);


        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    /**
     * True when the radio group holds the add-and-update index. Any other value, or none, means
     * add only, where existing numbers and names are errors.
     */
    private boolean isAddAndUpdate() {
        return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(this.getModel().getValue("radiogroupfield"));
    }

    private String checkIsUsed(String number) {
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_centralscheme", "id", new QFilter[]{new QFilter("number", QCP.equals, number).and(new QFilter("model", QCP.equals, getModelId()))});
        if (object != null) {
            List<ApprovePlanDto> approvePlan = CentralApprovePlanService.getInstance().getApprovePlanByCentralPlanIds(object.getLong("id"), getModelId());
            if (approvePlan.size() > 0) {
                return approvePlan.get(0).getName();
            }
        }
        return null;
    }

    /**
     * matches requires the whole name to fit the pattern, so one character outside it rejects the
     * name, and the + also rejects an empty name.
     */
    private boolean checkAllowNameStart(String name) {
        // 支持汉字 字母 数字 半角括号 半角横杠 半角下划线
        Pattern pattern = Pattern.compile("[\\u4E00-\\u9FA5A-Za-z0-9()_\\-]+$");
        Matcher matcher = pattern.matcher(name);
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Collects, in one pass over the raw rows, every business model, organization, account and
     * user number the sheet names, then resolves them to ids. Organizations (columns 4 and 6) and
     * accounts (column 9) are grouped under the business model of the last scheme row above them.
     * Numbers that are not found, or not readable by the current user, are left out of the maps,
     * and this absence is how checkoutDataValid detects them.
     */
    private ValidDataInfo getExcelValidInfo(List<List<String>> dataList) {
        Long modelId = getModelId();
        IModelCacheHelper modelCache = getIModelCacheHelper();
        Set<String> bizModelNumberInExcel = new HashSet<>(16);
        Set<String> userNumberInExcel = new HashSet<>(16);
        Map<String, Set<String>> accountNumberInExcel = new HashMap<>(16);
        Map<String, Set<String>> entityNumberInExcel = new HashMap<>(16);
        String bizNumber = "";
        for (int i = 1; i < dataList.size(); i++) {
            List<String> row = dataList.get(i);
            List<String> emptyCollection = new ArrayList<>(Collections.nCopies(15, null));
            if (CollectionUtils.isEqualCollection(row, emptyCollection)) {
                continue;
            }
            if (StringUtils.isNotBlank(row.get(2))) {
                bizModelNumberInExcel.add(row.get(2));
                bizNumber = row.get(2);
            }
            // An organization set is created for every business model seen, even when the row
            // names no organization.
            Set<String> entityNumbers = entityNumberInExcel.computeIfAbsent(bizNumber, e -> new HashSet<>());
            if (StringUtils.isNotBlank(row.get(4))) {
                entityNumbers.add(row.get(4));
            }
            if (StringUtils.isNotBlank(row.get(6))) {
                entityNumbers.add(row.get(6));
            }
            if (StringUtils.isNotBlank(row.get(9))) {
                Set<String> numbers = accountNumberInExcel.computeIfAbsent(bizNumber, e -> new HashSet<>());
                numbers.add(row.get(9));
            }
            if (StringUtils.isNotBlank(row.get(12))) {
                userNumberInExcel.add(row.get(12));
            }
        }
        ValidDataInfo validDataInfo = new ValidDataInfo();
        Map<String, Long> validBizModelInfo = new HashMap<>(16);
        DynamicObjectCollection bizModelObjects = QueryServiceHelper.query("eb_businessmodel", "id,number", new QFilter("number", QCP.in, bizModelNumberInExcel).and(new QFilter("model", QCP.equals, modelId)).toArray());
        if (bizModelObjects != null) {
            for (DynamicObject object : bizModelObjects) {
                validBizModelInfo.put(object.getString("number"), object.getLong("id"));
            }
            validDataInfo.setValidBizModelInfo(validBizModelInfo);
        }
        for (Map.Entry<String, Set<String>> entry : entityNumberInExcel.entrySet()) {
            String bizModelNumber = entry.getKey();
            Set<String> entityNumbers = entry.getValue();
            Long bizModelId = validBizModelInfo.get(bizModelNumber);
            // Business models not found in this model get no organization or account map, so
            // checkoutDataValid gets null for them.
            if (IDUtils.isNotEmptyLong(bizModelId)) {
                // The business model's Entity view decides whether numbers are checked against
                // that view's members or against the whole member tree.
                Long viewId = modelCache.getViewByBusModelAndDimNumber(bizModelId, "Entity");
                Map<String, Long> validEntityInfo = getCurBizModelValidEntity(modelId, bizModelId, viewId, entityNumbers);
                validDataInfo.getValidEntityInfo().put(bizModelNumber, validEntityInfo);
            }
        }
        for (Map.Entry<String, Set<String>> entry : accountNumberInExcel.entrySet()) {
            String bizModelNumber = entry.getKey();
            Set<String> accountNumbers = entry.getValue();
            Long bizModelId = validBizModelInfo.get(bizModelNumber);
            if (IDUtils.isNotEmptyLong(bizModelId)) {
                Map<String, Long> validAccountInfo = getCurBizModelValidAccount(modelId, bizModelId, accountNumbers);
                validDataInfo.getValidAccountInfo().put(bizModelNumber, validAccountInfo);
            }
        }
        DynamicObjectCollection userObjects = QueryServiceHelper.query("bos_user", "id,number,name", new QFilter("number", QCP.in, userNumberInExcel).toArray());
        if (userObjects != null) {
            Map<String, Long> validUserInfo =
                    userObjects.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
            validDataInfo.setValidUserInfo(validUserInfo);
        }
        return validDataInfo;
    }

    private Map<String, Long> getCurBizModelValidAccount(Long modelId, Long bizModelId, Set<String> accountNumbers) {
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);
        // A null result leaves the permission filter off; otherwise only account numbers this
        // helper returns for READ can be found.
        Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(
                "Account", modelId, bizModelId, null,
                DimMembPermType.READ, true);
        // Accounts are also limited to the datasets of the business model, so an account outside
        // them counts as missing.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId)
                .and("dataset", QCP.in, datasetIds)
                .and("number", QCP.in, accountNumbers);
        if (permMembNumbers != null) {
            qFilter.and("number", QCP.in, permMembNumbers);
        }
        DynamicObjectCollection accountObjects = QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(),
                "id,number", qFilter.toArray());
        if (accountObjects != null) {
            return accountObjects.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
        }
        return new HashMap<>(0);
    }

    private Map<String, Long> getCurBizModelValidEntity(Long modelId, Long bizModelId, Long viewId, Set<String> entityNumbers) {
        // A null result leaves the permission filter off; otherwise only organization numbers this
        // helper returns for READ in the view can be found.
        Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(
                "Entity", modelId, bizModelId, viewId,
                DimMembPermType.READ, true);
        QFilter qFilter = new QFilter("model", QCP.equals, modelId)
                .and("number", QCP.in, entityNumbers);
        if (permMembNumbers != null) {
            qFilter.and("number", QCP.in, permMembNumbers);
        }
        // Without a view the member tree is queried; with one, eb_viewmember is used, and its
        // memberid column gives the id.
        if (IDUtils.isEmptyLong(viewId)) {
            DynamicObjectCollection entityObjects = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(),
                    "id,number", qFilter.toArray());
            if (entityObjects != null) {
                return entityObjects.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
            }
        } else {
            qFilter.and("view", QCP.equals, viewId);
            DynamicObjectCollection entityObjects = QueryServiceHelper.query("eb_viewmember",
                    "number,memberid", qFilter.toArray());
            if (entityObjects != null) {
                return entityObjects.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("memberid")));
            }
        }
        return new HashMap<>(0);
    }
}
