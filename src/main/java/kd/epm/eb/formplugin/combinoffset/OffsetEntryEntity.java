/*
 * Plain mutable holder for one offset entry row: an own company and a counterpart company with a
 * Long each, six custom dimension values each with a paired Long, an account, a data set id, and a
 * group label, sequence and name. Values are set and read through setters and getters. getSelfDims
 * returns the six custom dimensions in slot order, and getGropyTag joins both companies and the
 * six custom dimensions into one "!"-separated key. No method checks or copies what it is given,
 * so nulls pass straight through.
 */
package kd.epm.eb.formplugin.combinoffset;

import java.util.Arrays;
import java.util.List;

/**
 * 法人合并抵销表对应的单据分录对象
 */

public class OffsetEntryEntity {

	/**
	 * Paired with myCompanyView; iCompany and iCompanyView form the same kind of pair for the
	 * counterpart company.
	 */
	private String myCompany;

	private String iCompany;

	private Long myCompanyView;

	private Long iCompanyView;

	/**
	 * selfdim1 to selfdim6 are read in this slot order by getSelfDims, getGropyTag and toString.
	 */
	private String selfdim1;

	private String selfdim2;

	private String selfdim3;

	private String selfdim4;

	private String selfdim5;

	private String selfdim6;

	/**
	 * Each selfdimNview pairs with selfdimN, but none of the view fields is read by getSelfDims,
	 * getGropyTag or toString.
	 */
	private Long selfdim1view;

	private Long selfdim2view;

	private Long selfdim3view;

	private Long selfdim4view;

	private Long selfdim5view;

	private Long selfdim6view;

	// 分组标签
	private String groupby;

	// 分录序号
	private int seq;

	// 分录名称
	private String entryName;

	private String account;

	private Long dataSetId;

	/**
	 * Its size is always six, with unset slots as null. Arrays.asList gives a fixed-size list, so
	 * set works but add or remove throws UnsupportedOperationException.
	 */
	public List<String> getSelfDims() {
		return Arrays.asList(this.selfdim1, this.selfdim2, this.selfdim3, this.selfdim4,
				this.selfdim5, this.selfdim6);
	}


	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getGroupby() {
		return groupby;
	}

	public void setGroupby(String groupby) {
		this.groupby = groupby;
	}

	public String getMyCompany() {
		return myCompany;
	}

	public void setMyCompany(String myCompany) {
		this.myCompany = myCompany;
	}

	public String getiCompany() {
		return iCompany;
	}

	public void setiCompany(String iCompany) {
		this.iCompany = iCompany;
	}

	public Long getMyCompanyView() {
		return myCompanyView;
	}

	public void setMyCompanyView(Long myCompanyView) {
		this.myCompanyView = myCompanyView;
	}

	public Long getiCompanyView() {
		return iCompanyView;
	}

	public void setiCompanyView(Long iCompanyView) {
		this.iCompanyView = iCompanyView;
	}

	public String getSelfdim1() {
		return selfdim1;
	}

	public void setSelfdim1(String selfdim1) {
		this.selfdim1 = selfdim1;
	}

	public String getSelfdim2() {
		return selfdim2;
	}

	public void setSelfdim2(String selfdim2) {
		this.selfdim2 = selfdim2;
	}

	public String getSelfdim3() {
		return selfdim3;
	}

	public void setSelfdim3(String selfdim3) {
		this.selfdim3 = selfdim3;
	}

	public String getSelfdim4() {
		return selfdim4;
	}

	public void setSelfdim4(String selfdim4) {
		this.selfdim4 = selfdim4;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getSelfdim5() {
		return selfdim5;
	}

	public void setSelfdim5(String selfdim5) {
		this.selfdim5 = selfdim5;
	}

	public String getSelfdim6() {
		return selfdim6;
	}

	public void setSelfdim6(String selfdim6) {
		this.selfdim6 = selfdim6;
	}

	public Long getSelfdim1view() {
		return selfdim1view;
	}

	public void setSelfdim1view(Long selfdim1view) {
		this.selfdim1view = selfdim1view;
	}

	public Long getSelfdim2view() {
		return selfdim2view;
	}

	public void setSelfdim2view(Long selfdim2view) {
		this.selfdim2view = selfdim2view;
	}

	public Long getSelfdim3view() {
		return selfdim3view;
	}

	public void setSelfdim3view(Long selfdim3view) {
		this.selfdim3view = selfdim3view;
	}

	public Long getSelfdim4view() {
		return selfdim4view;
	}

	public void setSelfdim4view(Long selfdim4view) {
		this.selfdim4view = selfdim4view;
	}

	public Long getSelfdim5view() {
		return selfdim5view;
	}

	public void setSelfdim5view(Long selfdim5view) {
		this.selfdim5view = selfdim5view;
	}

	public Long getSelfdim6view() {
		return selfdim6view;
	}

	public void setSelfdim6view(Long selfdim6view) {
		this.selfdim6view = selfdim6view;
	}

	public Long getDataSetId() {
		return dataSetId;
	}

	public void setDataSetId(Long dataSetId) {
		this.dataSetId = dataSetId;
	}

	/**
	 * Joins eight parts, the two companies and then selfdim1 to selfdim6, with "!". Null fields
	 * become the text "null", so companies A and B with only selfdim1 = X give
	 * "A!B!X!null!null!null!null!null". Account, data set id and the view ids are not part of the
	 * key, so entries that differ only in those fields get the same tag.
	 */
	public String getGropyTag() {
		return myCompany+ "!" +
				iCompany+ "!" +selfdim1+ "!" +selfdim2+ "!" + selfdim3 + "!" + selfdim4 + "!" + selfdim5 + "!" + selfdim6;
	}

	@Override
	public String toString() {
		// Only the companies and the six custom dimensions are printed; view ids, account, data
		// set id, sequence, name and group label are left out.
		return "OffsetEntryEntity{" +
				"myCompany='" + myCompany + '\'' +
				", iCompany='" + iCompany + '\'' +
				", selfdim1='" + selfdim1 + '\'' +
				", selfdim2='" + selfdim2 + '\'' +
				", selfdim3='" + selfdim3 + '\'' +
				", selfdim4='" + selfdim4 + '\'' +
				", selfdim5='" + selfdim5 + '\'' +
				", selfdim6='" + selfdim6 + '\'' +
				'}';
	}
}
