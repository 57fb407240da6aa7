/*
 * Adapts the shared REST helper for service desk calls. Each connection gets an opt-in header for
 * the experimental API on top of the inherited properties. Error response bodies are parsed as
 * JSON, and every entry of the errorMessages array plus the single errorMessage value are passed
 * to addError.
 */
package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;

import java.net.URLConnection;
import java.util.List;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

/**
 * Remote operations that interact with the Jira Rest API
 */
public class RemoteHelper extends DefaultRemoteHelper
{

    public RemoteHelper(ServicedeskClient client)
    {
        super(client);
    }

    @Override
    public void setConnectionProperties(URLConnection con) throws CliClient.ClientException,
            CliClient.RemoteRestException
    {
        // The inherited properties are set first, then the opt-in header is added to the same
        // connection.
        super.setConnectionProperties(con);
        con.setRequestProperty("X-ExperimentalApi", "opt-in");
    }

    protected void setErrorMessages(String errorStream)
    {
        JSONObject result = null;
        try
        {
            result = client.getJsonWithVerboseLogging(errorStream);
            List<String> errorMessages = (List<String>) result.get("errorMessages");
            if (errorMessages != null)
            {
                for (String error : errorMessages)
                {
                    addError(error);
                }
            }
            String error = JsonUtils.getString(result, "errorMessage");
            addError(error);
        }
        catch (Exception e)
        {
            // A parse or cast failure ends processing silently, except for a stack trace in debug
            // mode. Errors added before the failure are kept.
            if (client.getDebug())
            {
                e.printStackTrace();
            }
        }
    }

}
