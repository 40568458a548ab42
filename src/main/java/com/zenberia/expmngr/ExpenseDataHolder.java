/*
 * Plain holder for one transaction's fields, set and read through getters and setters with no
 * checks or logic of their own.
 */
package com.zenberia.expmngr;

public class ExpenseDataHolder {

	public int getIsCleared() {
		return isCleared;
	}
	public void setIsCleared(int isCleared) {
		this.isCleared = isCleared;
	}
	public int getCatIconId() {
		return catIconId;
	}
	public void setCatIconId(int catIconId) {
		this.catIconId = catIconId;
	}
	/**
	 * The transaction id is held as a String while the account and category ids are ints.
	 */
	String expId;
	int expAccId;
	String expDate;
	String expNote;
	int expCatId;
	String expCatName;
	String expPayeeName;
	/**
	 * Amounts are floats; expCummAmount is a separate value, and no setter here derives it from
	 * expAmount.
	 */
	float expAmount;
	float expCummAmount;
	String expCatColor;
	/**
	 * isIncome, isRepeat and isCleared are stored as ints, unlike isTransfer, so callers compare
	 * them with numbers rather than true or false.
	 */
	int isIncome;
	int isRepeat;
	int expFreq;
	int expCycle;
	int isCleared;
	int catIconId;
	boolean isTransfer;

	public boolean isTransfer() {
		return isTransfer;
	}
	/**
	 * The boolean uses isTransfer and setTransfer as its getter and setter names.
	 */
	public void setTransfer(boolean isTransfer) {
		this.isTransfer = isTransfer;
	}
	public float getExpCummAmount() {
		return expCummAmount;
	}
	public void setExpCummAmount(float expCummAmount) {
		this.expCummAmount = expCummAmount;
	}
	public String getExpPayeeName() {
		return expPayeeName;
	}
	public void setExpPayeeName(String expPayeeName) {
		this.expPayeeName = expPayeeName;
	}
	public String getExpCatName() {
		return expCatName;
	}
	public void setExpCatName(String expCatName) {
		this.expCatName = expCatName;
	}
	public int getExpCatId() {
		return expCatId;
	}
	public void setExpCatId(int expCatId) {
		this.expCatId = expCatId;
	}
	public String getExpId() {
		return expId;
	}
	public void setExpId(String expId) {
		this.expId = expId;
	}
	public String getExpDate() {
		return expDate;
	}
	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}
	public String getExpNote() {
		return expNote;
	}
	public void setExpNote(String expNote) {
		this.expNote = expNote;
	}
	public String getExpCatColor() {
		return expCatColor;
	}
	public void setExpCatColor(String expCatColor) {
		this.expCatColor = expCatColor;
	}
	public int getExpAccId() {
		return expAccId;
	}
	/**
	 * The parameter name differs, but it sets expAccId, the value getExpAccId returns.
	 */
	public void setExpAccId(int expenseAccountId) {
		this.expAccId = expenseAccountId;
	}

	public int getIsIncome() {
		return isIncome;
	}

	public void setIsIncome(int isIncome) {
		this.isIncome = isIncome;
	}

	public int getIsRepeat() {
		return isRepeat;
	}

	public void setIsRepeat(int isRepeat) {
		this.isRepeat = isRepeat;
	}

	public int getExpFreq() {
		return expFreq;
	}

	public void setExpFreq(int expFreq) {
		this.expFreq = expFreq;
	}

	public int getExpCycle() {
		return expCycle;
	}

	public void setExpCycle(int expCycle) {
		this.expCycle = expCycle;
	}

	public float getExpAmount() {
		return expAmount;
	}

	public void setExpAmount(float expAmount) {
		this.expAmount = expAmount;
	}
}
