/*
 * Stand-in for the hybrid-app engine's request parameters: the files of a multipart POST.
 */
package com.uzmap.pkg.uzkit.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParams {

    final Map<String, String> files = new LinkedHashMap<>();

    public void addFile(String field, String path) {
        files.put(field, path);
    }
}
