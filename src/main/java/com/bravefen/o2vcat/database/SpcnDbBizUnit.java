/*
 * Holds one business row (terminal id, business number, name, owner, phone, address and two flag
 * values) as plain fields with getters and setters, with every field as text except the id.
 * GlobalVariable keeps a list of these objects in mBizList. The flags are held as strings here,
 * while SpcnDbHelper declares those two columns integer.
 */
package com.bravefen.o2vcat.database;

public class SpcnDbBizUnit {
	
	/**
	 * No initializer, so this stays 0 until setROW_BIZ_ID is called; it pairs with the _id primary
	 * key column of the business table.
	 */
	private int ROW_BIZ_ID;
	private String ROW_BIZ_TERM_ID = "";
	private String ROW_BIZ_NUM = "";
	private String ROW_BIZ_NAME = "";
	private String ROW_BIZ_OWNER_NAME = "";
	private String ROW_BIZ_TEL = "";
	private String ROW_BIZ_ADDRESS = "";
	private String ROW_IS_MAIN_BIZ = "";
	private String ROW_IS_DEFAULT_BIZ = "";
	
	public SpcnDbBizUnit() {
		
	}
	
	/**
	 * Sets every field except ROW_BIZ_ID, so a row read from the database keeps its id through
	 * this call. Null arguments are stored as given, so a getter can return null even though the
	 * fields start as "".
	 */
	public void setAllData(String term_id, String biz_num, String biz_name, String biz_owner_name, String biz_tel, String biz_address, String is_main_biz, String is_default_biz) {
		this.ROW_BIZ_TERM_ID = term_id;
		this.ROW_BIZ_NUM = biz_num;
		this.ROW_BIZ_NAME = biz_name;
		this.ROW_BIZ_OWNER_NAME = biz_owner_name;
		this.ROW_BIZ_TEL = biz_tel;
		this.ROW_BIZ_ADDRESS = biz_address;
		this.ROW_IS_MAIN_BIZ = is_main_biz;
		this.ROW_IS_DEFAULT_BIZ = is_default_biz;
	}
	
	/**
	 * Resets the eight text fields to "" but keeps ROW_BIZ_ID, so a cleared object still carries
	 * the id of the row it came from.
	 */
	public void clearData() {
		this.ROW_BIZ_TERM_ID = "";
		this.ROW_BIZ_NUM = "";
		this.ROW_BIZ_NAME = "";
		this.ROW_BIZ_OWNER_NAME = "";
		this.ROW_BIZ_TEL = "";
		this.ROW_BIZ_ADDRESS = "";
		this.ROW_IS_MAIN_BIZ = "";
		this.ROW_IS_DEFAULT_BIZ = "";
	}

	public int getROW_BIZ_ID() {
		return ROW_BIZ_ID;
	}

	public void setROW_BIZ_ID(int rOW_BIZ_ID) {
		ROW_BIZ_ID = rOW_BIZ_ID;
	}

	public String getROW_BIZ_TERM_ID() {
		return ROW_BIZ_TERM_ID;
	}

	public void setROW_BIZ_TERM_ID(String rOW_BIZ_TERM_ID) {
		ROW_BIZ_TERM_ID = rOW_BIZ_TERM_ID;
	}

	public String getROW_BIZ_NUM() {
		return ROW_BIZ_NUM;
	}

	public void setROW_BIZ_NUM(String rOW_BIZ_NUM) {
		ROW_BIZ_NUM = rOW_BIZ_NUM;
	}

	public String getROW_BIZ_NAME() {
		return ROW_BIZ_NAME;
	}

	public void setROW_BIZ_NAME(String rOW_BIZ_NAME) {
		ROW_BIZ_NAME = rOW_BIZ_NAME;
	}

	public String getROW_BIZ_OWNER_NAME() {
		return ROW_BIZ_OWNER_NAME;
	}

	public void setROW_BIZ_OWNER_NAME(String rOW_BIZ_OWNER_NAME) {
		ROW_BIZ_OWNER_NAME = rOW_BIZ_OWNER_NAME;
	}

	public String getROW_BIZ_TEL() {
		return ROW_BIZ_TEL;
	}

	public void setROW_BIZ_TEL(String rOW_BIZ_TEL) {
		ROW_BIZ_TEL = rOW_BIZ_TEL;
	}

	public String getROW_BIZ_ADDRESS() {
		return ROW_BIZ_ADDRESS;
	}

	public void setROW_BIZ_ADDRESS(String rOW_BIZ_ADDRESS) {
		ROW_BIZ_ADDRESS = rOW_BIZ_ADDRESS;
	}

	public String getROW_IS_MAIN_BIZ() {
		return ROW_IS_MAIN_BIZ;
	}

	public void setROW_IS_MAIN_BIZ(String rOW_IS_MAIN_BIZ) {
		ROW_IS_MAIN_BIZ = rOW_IS_MAIN_BIZ;
	}

	public String getROW_IS_DEFAULT_BIZ() {
		return ROW_IS_DEFAULT_BIZ;
	}

	public void setROW_IS_DEFAULT_BIZ(String rOW_IS_DEFAULT_BIZ) {
		ROW_IS_DEFAULT_BIZ = rOW_IS_DEFAULT_BIZ;
	}

}
