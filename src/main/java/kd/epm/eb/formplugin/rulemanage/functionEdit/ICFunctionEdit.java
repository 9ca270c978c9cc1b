package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * return formule:IsChild(dim,mem)
 */
public class ICFunctionEdit extends AbstractFunctionEditPlugin {
	
	/**
	 * 是否 isChild  参数更改
	 */
	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		// 处理通用参数
		boolean dealed = super.dealPropertyChange(e);
		// A true result from the base class means a shared parameter was handled, so the
		// dimension-specific reset below is skipped.
		if(dealed){
			return dealed;
		}

		String propName = e.getProperty().getName();
		if(propName.equals(FunctionItemEnum.DIMENSIONLIST.getKey()))
		{
			// A member picked under the old dimension no longer belongs to the new one, so it is
			// cleared together with its cached value, the nested-function flag and the cached
			// view ids and numbers.
			this.getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(),null);
			getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
			getPageCache().remove("childIsFun");
			getPageCache().remove("allvals_view_id");
			getPageCache().remove("allvals_view_number");
		}
		// Any property not handled by the base class is reported as handled, whether or not it was
		// the dimension list.
		return true;
	}

	/**
	 * 是否 isChild 更新公式显示
	 */
	@Override
	public void updateFunctionShow() {
		StringBuilder sb = new StringBuilder(RuleFunctionEnum.IsChild.getName());  // IsChild(ltsg4,lbs2),lbs2,
		sb.append('(');                     

		IDataModel model = this.getDataModel();
		String dimNum = (String)model.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());  // ltsg4
		
		// 列表中可能不存在该维度，此时不追加维度名称
		if(dimNum!=null)
		{
			// If no cached dimension matches the number, nothing is appended, so the output reads
			// "IsChild(,member)".
			List<Dimension> dimInfo = getDimensinoListCache();
			for(Dimension dimension :dimInfo)    
			{
				if(dimension.getNumber().equals(dimNum))  
				{
					sb.append(dimension.getName());   
					break;   
				}
			}
		}
		else
		{
			// A blank keeps the argument slot visible when no dimension is chosen, e.g. "IsChild(
			// , )".
			sb.append(' ');  // 维度名称
		}
		
		sb.append(',');  // lbssix,
		String membNum = (String)model.getValue(FunctionItemEnum.DIMEMBER.getKey());  // lbs2
		if(membNum!=null)
		{
			sb.append(membNum);          // lbs2
		}
		else
		{
			sb.append(' ');
		}
		
		sb.append(')');

		// The built text is written to functionresult, which is the formula preview shown to the
		// user.
		model.setValue("functionresult", sb.toString());
	}

}
