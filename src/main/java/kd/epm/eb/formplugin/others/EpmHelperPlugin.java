/*
 * Fills the helper form's output text field with the main manifest attributes of a jar when one of
 * its toolbar buttons is clicked. Each button passes a different class name to
 * EpmHelperUtils.getManifestString. One uses the class of this plugin, one a fixed OLAP class, and
 * one whatever class name is typed into the input field. Any exception from the handler goes to
 * CommonServiceHelper.dealException, tagged with the handler name.
 */
package kd.epm.eb.formplugin.others;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * Helper 插件类
 **/
public class EpmHelperPlugin extends AbstractListPlugin implements EpmHelperConstant
{
    private static final Log log = LogFactory.getLog(EpmHelperPlugin.class);
    
    @Override
    public void registerListener(EventObject evt) 
    {
        super.registerListener(evt);
        // These three toolbar keys must be registered, or itemClick never receives the buttons'
        // clicks.
        this.addItemClickListeners(new String[]
        {
            toolbarap, input_advcontoolbarap, output_advcontoolbarap
        });
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) 
    {
        try
        {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();
            // Switching on a null item key throws NullPointerException, which the catch below
            // hands to dealException.
            switch(itemKeyString)
            {
                /**获取EPM插件清单*/
                case btn_epm_manifest:
                    LambdaUtils.run(() ->
                    {
                        String manifestString = EpmHelperUtils.getManifestString(EpmHelperPlugin.class.getName());
                        this.getModel().setValue(output_largetextfield, manifestString);
                    });
                    break;
                /**获取OLAP插件清单*/
                case btn_olap_manifest:
                    LambdaUtils.run(() ->
                    {
                        String manifestString = EpmHelperUtils.getManifestString("kd.bos.olap.dataSources.MetadataCommandInfo");
                        this.getModel().setValue(output_largetextfield, manifestString);
                    });
                    break;
                /**获取清单*/
                case btn_manifest:
                    LambdaUtils.run(() ->
                    {
                        // An empty or unknown class name does not fail here; getManifestString
                        // logs the lookup error and returns only its timestamp line.
                        String inputParamString = Convert.toStr(this.getModel().getValue(input_largetextfield));
                        String manifestString = EpmHelperUtils.getManifestString(inputParamString);
                        this.getModel().setValue(output_largetextfield, manifestString);
                    });
                    break;
                // Clicks on any other toolbar item are ignored.
                default:
                    break;
            }
        }
        catch(Exception exception)
        {
            CommonServiceHelper.dealException(this, "EpmHelperPlugin#itemClick", exception);
        }
    }
}
