/*
 * Mutable holder that pairs a tree item's payload object with its item type.
 */
package com.calnovia.filefreak.component;

public class LestTreeItemData
{
	public ETreeItemType itemType;
	public Object itemData;

	public LestTreeItemData(final ETreeItemType it, final Object data)
	{
		itemType = it;
		itemData = data;
	}
}
