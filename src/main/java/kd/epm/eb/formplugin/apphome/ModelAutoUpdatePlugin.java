/*
 * Runs the automatic dimension-view member upgrade against the current view whenever the form
 * creates its new data.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;

import kd.epm.eb.business.DimensionView.ViewMemberUpgradeService;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ModelAutoUpdatePlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject event) {
        ViewMemberUpgradeService.viewMemberUpgradeByAuto(getView());
    }

}
