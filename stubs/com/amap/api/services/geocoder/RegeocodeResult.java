// Stand-in for AMap's com.amap.api.services.geocoder.RegeocodeResult (AMap search SDK): a
// reverse-geocoding answer. The app only names the type (callback/SiteService.kt), so it has no
// members.
package com.amap.api.services.geocoder;

public class RegeocodeResult {
}
