/*
 * Shows a popup grid of the view members in one model, narrowed by dimension and number when
 * given, and pairs each member that references another view with its counterpart there, so the
 * user can pick one to send back. afterCreateNewData reads the model, dimension, view and number
 * custom parameters and queries eb_viewmember. It keys the result by view id and number, sorts it,
 * and hands both to rebuildEntryEntity, which fills the origin ("org") and target ("tar") columns
 * of each row. A hyperlink click on a row returns that row's target ids to the parent form, or its
 * origin ids when no target was set, and closes the popup.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ViewMemberRefPlugin extends AbstractFormPlugin {

	/**
	 * Key of the entry grid that the listeners, the row lookup in hyperLinkClick and
	 * rebuildEntryEntity all work on.
	 */
	private final static String ENTRYENTITY = "entryentity";
	public static final String BTN_CONFIRM = "btnok";

    public static final Log log = LogFactory.getLog(ViewMemberRefPlugin.class);
	
	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		this.addClickListeners(BTN_CONFIRM);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // Without this listener, clicks on the grid's link column never reach hyperLinkClick.
        entryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);

            Long model = (Long) PluginUtils.getCustomParams(getView(), "model");
            // A missing or zero model id stops here with only a tip, so nothing is queried and the
            // grid stays empty.
            if (model == null || model == 0) {
                getView().showTipNotification(ResManager.loadKDString("体系不存在", "ViewMemberRefPlugin_1", "epm-eb-formplugin"));
                return;
            }
            QFilter qFilter = new QFilter("model", "=", model);

            Long dimension = (Long) PluginUtils.getCustomParams(getView(), "dimension");
            // Dimension, like number below, narrows the filter only when it is supplied and not
            // zero; otherwise members of every dimension in the model are listed.
            if (dimension != null && dimension != 0) {
                qFilter.and("dimension", "=", dimension);
            }

            // The view id does not filter the query; it is used only to sort members of that view
            // to the top.
            Long view = (Long) PluginUtils.getCustomParams(getView(), "view");
            String number = (String) PluginUtils.getCustomParams(getView(), "number");
            if (StringUtils.isNotEmpty(number)) {
                qFilter.and("number", "=", number);
            }

            // view.id and refview.id give each member's own view and the view it references;
            // membersource drives both the sort and the pairing rules.
            DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id,number,name,shownumber,view.id,view.name,membersource,refview.id", qFilter.toArray());
            // When nothing matches, the grid is left exactly as created.
            if (CollectionUtils.isEmpty(query)) {
                return;
            }

            // Keys are "viewId_number", e.g. member A01 in view 100 gives "100_A01"; when two rows
            // share a key the first is kept. rebuildEntryEntity uses the map to find, for a
            // referencing member, the member with the same number in the referenced view.
            Map<String, DynamicObject> map = query.stream().collect(Collectors.toMap(x -> x.getString("view.id") + "_" + x.getString("number"), Function.identity(), (x1, x2) -> x1));
            // members of the current view first, then ordered by member source
            List<DynamicObject> refList = query.stream().sorted(Comparator.comparing((DynamicObject o) -> view != null && view == o.getLong("view.id") ? 0 : 1)
                    .thenComparing(x -> x.getString("membersource")))
                    .collect(Collectors.toList());
            // refList order becomes the grid row order: with view 100, every row of view 100 (sort
            // key 0) comes before every other row (key 1), and ties are ordered by the
            // membersource text.
            rebuildEntryEntity(map, refList);
        }catch (KDBizException ex){
            // Business exceptions pass through unchanged so their own message reaches the user.
            throw ex;
        } catch (Exception ex){
            // Any other failure is logged and replaced by a generic business error carrying the
            // current request's trace id.
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。",
                    "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
	}

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        try {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY, evt.getRowIndex());

            Map<String, Object> map = new HashMap(16);

            Long tarid = entryRowEntity.getLong("tarid");
            Long tarviewid = null;
            // Rows built for members without a referenced view have only the org columns set, so
            // their origin ids are returned instead.
            if (tarid == null || tarid == 0) {
                tarid = entryRowEntity.getLong("orgid");
                tarviewid = entryRowEntity.getLong("orgviewid");
            } else {
                tarviewid = entryRowEntity.getLong("tarviewid");
            }

            map.put("tarid", tarid);
            map.put("tarviewid", tarviewid);

            // The parent receives a map with the keys tarid and tarviewid; the popup closes only
            // after the data has been handed back.
            getView().returnDataToParent(map);
            getView().close();
        }catch (KDBizException ex){
            throw ex;
        } catch (Exception ex){
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。",
                    "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Replaces every grid row with one row per refList entry, in list order. An empty list returns
     * before the delete, so any existing rows are left in place.
     */
    public void rebuildEntryEntity(Map<String, DynamicObject> map, List<DynamicObject> refList) {
        if (CollectionUtils.isEmpty(refList)) {
            return;
        }
        IDataModel dataModel = getModel();
        dataModel.deleteEntryData(ENTRYENTITY);
        this.getModel().beginInit();
        // All rows are created up front so that every index from 0 to size - 1 exists before
        // setValue writes to it; beginInit opens the block that endInit closes at the end.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, refList.size());

        int rowIndex = 0;
        for (DynamicObject origin : refList) {
            Long orgId = origin.getLong("refview.id");
            // Looks up the counterpart by referenced view id and this member's number, e.g.
            // refview 100 and number A01 give "100_A01"; the result is null when that member was
            // not in the query result.
            DynamicObject object = map.get(orgId + "_" + origin.getString("number"));
            // A member with no referenced view is treated as an origin: only the org columns and
            // the link text are filled.
            if (orgId == null || orgId == 0) {
                dataModel.setValue("orgview", origin.getString("view.name"), rowIndex);
                dataModel.setValue("orgnumber", origin.getString("number"), rowIndex);
                dataModel.setValue("orgshownumber", origin.getString("shownumber"), rowIndex);
                dataModel.setValue("orgname", origin.getString("name"), rowIndex);
                dataModel.setValue("orgid", origin.getString("id"), rowIndex);
                dataModel.setValue("orgviewid", origin.getString("view.id"), rowIndex);
                dataModel.setValue("totarview", ResManager.loadKDString("跳转", "ViewMemberRefPlugin_2", "epm-eb-formplugin"), rowIndex);
            } else {
                // Origin columns are filled from the counterpart only when it was found and this
                // member's source is neither ADD nor PRESET; otherwise they stay blank.
                if (object != null && !ViewMemberSourceEnum.ADD.getIndex().equals(origin.getString("membersource")) &&
                        !ViewMemberSourceEnum.PRESET.getIndex().equals(origin.getString("membersource"))) {
                    dataModel.setValue("orgview", object.getString("view.name"), rowIndex);
                    dataModel.setValue("orgnumber", object.getString("number"), rowIndex);
                    dataModel.setValue("orgshownumber", object.getString("shownumber"), rowIndex);
                    dataModel.setValue("orgname", object.getString("name"), rowIndex);
                    dataModel.setValue("orgid", object.getLong("id"), rowIndex);
                    dataModel.setValue("orgviewid", object.getLong("view.id"), rowIndex);

                }

                // The member itself always fills the target columns of its row.
                dataModel.setValue("tarview", origin.getString("view.name"), rowIndex);
                dataModel.setValue("tarnumber", origin.getString("number"), rowIndex);
                dataModel.setValue("tarshownumber", origin.getString("shownumber"), rowIndex);
                dataModel.setValue("tarname", origin.getString("name"), rowIndex);
                dataModel.setValue("tarid", origin.getLong("id"), rowIndex);
                dataModel.setValue("tarviewid", origin.getLong("view.id"), rowIndex);
                dataModel.setValue("totarview", ResManager.loadKDString("跳转", "ViewMemberRefPlugin_2", "epm-eb-formplugin"), rowIndex);
            }
            rowIndex++;
        }
        this.getModel().endInit();
        // Pushes the rebuilt rows to the client once the init block is closed.
        this.getView().updateView(ENTRYENTITY);
    }


    @Override
	public void click(EventObject evt){
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		// Confirm only closes the popup and returns no data; choosing a member goes through the
		// hyperlink instead.
		if(BTN_CONFIRM.equals(key)){
            this.getView().close();
        }
	}

    @Override
    public Long getModelId() {
        Long model = (Long) PluginUtils.getCustomParams(getView(), "model");
        if (model != null) {
            return model;
        }

        // Falls back to 0 when the form was opened without a model parameter.
        return 0L;
    }
}
