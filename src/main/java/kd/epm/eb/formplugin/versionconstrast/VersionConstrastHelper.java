package kd.epm.eb.formplugin.versionconstrast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

public class VersionConstrastHelper implements VersionConstrastConstants {
	private static final Log log = LogFactory.getLog(VersionConstrastHelper.class);
	


	/**
	 * 切换浮动窗口
	 * 
	 * @param com
	 * @param formView
	 * @param formPlugin
	 */
	public static void switchFloating(CommandParam com, IFormView formView, IFormPlugin formPlugin) {
		try {
			Boolean showFloating = true;
			// The third command param is optional, and without it the list opens floating.
			if (com.getParam().size() > 2) {
				showFloating = (Boolean) com.getParam().get(2);
			}

			FormShowParameter showParameter = new FormShowParameter();
			IFormView predictView = null;
			// If a comparison page is already open, its custom params, the extra params cached
			// under its key and its processId are carried into the new form.
			if (formView.getPageCache().get("versionconstrast_page_id") != null) {
				predictView = formView.getView(formView.getPageCache().get("versionconstrast_page_id"));
				if (predictView != null) {
					showParameter.setCustomParams(predictView.getFormShowParameter().getCustomParams());

					// 传递showParameter.setCustomParam的关键参数
					String cusParam = predictView.getPageCache()
							.get(new VersionConstrastHelper().getCacheKey(predictView, "showparameter.setcustomparam"));
					if (StringUtils.isNotEmpty(cusParam)) {
						Map<String, String> cusParamMap = (Map<String, String>) JSONUtils.parse(cusParam, Map.class);
						if (cusParamMap != null) {
							cusParamMap.entrySet()
									.forEach(f -> showParameter.setCustomParam(f.getKey(), f.getValue()));
						}
					}

					showParameter.setCustomParam("processId",
							new VersionConstrastHelper().getProcessId(predictView));
				}

			}

			// The page id joins the parent page id, this form id and the floating flag, so the
			// floating and in-panel views never share an id. For example, parent "p1" in floating
			// mode gives "p1bgm_versionconstrast_listtrue".
			String pageId = formView.getPageId() + "bgm_versionconstrast_list" + showFloating;
			cachePageId(formView.getPageCache(), "bgm_versionconstrast_list", pageId);
			showParameter.setFormId("bgm_versionconstrast_list");
			showParameter.setCustomParams((Map) com.getParam().get(1));
			// 缓存版本对比结果
			if (com.getParam().size() >= 4) {
				showParameter.setCustomParam("versionConstrastCacheMap", com.getParam().get(3));
			}
			showParameter.setParentPageId(formView.getPageId());
			showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "versionConstastCloseCallback"));

			// Floating mode shows a 700x600 window at the right and hides the panel. Otherwise the
			// form is embedded in "versionconstrastpanel".
			if (showFloating) {
				showParameter.getOpenStyle().setShowType(ShowType.Floating);
				showParameter.setPageId(pageId);
				StyleCss css = new StyleCss();
				css.setWidth("700px");
				css.setHeight("600px");
				showParameter.getOpenStyle().setInlineStyleCss(css);
				showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
				showParameter.getOpenStyle().setNoSwitchFocus(true);
				showParameter.setShowTitle(true);
				showParameter.setShowClose(true);
				formView.setVisible(false, new String[]{"versionconstrastpanel"});
			} else {
				showParameter.getOpenStyle().setShowType(ShowType.InContainer);
				showParameter.setPageId(pageId);
				showParameter.getOpenStyle().setTargetKey("versionconstrastpanel");
				formView.setVisible(true, new String[]{"versionconstrastpanel"});
				showParameter.setShowTitle(false);
				showParameter.setShowClose(false);
				formView.setVisible(true, new String[]{"versionconstrastpanel"});
				// Only task plugins that have a report process plugin are told the panel is open.
				if (formPlugin instanceof IBgTaskExecutePlugin) {
					IBgTaskExecutePlugin plugin = (IBgTaskExecutePlugin) formPlugin;
					if (plugin.getReportProcessPlugin() != null) {
						plugin.getReportProcessPlugin().openVersionConstastPanel(true);
					}
				}
			}
			// The old view is marked "isClose" and closed before the new form is shown, so only
			// one comparison page stays open.
			if(predictView != null) {
				predictView.getPageCache().put("isClose", "true");
				predictView.close();
				formView.sendFormAction(predictView);;
			}
			
