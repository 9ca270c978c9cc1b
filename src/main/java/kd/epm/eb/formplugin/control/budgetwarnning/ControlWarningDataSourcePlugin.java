/*
 * Feeds budget control warning schemes to the early-warning platform as a data source. buildFilter
 * turns the configured filter rows into a QFilter on the scheme entity. getData first rejects
 * merged message sending, then narrows scheme ids by running the warning's formula expression on
 * every loaded scheme row, and finally passes the log id, schedule name, filters and ids to
 * ControlWarningDataSourceHelper. A null id set means no formula restriction, while an empty set
 * means no scheme matched.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.formula.EWFormulaHandler;
import kd.bos.service.earlywarn.var.IVariableMode;
import kd.bos.service.earlywarn.var.SourceFieldVariable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.warning.ControlWarningDataSourceHelper;

public class ControlWarningDataSourcePlugin implements IEarlyWarnDataSource {
    private static final Log log = LogFactory.getLog(ControlWarningDataSourcePlugin.class);

    @Override
    public List<QFilter> buildFilter(String entityNumber, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        // With no filter rows the result is an empty list, not null, so no restriction is added.
        if(null == filterCondition || filterCondition.getFilterRow() == null || filterCondition.getFilterRow().isEmpty()){
            return new ArrayList<>();
        }

        // An empty entity number is let through; any other entity is refused because the filter
        // below is always built from the scheme metadata.
        if( !StringUtils.isEmpty(entityNumber) && !"bgc_controlwarnningscheme".equals(entityNumber)){
            throw new KDBizException(ResManager.loadKDString("预警对象数据源只配置为预警方案(bgc_controlwarnningscheme)", "ControlWarningDataSourcePlugin_1", "epm-eb-formplugin", new Object[0] ));
        }


        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bgc_controlwarnningscheme");
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
        filterBuilder.buildFilter();
        QFilter filter = filterBuilder.getQFilter();
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(1);
        // The builder can yield no filter, and the list then stays empty.
        if(filter != null){
            filters.add(filter);
        }
        return filters;
    }

    @Override
    public DynamicObjectCollection getData(String entityNumber, List<QFilter> qFilterList, EarlyWarnContext earlyWarnContext) {
        // Without a schedule the result is null rather than an empty collection.
        if(earlyWarnContext == null || earlyWarnContext.getWarnSchedule() == null){
            return null;
        }
        // Merged sending is refused with an exception before any scheme is loaded or evaluated.
        if(earlyWarnContext.getWarnSchedule().getMessageConfig() != null && earlyWarnContext.getWarnSchedule().getMessageConfig().isMergeSendMessage()){
            throw new KDBizException(ResManager.loadKDString("预算控制预警平台不支持合并消息发送。", "ControlWarningDataSourcePlugin_0", "epm-eb-formplugin", new Object[0] ));
        }

        Set<Long> formulaIds = getFormulaIds(earlyWarnContext);
        log.info("budget-control-warning-log : formulaIds:"+ JSONUtils.toString(formulaIds));
        // Null and empty differ here: null goes on to the helper as no id restriction, while an
        // empty set means the formula matched nothing, so the helper is skipped.
        if(formulaIds != null && formulaIds.isEmpty()){
            return new DynamicObjectCollection();
        }

        return getDataHelper()
                .getData(earlyWarnContext.getEarlyWarnLogId(),
                        earlyWarnContext.getWarnSchedule().getName() == null ? "" : earlyWarnContext.getWarnSchedule().getName().getLocaleValue(),
                        qFilterList, formulaIds);
    }

    /**
     * Each call builds a new helper; subclasses can override this to supply a different one.
     */
    protected ControlWarningDataSourceHelper getDataHelper(){
        return new ControlWarningDataSourceHelper();
    }

    // Returns null when no formula condition is configured, i.e. no restriction by scheme ids
    protected Set<Long> getFormulaIds(EarlyWarnContext earlyWarnContext) {
        if(earlyWarnContext == null || earlyWarnContext.getWarnSchedule() == null || earlyWarnContext.getWarnSchedule().getWarnCondition() == null ){
            return null;
        }
        if(earlyWarnContext.getWarnSchedule().getWarnCondition().getFormulaCondition() == null ||
                StringUtils.isEmpty(earlyWarnContext.getWarnSchedule().getWarnCondition().getFormulaCondition().getExpression())){
            return null;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bgc_controlwarnningscheme");
        // The scheme metadata is cast to BillEntityType, so it must be a bill entity for the
        // handler to be built.
        EWFormulaHandler formulaHandler = new EWFormulaHandler(earlyWarnContext, (BillEntityType) mainEntityType);
        Set<String> formulaFields = addFormulaSourceFields(formulaHandler.getVars());

        // No filter is given, so every scheme row is loaded, selecting only the fields the formula
        // references.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bgc_controlwarnningscheme",
                StringUtils.join(formulaFields, ","),null);
        Set<Long> pkValues = filterAndFillData(formulaFields,dynamicObjects,formulaHandler);

        return pkValues;
    }

    private Set<Long> filterAndFillData(Set<String> formulaFields, DynamicObject[] dynamicObjects, EWFormulaHandler formulaHandler) {
        Set<Long> pkList = Sets.newHashSet();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return pkList;
        }
        // Properties are resolved once from the first row's type, on the basis that all loaded
        // rows share it; a field that cannot be resolved maps to null.
        Map<String, DynamicProperty> fieldProps = new HashMap<>(formulaFields.size());
        IDataEntityType dataEntityType = dynamicObjects[0].getDataEntityType();
        for(String field: formulaFields){
            DynamicProperty dynamicProperty = getFieldProp(field,dataEntityType);
            fieldProps.put(field, dynamicProperty);
        }

        try{
            for(DynamicObject row: dynamicObjects){
                // The formula result is cast to boolean, so a non-boolean result throws and is
                // handled by the catch below. For example, if a row's field holds 150 and the
                // expression is that field > 100, the result is true and the row's id is added.
                if((boolean) formulaHandler.getValue(fieldProps, row)){
                    pkList.add(row.getLong( "id" ));
                }
            }
            return pkList;
        }catch (Exception exp){
            log.error(exp);
            throw new KDBizException(ResManager.loadKDString("表达式执行出错，请检查表达式。", "DefaultEarlyWarnBillDataSource_0", "bos-earlywarn", new Object[0]));
        }

    }

    /**
     * Resolves a field path, plain or dotted. For "org.name", "org" must be a BasedataProp, and
     * "name" is then looked up in its complex type. The final key is returned without a type
     * check, and an empty or unresolvable path gives null.
     */
    private DynamicProperty getFieldProp(String field,  IDataEntityType dataEntityType) {

        if (StringUtils.isEmpty(field)) {
            return null;
        }

        String[] keys = StringUtil.split(field,".");
        if (keys.length == 1) {
            IDataEntityProperty prop = dataEntityType.getProperties().get(field);
            return prop == null ? null : (DynamicProperty) prop;
        }
        IDataEntityType propertyType = dataEntityType;
        IDataEntityProperty property = null;
        for (int i = 0; i < keys.length; i++) {
            property = propertyType.getProperties().get(keys[i]);
            if (i == keys.length - 1) {
                break;
            }
            // A missing intermediate key leaves property null and fails this test, so the whole
            // path resolves to null.
            if ((property instanceof BasedataProp)) {
                propertyType = ((BasedataProp) property).getComplexType();
            } else {
                property = null;
                break;
            }
        }
        return property == null ? null : (DynamicProperty) property;
    }

    /**
     * Only SourceFieldVariable entries add their full property names; other variable kinds are
     * ignored, and the set removes duplicates.
     */
    private Set<String> addFormulaSourceFields(List<IVariableMode> vars) {
        Set<String> formulaFields = new HashSet<>();
        for (IVariableMode variable: vars){
            if(variable instanceof SourceFieldVariable) {
                SourceFieldVariable srcField = (SourceFieldVariable) variable;
                String fieldName = srcField.getFullPropName();
                formulaFields.add(fieldName);
            }

        }
        return formulaFields;
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String entityNumber) {
        // The entity number is ignored; the column definitions come from the helper alone.
        return new ControlWarningDataSourceHelper().getCommonFilterColumns();
    }

    @Override
    public TreeNode getSingleMessageFieldTree(String entityNumber) {
        // No single-message field tree is offered.
        return null;
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String entityNumber) {
        // No merge-message field tree is offered, in line with getData refusing merged sending.
        return null;
    }
}
