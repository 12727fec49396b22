package com.dorvotra.powerapp.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request's headers (as a JSON object string), form fields and read timeout in ms.
 */
public class HttpData {
    public String headerJsonString;
    public Map<String, String> mapPostData = new HashMap<String, String>();
    public int timeout = 30000;

    public Map<String, String> getMapHeader() {
        return new Gson().fromJson(headerJsonString, new TypeToken<Map<String, String>>() {}.getType());
    }
}
