/*
 * Holds an entity with a numeric id kept by RemoteSimpleEntity, together with a name and
 * description, built from the "id", "name" and "description" JSON members. It can write itself as
 * a CSV row, as labelled lines or as JSON. find resolves text from the user to an entry in a list,
 * and compareTo plus the shared comparator order entities by name.
 */
package com.galdalin.servicedesk.cli.objects;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class RemoteEntity extends RemoteSimpleEntity implements Comparable<RemoteEntity> {
    protected String name;
    protected String description;

    public RemoteEntity(Long id, String name, String description) {
        super(id);
        this.name = name;
        this.description = description;
    }

    /**
     * Package-private constructor used by subclasses and classes in this package to build from a
     * JSON object, whose missing members arrive as whatever JsonUtils returns for them.
     */
    RemoteEntity(JSONObject jsonObject) {
        this(JsonUtils.getLong(jsonObject, "id"),
            JsonUtils.getString(jsonObject, "name"),
            JsonUtils.getString(jsonObject, "description"));
    }

    /**
     * The three header columns match the value order written by appendCsv.
     */
    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Id\",\"Name\",\"Description\"");
    }

    public void appendCsv(StringBuilder builder) throws CliClient.ClientException {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteString(builder, getDescription());
    }

    public void appendFormattedOutput(StringBuilder builder) throws CliClient.ClientException {
        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Description", getDescription());
    }

    public JSONObject getJson() {
        JSONObject object = new JSONObject();

        // Id and description are left out when null, but name is always put, even when null.
        if (getId() != null) {
            object.put("id", getIdString());
        }

        object.put("name", getName());

        if (getDescription() != null) {
            object.put("description", getDescription());
        }

        return object;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Name matches take priority over id matches: for input "12", an entity named "12" wins over
     * one whose id is 12. The id pass runs only for numeric input and compares against getIdString
     * exactly. A null list or blank input returns null.
     */
    public static RemoteEntity find(String nameOrId, List<? extends RemoteEntity> list) {
        if ((list != null) && StringUtils.isNotBlank(nameOrId)) {
            for (RemoteEntity entity : list) {
                if (nameOrId.equalsIgnoreCase(entity.getName())) {
                    return entity;
                }
            }

            if (CliUtils.isNumeric(nameOrId)) {
                for (RemoteEntity entity : list) {
                    if (nameOrId.equals(entity.getIdString())) {
                        return entity;
                    }
                }
            }
        }

        return null;
    }

    public int compareTo(RemoteEntity object) {
        // Plain case-sensitive String ordering, so every entity compared must have a non-null name
        // or a NullPointerException follows.
        return this.getName().compareTo(object.getName());
    }

    public static Comparator<RemoteEntity> comparator = new Comparator<RemoteEntity>() {
        public int compare(RemoteEntity object1, RemoteEntity object2) {
            return object1.compareTo(object2);
        }
    };
}
