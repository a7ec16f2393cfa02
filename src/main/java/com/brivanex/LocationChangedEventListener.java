/*
 * Callback that LocationOverlay calls when a location change is announced.
 */
package com.brivanex;

import java.util.EventListener;

interface LocationChangedEventListener extends EventListener {
	void LocationChange(LocationChangedEvent event);
}
