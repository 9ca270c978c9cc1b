package kd.epm.eb.formplugin.task.command;

import kd.epm.eb.business.currencyConvert.CurrencyConvertServiceImpl;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Runs the currency conversion of the report pages' model by the conversion scheme that the
 * conversion parameter page (eb_currconvertparampage) returned; the callers then ask the user to
 * check the converted data and refresh.
 */
public class BgCurrencyConvertCommand extends BgTaskExecuteCommand {

    /**
     * The scheme id is kept as the text the parameter page returned and is turned into a Long only
     * when the command runs.
     */
    private final String schemeId;

    public BgCurrencyConvertCommand(String schemeId) {
        this.schemeId = schemeId;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        CurrencyConvertServiceImpl.getInstance().executeConvertByScheme(formPlugin.getModelId(), IDUtils.toLong(schemeId));
    }
}
