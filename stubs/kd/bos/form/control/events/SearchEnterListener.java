// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public interface SearchEnterListener {

    default void search(SearchEnterEvent searchEnterEvent) {
    }




    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }

    default void click_TreeSearchDown(SearchEnterEvent evt, Object memberTreePojo) {
    }
}
