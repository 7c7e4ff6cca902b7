import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MessageSender extends Thread {
    private String announcement;
    private String destination;
    private String login;
    private String password;
    private MessengerSession session;


    public MessageSender(String _login, String _password, String _address,
                         String _notification, MessengerSession _messenger) {
        announcement = _login;
        login = _notification;
        password = _password;
        destination = _address;
        session = _messenger;
    }


    public final void run() {
        System.out.println("Mensaje " + login);
        try {
            HttpConnection connection = (HttpConnection) Connector.open(MessengerSession.serverUrl);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("username", announcement);
            connection.setRequestProperty("pwd", password);
            connection.setRequestProperty("peticion", "msg");
            connection.setRequestProperty("msg", login);
            connection.setRequestProperty("usrd", destination);
            connection.getHeaderField("respuesta");
            connection.close();
        } catch (Exception e) {
            session.showError("El mensaje para: " + destination + " no ha sido enviado, vuelva a intentarlo.");
            e.printStackTrace();
        }
    }
}
