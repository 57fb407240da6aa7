/*
 * Stores an entity with a string id, a name and a description, taken from the "id", "name" and
 * "description" JSON members. Like RemoteEntity, it can render itself as a CSV row, as labelled
 * lines or as a JSON object, and it orders by name. Its find differs from the numeric-id version
 * because the id comparison runs for any input, not only numeric text.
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

public class RemoteEntityWithStringId implements Comparable<RemoteEntityWithStringId> {
    protected String id;
    protected String name;
    protected String description;


    public RemoteEntityWithStringId(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * Package-private constructor that reads all three values as strings from the JSON object.
     */
    RemoteEntityWithStringId(JSONObject jsonObject) {
        this(JsonUtils.getString(jsonObject, "id"),
            JsonUtils.getString(jsonObject, "name"),
            JsonUtils.getString(jsonObject, "description"));
    }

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

    /**
     * Id and description are put only when non-null. The id stays a string here, and name is
     * always included.
     */
    public JSONObject getJson() {
        JSONObject object = new JSONObject();

        if (getId() != null) {
            object.put("id", getId());
        }

        object.put("name", getName());

        if (getDescription() != null) {
            object.put("description", getDescription());
        }

        return object;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
     * First looks for a case-insensitive name match and, failing that, for an exact case-sensitive
     * id match, which works for non-numeric ids such as keys. If both passes miss, a null list is
     * given or the input is blank, the result is null.
     */
    public static RemoteEntityWithStringId find(String nameOrId, List<? extends RemoteEntityWithStringId> list) {
        if ((list != null) && StringUtils.isNotBlank(nameOrId)) {
            for (RemoteEntityWithStringId entity : list) {
                if (nameOrId.equalsIgnoreCase(entity.getName())) {
                    return entity;
                }
            }

            for (RemoteEntityWithStringId entity : list) {
                if (nameOrId.equals(entity.getId())) {
                    return entity;
                }
            }
        }

        return null;
    }

    /**
     * Orders by name with case-sensitive String comparison, so all names must be non-null.
     */
    public int compareTo(RemoteEntityWithStringId object) {
        return this.getName().compareTo(object.getName());
    }

    public static Comparator<RemoteEntityWithStringId> comparator = new Comparator<RemoteEntityWithStringId>() {
        public int compare(RemoteEntityWithStringId object1, RemoteEntityWithStringId object2) {
            return object1.compareTo(object2);
        }
    };
}
