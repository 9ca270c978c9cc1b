/*
 * Builds a downloadable zip for an RPA scheme: either one Excel workbook plus one INI file per
 * organisation, or a set of CSV files plus one XML descriptor. getExportUrl loads the scheme,
 * derives each organisation's file name from the serialized naming rule, looks up each
 * organisation's view id, and then picks a path by the integration type. Both paths gather
 * per-organisation data through EbReportDataService, write entries into an in-memory
 * ZipOutputStream, save the bytes to the temp file cache and return the download name paired with
 * its URL. When no report data is produced they show a tip on the form view and return null. The
 * service holds no instance state; the maps built during one export are passed from step to step.
 */
package kd.epm.eb.formplugin.rpa.export;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.RpaXmlOperatorHelper;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCellDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.common.enums.JoinerTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description:  导出
 */
public class RpaExportService {
    private static final Log log = LogFactory.getLog(RpaExportService.class);
    /**
     * Prefix put on every timing log line so the steps of one export can be found together.
     */
    private static final String LOG_PREFIX = "RPA-EXPORT";
    /**
     * Holder idiom: the nested class is initialised only on the first getInstance call, and JVM
     * class initialisation creates the single instance once, even under concurrent first calls.
     */
    private static class InnerClass {
        private static final RpaExportService instance = new RpaExportService();
    }

    public static RpaExportService getInstance() {
        return InnerClass.instance;
    }

    private RpaExportService() {
    }
    /**
     * 获取导出的url
     */
    public Pair<String,String> getExportUrl(long rpaSchemeId, IFormView formView) {
        // Loaded as a dynamic object so nested properties such as rpaintegration.type, entryentity
        // and entrytemplate can be read by path.
        DynamicObject rpaScheme = RpaSchemeDao.getInstance().loadToDyObj(rpaSchemeId);
        Map<Long, String> orgAndFileName = getOrgAndFileName(rpaScheme);
        // Keyed by organisation id like the file-name map; an organisation with no view entry gets
        // null from get, which is passed through IDUtils.toLong.
        Map<Long, Long> entityViewId = getEntityViewId(rpaScheme);
        // Only the ZIP integration type takes the CSV path; any other value, null included, goes
        // to the Excel path.
        if (RpaConstants.ExportType.ZIP.getValue().equals(rpaScheme.getString("rpaintegration.type"))) {
            return exportCsv(rpaScheme,orgAndFileName,entityViewId,formView);
        }else{
            return exportXls(rpaScheme, orgAndFileName, entityViewId,formView);
        }
    }

