/*
 * Callback contract that receives a list of Determination results together with a map of error
 * strings.
 */
package com.obdator.util.callback;

import com.obdator.model.Determination;

import java.util.List;
import java.util.Map;

public interface ResultHandler {
    void onResult(List<Determination> s, Map<String, String> err);
}
