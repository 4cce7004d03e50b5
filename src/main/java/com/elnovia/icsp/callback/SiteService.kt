/*
 * Callback that receives an AMap reverse-geocoding result together with the point that was looked
 * up.
 */
package com.elnovia.icsp.callback

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.RegeocodeResult

interface SiteService {

    fun getSiteInfo(regeocodeResults: RegeocodeResult, latLng: LatLonPoint)
}
