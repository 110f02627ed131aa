/*
 * Flattens a nested property map into a single map keyed by '/'-joined paths. Each non-map value
 * becomes a BaseSubjectProperty named by its own key. For example, {"a": {"b": 1}, "c": 2} with a
 * null path gives the keys "a/b" and "c".
 */
package com.valbevan.apm.transit.impl.guard;

import com.valbevan.apm.guard.api.segments.ISubjectProperty;

import java.util.HashMap;
import java.util.Map;

public class Utils
{
    private static final char SEP = '/';

    public static final void flattenProperties(Map<String, Object> in, Map<String, ISubjectProperty> out, String path)
    {
        // At the top level (null path) keys get no leading separator; below it, "a" becomes the
        // prefix "a/".
        String pathThisLevel = path==null?"":path+SEP;
        Map<String, Map<String, Object>> maps = new HashMap<String, Map<String, Object>>();
        for (Map.Entry<String, Object> entry : in.entrySet())
        {
            if (entry.getValue() instanceof Map)
                maps.put(entry.getKey(), (Map<String, Object>)entry.getValue());
            else
                out.put(pathThisLevel+entry.getKey(), new BaseSubjectProperty(entry.getKey(), entry.getValue()));

            for (Map.Entry<String, Map<String, Object>> mapEntry : maps.entrySet())
                flattenProperties(mapEntry.getValue(), out, pathThisLevel+mapEntry.getKey());
        }
    }
}
