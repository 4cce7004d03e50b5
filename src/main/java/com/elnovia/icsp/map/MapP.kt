/*
 * Connects an AMap map to an AMap location client. initMap registers this object as the map's
 * location source and as the client's listener, sets the camera and UI defaults, and starts a
 * single location request. Each successful fix is passed to the map's listener, cached in
 * amapLocations and curLatlng, and stored in MyApp under "longitude" and "latitude". addMarkers
 * builds marker options for a charging site and posts them to a Handler, which adds the marker.
 * setAction must run before either siteBar method, because those methods read its lateinit fields.
 */
package com.elnovia.icsp.map

import android.graphics.Color
import android.location.Location
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.Animation
import android.widget.RelativeLayout

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.utils.MapUtils

class MapP(var aMap: AMap, var mlocationClient: AMapLocationClient) : LocationSource, AMapLocationListener {
 private val mMarkerhandler: Handler? = null
 lateinit var mLocationOption: AMapLocationClientOption

 var locationChanged:LocationSource.OnLocationChangedListener? = null

 var amapLocations: AMapLocation? = null
 @JvmName("amapLocations") fun getAmapLocations() = amapLocations
 var curLatlng: LatLng? = null

 lateinit var mHiddenAction: Animation
 lateinit var mShowAction: Animation
 lateinit var rlayout_simpleInfo: RelativeLayout

 /**
  * The no-argument Handler runs on the looper of the thread that creates MapP. handleMessage
  * expects msg.obj to be a Markerss. It attaches the ChargingSite to the new marker so the site
  * can later be read back from that marker.
  */
 internal var handler: Handler = object : Handler() {
  override fun handleMessage(msg: Message) {
   val markerss = msg.obj as Markerss
   val marker = aMap.addMarker(markerss.options)

   marker.setObject(markerss.cSiteInfo)
  }
 }

 /**
  * Once this clears the listener, later fixes still update the cached fields but are no longer
  * shown on the map.
  */
 override fun deactivate() {
  locationChanged = null
 }

 override fun activate(listener: LocationSource.OnLocationChangedListener?) {
  this.locationChanged = listener
 }

 override fun onLocationChanged(amapLocation: AMapLocation?) {
  if (amapLocation != null) {
   // A fix counts as successful only when errorCode is 0. Failed fixes are ignored, so the last
   // good values in amapLocations and curLatlng stay in place.
   if (amapLocation.errorCode == 0) {
    if (locationChanged != null) {
     locationChanged!!.onLocationChanged(amapLocation as Location?)
    }
    amapLocations = amapLocation
    MyApp.getInstance().addMap("longitude", amapLocation.longitude)
    MyApp.getInstance().addMap("latitude", amapLocation.latitude)

    curLatlng = LatLng(amapLocation.latitude,//获取纬度
    amapLocation.longitude)//获取经度
   }
  }
 }

 fun toMyLocation(){
  // Does nothing until the first successful fix has set curLatlng.
  if(curLatlng!=null) aMap.animateCamera(CameraUpdateFactory.changeLatLng(curLatlng));
 }

 fun mapZoomUp(callback: AMap.CancelableCallback){
  val scale = aMap.getCameraPosition().zoom;
  // Raises the zoom by one level, capped at the maximum. For example, 17.5 becomes 18.5 when the
  // maximum is 20. At the maximum the level stays the same, but the animation and its callback
  // still run.
  var xZoom = if (scale < aMap.maxZoomLevel) scale + 1 else scale
  val currentMapWidth = (aMap.scalePerPixel).toInt();
  resetMapZoom(xZoom, callback)
 }
 fun mapZoomDown(callback: AMap.CancelableCallback){
  val scale = aMap.getCameraPosition().zoom;
  // Lowers the zoom by one level, with the same cap at the minimum.
  val xZoom = if (scale > aMap.minZoomLevel) scale - 1 else scale
  resetMapZoom(xZoom, callback)
 }
 private fun resetMapZoom(scale: Float, callback: AMap.CancelableCallback?) {
  aMap.animateCamera(CameraUpdateFactory.zoomTo(scale), callback);
 }

 //////////////////基本定位时情况

