/*
 * Sends a fixed XML document to a map-running web endpoint and prints the transformed reply. main
 * picks the host:port and the map name, and up to two optional arguments override the defaults.
 * runMap opens an HTTP connection, writes the document as the request body, and reads the whole
 * response through getStringFromInputStream.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TransformServletExample {

    // Parameterize this for the app server and port used
    public static final String APP_SERVER_HOST_PORT = "localhost:8080";

    /**
     * A small namespaced XML record whose root holds one transaction's fields. It is encoded as
     * ASCII, so it must stay plain ASCII text.
     */
    public static final String EXAMPLE_INPUT = "<pp:PayPal xmlns:pp='http://www.paypal.com/xml'>"
            + "<txn_id>8RE5</txn_id>"
            + "<payment_date>Feb-09-2004</payment_date>"
            + "<first_name>Donald</first_name>"
            + "<last_name>Duck</last_name>"
            + "<address_name>Donald Duck</address_name>"
            + "<address_street>100 Disney Avenue</address_street>" + "</pp:PayPal>";

    /**
     * Copies the stream into memory in 16 KB chunks until read returns -1. It then closes the
     * input stream and decodes the bytes with the platform default charset.
     */
    public static final String getStringFromInputStream(InputStream inStr) throws IOException {
        ByteArrayOutputStream outStr = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int nb = 0;
        while (true) {
            nb = inStr.read(buffer);
            if (nb == -1) {
                break;
            }
            outStr.write(buffer, 0, nb);
        }
        inStr.close();
        outStr.close();

        return new String(outStr.toByteArray());
    }

    public static void runMap(String appServerHostPort, String mapName) throws IOException {
        // The map name is appended after host:port and /osdt/map/ without any encoding, so
        // characters such as ':' and '/' in it are sent as written.
        URL url = new URL("http://" + appServerHostPort + "/osdt/map/" + mapName);

        HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
        urlCon.setDoOutput(true);
        urlCon.setRequestMethod("GET");

        OutputStream outStr = urlCon.getOutputStream();
        outStr.write(EXAMPLE_INPUT.getBytes("ASCII"));
        outStr.close();

        // An HTTP error status makes HttpURLConnection.getInputStream throw IOException, so
        // nothing is printed for a failed map.
        InputStream inputStream = urlCon.getInputStream();
        String result = getStringFromInputStream(inputStream);
        System.out.println(result);
    }

    public static void main(String[] args) throws IOException {
        String appServer = APP_SERVER_HOST_PORT;
        String mapName = "Examples:/PayPal/POPayPal_PO2";

        // The first argument replaces the server and the second replaces the map name; any further
        // arguments are ignored.
        if (args.length > 0) {
            appServer = args[0];
        }

        if (args.length > 1) {
            mapName = args[1];
        }

        System.out.println("Connecting to server: " + appServer + "; running map: " + mapName);
        runMap(appServer, mapName);
    }
}
