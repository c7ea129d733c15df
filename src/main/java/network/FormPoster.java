package network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts a form to the portal and returns its JSON reply, or null when the request fails or the
 * reply is not JSON. When the system property portal.url is set (for example
 * "http://127.0.0.1:8089"), it takes the place of the URL's scheme, host and port.
 */
public class FormPoster {

    /**
     * Every failure gives null: a null params map, a bad URL, a status that makes getInputStream
     * throw, or a reply that is not a JSON object.
     */
    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // A null value is posted as an empty field ("key="), not as the text "null".
                String value = param.getValue() == null ? "" : param.getValue();
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            URL target = new URL(url);
            String portal = System.getProperty("portal.url");
            if (portal != null && !portal.isEmpty()) {
                target = new URL(portal + target.getFile());
            }
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            try {
                connection.setRequestMethod(method);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        reply.write(buffer, 0, n);
                    }
                }
                // The reply is decoded as UTF-8 whatever charset the server names.
                return new JSONObject(reply.toString("UTF-8"));
            } finally {
                // Runs on failure too, after the return value has been built.
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
