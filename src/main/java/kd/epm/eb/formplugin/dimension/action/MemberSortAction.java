/*
 * Renumbers the display order of one sibling group. doAction builds a filter on the selected
 * member's parent, model and dimension, then loads those rows from the member entity that
 * getMemberModel chooses. It sorts the rows by number, writes their positions into dseq and saves
 * them together.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.Arrays;
import java.util.Comparator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import org.jetbrains.annotations.NotNull;

/**
 * "Sort members" (confirmed by sortMemberConfirmBack): gives the selected member and its siblings
 * new display sequences in the order of their numbers.
 */
public class MemberSortAction extends BaseOperationAction {

    public MemberSortAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        String entity = getMemberModel(getDimInfo());
        // Filtering on the parent rather than on the member itself brings the selected member into
        // the set along with its siblings.
        QFilter filter = new QFilter("parent", "=", getDimInfo().getMember().getParentId());
        filter.and("model", "=", getDimInfo().getModelId());
        filter.and("dimension", "=", getDimInfo().getDimensionId());
        DynamicObject[] siblings = BusinessDataServiceHelper.load(entity, "id,number,dseq", filter.toArray(), null);
        if (siblings == null || siblings.length == 0) {
            return;
        }
        // This is plain string order, not numeric order: the numbers A10, A2 and A9 come out in
        // that order, so A10 gets dseq 1.
        Arrays.sort(siblings, Comparator.comparing(d -> d.getString("number")));
        for (int i = 0; i < siblings.length; i++) {
            // Old values are overwritten, gaps included, so three siblings get 1, 2 and 3 whatever
            // they held before.
            siblings[i].set("dseq", i + 1);
        }
        SaveServiceHelper.save(siblings);
    }
}
