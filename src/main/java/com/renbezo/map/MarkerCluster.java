/*
 * Groups nearby Sighting items into one Google Map marker and keeps that marker's icon current.
 * Each cluster covers a square of screen points around its centre, and callers use contains to
 * decide which cluster gets a new item. The icon draws the current sighting's thumbnail over a
 * background bitmap, using a single or multi background depending on the item count, when the
 * thumbnail URL is in the file cache. Otherwise the marker shows the bare background and a
 * download starts; a shared handler then rebuilds the marker and tells the listener about the
 * swap. The tolerance, backgrounds, overlay rectangle and bitmap pool are static and shared by
 * every cluster, and the backgrounds must be non-null before any icon is drawn.
 */
package com.renbezo.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.renbezo.model.Sighting;
import com.renbezo.net.CacheManager;
import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpRequest;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.DownloadHttpResponseHandler;
import com.renbezo.util.ImageUtilities;
import com.renbezo.util.Macros;
import com.renbezo.util.ObjectPool;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedList;
import java.util.List;

/**
 * maintain one element or more and corresponding markers for cluster or single element
 *
 */
public class MarkerCluster {

	static final String TAG = "MarkerCluster";
	/**
	 * Tag passed with every thumbnail download request.
	 */
	static final String TAG_IMAGE_DOWNLOAD = "img-dwnld"; 
	/**
	 * Called after setMarkerFromCachedUrl replaces the marker, with the removed marker (null if
	 * none existed) and the new one.
	 */
	public static interface MarkerExchangeListener {
		void onMarkerExchange(Marker oldMarker, Marker newMarker);
	}

	/**
	 * Half-width of a cluster's square in screen points; a point (100,200) with tolerance 20 gives
	 * bounds (80,180)-(120,220).
	 */
	static int tolerance;
	/** bounds of visual marker overlap, point coordinate */
	final Rect bounds;
	final LatLng latlng;
	/**
	 * Index into elements of the sighting shown by the title, snippet and icon; negative values
	 * are read as 0.
	 */
	int curElement;
	/**
	 * list of elements belongs to cluster
	 */
	private List<Sighting> elements;
	private Marker marker;
	final GoogleMap map;
	Bitmap bitmap;
	/**
	 * Area of the background that the thumbnail is scaled into.
	 */
	static RectF overlayRect;
	static Bitmap singleBg;
	static Bitmap multiBg;
	/**
	 * Created by the first constructor and dropped by releaseResources, so the next cluster built
	 * after that gets a fresh pool.
	 */
	static BitmapPool bitmapPool;
	/**
	 * Set by release so that a download finishing later does not add a marker for this cluster
	 * again.
	 */
	private boolean released;
	MarkerExchangeListener listener;

	public MarkerCluster(final Point point, final LatLng latlng, final GoogleMap map) {
		this.bounds = new Rect(point.x - tolerance, point.y - tolerance, point.x + tolerance, point.y + tolerance);
		this.latlng = latlng;
		this.curElement = 0;
		this.marker = null;
		this.map = map;
		this.released = false;
		
		if (bitmapPool == null)
			bitmapPool = new BitmapPool();
	}

	/**
	 * Replaces the marker field without removing the previous marker; setMarkerFromCachedUrl
	 * removes the old one itself.
	 */
	public void createMarker() {
    	this.marker = map.addMarker(new MarkerOptions()
    		.position(latlng)
    		.title(title())
    		.snippet(snippet()) .draggable(false)
    		.icon(bitmapDescriptor()));
	}

	/**
	 * Null before createMarker and after release.
	 */
	public String getMarkerId() {
		return ((this.marker != null) ? this.marker.getId() : null);
	}

	public List<Sighting> getElements() {
		return elements;
	}

	/**
	 * After this call, the backgrounds must be assigned again before any icon is drawn.
	 */
	public static void releaseResources() {
		if (bitmapPool != null)
			bitmapPool.clear();
		
		bitmapPool = null;
		singleBg = null;;
		multiBg = null;;
		overlayRect = null;
	}
	
	public void release() {
		released = true;
		if (bitmap != null && bitmapPool != null) {
			bitmapPool.recycle(bitmap);
			bitmap = null;
		}
		if (this.marker != null) {
			this.marker.remove();
			this.marker = null;
		}
	}
	
	public void setListener(MarkerExchangeListener l) {
		listener = l;
	}

	/**
	 * The list is created on the first add, so elements stays null for an empty cluster;
	 * duplicates are kept.
	 */
	void add(final Sighting item) {
		if (this.elements == null)
			this.elements = new LinkedList<Sighting>();
		
		this.elements.add(item);
	}
	
	/**
	 * Returns null when there are no elements or curElement is past the end.
	 */
	Sighting sighting() {
		return ((this.elements != null && this.curElement < this.elements.size()) ?
			this.elements.get(this.curElement < 0 ? 0 : this.curElement) : null);
	}

	/**
	 * Wraps around: with 3 elements, index 2 becomes 0. Needs at least one element.
	 */
	public void nextElement() {
		this.curElement = (this.curElement + 1) % this.elements.size();
	}
	
	/**
	 * Stops at 0 instead of wrapping: 2 becomes 1, then 0, then stays 0.
	 */
	public void previousElement() {
		if (this.curElement > 0)
			this.curElement = (this.curElement - 1) % this.elements.size();
	}

	void onClick() {
		if (isSingle()) {
			
		}
	}

	/**
	 * Rect.contains is half-open, so with tolerance 20 a point exactly at x+20 lies outside.
	 */
	boolean contains(final Point p) {
		return (this.bounds.contains(p.x, p.y));
	}
	
