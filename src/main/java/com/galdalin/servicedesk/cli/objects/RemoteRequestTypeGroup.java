/*
 * Represents a request type group read from JSON as a numeric id and a name, with an empty
 * description.
 */
package com.galdalin.servicedesk.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

public class RemoteRequestTypeGroup extends RemoteEntity {
    public RemoteRequestTypeGroup(JSONObject jsonObject) {
        super(JsonUtils.getLongOrNull(jsonObject, "id"),
            JsonUtils.getString(jsonObject, "name"),
            "");
    }
}
