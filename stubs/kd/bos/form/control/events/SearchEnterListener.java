// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.formplugin.memberf7.newf7.base.SearchControlPojo;

public interface SearchEnterListener {

    default void search(SearchEnterEvent searchEnterEvent) {
    }

    default IPageCache getPageCache() {
        return null;
    }

    default IFormView getView() {
        return null;
    }

    default IDataModel getModel() {
        return null;
    }

    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }

    default void click_TreeSearchDown(SearchEnterEvent evt, SearchControlPojo memberTreePojo) {
    }

    default Map<String, Object> getSearchPropertyByCache(Object pageCache) {
        return null;
    }

    default void cacheSearchPropertyTree(Object pageCache, DynamicObject propValue) {
    }

    default void clearSearchPropertyCache(Object pageCache) {
    }
}
