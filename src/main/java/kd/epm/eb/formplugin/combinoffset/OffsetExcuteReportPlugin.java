/*
 * Shows the entry rows of one offset execution log, picked by the "logEntryId" custom parameter,
 * in a list whose selfdim columns take the names of the business model's non-system assist
 * dimensions. setFilter limits rows to that log, drops rows whose consolidation org is an Entity
 * member the user may not see, and sorts by rule, org and period. The business model ID comes from
 * the log's JSON parameter data, and both the member permission cache and the column-name mapping
 * are built from it together with the model ID. These three values are computed lazily and kept in
 * fields for the life of the plugin.
 */
package kd.epm.eb.formplugin.combinoffset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.combinoffset.OffsetHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * <h1>抵销引擎-执行记录 - 分录单据</h1>
 */
public class OffsetExcuteReportPlugin extends AbstractListPlugin {
	/**
	 * <h1>列表数据源创建前</h1>
	 *
	 * @param  args 列表数据加载参数
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args){
		super.beforeCreateListDataProvider(args);
	}

	/**
	 * <h1>创建自定义列</h1>
	 * <pre>
	 * 初始设定自定义维度的隐藏状态和名称
	 * 将显示在界面上的自定义维度字段名映射成维度名称，供控制隐藏字段和设置显示名使用
	 * </pre>
	 *
	 * @param  args 列表数据加载参数
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
		super.beforeCreateListColumns(args);
		List<IListColumn> listColumns =	args.getListColumns();
		Map<String, String> fildMapped2Name = getFildMapped2Name();
		// With no non-system assist dimensions, every selfdim column stays hidden.
		if(fildMapped2Name==null || fildMapped2Name.isEmpty()){
			listColumns.forEach(e-> {
				if(e.getListFieldKey().startsWith("selfdim"))
					e.setVisible(0);
			});
		}else{
			listColumns.forEach(e-> {
				String key = e.getListFieldKey();
                if(key.startsWith("selfdim")){
					// Only mapped keys are shown, with the dimension name as caption; for example
					// "selfdim2.name" shows the second non-system dimension, and any other selfdim
					// column is hidden.
					if(fildMapped2Name.containsKey(key)){
						e.setVisible(11);
						e.setCaption(new LocaleString(fildMapped2Name.get(key)));
					}else{
						e.setVisible(0);
					}
				}
			});
		}
	}
	@Override
	public void setFilter(SetFilterEvent e){
		super.setFilter(e);
		IMemberPermCache memberPerm = getMemberPerm();
		// Codes of Entity members the user has no permission on; these are matched against the
		// row's consolidation org number.
		Set<String> noPermMems = memberPerm.getNopermMems(SysDimensionEnum.Entity.getNumber(), 0L);
		// When the permission cache returns null, only the log filter is applied and no org is
		// excluded.
		if(noPermMems!=null)
			e.getQFilters().add(new QFilter("offsetexelog", "=", getLogEntryId()).and("cslorg.number", "not in", noPermMems));
		else
			e.getQFilters().add(new QFilter("offsetexelog", "=", getLogEntryId()));
		e.setOrderBy("offsetrule.number,cslorg.number,period.number");
	}

	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		// The export button may be absent from the form layout, so the listener is only attached
		// when the control exists.
		Button button  = (Button) getView().getControl("btn_export");
		if(button!=null)
			button.addClickListener(this);
	}
	@Override
	public void click(EventObject evt)
	{
		super.click(evt);
		// The custom button runs the standard list export operation.
		if("btn_export".equals(((Button)evt.getSource()).getKey())) {//自定义按钮触发导出
			getView().invokeOperation("exportlist");
		}
	}

	/** 将自定义维度字段名称映射至维度名称 */
	private Map<String, String> fildMapped2Name = null;

	/**
	 * <h1>获得自定义维度字段映射至维度名称</h1>
	 * <pre>
	 * 在界面上的自定义维度列表字段名称映射至维度名称
	 * </pre>
	 *
	 * @return 返回自定义维度字段映射至维度的名称
	 */
	public Map<String, String> getFildMapped2Name(){
		// Built once per plugin instance; an empty map is also kept, so the dimension query is not
		// repeated when there are no assist dimensions.
		if(fildMapped2Name==null){
			fildMapped2Name = new HashMap<>(16);
			Long modelId = getModelId();
			Long busModelId = getBusModelId();
			List<String> assistDims = OffsetHelper.getAssistDims(modelId, busModelId);
			if(assistDims!=null && !assistDims.isEmpty()){
				QFilter modelFilter = new QFilter("model", "=", modelId);
				QFilter numberFilter = new QFilter("number", "in", assistDims.toArray());
				QFilter[] udqf = {modelFilter, numberFilter};
				DynamicObjectCollection dims= QueryServiceHelper.query("epm_dimension",
						"id, number, shortnumber, name, fieldmapped, issysdimension",
						udqf, "dseq");
				// i counts only non-system dimensions in dseq order, so with dimensions
				// [X(system), A, B] A maps to selfdim1.name and B to selfdim2.name.
				int i = 1;
				for (DynamicObject d : dims) {
					if(!d.getBoolean("issysdimension")){
						fildMapped2Name.put("selfdim"+i+".name", d.getString("name"));
						i++;
					}
				}
			}
		}
		return fildMapped2Name;
	}

	/** 成员权限 */
	private IMemberPermCache memberPerm = null;

	/**
	 * <h1>获得成员权限</h1>
	 * <pre>
	 * 获得成员权限对象，供筛选控制和列表过滤使用
	 * </pre>
	 *
	 * @return 成员权限对象
	 */
	public IMemberPermCache getMemberPerm(){
		if(memberPerm==null){
			// Depends on getBusModelId, which loads the execution log, so the first call triggers
			// that lookup.
			memberPerm = MemberPermCacheServiceHelper.build(null, getModelId(), getBusModelId(), null);
		}
		return memberPerm;
	}

	@Override
	public Long getModelId() {
		// Not cached; the model ID is read from the show parameter on each call.
		return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
	}

	/** 业务模型ID */
	private Long busmodelId = null;

	/**
	 * <h1>获得业务模型ID</h1>
	 * <pre>
	 * 在执行记录单据上获得业务模型ID
	 * </pre>
	 *
	 * @return 业务模型ID，没有时返回null
	 */
	public Long getBusModelId(){
		// If the log or its parameter data is missing, the field stays null and the lookup runs
		// again on the next call.
		if(busmodelId==null){
			String parameterdata = null;
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(getLogEntryId(),
					"eb_offsetexecutelog", "parameterdata");
			// parameterdata is assigned inside the condition, so parsing only happens for a
			// non-null string.
			if(dynamicObject!=null && (parameterdata = dynamicObject.getString("parameterdata"))!=null){
				JSONObject jsonObject = JSON.parseObject(parameterdata);
				busmodelId = IDUtils.toLong(jsonObject.getString("busmodelID"));
			}
		}
		return busmodelId;
	}

	/**
	 * <h1>执行记录ID</h1>
	 *
	 * @return 执行记录ID
	 */
	public Long getLogEntryId(){
		return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("logEntryId"));
	}

}
