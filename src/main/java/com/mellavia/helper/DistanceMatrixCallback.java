/*
 * Receives the outcome of an asynchronous driving-distance lookup from DistanceMatrixWrapper.
 */
package com.mellavia.helper;

import com.google.maps.model.DistanceMatrixElement;

public interface DistanceMatrixCallback {
    void onDistanceEvaluationSuccess(DistanceMatrixElement distanceMatrixElement);
    void onDistanceEvaluationFailed(String message);
}
