/*
 * Edits an offset rule catalog node and keeps the saved offset entries of its business model in
 * step with the node's assist dimensions. New nodes copy model, parent and business model from the
 * show parameters and get the next sibling sequence. Loading a node locks its fields and fills the
 * assistdim multi-select with the business model's non-system dimensions, caching that ordered
 * list and their short numbers in the page cache. On Save, beforeDoOperation puts the selection
 * into dimension order and allows at most six. When offset entries already exist, it refuses to
 * drop previously saved dimensions and moves each entry's selfdimN values to their new positions.
 * The rewritten entries are held in a field and saved in afterDoOperation once the catalog save
 * succeeds.
 */
package kd.epm.eb.formplugin.combinoffset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * <h1>抵销引擎 - 抵销规则分组单据</h1>
 */
public class OffsetRuleCatalogEditPlugin extends AbstractBasePlugIn {
	private final static String ASSISTDIM = "assistdim";
	private final static String DIM_PREFIX = "selfdim";

	/**
	 * <h1>单据数据创建成功后</h1>
	 *
	 * @param  e 单据创建事件
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get("model");
        Object objParent = map.get("parent");
        Object busModel = map.get("busmodel");
        getModel().setValue("model", objModel);
        // Parent and business model are set only when the parent parameter is not the string "0".
        if(!"0".equals(objParent)){
            getModel().setValue("parent", objParent);
            getModel().setValue("busmodel",busModel);
            // The early return also skips hiding assistdim below.
            if(objModel==null || objParent==null || busModel==null){
            	return;
			}
            int seq = getCurNodeSequence(map.get("model").toString(),
                    map.get("parent").toString());
            getModel().setValue("sequence", seq);
        }
        getView().setVisible(false, ASSISTDIM);
    }

	/**
	 * <h1>单据数据加载完成</h1>
	 * <pre>
	 * 1、预设数据下编码、名称、父级不可编辑
	 * 2、非第二级节点不显示抵销辅助维度
	 * 3、编码、父级不可编辑
	 * </pre>
	 *
	 * @param  e 单据创建事件
	 */
	@Override
    public void afterLoadData(EventObject e) {
		// The value as loaded is kept so Save can tell which dimensions existed before this edit.
		Object assistdim = getModel().getValue(ASSISTDIM);
		if(assistdim!=null)
			getPageCache().put("oldAssistdim", String.valueOf(assistdim));

        getView().getFormShowParameter().getStatus();
        boolean ispreset = (Boolean)getModel().getValue("ispreset");
        Integer level = (Integer)getModel().getValue("level");
        if(ispreset){
            getView().setEnable(false, "number","name","parent");
        }
        // A null level leaves assistdim visible; any level other than 2 hides it.
        if(level!=null && level!=2){
        	getView().setVisible(false, ASSISTDIM);
		}
		getView().setEnable(false, "number","parent");
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
		// Fills the assist dimension choices and page-cache entries that Save relies on.
		initAssistdim(map);
    }

