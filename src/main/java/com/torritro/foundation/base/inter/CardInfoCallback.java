/*
 * Receives card details and account details, each as a key-value map.
 */
package com.torritro.foundation.base.inter;

import java.util.Map;

public interface CardInfoCallback {

	public void onReceived(Map<String, Object> map);

	public void onAccountReceived(Map<String, Object> map);
}
