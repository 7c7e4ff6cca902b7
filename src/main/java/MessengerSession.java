/*
 * Runs a client session against an HTTP messaging servlet, with credentials and a command name
 * ("peticion") sent as request headers. run opens a long-lived GET connection with the "is"
 * command, passes the "ticker" header to the Messenger UI, and starts a ReceiverThread and a
 * KeepAliveThread that both get this session. readMessage reads space-CR-LF terminated lines from
 * that connection's input stream. reconnect swaps in a "rec2" connection and keeps the old streams
 * until closePreviousConnections closes them. The other commands each open a short connection and
 * close it after reading the "respuesta" header, while the on* callbacks forward events to the
 * Messenger.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class MessengerSession extends Thread{
    protected String userName;
    protected String password;
    protected ReceiverThread receiver;
    protected Messenger messenger;
    /**
     * The long-lived connection from run or reconnect; input and output are its streams.
     */
    protected HttpConnection connection = null;
    protected DataInputStream input = null;
    protected OutputStream output = null;
    
     /**
      * Streams of the connection that reconnect replaced, kept open until closePreviousConnections
      * closes them.
      */
     protected DataInputStream previousInput = null;
    protected OutputStream previousOutput = null;
    
    /**
     * Static, so every session uses the same endpoint, and each request method reads it when it
     * opens its connection.
     */
    public static String serverUrl = "http://messenger.example/examples/servlet/MessengerServlet";
    
    protected KeepAliveThread keepAlive;
    /**
     * Set by the constructor and resume, cleared by pause and by disconnect through pause.
     */
    protected boolean running;
    /**
     * Starts at 0, updated by onMessage and sent as the "ultmsg" header on reconnect.
     */
    protected int lastMessageId;
    
    protected boolean polling;
    
    /**
     * Set by disconnect and not reset anywhere in this class.
     */
    private boolean closing;
        
    /**
     * Only stores state; no connection is opened until the thread runs.
     */
    public MessengerSession(Messenger messenger, String userName, String password) {
        
        super();
        this.messenger = messenger;
        this.userName = userName;
        this.password = password;
        this.running = true;
        this.lastMessageId = 0;
        this.polling = false;
        this.closing = false;
    }
    
    
    
    public void run(){
        
        
        String response;
        String ticker;
        System.out.println("paso-1");
        
        System.out.println(serverUrl);
        
        try{
            System.out.println(serverUrl);
            System.out.println("paso0");
            // The false argument means the caller does not ask for timeout exceptions.
            connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, false);
            System.out.println("paso1");
            connection.setRequestMethod(HttpConnection.GET);
            System.out.println("paso2");
            
            
            
            
            connection.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.1");
            connection.setRequestProperty("Content-Language","en-US");
            
            connection.setRequestProperty("username", userName );
            System.out.println("paso3");
            connection.setRequestProperty("pwd", password);
            System.out.println("paso4");
            connection.setRequestProperty("peticion", "is");
            output = connection.openOutputStream();
            System.out.println("paso5");
            // Reading a header sends the request and reads the response headers, so every request
            // property must be set before this call; the value is only printed.
            response = connection.getHeaderField ("respuesta");
            System.out.println("paso6");
            
            ticker = connection.getHeaderField ("ticker");
            System.out.println("paso7");
            
            // getHeaderField returns null when the header is absent, and that null is passed on
            // unchanged.
            messenger.setTickerText(ticker);
            
            // Opened after the headers; this is the stream readMessage consumes.
            input = connection.openDataInputStream();
            
            
            System.out.println (response);
            
            
            
            // Helper threads start only after both streams are open, so readMessage never sees a
            // null input on this path.
            receiver = new ReceiverThread(this);
            
            receiver.setPriority(Thread.MIN_PRIORITY);
            receiver.start();
            
            keepAlive = new KeepAliveThread(this);
            
            keepAlive.start();
            
            
        }
        
        catch(Exception ex){
            
            // Any failure above lands here, and fields assigned before it keep their values.
            messenger.showErrorAlert("Mensaje de Error", "Servicio no disponible");
            ex.printStackTrace();
        }
        
        
    }
    
    public final boolean isPolling(){
        return this.polling;
    }
    
    /**
     * Replaces each space with "%20", e.g. "a b c" becomes "a%20b c" and then "a%20b%20c"; other
     * characters pass through unchanged.
     */
    private String encodeSpaces (String inicial){
        int caracter = inicial.indexOf(" ");
        String textAux2;
        String textAux1;
        
        while (caracter >= 0){
            textAux1 = inicial.substring(0,caracter);
            textAux2 = inicial.substring(caracter+1,inicial.length());
            inicial = textAux1 + "%20" + textAux2;
            // Resumes two past the match, on the inserted '0', so the inserted text is not
            // searched again.
            caracter = inicial.indexOf(" ",caracter + 2);
        }
        
        return inicial;
    }
    
    
    public final void closePreviousConnections(){
        
        
        // Acts only when both streams are set, which happens after reconnect; if closing input
        // throws, output stays open, and the fields are not cleared.
        if (previousInput != null & previousOutput != null)
        {
            System.out.println("Cerrando Conexiones anteriores.");
            
            try
            {
                previousInput.close();
                previousOutput.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
    }
    
    
    public final boolean isClosing(){
        return this.closing;
    }
    
    /**
     * Needs a prior successful run, since receiver, connection and keepAlive are used; a null
     * here, a missing header or an I/O failure all end in showErrorForm.
     */
    public final void reconnect(){
        try {
            String respuesta;
            System.out.println(serverUrl);
            
            
            // The old receiver is stopped before its stream is handed over, so two receivers don't
            // read together.
            receiver.stopRunning();
            
            previousInput = input;
            previousOutput = output;
            
            // Closing a Generic Connection Framework connection leaves streams already opened from
            // it usable, which is why they are saved rather than closed here.
            connection.close();
            
            connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, false);
            connection.setRequestMethod(HttpConnection.GET);
            connection.setRequestProperty("username", userName );
            connection.setRequestProperty("pwd", password);
            connection.setRequestProperty("peticion", "rec2");
            connection.setRequestProperty("ultmsg", Integer.toString(lastMessageId));
            output = connection.openOutputStream();
            respuesta = connection.getHeaderField ("respuesta");
            
            
            // On any answer other than "OK" the old receiver stays stopped, no new one starts and
            // running is not changed.
            if (respuesta.compareTo("OK") == 0 ) {
                
                input = connection.openDataInputStream();
                
                System.out.println (respuesta);
                receiver = new ReceiverThread(this);
                receiver.setPriority(Thread.MIN_PRIORITY);
                receiver.start();
                
                // Sets running and wakes the keep-alive thread, mirroring pause.
                this.resume();
                
            } else {
                
                this.showError("No se ha podido restablecer la conexion");
            }
            
            
        } catch (Exception e) {
            messenger.showErrorForm();
            e.printStackTrace();
        }
        
        
    }
    
    
    
    public final boolean isRunning(){
        return this.running;
    }
    
    public final void resume(){
        this.running = true;
        // Needs keepAlive, so resume only works after run started it.
        keepAlive.wakeUp();
    }
    
    public final void pause(){
        this.running = false;
    }
    
    
    /**
     * Reads one byte at a time into a reply until the last three characters are space, CR and LF,
     * so "MSG a \r\n" ends right after the '\n'. Each byte becomes one char, so multi-byte text is
     * not decoded.
     */
    public Reply readMessage() {
        
        StringBuffer buffer = new StringBuffer(1024);
        
        StringBuffer newLine = new StringBuffer(" \r\n");
        
            try {
                
                int lookAhead;
                
                
                int previous2;
                
                int previous1;
                
                
                // yield is static on Thread, so it yields whichever thread is calling, not
                // receiver specifically.
                receiver.yield();
                
                
                
                
                
                lookAhead = input.read();
                if (lookAhead == -1){
                    
                    
                    
                    
                    
                    System.out.println("Conexi\u00f3n cerrada.");
                    
                    // End of stream gives a synthetic "OUT2 1" reply instead of null, and any
                    // partial text is dropped.
                    return new Reply("OUT2 1 \r\n");
                    
                    
                    
                }
                
                // Seeding both history slots with the first character means at least three
                // characters must be read before the terminator can match.
                previous1 = lookAhead;
                previous2 = lookAhead;
                
                
                receiver.yield();
                buffer.append((char) lookAhead);
                
                
                // Read until the last three characters are " \r\n"
                while(((char)lookAhead != newLine.charAt(2)) |
                        ((char)previous1 != newLine.charAt(1)) |
                        ((char)previous2 != newLine.charAt(0))  ) {
                    
                    
                    receiver.yield();
                    
                    
                    // Shifts the window, so previous2, previous1 and lookAhead always hold the
                    // last three characters read.
                    previous2 = previous1;
                    
                    previous1 = lookAhead;
                    
                    lookAhead = input.read();
                    if (lookAhead == -1) {
                        return new Reply("OUT2 1 \r\n");
                    }
                    
                    buffer.append((char) lookAhead);
                    
                    
                }
                
                
            } catch (IOException e) {
                
                // On I/O failure the receiver is stopped and the buffer emptied, so the check
                // below returns null.
                receiver.stopRunning();
                buffer.setLength(0);
                Messenger.showErrorAlertGlobal("Excepci\u00f3n al recibir:", e.toString());
                
                System.out.println("Error al recibir datos: " + e);
                
                e.printStackTrace();
                
            }
            
            
            // A bare " \r\n" line trims to empty and also yields null rather than a Reply.
            if (buffer.toString().trim().length() == 0) {
                return null;
            } else {
                return new Reply(buffer.toString());
            }
            
            
            
    }
        
        
     
        
        
        
        
  

    /**
     * Each call starts its own MessageSender thread and returns at once; nothing here orders
     * deliveries between calls.
     */
    public final void sendMessage(String to, String content) {
        MessageSender messageSender = new MessageSender( userName, password, to, content, this);
        messageSender.start();
    }

    /**
     * The local connection hides the session field, so this request never touches the long-lived
     * connection; the response value is read only to send the request, and failures are only
     * printed.
     */
    public final void addContact(String contact) {
        
        HttpConnection connection = null;
        
        
        System.out.println("Addc " + contact);
        try {
            connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, false);
            connection.setRequestMethod(HttpConnection.GET);
            connection.setRequestProperty("username", userName );
            connection.setRequestProperty("pwd", password);
            connection.setRequestProperty("peticion", "addc");
            connection.setRequestProperty("usr", contact);
            connection.getHeaderField ("respuesta");
            connection.close();

        } catch(Exception error) {
            error.printStackTrace();
        }
        
    }
    
    
  
    
    /**
     * Only spaces are encoded before the name goes into the "nombre" header.
     */
    public final void renameContact(String newName) {
        
        HttpConnection connection = null;
        newName = encodeSpaces(newName);
        System.out.println("ren " + newName);
        try {
            connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, false);
            connection.setRequestMethod(HttpConnection.GET);
            connection.setRequestProperty("username", userName );
            connection.setRequestProperty("pwd", password);
            connection.setRequestProperty("peticion", "ren");
            connection.setRequestProperty("nombre", newName);
            connection.getHeaderField ("respuesta");
            connection.close();

        } catch(Exception error) {
            error.printStackTrace();
        }
        
    }
    
    
    /**
     * Same one-shot pattern as addContact, with the "ping" command.
     */
    public final void ping(){
        HttpConnection connection = null;
        
        System.out.println("Ping");
        
        try {
            
            connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, false);
            
            connection.setRequestMethod(HttpConnection.GET);
            connection.setRequestProperty("username", userName );
            connection.setRequestProperty("pwd", password);
            connection.setRequestProperty("peticion", "ping");
            connection.getHeaderField ("respuesta");
            connection.close();

        } catch(Exception error) {
            error.printStackTrace();
        }
    }
    
    /**
     * closing and the paused state are set before the request, so they hold even if the "bye"
     * request fails, but the helper threads are stopped only when it succeeds.
     */
    public final void disconnect(){
        this.closing = true;
        this.pause();
        HttpConnection connection = null;
        
        try {
            
            connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, false);
            
            connection.setRequestMethod(HttpConnection.GET);
            connection.setRequestProperty("username", userName );
            connection.setRequestProperty("pwd", password);
            connection.setRequestProperty("peticion", "bye");
            connection.getHeaderField ("respuesta");
            connection.close();
            keepAlive.requestStop();
            receiver.stopRunning();
        } catch(Exception error) {
            error.printStackTrace();
        }
    }
    
        
    /**
     * The state is only printed; every contact is added through addOfflineContact.
     */
    public final void onContact(String contact, String state){
        System.out.println("Contacto: " + contact + " " + state );
        messenger.addOfflineContact(contact);
    }


    /**
     * FLN goes to addContactLast, PHN to addPhoneContact, NLN to addOnlineContact and any other
     * code to addNoDispContact; a null state throws from compareTo.
     */
    public final void onPresence(String contact, String state) {
        
        if(state.compareTo("FLN") == 0){
                messenger.addContactLast(contact);
        } else if(state.compareTo("PHN") == 0) {
            messenger.addPhoneContact(contact);
            
        } else if(state.compareTo("NLN") == 0) {
            messenger.addOnlineContact(contact);
            
        } else {
            messenger.addNoDispContact(contact);
        }
        

    }
    

    /**
     * The id is stored before the alert, so a reconnect in the meantime still sends the newest id.
     */
    public final void onMessage(String from, String content, int newMessageId) {
        
        this.lastMessageId = newMessageId;
        messenger.showMessageAlert(from, content);
        

    }

    public final void onEmails(String mails) {
        messenger.showErrorAlert("Emails", "Tiene "+mails+" emails.");
    }
    
    public final void showError(String error){
        messenger.showErrorAlert("Mensaje de Error", error);
    }

    /**
     * The key itself is never printed.
     */
    public final void validateKey(String key) {
        System.out.println("Clave: ***");
        HttpConnection connection = null;

        String answer;
        try {
            connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, false);
            connection.setRequestMethod(HttpConnection.GET);
            connection.setRequestProperty("username", userName );
            connection.setRequestProperty("pwd", password);
            connection.setRequestProperty("peticion", "clave");
            connection.setRequestProperty("clave", key);
            answer = connection.getHeaderField ("respuesta");
            connection.close();

        } catch(Exception error) {
            error.printStackTrace();
            // A failed request counts as a rejected key.
            answer = "NO";
        }

        // If the server omits "respuesta", answer is null and compareTo throws out of this method.
        if (answer.compareTo("OK") == 0 ) {
            messenger.showErrorAlert("Claves", "Clave validada...");
        } else {
            messenger.showErrorAlert("Claves", "Clave incorrecta...");
        }
      
    }
    
}
