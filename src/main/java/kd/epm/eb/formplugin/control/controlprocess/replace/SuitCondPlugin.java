/*
 * Drives a dialog that edits the applying condition and priority of one control process row,
 * picked by the clickrow custom parameter, inside a ControlProcessInfo shared with the parent page
 * through the parent's page cache. beforeBindData fills the filter grid columns from the
 * baseformid entity, afterBindData restores a saved filter from filterjson, and afterCreateNewData
 * fills the priority. On btnok the grid condition is validated and turned into display text and
 * JSON, then written to the row. The priority is checked against sibling rows, the data is cached
 * back to the parent and returned with clickkey and clickrow, and the dialog closes.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterResult;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.gridfilter.CommonFilter;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 控制处理结构化条件过滤
 */
public class SuitCondPlugin extends AbstractFormPlugin implements TreeNodeClickListener, CommonFilter {
    /**
     * Key of the filter grid control used by every method of the form.
     */
    private static final String FilterGridAp = "filtergridap";
    /**
     * Loaded lazily by getInfo from the parent page cache; cacheInfo writes this same object back,
     * so it must be loaded first.
     */
    private ControlProcessInfo info;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click handles no other control.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterBindData(EventObject e) {
        String filterjson = ((String) this.getView().getFormShowParameter().getCustomParam("filterjson"));
        FilterGrid filterGrid = (FilterGrid) this.getControl(FilterGridAp);
        //过滤条件恢复
        if (StringUtils.isNotBlank(filterjson)) {
            // The saved JSON holds a FlexBDValueCondition, the same shape click serializes into
            // serqfilter.
            FlexBDValueCondition fc = SerializationUtils.fromJsonString(filterjson, FlexBDValueCondition.class);
            List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
            for (SimpleFilterRow simpleFilterRow : fc.getFilterCondition().getFilterRow()) {
            	try {
            		// A saved field name that matches no column is remapped to a column whose
            		// entryEntity plus a dot plus the saved name equals its fieldName; saved
            		// "amount" with a column of entryEntity "entry" and fieldName "entry.amount"
            		// becomes "entry.amount". An exception while remapping leaves that row as
            		// saved.
            		if(filterColumns.stream().noneMatch(k->k.getOrDefault("fieldName", "").toString().equals(simpleFilterRow.getFieldName()))) {
            			Optional<Map<String, Object>> findAny = filterGrid.getFilterColumns().stream()
            					.filter(k->(k.getOrDefault("entryEntity", "")+"."+simpleFilterRow.getFieldName()).equals(k.getOrDefault("fieldName", "")))
            					.findFirst();
            			if (findAny.isPresent()) {
            				simpleFilterRow.setFieldName(findAny.get().getOrDefault("fieldName", "").toString());
            			}
            		}
				} catch (Exception e2) {
					
				}
            	
			}
            // Rows that found no matching column are still handed to the grid unchanged.
            filterGrid.SetValue(fc.getFilterCondition());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Columns are set here, before afterBindData, because the restore step matches saved rows
        // against them.
        createFilterGrid();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows default to priority "4", so loadPriotity runs only when this row's priority has
        // been set to null or empty.
        if (!StringUtils.isEmpty(this.getControlProcess().getPriority())) {
            this.getModel().setValue("prioritycn", this.getControlProcess().getPriority());
        } else {
            loadPriotity();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if ("btnok".equals(key)) {
            FilterGrid filterGrid = (FilterGrid) this.getControl(FilterGridAp);
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition filterCondition = filterGridState.getFilterCondition();

            // Between one and ten filter rows are accepted; zero, or eleven or more, stop the save
            // with a message.
            if (filterCondition.getFilterRow().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请检查控制条件设置是否规范。", "SuitCondPlugin_1", "epm-eb-formplugin"));
            }
            if (filterCondition.getFilterRow().size() > 10) {
                throw new KDBizException(ResManager.loadKDString("最多只能设置10个控制条件。", "SuitCondPlugin_2", "epm-eb-formplugin"));
            }
            String formId = (String) this.getView().getFormShowParameter().getCustomParam("baseformid");
            // The condition is compiled against the baseformid entity, and the first filter group
            // is kept as text.
            FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder(formId, filterCondition);
            FilterResult filterResult = filterBuilder.getFilterObject().getFilterResult();
            String filter = filterResult.getFilterGroup()[0]; //原始SQL文本 用于界面展示
            FlexBDValueCondition flexPropertyCon = new FlexBDValueCondition();
            flexPropertyCon.setDescription(new LocaleString(filter));
            flexPropertyCon.setFilterCondition(filterCondition);
            flexPropertyCon.setExpression((String) this.getModel().getValue("expression"));
            String condition = SerializationUtils.toJsonString(flexPropertyCon);
            ControlProcessRowInfo controlProcess = this.getControlProcess();
            // The display condition is capped: text over 50 characters keeps its first 45 plus
            // "...", so a 60-character filter shows as 48 characters, while the full JSON goes to
            // serqfilter.
            if (filter.length() > 50) {
                controlProcess.setCondition(filter.substring(0, 45) + "...");
            } else {
                controlProcess.setCondition(filter);
            }
            controlProcess.setSerqfilter(condition);
            // Stored as the string form of prioritycn so it can be compared with the string
            // priorities of other rows.
            controlProcess.setPriority((String.valueOf(this.getModel().getValue("prioritycn"))));

            // The row changes are cached only after checkPriority passes, so a rejected duplicate
            // priority never reaches the parent page cache.
            checkPriority();

            cacheInfo();

            Map<String, Object> returnvalue = new HashMap(16);
            // clickrow and clickkey are read from the opener's custom parameters and echoed back
            // in the returned map.
            int index = (int) this.getFormCustomParam("clickrow");
            String clickkey = (String) this.getFormCustomParam("clickkey");
            returnvalue.put("clickkey", clickkey);
            returnvalue.put("clickrow", index);
            this.getView().returnDataToParent(returnvalue);
            this.getView().close();
        }
    }


    /**
     * 初始化FilterGridAp
     */
    private void createFilterGrid() {
        // When baseformid is blank the grid is left without columns.
        FormShowParameter paramter = this.getView().getFormShowParameter();
        String formId = (String) paramter.getCustomParam("baseformid");
        if (StringUtils.isNotBlank(formId)) {
            filterGridSetFieldColumns(FilterGridAp, formId);
        }
    }

    /**
     * 过滤字段设置
     */
    private void filterGridSetFieldColumns(String controlKey, String entityNumber) {
        //给过滤表格赋值
        try {
            // Any failure while loading metadata or building columns is rethrown as a
            // KDBizException carrying only the original message.
            FilterGrid filterGrid = (FilterGrid) this.getControl(controlKey);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            filterGrid.setEntityNumber(entityType.getName());
            List<Map<String, Object>> filterColumns = getFilterFields(entityType);
            filterGrid.setFilterColumns(filterColumns);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Deserializes the Base64 string under controlprocessinfo in the parent view's page cache on
     * first use and then keeps that object, so every edit made through it gathers in one instance
     * until cacheInfo writes it back.
     */
    public ControlProcessInfo getInfo() {
        if (info == null) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            String s = pageCache.get("controlprocessinfo");
            info = (ControlProcessInfo) SerializationUtils.deSerializeFromBase64(s);
        }
        return info;
    }

    /**
     * Serializes the field itself, not getInfo(), so it must follow a getInfo call; click meets
     * this through getControlProcess.
     */
    public void cacheInfo() {
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        pageCache.put("controlprocessinfo", SerializationUtils.serializeToBase64(this.info));
    }

    /**
     * Returns the row object held inside info, so setters on it change what cacheInfo later
     * stores.
     */
    private ControlProcessRowInfo getControlProcess() {
        int index = (int) this.getFormCustomParam("clickrow");
        return getInfo().getRowInfo(index);
    }

    /**
     * 获取登记字段
     */
    public Set<String> getRegistField(String entityNumber) {
        // Returns the numbers of fields registered in eb_bgcontrolbizreg as REGSITFIELD for the
        // given table; duplicates collapse in the set, and no match gives an empty set.
        String selectFields = "name,id,number";
        QFilter qcf = new QFilter("type", "=", BillFieldTypeEmum.REGSITFIELD.getNumber())
                .and("fieldtable", "=", entityNumber);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg", selectFields, new QFilter[]{qcf});
        Set<String> colSets = query.stream().map(k -> k.getString("number")).collect(Collectors.toSet());
        return colSets;
    }

    /**
     * Picks the lowest priority from 1 to 4 not yet used by any row with the same bill number,
     * whatever its application; if all four are taken, prioritycn is left unchanged. With rows
     * already at "1" and "2", the dialog shows "3".
     */
    private void loadPriotity() {
        BillObject bill = this.getControlProcess().getBill();
        String entityNumber = bill.getNumber();
        List<ControlProcessRowInfo> rowInfos = getInfo().getRowInfos().stream().filter(row -> entityNumber.equals(row.getBill().getNumber())).collect(Collectors.toList());
        for (int i = 1; i <= 4; i++) {
            String settingPriotity = String.valueOf(i);
            boolean exists = rowInfos.stream().noneMatch(k -> (!StringUtils.isEmpty(k.getPriority()) && settingPriotity.equals(k.getPriority())));
            if (exists) {
                this.getModel().setValue("prioritycn", settingPriotity);
                break;
            }
        }
    }

    /**
     * Rejects a priority equal to that of another row with the same bill number and the same
     * application number, skipping the edited row by index. With rows 0 and 2 sharing bill and
     * application and row 2 at "1", choosing "1" for row 0 throws.
     */
    private void checkPriority() {
        BillObject bill = this.getControlProcess().getBill();
        String entityNumber = bill.getNumber();
        String appnumber = this.getControlProcess().getApplication().getNumber();
        Object prioritycn = this.getModel().getValue("prioritycn");
        List<ControlProcessRowInfo> rowInfos = getInfo().getRowInfos();
        for (int i = 0; i < rowInfos.size(); i++) {
            if (entityNumber.equals(rowInfos.get(i).getBill().getNumber()) && appnumber.equals(rowInfos.get(i).getApplication().getNumber())) {
                int clickrow = (int) this.getFormCustomParam("clickrow");
                if (i != clickrow && prioritycn.equals(rowInfos.get(i).getPriority()))
                    throw new KDBizException(ResManager.loadKDString("请调整优先级，存在相同优先级排序。", "SuitCondPlugin_0", "epm-eb-formplugin"));
            }
        }
    }

}