	/**
	 * <h1>前操作校验</h1>
	 * <pre>
	 * 当节点下已有分录，存在辅助维度抵销时
	 * 添加或删除辅助维度前两项校验
	 * 1、至多允许6个辅助维度抵销
	 * 2、已产生的抵销辅助维度项不允许删除
	 * </pre>
	 *
	 * @param  e 操作前校验事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if(e.getSource() instanceof Save){
			String assistdim = (String)getModel().getValue(ASSISTDIM);
			// sortedassistdim 为预存的全部抵销辅助维度（注意：排好序的），shortnumbers对应赋值的维度简码
			String sortedassistdim = (String)getPageCache().get(ASSISTDIM);
			// 已选的辅助维度
			List<String> sorteddims = null;
			List<String> selectedDims = new ArrayList<>(16);
			// The sorted list exists only if initAssistdim found dimensions; without it no
			// reordering happens and selectedDims stays empty.
			if(sortedassistdim!=null){
				sorteddims = SerializationUtils.fromJsonString(sortedassistdim, List.class);
				if(assistdim!=null){
					String[] assdimSplit = assistdim.split(",");
					List<String> dims = new ArrayList<>(16);
					for (String d : assdimSplit) {
						if(StringUtils.isNotEmpty(d))
							dims.add(d);
					}
					// Empty pieces are ignored, so "A,,B" counts as 2.
					if(dims.size()>6){
						throw new KDBizException(ResManager.loadKDString("设置辅助维度数量上限为6。", "OffsetRuleCatalogEditPlugin_1",
								"epm-eb-formplugin", new Object[0]));
					}
					// 重排序，确保辅助维度编码的顺序是按照维度的顺序设置
					StringBuilder sb = new StringBuilder();
					// Walking the full list keeps dimension order; with [A,B,C] and a selection of
					// "C,A" the model gets "A,C" and selectedDims [A,C], and codes missing from
					// the list are dropped.
					for (String item : sorteddims) {
						if(dims.contains(item)){
							sb.append(item).append(",");
							selectedDims.add(item);
						}
					}
					if(sb.indexOf(",")>0)
						sb.deleteCharAt(sb.lastIndexOf(","));
					// The local assistdim still holds the string as selected, and the checks below
					// use that.
					getModel().setValue(ASSISTDIM, sb.toString());
				}
			}

			// 存在抵销分录时，保存前预判断辅助维度是否有别动，排序是可以的
			String oldAssistdim = (String)getPageCache().get("oldAssistdim");
			String shortNumberMapStr = (String)getPageCache().get("shortNumberMap");
			Map<Object, DynamicObject> offsetEntries = checkExistOffsetEntry();
			// Entries are only checked and remapped when the business model already has offset
			// entries.
			if(offsetEntries!=null && offsetEntries.size()>0){
				// Clearing every assist dimension after some were saved is rejected.
				if(StringUtils.isNotEmpty(oldAssistdim) && assistdim==null){
					throw new KDBizException(ResManager.loadKDString("该业务模型下已产生抵销分录，不允许删除之前已添加的抵销辅助维度。", "OffsetRuleCatalogEditPlugin_0",
							"epm-eb-formplugin", new Object[0]));
				}
				if(assistdim!=null){
					// The old string was saved in sorted order, so its Nth code matches column
					// selfdimN of each entry.
					String[] oldAssdimSplit = StringUtils.isEmpty(oldAssistdim) ? new String[]{""} : oldAssistdim.split(",");
					int index = 1;
					// 记录原抵销辅助维度编码与自定义字段名之间的关系
					Map<String, String> oldDimNumberMap = new HashMap<>(16);
					//记录维度编码对应的“无”成员ID
					Map<String, Long> noneMemberIDs = new HashMap<>(16);
					IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
					for (String dimNumber : oldAssdimSplit) {
						if(StringUtils.isNotEmpty(dimNumber)){
							// The check compares whole codes from the split selection, so each
							// old code must be selected exactly.
							if(!Arrays.asList(assistdim.split(",")).contains(dimNumber)){
								throw new KDBizException(ResManager.loadKDString("该业务模型下已产生抵销分录，不允许删除之前已添加的抵销辅助维度。", "OffsetRuleCatalogEditPlugin_0",
										"epm-eb-formplugin", new Object[0]));
							}else{
								// For example, old "A,C" gives A→selfdim1 and C→selfdim2.
								oldDimNumberMap.put(dimNumber, DIM_PREFIX + (index++));
							}
						}
					}
					if(sorteddims!=null){
						index = 1;
						Map<String, String> shortNumberMap = shortNumberMapStr==null ? new HashMap<>(16) : SerializationUtils.fromJsonString(shortNumberMapStr, Map.class);
						Member noneMember = null;
						for (String dimNumber : sorteddims) {
							// Each dimension's "None" member has the number formed from its short
							// number followed by "None"; a dimension where this lookup finds
							// nothing gets no entry in noneMemberIDs.
							noneMember = modelCacheHelper.getMember(dimNumber, null, shortNumberMap.get(dimNumber) + "None");
							if(noneMember!=null)
								noneMemberIDs.put(dimNumber, noneMember.getId());
						}
					}
					// 关系确保时，排序后辅助维度与原规则下全部辅助维度对齐
					Map<Object, Long[]> sortedIDS = new HashMap<>(offsetEntries.size());
					for (Map.Entry<Object, DynamicObject> entry : offsetEntries.entrySet()) {
						// One slot per selected dimension in dimension order; when selectedDims is
						// empty, the arrays are empty and no column is rewritten.
						Long[] ids = new Long[selectedDims.size()];
						for(int i=0; i<selectedDims.size(); i++){
							String dimNumber = selectedDims.get(i);
							// Newly added dimensions get the "None" member ID, and kept ones copy
							// their old column. With old A,C and new A,B,C this gives [old
							// selfdim1 ID, None of B, old selfdim2 ID].
							if(!oldDimNumberMap.containsKey(dimNumber)){
								ids[i] = noneMemberIDs.get(dimNumber);
							}else{
								DynamicObject dynamicObject = null;
								// An empty reference in the old column leaves the slot null.
								if((dynamicObject=entry.getValue().getDynamicObject(oldDimNumberMap.get(dimNumber)))!=null){
									ids[i] = dynamicObject.getLong("id");
								}
							}
						}
						sortedIDS.put(entry.getKey(), ids);
					}
					for (Map.Entry<Object, DynamicObject> entry : offsetEntries.entrySet()) {
						DynamicObject dynamicObject = entry.getValue();

						// 按照维度顺序重赋值
						Long[] ids = sortedIDS.get(entry.getKey());
						if(ids!=null){
							// 没有编辑维度不需要排序且注意维度顺序没排序前要保持一致
							for(int i=0; i<ids.length; i++)
								dynamicObject.set(DIM_PREFIX + (i + 1), ids[i]);
						}

					}
					// Held until afterDoOperation, so entries are only stored after the catalog
					// save has run.
					dynamicObjects = offsetEntries.values().toArray(new DynamicObject[0]);
				}
			}
		}
	}

	/**
	 * Shared between beforeDoOperation, which fills it, and afterDoOperation, which saves it; it
	 * stays null when no remapping was done.
	 */
	private DynamicObject[] dynamicObjects = null;

