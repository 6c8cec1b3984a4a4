import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends one hill record to the score server (the JAD's ScoreServer address) on its own thread,
 * and hands the server's answer, or an error text, to the menu.
 */
public class ScoreDownloader implements Runnable {

    private GameCanvas game;
    private String request;

    public ScoreDownloader(GameCanvas game, String request) {
        this.game = game;
        this.request = request;
    }

    public void run() {
        String answer;
        HttpConnection connection = null;
        try {
            // The request is appended to the ScoreServer property. Without that property the
            // address starts with "null", opening fails and the answer becomes ERR.
            connection = (HttpConnection) Connector.open(FoofaMidlet.instance.getAppProperty("ScoreServer") + encode(request));
            answer = new String(GameCanvas.readBytes(connection.openInputStream()), "UTF-8").trim();
        } catch (Exception e) {
            // Every failure reaches the menu as "ERR/" followed by the message, which may itself
            // be "null".
            answer = "ERR/" + e.getMessage();
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
        // This runs on this thread, not the frame loop, and once per request, whether the request
        // succeeded or failed.
        game.menuCanvas.setPendingMessage(answer);
    }

    /** Percent-encodes the UTF-8 bytes of everything a URL path can't hold as it is. */
    private static String encode(String s) throws Exception {
        StringBuffer result = new StringBuffer();
        byte bytes[] = s.getBytes("UTF-8");
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            // '/' is kept, so the request's own slashes stay path separators. A space becomes
            // "%20" and '+' becomes "%2B".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '/' || c == '.' || c == '_' || c == '-') {
                result.append((char) c);
            } else {
                result.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return result.toString();
    }
}
