/*
 * Builds the left tree through a VirtualBCMTreeBuilder with virtual data caching switched on. When
 * the builder reports virtual members, they are stored as selected entries tagged "D" in the page
 * cache, and the selected list on the view is then refreshed from that cache.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.TreeView;
import kd.epm.eb.business.tree.VirtualBCMTreeBuilder;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

public class VirtualBCMTreeF7 extends VirtualTreeF7 implements ISelectedF7Cache {

	@Override
    protected void buildLeafTree(MemberF7Parameter f7Param) {
		VirtualBCMTreeBuilder builder = VirtualBCMTreeBuilder.get(f7Param);
		builder.setCacheVirtualData(true).buildTree((TreeView) getControl("lefttree"),getPageCache());
		if(builder.getVirtualMembers()!=null && !builder.getVirtualMembers().isEmpty()) {
			LinkedHashMap<String,Map<String,String>> selectedIds = new LinkedHashMap<>(builder.getVirtualMembers().size());
			putSelectedMember(selectedIds, builder.getVirtualMembers() ,"D");		
			cacheSelectMember(getPageCache(),selectedIds);
			updateSelected(getView(), getPageCache());
		} 
	}
}
