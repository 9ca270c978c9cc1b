/*
 * Shows a blank page whose toolbar runs a one-shot callback: button_click takes the Consumer
 * stored in the loading cache under LOADING_CACHE_KEY, calls it with this plugin and then
 * invalidates the key. button_exit closes the view.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.EventObject;
import java.util.function.Consumer;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 描述：空白过渡页面插件，放在弹出页面上运行。
 *
 */
public class EmptyPagePlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(EmptyPagePlugin.class);

    public static final String eb_empty_page = "eb_empty_page";
    public static final String toolbarap = "toolbarap";
    public static final String button_click = "button_click";
    public static final String button_exit = "button_exit";

    /**
     * The opener must put a Consumer of this plugin into the loading cache under this key before
     * button_click is pressed.
     */
    public static final String LOADING_CACHE_KEY = "LOADING_CACHE_KEY";

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        this.addItemClickListeners(toolbarap);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
       try {
           super.itemClick(evt);

           String itemKeyString = evt.getItemKey();

           switch (itemKeyString) {
               case button_click -> {
                   Object object = CacheUtils.loadingCacheGet(LOADING_CACHE_KEY);
                   // An absent entry or a value that is not a Consumer runs nothing, but the key
                   // is still invalidated.
                   if (object instanceof Consumer) {
                       ((Consumer) object).accept(this);
                   }
                   // The entry is removed after one use, so a second click finds nothing to run.
                   CacheUtils.loadingCacheInvalidate(LOADING_CACHE_KEY);
               }
               case button_exit -> this.getView().close();
               default -> {
               }
           }

        }  catch (Exception e) {
           CommonServiceHelper.dealException(this, "EmptyPagePlugin#itemClick", e);
       }
    }
}
