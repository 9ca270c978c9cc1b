/*
 * Drives a dialog where the user sets the order in which a fixed template's total rows are sorted
 * by dimension. Its inputs come from the custom parameters: a JSON list of allowed dimension
 * numbers, a model id, and the existing sort rules as a serialized string. The dimension drop-down
 * is filled from the model cache, and the grid is prefilled with the existing rules that are still
 * allowed. OK returns either a validated list of rules or the string "reset", and any other
 * registered click returns the original rules unchanged.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 自定义排序设置
 */
public class BGFixTemplateTotalRowSortRulePlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// click handles only these two buttons, so the else branch there acts as cancel.
		this.addClickListeners("btn_ok", "btn_cancel");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// With no "dimNumbers" parameter this list is empty, so every stored rule is filtered out
		// below.
		List<String> sortDimNumber = getSortDimNumber();
		if(CollectionUtils.isNotEmpty(sortDimNumber)) {
			setDimCombo(sortDimNumber);
		}
		List<FixReportSortDiminfoDto> sortInfo = getSortInfo();
		if(CollectionUtils.isNotEmpty(sortInfo)) {
			List<FixReportSortDiminfoDto> temp=new ArrayList<>(16);
			for(int i=0;i<sortInfo.size();i++) {
				FixReportSortDiminfoDto fixReportSortDiminfoDto =sortInfo.get(i);
				// Stored rules whose dimension is no longer offered are dropped rather than shown.
				if(sortDimNumber.contains(fixReportSortDiminfoDto.getDimnumber())) {
					temp.add(fixReportSortDiminfoDto);
				}
			}
			// All rows are created first so the loop can fill them by index 0..n-1, inside the
			// model's beginInit/endInit block.
			getView().getModel().batchCreateNewEntryRow("entryentity",temp.size());
			getModel().beginInit();
			for(int i=0;i<temp.size();i++) {
				FixReportSortDiminfoDto fixReportSortDiminfoDto =temp.get(i);
				getModel().setValue("dim_combo",fixReportSortDiminfoDto.getDimnumber(),i);
				getModel().setValue("dim_levelcombo",fixReportSortDiminfoDto.getLevelCombo(),i);
				getModel().setValue("sort_combo",fixReportSortDiminfoDto.getSortOrder(),i);
				getModel().setValue("order_combo",fixReportSortDiminfoDto.getOrderBy(),i);
			}
			getModel().endInit();
		}
	}

	private void setDimCombo(List<String> sortDimNumber) {
		ComboEdit control = (ComboEdit)getControl("dim_combo");
		List<ComboItem> items=new ArrayList<>();
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
		// Without a model cache the drop-down keeps whatever items it already has.
		if(orCreate==null) {
			return;
		}
		for (String dimNumber : sortDimNumber) {
			Dimension dimension = orCreate.getDimension(dimNumber);
			// Numbers that the cache cannot resolve are left out, so the list may be shorter than
			// sortDimNumber.
			if(dimension!=null) {
				items.add(new ComboItem(new LocaleString(dimension.getName()),dimension.getNumber()));
			}
		}
		control.setComboItems(items);
		control.setComboInputable(true);
		
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String ctrlKey = ctrl.getKey();
		
		if ("btn_ok".equals(ctrlKey)) {
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			if(CollectionUtils.isNotEmpty(entryentity)) {
				// A row whose dimension is unset blocks the return with a tip.
				Optional<DynamicObject> dim_combo1 = entryentity.stream().filter(x->x.getString("dim_combo")==null).findFirst();
				if(dim_combo1.isPresent()) {
					getView().showTipNotification(ResManager.loadKDString("维度不能为空。", "FixReportProcessCustomSortPlugin_1", "epm-eb-formplugin"));
					return;
				}
				Set<Object> dim_combo = entryentity.stream().map(x -> x.get("dim_combo")).collect(Collectors.toSet());
				// Example: rows with dimensions A, B, A give a set of size 2, fewer than 3 rows,
				// so an error is shown and nothing is returned.
				if(entryentity.size()>dim_combo.size()) {
					getView().showErrorNotification(ResManager.loadKDString("维度重复，请去除重复项，再重试。", "FixReportProcessCustomSortPlugin_0", "epm-eb-formplugin"));
					return;
				}
				List<FixReportSortDiminfoDto> sortDiminfoDtos=new ArrayList<>(entryentity.size());
				for (int i = 0; i < entryentity.size(); i++) {
					DynamicObject dynamicObject = entryentity.get(i);
					// The order is i + 1, so the grid's top row becomes 1, the next 2, and so on.
					FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto(dynamicObject.getString("sort_combo"), dynamicObject.getString("order_combo"), i + 1,
							dynamicObject.getString("dim_combo"),true);
					temp.setLevelCombo(dynamicObject.getString("dim_levelcombo"));
					sortDiminfoDtos.add(temp);
				}
				getView().returnDataToParent(sortDiminfoDtos);
				getView().close();
				
			}else {
				// An empty grid on OK sends "reset" instead of an empty list, so the parent can
				// tell clearing apart from cancelling.
				getView().returnDataToParent("reset");
				getView().close();
				
			}
		} else {
			// Cancel hands back the rules it received (or an empty list), leaving the parent's
			// state unchanged.
			List<FixReportSortDiminfoDto> sortInfo = getSortInfo();
			getView().returnDataToParent(sortInfo);
			getView().close();
		}
	}

	private List<String> getSortDimNumber() {
		String dimNumbers =(String)getView().getFormShowParameter().getCustomParam("dimNumbers");
		if(dimNumbers!=null) {
			return (List<String>)SerializationUtils.fromJsonString(dimNumbers,List.class);
		}
		return new ArrayList<String>(16);
	}
	
	@Override
	public Long getModelId() {
		Object modelid = getView().getFormShowParameter().getCustomParam("modelid");
		if(modelid!=null) {
			// A missing "modelid" gives 0L.
			return IDUtils.toLong(modelid);
		}
		return 0L;
	}

	private List<FixReportSortDiminfoDto> getSortInfo() {
		Object sortInfo = getView().getFormShowParameter().getCustomParam("sortInfo");
		if(sortInfo!=null) {
			// The stored rules arrive as a string produced by ObjectSerialUtil and are turned back
			// into DTOs here.
			List<FixReportSortDiminfoDto> list =(List<FixReportSortDiminfoDto>)ObjectSerialUtil.deSerializedBytes((String)sortInfo);
			return list;
		}
		return new ArrayList<FixReportSortDiminfoDto>(16);
	}


}
