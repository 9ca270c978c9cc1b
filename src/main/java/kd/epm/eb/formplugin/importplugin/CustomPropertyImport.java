/*
 * Runs the upload-and-import dialog that creates or updates a model dimension's custom properties
 * and their values from Excel sheets, and serves the blank template. Uploaded file URLs are kept
 * as a JSON list in the page cache by the upload listeners, then turned into temp-file streams and
 * POI workbooks when OK is clicked. Each workbook's first sheet is read from its fourth row on:
 * rows are validated against the stored two-level structure (sysMember) and the rows already taken
 * from the file (impMember), then written in new or update mode. Rejected rows are copied into a
 * separate error workbook that is offered for download, and afterwards the member property cache
 * version is refreshed.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.CustomEntity;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * 自定义属性导入插件
 * </p>
 */
public class CustomPropertyImport extends AbstractFormPlugin implements UploadListener {
    /**
     * <p>
     * 确定<上传成功>按钮
     * </p>
     */
    public static final String BTNOK = "btnok";
    /**
     * <p>
     * 下载<模板数据>按钮
     * </p>
     */
    public static final String BTNDOWNLOAD = "btndownload";
    /**
     * <p>
     * 导入界面
     * </p>
     */
    public static final String IMPORT_PAGE = "importPage";

    /**
     * <p>
     * 当前导入是否为新增导入。
     * <ul>
     * <li>true：新增导入</li>
     * <li>false：更新导入</li>
     * </ul>
     * </p>
     */
    private boolean addNew = false;
    /**
     * 日志
     */
    private final static Log log = LogFactory.getLog(CustomPropertyImport.class);
    /**
     * 模板数据缓存key
     */
    private static final String CACHE_TEMPLATEDATA = "templateDataCache";
    /**
     * Carriage-return character; together with LINE_FEED it is used to reject property and value
     * names that span several lines.
     */
    private static final char ENTER = (char) 13;
    /**
     * 换行符
     */
    private static final char LINE_FEED = (char) 10;

    /**
     * Set by returnErrorTip whenever any row is rejected; click resets it before each workbook so
     * that only workbooks with at least one rejected row are collected into errorBooks.
     */
    private boolean erroFlag = false;

    /**
     * Properties already stored for the current model and dimension, each holding its values in
     * its parent list; reloaded from the database at the start of every workbook and after each
     * new property is saved, so that freshly saved properties carry their ids.
     */
    private List<CustomEntity> sysMember = new LinkedList<>();

    /**
     * Properties collected from the import file, each with the values read for it in its parent
     * list; filled row by row in handleProperties and read again by the save methods and by the
     * cache refresh in click.
     */
    private List<CustomEntity> impMember = new LinkedList<>();

