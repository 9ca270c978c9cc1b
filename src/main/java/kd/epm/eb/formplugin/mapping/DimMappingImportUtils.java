/*
 * Imports dimension member mapping rows from the first sheet of an uploaded Excel workbook into
 * the entry collection of one mapping record, with optional per-row base-data categories and an
 * optional assistant base-data column pair. importByStream drives the flow: it builds an
 * ItemImportConfig, checks the header row, copies the workbook into an error workbook, reads each
 * data row into an ItemMapping, resolves base-data and member numbers by batched queries and
 * validates every row. The config is the shared state: rows register the numbers they need in its
 * bizNumberMap and memberMap before the queries fill them, and every check writes its messages
 * into column 0 of the error sheet. The record is saved only when no data row of that sheet
 * carries a message; otherwise the error workbook is offered for download.
 */
package kd.epm.eb.formplugin.mapping;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.DimMappingIsContainEnum;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RangeMappingEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 以流导入维成员映射：
 * 1、支持多类别
 * 2、支持辅助类别
 */
public class DimMappingImportUtils {

    private static final Log log = LogFactory.getLog( DimMappingImportUtils.class );

    /**
     * 基础资料
     */
    public static final String BUSINESS_BASE_DATA = "businessbasedata";
    /**
     * 辅助基础资料
     */
    public static final String BUSINESS_BASE_EXT_DATA = "businessbasedataext";

    /**
     * 使用辅助基础资料
     */
    public static final String USE_ASSIST_DATA = "useassistdata";

    /**
     * 多类别业务基础资料
     */
    public static final String USE_MORE_DATA = "usemorebussdata";
    /**
     * 多类别辅助业务基础资料
     */
    public static final String USE_MORE_ASSIST_DATA = "usemoreassistdata";

    /**
     * Keys read from the import configuration map; empty model, business model or view values are
     * turned into 0 or null by importByStream rather than parsed.
     */
    public static final String MODEL_ID = "modelId";
    public static final String BUS_MODEL_ID = "busModelId";
    public static final String VIEW_ID = "viewId";
    public static final String DIMENSION_NUMBER = "dimnumber";
    /**
     * 组织
     */
    public static final String BOS_ORG = "bos_org";
    /**
     * Organisation categories are queried through these structure entities, where number and name
     * sit behind the org reference and rows are filtered by view and freeze state.
     */
    public static final String BOS_ORG_STRUCTURE = "bos_org_structure";
    /**
     * 行政组织
     */
    public static final String ADMIN_ORG = "bos_adminorg";
    public static final String ADMIN_ORG_STRUCTURE = "bos_adminorg_structure";


    /**
     * Positions in the "id,number,name" query rows of dealImportRangeAndName; the id is read at
     * INDEX_ID, while number and name are read at positions 1 and 2 directly.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_NAME = 1;


    /**
     * The class holds no instance fields, so all state of one import lives in the ItemImportConfig
     * built inside importByStream.
     */
    public static DimMappingImportUtils get() {
        return new DimMappingImportUtils( );
    }

    /**
     *
     * @param importConfigMap 导入配置
     */
    public boolean importByStream( @NotNull IFormView view, @NotNull IDataModel dataModel,
                                   @NotNull TempFileCacheDownloadable.Content content,
                                   @NotNull Map<String, String> importConfigMap, StringBuilder errorMsg, Set<Long> bussModelIds ) {

        // The error workbook receives a copy of the uploaded sheet; result stays false unless the
        // rows pass every check and update runs.
        Workbook errorBook = new XSSFWorkbook( );
        boolean result = false;
        //导入处理
        dealImportConfigMap( importConfigMap );

        // Empty model and business model ids become 0; an empty view id becomes null, so
        // checkMember reads members from the dimension's own member model instead of a view.
        String _modelId = importConfigMap.get( DimMappingImportUtils.MODEL_ID );
        String _busModelId = importConfigMap.get( DimMappingImportUtils.BUS_MODEL_ID );
        String _viewId = importConfigMap.get( DimMappingImportUtils.VIEW_ID );
        ItemImportConfig config = new ItemImportConfig( );
        config.bizAppId = AppMetadataCache.getAppInfo( view.getFormShowParameter( ).getAppId( ) ).getId( );
        config.bizEntityNumber = dataModel.getDataEntityType( ).getName( );
        config.modelId = StringUtils.isNotEmpty( _modelId ) ? Long.parseLong( _modelId ) : 0l;
        config.busModelId = StringUtils.isNotEmpty( _busModelId ) ? Long.parseLong( _busModelId ) : 0l;
        config.dimNumber = importConfigMap.get( DimMappingImportUtils.DIMENSION_NUMBER );
        config.viewId = StringUtils.isNotEmpty( _viewId ) ? Long.parseLong( _viewId ) : null;
        // Long.valueOf throws NumberFormatException when the primary key value is absent or not
        // numeric, before the workbook is opened.
        config.itemMappingId = Long.valueOf( importConfigMap.get( "primaryKeyValue" ) );
        // dealImportConfigMap has already run, so a bos_org category arrives here as
        // bos_org_structure.
        config.entityNumber = importConfigMap.get( DimMappingImportUtils.BUSINESS_BASE_DATA );
        //辅助基础资料类别
        config.extEntityNumber = importConfigMap.get( DimMappingImportUtils.BUSINESS_BASE_EXT_DATA );
        // 兼容处理 gl_org
        if ( "gl_org".equals( config.extEntityNumber ) ) {
            // Only the category number is swapped here; dealEntityNumber later turns bos_org into
            // its structure entity wherever types are checked or queries are built.
            config.extEntityNumber = BOS_ORG;
        }
        // The three flags come from text in the configuration map; Boolean.parseBoolean counts
        // only "true" in any letter case, and a missing key means false.
        config.hasMoreData = hasUseMoreBizData( importConfigMap );
        config.hasAssistData = hasUseAssistData( importConfigMap );
        config.hasMoreAssistData = hasUseMoreAssistBizData( importConfigMap );

        DynamicObject itemMapping = getItemMapping( config.itemMappingId );
        if ( itemMapping == null ) {
            throw new KDBizException( ResManager.loadResFormat(
                    "文件%1导入的维度成员映射记录不存在，请检查。", "DimMappingImportUtils_0", "epm-eb-formplugin",
                    new Object[] { content.getFilename( ) } ) );
        }
        // A free-type record turns hasItemMapping off, which switches to the four-column layout,
        // skips range and name resolution and the member checks, and validates rows with
        // checkWhiteSet.
        config.hasItemMapping = !itemMapping.getBoolean( "isfreetype" );

        Workbook dataBook;
        try {
            // Any failure to open the stream, whatever its cause, is reported as the file not
            // being in Excel format.
            dataBook = WorkbookFactory.create( content.getInputStream( ) );
        } catch (Exception ex) {
            throw new KDBizException( ResManager.loadResFormat( "文件“%1”不是Excel格式，请检查。", "DimMappingImportPlugin_2", "epm-eb-formplugin",
                    new Object[] { content.getFilename( ) } ) );
        }
        // Only the first sheet is read; further sheets are ignored.
        org.apache.poi.ss.usermodel.Sheet sheet = dataBook.getSheetAt( 0 );
        checkStyle( config, sheet, content.getFilename( ) );

        //设置错误sheet
        POIUtils.POIConfig poiConfig = new POIUtils.POIConfig( );
        // Column 0 of the error sheet is where handleErrorMessageCell and checkMapping write row
        // messages and where checkErrorInfo looks for them.
        poiConfig.getSheetConfig( 0 ).COPY_ColBeginIndex = 1;
        POIUtils.get( ).copyBook( dataBook, errorBook, poiConfig );

        org.apache.poi.ss.usermodel.Sheet errorSheet = errorBook.getSheetAt( 0 );
        config.errorBook = errorBook;
        config.errorSheet = errorSheet;

        // In cover mode the existing entries are discarded before saving; otherwise they seed the
        // wildcard check and are merged with imported rows by key in update.
        boolean hasCover = hasCover( dataModel );
        List<ItemMapping> mappings = getImportData( config, sheet, itemMapping, hasCover );

        // checkMember must run after getImportData, because it queries only the member numbers
        // that rows registered and treats rows whose bizId is still empty as unresolved.
        checkMember( config, mappings );

        // Any message left in column 0 of a data row, from row checks or member checks, sends the
        // whole file down the error path and nothing is saved.
        if ( checkErrorInfo( config ) ) {
            //执行更新操作
            result = update( itemMapping, config, mappings, hasCover );
            // For the entity dimension the business model id is handed back to the caller through
            // bussModelIds.
            if ( SysDimensionEnum.Entity.getNumber( ).equals( config.dimNumber ) ) {
                //实体维导入维成员映射， 刷新分录、页面
                bussModelIds.add( config.busModelId );
            }
        }else {
            //下载错误文件
            POIUtils.downloadFile( view, config.errorBook );
            // Messages of several files share one builder, so each later message starts on a new
            // line.
            if(errorMsg.length() > 0) {
                errorMsg.append( "\r\n" );
            }
            //文件{0}导入失败，请查看失败详情。
            errorMsg.append( ResManager.loadResFormat( "文件%1导入失败，请查看失败详情。",
                    "TaskDispatchImportPlugin_2", "epm-eb-formplugin", new Object[] { content.getFilename( ) } ) );
        }
        return result;
    }

