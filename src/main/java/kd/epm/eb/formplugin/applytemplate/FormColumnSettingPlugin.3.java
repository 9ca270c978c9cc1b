package kd.epm.eb.formplugin.applytemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimAreaCfgService;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class FormColumnSettingPlugin extends AbstractFormPlugin  implements TreeNodeClickListener, ClickListener,BeforeF7SelectListener {

	/**
	 * Starts as "", so the equals calls on it never meet null.
	 */
	private String columnCategory = "";
	private String columnKey = ""; //记录当前操作列的 key。
	/**
	 * A single service instance is shared by all instances of this plugin.
	 */
	private static final ApplyTemplateDimAreaCfgService dimAreaCfgService = ApplyTemplateDimAreaCfgService.getInstance();
	private String getMultiSelectF7ReturnValue(StringBuilder sb) {
		// Expects every selected value to be followed by a comma and drops the trailing one, e.g.
		// "a,b," gives "a,b". An empty builder, or one whose first comma is at index 0, gives "".
		return sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "";
	}

	//region 验证
	private void baseValidate(){ //基本类型的校验
		String title = (String) getModel().getValue("title");
		boolean isdoubleTitle = (Boolean)getModel().getValue("isdoubletitle");
		String groupTitle = (String) getModel().getValue("grouptitle");
		boolean issummary = (Boolean)this.getModel().getValue("issummary");
		String hck = (String) this.getModel().getValue("hcolumnkey");

		if(StringUtils.isEmpty(title)){
		    // Each failing check refreshes the model cache before throwing; the rest of this class
		    // keeps the same order.
		    updateValidateCache();
            throw new KDBizException(ResManager.loadKDString("列标题不允许为空。", "FormColumnSettingPlugin_4", "epm-eb-formplugin", new Object[0]));
		}
		if(isdoubleTitle && StringUtils.isEmpty(groupTitle)){
		    updateValidateCache();
		    throw new KDBizException(ResManager.loadKDString("两层列标题打开时，标题分组不允许为空。", "FormColumnSettingPlugin_5", "epm-eb-formplugin", new Object[0]));
		}
		if (issummary && StringUtils.isEmpty(hck)) {
            updateValidateCache();
            throw new KDBizException(ResManager.loadKDString("“汇总到预算信息”启用时，须选择对应预算信息列。", "FormColumnSettingPlugin_6", "epm-eb-formplugin", new Object[0]));
        }

        String type = (String) this.getModel().getValue("type");
		List<String> disTypes = new ArrayList<>();
        disTypes.add( String.valueOf(ColumnEnum.Dimension.getValue()) );
        // In category "e" the plain dimension type is rejected.
        if ( columnCategory.equals("e") && disTypes.contains(type)) {
            updateValidateCache();
            throw new KDBizException(ResManager.loadKDString("业务计划表单不允许新增类型为：维度列，关联维度列，请选择其他类型。", "FormColumnSettingPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
		validateTitleIsRepeat();
	}

	private void updateValidateCache(){
	    this.getModel().updateCache();
    }

    private void validateTitleIsRepeat(){
		ColumnList columnList = getCacheColumns();
		List<BaseColumn> columns = columnList.getColumns();
		String key = (String)getModel().getValue("key");
		// Titles are compared as group title plus "-" plus title, e.g. group "A", title "B" gives
		// "A-B". An unset value concatenates as "null".
		String title = getModel().getValue("grouptitle") + "-" + getModel().getValue("title");
        List<BaseColumn> finds;
        // Business plan columns are compared only within their own sub-table; all others only
        // among main-area columns.
        if (isBizFormColumn()) {
            String bizTabKey = getBizTabKey();
            finds = columns.stream().filter(e -> bizTabKey.equals(e.getBizPlanTabKey())).collect(Collectors.toList());
        } else {
            finds = columns.stream().filter(e -> ApplyDimAreaPanelEnum.MAIN.getColumnCategory().equals(e.getCategory())).collect(Collectors.toList());
        }

		if(finds != null && !finds.isEmpty()){
			for(BaseColumn model : finds){
                // The column being edited is skipped, so saving it again with an unchanged title
                // passes.
                if(!model.getKey().equals(key)){
                    String otherTitle = model.getGrouptitle() + "-" + model.getTitle();
                    if (otherTitle.equals(title)){
                        this.getModel().updateCache();
                        throw new KDBizException(ResManager.loadKDString("列标题不允许重复。", "FormColumnSettingPlugin_17", "epm-eb-formplugin", new Object[0]));
                    }
                }
			}
		}
	}

    private void ValidateDimensionIsRepeat(){
        ColumnList columnList = getCacheColumns();
        List<BaseColumn> columns = columnList.getColumns();
        String key = (String)getModel().getValue("key");
        DynamicObject dimensionModel = (DynamicObject)getModel().getValue("dimensionid");
        String bizTabKey = getBizTabKey();

        if ( dimensionModel != null){
            long id = dimensionModel.getLong("id");
            List<BaseColumn> finds;
            if (isBizFormColumn()) {
                // Only row dimension columns of the same category are compared, and for business
                // plan forms only those in the same sub-table.
                finds = columns.stream().filter( s-> (s.getType() == ColumnEnum.RowDimension)
                        && s.getCategory().equals(columnCategory) && bizTabKey.equals(s.getBizPlanTabKey())).collect(Collectors.toList());
            } else {
                finds = columns.stream().filter( s-> (s.getType() == ColumnEnum.RowDimension)
                        && s.getCategory().equals(columnCategory)).collect(Collectors.toList());
            }
            if( !finds.isEmpty() ){
                long dimensionId;
                for(BaseColumn model : finds){
                    if( !model.getKey().equals(key)){
                        if(model.getType() == ColumnEnum.Dimension){
                            //维度列
                            DimensionColumn column = (DimensionColumn)model;
                            dimensionId = column.getDimensionId();
                        } else if (model.getType() == ColumnEnum.RowDimension) {
                            //行维度列
                            RowDimensionColumn column = (RowDimensionColumn)model;
                            dimensionId = column.getDimensionId();
                        } else{
                            //关联维度列
                            RelationDimensionColumn column = (RelationDimensionColumn)model;
                            dimensionId = column.getDimensionId();
                        }
                        if ( dimensionId == id ){
                            updateValidateCache();
                            throw new KDBizException(ResManager.loadKDString("维度不允许重复。", "FormColumnSettingPlugin_18", "epm-eb-formplugin", new Object[0]));
                        }
                    }
                }
            }
        }
    }


	//维度校验
	private void ValidateRelationDimensionIsRepeat(){
	    ColumnList columnList = getCacheColumns();
        String curBizPlanTabKey = (String) this.getFormCustomParam("bizTabKey");
		List<BaseColumn> columns = columnList.getColumns();
		String key = (String)getModel().getValue("key");
		DynamicObject dimensionModel = (DynamicObject)getModel().getValue("dimensionid");
		if(dimensionModel != null) {
			Long id = dimensionModel.getLong("id");
			// Dimension and relation dimension columns share one pool, so a dimension may appear
			// only once across both kinds within a category.
			List<BaseColumn> finds = columns.stream().filter( s-> (s.getType() == ColumnEnum.Dimension || s.getType() == ColumnEnum.RelationDimension)
					&& s.getCategory().equals(columnCategory)).collect(Collectors.toList() );
			if( finds!= null && !finds.isEmpty() ){
				long dimensionId;
				for(BaseColumn model : finds){
					if( !model.getKey().equals(key) ){
						if(model.getType() == ColumnEnum.Dimension){
							//维度列
							DimensionColumn column = (DimensionColumn)model;
							dimensionId = column.getDimensionId();
						} else{
							//关联维度列
							RelationDimensionColumn column = (RelationDimensionColumn)model;
							dimensionId = column.getDimensionId();
						}
						if ( dimensionId == id.longValue() ){
                            updateValidateCache();

							throw new KDBizException(ResManager.loadKDString("维度不允许重复。", "FormColumnSettingPlugin_18", "epm-eb-formplugin", new Object[0]));
						}
					}
				}
			}
		}
	}

	//endregion
	//执行事件
	//region 确定

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Every other operation key passes through without column handling.
        if(key.equals("ok"))
        {
            String type = (String)this.getModel().getValue("type");
            BaseColumn baseColumn = new BaseColumn();
            // Dimension and row dimension columns share the required fields: business model,
            // dimension and member range.
            if(StringUtils.equals(type,getColumnType(ColumnEnum.Dimension))||StringUtils.equals(type,getColumnType(ColumnEnum.RowDimension)))
            {
                //维度控制类型：控制字段：业务模型，维度，维度成员范围，维度多值;
                Object bussModel = this.getModel().getValue("bussinessmodelid");//业务模型
                Object dimenModel = this.getModel().getValue("dimensionid");//维度
                String drangeModeltext = (String)this.getModel().getValue("dimensionmemberrangeid");
                if(bussModel == null) //业务模型校验
                {
                    this.updateValidateCache();
                    throw new KDBizException(getErrorInfoBussinessModelIsNotEmpty());
                }
                if(dimenModel == null)
                {
                    this.updateValidateCache();
                    throw new KDBizException(getErrorInfoDimensionIsNotEmpty());
                }
                if(StringUtils.isEmpty(drangeModeltext))
                {
                    this.updateValidateCache();
                    throw new KDBizException(getErrorInfoDimensionRemberRangeIsNotEmpty());
                }
                //多值校验
                if(StringUtils.equals(type,getColumnType(ColumnEnum.RowDimension))){
                    Boolean isdimensionrelationid = (Boolean) this.getModel().getValue("isdimensionrelationid");
                    DynamicObjectCollection schemas = (DynamicObjectCollection)this.getModel().getValue("dimensionrelationschema");
                    // Enabling dimension relation requires at least one relation schema.
                    if (isdimensionrelationid && schemas.isEmpty()){
                        this.updateValidateCache();
                        throw new KDBizException(getErrorInfoDimensionRelationSchemaIsNotEmpty());
                    }
                }
                // The duplicate check runs after the required-field checks, so dimensionid is set
                // when it runs.
                this.ValidateDimensionIsRepeat();
                if(StringUtils.equals(type, getColumnType(ColumnEnum.RowDimension))){
                    baseColumn = this.getRowDimensionColumn(); //获取页面数据转后台类型然后返回至列表
                }else {
                    baseColumn = this.getDimensionColumn(); //获取页面数据转后台类型然后返回至列表
                }
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.RelationDimension)))
            {
                this.validateRelationDimension();
                baseColumn = this.getRelationDimensionColumn(); //获取页面数据转后台类型然后返回至列表
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.Measure)))
            {
                this.validateToDataMapDimension();
                baseColumn = this.getMeasureColumn(); //获取页面数据转后台类型然后返回至列表
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.Text)))
            {
                this.validateTextRelationDimension();
                baseColumn = this.getTextColumn(); //获取页面数据转后台类型然后返回至列表
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.FixedValue)))
            {
                baseColumn = this.getFixedValueColumn(); //获取页面数据转后台类型然后返回至列表
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.Date)))
            {
                baseColumn = this.getDateColumn(); //获取页面数据转后台类型然后返回至列表
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.Enum)))
            {
                this.validateEnumDataRepeat();
                baseColumn = this.getEnumColumn(); //获取页面数据转后台类型然后返回至列表
            }
            ColumnList columnList = getReturnColumns(baseColumn);
            // The parent receives the whole column list as JSON, not just the edited column.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(columnList));
            this.getView().close();
        }
    }

    private ColumnList getReturnColumns(BaseColumn baseColumn) {
        ColumnList columnList = getCacheColumns();
        List<BaseColumn> columns = columnList.getColumns();

        // i ends as the index of the column with the same key, or as columns.size() when none
        // matches. For example, with 3 columns and a match on the second, i is 1 and that slot is
        // replaced in place, so the column keeps its position.
        int i = 0;

        //查找同 key 的列位置
        for (BaseColumn column : columns) {
            if (column.getKey().equals(baseColumn.getKey())){
                break;
            }
            i++;
        }
        if (i == columns.size()) {
            columns.add(baseColumn); //新增
        } else {
            columns.set(i, baseColumn);
        }

        //业务计划列登记到所属子表；行维度列同步业务计划表中的维度成员范围
        if (isBizFormColumn()) {
            String bizTabKey = (String) this.getFormCustomParam("bizTabKey");
            baseColumn.setBizPlanTabKey(bizTabKey);
            BizTableConfig bizTableConfig = columnList.getBizTableConfig(bizTabKey);
            if (bizTableConfig != null) {
                bizTableConfig.addColumnKey(baseColumn.getKey());
            }
        } else if (baseColumn instanceof RowDimensionColumn){
            RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
            final List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
            dimAreaCfgService.synModifyBizRowDimColumnMemberRange(columns, rowDimensionColumn, bizTableConfigList);
        }
        // The cache is written back so later validations in this form see the added or replaced
        // column.
        setCacheColumns(columnList);
        return columnList;
    }

    private void deleteColumn(String key) {
        ColumnList columnList = getCacheColumns();
        List<BaseColumn> columns = columnList.getColumns();
        for(BaseColumn model:columns){
            if(model.getKey().equals(key)){
                // The break right after removal keeps the for-each iterator from stepping over a
                // modified list. Only the first column with this key is removed.
                columns.remove(model);
                break;
            }
        }

        setCacheColumns(columnList);
    }

    //endregion 确定
    //校验事件
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if(key.equals("ok"))
        {
            // The data-lock check runs before the field validations, so a locked column fails with
            // the data message first.
            this.determineHaveData();
            String type = (String)this.getModel().getValue("type");
            this.baseValidate();
            if(StringUtils.equals(type,getColumnType(ColumnEnum.Cal)) ||
                    StringUtils.equals(type,getColumnType(ColumnEnum.NumberC)) ||
                    StringUtils.equals(type,getColumnType(ColumnEnum.DimensionData)))
            {
                if(StringUtils.equals(type,getColumnType(ColumnEnum.Cal)) ||
                        StringUtils.equals(type,getColumnType(ColumnEnum.DimensionData)))
                {
                    this.validateToDataMapDimension();
                }
                CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
                JSONObject data = new JSONObject();
                data.put("timeSign", TimeServiceHelper.getTimeStamp());
                data.put("operate", "getAllItem");
                customControl.setData(data);
                // Cancelling "ok" here defers saving for calculated, number and dimension-data
                // columns: the custom control is asked for all its items, and the answer comes
                // back through customEvent as "backAllItem". The timestamp makes every request
                // payload differ from the last one.
                args.setCancel(true);
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.FixedValue)))
            {
                String valuefield = (String)this.getModel().getValue("valuefield");
                if(valuefield == null || valuefield.length()==0) {
                    updateValidateCache();
                    throw new KDBizException(ResManager.loadKDString("取值字段不允许为空。", "FormColumnSettingPlugin_22", "epm-eb-formplugin", new Object[0]));
                }
            }
            // This runs for every column type, including the three whose "ok" was just cancelled,
            // because setCancel does not leave the method.
            this.validBizTableRepeat();
        }

    }

    //业务计划子表已录入数据时，不允许修改维度数据列
    private void determineHaveData() {
        // The check only applies when the dimension relation field was changed in this page, the
        // column belongs to a business plan form, and the caller passed canNotEdit as true.
        Object canNotEdit = this.getView().getFormShowParameter().getCustomParam("canNotEdit");
        String changeKey = this.getPageCache().get("dimensionrelationid_CHANGE");
        if (changeKey == null) {
            return;
        }
        if(this.isBizFormColumn() && canNotEdit != null && (boolean) canNotEdit){
            ColumnList columnList = getColumnList();
            if(columnList == null){
                return;
            }
            Optional<BaseColumn> first = columnList.getColumns().stream().filter(e -> e.getKey().equals(columnKey)).findFirst();
            if(first.isPresent()){
                BaseColumn column = first.get();
                DataSet data = isHaveData(columnList);
                // Only dimension-data columns are locked once the sub-table has data. tabName
                // stays null when no table config matches the column's tab key.
                if( column instanceof DimensionDataColumn && data != null && data.hasNext()){
                    List<BizTableConfig> bizTableConfigs = columnList.getBizTableConfigList().stream().filter(e -> e.getTabKey().equals(column.getBizPlanTabKey())).collect(Collectors.toList());
                    String tabName = null;
                    if(bizTableConfigs.size() > 0){
                        tabName = bizTableConfigs.get(0).getTabName();
                    }
                    throw new KDBizException(ResManager.loadResFormat("申报单中[%1]子表已录入数据，不允许修改业务计划表模板", "FormColumnSettingPlugin_24", "epm-eb-formplugin", new Object[]{tabName}));
                }
            }
        }
    }

    //业务计划表单 当勾选汇总到预算信息时， 同一张表只允许有一个列引用预算信息
    private void validBizTableRepeat(){
        if(!this.isBizFormColumn()){
            return;
        }
        // The check only applies when "summarize to budget info" is on. baseValidate has already
        // rejected an empty hcolumnkey in that case.
        boolean issummary = (Boolean)this.getModel().getValue("issummary");
        if(!issummary){
            return;
        }
        ColumnList columnList = getCacheColumns();
        List<BaseColumn> columns = columnList.getColumns();
        String bizTabKey = getBizTabKey();
        // Only category "e" columns of the current sub-table are considered.
        List<BaseColumn> filterList = columns.stream().filter(e -> "e".equals(e.getCategory()) && bizTabKey.equals(e.getBizPlanTabKey())).collect(Collectors.toList());
        Object value = this.getModel().getValue("key");
        String currentKey = null;
        if(value != null){
            currentKey = value.toString();
        }
        //记录所有已经定义了预算信息列的ID
        Set<String> hckSet = new HashSet<>(16);
        for (BaseColumn c : filterList) {
            // The current column is skipped, so keeping its own budget info column on a re-save is
            // not a conflict.
            if(c.getKey().equals(currentKey)){  //跳过当前列
                continue;
            }
            // Only number, calculated and measure columns carry a budget info column key.
            if(c.getType() == ColumnEnum.NumberC){
                hckSet.add(((NumberColumn) c).getHcolumnkey());
            }else if(c.getType() == ColumnEnum.Cal){
                hckSet.add(((CalculateColumn) c).getHcolumnkey());
            }else if(c.getType() == ColumnEnum.Measure){
                hckSet.add(((MeasureColumn) c).getHcolumnkey());
            }
        }
        String hck = (String)this.getModel().getValue("hcolumnkey");
        if(hckSet.contains(hck)){
            updateValidateCache();
            throw new KDBizException(ResManager.loadKDString("所选预算信息列已被引用。", "FormColumnSettingPlugin_23", "epm-eb-formplugin", new Object[0]));
        }
    }
    //变更事件
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeKey = (String)evt.getNodeId();
        TreeView treeView = (TreeView) evt.getSource();
        String treeKey = treeView.getKey();
        // Clicks on any tree other than "columnstree" are ignored.
        if(treeKey.equals("columnstree"))
        {
            this.dealColumnClick(nodeKey);
        }
    }

    //endregion

    //region 桥梁事件
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String actionName = e.getEventName();
        String params = e.getEventArgs();
        switch (actionName) {
           // Only the custom control's reply to the "getAllItem" request is handled; any other
           // event name is ignored.
           case "backAllItem": {
                this.handleFormu(params);
                break;
            }
            default:
                break;
        }
    }

}
