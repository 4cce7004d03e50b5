// Stand-in for AMap's com.amap.api.maps.LocationSource (AMap 3D map SDK): what feeds the map's
// own-position layer. AMap activates it when the layer is enabled and deactivates it when the
// layer is disabled or the map is destroyed.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