 fun initMap() {
  val myLocationStyle: MyLocationStyle // 初始化定位蓝点样式类
  myLocationStyle = MyLocationStyle()
  myLocationStyle.interval(2000L)
  myLocationStyle.radiusFillColor(Color.TRANSPARENT)
  myLocationStyle.strokeColor(Color.TRANSPARENT)

  myLocationStyle.showMyLocation(true) // 设置是否显示定位小蓝点，用于满足只想使用定位，不想使用定位小蓝点的场景，
  // 设置定位蓝点的Style
  aMap!!.setMyLocationStyle(myLocationStyle)
  // The listener and the location source are both registered before startLocation, so the first
  // fix can reach the listener that activate stored.
  mlocationClient.setLocationListener(this)
  aMap!!.setLocationSource(this)// 设置定位监听
  myLocationStyle.myLocationType(5)
  val uiSettings = aMap!!.uiSettings
  uiSettings.isZoomControlsEnabled = false
  uiSettings.isCompassEnabled = true
  uiSettings.isMyLocationButtonEnabled = false
  uiSettings.isScaleControlsEnabled = true
  uiSettings.logoPosition = 2
  aMap!!.isMyLocationEnabled = true
  mLocationOption = AMapLocationClientOption()
  /** 只定位一次 **/
  mLocationOption.isOnceLocation = true
  mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
  mLocationOption!!.interval = 2000L
  mlocationClient.setLocationOption(mLocationOption)
  mLocationOption!!.setOnceLocationLatest(true)
  mlocationClient.startLocation()// 启动定位
  //设置地图缩放级别
  if (aMap!!.cameraPosition.zoom < 17) {
   aMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(23.106487, 113.324587), 17f))
  }
 }

 //创建  覆盖物
 fun addMarkers(chargingSite: ChargingSite, zindex: Int) {
  // Each coordinate string is trimmed of characters at or below a space, then parsed. A null value
  // throws at !!, and non-numeric text throws NumberFormatException.
  val point = LatLng(chargingSite.latitude!!.trim { it <= ' ' }.toDouble(), chargingSite.longitude!!.trim { it <= ' ' }.toDouble())
  val latlng = MapUtils.convertFromBD(point)
  val markerOption = MarkerOptions().position(latlng ).icon(getBmpDt(MapUtils.getOperatorLogoId(chargingSite.group_detail_id!!,chargingSite.useproperty!!, false)))
  markerOption.isFlat = true;
  // This overwrites the site's rowid with the zindex passed in.
  chargingSite.rowid=zindex;
  val options =  Markerss();
  options.options=markerOption;
  options.cSiteInfo=chargingSite
  // markers are added on the handler's thread
  val msg = Message()
  msg.obj=options;
  handler.sendMessage(msg);

 }

 /** 加载marker图标 **/
 private fun getBmpDt(id:Int) :BitmapDescriptor {
  val descriptor = BitmapDescriptorFactory.fromResource(id);
  return  descriptor;
 }

 private inner class Markerss{
  internal var options: MarkerOptions?=null
  internal var cSiteInfo: ChargingSite? = null

 }


 fun setAction(mHiddenActions: Animation,mShowActions: Animation ,rlayout_simpleInfos:RelativeLayout) {
  mHiddenAction=mHiddenActions;
  mShowAction=mShowActions;
  rlayout_simpleInfo = rlayout_simpleInfos;

 }
 /** 控制siteBar显示隐藏 **/
 fun siteBarShowAH(marker: Marker? ) {
  // Shows the bar only when it is GONE, so repeated calls don't restart the show animation. The
  // marker argument is not read.
  if(rlayout_simpleInfo.visibility==View.GONE){
   rlayout_simpleInfo.visibility=View.VISIBLE;
   rlayout_simpleInfo.startAnimation(mShowAction)
  }
 }
 /** 控制siteBar显示隐藏 **/
 fun siteBarHiddAH() {
  // Hides the bar only when it is VISIBLE, then plays the hide animation.
  if(rlayout_simpleInfo.visibility==View.VISIBLE){
   rlayout_simpleInfo.visibility=View.GONE;
   rlayout_simpleInfo.startAnimation(mHiddenAction);
  }
 }


}