	/**
	 * <h1>保存成功后</h1>
	 * <pre>
	 * 在单据保存成功后，存在要修改辅助维度的抵销分录时更新抵销分录
	 * </pre>
	 *
	 * @param  e 操作执行后事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Entries are saved, and the form closed, only when the Save passed validation.
		boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		if(e.getSource() instanceof Save && issuccess){
			if(dynamicObjects!=null){
				SaveServiceHelper.save(dynamicObjects);
			}
			// Sends the saved IDs back to the parent view before closing.
			getView().returnDataToParent(ids);
			getView().close();
		}

	}

	/**
	 * <h1>获得和点击节点同级当前所有节点的最大序号</h1>
	 *
	 * @param  modelId 模型ID
	 * @param  parentId 父级ID
	 * @return 所有同级最大序号+1的结果
	 */
    private int getCurNodeSequence(String modelId,String parentId) {
        // Both IDs must be numeric strings, otherwise Long.valueOf throws.
        QFilter model = new QFilter("model", "=", Long.valueOf(modelId));
        QFilter parent = new QFilter("parent", "=", Long.valueOf(parentId));
        QFilter[] filters = {model,parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                "eb_offsetrulecatalog", "sequence", filters, "sequence desc");
        if(dcs!=null && dcs.size()>0){
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString("sequence");
            // A maximum of 3 gives 4; an empty sequence string counts as 0 and gives 1.
            return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
        }
        return 1;
    }

	/**
	 * <h1>获得业务模型的全部抵销辅助维度信息</h1>
	 * <pre>
	 * 对抵销配置时已选择的非系统维度参与作为抵销辅助维度
	 * </pre>
	 *
	 * @param  map 节点的参数信息
	 */
	protected void initAssistdim(Map<String, Object> map) {
		// Looks up the business model by model ID and the "number" parameter, keeping only its
		// non-system dimensions ordered by dseq.
		if(map!=null && !map.isEmpty()){
			DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_businessmodel",
					"id, name, number, viewentry.dimension.number,viewentry.dimension.name,viewentry.dimension.shortnumber",
					new QFilter[]{new QFilter("model", "=", Long.valueOf(map.get("model").toString())), new QFilter("number", "=", map.get("number")),
							new QFilter("viewentry.dimension.issysdimension", "=", "0")}, "viewentry.dimension.dseq");
			// With no non-system dimensions there is nothing to choose, so the field is hidden.
			if (ds.isEmpty()) {
				ds.close();
				getView().setVisible(false, ASSISTDIM);
				return;
			}
			if (ds != null) {
				Row row = null;
				List<ComboItem> items = new ArrayList<>(16);
				List<String> assistdim = new ArrayList<>(16);
				Map<String, String> shortNumberMap = new HashMap<>(16);
				ComboItem item = null;
				while (ds.hasNext()) {
					row = ds.next();
					item = new ComboItem(
							new LocaleString(row.getString("viewentry.dimension.name")),
							row.getString("viewentry.dimension.number")
					);
					items.add(item);
					// This list keeps dseq order and is the reference order used to sort
					// selections on Save.
					assistdim.add(item.getValue());
					shortNumberMap.put(
							row.getString("viewentry.dimension.number"),
							row.getString("viewentry.dimension.shortnumber"));
				}
				ds.close();
				MulComboEdit control = (MulComboEdit) getControl(ASSISTDIM);
				control.setComboItems(items);
				// 全部可选的辅助维度列表（按维度顺序）
				getPageCache().put(ASSISTDIM, SerializationUtils.toJsonString(assistdim));
				// 辅助维度的简码
				getPageCache().put("shortNumberMap", SerializationUtils.toJsonString(shortNumberMap));
			}
		}
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
    }

	/**
	 * <h1>检查是否存在该业务模型的抵销分录</h1>
	 *
	 * @return 查询出的抵销分录集合(map形式) key-单据ID，value-抵销分录
	 */
	private Map<Object, DynamicObject> checkExistOffsetEntry(){
		Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
		// Entries belong to the same model and to the business model whose number came in the show
		// parameters.
		QFilter[] offsetqfs = new QFilter[]{
				new QFilter("model", "=", Long.valueOf(map.get("model").toString())),
				new QFilter("busmodel.number", "=", map.get("number"))
		};
		return BusinessDataServiceHelper.loadFromCache("eb_offsetentry", offsetqfs);
	}

	/**
	 * <h1>获得模型ID</h1>
	 *
	 * @return 模型ID
	 */
	private Long getModelId(){
		// This model ID is used to get the model cache for the "None" member lookups.
		return IDUtils.toLong(getView().getFormShowParameter().getCustomParams().get("model"));
	}
}
