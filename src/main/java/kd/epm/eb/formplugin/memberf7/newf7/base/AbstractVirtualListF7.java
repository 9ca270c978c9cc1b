package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.ArrayList;
import java.util.EventObject;

import java.util.List;
import java.util.Map;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;

import kd.bos.mvc.list.ListDataProvider;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

import kd.epm.eb.formplugin.memberf7.newf7.face.IF7Base;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

/**
 * Base of the member pickers whose list shows virtual rows (not read from a member entity): the
 * list takes its rows from the data provider the subclass supplies.
 */
public abstract class AbstractVirtualListF7 extends AbstractListF7 implements IMemberF7Parameter, ISelectedF7Cache, IF7Base {

    private IModelCacheHelper modelCacheHelper;

    protected abstract MemberF7Parameter getF7Parameter();

    @Override
    public IModelCacheHelper getModelCache(Long modelId, boolean reBuilder) {
        // The helper is built on first use. A later call with another modelId returns the cached
        // helper unless reBuilder is true.
        if (modelCacheHelper == null || reBuilder) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    /** The provider of the list's rows, or null to keep the list's own provider. */
    protected abstract ListDataProvider getVirtualDataProvider(IFormView formView, IDataModel dataModel, IPageCache pageCache, MemberF7Parameter f7Param);

    /** The virtual rows kept by this page; none unless a subclass keeps them. */
    protected List<Map<String, Object>> getVirtualData() {
        // Each call returns a new empty list, so callers may change it freely.
        return new ArrayList<>();
    }

    /**
     * This is false unless a subclass overrides it.
     */
    protected boolean isCacheVirtualData() {
        return false;
    }

    @Override
    protected void initData() {
        // Only the selection mode is set here; the rows come through beforeCreateListDataProvider.
        BillList billList = getControl("billlistap");
        // A page without the list control is left as is.
        if (billList != null) {
            billList.setMulti(getF7Parameter().isMultiSelect());
        }
    }

    /** The virtual list has no member-specific controls (children, codes) to set up. */
    @Override
    protected void initUI(EventObject evt) {
    }

    /** The rows come from the virtual data provider when the list loads them. */

    @Override
    protected void showData() {
        BillList billList = getControl("billlistap");
        if (billList != null) {
            billList.refresh();
        }
    }

    /** Virtual rows are not stored members, so they have no enabled state to change. */
    @Override
    protected void clickDisableOrEnable(EventObject evt) {
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // super runs first, so a virtual provider, when one is given, replaces whatever super set.
        super.beforeCreateListDataProvider(args);
        ListDataProvider provider = getVirtualDataProvider(getView(), getModel(), getPageCache(), getF7Parameter());
        // A null provider keeps the list's own provider.
        if (provider != null) {
            args.setListDataProvider(provider);
        }
    }
}
