/*
 * Holds one list row, ITEM or SECTION, with its positions and details; toString returns groupName.
 */
package com.torritro.foundation.data;

public class Item {

	public final static int ITEM = 0;
	public final static int SECTION = 1;

	public final int type;
	public int sectionPosition;
	public int listPosition;

	public String groupName;
	public String name;
	public String address;
	public int count;
	public String time;
	public String phone;

	public Item(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return groupName;
	}
}
