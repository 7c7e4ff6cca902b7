/*
 * Sends one chat message on its own thread so the caller does not block on the network. run opens
 * an HTTP GET to MessengerSession.serverUrl and carries the login, password, request type "msg",
 * text and recipient as request headers. Any exception names the recipient through
 * session.showError.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MessageSender extends Thread {
    private String login;
    private String destination;
    private String content;
    private String password;
    private MessengerSession session;


    public MessageSender(String _login, String _password, String _address,
                         String _content, MessengerSession _session) {
        login = _login;
        content = _content;
        password = _password;
        destination = _address;
        session = _session;
    }


    public final void run() {
        System.out.println("Mensaje " + content);
        try {
            HttpConnection connection = (HttpConnection) Connector.open(MessengerSession.serverUrl);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("username", login);
            connection.setRequestProperty("pwd", password);
            connection.setRequestProperty("peticion", "msg");
            connection.setRequestProperty("msg", content);
            connection.setRequestProperty("usrd", destination);
            // Reading a header moves the connection to the connected state, which sends the
            // request; the value is discarded.
            connection.getHeaderField("respuesta");
            connection.close();
        } catch (Exception e) {
            session.showError("El mensaje para: " + destination + " no ha sido enviado, vuelva a intentarlo.");
            e.printStackTrace();
        }
    }
}
