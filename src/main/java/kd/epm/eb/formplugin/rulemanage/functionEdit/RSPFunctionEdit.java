/*
 * Builds and validates the RecognitionSP formula from an account, a tax rate and an entry list of
 * return periods with their return shares. updateFunctionShow turns stored fractions into
 * percentages with two decimals and joins each row as period|percent. dealCheckData rejects a
 * repeated return period. It also requires the shares to add up to exactly 1, asking the user
 * through a confirm box when they fall short.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.TextEdit;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 *RecognitionSP(account,taxrate,returncycle1|returnscale1,... returncycleN|returnscaleN) 函数 处理
 */
public class RSPFunctionEdit extends AbstractFunctionEditPlugin {
	
	@Override
	public void updateFunctionShow() {
		// Attaches the account field's explanation as a text tip each time the formula is rebuilt.
		TextEdit accountControl = (TextEdit) this.getFormView().getControl(FunctionItemEnum.ACCOUNT.getKey());
		Tips tips=new Tips();
		tips.setContent(new LocaleString(FunctionItemEnum.ACCOUNT.getExplain()));
		tips.setType("text");
		accountControl.addTips(tips);

		StringBuilder sb = new StringBuilder();

		sb.append(RuleFunctionEnum.RecognitionSP.getName());    //  RecognitionSP(
		sb.append('(');


		IDataModel model = this.getDataModel();

		String accountName = (String)model.getValue(FunctionItemEnum.ACCOUNT.getKey());			
		sb.append(accountName);

		sb.append(',');
		// 百分比
		BigDecimal taxrate = (BigDecimal)model.getValue(FunctionItemEnum.TAXRATE.getKey()); 
		// Stored rates are fractions, so 0.13 becomes 13 and is shown as 13.00%.
		taxrate = taxrate.multiply(new BigDecimal(100));
		sb.append(taxrate.setScale(2));    //  taxrate两位小数
		sb.append('%');
		
		             // 回款周期列表             
		sb.append(',');

		DynamicObjectCollection entitys =model.getEntryEntity(FunctionItemEnum.RETURNENTITY.getKey());

		// Each row adds period|percent plus a comma, and the last comma is then dropped. Rows (3,
		// 0.4) and (6, 0.6) give 3|40.00%,6|60.00%. With no rows the comma after the tax rate
		// stays, so the text ends in ,).
		if(!entitys.isEmpty())
		{
			for(DynamicObject entity:entitys)
			{
				sb.append(entity.getInt("returncycle")); //  回款周期

				sb.append('|');                 

				taxrate = entity.getBigDecimal("returnscale"); 
				// 20 输入显示 20%  存储比例0.2
				taxrate = taxrate.multiply(new BigDecimal(100));  
				sb.append(taxrate.setScale(2));
				sb.append('%');
				
		
				sb.append(',');

			}
			sb.deleteCharAt(sb.length()-1);      // 去掉最后一个,
		}

		sb.append(')');

		model.setValue("functionresult", sb.toString());
	}


	@Override
	boolean dealCheckData() {

		DynamicObjectCollection entitys = this.getDataModel().getEntryEntity(FunctionItemEnum.RETURNENTITY.getKey());

		BigDecimal scale = new BigDecimal(0);
		int compare;
		// A return period already seen in an earlier row stops the check at once, before the
		// remaining shares are summed.
		Set<Integer> periods = new HashSet<>(entitys.size());
		for(DynamicObject entity:entitys)
		{
			BigDecimal rowScale = entity.getBigDecimal(FunctionItemEnum.RETURNSCALE.getKey());
			Integer period = entity.getInt(FunctionItemEnum.RETURNCYCLE.getKey()); 

			
			if(periods.contains(period))
			{
				this.getFormView().showTipNotification(ResManager.loadKDString("存在重复的回款周期。", "RSPFunctionEdit_0", "epm-eb-formplugin", new Object[]{}));
				return false;
			}
			else
			{
				periods.add(period);
			}
			
			scale = scale.add(rowScale);
		}
		// 回款比例之和须等于 1
		compare = scale.compareTo(BigDecimal.ONE);
		// compareTo ignores scale, so 1.00 counts as equal to 1. Shares 0.4 and 0.5 sum to 0.9 and
		// open the Yes/No confirm, whose callback is identified by the return entry key. Shares
		// 0.7 and 0.5 give 1.2 and are refused outright. An empty entry sums to 0 and also opens
		// the confirm.
		if(compare<0)
		{
			this.getFormView().showConfirm(ResManager.loadKDString("所有确认回款数之和与待确认数不等，是否再次修改函数？", "RSPFunctionEdit_1", "epm-eb-formplugin", new Object[]{}), 
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(FunctionItemEnum.RETURNENTITY.getKey(),this.getFormPlugin()));
			return false;
		}
		else if(compare > 0)
		{
			this.getFormView().showTipNotification(ResManager.loadKDString("总回款比率不允许大于100%。", "RSPFunctionEdit_2", "epm-eb-formplugin", new Object[]{}));
			return false;
		}
		else
		{
			return true;
		}
	}
}