	/**
	 * True for zero or one element; this choice decides between singleBg and multiBg.
	 */
	boolean isSingle() {
		return ((this.elements == null) || (this.elements.size() < 2));
	}

	String title() {
		return (this.elements != null ? this.elements.get(this.curElement < 0 ? 0 : this.curElement).getTitle() : null);
	}

	String snippet() {
		return (this.elements != null ? this.elements.get(this.curElement < 0 ? 0 : this.curElement).getSnippet() : null);
	}
	
	/**
	 * Integer.MIN_VALUE signals that the background bitmap is not loaded.
	 */
	public int getHeight() {
		final Bitmap bg = (isSingle() ? singleBg : multiBg);
		return ((bg != null) ? bg.getHeight() : Integer.MIN_VALUE);
	}
	
	public int getWidth() {
		final Bitmap bg = (isSingle() ? singleBg : multiBg);
		return ((bg != null) ? bg.getWidth() : Integer.MIN_VALUE);
	}

	/**
	 * If the URL is cached, the thumbnail is drawn onto a pooled bitmap, and that bitmap goes back
	 * to the pool once the descriptor is made. If not, a download starts and the plain background
	 * is used until imgDownloadHandler rebuilds the marker.
	 */
	public BitmapDescriptor bitmapDescriptor() {
		final String url = sighting().getThumb90Url();
		final Bitmap bg = (isSingle() ? singleBg : multiBg);
		BitmapDescriptor descriptor = null;
		
		if (haveCachedUrl(url)) {
			final Bitmap thumb = ImageUtilities.getBitmap(url, null);
			final Bitmap result = bitmapPool.obtain();
			final Canvas canvas = new Canvas(result);
			canvas.drawBitmap(bg, 0.0f, 0.0f, null);
			canvas.drawBitmap(thumb, null, overlayRect, null);
			
			descriptor = BitmapDescriptorFactory.fromBitmap(result);
			bitmapPool.recycle(result);
		} else {
			downloadMarkerFromUrl(url, this);
			descriptor = BitmapDescriptorFactory.fromBitmap(bg);
		}
		
		return (descriptor);
	}  
	
	/**
	 * True only for a non-empty URL that the file cache reports; false when there is no cache
	 * manager.
	 */
	private static boolean haveCachedUrl(final String url) {
		boolean result = false;
		if (!TextUtils.isEmpty(url)) {
			final CacheManager cmgr = Macros.FS_CACHE();
			if (cmgr != null && cmgr.hasUrl(url))
				result = true;
		}
		return (result);
	}
	
	/**
	 * One handler serves every cluster, which it identifies from the request's user data. The
	 * marker is rebuilt only if the URL is in the file cache by then.
	 */
	static final DownloadHttpResponseHandler imgDownloadHandler = new DownloadHttpResponseHandler() {
		public @Override void onFinish(AsyncHttpResponse r) {
			if (r.request != null && r.request.getUserData() != null) {
				final String url = r.request.getUrl();
				final Object userData = r.request.getUserData();
				if (userData instanceof MarkerCluster)
					setMarkerFromCachedUrl(url, (MarkerCluster)userData);
			}
		}
		public @Override void onFailure(AsyncHttpResponse r) {
			Log.e(TAG, "onFailure(" + r + ")");
		}
	};
	
	/**
	 * Does nothing for a null URL or cluster; the cluster travels with the request as user data.
	 */
	public static void downloadMarkerFromUrl(final String url, MarkerCluster cluster) {
		if (url != null && cluster != null) {
			final AsyncHttpRequest request = Renbezo.getClient().get(TAG_IMAGE_DOWNLOAD, url, imgDownloadHandler);
			request.setUserData(cluster);
			request.execute();
		}
	}
	
	/**
	 * Creates the new marker before removing the old one, so the map always shows a marker for the
	 * cluster. Returns true only when the marker was replaced.
	 */
	public static boolean setMarkerFromCachedUrl(String url, MarkerCluster cluster) {
		boolean result = false;
		if (cluster != null && !cluster.released && haveCachedUrl(url)) {
			final Marker oldMarker = cluster.marker;
			cluster.createMarker();
			if (oldMarker != null)
				oldMarker.remove();
			
			if (cluster.listener != null)
				cluster.listener.onMarkerExchange(oldMarker, cluster.marker);
			result = true;
		}
		return (result);
	}
	
	 /**
	  * Lists the sighting ids with a trailing comma, for example "Cluster{12,15,}(...)".
	  */
	 public @Override String toString() {
        final StringBuilder sb = new StringBuilder();
        
        if (this.elements != null) {
        	for (final Sighting s : this.elements)
        		sb.append(s.id).append(",");
        } else
        	sb.append("<null>");
        return (String.format("Cluster{%s}(%s)",sb, super.toString()));
    }
	
	/**
	 * Pooled bitmaps copy singleBg's size and config, so singleBg must be set before obtain
	 * creates one; the expiration value is three minutes if read as milliseconds.
	 */
	static class BitmapPool extends ObjectPool<Bitmap> {

		public BitmapPool() {
			super.expirationTime = 3l * 60l * 1000l;
		}
		
		@Override
		protected Bitmap create() {
			return (Bitmap.createBitmap(singleBg.getWidth(), singleBg.getHeight(), singleBg.getConfig()));
		}

		@Override
		public void releaseForRecycle(final Bitmap bitmap) {
			// Clears the bitmap to transparent so a reused bitmap does not show the previous
			// thumbnail.
			if ((bitmap != null) && !bitmap.isRecycled())
				bitmap.eraseColor(0);
		}

		@Override
		protected void release(final Bitmap bitmap) {
			// Frees the bitmap's pixel memory when the pool drops it.
			if ((bitmap != null) && !bitmap.isRecycled())
				bitmap.recycle();
		}
	};
	
}