			formView.getPageCache().put("versionconstastShow", String.valueOf(true));
			formView.showForm(showParameter);
			// The new page id is cached only after showForm, so the next switch finds this page as
			// the previous one.
			formView.getPageCache().put("versionconstrast_page_id", pageId);
		} catch (Throwable e) {
			log.error(e);
			CommonServiceHelper.dealExceptionNoShowForm(formView, "switchFloating",
					new RuntimeException(e));
		}

	}
	
	/**
	 * pagePool is a JSON map from page id to form id. It starts empty when absent, and an existing
	 * entry for the same page id is replaced.
	 */
	public static void cachePageId(IPageCache pageCache, String formId, String pageId) {
		String cache = pageCache.get("pagePool");
		Map<String, String> map = new HashMap<>();
		if (cache != null) {
			map = SerializationUtils.fromJsonString(cache, Map.class);
		}
		map.put(pageId, formId);
		pageCache.put("pagePool", SerializationUtils.toJsonString(map));
	}
	
	/**
	 * Returns null for a null view or when nothing is cached. The cached value is compressed JSON.
	 */
	public VersionConstrastCheckDto getCurrentDto(IFormView view) {
		if(view ==null) {
			return null;
		}
		String  jsonStr = view.getPageCache().get( new VersionConstrastHelper().getCacheKey(view, "constrastVersionDto"));
		if(!StringUtils.isEmpty(jsonStr)) {
			return (VersionConstrastCheckDto) JSONUtils.parse(CommonShowDetail.unCompressDetail(jsonStr) , VersionConstrastCheckDto.class);
		}
		return null;
	}

    public DynamicObject queryVersionConstrastObject(Long processId){
        QFilter filter =new QFilter("report","=",processId);
        DynamicObject vco = BusinessDataServiceHelper.loadSingle("bgm_versioncontrast", filter.toArray());
        return vco;
    }
    
    public DynamicObject loadReportBaseInfo( Long processId){
    	return BusinessDataServiceHelper.loadSingleFromCache(processId, "eb_reportprocess",
				"id,model,model.id,version,version.id,version.number,version.name,datatype,datatype.id,datatype.number,datatype.name");
    }
    

    /**
     * Reuses the record for this process or builds a new one with a fresh id. The comparison
     * fields are reset on every call, but only a new record is saved, in its own transaction.
     */
    public DynamicObject beforeVersionConstrastObject(Long processId, String unit,
            DynamicObject curversion, DynamicObject curdatatype, DynamicObject targetversion, DynamicObject targetdatatype) {
    	
        DynamicObject vco=queryVersionConstrastObject(processId);
        
        // This is null when no record exists for the process.
        boolean hasVco = vco != null;
        if (vco==null){
        	vco= BusinessDataServiceHelper.newDynamicObject("bgm_versioncontrast");
        	vco.set("id", DBServiceHelper.genGlobalLongId());
        	vco.set("report", BusinessDataServiceHelper.loadSingleFromCache(processId, "eb_reportprocess", "id"));
        }
        
        

        vco.set("curversion", curversion);
        vco.set("curdatatype", curdatatype);
        vco.set("targetversion", targetversion);
        vco.set("targetdatatype", targetdatatype);
        vco.set("createdate", new Date());
        vco.set("creater", RequestContext.get().getCurrUserId());
        vco.set("sorttype", "0");
        vco.set("unit", unit);
        vco.set("diffcount", 0);
        vco.set("gptresult","");
        if(!hasVco) {
            try(TXHandle tx = TX.requiresNew("saveVersionConstrast");){
            	SaveServiceHelper.save(new DynamicObject[]{vco});
            }
        }
        return vco;

    }
}
