/*
 * Edits a Count rule function whose parameters are a dimension and a member range. Changing the
 * dimension empties the range and its cached entries, and updateFunctionShow writes the dimension
 * name and range into functionresult.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * Count
 * 参数：维度下拉、维度成员范围
 */
public class CTFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
    	// A change the base class handles returns early; any other property ends with true.
    	boolean dealed = super.dealPropertyChange(e);
		if (dealed) return dealed;
		
		String key = e.getProperty().getName();
		// 如果维度发生变化，维度成员被清空
		if (key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// Unlike the member-based editors here, this reset leaves the childIsFun entry in the
			// page cache and removes only the range and view entries.
			getDataModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), null);
			getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
			getPageCache().remove("allvals_view_id");
			getPageCache().remove("allvals_view_number");
		}
		return true;
	}

	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = this.getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.Count.getName());
		sb.append('(');
		// The model cache is fetched before the dimension check, so it is obtained even when no
		// dimension is chosen.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		String value = (String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		// Only null is tested here, not the empty string. For dimension name Account and range R,
		// the text is the Count enum name followed by (Account,R).
		if (value != null) {
			Dimension dimension = modelCache.getDimension(value);
			sb.append(dimension.getName());
		}
		sb.append(',');
		sb.append((String)dataModel.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey()));
		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
	}

}
