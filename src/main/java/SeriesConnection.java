/*
 * Session variant that sets polling, so the helper threads take their polling path. Instead of one
 * long-lived stream, each HTTP GET gets a response whose lines a fresh ReceiverThread reads until
 * the stream ends. run sends the first request with type "isn", shows the "ticker" header, and
 * starts a receiver and KeepAliveThread. reconnect then sends "getb" requests, each with a new
 * receiver.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class SeriesConnection extends MessengerSession {
   
    public SeriesConnection(Messenger handler, String login, String password) {
        super(handler, login, password);
        // Set after the superclass constructor so it overrides whatever that constructor left in
        // the inherited field.
        polling = true;
    }

    
    public final void run() {
        System.out.println("paso-1");
        System.out.println(serverUrl);
        try {
            System.out.println(serverUrl);
            System.out.println("paso0");
            // The false argument asks the connection not to throw timeout exceptions.
            connection = (HttpConnection) Connector.open(serverUrl,
                    Connector.READ_WRITE, false);
            System.out.println("paso1");
            connection.setRequestMethod("GET");
            System.out.println("paso2");
            connection.setRequestProperty("User-Agent",
                    System.getProperty("microedition.platform"));
            connection.setRequestProperty("Content-Language",
                    "en-US");
            connection.setRequestProperty("username", userName);
            System.out.println("paso3");
            connection.setRequestProperty("pwd", password);
            System.out.println("paso4");
            connection.setRequestProperty("peticion", "isn");
            output = connection.openOutputStream();
            System.out.println("paso5");
            System.out.println("paso6");
            // Reading a header sends the request. A missing "ticker" header yields null, and
            // Ticker.setString(null) throws, which jumps to the catch block before any receiver is
            // started.
            String ticker = connection.getHeaderField("ticker");
            System.out.println("paso7");
            messenger.setTickerText(ticker);

            input = connection.openDataInputStream();
            receiver = new ReceiverThread(this);
            receiver.setPriority(Thread.MIN_PRIORITY);
            receiver.start();
            keepAlive = new KeepAliveThread(this);
            keepAlive.start();
        } catch (Exception e) {
            // The keep-alive thread starts even after a failed first request, so its 10-second
            // reconnect loop keeps retrying.
            keepAlive = new KeepAliveThread(this);
            keepAlive.start();
            e.printStackTrace();
        }
    }

    
    /**
     * Sets running, sends a "getb" request and reads its headers before opening the input, then
     * gives the new stream to a new receiver.
     */
    public final void reconnect(boolean notify) {
        running = true;
        try {
            System.out.println(serverUrl);
            connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("username", userName);
            connection.setRequestProperty("pwd", password);
            connection.setRequestProperty("peticion", "getb");
            output = connection.openOutputStream();
            connection.getHeaderField("respuesta");
            connection.getHeaderField("content-length");

            input = connection.openDataInputStream();

            receiver = new ReceiverThread(this);
            receiver.setPriority(Thread.MIN_PRIORITY);
            receiver.start();
        } catch (Exception e) {
            e.printStackTrace();
            messenger.setTickerText("Bienvenido a MovilMessenger. Visita www.chat-portal.example");
         }
    }


    
    /**
     * Reads one byte at a time until '\n' or end of stream, casting each byte to a char. It
     * returns null at end of stream, after an IOException, or for a blank line, and a Reply
     * otherwise. Example: bytes "P\n" yield a Reply for "P\n".
     */
    public final Reply readMessage() {
        StringBuffer response = new StringBuffer(1024);
        StringBuffer separator = new StringBuffer("\n");
        int c;
        try {
            ReceiverThread.yield();
            c = input.read();
            ReceiverThread.yield();
            response.append((char) c);
            while (c != -1 & (char) c != separator.charAt(0)) {
                ReceiverThread.yield();
                c = input.read();
                response.append((char) c);
            }
        } catch (IOException ex) {
            receiver.stopRunning();
            Messenger.showErrorAlertGlobal("Excepción al recibir:", ex.toString());
            System.out.println("Error al recibir datos: " + ex);
            ex.printStackTrace();
            // This makes c definitely assigned for the check below and sends the failure to the
            // null return.
            c = -1;
        }

        if (c == -1) {
            return null;
        }

        String line = response.toString();
        if (line.trim().length() == 0) {
            return null;
        } else {
            return new Reply(line);
        }
    }
}
