/*
 * Holds one serializable selection for the member picker: id, name, number, display number, leaf
 * flag, range scope, long number, a one-letter type and an exclude flag. The static of factories
 * fill it from different sources. A cached Member gives type "A", a custom property value gives
 * type "C", and a loaded DynamicObject takes the type the caller passes. The id-based overloads
 * look in a Dimension or View first, then in the property cache, then in the "eb_periodvariable"
 * entity (type "B"). They return null when none of these match.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;

import org.jetbrains.annotations.NotNull;

public class SelectedMember implements Serializable {

	/*
	 * id
	 */
	private Long id = null;

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	/*
	 * name
	 */
	private String name = null;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/*
	 * number
	 */
	private String number = null;

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	/*
	 * show number
	 */
	private String showNumber = null;

	public void setShowNumber(String showNumber) {
		this.showNumber = showNumber;
	}

	public String getShowNumber() {
		return showNumber;
	}

	/*
	 * leaf
	 */
	private boolean isLeaf = true;

	public void setLeaf(boolean leaf) {
		isLeaf = leaf;
	}

	public boolean isLeaf() {
		return isLeaf;
	}

	/*
	 * scope
	 */
	private int scope = RangeEnum.ONLY.getIndex();

	public void setScope(int scope) {
		this.scope = scope;
	}

	public int getScope() {
		return scope;
	}

	/**
	 * Returns the scope as text only when it differs from RangeEnum.ONLY's index, and null
	 * otherwise. Because the field defaults to ONLY, a selection whose scope was never set yields
	 * null.
	 */
	public String scope() {
		if (getScope() != RangeEnum.ONLY.getIndex()) {
			return String.valueOf(getScope());
		}
		return null;
	}

	/*
	 * long number
	 */
	private String longNumber = null;

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public String getLongNumber() {
		return longNumber;
	}

	/*
	 * type
	 */
	private String type = "A";

	/**
	 * The default "A" is the same type that of(Member) sets explicitly.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/*
	 * level
	 */
	private int level = 0;

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	/*
	 * exclude
	 */
	private boolean exclude = false;

	public void setExclude(boolean exclude) {
		this.exclude = exclude;
	}

	public boolean isExclude() {
		return exclude;
	}

	/**
	 * Copies only the member's own fields; long number, level, scope and exclude keep their
	 * defaults.
	 */
	public static SelectedMember of(@NotNull Member member) {
		SelectedMember _selected = new SelectedMember();
		_selected.setId(member.getId());
		_selected.setName(member.getName());
		_selected.setNumber(member.getNumber());
		_selected.setLeaf(member.isLeaf());
		_selected.setShowNumber(member.getShowNumber());
		_selected.setType("A");
		return _selected;
	}

	/**
	 * The long number is "<property number>!<value number>", so property "P1" with value "V2"
	 * gives "P1!V2". A value with no property throws NullPointerException instead of returning a
	 * half-filled object.
	 */
	public static SelectedMember of(@NotNull CustomPropertyValue propValue) {
		SelectedMember _selected = new SelectedMember();
		_selected.setId(propValue.getId());
		_selected.setName(propValue.getName());
		_selected.setNumber(propValue.getNumber());
		// 自定义属性没有短编码
		_selected.setShowNumber(_selected.getNumber());
		if (propValue.getProp() != null) {
			_selected.setLongNumber(propValue.getProp().getNumber() + '!' + propValue.getNumber());
			_selected.setType("C");
		} else {
			throw new NullPointerException("property is null.");
		}
		return _selected;
	}

	public static SelectedMember of(@NotNull DynamicObject object, @NotNull String type) {
		SelectedMember _selected = new SelectedMember();
		_selected.setId(object.getLong("id"));
		_selected.setName(object.getString("name"));
		_selected.setNumber(object.getString("number"));
		// shownumber is read only when the entity type declares that property. Otherwise number
		// doubles as the display number, so period variables loaded with just id, name and number
		// still get one.
		if (object.getDataEntityType() != null && object.getDataEntityType().getProperties().containsKey("shownumber"))
			_selected.setShowNumber(object.getString("shownumber"));
		else
			_selected.setShowNumber(_selected.getNumber());
		// For type "C" the long number is built the same way as for custom property values,
		// reading the related property's number through "property.number".
		if ("C".equals(type))
			_selected.setLongNumber(object.getString("property.number") + '!' + _selected.getNumber());
		_selected.setType(type);
		return _selected;
	}

	/**
	 * Scope is applied here only when the id is a dimension member. Otherwise the lookup falls
	 * through to the property cache and period variables, and the result may be null.
	 */
	public static SelectedMember of(@NotNull Long memberId, Integer scope, @NotNull Dimension dimension,
			@NotNull MemberPropCache propCache) {
		SelectedMember selected;
		Member member = dimension.getMember(memberId);
		if (member != null) {
			selected = of(member);
			if (scope != null)
				selected.setScope(scope);
		} else {
			selected = of(memberId, scope, propCache);
		}
		return selected;
	}

	public static SelectedMember of(@NotNull Long memberId, Integer scope, @NotNull View view,
			@NotNull MemberPropCache propCache) {
		SelectedMember selected;
		Member member = view.getMember(memberId);
		if (member != null) {
			selected = of(member);
			if (scope != null)
				selected.setScope(scope);
		} else {
			selected = of(memberId, scope, propCache);
		}
		return selected;
	}

	/**
	 * Custom property values take precedence over period variables. A passed scope is applied to a
	 * period variable but not to a property value, which keeps the default scope.
	 */
	private static SelectedMember of(@NotNull Long memberId, Integer scope, @NotNull MemberPropCache propCache) {
		SelectedMember selected = null;
		CustomPropertyValue propValue = propCache.getPropertyValue(memberId);
		if (propValue != null) {
			selected = of(propValue);
		} else {
			DynamicObject periodVariable = BusinessDataServiceHelper.loadSingleFromCache(memberId,
					"eb_periodvariable", "id,name,number");
			if (periodVariable != null) {
				selected = of(periodVariable, "B");
				if (scope != null)
					selected.setScope(scope);
			}
		}
		return selected;
	}
}
