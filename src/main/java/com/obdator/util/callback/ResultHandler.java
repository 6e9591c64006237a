package com.obdator.util.callback;

import com.obdator.cloud.ar20.util.ResultEntry;

import java.util.List;
import java.util.Map;

public interface ResultHandler {
    /**
     * Receives the result entries together with a map of error strings.
     */
    void onResult(List<ResultEntry> s, Map<String, String> err);
}
