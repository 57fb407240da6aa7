package com.galdalin.servicedesk.cli.objects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;

/**
 * A service desk user, such as a reporter, a request participant or an organization member. The
 * "name" key is the user id.
 */
public class RemoteUser {
    protected String userId;
    protected String displayName;
    protected String emailAddress;

    public RemoteUser(JSONObject jsonObject) {
        userId = JsonUtils.getString(jsonObject, "name");
        displayName = JsonUtils.getString(jsonObject, "displayName");
        emailAddress = JsonUtils.getString(jsonObject, "emailAddress");
    }

    /**
     * Column order must match appendCsv: user id, display name, email.
     */
    public static void appendCsvHeader(StringBuilder output) {
        output.append("\"User\",\"Name\",\"Email\"");
    }

    public void appendCsv(StringBuilder output) {
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getDisplayName());
        CliUtils.appendDoubleQuoteString(output, this.getEmailAddress());
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Comma separated user ids, in list order.
     */
    public static String getUserListAsUserIdString(List<RemoteUser> userList) {
        List<String> list = new ArrayList<>();
        for (RemoteUser user : userList) {
            list.add(user.getUserId());
        }
        return CliUtils.listToSeparatedString(list);
    }

    /**
     * Comma separated display names, in list order.
     */
    public static String getUserListAsDisplayNameString(List<RemoteUser> userList) {
        List<String> list = new ArrayList<>();
        for (RemoteUser user : userList) {
            list.add(user.getDisplayName());
        }
        return CliUtils.listToSeparatedString(list);
    }

    public static Comparator<RemoteUser> comparator = new Comparator<RemoteUser>() {
        @Override
        public int compare(RemoteUser user1, RemoteUser user2) {
            return user1.getUserId().compareTo(user2.getUserId());
        }
    };
}