    /**
     * Registers this plugin for clicks on the OK and template-download buttons and as the upload
     * listener of the attachment panel, so that upload and afterRemove keep the file URL list in
     * the page cache.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK, BTNDOWNLOAD);
        // 上传控件
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * Handles the OK button: reads the import mode, loads the uploaded streams, rejects the
     * request if nothing was uploaded or the header row is wrong, then imports each workbook in
     * turn; the download button only produces the template.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (BTNOK.equals(key)) {
            // The mode is read once per click and kept in a field, because checkNumber,
            // checkCustomNumber and handleProperties all branch on it while the rows are
            // processed.
            addNew = isAddnew();
            try {
                // 获取导入的流数据
                List<InputStream> inportStreams = this.getInportStreams();
                // 判断是否上传了文件
                String message = this.checkTemplate(inportStreams);
                // Throws a KDBizException when checkTemplate returned a message; the catch block
                // below turns it into a new KDBizException carrying the same text.
                this.returnExceptionMessage(message);
                // workbook转换时异常捕获
                List<Workbook> uploadBooks = this.getXSSFWorkbooks(inportStreams);
                // 判断模板格式是否正确
                message = this.checkFileFormat(uploadBooks);
                // A header mismatch in any workbook stops the whole import here, before a single
                // row has been read or saved.
                this.returnExceptionMessage(message);
                //错误book
                List<Workbook> errorBooks = new ArrayList<>();
                for (Workbook uploadBook : uploadBooks) {
                    // Rows from an earlier workbook must not mark this one as failed, so the flag
                    // is reset before each workbook is handled.
                    this.erroFlag = false;
                    // Marks the parent view's page cache with importUpdate set to true before
                    // every workbook, whether or not its rows turn out to be valid.
                    getView().getParentView().getPageCache().put("importUpdate", "true");
                    // Valid rows are saved inside handleProperties even when other rows of the
                    // same workbook are rejected, so a partly failed import still writes its good
                    // rows.
                    this.handleProperties(uploadBook, errorBooks);
                }
                // Only when no workbook produced rejected rows is success reported to the parent
                // view and the dialog closed; otherwise the dialog stays open and one download is
                // offered for each error workbook.
                if (errorBooks.size() == 0) {
                    // 导入成功
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功","CustomPropertyImport_0","epm-eb-formplugin",new Object[0]));
                    this.getView().returnDataToParent(IMPORT_PAGE);
                    this.getView().close();
                } else {
                    // 数据导入不正确，请查看详情
                    String fileName;
                    this.getView().showTipNotification(ResManager.loadKDString("数据导入错误，请查看详情。","CustomPropertyImport_1","epm-eb-formplugin",new Object[0]));
                    for (Workbook  errorBook: errorBooks) {
                        fileName = ResManager.loadKDString("数据导入出错详情","CustomPropertyImport_2","epm-eb-formplugin",new Object[0]);
                        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                        // Each error workbook is written through POIUtils and the resulting
                        // address is sent to the client as a download action; all files share the
                        // same localized file name.
                        clientViewProxy.addAction("download", CustomPropertyImport.writeFile(errorBook, fileName));
                    }
                }
            } catch (Exception e) {
                // 判断属性导入时异常
                log.error(e.getMessage(), e);
                // Every exception, including the validation messages thrown above, is logged and
                // rethrown as a KDBizException with the original message text.
                throw new KDBizException(e.getMessage());
            } finally {
                //自定义属性导入后，刷新影响的维度的缓存版本
                List<Long> ids = impMember.stream().map(CustomEntity::getProperty)
                        .filter(Objects::nonNull).distinct().collect(Collectors.toList());
                // This block runs even when the import fails. With a dimension id in the form
                // parameters the version is refreshed for that dimension; without one, the
                // distinct non-null property values of the collected impMember entries are passed
                // instead.
                Long dimensionId = getDimensionId();
                if (IDUtils.isNotNull(dimensionId)) {
                    MemberPropCacheService.updateVersion(getModelid(), dimensionId);
                } else {
                    MemberPropCacheService.updateVersion(getModelid(), ids);
                }
                //自定义属性变更需要清理
                EventBusUtil.asyncPost(new PropValueChangeEvent(getModelId()));
            }
        } else if (BTNDOWNLOAD.equals(key)) {
            // Builds the template workbook and pushes it to the client as a download.
            this.getTemplateData();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * The template description is built once per page and then cached as a Base64-serialized
     * ImportEntity under CACHE_TEMPLATEDATA, so repeated downloads deserialize it instead of
     * loading the localized strings again.
     */
    protected void getTemplateData() {
        ImportEntity importEntity = new ImportEntity();
        String cache = this.getPageCache().get(CACHE_TEMPLATEDATA);
        if (cache != null) {
            importEntity = (ImportEntity) SerializationUtils.deSerializeFromBase64(cache);
        } else {
            importEntity.setTemplateName(ResManager.loadKDString("自定义属性模板", "CustomPropertyImport_3", "epm-eb-formplugin", new Object[0]));
            importEntity.setSheetTitle(ResManager.loadKDString("自定义属性—导入", "CustomPropertyImport_4", "epm-eb-formplugin", new Object[0]));
            importEntity.setSheetNotes(ResManager.loadKDString("红色*必填。更新功能不可更新属性编码、属性名称和属性值编码。只更新填写了数据的属性，不填不更新。多个属性值需要和属性一一对应。",
                    "CustomPropertyImport_5", "epm-eb-formplugin", new Object[0]));
            //修改为有序的map
            Map<String, Header> headerMap = new LinkedHashMap<>(16);
            headerMap.put("0", new Header(ResManager.loadKDString("*属性编码", "CustomPropertyImport_6", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("必填项", "CustomPropertyImport_7", "epm-eb-formplugin", new Object[0])));
            headerMap.put("1", new Header(ResManager.loadKDString("*属性名称", "CustomPropertyImport_8", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("必填项", "CustomPropertyImport_7", "epm-eb-formplugin", new Object[0])));
            headerMap.put("2", new Header(ResManager.loadKDString("*属性值编码", "CustomPropertyImport_9", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("必填项", "CustomPropertyImport_7", "epm-eb-formplugin", new Object[0])));
            headerMap.put("3", new Header(ResManager.loadKDString("*属性值名称", "CustomPropertyImport_10", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("必填项", "CustomPropertyImport_7", "epm-eb-formplugin", new Object[0])));
            // These four header titles must stay identical to the ones returned by getHeaderInfo,
            // because uploaded files are validated against that list.
            importEntity.setSheetHeaderMap(headerMap);
            this.getPageCache().put(CACHE_TEMPLATEDATA, SerializationUtils.serializeToBase64(importEntity));
        }
        FileImportUtils instance = FileImportUtils.getInstance(importEntity);
        XSSFWorkbook xssfWorkbook = instance.createImportTemplate();
        String url = instance.saveFileAsUrl(xssfWorkbook, importEntity.getTemplateName());
        // A download action is sent only when saving the template produced a non-empty URL;
        // otherwise the click has no visible effect.
        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
    }

    /**
     * Returns the dimensionId custom parameter passed when the form was opened; it is null when
     * the caller did not set it, which click checks before choosing how to refresh the cache.
     */
    private Long getDimensionId() {
        return (Long) getView().getFormShowParameter().getCustomParam("dimensionId");
    }

    /**
     * Returns the model custom parameter of this form, which scopes every property query, the main
     * and sub model lookup, and every new property saved.
     */
    private Long getModelid() {
        return (Long) getView().getFormShowParameter().getCustomParam("model");
    }

    /**
     * @param wb :
     * @return String
     * @description 通过POI写文件
     **/

    private static String writeFile(Workbook wb, String fileName) throws IOException {
       // Hands the workbook to POIUtils and returns its result, which click sends to the client as
       // a download address.
       return POIUtils.writeFile(wb,fileName);
    }

    //导入错误提示
    private static String errorMessage = "";

    /**
     * <h1>属性导入功能</h1>
     *
     * @param uploadBook 导入的表
     */
    private void handleProperties(Workbook uploadBook, List<Workbook> errorBooks) {
        // Only the first sheet is imported; any further sheets in the workbook are ignored.
        Sheet uploadBookSheet = uploadBook.getSheetAt(0);
        // 如果在导入过程中出现错误,则返回错误文件
        Workbook errorBook = new XSSFWorkbook();
        // 错误文件Sheet
        Sheet errorBookSheet = this.getErrorBookSheet(errorBook, uploadBookSheet);
        // 获取列数
        int num = this.getHeaderInfo().size();
        // 获取模型上该树形的结构
        sysMember = this.getStructOfMember();
        // Property codes already met in this file; getCustomEntity uses it to decide whether a row
        // starts a new property or adds another value to one already collected.
        List<String> updateData = new ArrayList<>(16);
        CustomEntity customEntity = null;
        int lastRowNum = uploadBookSheet.getLastRowNum();
        Cell uploadcell1;
        Cell uploadcell2;
        DynamicObject value;
        Map<String, Map<String, DynamicObject>> valueObjectMap = new HashMap<>(16);
        // Collects the ids of every model related to the current one: all sub models, their
        // grandson models, the direct main model and that main model's own main model.
        Set<Long> ids = BgmdMainSubControlHelper.getInstance().getAllSubIds(this.getModelid());
        List<DynamicObject> grandSubs = BgmdMainSubControlHelper.getInstance().getAllGrandSonModel(ids);
        grandSubs.forEach(e -> {
            ids.add(e.getLong("id"));
        });
        DynamicObject mainModel = BgmdMainSubControlHelper.getInstance().getMainModel(this.getModelid());
        if (mainModel != null) {
            // 添加兄弟
            Long mainId = mainModel.getLong("id");
            ids.add(mainId);
            // 支持向上一级回溯
            DynamicObject grandModel = BgmdMainSubControlHelper.getInstance().getMainModel(mainId);
            if (grandModel != null) {
                ids.add(grandModel.getLong("id"));
            }
        }
        // Maps each property code to the set of value codes stored under that code in any related
        // model; checkCustomNumber uses it to reject value codes already used elsewhere in the
        // main and sub model structure.
        Map<String, Set<String>> mapAll = new HashMap<>(16);
        // 特殊处理,查询当前体系主体所有的下属
        if (CollectionUtils.isNotEmpty(ids)) {
            QFilter qFilter = new QFilter("property.model", "in", ids);
            DynamicObjectCollection allPropertyValues = QueryServiceHelper.query("eb_custompropertyvalue",
                    "number,name,property.name,property.number, syncstatus", qFilter.toArray());
            for (DynamicObject allPropertyValue : allPropertyValues) {
                value = allPropertyValue;
                // Grouping is by property code, not property id, so values of same-coded
                // properties in different related models share one set and one object map.
                Set<String> set = mapAll.computeIfAbsent(value.getString("property.number"),  e->new HashSet<>(16));
                set.add(value.getString("number"));
                Map<String, DynamicObject> objectMap = valueObjectMap.computeIfAbsent(value.getString("property.number"), e->new HashMap<>());
                objectMap.put(value.getString("number"), value);
            }
        }
        // Maps property code to value code and value name for the current model only; it stays
        // empty unless checkModelType reports 1 for this model.
        Map<String, Map<String, String>> mapSelf = new HashMap<>(16);
        // 自身
        if (1 == BgmdMainSubControlHelper.getInstance().checkModelType(this.getModelid())) {
            // Sets the shared message that checkCustomNumber returns for values whose syncstatus
            // is not empty, filled with the main model's name.
            errorMessage = ResManager.loadResFormat("主体系 %1 管控的基础资料，不允许进行此操作。",
                    "BgmdMainSubControlHelper_1", "epm-eb-formplugin", new Object[]{BgmdMainSubControlHelper.getInstance().getMainModelName(this.getModelid())});
            QFilter qFilter = new QFilter("property.model", "=", this.getModelid());
            DynamicObjectCollection propertyValues = QueryServiceHelper.query("eb_custompropertyvalue",
                    "number,name,property.name,property.number, syncstatus", qFilter.toArray());
            for (DynamicObject propertyValue : propertyValues) {
                value = propertyValue;
                Map<String, String> mapValue = mapSelf.computeIfAbsent(value.getString("property.number"), e->new HashMap<>());
                mapValue.put(value.getString("number"), value.getString("name"));
                // Values of the current model are put into the same valueObjectMap after the
                // related models' values, so for a repeated property code and value code this
                // model's record replaces the related one.
                Map<String, DynamicObject> objectMap = valueObjectMap.computeIfAbsent(value.getString("property.number"), e->new HashMap<>());
                objectMap.put(value.getString("number"), value);
            }
        }
        // 循环所有的行数
        for (int i = 3; i <= lastRowNum; i++) {
            // getRow returns null for a row that was never written; such a row ends the import
            // like an empty row.
            Row uploadRow = uploadBookSheet.getRow(i);
            // Rows 0 to 2 hold the title, notes and header, so data starts at index 3; a missing
            // row or a row whose four cells are all empty ends the loop, so rows after a gap are
            // never read.
            if (uploadRow == null) {
                break;
            }
            // The first four cells are joined only to test for an entirely blank row; for example
            // cells "", "", "", "" give an empty string and end the loop, while a single filled
            // cell keeps the row.
            StringBuilder str  = new StringBuilder();
            for (int i1 = 0; i1 < 4; i1++) {
                str.append(this.getStringValue(uploadRow.getCell(i1), this.getCellTypeEnum(uploadRow.getCell(i1))));
            }
            if (str.toString().isEmpty()) {
                break;
            }
            // The error sheet gets a row at the same index for every non-blank row, with the
            // original cells shifted one column right so that column 0 is free for the message.
            Row errorRow = errorBookSheet.createRow(i);
            this.copyRow(uploadRow, errorRow, num);
            // number name
            int columnNumber = 0;
            uploadcell1 = uploadRow.getCell(columnNumber++);
            String  number_value = this.getStringValue(uploadcell1, this.getCellTypeEnum(uploadcell1));
            uploadcell2 = uploadRow.getCell(columnNumber++);
            String  nameValue = this.getStringValue(uploadcell2, this.getCellTypeEnum(uploadcell2));
            // 校验属性编码和属性名称
            String message = this.checkNumber(number_value, nameValue);
            if (!StringUtils.isEmpty(message)) {
                this.returnErrorTip(message, errorRow, errorBook);
                // 属性部分出错则跳过该行
                continue;
            } else {
                // 获取或构建该属性编码对应的导入对象
                customEntity =   this.getCustomEntity(updateData,customEntity, number_value, nameValue);
                if (customEntity != null) {
                    uploadcell1 = uploadRow.getCell(columnNumber++);
                    String customNumber = this.getStringValue(uploadcell1, this.getCellTypeEnum(uploadcell1));
                    uploadcell2 = uploadRow.getCell(columnNumber);
                    String customName = this.getStringValue(uploadcell2, this.getCellTypeEnum(uploadcell2));
                    // 判断属性值编码是否存在,为空时报错
                    message = this.checkCustomNumber(customEntity, customNumber, customName, mapSelf.get(number_value), mapAll.get(number_value), valueObjectMap.get(number_value));
                    if (!StringUtils.isEmpty(message)) {
                        this.returnErrorTip(message, errorRow, errorBook);
                        // 删除导入错误的数据
                        String number = customEntity.getNumber();
                        // Undoes the collection of this property when the value is rejected:
                        // impMember entries with this code and no accepted values are removed, and
                        // the code leaves updateData so that a later row with the same code starts
                        // a new entity.
                        impMember.removeIf(next -> number.equals(next.getNumber()) && next.getParent().size() == 0);
                        updateData.removeIf(s -> number.equals(s));
                    } else {
                        // 如果导入成功则构建insert对象
                        this.buildImember(customEntity, customNumber, customName);
                    }
                    //正式导入定义属性时，总体定义属性过多。 过多则记录错误
                    this.verifyOutOfRange(errorBook, errorRow);
                }

            }

        }
        // 如果错误文件不存在则不返回
        if (this.erroFlag) {
            // The error workbook is returned only when at least one row was rejected; otherwise it
            // is discarded.
            errorBooks.add(errorBook);
        }
        // In new mode impMember is emptied after saving so the next workbook starts empty; in
        // update mode it is kept, so its entries are still present when the next workbook is read
        // and when the cache refresh in click runs.
        if (addNew) {
            this.saveImportDataLeft();
            impMember.clear();
        } else {
            // 如果是更新 则更新数据
            this.updateImportData();
        }

    }

    /**
    * @Description: 收集导入的数据
    * @Param: [customEntity, customNumber, customName]
    * @return: void
    */
    private void buildImember(CustomEntity customEntity, String customNumber, String customName) {
        // Appends one value entity, holding only its code and name, to the property's parent list,
        // creating the list if it is null. The property is added to impMember only when no entry
        // with the same code is there yet; entities from the two-argument getCustomEntity are
        // already present, so they are not added twice.
        List<CustomEntity> parent = customEntity.getParent();
        if (parent == null) {
            parent = new LinkedList<>();
        }
        CustomEntity customEntitys = new CustomEntity();
        customEntitys.setNumber(customNumber);
        customEntitys.setName(customName);
        parent.add(customEntitys);
        customEntity.setParent(parent);
        // 如果该属性尚未收集 则收集
        if (!judgeCustomDelete(customEntity)) {
            impMember.add(customEntity);
        }

    }

    /*
    * @Description:  判断该自定义属性编码是否已收集
    * @Param: [customEntity]
    * @return: boolean
    */
    private boolean judgeCustomDelete(CustomEntity customEntity) {
        // 自定义属性编码不重复进行收集,只收集一次
        for (CustomEntity entity : impMember) {
            // Matching is by property code alone; the name plays no part, so two collected
            // entities with the same code count as one.
            if (customEntity.getNumber().equals(entity.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /*
    * @Description: 判断自定义属性是否超过总数 超过则记录错误
    * @Param: [errorBook, errorRow]
    * @return: void
    */
    private void verifyOutOfRange(Workbook errorBook,Row errorRow) {
        // 系统中不存在的导入属性编码
        Set<String> customEntityList = new HashSet<>();
        // Counts the collected property codes that match none of the stored properties. For
        // example, with 14 stored and 2 new codes collected, 14 + 2 = 16 is over the limit of 15,
        // so the row is marked and the last impMember entry is dropped.
        for (CustomEntity entity : impMember) {
            int num = 0;
            for (CustomEntity customEntity1 : sysMember) {
                if (!entity.getNumber().equals(customEntity1.getNumber()) ) {
                    num ++;
                }
            }
            // num equals sysMember.size() only when every stored property differs in code, that
            // is, when this collected code is new; an empty sysMember also gives a match of 0 and
            // 0.
            if (num == sysMember.size()) {
                customEntityList.add(entity.getNumber());
            }
        }
        // 判断当前自定义属性总数与导入的数据总数是否超过
        if (sysMember.size() + customEntityList.size() > 15) {
            String message = ResManager.loadKDString(
                    "已超出最大自定义属性数量。", "CustomPropertyImport_11", "epm-eb-formplugin", new Object[0]);
            this.returnErrorTip(message, errorRow, errorBook);
            if (CollectionUtils.isNotEmpty(impMember)) {
                // Removes the entry appended most recently, which is normally the property that
                // pushed the count over the limit; its values therefore are not saved.
                impMember.remove(impMember.size() - 1);
            }

        }
    }

    /**
    * @Description: 构建customEntity对象进行存储
    * @Param: [updateData, customEntity, number_value, nameValue]
    * @return: kd.epm.eb.cube.dimension.ImportAndExport.CustomEntity
    */
    private CustomEntity getCustomEntity(List<String> updateData,CustomEntity customEntity,String number_value,String nameValue) {
        // A code not yet in updateData always yields a new entity that is also recorded in
        // updateData. For a code already seen, the collected entity with the same code and name is
        // returned; if none matches, the entity passed in is returned unchanged.
        if (updateData.size() > 0) {
            if (updateData.contains(number_value)) {
                for (CustomEntity entity : impMember) {
                    if (number_value.equals(entity.getNumber())) {
                        if (nameValue.equals(entity.getName())) {
                            customEntity = entity;
                        }
                    }
                }
            } else {
                customEntity = getCustomEntity(number_value, nameValue);
                updateData.add(number_value);
            }
        } else {
            customEntity = getCustomEntity(number_value, nameValue);
            updateData.add(number_value);
        }
        return customEntity;
    }

    /**
     * Creates a property entity with an empty value list and appends it to impMember at once,
     * before any of its values has been validated.
     */
    private CustomEntity getCustomEntity(String number_value,String nameValue) {
        CustomEntity customEntity;
        customEntity = new CustomEntity();
        customEntity.setNumber(number_value);
        customEntity.setName(nameValue);
        customEntity.setParent(new LinkedList<>());
        impMember.add(customEntity);
        return customEntity;
    }

    /**
     * @param uploadRow        导入的属性值
     * @param custom_number    属性值编码
     * @param custom_name      属性值名称
     * @description 判断属性值编码是否正确
     */
    private String checkCustomNumber(CustomEntity uploadRow, String custom_number, String custom_name,Map<String, String> map,Set<String> set, Map<String, DynamicObject> valueObjectMap) {
        // Values already tied to a synchronization (non-empty syncstatus) are refused with the
        // shared message, but only when the current model has stored values under this property
        // code.
        if (map != null && map.size() > 0 && valueObjectMap != null) {
            DynamicObject dynamicObject = valueObjectMap.get(custom_number);
            if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("syncstatus"))) {
                return errorMessage;
            }
        }
        // 不能存在
        if (CollectionUtils.isNotEmpty(set) && set.contains(custom_number)) {
            if (map != null && (map.size() == 0 || !map.containsKey(custom_number))) {
                return ResManager.loadKDString("编码与当前体系的主体系或子体系编码重复，请修改后重试。",
                        "BgmdMainSubControlHelper_3", "epm-eb-formplugin", new Object[0]);
            }
        }
        // The emptiness check comes after the two checks above, so an empty value code is first
        // looked up in the related-model maps.
        if (StringUtils.isEmpty(custom_number) || StringUtils.isEmpty(custom_name)) {
            return ResManager.loadKDString("属性值编码或名称为空。", "CustomPropertyImport_12", "epm-eb-formplugin", new Object[0]);
        }
        if (custom_name.indexOf(ENTER) >= 0 || custom_name.indexOf(LINE_FEED) >= 0) {
            return ResManager.loadKDString("属性值名称存在换行符", "CustomPropertyImport_13", "epm-eb-formplugin", new Object[0]);
        }
        // Limits come from the maximum lengths of the eb_custompropertyvalue text fields, or 50
        // when a field is not a text property.
        if (custom_number.length() > this.getPropertyDefaultLength("number") || custom_name.length() > this.getPropertyDefaultLength("name")) {
            return ResManager.loadKDString("属性值编码或名称的长度超出最大限制。", "CustomPropertyImport_14", "epm-eb-formplugin", new Object[0]);

        }

        if (!CheckStringsUtil.checkAllowNumStartForCustonProperty(custom_number)) {
            return ResManager.loadKDString("属性值编码可能包含中文、特殊字符或者以特殊字符开头。",
                    "CustomPropertyImport_15", "epm-eb-formplugin", new Object[0]);
        }

        // 添加导入数据验证通过 则进行下一步数据合法性导入
        if (addNew) {
            // 新增
            return verifyLegalData(uploadRow, custom_number, custom_name);
        } else {
            // 更新
            return verifyUpdateData(uploadRow, custom_number, custom_name);
        }
    }


    /**
     * Caches maximum field lengths per field name for the life of this plugin instance, so the
     * metadata is read once per name.
     */
    private final Map<String, Integer> propertyLength = Maps.newLinkedHashMap();

    /**
     * Looks up the named field of a new eb_custompropertyvalue object and returns its maximum
     * length when it is a TextProp, else 50. A new object is still created on every call, even
     * when the length is already cached.
     */
    protected int getPropertyDefaultLength(@NotNull String propertyName) {
        DynamicObject propertyValue = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
        return propertyLength.computeIfAbsent(propertyName, f -> {
            DataEntityPropertyCollection properties = propertyValue.getDataEntityType().getProperties();
            if (properties != null) {
                IDataEntityProperty _property = properties.get(propertyName);
                if (_property instanceof TextProp) {
                    return ((TextProp) _property).getMaxLenth();
                }
            }
            return 50;
        });
    }

    /*
    * @Description:  更新情况下, 验证当前自定义属性是否重复
    * @Param: [uploadRow, custom_number, custom_name]
    * @return: java.lang.String
    */
    private String verifyUpdateData(CustomEntity uploadRow, String custom_number, String custom_name) {
        // 判读是否同一属性编码下是否存在相同的属性值名称
        for (CustomEntity customEntity : sysMember) {
            // 系统中存在的数据
            if (uploadRow.getNumber().equals(customEntity.getNumber()) && uploadRow.getName().equals(customEntity.getName())) {
                // Against stored data, in update mode a value code may repeat, since that means
                // updating it, but its name must not already belong to another value code of the
                // same property.
                List<CustomEntity> parent1 = customEntity.getParent();
                for (CustomEntity entity : parent1) {
                    // 系统数据属性编码 编码不等于 导入数据属性编码 则判断属性名称是否存在
                    if (!custom_number.equals(entity.getNumber()) && custom_name.equals(entity.getName())) {
                        return ResManager.loadKDString("属性值名称已存在。", "CustomPropertyImport_16", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        }
        // 判断更新表中数据是否重复
        for (CustomEntity customEntity : impMember) {
            // 导入文件中已收集的数据
            if (uploadRow.getNumber().equals(customEntity.getNumber()) && uploadRow.getName().equals(customEntity.getName())) {
                // Within the file, the same code with the same name, the same code with another
                // name, and another code with the same name are each refused with their own
                // message, so each code and each name can occur only once per property.
                List<CustomEntity> parent1 = customEntity.getParent();
                for (CustomEntity entity : parent1) {
                    if (custom_number.equals(entity.getNumber()) && custom_name.equals(entity.getName())) {
                        return ResManager.loadKDString("在导入文件中存在重复的属性值编码和名称。", "CustomPropertyImport_18", "epm-eb-formplugin", new Object[0]);
                    }
                    // 系统数据属性编码 编码等于 导入数据属性编码 则判断属性名称是否存在
                    if (custom_number.equals(entity.getNumber()) && !custom_name.equals(entity.getName())) {
                        return ResManager.loadKDString("在导入文件中存在重复的属性值编码。", "CustomPropertyImport_19", "epm-eb-formplugin", new Object[0]);
                    }
                    if (!custom_number.equals(entity.getNumber()) && custom_name.equals(entity.getName())) {
                        return ResManager.loadKDString("在导入文件中存在重复的属性值名称。", "CustomPropertyImport_20", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        }
        // An empty string means the row passed; checkCustomNumber tests the result with
        // StringUtils.isEmpty.
        return "";
    }


    /**
     * @param uploadRow        导入的属性值
     * @param custom_number    属性值编码
     * @param custom_name      属性值名称
     * @description 判断导入的属性值行是否合法
     */
    private String verifyLegalData(CustomEntity uploadRow, String custom_number, String custom_name) {
        // 判读是否同一属性下是否存在相同的属性值
        for (CustomEntity customEntity : sysMember) {
            // 系统中存在的数据
            if (uploadRow.getNumber().equals(customEntity.getNumber()) && uploadRow.getName().equals(customEntity.getName())) {
                // In new mode a value code or value name that already exists under the same stored
                // property is refused, because new mode only inserts values and never updates
                // them.
                List<CustomEntity> parent1 = customEntity.getParent();
                for (CustomEntity entity : parent1) {
                    // 系统数据已存在该属性值编码
                    if (custom_number.equals(entity.getNumber())) {
                        return ResManager.loadKDString("属性值编码已存在。", "CustomPropertyImport_21", "epm-eb-formplugin", new Object[0]);
                    }
                    if (custom_name.equals(entity.getName())) {
                        return ResManager.loadKDString("属性值名称已存在。", "CustomPropertyImport_16", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        }
        // 判断导入文件中数据是否重复
        for (CustomEntity customEntity : impMember) {
            // 导入文件中已收集的数据
            if (uploadRow.getNumber().equals(customEntity.getNumber()) && uploadRow.getName().equals(customEntity.getName())) {
                // Collected values of the same property in the file must not repeat a code or a
                // name; the first match decides which message is returned.
                List<CustomEntity> parent1 = customEntity.getParent();
                for (CustomEntity entity : parent1) {

                    if (custom_number.equals(entity.getNumber())) {
                        return ResManager.loadKDString("在导入文件中存在重复的属性值编码。", "CustomPropertyImport_19", "epm-eb-formplugin", new Object[0]);
                    }

                    if (custom_name.equals(entity.getName())) {
                        return ResManager.loadKDString("在导入文件中存在重复的属性值名称。", "CustomPropertyImport_20", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        }


        return "";
    }

    /**
    * @Description: 更新导入的数据
    * @Param: []
    * @return: void
    */
    private void updateImportData() {
        // Properties not yet stored are created together with their values; for stored properties
        // each collected value updates the name of the stored value with the same code, and values
        // with new codes are appended.
        List<DynamicObject> objects = new ArrayList<>(16);
        // 维度
        Long dimensionId = getDimensionId();
        // 模型
        Long modelId = getModelid();
        int index = 1;
        // dseq
        if (sysMember.size() > 0) {
            // sysMember is sorted by dseq ascending, so the last entry holds the highest sequence;
            // with a highest dseq of 5 the next new property gets 6.
            index = sysMember.get(sysMember.size() - 1).getDseq() + 1;
        }
        // 保存或更新的数据对象
        for (CustomEntity customEntity : impMember) {
            // 判断该数据是否存在
            if (!judgeSysMember(customEntity)) {
               // The returned index is kept so that several new properties in one file receive
               // consecutive sequence numbers.
               index = saveCustomValueUpdate(objects, dimensionId, modelId, index, customEntity);
            } else {
                // 判断新增的属性值编码是否存在,存在则修改,不存在则新增
                // 保存所有修改的值编码id
                Set<Long> idList = new HashSet<>();
                // 保存所有修改过的值编码
                Set<String> numberLists = new HashSet<>();
                // 更新的数据
                List<CustomEntity> upCustoms = new LinkedList<>();
                // 新增的数据
                List<CustomEntity> addCustoms = new LinkedList<>();
                for (CustomEntity entity : sysMember) {
                    // 编码和名称重复
                    if (customEntity.getNumber().equals(entity.getNumber())) {
                        // Stored and collected properties must match in both code and name; a
                        // property whose code matches but whose name differs is neither updated
                        // nor given new values here.
                        if (customEntity.getName().equals(entity.getName())) {
                            // 判断值编码的名称是否存在 存在则更新 不存在则新增
                            List<CustomEntity> parent = entity.getParent();
                            List<CustomEntity> parentNew = customEntity.getParent();
                            // Splits the collected values into updates, whose code already exists
                            // under the stored property, and additions, while gathering the ids
                            // and codes used to load the records to update.
                            judgeSaveOrUpdate(idList, numberLists, upCustoms, addCustoms, parent, parentNew);
                            List<DynamicObject> dynamicObjects = updataCustomValue(idList, numberLists, upCustoms);
                            if (dynamicObjects.size() > 0) {
                                // Saved only when at least one loaded value matched an update, so
                                // an import that only adds values makes no empty save call.
                                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                            }
                            // 新增的新增
                            updateCustomSave(addCustoms, entity, parent);
                        }
                    }
                }
            }
        }
    }


    /*
    * @Description: 执行更新方式下的属性新增
    * @Param: [objects, dimensionId, modelId, index, customEntity]
    * @return: int
    */
    private int saveCustomValueUpdate( List<DynamicObject> objects, Long dimensionId, Long modelId, int index, CustomEntity customEntity) {
        // Saves the new property record with the current dseq, then reloads sysMember so the saved
        // property has an id, and inserts its values through the two-argument saveCustomValue.
        DynamicObject object;
        // 不存在则添加
        object = BusinessDataServiceHelper.newDynamicObject("eb_customproperty");
        object.set("source", 1);
        object.set("model", modelId);
        object.set("number", customEntity.getNumber());
        object.set("name", customEntity.getName());
        object.set("dimension", dimensionId);
        object.set("creater", UserUtils.getUserId());
        object.set("modifier", UserUtils.getUserId());
        object.set("createdate", TimeServiceHelper.now());
        object.set("modifydate", TimeServiceHelper.now());
        // index++ stores the current value and returns the incremented one to the caller; starting
        // from 6, this property gets 6 and the method returns 7.
        object.set("dseq", index++);
        objects.add(object);
        // Everything in the objects list passed by updateImportData is handed to this save call,
        // including entries added on earlier calls.
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        sysMember = this.getStructOfMember();
        // saveCustomValue only writes values for the stored property with the same code and name,
        // so looping over all of sysMember inserts the values once.
        for (CustomEntity entity : sysMember) {
            // 进行属性值插入
            this.saveCustomValue(customEntity, entity);
        }
        return index;
    }

    /*
     * @Description: 更新属性情况时的新增
     * @Param: [addCustoms, entity, parent]
     * @return: void
     */
    private void updateCustomSave(List<CustomEntity> addCustoms, CustomEntity entity, List<CustomEntity> parent) {
        // New values are numbered after the stored ones: with 3 stored values the first added
        // value gets dseq 4, the next 5.
        List<DynamicObject> objectList = new ArrayList<>(16);
        int indexs = parent.size() + 1;
        for (CustomEntity custom : addCustoms) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
            dynamicObject.set("source", 1);
            dynamicObject.set("number", custom.getNumber());
            dynamicObject.set("name", custom.getName());
            // Links each new value to the stored property through that property's id, which is why
            // the stored entity rather than the imported one is passed in.
            dynamicObject.set("property", entity.getId());
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            dynamicObject.set("dseq", indexs++);
            objectList.add(dynamicObject);
        }
        if (objectList.size() > 0) {
            SaveServiceHelper.save(objectList.toArray(new DynamicObject[objectList.size()]));
        }
    }

    /*
    * @Description:  更新属性值时的信息更改
    * @Param: [idList, numberLists, upCustoms]
    * @return: java.util.List<kd.bos.dataentity.entity.DynamicObject>
    */
    private List<DynamicObject> updataCustomValue(Set<Long> idList, Set<String> numberLists, List<CustomEntity> upCustoms) {
        // Loads the stored values whose property id is in idList and whose code is in numberLists,
        // then copies the imported name onto each one whose code matches an update entry; the code
        // itself is written back unchanged.
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        QFilter qfModel = new QFilter("property", "in", idList);
        QFilter qfNmubers = new QFilter("number", "in", numberLists);
        QFilter[] qFilters = new QFilter[]{qfModel, qfNmubers};
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_custompropertyvalue", this.getSelectFieter(), qFilters);
        for (DynamicObject object : load) {
            for (CustomEntity data : upCustoms) {
                // Each loaded record is compared with every update entry, so duplicate update
                // entries with the same code would add the same record to the result more than
                // once.
                if (object.getString("number").equals(data.getNumber())) {
                    object.set("number", data.getNumber());
                    object.set("name", data.getName());
                    object.set("modifier", UserUtils.getUserId());
                    object.set("modifydate", new Date());
                    dynamicObjects.add(object);
                }
            }
        }
        return dynamicObjects;
    }

    /**
    * @Description: 判断导入的数据是需要新增还是更新
    * @Param: [idList, numberLists, upCustoms, addCustoms, parent, parentNew]
    * @return: void
    */
    private void judgeSaveOrUpdate(Set<Long> idList, Set<String> numberLists, List<CustomEntity> upCustoms, List<CustomEntity> addCustoms, List<CustomEntity> parent, List<CustomEntity> parentNew) {
        // Every imported value ends up in exactly one of the two lists; the decision is made by
        // judgeUpdateCustomValue against the stored property's values.
        for (CustomEntity customEntity : parentNew) {
            if (judgeUpdateCustomValue(parent, customEntity, idList, numberLists)) {
                upCustoms.add(customEntity);
            } else {
                addCustoms.add(customEntity);
            }
        }

    }

    /**
    * @Description: 判断是否修改属性值 TRUE为修改，FALSE为新增
    * @Param: [parent, custom, idList, numberLists]
    * @return: boolean
    */
    private boolean judgeUpdateCustomValue(List<CustomEntity> parent, CustomEntity custom, Set<Long> idList, Set<String> numberLists) {
        // Returns true at the first stored value with the same code, recording that value's
        // property id and code as a side effect; if none matches, nothing is recorded.
        for (CustomEntity customEntity : parent) {
            if (custom.getNumber().equals(customEntity.getNumber())) {
               idList.add(customEntity.getProperty());
               numberLists.add(customEntity.getNumber());
                return true;
            }
        }
        return false;
    }

    /**
     * @param customEntity:excel文件录入的数据
     * @param entity               :属性值
     * @description 循环插入对应的属性值
     */
    private void saveCustomValue(CustomEntity customEntity, CustomEntity entity) {

        // Inserts the imported values only when the stored entity matches both code and name;
        // numbering starts at 1, because this path is used just after the property itself was
        // created and has no values yet.
        if (customEntity.getNumber().equals(entity.getNumber())) {
            if (customEntity.getName().equals(entity.getName())) {
                List<DynamicObject> dynamicObjects = new ArrayList<>(16);
                List<CustomEntity> parentNew = customEntity.getParent();
                int num = 1;
                for (CustomEntity custom : parentNew) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
                    dynamicObject.set("source", 1);
                    dynamicObject.set("number", custom.getNumber());
                    dynamicObject.set("name", custom.getName());
                    dynamicObject.set("property", entity.getId());
                    dynamicObject.set("creater", UserUtils.getUserId());
                    dynamicObject.set("modifier", UserUtils.getUserId());
                    dynamicObject.set("createdate", TimeServiceHelper.now());
                    dynamicObject.set("modifydate", TimeServiceHelper.now());
                    dynamicObject.set("dseq", num++);
                    dynamicObjects.add(dynamicObject);
                }
                // Reached only when the code and name both match; with an empty value list an
                // empty array is passed to the save call.
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * New-mode save: properties that already exist receive their imported values appended, and
     * missing properties are created first and then receive theirs.
     */
    private void saveImportDataLeft() {
        // 维度
        Long dimensionId = getDimensionId();
        // 模型
        Long modelId = getModelid();
        int index = 1;
        // dseq
        if (sysMember.size() > 0) {
            // New properties are numbered after the highest stored dseq, or from 1 when the
            // dimension has no properties.
            index = sysMember.get(sysMember.size() - 1).getDseq() + 1;
        }
        DynamicObject object;
        // 新增
        if (impMember.size() > 0) {
            for (CustomEntity customEntity : impMember) {
                // 判断该数据是否存在
                if (judgeSysMember(customEntity)) {
                    // 存在则执行添加
                    this.saveCustomValue(customEntity);

                } else {
                    // 导入的数据
                    List<DynamicObject> objects = new ArrayList<>(16);
                    // 不存在则添加
                    object = BusinessDataServiceHelper.newDynamicObject("eb_customproperty");
                    object.set("source", 1);
                    object.set("model", modelId);
                    object.set("number", customEntity.getNumber());
                    object.set("name", customEntity.getName());
                    object.set("dimension", dimensionId);
                    object.set("creater", UserUtils.getUserId());
                    object.set("modifier", UserUtils.getUserId());
                    object.set("createdate", TimeServiceHelper.now());
                    object.set("modifydate", TimeServiceHelper.now());
                    object.set("dseq", index++);
                    objects.add(object);
                    // Each new property is saved on its own, then sysMember is reloaded so that
                    // saveCustomValue below finds it with its database id.
                    SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
                    sysMember = this.getStructOfMember();
                    // 进行属性值插入
                    this.saveCustomValue(customEntity);

                }
            }
        }
    }

    /**
     * A property counts as stored only when both its code and its name match a stored entry.
     */
    private boolean judgeSysMember(CustomEntity customEntity) {
        for (CustomEntity entity : sysMember) {
            if (customEntity.getNumber().equals(entity.getNumber()) && customEntity.getName().equals(entity.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param customEntity:excel文件录入的数据
     * @description 循环插入对应的属性值
     */
    private void saveCustomValue(CustomEntity customEntity) {
        // Matches stored properties by code alone and appends the imported values to each match,
        // numbering from the stored count plus one; 2 stored values give the new ones dseq 3 and
        // 4.
        List<DynamicObject> objects = new ArrayList<>(16);
        for (CustomEntity entity : sysMember) {
            if (customEntity.getNumber().equals(entity.getNumber())) {
                List<CustomEntity> parent = entity.getParent();
                List<CustomEntity> parentNew = customEntity.getParent();
               int index = parent.size() + 1;
                for (CustomEntity custom : parentNew) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
                    dynamicObject.set("source", 1);
                    dynamicObject.set("number", custom.getNumber());
                    dynamicObject.set("name", custom.getName());
                    dynamicObject.set("property", entity.getId());
                    dynamicObject.set("creater", UserUtils.getUserId());
                    dynamicObject.set("modifier", UserUtils.getUserId());
                    dynamicObject.set("createdate", TimeServiceHelper.now());
                    dynamicObject.set("modifydate", TimeServiceHelper.now());
                    dynamicObject.set("dseq", index++);
                    objects.add(dynamicObject);
                }
            }
        }
        // One save call covers the values of every matching stored property; when nothing matches,
        // an empty array is passed.
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));

    }

    /**
     * Marks the current workbook as failed and writes the message into column 0 of the error row;
     * the red font is applied only when that cell is created here, and a later message for the
     * same row replaces the earlier text.
     */
    private void returnErrorTip(String errorString, Row errorRow, Workbook errorBook) {
        // 程序出现错误
        this.erroFlag = true;
        if (errorRow != null) {
            Cell errorCell = errorRow.getCell(0);
            if (errorCell == null) {
                // 如果没有该列，在第0列创建错误信息单元格
                errorCell = errorRow.createCell(0);
                this.setColor(errorCell, errorBook);
            }
            errorCell.setCellValue(errorString);
        }
    }

    /**
     * @param errorCell :
     * @param errorBook :
     * @return void
     * @description 修改错误区域的颜色
     **/

    private void setColor(Cell errorCell, Workbook errorBook) {
        // Creates a new cell style and font on every call, each with a red font.
        CellStyle style = errorBook.createCellStyle();
        Font font = errorBook.createFont();
        // 10为 获取红色字体设置
        font.setColor(Font.COLOR_RED);
        style.setFont(font);
        errorCell.setCellStyle(style);
    }


    /**
     * @param number_value : 属性编码
     * @param name_value      ：属性名称
     * @description 校验属性编码和属性名称是否合法
     */

    private String checkNumber(String number_value, String name_value) {
        // Property-level checks run in order (empty, characters, line breaks, length), and the
        // first failure is returned; the duplicate checks after them depend on the mode.
        if (StringUtils.isEmpty(number_value) || StringUtils.isEmpty(name_value)) {
            return ResManager.loadKDString("属性编码或名称为空。", "CustomPropertyImport_22", "epm-eb-formplugin", new Object[0]);
        } else if (!CheckStringsUtil.checkAllowNumStart(number_value)) {
			return ResManager.loadKDString("编码仅允许包含半角数字、半角字母。",
					"CustomPropertyEditPlugin_2", "epm-eb-formplugin", new Object[0]);
        } else if (name_value.indexOf(ENTER) >= 0 || name_value.indexOf(LINE_FEED) >= 0) {
            return ResManager.loadKDString("名称不允许使用换行符。", "CustomPropertyImport_24", "epm-eb-formplugin", new Object[0]);
        } else if (number_value.length() > this.getPropertyDefaultLength("number") || name_value.length() > this.getPropertyDefaultLength("name")) {
            // 超出限制
            return ResManager.loadKDString("属性编码或名称的长度超出最大限制。", "CustomPropertyImport_25", "epm-eb-formplugin", new Object[0]);
        }
        // In both modes a property code must keep the name it has in the database and in earlier
        // rows of the file, and a name must not appear under a different code; only the message
        // texts differ between modes.
        if (this.addNew) {
            // 如果是新增导入   则新增时不能存在重复的属性名称和属性编码
            // 判断属性编码在数据库中是否存在
            for (CustomEntity customEntity : sysMember) {
                if (number_value.equals(customEntity.getNumber())) {
                    if (!name_value.equals(customEntity.getName())) {
                        return ResManager.loadKDString("属性编码已存在。", "CustomPropertyImport_26", "epm-eb-formplugin", new Object[0]);
                    }
                } else {
                    if (name_value.equals(customEntity.getName())) {
                        if (!number_value.equals(customEntity.getNumber())) {
                            return ResManager.loadKDString("该属性名称已存在。", "CustomPropertyImport_27", "epm-eb-formplugin", new Object[0]);
                        }
                    }
                }
            }
            // When impMember is null it is replaced with an empty list, so later code can add to
            // it.
            if (impMember != null) {
                for (CustomEntity customEntity : impMember) {
                    if (number_value.equals(customEntity.getNumber())) {
                        if (!name_value.equals(customEntity.getName())) {
                            return ResManager.loadKDString("属性编码在导入文件中已存在。", "CustomPropertyImport_28", "epm-eb-formplugin", new Object[0]);
                        }
                    } else {
                        if (name_value.equals(customEntity.getName())) {
                            return ResManager.loadKDString("属性名称在导入文件中已存在。", "CustomPropertyImport_29", "epm-eb-formplugin", new Object[0]);
                        }
                    }
                }
            } else {
                impMember = new ArrayList<>(16);
            }
        } else {
            for (CustomEntity customEntity : sysMember) {
                if (!number_value.equals(customEntity.getNumber())) {
                    if (name_value.equals(customEntity.getName())) {
                        return ResManager.loadKDString("属性名称已存在。", "CustomPropertyImport_30", "epm-eb-formplugin", new Object[0]);
                    }
                } else {
                    if (!name_value.equals(customEntity.getName())) {
                        return ResManager.loadKDString("属性编码已存在。", "CustomPropertyImport_31", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
            if (impMember != null) {
                for (CustomEntity customEntity : impMember) {
                    if (number_value.equals(customEntity.getNumber())) {
                        if (!name_value.equals(customEntity.getName())) {
                            return ResManager.loadKDString("属性值编码在导入文件中重复。", "CustomPropertyImport_32", "epm-eb-formplugin", new Object[0]);
                        }
                    } else {
                        if (name_value.equals(customEntity.getName())) {
                            return ResManager.loadKDString("属性值名称在导入文件中重复。", "CustomPropertyImport_33", "epm-eb-formplugin", new Object[0]);
                        }
                    }
                }
            } else {
                impMember = new ArrayList<>(16);
            }
        }
        return "";
    }

    /**
     * @param value :属性编码
     * @description 校验属性编码是否包含特殊字符
     */

    private boolean checkSepcialNumber(String value) {
        if (!NumberCheckUtils.checkNumber(value)) {
            // 返回true说明存在特殊字符
            return true;
        }
        return false;
    }

    /**
     * 获取cellType
     */
    private CellType getCellTypeEnum(Cell cell) {
        // A missing cell is reported as STRING; getStringValue still returns "" for it, because it
        // checks for null first.
        if (cell != null) {
            return cell.getCellType();
        } else {
            // 如果是空,则返回字符串
            return CellType.STRING;
        }
    }

    /**
     * 获取String 格式的value值
     */
    private String getStringValue(Cell cell, CellType cellType) {
        // Numeric cells go through NumberToTextConverter so that, for example, a code typed as
        // 1001 becomes "1001" rather than "1001.0"; string cells are trimmed, and any other cell
        // type such as a formula or boolean yields "".
        if (cell == null) {
            return "";
        } else if (CellType.NUMERIC.equals(cellType)) {
            // 如果是数字格式，先将其转成double格式，再转为string 格式，不然导入后变成了科学记数法，
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        } else if (CellType.STRING.equals(cellType)) {
            return cell.getStringCellValue().trim();
        }
        return "";
    }


    /**
     * @param uploadRow : 需要复制的行  源行
     * @param errorRow  : 需要返回的行  目标行
     * @param length    :需要复制的长度
     * @description 将导入的excel文件复制到目标文件中
     */
    private void copyRow(Row uploadRow, Row errorRow, int length) {
        // Copies the first length cells of the source row one column to the right, so source
        // column 0 lands in column 1; only numeric and string values are copied, other cell types
        // leave an empty cell, and missing source cells are skipped.
        for (int i = 0; i < length; i++) {
            // 逐列复制
            Cell uploadCell = uploadRow.getCell(i);
            if (uploadCell != null) {
                // 目标行第i列
                // 第0列留给备注
                Cell errorCell = errorRow.createCell(i + 1);
                if (CellType.NUMERIC.equals(uploadCell.getCellType())) {
                    // 将double数字转化为String类型
                    errorCell.setCellValue(NumberToTextConverter.toText(uploadCell.getNumericCellValue()));
                } else if (CellType.STRING.equals(uploadCell.getCellType())) {
                    errorCell.setCellValue(uploadCell.getStringCellValue());
                }
            }
        }
    }

    /**
     * @return java.util.List<kd.epm.eb.cube.dimension.ImportAndExport.CustomEntity>
     * @description 获取模型上该维度的完整数据结构
     */
    private List<CustomEntity> getStructOfMember() {
        // Builds the two-level structure: properties of this model and dimension ordered by dseq,
        // then a separate query per property for its values, stored in the property's parent list.
        List<CustomEntity> customList = new LinkedList<>();
        // 第一层次
        DynamicObjectCollection query = this.selectCustomLeft();
        for (DynamicObject dynamicObject : query) {
            // 构建对象 并收集该层次的所有属性
          CustomEntity entity =  this.setCustomEntity(dynamicObject);
          customList.add(entity);
        }
        // 循环一级属性,将二级属性添加进来
        for (CustomEntity entity : customList) {
            // 获取二级树形
            // 找到二级属性  并且添加在一级属性中
            List<CustomEntity> parent = new LinkedList<>();
            DynamicObjectCollection objects = this.selectCustomFight(entity.getId());
            for (DynamicObject object : objects) {
                CustomEntity customEntity = this.setSeconEntity(object);
                parent.add(customEntity);
            }
            entity.setParent(parent);
        }

        // 最终返回
        return customList;
    }

    /**
     * Builds a value-level entity, which unlike the property level also carries the owning
     * property id used by judgeUpdateCustomValue.
     */
    private CustomEntity setSeconEntity(DynamicObject object) {
        CustomEntity customSeconEntity = new CustomEntity();
        customSeconEntity.setId(object.getLong("id"));
        customSeconEntity.setNumber(object.getString("number"));
        customSeconEntity.setName(object.getString("name"));
        customSeconEntity.setSource(object.getInt("source"));
        customSeconEntity.setProperty(object.getLong("property"));
        customSeconEntity.setDseq(object.getInt("dseq"));
        return customSeconEntity;
    }

    /**
     * Builds a property-level entity; its value list is filled later by getStructOfMember.
     */
    private CustomEntity setCustomEntity(DynamicObject dynamicObject) {
        CustomEntity customEntity = new CustomEntity();
        customEntity.setId(dynamicObject.getLong("id"));
        customEntity.setNumber(dynamicObject.getString("number"));
        customEntity.setName(dynamicObject.getString("name"));
        customEntity.setSource(dynamicObject.getInt("source"));
        customEntity.setDseq(dynamicObject.getInt("dseq"));
        return customEntity;
    }

    /*
    * @Description:  查询当前属性下的所有属性值
    * @Param: [customId]
    * @return: kd.bos.dataentity.entity.DynamicObjectCollection
    */
    private DynamicObjectCollection selectCustomFight(Long customId) {
        // 查询当前属性下的所有属性值
        QFilter qfDimensionLefa = new QFilter("property", "=", customId);
        // Returns every value of one property; no sort order is requested.
        return QueryServiceHelper.query("eb_custompropertyvalue", this.getSelectFieterDseq(), new QFilter[]{qfDimensionLefa});
    }

    /*
    * @Description:  查询当前模型上的对应维度下的所有属性
    * @Param: []
    * @return: kd.bos.dataentity.entity.DynamicObjectCollection
    */
    private DynamicObjectCollection selectCustomLeft() {
        // Both filters apply together, so only properties of the current model and dimension are
        // returned, in ascending dseq order.
        QFilter qfModel = new QFilter("model", "=", this.getModelid());
        QFilter qfDimension = new QFilter("dimension", "=", this.getDimensionId());
        return QueryServiceHelper.query("eb_customproperty", this.getSelectFieter(), new QFilter[]{qfModel, qfDimension},"dseq asc");
    }

    /**
     * Field list for value queries; it includes property and dseq, which setSeconEntity reads.
     */
    private String getSelectFieterDseq() {
        return "id,name,number,property,source,creater,modifier,createdate,modifydate,dseq";
    }

    /**
     * Field list for property records, used by selectCustomLeft and by the value load in
     * updataCustomValue.
     */
    private String getSelectFieter() {
        return "id,name,number,source,model,dimension,creater,modifier,createdate,modifydate,dseq";
    }

    /**
     * @param errorBook      :错误返回的Book
     * @param uploadBookSheet：上传文件的Sheet
     * @return sheet
     * @description 获取错误返回的sheet, 并把导入提示和导入模板复制到错误sheet中和0行、1行、2行
     */
    private Sheet getErrorBookSheet(Workbook errorBook, Sheet uploadBookSheet) {
        // Copies only the first cell of the title and notes rows, then copies the full header row
        // shifted one column right, with the error column title in column 0.
        Sheet errorSheet = errorBook.createSheet();
        // 复制前3行
        for (int i = 0; i < 3; i++) {
            Row errorRow = errorSheet.createRow(i);
            if (i == 2) {
                // 第2行复制内容,新增错误提示列
                errorRow.createCell(0).setCellValue(ResManager.loadKDString("错误信息", "CustomPropertyImport_34", "epm-eb-formplugin", new Object[0]));
                int size = this.getHeaderInfo().size();
                this.copyRow(uploadBookSheet.getRow(i), errorRow, size);
            } else {
                this.copyRow(uploadBookSheet.getRow(i), errorRow, 1);
            }
        }
        return errorSheet;
    }

    /**
     * @param uploadBooks :
     * @description 判断导入文件格式是否正确
     */
    private String checkFileFormat(List<Workbook> uploadBooks) {
        // For each workbook the third row of the first sheet must hold the four localized header
        // titles in order, after trimming; any exception while reading, such as a missing or
        // non-text cell, is reported as a wrong format.
        try {
            for (Workbook uploadBook : uploadBooks) {
                Sheet uploadSheet = uploadBook.getSheetAt(0);
                Row row3 = uploadSheet.getRow(2);
                if (row3 == null) {
                    return ResManager.loadKDString("上传的文件没有获取到表头信息，请下载正确格式的模板。",
                            "CustomPropertyImport_35", "epm-eb-formplugin", new Object[0]);
                }
                // 计算列数目
                List<String> headerInfo = this.getHeaderInfo();
                for (int i = 0; i < headerInfo.size(); i++) {
                    if (!row3.getCell(i).getStringCellValue().trim().equals(headerInfo.get(i))) {
                        return ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。",
                                "CustomPropertyImport_36", "epm-eb-formplugin", new Object[0]);
                    }
                }
            }
        } catch (Exception e) {
            return ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。",
                    "CustomPropertyImport_36", "epm-eb-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * @return java.util.List<java.lang.String>
     * @description 获取导入文件的模板表头
     */
    private List<String> getHeaderInfo() {
        // Returns the four localized header titles in column order; their count also decides how
        // many columns are copied into the error sheet.
        return Arrays.asList(new String[]{ResManager.loadKDString("*属性编码", "CustomPropertyImport_6", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*属性名称", "CustomPropertyImport_8", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*属性值编码", "CustomPropertyImport_9", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*属性值名称", "CustomPropertyImport_10", "epm-eb-formplugin", new Object[0])});
    }

    /**
     * 导入文件的workbook对象转换
     */
    private List<Workbook> getXSSFWorkbooks(List<InputStream> inputStreams) {
        // WorkbookFactory detects the file format of each stream; any failure is reported as one
        // format error, and no workbook is returned.
        List<Workbook> workbooks = new ArrayList<>();
        try {
            for (InputStream inportStream : inputStreams) {
                workbooks.add(WorkbookFactory.create(inportStream));
            }
            return workbooks;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。",
                    "CustomPropertyImport_36", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * @param inportStreams 导入的文件流列表
     * @description 判断是否上传了文件
     */
    private String checkTemplate(List<InputStream> inportStreams) {
        // Only an empty stream list is refused; a URL that failed to parse in getInportStreams
        // reduces the list without any message.
        if (inportStreams.size() == 0) {
            return ResManager.loadKDString("请上传要导入的数据文件。", "CustomPropertyImport_37", "epm-eb-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * Turns a non-empty validation message into a KDBizException; an empty message lets processing
     * go on.
     */
    private void returnExceptionMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }

    /**
     * @return boolean
     * @description 获取单选按钮的值，判断是否是新增导入
     */
    private boolean isAddnew() {
        // New mode is on only when the radio group value equals the index of IMPORTTYPE_NEW; any
        // other value, including null, means update mode.
        Object value = this.getModel().getValue("radiogroupfield");
        return ImportEnum.IMPORTTYPE_NEW.getIndex().equals(value);
    }

    /**
     * Appends the url entry of each uploaded file to the JSON list kept under file_url in the page
     * cache, so several uploads build up one list for getInportStreams.
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls;
        if (file_url == null) {
            urls = new ArrayList<>(16);
        } else {
            urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        if (urls.size() > 0) {
            getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * Removes the url of each removed attachment from the cached list and stores the list again,
     * even when it becomes empty.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            urls.remove(url);
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    /**
     * 获取导入的文件流
     */
    private List<InputStream> getInportStreams() {
        // Reads the query parameters of each cached URL and uses configKey and id to fetch the
        // file from the temp file cache; a query such as configKey=a&id=b gives the key a and the
        // id b.
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String file_url = this.getPageCache().get("file_url");
        List<InputStream> inputStreams = new ArrayList<>();
        if (file_url != null) {
            List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
            try {
                for (String url : urls) {
                    String[] reqParams = new String[0];
                    // Each query parameter is split at "=" and the part before it becomes the key,
                    // so every parameter is expected to contain "=".
                    reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(16);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                // A malformed URL is only logged; the streams collected before it are still
                // returned and the rest of the list is skipped.
                log.error(e.getMessage(), e);
            }

        }
        return inputStreams;
    }

}
