/*
 * Loads this app's fence list from the database once, then follows GPS updates with a single
 * static listener. Each update measures the distance to every fence and remembers the fences the
 * device is inside. It shows a fence's notification only on entering that fence, and starts or
 * stops the listening service only when the number of fences it is inside goes from zero to some,
 * or back to zero. startGeofencing leads to follow, which first removes any earlier listener.
 */
package com.lordevia.wrapper;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.lordevia.api.receiver.SBAPIReceiverService;
import com.lordevia.api.receiver.SBNotification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listens only inside this app's fences: entering one shows its location notification and starts
 * listening, leaving every fence stops it.
 */
public class SBGeofencing {
    private static final String TAG = "SBGeofencing";
    private static LocationListener sLocationListener;

    /**
     * Field names match the database keys; getValue fills them through the implicit no-argument
     * constructor.
     */
    private static class Fence {
        double latitude;
        double longitude;
        double radius;
        String short_message;
        String full_message;
    }

    /**
     * Reads the fences of /sb_geofence/{SonicboomAppId}, then follows the GPS location.
     */
    public static void startGeofencing(final Activity activity) {
        // This is a single read, so fences changed later in the database take effect only on the
        // next startGeofencing.
        SBAPIReceiverService.firebaseDatabase.getReference("/sb_geofence").child(new SBConfig(activity).getAppId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        List<Fence> fences = new ArrayList<>();
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            fences.add(child.getValue(Fence.class));
                        }
                        follow(activity, fences);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    private static void follow(final Activity activity, final List<Fence> fences) {
        stopGeofencing(activity);
        sLocationListener = new LocationListener() {
            // Fence has no equals or hashCode, so membership is by object; this works because
            // every update walks the same list objects.
            private final Set<Fence> inside = new HashSet<>();

            @Override
            public void onLocationChanged(@NonNull Location location) {
                boolean wasInside = !inside.isEmpty();
                for (Fence fence : fences) {
                    float[] distance = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            fence.latitude, fence.longitude, distance);
                    if (distance[0] > fence.radius) {
                        inside.remove(fence);
                    } else if (inside.add(fence)) {
                        SBNotification.showLocationNotification(fence.short_message, fence.full_message, activity);
                    }
                }
                // Moving between overlapping fences keeps the set non-empty and leaves the service
                // alone.
                if (!wasInside && !inside.isEmpty()) {
                    SBAPIReceiverService.instance.startSBService(activity);
                } else if (wasInside && inside.isEmpty()) {
                    SBAPIReceiverService.instance.stopSBService(activity);
                }
            }
        };
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks for updates at most every 1000 ms, with no minimum distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, sLocationListener);
        } catch (SecurityException e) {
            SBLogHelper.e(TAG, "no location permission");
        }
    }

    public static void stopGeofencing(Activity activity) {
        if (sLocationListener != null) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(sLocationListener);
            sLocationListener = null;
        }
    }
}
