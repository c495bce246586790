package host;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The HTTP calls the host applications make to themselves over loopback. */
public class Http {

    /** Calls the URL, with a text body when one is given, prints and returns the status. */
    public static int call(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (null != body) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain");
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        if (null != in) {
            in.close();
        }
        System.out.println(method + " " + url + " -> " + status);
        return status;
    }
}
