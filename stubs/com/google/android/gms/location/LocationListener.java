// Stand-in for Google Play services' location listener, for this project's build.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