    /**
     * 处理数据范围设置和名称填写
     *
     * @param config 配置
     * @param mappings 导入数据
     */
    private void dealImportRangeAndName( ItemImportConfig config, List<ItemMapping> mappings ) {
        // In free-type mode there are no category lookups, so rows keep the names and numbers read
        // from the sheet.
        if ( !config.hasItemMapping ) {
            return;
        }

        QFBuilder builder = new QFBuilder( );
        // bizIds gathers the ids found for every category visited so far; noLeafIds collects ids
        // that appear as a parent, that is members with at least one child.
        Set<Long> bizIds = Sets.newLinkedHashSet( );
        Set<Long> noLeafIds = Sets.newLinkedHashSet( );
        // Each key is a category number as registered by beforeLoadMember; dealEntityNumber maps
        // it to the entity to query, while the map key is left unchanged so later lookups by
        // item.entityNumber still match.
        for ( Map.Entry<String, Map<String, Object[]>> entry : config.getBizNumberMap( ).entrySet( ) ) {
            String entityNumber = DimMappingImportUtils.dealEntityNumber( entry.getKey( ) );
            Map<String, Object[]> bizNumbers = entry.getValue( );
            String fields = "id,number,name";
            builder.clear( );
            builder.add( new QFilter( "number", QCP.in, bizNumbers.keySet( ) ) );
            // Organisation structures expose number and name through their org reference and are
            // restricted to the org view of their type and to unfrozen rows.
            if ( BOS_ORG_STRUCTURE.equalsIgnoreCase( entityNumber ) || ADMIN_ORG_STRUCTURE.equalsIgnoreCase( entityNumber ) ) {
                fields = "org.id,org.number,org.name";
                builder.clear( );
                builder.add( new QFilter( "org.number", QCP.in, bizNumbers.keySet( ) ) );
                builder.add( new QFilter( "view", QCP.equals, getOrgView( entityNumber ) ) );
                builder.add( new QFilter( "isfreeze", QCP.equals, '0' ) );
            }
            // pField is "parent" or "parentid" for hierarchical entities and null otherwise, in
            // which case no member of this category is ever seen as non-leaf.
            String pField = hasLevel( entityNumber );
            try ( DataSet ds = QueryServiceHelper.queryDataSet( entityNumber, entityNumber, fields, builder.toArrays( ), null ) ) {
                if ( ds != null ) {
                    // Each found number replaces its null placeholder with {id, name}; numbers
                    // with no match keep null, so the matching rows keep bizId 0 and are treated
                    // as unresolved by checkMember.
                    for ( Row row : ds ) {
                        // 字段顺序：id、number、name
                        bizNumbers.put( row.getString( 1 ), new Object[] { row.getLong( INDEX_ID ), row.getString( 2 ) } );
                        bizIds.add( row.getLong( INDEX_ID ) );
                    }
                }
            } catch (Exception ex) {
                // A failing query aborts the whole import with a message naming the category.
                log.error( ex );
                throw new KDBizException( ResManager
                        .loadResFormat( "多类别业务基础资料：%1的编码查询失败。", "DimMappingImportPlugin_45",
                                "epm-eb-formplugin", new Object[] { entityNumber } ) );
            }

            // The second query returns the parent value of every row whose parent is a found id.
            // Example: if 1001 has a child 100101, the id of 1001 lands in noLeafIds.
            if (StringUtils.isNotEmpty( pField ) && !bizIds.isEmpty( )) {
                builder.clear( );
                builder.add( new QFilter( pField, QCP.in, bizIds ) );
                if ( BOS_ORG_STRUCTURE.equalsIgnoreCase( entityNumber ) || ADMIN_ORG_STRUCTURE.equalsIgnoreCase( entityNumber ) ) {
                    builder.add( new QFilter( "view", QCP.equals, getOrgView( entityNumber ) ) );
                    builder.add( new QFilter( "isfreeze", QCP.equals, '0' ) );
                }
                try ( DataSet ds = QueryServiceHelper.queryDataSet( entityNumber, entityNumber, pField, builder.toArrays( ), null ) ) {
                    if ( ds != null ) {
                        for ( Row row : ds ) {
                            noLeafIds.add( row.getLong( pField ) );
                        }
                    }
                } catch (Exception ex) {
                    log.error( ex );
                    throw new KDBizException( ResManager
                            .loadResFormat( "多类别业务基础资料：%1的编码查询失败。", "DimMappingImportPlugin_45",
                                    "epm-eb-formplugin", new Object[] { entityNumber } ) );
                }
            }
        }

        // Multi-category rows look up their own category; otherwise all rows share the configured
        // one.
        for ( ItemMapping item : mappings ) {
            String entityNumber = config.hasMoreData ? item.entityNumber : config.entityNumber;
            Map<String, Object[]> bizNumbers = config.getBizNumberMap( ).get( entityNumber );
            // The length check guards the placeholder case; an unresolved number leaves bizId and
            // bizName as loaded from the sheet.
            Object[] bizObj = bizNumbers != null ? bizNumbers.get( item.bizNumber ) : null;
            if ( bizObj != null && bizObj.length > 0 ) {
                item.bizId = (Long) bizObj[0];
                item.bizName = (String) bizObj[1];
            }

            // Worked cases: a wildcard row always gets range ""; a non-leaf member in
            // single-category mode keeps its sheet range, or gets ALL_EXCLUDE when the range cell
            // was blank or unrecognised; a leaf, unresolved or multi-category row is forced to
            // ONLY whatever the sheet said.
            if ( item.wildcard ) {
                // 通配符时范围无效
                item.range = "";
            } else if ( item.isCheckRangeDetail( ) ) {
                // 叶子节点时范围无效
                if ( !item.wildcard && !config.hasMoreData && noLeafIds.contains( item.bizId ) ) {
                    if(StringUtils.isEmpty( item.range )) {
                        item.range = String.valueOf( RangeEnum.ALL_EXCLUDE.getIndex( ) );
                    }
                } else if ( item.isCheckRangeDetail( ) ) {
                    item.range = String.valueOf( RangeEnum.ONLY.getIndex( ) );
                }
            }

            // The assistant side is resolved the same way, but only its id and name are filled;
            // its range is not touched.
            if ( config.hasAssistData ) {
                entityNumber = config.hasMoreAssistData ? item.extEntityNumber : config.extEntityNumber;
                bizNumbers = config.getBizNumberMap( ).get( entityNumber );
                bizObj = bizNumbers != null ? bizNumbers.get( item.extBizNumber ) : null;
                if ( bizObj != null && bizObj.length > 0 ) {
                    item.extBizId = (Long) bizObj[0];
                    item.extBizName = (String) bizObj[1];
                }
            }
        }
    }

    /**
     * The import type comes from the form's radio group; only the cover value returns true, every
     * other value means merge.
     */
    protected boolean hasCover( @NotNull IDataModel dataModel ) {
        ImportEnum importType = ImportEnum.getEnum( getImportType( dataModel ) );
        return ImportEnum.IMPORTTYPE_COVER == importType;
    }

