/*
 * Base for request objects that carry just a nullable numeric id, set at construction, from a JSON
 * "id" key, or later through the setter.
 */
package com.galdalin.servicedesk.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

// A remote entity that has only a numeric id.
public class RemoteSimpleEntity {
    protected Long id;

    RemoteSimpleEntity() {
    }

    RemoteSimpleEntity(Long id) {
        this.id = id;
    }

    RemoteSimpleEntity(JSONObject jsonObject) {
        this.id = JsonUtils.getLongOrNull(jsonObject, "id");
    }

    // Getters.
    public Long getId() {
        return id;
    }

    /**
     * Converts by unboxing the Long, so it expects id to be set.
     */
    public String getIdString() {
        return Long.toString(id);
    }

    // Setters.
    public void setId(Long id) {
        this.id = id;
    }
}
