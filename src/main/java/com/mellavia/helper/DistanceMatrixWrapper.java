/*
 * Asks the Google Distance Matrix service for the driving distance between one origin and one
 * destination, and reports the result to the callback given at construction. The request runs
 * asynchronously. onResult takes the last element of the last row, which with one origin and one
 * destination is the only pair.
 */
package com.mellavia.helper;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.DistanceMatrixApi;
import com.google.maps.DistanceMatrixApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.model.DistanceMatrix;
import com.google.maps.model.DistanceMatrixElement;
import com.google.maps.model.DistanceMatrixRow;
import com.google.maps.model.TravelMode;

public class DistanceMatrixWrapper {
    private DistanceMatrixCallback distanceMatrixCallback;

    private static DistanceMatrixWrapper INSTANCE;
    GeoApiContext geoApiContext;

    /**
     * One GeoApiContext is built per wrapper and reused for every request it sends.
     */
    public DistanceMatrixWrapper( @NonNull String apiKey, DistanceMatrixCallback callback) {
        this.distanceMatrixCallback = callback;
        this.geoApiContext = new GeoApiContext.Builder()
                .apiKey(apiKey).build();
    }

    public void evaluateDistanceMatrix(@NonNull LatLng currentLatLng, @NonNull LatLng destination) {
        // Coordinates are sent as latitude,longitude text, e.g. 52.5 and 13.4 become 52.5,13.4.
        String origin = currentLatLng.latitude + "," + currentLatLng.longitude;
        String destinationLatLng = destination.latitude + "," + destination.longitude;
        DistanceMatrixApiRequest request = DistanceMatrixApi.getDistanceMatrix(geoApiContext, new String[] {origin}, new String[] {destinationLatLng})
                .mode(TravelMode.DRIVING);
        // Setting the callback is what sends the request; the outcome arrives later through these
        // two methods.
        request.setCallback( new PendingResult.Callback<DistanceMatrix>() {
            @Override
            public void onResult(DistanceMatrix result) {
                // A null result calls neither callback method.
                if(result != null) {
                    DistanceMatrixElement[] elements = parseDistanceMatrix(result);
                    DistanceMatrixElement distanceElement = null;
                    if(elements != null && elements.length > 0)
                        distanceElement = elements[elements.length -1];
                    distanceMatrixCallback.onDistanceEvaluationSuccess(distanceElement);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                distanceMatrixCallback.onDistanceEvaluationFailed(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Returns null when there are no rows; otherwise it returns the elements of the last row.
     */
    public DistanceMatrixElement[] parseDistanceMatrix(DistanceMatrix distanceMatrix) {
        DistanceMatrixRow[] rows = distanceMatrix.rows;
        if (rows != null && rows.length > 0) {
            return rows[rows.length -1].elements;
        }
        return null;
    }

}
