package kd.epm.eb.formplugin.report.reportview;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,ApproveBillEditSupport{
	
	
	private Log logger = LogFactory.getLog(FixReportProcess.class);

	/**
	 * Returns true when saved or when there is nothing to save, and false for the handled error
	 * codes; other failures throw KDBizException.
	 */
	@Override
	public boolean beginSaveReportData(){
		// 没有可保存的区域时，直接提示保存成功
		if(getSpreadManager()==null 
				|| getTemplateModel()==null
				|| getTemplateModel().getAreaRanges()==null
				|| getTemplateModel().getAreaRanges().isEmpty() ){
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
			return true;
		}
		java.math.BigDecimal unit = null;
		String dataunit = this.getTemplateModel().getTemplateBaseInfo().getDataunit();
		if(kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)){
			unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
		}
		
		try {
			// The modified flag is cleared before saving, so it stays cleared even when the save
			// then fails.
			setModified(false);
			resolveSpreadLock(false);
			
			// A fully locked page writes nothing, yet still falls through to the success
			// notification below.
			if(wholePageIsLocked()){
				logger.info("wholePageIsLocked "+this.getProcessId());
			}else{
				IEbSpreadManager ebSpreadManager = getSpreadManager();
				// Maps each page-view dimension key to the number of its selected member.
				Map<String, String> pageViewMemberMap = new HashMap<>(16);
				for(Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()){
					pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
				}
				// A false result is returned without any notification.
				boolean b = doSaveReportData(pageViewMemberMap);
				if(!b) {
					return b;
				}
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
		} catch (KDBizException ex) {
			logger.error(ex);
			// These two codes are reported to the user and return false instead of being rethrown.
			if(ex.getErrorCode().getCode().equals("EB030001")) {
				getView().showTipNotification(ResManager.loadResFormat("请检查维度成员数据，维度成员为空，%1", "FixReportProcess_6", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(ex) }), Integer.valueOf(10000));
				return false;
			}
			if(ex.getErrorCode().getCode().equals("EB070001")) {
				getView().showTipNotification(ex.getMessage());
				return false;
			}
			// Any other business error is logged as a failed save and rethrown, wrapped with its
			// message.
			MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
			MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "FixReportProcess_7", "epm-eb-formplugin");
			writeLog(null, "save", opNameBridge, opDescBridge, null);
			throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(ex) }));
		} catch (Exception e){
			logger.error(e);
			MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
			MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "FixReportProcess_7", "epm-eb-formplugin");
			writeLog(null, "save", opNameBridge, opDescBridge, null);
			throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", new Object[] { ThrowableHelper.getMessage(e) }));
		}
		return true;
	}
	

	
}