    private Pair<String,String> exportXls(DynamicObject rpaScheme, Map<Long, String> orgAndFileName,
                                          Map<Long, Long> entityViewId, IFormView formView) {
        // A 17-digit millisecond timestamp computed once, because the same value is written into
        // every INI file and is also used as the zip name.
        String downloadFileName = getDownloadFileName();
        // Keyed by file name, not organisation id, so two organisations that produce the same name
        // overwrite each other here while fileNames keeps both.
        Map<String, Workbook> workbookMap = new HashMap<>(orgAndFileName.size());
        Map<String,String> iniFileMap = new HashMap<>(orgAndFileName.size());
        List<String> fileNames = new ArrayList<>(orgAndFileName.size());
        orgAndFileName.forEach((entityId, fileName)->{
            // One stopwatch per organisation, restarted after workbook creation so each log line
            // shows a single step's cost.
            Stopwatch stepStopwatch = Stopwatch.createStarted();
            // The same map instance goes to createWorkbook and then to createINIFile, so whatever
            // the first call records about floating rows reaches the second; that order must be
            // kept.
            Map<Long, Map<Integer, String>> floatRowRangeMap = new HashMap<>(16);
            Workbook workbook = EbReportDataService.getInstance().createWorkbook(rpaScheme, entityId, IDUtils.toLong(entityViewId.get(entityId)),fileName,floatRowRangeMap);
            log.info("{} createWorkbook fileName:{} cost:{}ms", LOG_PREFIX,fileName,stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
            stepStopwatch.reset().start();
            // A null workbook drops the organisation from all three collections, so it gets
            // neither an Excel nor an INI entry.
            if(workbook != null){
                workbookMap.put(fileName,workbook);
                String iniContent = JqIniService.getInstance().createINIFile(rpaScheme, entityId, fileName, downloadFileName,floatRowRangeMap);
                log.info("{} createINIFile fileName:{} cost:{}ms", LOG_PREFIX,fileName,stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
                iniFileMap.put(fileName,iniContent);
                fileNames.add(fileName);
            }
        });
        // Stored as a JSON array in the page cache, written even when it is empty, before the
        // empty-data check.
        formView.getPageCache().put("exportFileNames",JSONObject.toJSONString(fileNames));
        // True only when every organisation returned a null workbook, including when the scheme
        // lists no organisations.
        if(MapUtils.isEmpty(workbookMap)){
            formView.showTipNotification(ResManager.loadKDString("报表数据为空，请先编制报表。",
                    "RpaSchemeListPlugin_23", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        // createXlsZipFile returns null only when fileNames is empty; the tip below covers that
        // case.
        Pair<String, String> zipFile = createXlsZipFile(rpaScheme.getLong("id"),workbookMap,
                iniFileMap, fileNames, downloadFileName);
        if(zipFile == null){
            formView.showTipNotification(ResManager.loadKDString("导出的内容为空，请配置模板和组织。",
                    "RpaSchemeListPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        return zipFile;
    }

    private Pair<String,String> exportCsv(DynamicObject rpaScheme, Map<Long, String> orgAndFileName,
                                          Map<Long, Long> entityViewId, IFormView formView) {
        //获取sheet
        long integrationId = rpaScheme.getLong("rpaintegration.id");
        // Template ids are collected into a set, so a template listed twice is queried once.
        DynamicObjectCollection templateList = (DynamicObjectCollection)rpaScheme.get("entrytemplate");
        Set<Long> templateIds = templateList.stream().map(dy -> dy.getLong("template.id"))
                .collect(Collectors.toSet());
        // Sheet mappings are limited to this integration and these templates; each mapping id then
        // drives one cell-mapping load, so the cell list follows the sheet order.
        DynamicObjectCollection sheetMappings = RpaIntegrationSheetDao.getInstance().query(integrationId, templateIds);
        List<Long> sheetMappingIds = sheetMappings.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

        //获取Cell
        List<RpaIntegrationCell> cellMappingList = sheetMappingIds.stream().map(sheetId ->
                RpaIntegrationCellDao.getInstance().load(integrationId, sheetId)).collect(Collectors.toList());
        // Loaded once and shared by every organisation's CSV build.
        Map<String, JQReport> jqReportMap = RpaXmlOperatorHelper.getReport(integrationId);
        // Insertion order is kept so zip entries appear in the order createCsvFile adds them; the
        // map accumulates across all organisations.
        Map<String, Pair<String, StringBuilder>> csvFileMap = new LinkedHashMap<>(sheetMappings.size());
        // A second-precision timestamp shared by the CSV build, the XML file name and the zip name
        // of this export.
        String postfix = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        orgAndFileName.forEach((entityId, fileName) -> {
            Stopwatch stepStopwatch = Stopwatch.createStarted();
            DynamicObject entityRef = RpaEntityRefDao.getInstance().load(entityId, integrationId);
            Map<Long, Map<Integer, String>> floatRowRangeMap = new HashMap<>(16);
            Map<Long, Map<String, Object>> reportData = EbReportDataService.getInstance().getReportData(rpaScheme, entityId, IDUtils.toLong(entityViewId.get(entityId)),fileName,floatRowRangeMap);
            // A return inside the forEach lambda skips only this organisation; the others still
            // run.
            if(MapUtils.isEmpty(reportData)){
                return ;
            }
            log.info("{} getReportData fileName:{} cost:{}ms", LOG_PREFIX,fileName,stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
            stepStopwatch.reset().start();
            JqCsvService.getInstance().createCsvFile(entityRef, sheetMappings, cellMappingList, jqReportMap, csvFileMap, reportData
                    , postfix,floatRowRangeMap);
            log.info("{} createCsvFile fileName:{} cost:{}ms", LOG_PREFIX,fileName,stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        });

        // Empty when every organisation was skipped or createCsvFile added nothing.
        if(MapUtils.isEmpty(csvFileMap)){
            formView.showTipNotification(ResManager.loadKDString("报表数据为空，请先编制报表。",
                    "RpaSchemeListPlugin_23", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        // Built after the loop from the complete map, so the XML covers the CSVs of all
        // organisations.
        String xmlContent = RpaXmlOperatorHelper.createXML(integrationId, csvFileMap);
        return createCsvZipFile(postfix, xmlContent, csvFileMap);
    }

    private String getDownloadFileName() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * Each selected field contributes one value, joined by the joiner's sign. Example: fields
     * [entity.number, period.name], entity number 1001 and period name M01 give 1001 + sign + M01.
     */
    public Map<Long, String> getOrgAndFileName(DynamicObject rpaScheme) {
        // A HashMap, so an organisation listed twice keeps the last name, and iteration order does
        // not follow the entry order.
        Map<Long, String> entityToFileNames = new HashMap<>(16);
        DynamicObjectCollection entityList = (DynamicObjectCollection)rpaScheme.get("entryentity");
        // Never fails here: an undecodable rule falls back to a default inside getNameFormat.
        Map<String,Object> nameFormat = getNameFormat(rpaScheme.getString("filename"));
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>)nameFormat.get("selectedFiled");
        String joiner = (String)nameFormat.get("joiner");
        String fixValue = (String)nameFormat.get("fixvalue");
        // Scheme-level values are read once and are the same for every organisation; only the
        // entity values vary inside the loop.
        String periodNumber = rpaScheme.getString("period.number");
        String periodName = rpaScheme.getString("period.name");
        String datatypeNumber = rpaScheme.getString("datatype.number");
        String datatypeName = rpaScheme.getString("datatype.name");
        String versionNumber = rpaScheme.getString("version.number");
        String versionName = rpaScheme.getString("version.name");

        entityList.forEach(entity ->{
            String entityNumber = entity.getString("entity.number");
            String entityName = entity.getString("entity.name");
            List<String> names = new ArrayList<>(10);
            for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
                String filedNumber = filedMember.getFiledNumber();
                String filedName;
                // Unmatched field numbers add an empty string, which still adds a separator: [x,
                // unknown, y] gives x + sign + sign + y.
                if ("fixvalue".equals(filedNumber)) {
                    filedName = fixValue;
                } else if ("entity.number".equals(filedNumber)) {
                    filedName = entityNumber;
                } else if ("entity.name".equals(filedNumber)){
                    filedName = entityName;
                }else if ("period.number".equals(filedNumber)) {
                    filedName = periodNumber;
                } else if ("period.name".equals(filedNumber)){
                    filedName = periodName;
                }else if ("datatype.number".equals(filedNumber)) {
                    filedName = datatypeNumber;
                } else if ("datatype.name".equals(filedNumber)){
                    filedName = datatypeName;
                } else if ("version.number".equals(filedNumber)) {
                    filedName = versionNumber;
                } else if ("version.name".equals(filedNumber)){
                    filedName = versionName;
                } else {
                    filedName = "";
                }
                names.add(filedName);
            }
            // An empty selectedFiled list gives an empty name; null values are joined as empty
            // strings by StringUtils.join.
            entityToFileNames.put(entity.getLong("entity.id"),StringUtils.join(names, JoinerTypeEnum.getSignByIndex(joiner)));
        });
        return entityToFileNames;
    }

    private Map<Long, Long> getEntityViewId(DynamicObject rpaScheme) {
        DynamicObjectCollection entityList = (DynamicObjectCollection)rpaScheme.get("entryentity");
        // All organisation ids are sent in one DAO call instead of one lookup per organisation.
        List<Long> entityIds =
                entityList.stream().map(e -> e.getLong("entity.id")).collect(Collectors.toList());
        Long integration = rpaScheme.getLong("rpaintegration.id");
        return RpaEntityRefDao.getInstance().loadEntityView(integration, entityIds);
    }



    /**
     * Decodes the base64-serialized naming rule. Any exception, including a bad cast, yields a
     * default rule whose only field is the entity name, with an empty fixed value.
     */
    private Map<String,Object> getNameFormat(String nameFormatInfo) {
        try {
            return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nameFormatInfo);
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            Map<String, Object> rpaFile = new HashMap<>(4);
            List<BgmReportExportFileRulePlugin.FiledMember> fileFiled = Collections.singletonList(new BgmReportExportFileRulePlugin.FiledMember("entity.name", ResManager.loadKDString("组织名称", "BgmReportExportFileRulePlugin_04", "epm-eb-formplugin", new Object[0]), true));
            rpaFile.put("selectedFiled", fileFiled);
            rpaFile.put("joiner", "2");
            rpaFile.put("fixvalue", "");
            rpaFile.put("namesource", "filename");
            return rpaFile;
        }
    }

    private Pair<String,String> createXlsZipFile(long rpaSchemeId,Map<String, Workbook> workbookMap,
                                   Map<String, String> iniFileMap , List<String> orgNameList, String downloadFileName) {
        // With no names there is nothing to write, so no zip is built and the caller shows the
        // empty-content tip.
        if (CollectionUtils.isEmpty(orgNameList)) {
            return null;
        }
        Stopwatch totalStopwatch = Stopwatch.createStarted();
        // Reloaded as a model only to read the file type, which decides both the extension and
        // whether a conversion runs.
        RpaScheme rpaScheme = RpaSchemeDao.getInstance().loadToModel(rpaSchemeId);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(outStream, StandardCharsets.UTF_8);
        try {
            // A name given by two organisations is written once (the later one's files).
            for (String orgName : new LinkedHashSet<>(orgNameList)) {
                Stopwatch stepStopwatch = Stopwatch.createStarted();
                // Names without a workbook or without INI content are skipped, so an organisation
                // appears only with both files.
                Workbook xssfWb = workbookMap.get(orgName);
                if(xssfWb == null){
                    continue;
                }

                String excelExtension = RpaConstants.FileType.XLS.getValue().equals(rpaScheme.getFileType()) ? ".xls" : ".xlsx";
                String iniContent = iniFileMap.get(orgName);
                if(iniContent == null){
                    continue;
                }
                // Each organisation gets a folder named after it, holding name.xls or name.xlsx
                // and name.ini.
                String excelName = orgName + File.separator + orgName + excelExtension;
                String iniFileName = orgName + File.separator + orgName + ".ini";
                try {
                    // The directory entry comes first; a repeated name would make putNextEntry
                    // throw for a duplicate entry, which the LinkedHashSet prevents.
                    zipOut.putNextEntry(new ZipEntry(orgName + "/"));
                    zipOut.putNextEntry(new ZipEntry(excelName));
                    ByteArrayOutputStream excelOutput = new ByteArrayOutputStream();
                    if(RpaConstants.FileType.XLS.getValue().equals(rpaScheme.getFileType())){
                        // WorkbookFactory.create(false) gives an empty HSSF workbook; xlsx2xls
                        // copies the source into it. SXSSFWorkbook is not a subclass of
                        // XSSFWorkbook, so at most one of the two branches runs.
                        Workbook hssfWb = WorkbookFactory.create(false);
                        if(xssfWb instanceof  XSSFWorkbook){
                            ExcelUtils.xlsx2xls((XSSFWorkbook) xssfWb, (HSSFWorkbook) hssfWb);
                        }
                        if(xssfWb instanceof  SXSSFWorkbook){
                            ExcelUtils.xlsx2xls((SXSSFWorkbook) xssfWb, (HSSFWorkbook) hssfWb);
                        }
                        log.info("{} xlsx2xls cost:{}ms", LOG_PREFIX,stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
                        hssfWb.write(excelOutput);
                    }else {
                        xssfWb.write(excelOutput);
                    }
                    // The whole workbook is serialized to memory first, then copied into the zip
                    // entry in 1024-byte chunks.
                    excelOutput.flush();
                    byte[] buf = new byte[1024];
                    int readLen;
                    ByteArrayInputStream excelInput = new ByteArrayInputStream(excelOutput.toByteArray());
                    while ((readLen = excelInput.read(buf)) != -1) {
                        zipOut.write(buf, 0, readLen);
                    }
                    zipOut.closeEntry();
                    excelInput.close();

                    zipOut.putNextEntry(new ZipEntry(iniFileName));
                    byte[] buf2 = new byte[1024];
                    // INI text is encoded as GBK, unlike the UTF-8 used for entry names.
                    ByteArrayInputStream iniInput = new ByteArrayInputStream(iniContent.getBytes(Charset.forName("GBK")));
                    while ((readLen = iniInput.read(buf2)) != -1) {
                        zipOut.write(buf2, 0, readLen);
                    }
                    zipOut.closeEntry();
                    iniInput.close();

                } catch (Exception e) {
                    log.error(e.getMessage(),e);
                    // Rethrown so the outer catch wraps it; one failing organisation aborts the
                    // whole export rather than yielding a partial zip.
                    throw e;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            // The message of the original exception is appended to a fixed English text for the
            // user.
            throw new KDBizException("system is error, please call manager." + e.getMessage());
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so zipOut.close still writes the
                // central directory into it.
                outStream.close();
                zipOut.close();
            } catch (IOException e) {
                log.error(e.getMessage(),e);
            }
        }
        // Read after the finally block so the bytes include the zip's closing data written by
        // zipOut.close.
        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(downloadFileName + ".zip",
                inStream, 10000);
        log.info("{} XlsZipFile cost:{}ms", LOG_PREFIX,totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
        // The left value is the file name without the .zip extension; the right value is the cache
        // URL.
        return Pair.of(downloadFileName,url);
    }

    private Pair<String,String> createCsvZipFile(String postfix, String xmlContent,Map<String, Pair<String,
            StringBuilder>> csvFileMap) {
        Stopwatch totalStopwatch = Stopwatch.createStarted();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(outStream, StandardCharsets.UTF_8);
        try {
            // Each value pairs a file name (left) with the CSV text being built (right).
            for (Map.Entry<String, Pair<String, StringBuilder>> entry : csvFileMap.entrySet()) {
                String fileName = entry.getValue().getLeft();
                String csvFileName = fileName + ".csv";
                String csvContent = entry.getValue().getRight().toString();
                // An empty builder produces no entry at all rather than an empty file.
                if (StringUtils.isEmpty(csvContent)) {
                    continue;
                }

                try {
                    zipOut.putNextEntry(new ZipEntry(csvFileName));
                    byte[] buf2 = new byte[1024];
                    int readLen;
                    ByteArrayInputStream iniInput = new ByteArrayInputStream(csvContent.getBytes(Charset.forName("GBK")));
                    while ((readLen = iniInput.read(buf2)) != -1) {
                        zipOut.write(buf2, 0, readLen);
                    }
                    zipOut.closeEntry();
                    iniInput.close();
                } catch (Exception e) {
                    // Per-file failures, such as a duplicate entry name, are logged and that file
                    // is skipped; the other files and the XML are still written.
                    log.error(e.getMessage(),e);
                }
            }
            try {
                // Named "--" plus the postfix, so a 14-digit postfix gives "--" followed by those
                // digits and ".xml".
                String xmlFileName = "--" + postfix + ".xml";
                zipOut.putNextEntry(new ZipEntry(xmlFileName));
                byte[] buf2 = new byte[1024];
                int readLen;
                ByteArrayInputStream iniInput = new ByteArrayInputStream(xmlContent.getBytes(Charset.forName("GBK")));
                while ((readLen = iniInput.read(buf2)) != -1) {
                    zipOut.write(buf2, 0, readLen);
                }
                zipOut.closeEntry();
                iniInput.close();
            } catch (Exception e) {
                // A failed XML entry is only logged; the zip is still saved without it.
                log.error(e.getMessage(),e);
            }
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            throw new KDBizException("system is error, please call manager." + e.getMessage());
        } finally {
            try {
                outStream.close();
                zipOut.close();
            } catch (IOException e) {
                log.error(e.getMessage(),e);
            }
        }
        // Same base name as the XML file, so the download and its descriptor share one name.
        String downloadFileName = "--" + postfix;
        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(downloadFileName + ".zip",
                inStream, 10000);
        log.info("{} CsvZipFile cost:{}ms", LOG_PREFIX,totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
        return Pair.of(downloadFileName,url);
    }
}
