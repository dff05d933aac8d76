/*
 * Builds a GoogleMap from java.lang.reflect.Proxy objects that answer each delegate method by
 * name, recording added markers and camera moves in lists a test can read. The init block points
 * the camera-update and icon factories at proxies that wrap their own arguments, so recorded moves
 * and icons unwrap back into plain values. Listeners registered by the code under test are kept
 * and fired on request.
 */
package com.obrotix.thrallvision.app

import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzaj
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.internal.IUiSettingsDelegate
import com.google.android.gms.maps.internal.zzav
import com.google.android.gms.maps.internal.zzp
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Google Maps where Google Play services is absent (Robolectric): a GoogleMap over a recording
 * delegate, and the camera and marker-icon factories answered in process. A test plays the map's
 * part: the map is ready, the camera settles, a marker is tapped.
 */
class FakeGoogleMap {
    /**
     * Options in the order addMarker got them; the indexes line up with markerDelegates, which
     * tapMarker and hue rely on.
     */
    val markers = CopyOnWriteArrayList<MarkerOptions>()
    /** Camera moves as [factory method, its arguments...], e.g. [newLatLngZoom, LatLng, 16.5]. */
    val cameraMoves = CopyOnWriteArrayList<List<Any?>>()
    private val markerDelegates = CopyOnWriteArrayList<zzaj>()
    /**
     * The listeners last handed to the map; null until set, or after the code passes null.
     */
    private var cameraIdle: zzp? = null
    private var markerClick: zzav? = null

    /**
     * clear empties both marker lists together so their indexes stay aligned. Unlisted methods
     * fall back to default, returning false, zero or null. The projection's visible region is
     * fixed to latitudes -60 to 70 and longitudes -170 to 170.
     */
    val map: GoogleMap = GoogleMap(proxy<IGoogleMapDelegate> { m, a ->
        when (m.name) {
            "addMarker" -> marker(a[0] as MarkerOptions)
            "clear" -> { markers.clear(); markerDelegates.clear(); null }
            "moveCamera", "animateCamera" -> { @Suppress("UNCHECKED_CAST") cameraMoves.add(ObjectWrapper.unwrap(a[0] as IObjectWrapper) as List<Any?>); null }
            "setOnCameraIdleListener" -> { cameraIdle = a[0] as zzp?; null }
            "setOnMarkerClickListener" -> { markerClick = a[0] as zzav?; null }
            "getProjection" -> proxy<IProjectionDelegate> { pm, _ ->
                if (pm.returnType == VisibleRegion::class.java) VisibleRegion(LatLng(-60.0, -170.0), LatLng(-60.0, 170.0),
                    LatLng(70.0, -170.0), LatLng(70.0, 170.0), LatLngBounds(LatLng(-60.0, -170.0), LatLng(70.0, 170.0))) else default(pm)
            }
            "getUiSettings" -> proxy<IUiSettingsDelegate> { pm, _ -> default(pm) }
            else -> default(m)
        }
    })

    init {
        // A camera update wraps [factory method name, arguments...] and an icon wraps its first
        // argument; these are what the move case and hue unwrap.
        CameraUpdateFactory.zza(proxy { m, a -> ObjectWrapper.wrap(listOf(m.name) + a) })
        BitmapDescriptorFactory.zza(proxy { _, a -> ObjectWrapper.wrap(a[0]!!) })
    }

    /**
     * Each of these helpers throws NullPointerException if the code under test never registered
     * the matching listener.
     */
    fun settleCamera() = cameraIdle!!.zzb()
    fun tapMarker(index: Int) = markerClick!!.zzb(markerDelegates[index])
    /**
     * Throws if the marker has no icon or its wrapped argument is not a Float.
     */
    fun hue(index: Int) = ObjectWrapper.unwrap(markers[index].icon!!.zza()) as Float

    private fun marker(options: MarkerOptions): zzaj {
        // Each marker delegate keeps its own tag in this captured variable.
        var tag: IObjectWrapper? = null
        return proxy<zzaj> { m, a ->
            when (m.name) {
                "zzz" -> { tag = a[0] as IObjectWrapper?; null }   // setTag
                "zzi" -> tag                                        // getTag
                "zzj" -> options.position                           // getPosition
                else -> default(m)
            }
        }.also { markers.add(options); markerDelegates.add(it) }
    }

    /**
     * A proxy that returns null for a primitive return type throws on unboxing, so primitives get
     * false, 0 or 0f.
     */
    private fun default(m: Method): Any? = when (m.returnType) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Float.TYPE -> 0f
        else -> null
    }

    /**
     * Object methods are answered by identity, so each proxy equals and hashes only as itself; a
     * call without arguments arrives as an empty list.
     */
    private inline fun <reified T> proxy(crossinline answer: (Method, List<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, m, args ->
            when (m.name) {
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args?.get(0)
                "toString" -> T::class.java.simpleName
                "asBinder" -> null
                else -> answer(m, args?.toList().orEmpty())
            }
        } as T
}
