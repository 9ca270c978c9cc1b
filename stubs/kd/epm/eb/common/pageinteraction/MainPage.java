// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;

public interface MainPage {

    default void cachePageId(IPageCache pageCache, String formId, String pageId) {
    }

    default void addSpecialParam(ListShowParameter param, IFormView formView) {
    }

    default String getPageIdAndCache(IPageCache pageCache, String formId) {
        return null;
    }

    default void dispatchMsg(IFormView parentView, CommandParam cmd) {
    }

    default void sendMsg(IFormView currView, CommandParam cmd) {
    }

    default void dealMsg(CommandParam com) {
    }
}
