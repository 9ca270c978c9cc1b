/*
 * Edits a getName rule function with a dimension field and a member field. A dimension change
 * empties the member and its cached entries, and updateFunctionShow renders the dimension name and
 * member into functionresult.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * getName
 * 参数：维度下拉、维度成员
 */

public class GNAMEFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
    	// Returns the base class result when it handles the event; otherwise this class handles
    	// the change and always returns true.
    	boolean dealed = super.dealPropertyChange(e);
		if (dealed) return dealed;
		String key = e.getProperty().getName();
		// 如果维度发生变化，维度成员被清空
		if (key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// The member was chosen within the old dimension, so it is emptied in the model, and
			// its cached key, childIsFun and view entries go with it.
			getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), null);
			getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
			getPageCache().remove("childIsFun");
			getPageCache().remove("allvals_view_id");
			getPageCache().remove("allvals_view_number");
		}
		return true;
	}
	
	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = this.getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.GetName.getName());

		sb.append('(');
		String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		// The dimension slot uses the cached display name. For dimension name Account and member
		// M, the text is the GetName enum name followed by (Account,M).
		if (StringUtils.isNotEmpty(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());
		}
		sb.append(',');
		sb.append((String) dataModel.getValue(FunctionItemEnum.DIMEMBER.getKey()));
		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
	}

}
