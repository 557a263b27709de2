/*
 * Posts a SOAP envelope as UTF-8 XML and returns the response body as a string. sendRequest builds
 * a new Apache HttpClient for each call and closes it on return, then turns the status code into a
 * result. It hands body reading to writeToString, which decodes the stream as UTF-8 in chunks of
 * 2048 chars.
 */
package dk.lansabex.nsp.accesshandler.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;

public class HttpRequestHelper {
    public static String sendRequest(String url, String soapAction, String postBody) throws IOException {
        HttpClientBuilder builder = HttpClientBuilder.create();
        try(CloseableHttpClient httpClient = builder.build()) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader(new BasicHeader("Content-Type", "text/xml; charset=utf-8"));
            // The SOAPAction value is wrapped in double quotes, so urn:x is sent as "urn:x".
            httpPost.addHeader(new BasicHeader("SOAPAction", "\"" + soapAction + "\""));
            httpPost.addHeader(new BasicHeader("X-NSI-GW-PARTITION", "test"));
            httpPost.addHeader(new BasicHeader("SOSIGW_PARTITION", "test"));
            httpPost.setEntity(new StringEntity(postBody, "utf-8"));

            HttpResponse response = httpClient.execute(httpPost);
            String result = "";

            int statusCode = response.getStatusLine().getStatusCode();
            // Status 500 is read the same way as 200 because a SOAP fault arrives with that status
            // and its body holds the fault; the finally block closes the stream even if decoding
            // throws.
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                InputStream is = null;
                try {
                    is = response.getEntity().getContent();
                    result = writeToString(is);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            } else if (statusCode == HttpStatus.SC_ACCEPTED) {
                // No Content! - It's OK!
            } else {
                // Any other status, such as 404, throws an IOException whose message carries the
                // code and the reason phrase.
                result = response.getStatusLine().getReasonPhrase();
                throw new IOException("HTTP POST failed (" + statusCode + "): " + result);
            }

            // A 202 Accepted response leaves result as the empty string, so callers get "" rather
            // than an exception.
            return result;
        }
    }

    public static String writeToString(InputStream inputStream) throws UnsupportedEncodingException, IOException {
        StringWriter writer = new StringWriter();
        InputStreamReader reader = new InputStreamReader(inputStream, "utf-8");
        char[] buffer = new char[2048];

        // read returns -1 only at end of stream; each chunk is copied using its actual length len,
        // since the last chunk is usually shorter than the buffer.
        int len = reader.read(buffer);
        while (len != -1) {
            writer.write(buffer, 0, len);
            len = reader.read(buffer);
        }

        String xml = writer.toString();

        return xml;
    }
}
