/*
 * Groups site items into map markers and keeps them in step with the camera's zoom. The
 * constructor copies the items, installs itself as the map's click and camera listener, and
 * records itself in a static per-map registry. It then posts the first clustering to the main
 * thread, which first removes markers left by a replaced overlay. assignClusters is the one place
 * markers are created. getIcon picks or draws their bitmaps, caching count circles by number.
 * mActiveMarker holds the one single-site marker drawn as selected and is reset whenever markers
 * are rebuilt.
 */
package com.elnovia.icsp.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.elnovia.icsp.beans.ChargingSite;
import com.elnovia.icsp.utils.MapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 点聚合：把距离小于 clusterSize 像素（按当前比例尺换算成米）的点合成一个 Marker。
 * A cluster of one site shows that site's operator icon, a larger one a circle with the count.
 * Each marker carries its cluster as object; a tap on it goes to the ClusterClickListener with the
 * cluster's items. The clusters are rebuilt when the zoom changes.
 * The constructor may be called off the main thread: markers are always added on the main looper.
 */
public class ClusterOverlay implements AMap.OnMarkerClickListener, AMap.OnCameraChangeListener {
    private final AMap mAMap;
    private final Context mContext;
    /**
     * The overlay keeps its own copy, so later changes to the caller's list don't alter the
     * clusters. A null list gives an overlay with no markers.
     */
    private final List<ClusterItem> mClusterItems;
    private final List<Cluster> mClusters = new ArrayList<Cluster>();
    private final int mClusterSize;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds count-circle icons keyed by item count, at most 50. Operator icons for single sites
     * are not cached here.
     */
    private final LruCache<Integer, BitmapDescriptor> mIconCache = new LruCache<Integer, BitmapDescriptor>(50);
    private ClusterClickListener mClusterClickListener;
    /**
     * Stays NaN until the first assignClusters. NaN compares unequal to every zoom, so a camera
     * move that finishes before then also triggers a clustering.
     */
    private float mZoom = Float.NaN;
    /**
     * The single-site marker currently showing its selected icon, or null.
     */
    private Marker mActiveMarker;
    /**
     * Holds one entry per map. It is guarded by synchronized because construction may happen off
     * the main thread.
     */
    private static final Map<AMap, WeakReference<ClusterOverlay>> sOverlays = new WeakHashMap<AMap, WeakReference<ClusterOverlay>>();
    /**
     * The overlay this one displaced on the same map. It is read and cleared only inside the
     * posted runnable.
     */
    private ClusterOverlay mReplaced;