    protected void checkStyle( @NotNull ItemImportConfig config, @NotNull org.apache.poi.ss.usermodel.Sheet sheet,
                               String fileName ) {

        try {
            org.apache.poi.ss.usermodel.Row row = sheet.getRow( 0 );
            Cell cell = row != null ? row.getCell( 0 ) : null;
            if ( cell != null ) {
                String inputValue = cell.getStringCellValue( );
                if ( !inputValue.contains( "" ) ) {

                }
            }
            // The header row is the third row, index 2; data rows start at index 3, the same
            // offset used by getImportData and checkErrorInfo.
            row = sheet.getRow( 2 );
            if ( row == null ) {
                throw new KDBizException( ResManager.loadResFormat( "文件“%1”没有获取到表头行，请检查。", "DimMappingImportPlugin_26",
                        "epm-eb-formplugin", new Object[] { fileName } ) );
            }
            // The expected headers depend on the same flags that steer loadRowData, so a sheet
            // made for another layout fails here.
            String[] heads = getHeadInfo( config );
            // getLastCellNum is one past the last cell, so a row with more columns than expected
            // headers is rejected, while a shorter row passes this test.
            if ( row.getLastCellNum( ) > heads.length ) {
                throw new KDBizException( ResManager.loadResFormat( "文件“%1”导入的数据格式不正确。", "DimMappingImportPlugin_25",
                        "epm-eb-formplugin", new Object[] { fileName } ) );
            }
            // Each header except the last must appear inside the cell text, so extra marks around
            // a header are accepted; a missing cell is passed over.
            for ( int i = 0; i < heads.length; i++ ) {
                cell = row.getCell( i );
                if ( i != heads.length - 1 ) {
                    if ( cell != null && !cell.getStringCellValue( ).contains( heads[i] ) ) {
                        cell = row.getCell( i );
                        if ( cell == null || !cell.getStringCellValue( ).contains( heads[i] ) ) {
                            throw new KDBizException( ResManager.loadResFormat( "文件“%1”导入的数据格式不正确。",
                                    "DimMappingImportPlugin_25", "epm-eb-formplugin", new Object[] { fileName } ) );
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every exception in the block, including the one thrown for a missing header row,
            // surfaces as this general format message.
            throw new KDBizException(
                    ResManager.loadResFormat( "文件“%1”导入的数据格式不正确。", "DimMappingImportPlugin_25", "epm-eb-formplugin",
                            new Object[] { fileName } ) );
        }
    }

    /**
     * 对配置map中的值做处理
     *
     * @param importConfigMap 导入配置
     */
    protected void dealImportConfigMap( @NotNull Map<String, String> importConfigMap ) {
        // Rewrites bos_org to its structure entity in the shared map, so config.entityNumber and
        // the category check both use the structure entity; the comparison ignores letter case.
        String entityNumber = importConfigMap.get( BUSINESS_BASE_DATA );
        if ( BOS_ORG.equalsIgnoreCase( entityNumber ) ) {
            importConfigMap.put( BUSINESS_BASE_DATA, dealEntityNumber( BOS_ORG ) );
        }
    }

    /**
     * 业务基础资料编码处理
     */
    public static String dealEntityNumber( String entityNumber ) {
        // Returns "" for null so callers can use the result as a map key or in comparisons; the
        // switch is case sensitive. Example: bos_adminorg becomes bos_adminorg_structure, and any
        // other number comes back unchanged.
        if ( entityNumber == null ) {
            return "";
        }
        switch (entityNumber) {
            case BOS_ORG:
                return BOS_ORG_STRUCTURE;
            case ADMIN_ORG:
                return ADMIN_ORG_STRUCTURE;
            default:
                return entityNumber;
        }
    }

    /**
     * An empty object of the entity is created only to read its property metadata. "parent" wins
     * over "parentid", and a property counts only when its alias is not empty; entities with
     * neither yield null.
     */
    private String hasLevel( String entityNumber ) {
        if ( StringUtils.isEmpty( entityNumber ) ) {
            return null;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject( entityNumber );
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType( ).getProperties( );

        IDataEntityProperty parent = (IDataEntityProperty) properties.get( "parent" );
        IDataEntityProperty parentId = (IDataEntityProperty) properties.get( "parentid" );

        String field = null;
        if ( parent != null && !parent.getAlias( ).isEmpty( ) ) {
            field = "parent";
        } else if ( parentId != null && !parentId.getAlias( ).isEmpty( ) ) {
            field = "parentid";
        }
        return field;
    }

    protected boolean hasUseAssistData( @NotNull Map<String, String> importConfigMap ) {
        return Boolean.parseBoolean( importConfigMap.get( DimMappingImportUtils.USE_ASSIST_DATA ) );
    }

    protected boolean hasUseMoreBizData( @NotNull Map<String, String> importConfigMap ) {
        return Boolean.parseBoolean( importConfigMap.get( DimMappingImportUtils.USE_MORE_DATA ) );
    }

    /**
     * 是否使用多类别辅助基础资料
     *
     * @param importConfigMap 导入配置
     * @return true/false
     */
    private boolean hasUseMoreAssistBizData( @NotNull Map<String, String> importConfigMap ) {
        return Boolean.parseBoolean( importConfigMap.get( DimMappingImportUtils.USE_MORE_ASSIST_DATA ) );
    }

    /**
     * Raw value of the import type radio group, turned into an ImportEnum by hasCover.
     */
    protected String getImportType( @NotNull IDataModel model ) {
        return (String) model.getValue( "radiogroupfield" );
    }

    /**
     * The order must match the column order read by ItemMapping.loadRowData. Example: a mapping
     * record with neither extra categories nor assistant data expects nine headers ending in the
     * relation and remark columns; with multi-category and multi-assistant data it expects
     * fourteen and no range column; free-type mode expects four.
     */
    protected static String[] getHeadInfo( @NotNull ItemImportConfig config ) {
        List<String> heads = Lists.newLinkedList( );
        if ( config.hasItemMapping ) {
            if ( config.hasMoreData ) {
                heads.add( ResManager.loadKDString( "多类别业务基础资料名称", "DimMemberMappingListPlugin_36",
                        "epm-eb-formplugin", new Object[] {} ) );
                heads.add( ResManager.loadKDString( "多类别业务基础资料编码*", "DimMemberMappingListPlugin_37",
                        "epm-eb-formplugin", new Object[] {} ) );
            }
            heads.add( ResManager.loadKDString( "业务基础资料名称", "DimMappingImportPlugin_39",
                    "epm-eb-formplugin", new Object[] {} ) );
            heads.add( ResManager.loadKDString( "业务基础资料编码*", "DimMappingImportPlugin_40",
                    "epm-eb-formplugin", new Object[] {} ) );

            if ( !config.hasMoreData ) {
                heads.add( ResManager.loadKDString( "范围", "DimMemberMappingListPlugin_47",
                        "epm-eb-formplugin", new Object[] {} ) );
            }
            heads.add( ResManager.loadKDString( "实际数维度成员名称", "DimMemberMappingListPlugin_38",
                    "epm-eb-formplugin", new Object[] {} ) );
            heads.add( ResManager.loadKDString( "实际数维度成员内码", "DimMemberMappingListPlugin_39",
                    "epm-eb-formplugin", new Object[] {} ) );
            heads.add( ResManager.loadKDString( "预算数维度成员名称", "DimMemberMappingListPlugin_40",
                    "epm-eb-formplugin", new Object[] {} ) );
            heads.add( ResManager.loadKDString( "预算数维度成员内码", "DimMemberMappingListPlugin_41",
                    "epm-eb-formplugin", new Object[] {} ) );

            if ( config.hasAssistData ) {
                if ( config.hasMoreAssistData ) {
                    heads.add( ResManager.loadKDString( "多类别辅助业务基础资料名称", "DimMappingImportUtils_7",
                            "epm-eb-formplugin", new Object[] {} ) );
                    heads.add( ResManager.loadKDString( "多类别辅助业务基础资料编码", "DimMappingImportUtils_8",
                            "epm-eb-formplugin", new Object[] {} ) );
                }

                heads.add( ResManager.loadKDString( "辅助业务基础资料名称", "DimMappingImportUtils_9",
                        "epm-eb-formplugin", new Object[] {} ) );
                heads.add( ResManager.loadKDString( "辅助业务基础资料编码", "DimMappingImportUtils_10",
                        "epm-eb-formplugin", new Object[] {} ) );
            }
            heads.add( ResManager.loadKDString( "预实映射成员关系", "DimMemberMappingListPlugin_42",
                    "epm-eb-formplugin", new Object[] {} ) );
            heads.add( ResManager.loadKDString( "备注", "DimMemberMappingListPlugin_51",
                    "epm-eb-formplugin", new Object[] {} ) );
        } else {
            heads.add( ResManager.loadKDString( "业务基础资料名称", "DimMappingImportPlugin_39",
                    "epm-eb-formplugin", new Object[] {} ) );
            heads.add( ResManager.loadKDString( "业务基础资料编码*", "DimMappingImportPlugin_40",
                    "epm-eb-formplugin", new Object[] {} ) );

            heads.add( ResManager.loadKDString( "辅助业务基础资料名称", "DimMappingImportUtils_9",
                    "epm-eb-formplugin", new Object[] {} ) );
            heads.add( ResManager.loadKDString( "辅助业务基础资料编码", "DimMappingImportUtils_10",
                    "epm-eb-formplugin", new Object[] {} ) );
        }

        return heads.toArray( new String[0] );
    }

    /**
     * Gives the org view type for organisation and administrative organisation entities and null
     * for anything else; in this file it is only called for the two structure entities.
     */
    public static Integer getOrgView( @NotNull String entityNumber ) {
        Integer orgView = null;
        switch (entityNumber) {
            case BOS_ORG:
            case BOS_ORG_STRUCTURE:
                orgView = Integer.valueOf( OrgViewTypeEnum.IS_ORGUNIT.getViewType( ) );
                break;
            case ADMIN_ORG:
            case ADMIN_ORG_STRUCTURE:
                orgView = Integer.valueOf( OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType( ) );
                break;
            default:
                break;
        }
        return orgView;
    }

    /**
     * 校验成员是否存在
     *
     * @param config 配置
     * @param mappings 导入数据
     */
    protected void checkMember( @NotNull ItemImportConfig config, @NotNull List<ItemMapping> mappings ) {
        // Free-type records have no dimension member columns, so there is nothing to look up.
        if ( !config.hasItemMapping ) {
            return;
        }
        // 查询体系编码
        DynamicObject model = QueryServiceHelper.queryOne( "epm_model", "id, shownumber",
                new QFilter[] { new QFilter( "id", QCP.equals, config.modelId ) } );

        // The model must exist before its cache is opened; shownumber is queried but only the
        // existence test is used here.
        if ( model == null ) {
            throw new KDBizException(
                    ResManager.loadKDString( "体系不存在，请检查。", "DimMappingImportUtils_3", "epm-eb-formplugin", new Object[] {} ) );
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate( config.modelId );
        //获取维度成员模型
        Dimension dimension = modelCache.getDimension( config.dimNumber );
        if ( dimension == null ) {
            throw new KDBizException( ResManager.loadResFormat( "指定编码为%1的维度不存在。", "DimMappingImportUtils_4", "epm-eb-formplugin", new Object[] { config.dimNumber } ) );
        }

        // A view whose source is "0" switches the lookups to view members filtered by that view; a
        // missing view or any other source keeps the dimension's own member model.
        boolean isBase = true;
        QFBuilder builder = new QFBuilder( );
        if ( IDUtils.isNotNull( config.viewId ) ) {
            builder.add( new QFilter( "id", QCP.equals, config.viewId ) );
            DynamicObject view = QueryServiceHelper.queryOne( "eb_dimensionview", "id, source, usage", builder.toArrays( ) );
            if ( view != null && "0".equals( view.getString( "source" ) ) ) {
                isBase = false;
            }
        }

        // Only the account dimension needs the dataset id, used below to keep members of the
        // current business model.
        boolean hasAccount = SysDimensionEnum.Account.getNumber( ).equals( config.dimNumber );
        Set<String> busModelNum = Sets.newLinkedHashSet( );
        String fields = hasAccount ? "id,number,name,parent,dataset.id" : "id,number,name,parent";
        builder.clear( );
        String memberModel;

        if ( isBase ) {
            memberModel = dimension.getMemberModel( );
            addQueryDimMemberBuilder( config, dimension, builder );
        } else {
            memberModel = "eb_viewmember";
            builder.add( new QFilter( "view", QCP.equals, config.viewId ) );
            addQueryDimMemberBuilder( config, dimension, builder );
        }

        // The member arrays live outside the row loop but are reassigned in each row whose number
        // is present, which is the only case where they are read.
        Object[] acmember = {};
        Object[] bgmember = {};
        Set<Long> memberIds = Sets.newLinkedHashSet( );
        Set<Long> noLeafIds = Sets.newLinkedHashSet( );

        //编码
        try ( DataSet ds = QueryServiceHelper.queryDataSet( "queryDimMember", memberModel, fields, builder.toArrays( ), null ) ) {
            // Every member found replaces its null placeholder in memberMap with {id, name,
            // parent}, and its id is kept for the child query.
            if ( ds != null ) {
                // For accounts in a model not built for this product, only members whose dataset
                // belongs to the business model are accepted; the others go to busModelNum so the
                // row gets a specific "not in business model" message instead of "does not exist".
                if ( hasAccount && !modelCache.getModelobj( ).isModelByEB( ) ) {
                    Set<Long> datasetIds = new HashSet<>( BusinessModelServiceHelper.getInstance( ).queryDataSetIds( config.busModelId ) );
                    for ( Row row : ds ) {
                        if ( datasetIds.contains( row.getLong( "dataset.id" ) ) ) {
                            config.getMemberMap( ).put( row.getString( "number" ),
                                    new Object[] { row.getLong( "id" ), row.getString( "name" ), row.getString( "parent" ) } );
                            memberIds.add( row.getLong( "id" ) );
                        } else {
                            busModelNum.add( row.getString( "number" ) );
                        }
                    }
                } else {
                    for ( Row row : ds ) {
                        config.getMemberMap( ).put( row.getString( "number" ),
                                new Object[] { row.getLong( "id" ), row.getString( "name" ), row.getString( "parent" ) } );
                        memberIds.add( row.getLong( "id" ) );
                    }
                }
            }
        } catch (Exception ex) {
            log.error( ex );
            throw new KDBizException( ResManager
                    .loadResFormat( "指定编码为%1的维度成员编码查询失败。", "DimMappingImportUtils_5", "epm-eb-formplugin",
                            new Object[] { dimension.getNumber( ) } ) );
        }

        // The second query finds the children of the matched members; the parent of each child is
        // marked non-leaf.
        builder.clear( );
        if ( isBase ) {
            addQueryDimMemberBuilderByParent( config, builder, memberIds );
        } else {
            builder.add( new QFilter( "view", QCP.equals, config.viewId ) );
            builder.add( new QFilter( "dimension", QCP.equals, dimension.getId( ) ) );
            addQueryDimMemberBuilderByParent( config, builder, memberIds );
        }

        // In view mode the query is also tied to the view and the dimension, since view member
        // rows of other views could share parents.
        try ( DataSet ds = QueryServiceHelper.queryDataSet( "queryDimMember", memberModel, "parent.id", builder.toArrays( ), null ) ) {
            if ( ds != null ) {
                for ( Row row : ds ) {
                    noLeafIds.add( row.getLong( "parent.id" ) );
                }
            }
        } catch (Exception ex) {
            log.error( ex );
            throw new KDBizException( ResManager
                    .loadResFormat( "指定编码为%1的维度成员编码查询失败。", "DimMappingImportUtils_5", "epm-eb-formplugin",
                            new Object[] { dimension.getNumber( ) } ) );
        }

        StringBuilder msg = new StringBuilder( );
        // Rows whose base data number was not resolved are checked for duplicates here, because
        // dealImportRangeAndName found no record for them.
        List<ItemMapping> noExistItems = mappings.stream( )
                .filter( e -> IDUtils.isEmptyLong( e.bizId ) )
                .collect( Collectors.toList( ) );

        if ( CollectionUtils.isNotEmpty( noExistItems ) ) {
            Set<String> bizMemberRangeSet = new HashSet<>( noExistItems.size( ) );
            for ( ItemMapping itemMapping : noExistItems ) {
                msg.setLength( 0 );
                // Example key: number 1001 with range R gives "1001@R"; a wildcard number 10 gives
                // "10@%"; an assistant number A, or wildcard A%, is appended as "A" or "A%".
                String bizMemberRangeKey = itemMapping.bizNumber + '@' + (itemMapping.wildcard ? '%' : itemMapping.range);
                if ( config.hasAssistData && StringUtils.isNotEmpty( itemMapping.extBizNumber ) ) {
                    bizMemberRangeKey += itemMapping.extBizNumber;
                    if ( itemMapping.extWildcard ) {
                        bizMemberRangeKey += '%';
                    }
                }
                if ( bizMemberRangeSet.contains( bizMemberRangeKey ) ) {
                    if ( StringUtils.isNotEmpty( itemMapping.extBizNumber ) ) {
                        msg.append( ResManager.loadResFormat( "业务基础资料编码和辅助业务基础资料编码存在重复的映射。", "DimMappingImportUtils_1",
                                "epm-eb-formplugin", new Object[] { itemMapping.bizNumber, itemMapping.extBizNumber } ) );
                    } else {
                        msg.append( ResManager.loadResFormat( "业务基础资料编码存在重复的映射。", "DimMappingImportUtils_11",
                                "epm-eb-formplugin", new Object[] { itemMapping.bizNumber } ) );
                    }
                } else {
                    bizMemberRangeSet.add( bizMemberRangeKey );
                }

                //	业务基础资料已填编码,名称不能为空
                if ( StringUtils.isNotEmpty( itemMapping.bizNumber ) && StringUtils.isEmpty( itemMapping.bizName ) ) {
                    msg.append( ResManager.loadResFormat( "业务基础资料(%1)已填编码,名称不能为空;", "DimMappingImportUtils_18", "epm-eb-formplugin",
                            new Object[] { itemMapping.bizNumber } ) );
                }
                // 处理差错信息
                handleErrorMessageCell( config, msg, itemMapping );
            }
        }

        //排除维度“实体维”和“科目维”，无法选择根节点
        Set<String> notSelRootDimSet = Sets.newHashSet( SysDimensionEnum.Entity.getNumber( ), SysDimensionEnum.Account.getNumber( ) );

        // msg is cleared per row so each row receives only its own messages.
        for ( ItemMapping item : mappings ) {
            msg.setLength( 0 );
            if ( item.acName != null && item.acNumber == null ) {
                msg.append( ResManager.loadResFormat( "请填写名称为“%1”的实际数维度成员内码。", "DimMappingImportUtils_16",
                        "epm-eb-formplugin", new Object[] { item.acName } ) );
            }
            if ( item.bgName != null && item.bgNumber == null ) {
                msg.append( ResManager.loadResFormat( "请填写名称为“%1”的预算数维度成员内码。", "DimMappingImportUtils_17",
                        "epm-eb-formplugin", new Object[] { item.bgName } ) );
            }

            // An actual member must exist and be a leaf; only then are its id and name copied onto
            // the row.
            if ( StringUtils.isNotEmpty( item.acNumber ) ) {
                acmember = config.getMemberMap( ).get( item.acNumber );
                if ( acmember == null ) {
                    if ( busModelNum.contains( item.acNumber ) ) {
                        msg.append( ResManager.loadResFormat( "科目“%1”不在当前成员映射所属的业务模型。", "DimMappingImportUtils_12",
                                "epm-eb-formplugin", new Object[] { item.acNumber } ) );
                    } else {
                        msg.append( ResManager.loadResFormat( "编码为%1的维度成员不存在。", "DimMappingImportUtils_6",
                                "epm-eb-formplugin", new Object[] { item.acNumber } ) );
                    }
                } else {
                    if (noLeafIds.contains( acmember[0] )) {
                        //		导入的实际数维度成员为非明细成员。 实际数维度成员不能为非明细成员
                        msg.append(ResManager
                                .loadKDString("导入的实际数维度成员为非明细成员。", "DimMappingImportPlugin_52",
                                        "epm-eb-formplugin", new Object[] {}));
                    } else {
                        item.acMemberId = (Long) acmember[0];
                        item.acName = (String) acmember[1];
                    }

                }
            }
            // A budget member may be non-leaf, but for the entity and account dimensions a member
            // whose number equals the dimension number is refused as the root.
            if ( StringUtils.isNotEmpty( item.bgNumber ) ) {
                bgmember = config.getMemberMap( ).get( item.bgNumber );
                if ( bgmember == null ) {
                    if ( busModelNum.contains( item.bgNumber ) ) {
                        msg.append( ResManager.loadResFormat( "科目“%1”不在当前成员映射所属的业务模型。", "DimMappingImportUtils_12", "epm-eb-formplugin",
                                new Object[] { item.bgNumber } ) );
                    } else {
                        msg.append( ResManager.loadResFormat( "编码为%1的维度成员不存在。", "DimMappingImportUtils_6",
                                "epm-eb-formplugin", new Object[] { item.bgNumber } ) );
                    }
                    msg.append( "\r\n" );
                } else if ( notSelRootDimSet.contains( config.dimNumber ) && item.bgNumber.equals( config.dimNumber ) ) {
                    msg.append(
                            ResManager.loadResFormat( "维度(%1)导入的预算数维度成员不能是根成员。", "DimMappingImportUtils_19",
                                    "epm-eb-formplugin", new Object[] { dimension.getName( ) } ) );
                } else {
                    item.bgMemberId = (Long) bgmember[0];
                    item.bgName = (String) bgmember[1];
                }
            }
            if ( item.extBizName != null && item.extBizNumber == null ) {
                msg.append( ResManager.loadResFormat( "请填写名称为“%1”的基础资料成员编码。", "DimMappingImportUtils_15",
                        "epm-eb-formplugin", new Object[] { item.extBizName } ) );
            }
            // The relation is computed only when both numbers are filled and the row has no
            // message so far, and it overrides any value read from the sheet. Example: actual id 5
            // with parent 3; budget 3 or 5 gives "0", budget 8 gives "1".
            if ( StringUtils.isNotEmpty(item.acNumber) && StringUtils.isNotEmpty( item.bgNumber )
                    && StringUtils.isEmpty( msg.toString( ) ) ) {
                // 预算数成员为实际数成员自身或其父成员时为"0"，否则为"1"
                Long parent = null;
                if ( acmember != null && acmember.length > 2 ) {
                    parent = IDUtils.toLong( acmember[2] );
                }
                Long acMemberId = null;
                if ( acmember != null && acmember.length > 0 ) {
                    acMemberId = IDUtils.toLong( acmember[0] );
                }

                Long bgMemberId = null;
                if ( bgmember != null && bgmember.length > 0 ) {
                    bgMemberId = IDUtils.toLong( bgmember[0] );
                }

                if ( (parent != null && parent.equals( bgMemberId )) || (acMemberId != null && acMemberId.equals( bgMemberId )) ) {
                    item.isContain = "0";
                } else {
                    item.isContain = "1";
                }
            }
            // 处理差错信息
            handleErrorMessageCell( config, msg, item );
        }
    }

    /**
     * Selects members of the model whose parent is one of the matched ids, for the non-leaf test.
     */
    private void addQueryDimMemberBuilderByParent( @NotNull ItemImportConfig config, QFBuilder builder, Set<Long> memberIds ) {
        builder.add( new QFilter( "model", QCP.equals, config.modelId ) );
        builder.add( new QFilter( "parent", QCP.in, memberIds ) );
    }

    /**
     * Restricts the lookup to the model, the dimension and the numbers registered by the rows in
     * memberMap.
     */
    private void addQueryDimMemberBuilder( @NotNull ItemImportConfig config, Dimension dimension, QFBuilder builder ) {
        builder.add( new QFilter( "model", QCP.equals, config.modelId ) );
        builder.add( new QFilter( "dimension", QCP.equals, dimension.getId( ) ) );
        builder.add( new QFilter( "number", QCP.in, config.getMemberMap( ).keySet( ) ) );
    }

    /**
     * 处理差错信息
     * @param config 配置
     * @param msg 错误消息
     * @param itemMapping 映射信息
     */
    private void handleErrorMessageCell( @NotNull ItemImportConfig config, StringBuilder msg, ItemMapping itemMapping ) {
        // Nothing is written for an empty message. New text goes in front of any message already
        // in the cell, and the red style is applied only when the cell was empty, keeping the
        // style set by the earlier writer.
        if ( msg.length( ) > 0 ) {
            org.apache.poi.ss.usermodel.Cell cell = POIUtils.getCell( config.errorSheet, itemMapping.rowIndex, 0 );
            String _msg = POIUtils.getStringValue( cell );
            if ( StringUtils.isNotEmpty( _msg ) ) {
                msg.append( _msg );
            } else {
                POIUtils.setCellStyleOfRed( cell );
            }
            cell.setCellValue( msg.toString( ) );
        }
    }

    /**
     * Scans rows from index 3 and fails on the first non-empty column-0 value. Rows dropped by
     * getImportData still carry their message there, so a single bad row blocks saving the file.
     */
    protected boolean checkErrorInfo( @NotNull ItemImportConfig config ) {
        org.apache.poi.ss.usermodel.Sheet errorSheet = config.errorSheet;
        Iterator<org.apache.poi.ss.usermodel.Row> rows = errorSheet.rowIterator( );
        while (rows.hasNext( )) {
            org.apache.poi.ss.usermodel.Row row = rows.next( );
            if ( row.getRowNum( ) < 3 ) {
                continue;
            }

            String error = POIUtils.getStringValue( row.getCell( 0 ) );
            if ( StringUtils.isNotEmpty( error ) ) {
                return false;
            }
        }
        return true;
    }

    protected List<ItemMapping> getImportData( @NotNull ItemImportConfig config, @NotNull org.apache.poi.ss.usermodel.Sheet dataSheet,
                                               @NotNull DynamicObject itemMapping, boolean hasCover ) {
        List<ItemMapping> mappings = Lists.newLinkedList( );
        // sourceKey records, for each base-data key, the actual member number first mapped to it,
        // and is shared across all rows for duplicate checks.
        Map<String, String> sourceKey = Maps.newLinkedHashMap( );
        //范围存储
        Map<String, Map<String, ItemMappingWildcard>> wildcardKeys = Maps.newLinkedHashMap( );
        Map<String, Map<String, ItemMappingWildcard>> extWildcardKeys = Maps.newLinkedHashMap( );
        // When merging, saved entries seed the wildcard maps so new rows that overlap a saved
        // wildcard are flagged; the result of checking saved entries against each other is
        // discarded. In cover mode they are skipped because update clears them.
        if ( !hasCover ) {
            //添加原分录检查范围
            DynamicObjectCollection _entries = itemMapping.getDynamicObjectCollection( "entryentity" );
            for ( int i = 0; i < _entries.size( ); i++ ) {
                ItemMappingWildcard wildcard = ItemMappingWildcard.loadWildCard( _entries.get( i ), i );
                if ( wildcard == null ) {
                    continue;
                }
                wildcard.checkWildcard( wildcardKeys, extWildcardKeys );
            }
        }

        // Rows with an index above 100000 are never read.
        int rowMax = 100000;
        Iterator<org.apache.poi.ss.usermodel.Row> rows = dataSheet.rowIterator( );
        while (rows.hasNext( )) {
            org.apache.poi.ss.usermodel.Row row = rows.next( );
            if ( row.getRowNum( ) < 3 ) {
                continue;
            }
            if ( row.getRowNum( ) > rowMax ) {
                break;
            }
            // The first blank row ends reading; rows after it are ignored even when they hold
            // data.
            if ( isEmptyRow( row ) ) {
                break;
            }

            ItemMapping mapping = createItemMapping( );
            mapping.loadRowData( row, config );
            // Registering numbers before any check lets dealImportRangeAndName and checkMember
            // resolve every row with one query per category and per member model.
            mapping.beforeLoadMember( config );
            mappings.add( mapping );
        }

        //处理范围和名称
        dealImportRangeAndName( config, mappings );

        List<ItemMapping> result = Lists.newLinkedList( );
        // Only rows that pass their check are returned; failing rows keep their message on the
        // error sheet.
        for ( ItemMapping mapping : mappings ) {
            if ( mapping.check( mapping.rowIndex, config, sourceKey,
                    wildcardKeys, extWildcardKeys ) ) {
                result.add( mapping );
            }
        }
        return result;
    }

    protected boolean isEmptyRow( org.apache.poi.ss.usermodel.Row row ) {
        // A missing row or one with no physical cells is blank; otherwise any cell with non-empty
        // text makes the row non-blank.
        if ( row == null || row.getPhysicalNumberOfCells( ) == 0 ) {
            return true;
        }
        int colCount = row.getLastCellNum( );
        for ( int colIndex = 0; colIndex < colCount; colIndex++ ) {
            org.apache.poi.ss.usermodel.Cell cell = row.getCell( colIndex );
            String value = POIUtils.getStringValue( cell );
            if ( StringUtils.isNotEmpty( value ) ) {
                return false;
            }
        }
        return true;
    }

    protected boolean isWildcardstatus( DynamicObject _entry ) {
        return _entry.getBoolean( "wildcardstatus" );
    }

    /**
     * Subclasses may override this to supply their own ItemMapping type.
     */
    protected ItemMapping createItemMapping( ) {
        return new ItemMapping( );
    }

    /**
     * Loads the full mapping record, entries included, because update edits and saves it.
     */
    protected DynamicObject getItemMapping( @NotNull Long itemMappingId ) {
        return BusinessDataServiceHelper.loadSingle( itemMappingId, getMappingEntityNumber( ) );
    }

    protected String getMappingEntityNumber( ) {
        return "eb_dimmembermapping";
    }

    protected boolean update( @NotNull DynamicObject itemMapping, @NotNull ItemImportConfig config, @NotNull List<ItemMapping> mappings,
                              boolean hasCover ) {
        // In cover mode the collection is cleared so only imported rows remain; otherwise each
        // saved entry is indexed by getEntryKey, and when two share a key the later one wins.
        DynamicObjectCollection _entries = itemMapping.getDynamicObjectCollection( "entryentity" );
        Map<String, DynamicObject> entryKeys = Maps.newHashMapWithExpectedSize( _entries.size( ) );

        if ( hasCover ) {
            _entries.clear( );
        } else {
            for ( DynamicObject entry : _entries ) {
                entryKeys.put( getEntryKey( entry, config ), entry );
            }
        }

        for ( ItemMapping item : mappings ) {
            // A row matching a saved entry updates it in place. Example: number 1001, range R,
            // assistant A% gives "1001#R#A%" on both sides.
            DynamicObject _entry = entryKeys.get( item.getKey( config ) );
            if ( _entry == null ) {
                _entry = _entries.addNew( );
            }
            _entry.set( "morebussdata", item.entityNumber );
            _entry.set( "showbizmember", item.bizName );
            // Wildcards are stored with a trailing '%', the form that loadWildCard and getEntryKey
            // expect when reading entries back.
            _entry.set( "biznumber", item.wildcard ? item.bizNumber + '%' : item.bizNumber );
            _entry.set( "bizmember", item.bizId );
            _entry.set( "range", item.getRange( ) );

            _entry.set( "assistmorebussdata", item.extEntityNumber );
            _entry.set( "showbizmemberext", item.extBizName );
            _entry.set( "biznumberext", item.extWildcard ? item.extBizNumber + '%' : item.extBizNumber );
            _entry.set( "bizmemberext", item.extBizId );
            // With multi-category assistant data, a row without an assistant category has its
            // assistant fields cleared.
            if ( StringUtils.isEmpty( item.extEntityNumber ) && config.hasMoreAssistData ) {
                _entry.set( "showbizmemberext", null );
                _entry.set( "biznumberext", null );
                _entry.set( "bizmemberext", 0L );
            }

            _entry.set( "dimmember", item.acMemberId );
            _entry.set( "dimmemnumber", item.acNumber );
            _entry.set( "showdimmember", item.acName );
            _entry.set( "budimmember", item.bgMemberId );
            _entry.set( "budimmemnumber", item.bgNumber );
            _entry.set( "bushowdimmember", item.bgName );
            _entry.set( "iscontain", item.getIsContain( ) );
            // The wildcard status is '1' when either the main or the assistant number carries a
            // wildcard.
            _entry.set( "wildcardstatus", item.getWildcard( ) );
            _entry.set( "entrystatus", '1' );
            _entry.set( "remark", item.remark );
        }

        // Sorting puts entries in order of category and number, then assistant category and number
        // when assistant data is on, then actual member number.
        _entries.sort( ( o1, o2 ) -> {
            String key1;
            String key2;
            if ( config.hasMoreData ) {
                key1 = o1.getString( "morebussdata" ) + '@' + o1.getString( "biznumber" );
                key2 = o2.getString( "morebussdata" ) + '@' + o2.getString( "biznumber" );
            } else {
                key1 = o1.getString( "biznumber" );
                key2 = o2.getString( "biznumber" );
            }
            // getString can return null for an unset field, so an unset key compares as empty.
            int re = StringUtils.toNoEmptyString( key1 ).compareTo( StringUtils.toNoEmptyString( key2 ) );
            // Tie-breakers are applied only when the main key is equal.
            if ( re == 0 ) {
                if ( config.hasAssistData ) {
                    if ( config.hasMoreAssistData ) {
                        key1 = o1.getString( "assistmorebussdata" ) + '@' + o1.getString( "biznumberext" );
                        key2 = o2.getString( "assistmorebussdata" ) + '@' + o2.getString( "biznumberext" );
                    } else {
                        key1 = o1.getString( "biznumberext" );
                        key2 = o2.getString( "biznumberext" );
                    }
                    re = StringUtils.toNoEmptyString( key1 ).compareTo( StringUtils.toNoEmptyString( key2 ) );
                }

                if ( re == 0 ) {
                    re = StringUtils.toNoEmptyString( o1.getString( "dimmemnumber" ) )
                            .compareTo( StringUtils.toNoEmptyString( o2.getString( "dimmemnumber" ) ) );
                }
            }
            return re;
        } );

        // seq is renumbered from 0 after sorting so the stored order follows the new order.
        int in = _entries.size( );
        for ( int i = 0; i < in; i++ ) {
            ( _entries.get( i ) ).set( "seq", i );
        }

        // The whole record is saved at once, then one operation log line is written; reaching this
        // point always returns true.
        SaveServiceHelper.save( new DynamicObject[] { itemMapping } );
        writeLog( config.bizAppId, config.bizEntityNumber );
        return true;
    }

    protected String getEntryKey( DynamicObject entry, @NotNull ItemImportConfig config ) {
        // The key must match ItemMapping.getKey: number, '#', range, and the assistant number only
        // when assistant data is enabled and present.
        if ( entry == null ) {
            return null;
        }

        StringBuilder entryKey = new StringBuilder( );
        entryKey.append( entry.getString( "biznumber" ) ).append( '#' ).append( entry.getString( "range" ) );
        if ( config.hasAssistData && StringUtils.isNotEmpty( entry.getString( "biznumberext" ) ) ) {
            entryKey.append( '#' ).append( entry.getString( "biznumberext" ) );
        }
        return entryKey.toString( );
    }

    protected void writeLog( @NotNull String bizAppId, @NotNull String bizEntityNumber ) {
        // Logs a save operation with a success text for the application and entity taken from the
        // import form.
        MultiLangEnumBridge operation = new MultiLangEnumBridge( "保存", "DimMappingImportPlugin_17", "epm-eb-formplugin" );
        MultiLangEnumBridge description = new MultiLangEnumBridge( "导入数据保存成功。", "DimMappingImportPlugin_18", "epm-eb-formplugin" );
        OperationLogUtil.log( bizAppId, bizEntityNumber, null, null, operation, description, null );
    }

    /**
     * Per-import state built by importByStream and passed to every step; it also carries the error
     * workbook that all checks write to.
     */
    protected static class ItemImportConfig {
        /**
         * 是否有导入对应的业务数据
         **/
        public boolean hasItemMapping = true;
        public String bizAppId = null;
        public String bizEntityNumber = null;
        public Long itemMappingId = 0l;
        //当前体系ID
        public Long modelId = 0l;
        //业务模型ID
        public Long busModelId = null;
        public String dimNumber = null;
        //当前视图ID
        public Long viewId = null;

        public String entityNumber = null;
        public String extEntityNumber = null;
        public boolean hasMoreData = false;
        // 是否使用了辅助基础资料
        public boolean hasAssistData = false;
        // 是否使用了多类别辅助基础资料
        public boolean hasMoreAssistData = false;
        public Workbook errorBook = null;
        public Sheet errorSheet = null;

        /**
         * Category number to base-data number to {id, name}; values stay null until
         * dealImportRangeAndName finds the record.
         */
        private Map<String, Map<String, Object[]>> bizNumberMap = Maps.newLinkedHashMap( );

        public Map<String, Map<String, Object[]>> getBizNumberMap( ) {
            return bizNumberMap;
        }

        /**
         * The registered types are loaded once per import, so a type registered since the last
         * import is known.
         */
        private Map<String, DynamicObject> types = null;

        /**
         * The registered category list is queried on first use and reused for every row of the
         * same import.
         */
        public Map<String, DynamicObject> getTypes( ) {
            if ( types == null ) {
                types = getAllType( );
            }
            return types;
        }

        /**
         * Member number to {id, name, parent}, filled by checkMember; actual and budget numbers
         * share one map, so each number is queried once.
         */
        private Map<String, Object[]> memberMap = Maps.newLinkedHashMap( );

        public Map<String, Object[]> getMemberMap( ) {
            return memberMap;
        }

        private Map<String, DynamicObject> getAllType( ) {
            Map<String, DynamicObject> types = Maps.newLinkedHashMap( );
            // Keys are normalised by dealEntityNumber so a bos_org registration matches
            // structure-entity lookups; when two registrations normalise to the same key, the
            // later one wins.
            DynamicObjectCollection colls = QueryServiceHelper.query( "eb_registmappingbill", "id,basedatafield,basename", null );
            if ( colls != null ) {
                colls.forEach( d -> {
                    String entityNumber = DimMappingImportUtils.dealEntityNumber( d.getString( "basedatafield" ) );
                    types.put( entityNumber, d );
                } );
            }
            return types;
        }

    }

    /**
     * A row's base data and assistant numbers with any trailing '%' removed, plus wildcard flags;
     * saved entries use it directly and sheet rows through ItemMapping.
     */
    protected static class ItemMappingWildcard {
        /**
         * 范围交叉是否发生在辅助基础资料上
         */
        public boolean isExtWildcardCross = false;
        protected int rowIndex = 0;
        public String bizNumber = null;
        public boolean wildcard = false;
        /**
         * Defaults to ONLY, the range assumed for the other side when only a main number is
         * compared.
         */
        public String range = String.valueOf( RangeEnum.ONLY.getIndex() );
        public String extBizNumber = null;
        public boolean extWildcard = false;

        /**
         * 加载通配符
         */
        public static ItemMappingWildcard loadWildCard( DynamicObject _entry, int rowIndex ) {
            // Reads a saved entry. Example: biznumber "10%" gives bizNumber "10" with wildcard
            // true; "1001" stays as is. An entry with no numbers still yields an object, which
            // checkWildcard then ignores.
            if ( _entry == null ) {
                return null;
            }

            ItemMappingWildcard wildcard = new ItemMappingWildcard( );
            wildcard.rowIndex = rowIndex;
            wildcard.range = _entry.getString( "range" );

            String bizNumber = _entry.getString( "biznumber" );
            char _wildcard = ' ';
            if ( StringUtils.isNotEmpty( bizNumber ) ) {
                _wildcard = bizNumber.charAt( bizNumber.length( ) - 1 );
                if ( '%' == _wildcard ) {
                    wildcard.bizNumber = bizNumber.substring( 0, bizNumber.length( ) - 1 );
                    wildcard.wildcard = true;
                } else {
                    wildcard.bizNumber = bizNumber;
                }
            }

            String extBizNumber = _entry.getString( "biznumberext" );
            if ( StringUtils.isNotEmpty( extBizNumber ) ) {
                _wildcard = extBizNumber.charAt( extBizNumber.length( ) - 1 );
                if ( '%' == _wildcard ) {
                    wildcard.extWildcard = true;
                    wildcard.extBizNumber = extBizNumber.substring( 0, extBizNumber.length( ) - 1 );
                } else {
                    wildcard.extBizNumber = extBizNumber;
                }
            }
            return wildcard;
        }

        public ItemMappingWildcard checkWildcard( @NotNull Map<String, Map<String, ItemMappingWildcard>> wildcardKeys,
                                                  @NotNull Map<String, Map<String, ItemMappingWildcard>> extWildcardKeys) {

            // The main side is checked first; an assistant overlap is returned only when the main
            // side found none.
            ItemMappingWildcard cross = null;
            if ( wildcard ) {
                cross = checkWildcard( false, wildcardKeys );
            }
            if ( extWildcard ) {
                ItemMappingWildcard extCross = checkWildcard( true, extWildcardKeys );
                if ( extCross != null && cross == null ) {
                    cross = extCross;
                }
            }
            return cross;
        }

        /**
         * Looks for an earlier wildcard whose number overlaps this one by prefix and whose other
         * side is equal or also an overlapping wildcard, then registers this row so later rows see
         * it.
         */
        public ItemMappingWildcard checkWildcard( boolean isExt, @NotNull Map<String, Map<String, ItemMappingWildcard>> wildcardKeys ) {
            if ( isExt ) {
                if ( !extWildcard ) {
                    return null;
                }
            } else if ( !wildcard ) {
                return null;
            }

            ItemMappingWildcard cross = null;
            String _mainNumber = bizNumber;
            String _extNumber = extBizNumber;
            String _extrange = String.valueOf( RangeEnum.ONLY.getIndex() );
            boolean _isExtWildcard = extWildcard;

            if ( isExt ) {
                _mainNumber = extBizNumber;
                _extNumber = bizNumber;
                _extrange = range;
                _isExtWildcard = wildcard;
            }

            // Example: main wildcard 10 with assistant A and no assistant wildcard gives key "A#"
            // plus the ONLY index; when checking the assistant side, the main number and its range
            // or '%' form the key instead.
            String extKey = StringUtils.toNoEmptyString( _extNumber ) + '#' + (_isExtWildcard ? '%' : _extrange);
            // Entries whose number has no prefix relation to this one are skipped.
            for ( Map.Entry<String, Map<String, ItemMappingWildcard>> entry : wildcardKeys.entrySet( ) ) {
                if ( checkNoCross( _mainNumber, entry.getKey( ) ) ) {
                    continue;
                }

                // When the other side is also a wildcard, any stored row whose other side is a
                // wildcard with an overlapping number is an overlap, regardless of range.
                if ( _isExtWildcard ) {
                    for ( ItemMappingWildcard card : entry.getValue( ).values( ) ) {
                        boolean _otherExtWildcard = card.extWildcard;
                        if ( isExt ) {
                            _otherExtWildcard = card.wildcard;
                        }
                        if ( _otherExtWildcard && !checkNoCross( _extNumber, isExt ? card.bizNumber : card.extBizNumber ) ) {
                            cross = card;
                            break;
                        }
                    }
                    if ( cross != null ) {
                        break;
                    }
                } else if ( entry.getValue( ).containsKey( extKey ) ) {
                    cross = entry.getValue( ).get( extKey );
                    break;
                }
            }

            // This row is registered even when an overlap was found, but never replaces the first
            // row stored under the same key.
            Map<String, ItemMappingWildcard> subMap = wildcardKeys.computeIfAbsent( _mainNumber, f -> Maps.newLinkedHashMap( ) );
            if ( !subMap.containsKey( extKey ) ) {
                subMap.put( extKey, this );
            }

            if ( cross != null ) {
                // The flag records on the stored row whether the overlap came from the assistant
                // side.
                cross.isExtWildcardCross = isExt;
            }
            return cross;
        }

        /**
         * Numbers overlap when one is a prefix of the other. Example: "10" and "1001" overlap,
         * "10" and "20" do not, and a null number never overlaps.
         */
        private boolean checkNoCross( String number, String otherNumber ) {
            if ( number == null || otherNumber == null ) {
                return true;
            }
            return !number.startsWith( otherNumber ) && !otherNumber.startsWith( number );
        }
    }

    /**
     * One sheet row, with resolved ids, member numbers and names, the relation value and a remark
     * on top of the wildcard fields.
     */
    protected static class ItemMapping extends ItemMappingWildcard {
        public Long bizId = 0l;
        public String entityNumber = null;
        public String bizName = null;
        public Long extBizId = 0l;
        public String extEntityNumber = null;
        public String extBizName = null;
        public Long bgMemberId = 0l;
        public String bgNumber = null;
        public String bgName = null;
        public Long acMemberId = 0l;
        public String acNumber = null;
        public String acName = null;
        public String isContain = null;
        public String remark = null;

        /**
         * Rebuilds the stored entry key for matching in update; the '%' is added back so it equals
         * the saved biznumber form.
         */
        public String getKey( @NotNull ItemImportConfig config ) {
            StringBuilder itemKey = new StringBuilder( );
            itemKey.append( bizNumber );
            if ( wildcard ) {
                itemKey.append( '%' );
            }
            itemKey.append( '#' ).append( range );
            if ( config.hasAssistData && StringUtils.isNotEmpty( extBizNumber ) ) {
                itemKey.append( '#' ).append( extBizNumber );
                if ( extWildcard ) {
                    itemKey.append( '%' );
                }
            }
            return itemKey.toString( );
        }

        public char getWildcard() {
            return (wildcard || extWildcard) ? '1' : '0';
        }

        /**
         * A wildcard row stores an empty range.
         */
        public String getRange() {
            return wildcard ? "" : range;
        }

        public String getIsContain() {
            return isContain;
        }

        /**
         * Columns are read left to right in the order produced by getHeadInfo. Example, single
         * category without assistant data: 0 name, 1 number, 2 range, 3 and 4 actual name and
         * number, 5 and 6 budget name and number, 7 relation, 8 remark.
         */
        public void loadRowData( @NotNull org.apache.poi.ss.usermodel.Row row, @NotNull ItemImportConfig config ) {
            int colIndex = 0;
            if ( config.hasItemMapping ) {
                rowIndex = row.getRowNum( );

                if ( config.hasMoreData ) {
                    // The multi-category name column is skipped; only the category number is kept.
                    colIndex++;// 多类别业务基础资料名称
                    entityNumber = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                }
                bizName = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                bizNumber = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                // A trailing '%' marks a wildcard: it is stripped, the range is cleared and the
                // range column is skipped, so the following columns stay aligned.
                if ( bizNumber != null && bizNumber.length( ) > 0 && '%' == bizNumber.charAt( bizNumber.length( ) - 1 ) ) {
                    wildcard = true;
                    bizNumber = bizNumber.substring( 0, bizNumber.length( ) - 1 );
                    range = "";

                    if ( !config.hasMoreData ) {
                        colIndex++; // 范围
                    }
                } else {
                    // An unknown or blank range name leaves the range empty, which
                    // dealImportRangeAndName then fills.
                    if ( !config.hasMoreData ) {
                        range = "";
                        String rangeStr = POIUtils.getStringValue( row.getCell( colIndex++ ) ); // 范围
                        if (!StringUtils.isEmpty( rangeStr )) {
                            RangeMappingEnum r = RangeMappingEnum.getRangeByName( rangeStr );
                            if (r != null) {
                                range =  r.getIndStr();
                            }
                        }
                    }
                }

                acName = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                acNumber = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                bgName = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                bgNumber = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                // A budget name without a budget number is dropped.
                if ( StringUtils.isEmpty( bgNumber ) ) {
                    bgName = null;
                }

                if ( config.hasAssistData ) {
                    if ( config.hasMoreAssistData ) {
                        colIndex++; //多类别辅助业务基础资料名称
                        extEntityNumber = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                    }

                    extBizName = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                    extBizNumber = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                    // The assistant number follows the same trailing '%' rule, without a range
                    // column.
                    if ( extBizNumber != null && extBizNumber.length( ) > 0 && '%' == extBizNumber.charAt( extBizNumber.length( ) - 1 ) ) {
                        extWildcard = true;
                        extBizNumber = extBizNumber.substring( 0, extBizNumber.length( ) - 1 );
                    }
                }

                // The exact text of the parallel structure value selects it; any other non-empty
                // text selects the upper and lower structure. checkMember later overrides it when
                // both member numbers resolve.
                String isContainCellValue = POIUtils.getStringValue( row.getCell( colIndex++ ) );//预实映射成员关系
                if (StringUtils.isNotEmpty(isContainCellValue)){
                    isContain = DimMappingIsContainEnum.PARALLEL_STRUCTURE.getName().equals(isContainCellValue)
                            ? DimMappingIsContainEnum.PARALLEL_STRUCTURE.getIndex():DimMappingIsContainEnum.UPPER_AND_LOWER_STRUCTURE.getIndex();
                }
                remark = POIUtils.getStringValue( row.getCell( colIndex++ ) );  //备注

            } else {
                // Free-type layout: main name and number, then assistant name and number; a
                // missing assistant number also drops its name.
                rowIndex = row.getRowNum( );
                bizName = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                bizNumber = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                extBizName = POIUtils.getStringValue( row.getCell( colIndex++ ) );
                extBizNumber = POIUtils.getStringValue( row.getCell( colIndex ) );
                if ( StringUtils.isEmpty( extBizNumber ) ) {
                    extBizName = null;
                }
            }
        }

        /**
         * 检查行数据
         *
         * @param rowIndex 导入源数据行
         * @param config 导入配置
         * @param sourceKeys 检查重复的map
         * @param wildcardKeys 业务基础资料通配符范围
         * @param extWildcardKeys 辅助业务基础资料通配符范围
         * @return true/false
         */
        public boolean check( int rowIndex, @NotNull ItemImportConfig config, @NotNull Map<String, String> sourceKeys,
                               @NotNull Map<String, Map<String, ItemMappingWildcard>> wildcardKeys,
                               @NotNull Map<String, Map<String, ItemMappingWildcard>> extWildcardKeys ) {
            // Mapping records get the full check; free-type records only the duplicate and
            // line-break checks.
            if ( config.hasItemMapping ) {
                return checkMapping( rowIndex, config, sourceKeys, wildcardKeys, extWildcardKeys );
            } else {
                return checkWhiteSet( rowIndex, config, sourceKeys );
            }
        }

        public boolean checkMapping( int rowIndex, @NotNull ItemImportConfig config, @NotNull Map<String, String> sourceKeys,
                                      @NotNull Map<String, Map<String, ItemMappingWildcard>> wildcardKeys,
                                      @NotNull Map<String, Map<String, ItemMappingWildcard>> extWildcardKeys ) {

            StringBuilder msg = new StringBuilder( );
            String _extEntityNumber = null;

            //业务基础资料类别判断
            String _entityNumber = config.hasMoreData ? entityNumber : config.entityNumber;
            if ( StringUtils.isEmpty( _entityNumber ) ) {
                msg.append( ResManager.loadResFormat( "多类别业务基础资料编码不能为空;", "DimMappingImportPlugin_30", "epm-eb-formplugin", new Object[] { _entityNumber } ) ).append( "\r\n" );
            }else {
                //检查配置的类别跟登记表是否一致
                if( !config.getTypes( ).containsKey( DimMappingImportUtils.dealEntityNumber( _entityNumber ) ) ) {
                    msg.append( ResManager.loadResFormat( "不存在相应的业务基础资料编码(%1)。", "DimMappingImportPlugin_5", "epm-eb-formplugin", new Object[] { _entityNumber } ) ).append( "\r\n" );
                }
            }

            //业务基础资料检查不能为空
            if ( StringUtils.isEmpty( bizNumber ) ) {
                msg.append( ResManager.loadKDString( "业务基础资料编码不能为空。", "DimMappingImportPlugin_3", "epm-eb-formplugin", new Object[] {} ) ).append( "\r\n" );
            } else if (bizNumber.indexOf(13) >= 0 || bizNumber.indexOf(10) >= 0) {
                msg.append( ResManager.loadKDString( "业务基础资料编码存在换行符；", "DimMappingImportPlugin_33", "epm-eb-formplugin", new Object[] {} ) ).append( "\r\n" );
            }

            //辅助基础资料类别判断
            if ( config.hasAssistData ) {
                _extEntityNumber = config.hasMoreAssistData ? extEntityNumber : config.extEntityNumber;
                //范围检查
                if ( StringUtils.isNotEmpty( _extEntityNumber ) && !config.getTypes( ).containsKey( DimMappingImportUtils.dealEntityNumber( _extEntityNumber ) ) ) {
                    msg.append( ResManager.loadResFormat( "不存在相应的多类别辅助业务基础资料编码(%1);", "DimMappingImportPlugin_61", "epm-eb-formplugin", new Object[] { _extEntityNumber } ) ).append( "\r\n" );
                }
                // 业务基础资料类别编码与辅助业务基础资料类别编码不允许相同
                if ( _entityNumber != null && _entityNumber.equals( _extEntityNumber ) ) {
                    msg.append( ResManager.loadKDString( "业务基础资料类别编码与辅助业务基础资料类别编码不允许相同;", "DimMappingImportPlugin_66", "epm-eb-formplugin", new Object[] {} ) ).append( "\r\n" );
                }
                // An assistant number is only allowed when an assistant category is known.
                if (StringUtils.isNotEmpty( _extEntityNumber )) {
                    //判断是否存在换行符
                    if (StringUtils.isNotEmpty( extBizNumber ) && (extBizNumber.indexOf(13) >= 0 || extBizNumber.indexOf(10) >= 0)) {
                        msg.append( ResManager.loadKDString( "辅助业务基础资料编码存在换行符;\r\n", "DimMappingImportPlugin_62", "epm-eb-formplugin", new Object[] {} ) );
                    }
                }else {
                    //辅助业务基础资料编码不为空，但辅助业务基础资料类别编码为空
                    if (StringUtils.isNotEmpty( extBizNumber )) {
                        msg.append( ResManager.loadKDString( "辅助业务基础资料编码不为空，但辅助业务基础资料类别编码为空。", "DimMappingImportUtils_13", "epm-eb-formplugin", new Object[] {} ) ).append( "\r\n" );
                    }
                }
            }

            //判断业务基础资料/ (业务基础资料+辅助业务基础资料) 不允许映射到两个不同的实际数维度成员
            if ( StringUtils.isNotEmpty( bizNumber ) ) {
                // Example keys: number 1001 with range R gives "1001@R"; a wildcard gets a fixed
                // suffix in place of the range, so it never collides with a plain row of the same
                // number; an assistant number is appended after '@'.
                String sourceKey = bizNumber;
                if ( wildcard ) {
                    sourceKey += 101;
                } else if(hasRange()) {
                    sourceKey +=  '@' + range;
                }

                if ( config.hasAssistData && StringUtils.isNotEmpty( extBizNumber ) ) {
                    sourceKey += '@' + extBizNumber;
                    if ( extWildcard ) {
                        sourceKey += 101;
                    }
                }

                String _oldDistKey = sourceKeys.get( sourceKey );
                // A repeated key is a duplicate when it maps to the same actual member, and a
                // one-to-many mapping when it maps to another.
                if ( _oldDistKey != null ) {
                    if ( _oldDistKey.equals( acNumber ) ) {
                        if ( config.hasAssistData ) {
                            msg.append( ResManager.loadKDString( "业务基础资料编码和辅助业务基础资料编码存在重复的映射。", "DimMappingImportUtils_1", "epm-eb-formplugin", new Object[] {} ) ).append( "\r\n" );
                        } else {
                            msg.append( ResManager.loadKDString( "业务基础资料编码存在重复的映射。", "DimMappingImportUtils_11", "epm-eb-formplugin", new Object[] {} ) ).append( "\r\n" );
                        }
                    } else {
                        msg.append( ResManager.loadKDString( "一个业务基础资料不允许映射多个实际数维度成员。", "DimMappingImportPlugin_34", "epm-eb-formplugin", new Object[] {} ) ).append( "\r\n" );
                    }
                } else {
                    // 记录基础资料/（基础资料+辅助基础资料）对应的实际数维度成员
                    sourceKeys.put( sourceKey, acNumber );
                }
            }

            // （辅助）业务基础资料编码在通配符范围下不能存在包含关系
            ItemMappingWildcard cross = checkWildcard( false, wildcardKeys );
            if ( cross != null ) {
                msg.append( getMessage( bizNumber, cross.bizNumber ) ).append( "\r\n" );
            }

            cross = checkWildcard( true, extWildcardKeys );
            if ( cross != null ) {
                msg.append( getMessage( extBizNumber, cross.extBizNumber ) ).append( "\r\n" );
            }


            // Remarks longer than 2000 characters are rejected.
            if (this.remark != null && this.remark.length ( ) > 2000) {
                msg.append( ResManager.loadKDString( "备注字段超过最大2000字符长度限制\r\n", "DimMappingImportUtils_22", "epm-eb-formplugin", new Object[] {} ) );
            }

            // A failing row gets its message in column 0 of the error sheet in red and is left out
            // of the result.
            if ( msg.length( ) > 0 ) {
                org.apache.poi.ss.usermodel.Cell cell = POIUtils.getCell( config.errorSheet, rowIndex, 0 );
                POIUtils.setCellStyleOfRed( cell );
                cell.setCellValue( msg.toString( ) );
            } else {
                // 校验通过后登记待查询的编码
                beforeLoadMember( config );
            }

            return msg.length( ) == 0;
        }

        /**
         * Adds null placeholders for every number the row needs, for the batch lookups; repeated
         * calls for the same row change nothing. A multi-category row with no category text is not
         * registered.
         */
        protected void beforeLoadMember( ItemImportConfig config ) {
            String _extEntityNumber = null;
            String _entityNumber = config.hasMoreData ? entityNumber : config.entityNumber;

            if ( config.hasAssistData ) {
                _extEntityNumber = config.hasMoreAssistData ? extEntityNumber : config.extEntityNumber;
            }
            //业务基础资料
            if ( _entityNumber != null ) {
                Map<String, Object[]> bizNumbers = config.getBizNumberMap( ).computeIfAbsent( _entityNumber, f -> Maps.newLinkedHashMap( ) );
                bizNumbers.put( bizNumber, null );
            }
            //辅助业务基础资料
            if ( config.hasAssistData && StringUtils.isNotEmpty( _extEntityNumber ) ) {
                Map<String, Object[]> bizNumbers = config.getBizNumberMap( ).computeIfAbsent( _extEntityNumber, f -> Maps.newLinkedHashMap( ) );
                bizNumbers.put( extBizNumber, null );
            }

            if ( StringUtils.isNotEmpty( acNumber ) ) {
                config.getMemberMap( ).put( acNumber, null );
            }
            if ( StringUtils.isNotEmpty( bgNumber ) ) {
                config.getMemberMap( ).put( bgNumber, null );
            }
        }

        private String getMessage( String s1, String s2 ) {
            return ResManager.loadResFormat( "基础资料编码%1与%2存在包含关系。在匹配符场景下，基础资料编码不允许存在包含关系。", "DimMappingImportUtils_14",
                    "epm-eb-formplugin", new Object[] { s1, s2 } );
        }

        /**
         * Both hooks return true here; subclasses may override them to drop the range from
         * duplicate keys or to skip the range decision in dealImportRangeAndName.
         */
        protected boolean hasRange() {
            return true;
        }

        protected boolean isCheckRangeDetail() {
            return true;
        }

        /**
         * 检查行数据
         *
         * @param rowIndex 导入源数据行
         * @param config 导入配置
         * @param sourceKeys 检查重复的map
         * @return true/false
         */
        public boolean checkWhiteSet( int rowIndex, @NotNull ItemImportConfig config, @NotNull Map<String, String> sourceKeys ) {
            // Free-type rows have no range or wildcard handling, so duplicates are judged on the
            // number, combined with the assistant number when assistant data is on.
            StringBuilder msg = new StringBuilder( );
            //编码
            if ( StringUtils.isEmpty( bizNumber ) ) {
                msg.append( ResManager.loadKDString( "业务基础资料编码不能为空。", "DimMappingImportPlugin_3", "epm-eb-formplugin", new Object[] {} ) ).append( "\r\n" );
            } else if (bizNumber.indexOf(13) >= 0 || bizNumber.indexOf(10) >= 0) {
                msg.append( ResManager.loadKDString( "业务基础资料编码存在换行符；", "DimMappingImportPlugin_33", "epm-eb-formplugin", new Object[] {} ) ).append( "\r\n" );
            }
            if(config.hasAssistData && StringUtils.isNotEmpty( extBizNumber )
                    && (extBizNumber.indexOf(13) >= 0 || extBizNumber.indexOf(10) >= 0)) {
                msg.append(ResManager.loadKDString("辅助业务基础资料编码存在换行符;\r\n",
                        "DimMappingImportPlugin_62",
                        "epm-eb-formplugin",
                        new Object[] {}));
            }

            //判断业务基础资料+辅助业务基础资料 不允许重复
            if ( StringUtils.isNotEmpty( bizNumber ) ) {
                String sourceKey = bizNumber;
                if ( config.hasAssistData && StringUtils.isNotEmpty( extBizNumber ) ) {
                    sourceKey = sourceKey + '@' + extBizNumber;
                }
                if ( sourceKeys.containsKey( sourceKey ) ) {
                    if ( config.hasAssistData ) {
                        msg.append( ResManager.loadKDString( "业务基础资料编码和辅助业务基础资料编码存在重复的映射。", "DimMappingImportUtils_1", "epm-eb-formplugin", new Object[] {} ) ).append( "\r\n" );
                    } else {
                        msg.append( ResManager.loadKDString( "业务基础资料编码存在重复的映射。", "DimMappingImportUtils_11", "epm-eb-formplugin", new Object[] {} ) ).append( "\r\n" );
                    }
                } else {
                    // 记录已出现的编码组合
                    sourceKeys.put( sourceKey, null );
                }
            }

            // Failing rows are marked in red on the error sheet the same way as in checkMapping.
            if ( msg.length( ) > 0 ) {
                org.apache.poi.ss.usermodel.Cell cell = POIUtils.getCell( config.errorSheet, rowIndex, 0 );
                POIUtils.setCellStyleOfRed( cell );
                cell.setCellValue( msg.toString( ) );
            }

            return msg.length( ) == 0;
        }
    }
}
