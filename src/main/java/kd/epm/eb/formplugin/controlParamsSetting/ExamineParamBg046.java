/*
 * Remembers the current model's BG046 parameter string in the page cache when the form opens. On
 * save it clears that model's examine-group cache only if the stored value now differs from the
 * remembered one.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.EventObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;

import org.apache.commons.lang3.StringUtils;

public class ExamineParamBg046 extends EbParamPlugin {

	private static Log log = LogFactory.getLog(ExamineParamBg046.class);
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String paramString = ParamQueryServiceHelper.getString(getModelId(), ParamEnum.BG046);
		if (StringUtils.isBlank(paramString)) {
			return;
		}
		// A blank value is never cached, so a later blank value counts as unchanged.
		getPageCache().put(ParamEnum.BG046.name(), paramString);
	}

	@Override
	public void actionSaveParam(PsResultModel res) {
		long modelIdLong = getModelId();
		String oldParamString = getPageCache().get(ParamEnum.BG046.name());
		
		String currentParamString = ParamQueryServiceHelper.getString(modelIdLong, ParamEnum.BG046);

		// Blank on both sides, or equal strings, means no change; for example, remembered "a" with
		// a blank current value still clears the cache.
		if (StringUtils.isBlank(currentParamString)) {
			if (StringUtils.isBlank(oldParamString)) {
				return;
			}
		} else {
			if (currentParamString.equals(oldParamString)) {
				return;
			}
		}


		//更新审核组分组信息缓存
		ExamineServiceImpl.getInstance().clearExamineGroupCache(modelIdLong);
	}
}
