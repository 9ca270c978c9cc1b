/*
 * Template for page commands: execute runs beforeExecute, doExecute and afterExecute in that
 * order. beforeExecute stores the plugin, its view and that view's page cache in fields for
 * subclasses to use. KDBizException and CurrencyConvertException are rethrown unchanged. Any other
 * exception is logged and replaced by a KDBizException whose message carries the request trace id.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;

public abstract class BgTaskExecuteCommand implements BgTaskExecuteConstant {

	public static final Log log = LogFactory.getLog(BgTaskExecuteCommand.class);

	protected IBgTaskExecutePlugin formPlugin = null;
	protected IFormView formView = null;
	protected IPageCache pageCache = null;

	public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
		this.formPlugin = formPlugin;
		this.formView = formPlugin.getView();
		this.pageCache = formView.getService(IPageCache.class);
	}

	public abstract void doExecute(IBgTaskExecutePlugin formPlugin);

	public void afterExecute(IBgTaskExecutePlugin formPlugin) {
	}

	public final void execute(IBgTaskExecutePlugin formPlugin) {

		try {
			this.beforeExecute(formPlugin);
			this.doExecute(formPlugin);
			this.afterExecute(formPlugin);

		} catch (KDBizException | CurrencyConvertException e) {
			throw e;
		} catch (Exception ex) {
			// The original exception appears only in this log entry. The caller gets a generic
			// message, and the trace id ties that message to this entry.
			log.error(ex);
			throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "BgTaskExecuteCommand_1", "epm-eb-formplugin", RequestContext.get().getTraceId()));
		}
	}
}
