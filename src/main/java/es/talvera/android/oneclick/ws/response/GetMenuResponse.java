/*
 * Reads the whole reply stream as text and keeps it unparsed as jsonFileContent.
 */
package es.talvera.android.oneclick.ws.response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GetMenuResponse implements WsResponse {

    private String jsonFileContent;

    public String getJsonFileContent() {
        return jsonFileContent;
    }

    /**
     * readLine drops line terminators, so the stored text is every line joined with no separator;
     * for example, two lines a and b become ab. The reader, and with it the input stream, is
     * closed when done.
     */
    @Override
    public void deserialize(InputStream input) {
        BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder();
            String line;

            br = new BufferedReader(new InputStreamReader(input));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            jsonFileContent = sb.toString();
        } catch (Throwable t) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                }
            }
        }
    }
}
