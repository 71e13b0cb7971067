package com.zenrilor.host;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' map module, which the maps library loads from the phone's Play services
 * (none here; robolectric.properties installs this shadow): a map fragment shows a plain view and hands
 * the app a map that keeps what the app sets on it (markers, camera, listeners) and draws nothing.
 * The step `map LAT LNG` taps the last map at that point.
 */
@Implements(SupportMapFragment.class)
public class Maps {

    /** What the app set on the last map, by the delegate method's name. */
    private static Map<String, Object> lastMap = new HashMap<>();

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) delegate(ICameraUpdateFactoryDelegate.class, new HashMap<>()));
        lastMap = new HashMap<>();
        callback.onMapReady(new GoogleMap((IGoogleMapDelegate) delegate(IGoogleMapDelegate.class, lastMap)));
    }

    /** A tap on the last map: its click listener gets the point, as the map module hands it on. */
    static void tap(double latitude, double longitude) throws ReflectiveOperationException {
        Object listener = lastMap.get("setOnMapClickListener");
        listener.getClass().getMethod("onMapClick", LatLng.class).invoke(listener, new LatLng(latitude, longitude));
    }

    /** A delegate that keeps what is set on it and answers every call with a delegate or nothing. */
    private static Object delegate(Class<?> type, Map<String, Object> set) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName();
            }
            if (args != null && args.length == 1) set.put(method.getName(), args[0]);
            Class<?> answer = method.getReturnType();
            if (answer.isInterface()) return delegate(answer, new HashMap<>());
            if (answer == boolean.class) return false;
            if (answer == int.class) return 0;
            if (answer == float.class) return 0f;
            return null;
        });
    }
}
