/*
 * Imports a spreadsheet of warning-recipient mappings and hands the valid rows back to the parent
 * view as ControlWarningRecipientMappingPojo objects; each row pairs one organization with one or
 * more persons. Uploads and removals on the attachment panel keep a JSON list of file URLs in the
 * page cache under "file_url". The OK button reads that list, parses each file as an XLSX
 * workbook, checks the header row, reads the data rows and drops blank ones. checkDatas then looks
 * up persons, administrative organizations and budget-organization members in batches, applies
 * permission and duplicate checks, and offers an error workbook for download before the form
 * closes. The download button serves an empty template instead.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ControlWarningRecipientMappingPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * Form plugin for the import dialog; it also listens to the attachment panel, so uploaded file
 * URLs are captured before the OK click.
 */
public class ControlWarningRecipientMappingImportPlugin extends AbstractFormPlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(ControlWarningRecipientMappingImportPlugin.class);
    private static final String BTN_OK = "btnok";
    private static final String BTN_DOWNLOAD = "btndownload";

    /**
     * Localized label for the enabled state; the status column counts as enabled only when its
     * text equals this label, ignoring case.
     */
    private static String getEnableCn(){
        return ResManager.loadKDString("启用", "ControlWarningRecipientMappingImportPlugin_16", "epm-eb-formplugin");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are routed through click, and the upload listener fills the page-cache URL
        // list that importData depends on.
        this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the newandcover control. Setting maxatmcount to 1 limits the panel to one
        // attachment, though the cached URL list and the import loop can still handle several.
        this.getView().setVisible(Boolean.FALSE, "newandcover");
        Map<String, Object> dataMap = new HashMap<>(16);
        // 设置附件最大上传数量
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }
    @Override
    public void click(EventObject evt){
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case BTN_OK:
                importData();
                break;
            case BTN_DOWNLOAD:
                downloadTemplate();
                break;
            default:
                break;
        }
    }

    /**
     * Throws a KDBizException carrying the message when it is non-empty; an empty or null message
     * lets the caller continue, which is how checkFileFormat signals success.
     */
    private void returnExceptionMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }

    private void importData() {
        // A missing or blank cache entry means no upload event has stored any URLs yet.
        String fileUrl = (String) getPageCache().get("file_url");
        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "ControlWarningRecipientMappingImportPlugin_2", "epm-eb-formplugin"));
        }
        // The cached JSON string is passed whole to UploadUtil, which returns the file streams for
        // the stored URLs.
        List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);
        List<XSSFWorkbook> uploadBooks = getXssfWorkbooks(inputStreams);

        // The header is checked before any data is read, so a wrong template fails with one
        // message instead of an error on every row.
        String message = checkFileFormat(uploadBooks);
        returnExceptionMessage(message);

        List<List<String>> dataList = new ArrayList<>(16);
        for (XSSFWorkbook workbook : uploadBooks) {
            BgExcelReader excelReader = BgExcelReader.getInstance().readByWorkbook(workbook);
            // Reads rows from index 2 onward, below the header row at index 1 that checkFileFormat
            // compares, over columns 0 to 7. Rows from all workbooks are merged into one list, so
            // the duplicate checks span files.
            List<List<String>> datas = excelReader.readString(2, 0, 7);
            dataList.addAll(datas);
        }
        if (CollectionUtils.isNotEmpty(dataList)) {
            // A row is dropped only when every cell is empty, so empty rows left in the sheet are
            // not reported as errors.
            dataList.removeIf(e -> {
                for (String str : e) {
                    if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(str)) {
                        return false;
                    }
                }
                return true;
            });
        }
        // If no rows are left, the import stops with an exception and the dialog stays open.
        if (CollectionUtils.isEmpty(dataList)) {
            returnExceptionMessage(ResManager.loadKDString("导入数据不能为空", "ControlWarningRecipientMappingImportPlugin_10", "epm-eb-formplugin"));
        }
        handleExcelDataList(dataList);
    }

    /**
     * The parent receives only the rows that produced a complete mapping. A result shorter than
     * the input means some rows failed; the notice goes to the parent because this view closes
     * right afterwards.
     */
    private void handleExcelDataList(List<List<String>> dataList) {
        List<ControlWarningRecipientMappingPojo> successList = checkDatas(dataList);
        this.getView().returnDataToParent(successList);
        if (successList.size() < dataList.size()){
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("导入数据存在错误，请查看详情。", "ControlWarningRecipientMappingImportPlugin_15", "epm-eb-formplugin"));
        }
        this.getView().close();
    }

    /**
     * Validates the rows in two passes. The first pass collects all codes so that persons,
     * organizations and members can be looked up in batches; the second checks each row against
     * those lookups. Columns used: 0 organization type, 2 view code, 4 organization code, 6 person
     * codes, 7 status. Each row's errors are joined into one extra cell and written to a
     * downloadable workbook. A pojo is returned whenever its org is set and at least one person
     * resolved, so a row with one unknown person among known ones can appear in both the result
     * and the error file.
     */
    @NotNull
    private List<ControlWarningRecipientMappingPojo> checkDatas(List<List<String>> dataList) {
        // 人员工号，dynamicobject
        Map<String, DynamicObject> persons = new HashMap<>(dataList.size());
        Map<String, DynamicObject> structOrgs = new HashMap<>(dataList.size());
        Map<String, Map<String, Member>> viewOrg = new HashMap<>(dataList.size());
        // The model and business model ids come from the form's custom parameters, and all view
        // and member lookups below are scoped to them.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        Long businessModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("businessmodel"));
        Set<String> personNums = new HashSet<>(16);
        Set<String> structOrgNums = new HashSet<>(16);
        //key:视图编码，value-预算组织
        Map<String, Set<String>> viewOrgMapping = new HashMap<>(dataList.size());
        List<ControlWarningRecipientMappingPojo> objList = new ArrayList<>(dataList.size());
        List<List<String>> errList = new ArrayList<>(16);
        // With orgType "0", rows labeled as administrative organizations are rejected; with "1",
        // rows labeled as budget organizations are rejected (see the mismatch check below).
        String orgType = this.getView().getFormShowParameter().getCustomParam("orgtype").toString();

        //查询一下组织、人员
        for (int i = 0; i < dataList.size(); i++) {
            List<String> row = dataList.get(i);
            // Only rows labeled as budget organizations are grouped by view code, because their
            // members must be resolved inside a view; every other label is collected as an
            // administrative organization code.
            String entryOrgType = row.get(0);
            //预算组织
            if (getBudgetOrg().equals(entryOrgType)){
                String viewNumber = row.get(2);
                // getOrDefault followed by put keeps one set per view code, so a code repeated
                // within a view is looked up only once.
                Set<String> bugOrg = viewOrgMapping.getOrDefault(viewNumber, new HashSet<>());
                bugOrg.add(row.get(4));
                viewOrgMapping.put(viewNumber, bugOrg);
            }else {
                if (StringUtils.isNotBlank(row.get(4))){
                    structOrgNums.add(row.get(4));
                }
            }
            String personNumber = row.get(6);
            if (StringUtils.isNotBlank(personNumber)) {
                // Person codes are comma separated, and blank pieces are skipped; for example,
                // "u1,,u2" yields u1 and u2.
                String[] personNumbers = personNumber.split(",");
                if (personNumbers !=null){
                    for (String number : personNumbers) {
                        if (StringUtils.isNotBlank(number)) {
                            personNums.add(number);
                        }
                    }
                }
            }

        }

        // The business model record is used only for its name in the message about views outside
        // the business model.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(businessModelId,"eb_businessmodel");

        if (!personNums.isEmpty()){
            // All person codes are fetched in one query. persons is keyed by user number, and when
            // a number appears twice the later record wins.
            DynamicObjectCollection bosUser = QueryServiceHelper.query("bos_user", "id,number,name",
                    QFBuilder.newQFilter().add("number", "in", personNums).toArray());
            if (bosUser != null && !bosUser.isEmpty()) {
                persons = bosUser.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e, (o1, o2) -> o2));
            }
        }

        if (!structOrgNums.isEmpty()){
            // Administrative organizations are likewise fetched in one query and keyed by number.
            DynamicObjectCollection orgs = QueryServiceHelper.query("bos_adminorg", "id, number",
                    QFBuilder.newQFilter().add("number", "in", structOrgNums).toArray());
            if (orgs!=null && !orgs.isEmpty()){
                structOrgs =  orgs.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e));
            }
        }
        // Views of the model's Entity dimension, mapped from number to id. A view code missing
        // from this map is skipped below and later reported as nonexistent.
        DynamicObjectCollection views =QueryServiceHelper.query("eb_dimensionview", "id, number",
                QFBuilder.newQFilter().add("model", "=",modelId).add("dimension.number", "=", "Entity").toArray());
        Map<String, Long> viewMap = views.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id")));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Ids of the Entity views in the business model's view group. A view that exists in the
        // model but is not in this list gets the "not in business model" error.
        List<Long> viewIds = modelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(businessModelId, "Entity");
        //查询预算组织
        for (Map.Entry<String, Set<String>> entry : viewOrgMapping.entrySet()) {
            // Resolves each collected member code within its view through the model cache.
            Long viewId = viewMap.get(entry.getKey());
            if (viewId==null){
                continue;
            }
            Map<String, Member> memberMap = viewOrg.getOrDefault(entry.getKey(), new HashMap<>());
            for (String memberNumber : entry.getValue()) {
                if (!memberMap.containsKey(memberNumber)) {
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),viewId, memberNumber);
                    // Null results and analyze members are left out of the map, so those codes
                    // later fail with the "not in view" message.
                    if (member!=null && !member.isAnalyzeMember()){
                        memberMap.put(memberNumber, member);
                    }
                }
            }
            viewOrg.put(entry.getKey(), memberMap);
        }
        //权限
        Map<String, Set<Long>> permMap = new HashMap<>(viewIds.size());
        // For each business-model view, loads the view record to get its number, then gets the
        // Entity member ids the user may read there. permMap is keyed by view number so it can be
        // matched against the spreadsheet column.
        for (Long viewId : viewIds) {
            DynamicObject viewDyn = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
            String viewNumber = viewDyn.getString("number");
            Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, businessModelId, viewId, DimMembPermType.READ, true);
            permMap.put(viewNumber, permMembIds);
        }

        for (int i = 0; i < dataList.size(); i++) {
            List<String> errMsgList = new ArrayList<>(16);
            ControlWarningRecipientMappingPojo mapObj = new ControlWarningRecipientMappingPojo();
            List<String> row = dataList.get(i);
            String orgNumber = row.get(4);
            String entryOrgType = row.get(0);
            // Checks the row's type against the header's orgType. Combinations not rejected here
            // fall through, and any label other than budget organization goes to the
            // administrative branch.
            if (("0".equals(orgType) && getStrutureOrg().equals(entryOrgType)) || ("1".equals(orgType) && getBudgetOrg().equals(entryOrgType))){
                errMsgList.add(ResManager.loadKDString("分录组织类型与单头组织类型不匹配，请检查", "ControlWarningRecipientMappingImportPlugin_30", "epm-eb-formplugin"));
            }else if (getBudgetOrg().equals(entryOrgType)){
                // The budget checks run in order and stop at the first failure: blank org code,
                // blank view code, unknown view, view outside the business model, member missing
                // from the view, then read permission. Example: for the row ("预算组织", "", "V1", "",
                // "E01", ...), where V1 is an Entity view of the business model and E01 is a
                // readable non-analyze member, org is set to E01's member id, the view to V1's id,
                // and the type to epm_entitymembertree.
                if (StringUtils.isBlank(orgNumber)) {
                    errMsgList.add(ResManager.loadKDString("组织编码不能为空", "ControlWarningRecipientMappingImportPlugin_18", "epm-eb-formplugin"));
                }else if (StringUtils.isBlank(row.get(2))){
                    errMsgList.add(ResManager.loadKDString("组织类型为“预算组织”时，组织视图编码必填", "ControlWarningRecipientMappingImportPlugin_27", "epm-eb-formplugin"));
                }else if (!viewOrg.containsKey(row.get(2))){
                    errMsgList.add(ResManager.loadResFormat("编制视图编码“%1”不存在", "ControlWarningRecipientMappingImportPlugin_28", "epm-eb-formplugin", row.get(2)));
                } else if(!viewIds.contains(viewMap.get(row.get(2)))){
                    errMsgList.add(ResManager.loadResFormat("视图“%1”不在业务模型“%2”内", "ControlWarningRecipientMappingImportPlugin_32", "epm-eb-formplugin", row.get(2),dynamicObject.getString("name")));
                }else if (!viewOrg.get(row.get(2)).containsKey(orgNumber)
                        || viewOrg.get(row.get(2)).get(orgNumber) ==null){
                    errMsgList.add(ResManager.loadResFormat("视图“%1”中不存在“%2”组织编码", "ControlWarningRecipientMappingImportPlugin_29", "epm-eb-formplugin", row.get(2), orgNumber));
                }else {
                    Long orgId = viewOrg.get(row.get(2)).get(orgNumber).getId();
                    Set<Long> permMembIds = permMap.get(row.get(2));
                    // A view with no entry in permMap has no permission set, so its member is
                    // accepted without a permission check.
                    if (permMembIds!=null && !permMembIds.contains(orgId)){
                        errMsgList.add(ResManager.loadResFormat("无成员“%1”的使用权限", "ControlWarningRecipientMappingImportPlugin_31", "epm-eb-formplugin", orgNumber));
                    }else {
                        mapObj.setOrg(orgId);
                        mapObj.setBgOrgView(viewMap.get(row.get(2)));
                        mapObj.setOrgTypeItem("epm_entitymembertree");
                    }
                }
            }else {
                // In the administrative branch, the number must match a bos_adminorg record from
                // the batch query.
                if (!structOrgs.containsKey(orgNumber)) {
                    errMsgList.add(ResManager.loadResFormat("组织%1不存在", "ControlWarningRecipientMappingImportPlugin_11", "epm-eb-formplugin", orgNumber));
                }else {
                    mapObj.setOrg(structOrgs.get(orgNumber).getLong("id"));
                    mapObj.setOrgTypeItem("bos_adminorg");
                }
            }

            if (StringUtils.isNotBlank(orgNumber)) {
                //校验组织，一行只能有一个组织，不能重复
                String[] orgMembers = orgNumber.split(",");
                // A comma means several organizations in one cell, which is refused; the root and
                // duplicate checks run only for a single code.
                if (orgMembers!=null && orgMembers.length>1){
                    errMsgList.add(ResManager.loadKDString("同一行只能填写一个组织", "ControlWarningRecipientMappingImportPlugin_21", "epm-eb-formplugin"));
                }else {
                    if ("Entity".equals(orgNumber)){
                        errMsgList.add(ResManager.loadKDString("组织根节点Entity不能导入", "ControlWarningRecipientMappingImportPlugin_20", "epm-eb-formplugin"));
                    }
                    // Compares this row with every other row. When another row has the same org
                    // code, this row gets an error and its org is cleared, so every row sharing
                    // that code is left out of the result, not just the later ones. The disjoint
                    // test always passes for such rows, because equal codes are a common element.
                    for (int j = 0; j < dataList.size(); j++) {
                        if (i != j) {
                            List<String> strings = dataList.get(j);
                            boolean disjoint = Collections.disjoint(row, strings);
                            if (!disjoint) {
                                if (row.get(4).equals(strings.get(4))) {
                                    errMsgList.add(ResManager.loadKDString("存在组织重复的行", "ControlWarningRecipientMappingImportPlugin_12", "epm-eb-formplugin"));
                                    mapObj.setOrg(null);
                                }
                            }
                        }
                    }
                }
            }

            String personNumber = row.get(6);
            if (StringUtils.isNotBlank(personNumber)) {
                String[] personNumbers = personNumber.split(",");
                // Each non-blank unknown code adds an error, and each known code adds its user id.
                // Blank pieces reach the else branch and add nothing, because blank codes were
                // never put into persons.
                List<Long> personIds = new ArrayList<>(personNumbers.length);
                for (String number : personNumbers) {
                    if (StringUtils.isNotBlank(number) && !persons.containsKey(number)) {
                        errMsgList.add(ResManager.loadResFormat("人员%1不存在", "ControlWarningRecipientMappingImportPlugin_14", "epm-eb-formplugin", number));
                    } else {
                        if (persons.get(number)!=null){
                            personIds.add(persons.get(number).getLong("id"));
                        }
                    }
                }
                // The id list may be empty, and an empty list keeps the pojo out of the result.
                mapObj.setPersons(personIds);
            } else {
                errMsgList.add(ResManager.loadKDString("人员工号不能为空", "ControlWarningRecipientMappingImportPlugin_19", "epm-eb-formplugin"));
            }

            // A blank status leaves the pojo's status unset; any non-blank text other than the
            // enabled label sets it to false.
            String status = row.get(7);
            if (StringUtils.isNotBlank(status)) {
                mapObj.setStatus(status.equalsIgnoreCase(getEnableCn()));
            }
            if (!errMsgList.isEmpty()) {
                // The joined messages are appended to the row list itself as a cell after the data
                // columns, so the same list in dataList changes too.
                row.add(String.join(",", errMsgList));
                errList.add(row);
            }
            if (mapObj.getOrg()!=null && mapObj.getPersons()!=null && !mapObj.getPersons().isEmpty()) {
                objList.add(mapObj);
            }
        }
        // The error file is offered only when some row failed, and its download action is queued
        // before the parent receives the data.
        if (!errList.isEmpty()){
            downloadImportErrorExcel(errList);
        }
        return objList;
    }

    /**
     * Parses each stream into an XSSFWorkbook. Any failure, such as a file that is not XLSX,
     * becomes one format error for the whole upload, and no workbook list is returned.
     */
    protected List<XSSFWorkbook> getXssfWorkbooks(List<InputStream> inputStreams) {
        List<XSSFWorkbook> xssfWorkbooks = new ArrayList<>();
        try {
            for (InputStream inputStream : inputStreams) {
                XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
                xssfWorkbooks.add(xssfWorkbook);
            }
            return xssfWorkbooks;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "ControlWarningRecipientMappingImportPlugin_3", "epm-eb-formplugin"));
        }
    }

    /**
     * For each workbook, compares sheet 0, row index 1, with getHeaderData column by column. The
     * do-while keeps advancing while the trimmed cell text equals the expected header, jumps to
     * the next workbook once all headers match, and returns the format error at the first
     * mismatch. A missing header row gets its own message, while a missing cell throws and the
     * catch turns that into the format error. An empty string means every workbook passed.
     */
    private String checkFileFormat(List<XSSFWorkbook> uploadBooks) {
        try {
            books:
            for (XSSFWorkbook uploadBook : uploadBooks) {
                XSSFSheet uploadSheet = uploadBook.getSheetAt(0);
                XSSFRow row2 = uploadSheet.getRow(1);
                if (row2 == null) {
                    return ResManager.loadKDString("上传的文件没有获取到表头信息，请下载正确格式的模板。", "ControlWarningRecipientMappingImportPlugin_4", "epm-eb-formplugin");
                }
                Map<String, Header> sheetHeaderMap = getHeaderData();
                Iterator iterator = sheetHeaderMap.entrySet().iterator();
                Map.Entry<String, Header> entry;
                int colNum;
                do {
                    if (!iterator.hasNext()) {
                        // 表头全部匹配，继续校验下一个文件
                        continue books;
                    }
                    entry = (Map.Entry) iterator.next();
                    colNum = Integer.parseInt(entry.getKey());
                } while (row2.getCell(colNum).getStringCellValue().trim().equals(entry.getValue().getHeader()));
                return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "ControlWarningRecipientMappingImportPlugin_3", "epm-eb-formplugin");
            }
        } catch (Exception e) {
            return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "ControlWarningRecipientMappingImportPlugin_3", "epm-eb-formplugin");
        }
        return "";
    }

    /**
     * Expected header text keyed by zero-based column index as a string. The LinkedHashMap keeps
     * columns 0 to 7 in order, so checkFileFormat finds the leftmost mismatch. These are the same
     * indexes read in checkDatas.
     */
    protected Map<String, Header> getHeaderData() {
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        headerMap.put("0", new Header(ResManager.loadKDString("组织类型", "ControlWarningRecipientMappingImportPlugin_22", "epm-eb-formplugin"), null));
        headerMap.put("1", new Header(ResManager.loadKDString("组织视图名称", "ControlWarningRecipientMappingImportPlugin_23", "epm-eb-formplugin"), null));
        headerMap.put("2", new Header(ResManager.loadKDString("组织视图编码", "ControlWarningRecipientMappingImportPlugin_24", "epm-eb-formplugin"), null));
        headerMap.put("3", new Header(ResManager.loadKDString("组织名称", "ControlWarningRecipientMappingImportPlugin_5", "epm-eb-formplugin"), null));
        headerMap.put("4", new Header(ResManager.loadKDString("组织编码*", "ControlWarningRecipientMappingImportPlugin_6", "epm-eb-formplugin"), null));
        headerMap.put("5", new Header(ResManager.loadKDString("人员名称", "ControlWarningRecipientMappingImportPlugin_7", "epm-eb-formplugin"), null));
        headerMap.put("6", new Header(ResManager.loadKDString("人员工号*（可多选用逗号分隔）", "ControlWarningRecipientMappingImportPlugin_8", "epm-eb-formplugin"), null));
        headerMap.put("7", new Header(ResManager.loadKDString("状态", "ControlWarningRecipientMappingImportPlugin_9", "epm-eb-formplugin"), null));
        return headerMap;
    }


    /**
     * Localized label compared with column 0 to mark budget-organization rows.
     */
    private static String getBudgetOrg() {
        return ResManager.loadKDString("预算组织", "ControlWarningRecipientMappingPlugin_15", "epm-eb-formplugin");
    }

    /**
     * Localized administrative label, used only in the mismatch check against the header type.
     */
    private static String getStrutureOrg() {
        return ResManager.loadKDString("行政组织", "ControlWarningRecipientMappingPlugin_16", "epm-eb-formplugin");
    }

    /**
     * Writes the error rows, each with its appended message cell, into the classpath template from
     * row index 2, column 0, matching the import layout. It then has the client download the
     * result under the localized error file name.
     */
    private void downloadImportErrorExcel(List<List<String>> errList) {
        String fileName = ResManager.loadKDString("接收人映射导入出错详情.xlsx", "ControlWarningRecipientMappingImportPlugin_13", "epm-eb-formplugin");
        String tempPath = "controlwarning/controlwarningrecipientmapping.xlsx";
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(tempPath);
        excelWriter.setStarPosition(2, 0);
        for (List<String> row : errList) {
            excelWriter.createRow(row);
        }
        String url = excelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    /**
     * Writes the export template workbook into memory and saves it to the temp file cache under a
     * name suffixed with the current date as yyyyMMdd, then has the client download it. Any
     * failure is logged and reported as a missing template.
     */
    private void downloadTemplate() {
        String fileName = ResManager.loadResFormat("接收人映射清单_%1", "ControlWarningRecipientMappingImportPlugin_0", "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd"));
        ByteArrayInputStream inStream = null;
        ByteArrayOutputStream outStream = null;
        Workbook workbook = ControlWarningRecipientMappingPlugin.getExportTemp();
        try {
            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("读取的模板不存在，请检查", "ControlWarningRecipientMappingImportPlugin_1", "epm-eb-formplugin"));
        } finally {
            // The input stream is closed in finally whether or not saving succeeded; a failed
            // close is only logged.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String fileUrl = (String) getPageCache().get("file_url");
        List<String> urls = null;
        if (fileUrl == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add(((Map<String, String>) url).get("url"));
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String fileUrl = (String) getPageCache().get("file_url");
        if (fileUrl == null) {
            return;
        }
        List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = ((Map<String, String>) object).get("url");
            urls.remove(url);
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }
}
