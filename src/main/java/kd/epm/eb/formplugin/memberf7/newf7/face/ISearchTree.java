/*
 * Default methods that wire a member F7 form's three trees (the left member tree, the
 * custom-property tree and the right tree) to their search boxes and up/down step buttons,
 * lazy-load property tree nodes, and search custom property values. innerInitialize must run first
 * so that search boxes and buttons feed search and click_search. search then routes by the Search
 * control's key either to TreeSearchUtil for the member and right trees or to searchProperty for
 * the property tree. Search position is kept in the page cache: the last text for the left and
 * right trees, and the current property value, so repeating a search steps to the next match
 * instead of restarting. Every method reaches the form through getPlugin, so implementors must be
 * AbstractFormPlugin subclasses.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.tree.CusPropertyTreeBuilder;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dimension.EntityAdjustPlugin;
import kd.epm.eb.formplugin.memberf7.newf7.base.SearchControlPojo;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.jetbrains.annotations.NotNull;

public interface ISearchTree extends SearchEnterListener, ISearchTreeCache, TreeNodeQueryListener{

    Log logTree = LogFactory.getLog(EntityAdjustPlugin.class);

    /**
     * Control keys of the left member tree, its search box and its step buttons. An override
     * returning null drops this tree from wiring in innerInitializeSearch and from dispatch in
     * click_search and search.
     */
    default SearchControlPojo getMemberTreePojo(){
        return new SearchControlPojo("lefttree","treesearch","treedown","treeup");
    }

    /**
     * Control keys of the property tree; a null here also makes innerInitializeProperty and
     * initPropertyTree return early.
     */
    default SearchControlPojo getPropertyTreePojo(){
        return new SearchControlPojo("treeproperty","propertysearch","propretydown","propertyup");
    }

    /**
     * Control keys of the right tree, handled like the left tree but with its own remembered text
     * under "righttreesearchtext".
     */
    default SearchControlPojo getRightTreePojo(){
        return new SearchControlPojo("righttree","searchlist","listdown","listup");
    }

    /**
     * Property tree setup runs before search wiring, and each pojo is wired on its own, so a null
     * or key-less pojo is skipped without affecting the others.
     */
    default void innerInitialize(){
        innerInitializeProperty();
        innerInitializeSearch(getMemberTreePojo());
        innerInitializeSearch(getPropertyTreePojo());
        innerInitializeSearch(getRightTreePojo());
    }

    /**
     * Does nothing unless a property pojo exists and the F7 parameter both asks for and permits
     * custom properties; initPropertyTree repeats the same guard.
     */
    default void innerInitializeProperty(){
        MemberF7Parameter _f7Param = this.getF7Parameter();
        if(getPropertyTreePojo() == null || _f7Param == null || !_f7Param.isShowCustomProperty() || !_f7Param.canShowCustomProperty()){
            return;
        }
        TreeView propertyTree = (TreeView) this.getPlugin().getControl(this.getPropertyTreePojo().getTreeKey());
        if(propertyTree != null){
            Map<String ,Object> properties = propertyTree.getCustomProperties();
            // The changed custom properties only reach the control after they are pushed back
            // through updateControlMetadata on the next line.
            properties.put("cpn", false);
            this.getPlugin().getView().updateControlMetadata(this.getPropertyTreePojo().getTreeKey(), properties);
            // Multi-select is only ever switched off here; a multi-select parameter leaves the
            // tree's own setting as it is.
            if(!_f7Param.isMultiSelect()){
                propertyTree.setMulti(_f7Param.isMultiSelect());
            }
            // Registering this object as query listener routes node expansion of the property tree
            // to queryTreeNodeChildren, which loads children on demand.
            MemberTreeBuilder.registerQueryListener(propertyTree, this);
        }
    }

    default void initPropertyTree(){
        MemberF7Parameter f7Param = this.getF7Parameter();
        if(getPropertyTreePojo() == null || f7Param == null || !f7Param.isShowCustomProperty() || !f7Param.canShowCustomProperty()){
            return;
        }
        // Builds the initial property tree with the page cache, the same cache that treeStepLoad
        // and searchProperty later hand to the builder.
        CusPropertyTreeBuilder.get(f7Param).buildTree((TreeView) this.getPlugin().getControl(this.getPropertyTreePojo().getTreeKey()), this.getPlugin().getPageCache());
    }

    @Override
    default void queryTreeNodeChildren(TreeNodeEvent evt) {
        this.treeNode_stepLoad(evt);
    }

    default void treeNode_stepLoad(TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        String nodeId = (String) evt.getNodeId();
        // A null node id is ignored, and any failure while loading is shown to the user as an
        // error notification instead of escaping the event handler.
        try {
            if(nodeId != null){
                treeStepLoad(treeView, nodeId);
            }
        }catch (Exception e){
            this.getPlugin().getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Only the "treeproperty" key is handled; expanding any other tree does nothing here unless an
     * implementor overrides this method. The expanded node id is passed as a one-element list.
     */
    default void treeStepLoad(@NotNull TreeView treeView, @NotNull String nodeId) throws Exception{
        if("treeproperty".equals(treeView.getKey())){
            CusPropertyTreeBuilder.get(this.getF7Parameter()).stepLoadTree(treeView, Collections.singletonList(nodeId), "CACHE_TREE_PROPERTY_NODE_DATA", null, null, this.getPlugin().getPageCache());
        }
    }

    /**
     * Assumes the implementor is an AbstractFormPlugin; otherwise every method that goes through
     * this cast fails with ClassCastException.
     */
    default AbstractFormPlugin getPlugin(){
        return ((AbstractFormPlugin) this);
    }

    /**
     * Maps selected property-value ids to the ids of members carrying those values in the given
     * view. Null or empty input is returned as given, so null stays null. An empty lookup gives a
     * new empty list. Otherwise the ids come back as strings sorted by member level, shallowest
     * first: members at levels 3, 1 and 2 are returned in level order 1, 2, 3.
     */
    default List<String> queryOrgIdByProperty(List<String> selectedNodes,Long viewId){
        if(selectedNodes == null || selectedNodes.isEmpty()){
            return selectedNodes;
        }
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(getPlugin().getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(getPlugin().getView(), "dimensionId"));
        List<Member> members = MemberPropCacheService.getOrCreate(modelId)
                .getMembersByPropValues(dimensionId, viewId, IDUtils.toLongs(selectedNodes));
        if(members == null || members.isEmpty()){
            return new ArrayList<>(1);
        }
        members.sort((m1,m2) -> Integer.compare(m1.getLevel(), m2.getLevel()));
        List<String> ids = new ArrayList<>(members.size());
        members.forEach(f -> ids.add(String.valueOf(f.getId())));
        return ids;
    }

    /**
     * Plain holder whose constructor copies each argument into the public field of the same name;
     * it carries no logic of its own.
     */
    class SearchQuery{

        public SearchQuery(kd.epm.eb.common.model.Member currMember, String fields, List<QFilter> filters, QFilter direction, String orderBy, String searchText, boolean hasDown){
            this.currMember = currMember;
            this.fields = fields;
            this.filters = filters;
            this.direction = direction;
            this.orderBy = orderBy;
            this.searchText = searchText;
            this.hasDown = hasDown;
        }

        public kd.epm.eb.common.model.Member currMember;
        public String fields;
        public List<QFilter> filters;
        public QFilter direction;
        public String orderBy;
        public String searchText;
        public boolean hasDown;

    }

    /**
     * Supplies the F7 options that gate the property tree and select its builder; a null result
     * disables property tree setup.
     */
    MemberF7Parameter getF7Parameter();

    /**
     * Nothing is wired without a tree key. The search box and both buttons are each optional and
     * are skipped when their key is empty. The buttons are only registered as click listeners of
     * the plugin, so the plugin's click handling has to call click_search for them to act.
     */
    default void innerInitializeSearch(SearchControlPojo pojo) {
        if(pojo == null || StringUtils.isEmpty(pojo.getTreeKey())){
            return;
        }
        if(StringUtils.isNotEmpty(pojo.getSearchKey())){
            Search search = (Search) getPlugin().getControl(pojo.getSearchKey());
            if (search != null) {
                search.addEnterListener(this);
            }
        }
        if(StringUtils.isNotEmpty(pojo.getDownKey())) {
            getPlugin().addClickListeners(pojo.getDownKey());
        }
        if(StringUtils.isNotEmpty(pojo.getUpKey())) {
            getPlugin().addClickListeners(pojo.getUpKey());
        }
    }

    /**
     * The clicked key is checked against all three pojos in turn rather than in one else-if chain.
     * With the default keys, "listdown" matches only the right tree and steps it down. The
     * property tree uses its own up/down handlers because it queries stored property values rather
     * than the loaded tree.
     */
    default void click_search(EventObject evt){
        String clickKey = ((Control) evt.getSource()).getKey();
        SearchControlPojo pojo = getMemberTreePojo();
        if(pojo != null){
            if (clickKey.equals(pojo.getUpKey())) {
                click_TreeSearchUp(evt, pojo);
            } else if (clickKey.equals(pojo.getDownKey())) {
                click_TreeSearchDown(evt, pojo);
            }
        }
        pojo = getPropertyTreePojo();
        if(pojo != null){
            if (clickKey.equals(pojo.getUpKey())) {
                click_PropertySearchUp(evt);
            } else if (clickKey.equals(pojo.getDownKey())) {
                click_PropertySearchDown(evt);
            }
        }
        pojo = getRightTreePojo();
        if(pojo != null){
            if (clickKey.equals(pojo.getUpKey())) {
                click_TreeSearchUp(evt, pojo);
            } else if (clickKey.equals(pojo.getDownKey())) {
                click_TreeSearchDown(evt, pojo);
            }
        }
    }


    /**
     * Forgetting the remembered text makes the next identical search run a fresh searchTree
     * instead of stepping to the next match.
     */
    default void removeLeftSearchText(){
        getPlugin().getPageCache().remove("lefttreesearchtext");
    }

    default void removeRightSearchText(){
        getPlugin().getPageCache().remove("righttreesearchtext");
    }

    /**
     * An empty text or missing source clears the search cache and the remembered text of whichever
     * tree owns the box. Otherwise, for the left and right trees, the new text is stored before
     * the comparison: entering "abc" twice runs searchTree the first time and steps down the
     * second time. The stored and compared text is untrimmed, while the search itself uses the
     * trimmed text. Property searches keep no text here and continue from the cached property
     * value.
     */
    @Override
    default void search(SearchEnterEvent evt) {
        Search _search = (Search) evt.getSource();
        String _text = evt.getText();
        if (_search == null || StringUtils.isEmpty(_text)) {
            clearSearchTreeCache(getPlugin().getPageCache());
            if(getMemberTreePojo() != null && (getMemberTreePojo().getSearchKey() != null && getMemberTreePojo().getSearchKey().equals(_search == null ? null : _search.getKey()))){
                getPlugin().getPageCache().remove("lefttreesearchtext");
            }else if(getRightTreePojo() != null && (getRightTreePojo().getSearchKey() != null && getRightTreePojo().getSearchKey().equals(_search == null ? null : _search.getKey()))){
                getPlugin().getPageCache().remove("righttreesearchtext");
            }
            return;
        }
        if(getMemberTreePojo() != null && (getMemberTreePojo().getSearchKey() != null && getMemberTreePojo().getSearchKey().equals(_search.getKey()))){
            String oldtext = getPlugin().getPageCache().get("lefttreesearchtext");
            getPlugin().getPageCache().put("lefttreesearchtext", _text);
            if(StringUtils.equals(oldtext, _text)){
                click_TreeSearchDown(evt, getMemberTreePojo());
            }else{
                searchTree(_search, _text.trim(), getMemberTreePojo());
            }
        }else if(getPropertyTreePojo() != null && (getPropertyTreePojo().getSearchKey() != null && getPropertyTreePojo().getSearchKey().equals(_search.getKey()))){
            searchProperty(_search, _text.trim());
        }else if(getRightTreePojo() != null && (getRightTreePojo().getSearchKey() != null && getRightTreePojo().getSearchKey().equals(_search.getKey()))){
            String oldtext = getPlugin().getPageCache().get("righttreesearchtext");
            getPlugin().getPageCache().put("righttreesearchtext", _text);
            if(StringUtils.equals(oldtext, _text)){
                click_TreeSearchDown(evt, getRightTreePojo());
            }else{
                searchTree(_search, _text.trim(), getRightTreePojo());
            }
        }
    }

    /**
     * The Search control argument is not used; an enter always searches downward.
     */
    default void searchTree(Search search, String searchText, SearchControlPojo pojo) {
        searchTree(searchText, true, pojo);
    }

    /**
     * Steps to the previous match only when the Search control exists and its getSearchKey() is
     * non-empty; the tree key is passed both as the tree key and as the third argument.
     */
    default void click_TreeSearchUp(EventObject evt, SearchControlPojo pojo) {
        Search search = (Search) getPlugin().getControl(pojo.getSearchKey());
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            TreeSearchUtil.getLeftOrRight(getPlugin().getPageCache(), getPlugin().getView(),
                    new TreeSearchUtil.TreeSearchParam(pojo.getTreeKey(), pojo.getTreeCacheKey(), pojo.getTreeKey(),
                            TreeSearchUtil.SearchBtnStatus.LEFT));
        }
    }

    /**
     * Same as click_TreeSearchUp but with RIGHT status; it serves both the down button and a
     * repeated identical search.
     */
    default void click_TreeSearchDown(EventObject evt, SearchControlPojo pojo) {
        Search search = (Search) getPlugin().getControl(pojo.getSearchKey());
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            TreeSearchUtil.getLeftOrRight(getPlugin().getPageCache(), getPlugin().getView(),
                    new TreeSearchUtil.TreeSearchParam(pojo.getTreeKey(), pojo.getTreeCacheKey(), pojo.getTreeKey(),
                            TreeSearchUtil.SearchBtnStatus.RIGHT));
        }
    }

    /**
     * hasDown selects RIGHT status for a forward search and LEFT for a backward one.
     */
    default void searchTree(String searchText, boolean hasDown, SearchControlPojo pojo) {
        TreeSearchUtil.TreeSearchParam param = new TreeSearchUtil.TreeSearchParam(pojo.getTreeKey(), pojo.getTreeCacheKey(), pojo.getTreeKey(), hasDown ? TreeSearchUtil.SearchBtnStatus.RIGHT : TreeSearchUtil.SearchBtnStatus.LEFT);
        TreeSearchUtil.searchMember(searchText, getPlugin().getView(), getPlugin().getPageCache(), param);
    }

    /**
     * The Search control argument is not used; an enter always searches the property values
     * forward.
     */
    default void searchProperty(Search search, String searchText) {
        searchProperty(searchText, true);
    }

    /**
     * The Search control's getSearchKey() value becomes the search text, so the step repeats the
     * current search forward from the cached position.
     */
    default void click_PropertySearchDown(EventObject evt) {
        if(getPropertyTreePojo() != null && StringUtils.isNotEmpty(getPropertyTreePojo().getDownKey())){
            Search search = (Search) getPlugin().getControl(getPropertyTreePojo().getSearchKey());
            if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
                searchProperty(search.getSearchKey(), true);
            }
        }
    }

    /**
     * Same as the down handler but with hasDown false, which reverses both the comparison and the
     * order in queryPropertyValue.
     */
    default void click_PropertySearchUp(EventObject evt) {
        if(getPropertyTreePojo() != null && StringUtils.isNotEmpty(getPropertyTreePojo().getDownKey())){
            Search search = (Search) getPlugin().getControl(getPropertyTreePojo().getSearchKey());
            if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
                searchProperty(search.getSearchKey(), false);
            }
        }
    }

    /**
     * First searches past the cached current value. If nothing follows it, the search runs again
     * from the start, so after the last match the next step returns the first one. A hit is cached
     * as the new position, and the path made of its property id and value id is loaded into the
     * property tree. A miss shows a tip with delay 1000 and clears the cached position.
     */
    default void searchProperty(String searchText, boolean hasDown) {
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-searchProperty.");

        Map<String, Object> currPropertyValue = getSearchPropertyByCache(getPlugin().getPageCache());

        List<Object> propertyIds = queryProperty();

        DynamicObject propValue = queryPropertyValue(propertyIds, currPropertyValue, searchText, hasDown);

        if(propValue == null && currPropertyValue != null) {
            propValue = queryPropertyValue(propertyIds, null, searchText, hasDown);
        }

        if(propValue != null){
            String propertyId = propValue.getString("property.id");
            String propValueId = propValue.getString("id");
            cacheSearchPropertyTree(getPlugin().getPageCache(), propValue);
            TreeView propView = (TreeView)getPlugin().getControl("treeproperty");
            if(propView != null){
                // A load failure is only logged, so the new position stays cached and the next
                // step continues from it.
                try {
                    CusPropertyTreeBuilder.get(this.getF7Parameter()).stepLoadTree(propView, CollectionUtils.asList(propertyId, propValueId), "CACHE_TREE_PROPERTY_NODE_DATA", propValueId, null, getPlugin().getPageCache());
                } catch (Exception e) {
                    logTree.error("stepLoadTree-error", e);
                }
            }
        }else{
            getPlugin().getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"), 1000);
            clearSearchPropertyCache(getPlugin().getPageCache());
        }

        stats.addInfo("end-searchProperty.");
        logTree.info(stats.toString());
    }

    default TreeSearchUtil.TreeSearchParam getPropertySearchParam(boolean hasDown){
        return new TreeSearchUtil.TreeSearchParam(getPropertyTreePojo().getTreeKey(),getPropertyTreePojo().getTreeCacheKey(),"_property",hasDown ? TreeSearchUtil.SearchBtnStatus.RIGHT : TreeSearchUtil.SearchBtnStatus.LEFT);
    }

    /**
     * Returns the next property value in (property.dseq, number) order whose number or name
     * contains the text, fetching at most one row. Example: with a current value at dseq 2 and
     * number "B", a downward search accepts dseq 2 with a number above "B", or any dseq above 2,
     * in ascending order. An upward search mirrors this in descending order. Null or empty
     * property ids give null without a query.
     */
    default DynamicObject queryPropertyValue(List<Object> propertyIds, Map<String, Object> currPropertyValue, String searchText, boolean hasDown){
        if(propertyIds == null || propertyIds.isEmpty()) {
            return null;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("property","in", propertyIds);
        if(currPropertyValue != null){
            // The cached map must hold an Integer under "property.dseq"; otherwise this cast
            // throws.
            int propertySeq = (int) currPropertyValue.get("property.dseq");
            String propValNumber = (String)currPropertyValue.get("number");
            if(hasDown){
                QFilter equalsFilter = new QFilter("property.dseq", "=", propertySeq).and("number", ">", propValNumber);
                QFilter largeFilter = new QFilter("property.dseq", ">", propertySeq);
                equalsFilter.or(largeFilter);
                builder.add(equalsFilter);
            }else{
                QFilter equalsFilter = new QFilter("property.dseq", "=", propertySeq).and("number", "<", propValNumber);
                QFilter lessFilter = new QFilter("property.dseq", "<", propertySeq);
                equalsFilter.or(lessFilter);
                builder.add(equalsFilter);
            }
        }
        // The text is wrapped in % on both sides, so it matches anywhere in the number or the
        // name.
        builder.add(new QFilter("number","like","%" +searchText + "%").or("name", "like", "%" + searchText + "%"));
        String order = hasDown ? "property.dseq,number" : "property.dseq desc,number desc";
        DynamicObjectCollection values = QueryServiceHelper.query("eb_custompropertyvalue","id,number,name,property.id,property.number,property.dseq", builder.toArray(), order,1);
        return values != null && !values.isEmpty() ? (DynamicObject) values.get(0) : null;
    }

    default List<Object> queryProperty(){
        // Returns up to 100 property ids of the current model and dimension, ordered by number.
        return QueryServiceHelper.queryPrimaryKeys("eb_customproperty", getPropertyQFBuilder().toArray(), "number", 100);
    }

    default QFBuilder getPropertyQFBuilder(){
        QFBuilder builder = new QFBuilder();
        builder.add("model","=", getModelId());
        builder.add("dimension", "=", getDimensionId());
        return builder;
    }

    /**
     * Reads the view's "model" custom parameter as a Long; queryOrgIdByProperty reads the same
     * parameter directly.
     */
    default Long getModelId(){
        return IDUtils.toLong(PluginUtils.getCustomParams(getPlugin().getView(), "model"));
    }

    default Long getDimensionId(){
        return IDUtils.toLong(PluginUtils.getCustomParams(getPlugin().getView(), "dimensionId"));
    }

}