    /**
     * @param amap        地图
     * @param clusterItems 聚合元素
     * @param clusterSize 聚合范围的大小（像素）
     * @param context     上下文
     */
    public ClusterOverlay(AMap amap, List<ClusterItem> clusterItems, int clusterSize, Context context) {
        mAMap = amap;
        mContext = context.getApplicationContext();
        mClusterItems = clusterItems != null ? new ArrayList<ClusterItem>(clusterItems) : new ArrayList<ClusterItem>();
        mClusterSize = clusterSize;
        // These calls make this overlay the map's listener, so a newer overlay on the same map
        // takes clicks and camera events over from an older one.
        amap.setOnMarkerClickListener(this);
        amap.setOnCameraChangeListener(this);
        synchronized (sOverlays) {
            // put returns the previous entry. Its overlay, if still reachable, is kept so that its
            // markers can be removed on the main thread.
            WeakReference<ClusterOverlay> previous = sOverlays.put(amap, new WeakReference<ClusterOverlay>(this));
            mReplaced = previous != null ? previous.get() : null;
        }
        // Marker work is always posted, so it runs after the constructor returns, even on the main
        // thread. A click listener set right after construction is therefore in place before any
        // marker exists.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // markers left by an overlay this one replaces (the app builds a new overlay per list)
                if (mReplaced != null) {
                    for (Cluster c : mReplaced.mClusters) if (c.marker != null) c.marker.remove();
                    mReplaced = null;
                }
                // Also removes any other marker carrying a Cluster, such as one left by an overlay
                // whose weak reference was already cleared.
                for (Marker m : mAMap.getMapScreenMarkers()) if (m.getObject() instanceof Cluster) m.remove();
                assignClusters();
            }
        });
    }

    /**
     * 设置聚合点的点击事件
     */
    public void setOnClusterClickListener(ClusterClickListener clusterClickListener) {
        mClusterClickListener = clusterClickListener;
    }

    /**
     * 取消当前选中的站点（图标恢复为未选中）
     */
    public void clearCurClusterActive() {
        // The icon is reset from the marker's own cluster, so it matches whatever that single
        // site's unselected icon is.
        if (mActiveMarker != null) {
            Object object = mActiveMarker.getObject();
            if (object instanceof Cluster) {
                mActiveMarker.setIcon(getIcon((Cluster) object, false));
            }
            mActiveMarker = null;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Object object = marker == null ? null : marker.getObject();
        // Markers not created by this overlay carry no Cluster and are left to the map (false).
        if (!(object instanceof Cluster)) {
            return false;
        }
        Cluster cluster = (Cluster) object;
        clearCurClusterActive();
        // Only a single-site cluster is drawn as selected. A tap on a count circle still clears
        // the previous selection and reports its items.
        if (cluster.items.size() == 1) {
            mActiveMarker = marker;
            marker.setIcon(getIcon(cluster, true));
        }
        if (mClusterClickListener != null) {
            // The listener gets a copy, so changing that list does not change the cluster.
            mClusterClickListener.onClick(marker, new ArrayList<ClusterItem>(cluster.items));
        }
        return true;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        // Only a zoom change reclusters. For example, going from zoom 14 to 15 rebuilds the
        // markers, while panning at 15 leaves them as they are.
        if (position != null && position.zoom != mZoom) {
            assignClusters();
        }
    }

    /**
     * 重新计算聚合点并在地图上画出（主线程）
     */
    private void assignClusters() {
        for (Cluster cluster : mClusters) {
            if (cluster.marker != null) {
                cluster.marker.remove();
            }
        }
        mClusters.clear();
        // The old markers are gone, so the selection is dropped and every new marker starts
        // unselected.
        mActiveMarker = null;
        CameraPosition camera = mAMap.getCameraPosition();
        mZoom = camera != null ? camera.zoom : Float.NaN;
        // Converts the pixel radius to metres at the current scale. For example, 100 px at 2.5 m
        // per pixel gives 250 m.
        float distance = mClusterSize * mAMap.getScalePerPixel();
        // This is a single greedy pass. Each item joins the first cluster, in creation order,
        // whose center is closer than distance; otherwise it starts a new cluster. The result
        // depends on item order, and items without a position are skipped.
        for (ClusterItem item : mClusterItems) {
            LatLng latLng = item.getPosition();
            if (latLng == null) {
                continue;
            }
            Cluster cluster = null;
            for (Cluster c : mClusters) {
                if (AMapUtils.calculateLineDistance(latLng, c.center) < distance) {
                    cluster = c;
                    break;
                }
            }
            if (cluster == null) {
                cluster = new Cluster(latLng);
                mClusters.add(cluster);
            }
            cluster.items.add(item);
        }
        // Count circles are centred on the point. A single-site icon is anchored at its bottom
        // centre.
        for (Cluster cluster : mClusters) {
            MarkerOptions options = new MarkerOptions()
                    .position(cluster.center)
                    .anchor(0.5f, cluster.items.size() > 1 ? 0.5f : 1f)
                    .icon(getIcon(cluster, false));
            Marker marker = mAMap.addMarker(options);
            // This object link is what onMarkerClick, clearCurClusterActive and the constructor's
            // cleanup use to recognise this overlay's markers.
            marker.setObject(cluster);
            cluster.marker = marker;
        }
    }

    /**
     * 单个站点用运营商图标（选中时用 _selector 图标），多个站点画一个带数量的圆
     */
    private BitmapDescriptor getIcon(Cluster cluster, boolean active) {
        // A null operator id or useproperty is passed on as an empty string. A single item without
        // a ChargingSite falls through to a circle showing 1.
        if (cluster.items.size() == 1) {
            ClusterItem item = cluster.items.get(0);
            if (item instanceof RegionItem && ((RegionItem) item).getchar() != null) {
                ChargingSite site = ((RegionItem) item).getchar();
                String opid = site.getGroup_detail_id() != null ? site.getGroup_detail_id() : "";
                String useproperty = site.getUseproperty() != null ? site.getUseproperty() : "";
                return BitmapDescriptorFactory.fromResource(MapUtils.INSTANCE.getOperatorLogoId(opid, useproperty, active));
            }
        }
        int num = cluster.items.size();
        BitmapDescriptor descriptor = mIconCache.get(num);
        if (descriptor == null) {
            descriptor = BitmapDescriptorFactory.fromBitmap(drawCircle(num));
            mIconCache.put(num, descriptor);
        }
        return descriptor;
    }

    private Bitmap drawCircle(int num) {
        float density = mContext.getResources().getDisplayMetrics().density;
        // 40 dp rounded to whole pixels. At density 2.0 this gives an 80 px square.
        int size = (int) (40 * density + 0.5f);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(220, 52, 120, 248));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(15 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting half their sum centres the
        // digits vertically. With ascent -28 and descent 8, y = 40 + 10 = 50.
        canvas.drawText(String.valueOf(num), size / 2f, size / 2f - (fm.ascent + fm.descent) / 2, paint);
        return bitmap;
    }

    /**
     * 一个聚合点：中心为第一个加入的点
     */
    private static class Cluster {
        /**
         * Fixed to the first item's position. Later items never move it.
         */
        final LatLng center;
        final List<ClusterItem> items = new ArrayList<ClusterItem>();
        Marker marker;

        Cluster(LatLng center) {
            this.center = center;
        }
    }
}
