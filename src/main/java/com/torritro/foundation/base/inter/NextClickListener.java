/*
 * Reports a clicked item's position along with its string parameter map.
 */
package com.torritro.foundation.base.inter;

import java.util.Map;

public interface NextClickListener {
	public void ItemClick(int position, Map<String,String> param);
}
