/*
 * Wraps one field value from a request: the JSON "fieldId" becomes the string id, "label" the
 * name, and "value" is kept as the raw parsed object of whatever type it has.
 */
package com.galdalin.servicedesk.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

public class RemoteFieldValue extends RemoteEntityWithStringId {
    protected Object value;

    public RemoteFieldValue(JSONObject jsonObject) {
        super(JsonUtils.getString(jsonObject, "fieldId"),
            JsonUtils.getString(jsonObject, "label"),
            "");
        value = jsonObject.get("value");
    }

    public Object getValue() {
        return value;
    }

    /**
     * Null maps to an empty string; anything else uses its toString, so a number 5 gives "5".
     */
    public String getStringValue() {
        return value == null ? "" : this.getValue().toString();
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
