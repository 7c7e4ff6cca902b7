/*
 * Drives the Messenger MIDlet in MicroEmulator's headless host through its screens and commands,
 * against a MessengerServer started once on a free port. The JVM's HTTP proxy settings send the
 * MIDlet's requests to that server. Each test starts a fresh MIDlet, waits for screens by title
 * with await, presses commands by label with choose, and plays other accounts by sending requests
 * straight to the server. Results are checked on screens, in the record store, on luis's event
 * stream and in the server's served log. After each test the proxy port and ping interval are
 * reset, the MIDlet is destroyed if still current, and receiver threads are joined.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the MIDlet in MicroEmulator's Headless host, as a user would, against the messenger server's stand-in. */
public class MessengerTest {
    /**
     * Shared by every test and started once; its served log grows across tests, so tests look for
     * a line in it or compare its size before and after.
     */
    private static MessengerServer server;
    private static String port;
    private Messenger messenger;

    @BeforeClass
    public static void startServer() throws Exception {
        // Accounts are read from stubs/accounts.txt relative to the working directory; 2000 ms is
        // the quiet time after which the server streams a P.
        server = new MessengerServer(Paths.get("stubs", "accounts.txt"), 2000);
        // Port 0 lets the system pick a free port; start returns the one bound, kept as text for
        // the proxy property and for the URLs of request.
        port = Integer.toString(server.start(0));
        // With these proxy properties the MIDlet's HttpURLConnection requests go to
        // MessengerServer whatever host their URL names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", port);
    }

    @Before
    public void startMessenger() {
        // Loading the MIDlet through the system class loader lets this class cast it to Messenger
        // and recognise its ReceiverThread instances.
        Headless.main(new String[] {"--appclassloader", "system", "Messenger"});
        messenger = (Messenger) MIDletBridge.getCurrentMIDlet();
    }

    @After
    public void stopMessenger() throws Exception {
        // Some tests set the proxy port to 1 to make connections fail or shorten the ping
        // interval; both are put back so the next test starts from the defaults.
        System.setProperty("http.proxyPort", port);
        server.pingMillis = 2000;
        // A test that ended with Exit or No has already left this MIDlet, so it is destroyed only
        // while it is still current.
        if (MIDletBridge.getCurrentMIDlet() == messenger) {
            MIDletBridge.getMIDletAccess(messenger).destroyApp(true);
        }
        awaitReceiversEnd();
    }

    /** Waits for the receivers that run to end: one that outlives its MIDlet would show its alerts on the next. */
    private static void awaitReceiversEnd() throws InterruptedException {
        // Each receiver gets up to 2 s to end; one that takes longer is left running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ReceiverThread) {
                thread.join(2000);
            }
        }
    }

    /** Waits up to 15 s; the list may change under a look, as the receiver moves contacts. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 tries 50 ms apart give the 15 s; on timeout it returns without failing, so each
        // caller asserts afterwards to fail with a message.
        for (int i = 0; i < 300; i++) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (IndexOutOfBoundsException e) {
                // looked while a contact was being moved
            }
            Thread.sleep(50);
        }
    }

    private Displayable await(String title) throws InterruptedException {
        // The assertion after the wait fails with the expected and actual titles if the screen
        // never came.
        waitFor(() -> current() != null && title.equals(current().getTitle()));
        assertEquals(title, current().getTitle());
        return current();
    }

    private Displayable current() {
        return Display.getDisplay(messenger).getCurrent();
    }

    /** The user picks the command with this label on the current screen. */
    private void choose(String label) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(messenger).getDisplayAccess();
        // The first command whose label matches is fired through commandAction, as a user pressing
        // it would; the failure message names the label and the current screen's title.
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                access.commandAction(command, access.getCurrent());
                return;
            }
        }
        fail("no hay " + label + " en " + access.getCurrent().getTitle());
    }

    private void fill(String title, String... values) throws InterruptedException {
        // TextFields are filled in item order from index 0, so values must follow the form's field
        // order; Enviar then submits the form.
        Form form = (Form) await(title);
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        choose("Enviar");
    }

    private void submitLogin(String user, String password, int terminal) throws InterruptedException {
        await("Inicio");
        // OK on Inicio opens the login form; its item 2 is the terminal ChoiceGroup, which is set
        // before the username and password are filled.
        choose("OK");
        ((ChoiceGroup) ((Form) await("Inicio de Sesión")).get(2)).setSelectedIndex(terminal, true);
        fill("Inicio de Sesión", user, password);
    }

    /** Logs in and dismisses the "Emails" alert that ends every login. */
    private List logIn(String user, int terminal) throws InterruptedException {
        submitLogin(user, user.substring(0, user.indexOf('@')), terminal);
        await("Emails");
        choose("OK");
        return (List) await("Contactos");
    }

    private void sendTo(List contacts, String contact, String text) throws InterruptedException {
        // If no entry equals contact, the selection stays as it was, and the await for the message
        // box's title then fails.
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.getString(i).equals(contact)) {
                contacts.setSelectedIndex(i, true);
            }
        }
        // The first Enviar opens the TextBox for the selected contact; the second sends its text.
        choose("Enviar");
        ((TextBox) await("Mensaje para: " + contact)).setString(text);
        choose("Enviar");
    }

    /** A request of another account's client, straight to the stand-in. */
    private static HttpURLConnection request(String user, String peticion, String... headers) throws IOException {
        // Same path as MessengerServer's context; the headers carry the account, the password
        // taken as in logIn, and the request type.
        URL url = new URL("http://localhost:" + port + "/examples/servlet/MessengerServlet");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("username", user);
        connection.setRequestProperty("pwd", user.substring(0, user.indexOf('@')));
        connection.setRequestProperty("peticion", peticion);
        // Extra headers come as name, value pairs, e.g. usrd followed by the recipient.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Reading a header makes the connection send the request and wait for the answer's
        // headers, so the request has been served when this returns; the body is left to the
        // caller.
        connection.getHeaderField("respuesta");
        return connection;
    }

    private static void messageToAna(String text) throws IOException {
        // A msg request has no body to read, so the connection is closed at once.
        request("luis@hotmail.com", "msg", "usrd", "ana@hotmail.com", "msg", text).disconnect();
    }

    private static BufferedReader logInLuis() throws IOException {
        // An is request answers with the open event stream, so each readLine on it gives one of
        // luis's events as it comes.
        return new BufferedReader(new InputStreamReader(request("luis@hotmail.com", "is").getInputStream()));
    }

    private static String awaitLine(BufferedReader events, String start) throws IOException {
        // Lines not starting with start, such as P, are skipped; a stream that ends first fails
        // the test, and the return after fail is never reached.
        for (String line; (line = events.readLine()) != null; ) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        fail("sin " + start);
        return null;
    }

    /** The MIDlet called notifyDestroyed: the host has left it. */
    private void awaitProgramEnd() throws InterruptedException {
        // The host's current MIDlet is another one, or none, once this one has been destroyed.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != messenger);
        assertNotSame(messenger, MIDletBridge.getCurrentMIDlet());
    }

    private void awaitServed(String line) throws InterruptedException {
        // served is filled by the server's threads; as a synchronized list it is locked for each
        // contains.
        waitFor(() -> server.served.contains(line));
        assertTrue(line, server.served.contains(line));
    }

    @Test
    public void startShowsInicioThenEmptyLoginForm() throws Exception {
        await("Inicio");
        choose("OK");
        Form login = (Form) await("Inicio de Sesión");
        assertEquals("@hotmail.com", ((TextField) login.get(0)).getString());
        assertEquals("", ((TextField) login.get(1)).getString());
        assertEquals(0, ((ChoiceGroup) login.get(2)).getSelectedIndex());
        // Pausing and starting again must keep the login form on screen.
        MIDletBridge.getMIDletAccess(messenger).pauseApp();
        MIDletBridge.getMIDletAccess(messenger).startApp();
        CountDownLatch shown = new CountDownLatch(1);
        // callSerially runs the runnable on the display's event thread after what is queued before
        // it, so a screen set by startApp is in place when the title is checked; the wait is at
        // most 5 s.
        Display.getDisplay(messenger).callSerially(shown::countDown);
        shown.await(5, TimeUnit.SECONDS);
        assertEquals("Inicio de Sesión", current().getTitle());
    }

    @Test
    public void logInStoresCredentialsAndListsContactsByPresence() throws Exception {
        List contacts = logIn("ana@hotmail.com", 0);
        // The ticker text comes from the ticker header MessengerServer adds to each answer.
        assertEquals("Bienvenido ana@hotmail.com", contacts.getTicker().getString());
        // The order follows from ana's contacts and their states in stubs/accounts.txt: the CE
        // events of the login put contacts with a presence above offline ones.
        String[] expected = {"eva@hotmail.com", "pepe@hotmail.com", "luis@hotmail.com", "marta@hotmail.com"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], contacts.getString(i));
        }
        // Login stores the address, the password and the terminal index as records 1 to 3 of the
        // jmsmessenger store; record 3 holds 0 for the first terminal.
        RecordStore store = RecordStore.openRecordStore("jmsmessenger", false);
        assertEquals("ana@hotmail.com", new String(store.getRecord(1)));
        assertEquals("ana", new String(store.getRecord(2)));
        assertEquals(0, store.getRecord(3)[0]);
    }

    @Test
    public void contactGoesFirstWhenOnlineAndLastWhenOffline() throws Exception {
        List contacts = logIn("ana@hotmail.com", 0);
        logInLuis();
        waitFor(() -> contacts.getString(0).equals("luis@hotmail.com"));
        assertEquals("luis@hotmail.com", contacts.getString(0));
        request("luis@hotmail.com", "bye").disconnect();
        waitFor(() -> contacts.getString(3).equals("luis@hotmail.com"));
        assertEquals("luis@hotmail.com", contacts.getString(3));
    }

    @Test
    public void nokiaSerie40FetchesEventsWithGetb() throws Exception {
        List contacts = logIn("marta@hotmail.com", 1);
        assertEquals("ana@hotmail.com", contacts.getString(0));
        assertEquals("luis@hotmail.com", contacts.getString(1));
        // Terminal 1 fetches events by polling with getb instead of a stream; none has been served
        // yet right after the login.
        assertFalse(server.served.contains("getb marta@hotmail.com OK "));
        awaitServed("getb marta@hotmail.com OK ");
        choose("Exit");
        awaitProgramEnd();
        // The 11 s wait leaves room for getb requests after Exit; the last getb must come before
        // the bye, so polling stopped once the program ended.
        Thread.sleep(11000);
        assertTrue(server.served.lastIndexOf("getb marta@hotmail.com OK ")
                < server.served.indexOf("bye marta@hotmail.com OK "));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // mala is not ana's password, so MessengerServer answers respuesta NO with an ERR body.
        submitLogin("ana@hotmail.com", "mala", 0);
        Alert alert = (Alert) await("Mensaje de Error");
        assertEquals("Error al introducir el nombre de usuario y/o contraseña.", alert.getString());
    }

    @Test
    public void loginShowsTheEmailCount() throws Exception {
        submitLogin("ana@hotmail.com", "ana", 0);
        // The count comes from the emails field of ana's line in stubs/accounts.txt, sent to the
        // client as the EM event.
        assertEquals("Tiene 3 emails.", ((Alert) await("Emails")).getString());
    }

    @Test
    public void receivedMessagesShowInOneAlert() throws Exception {
        logIn("ana@hotmail.com", 0);
        messageToAna("hola ana");
        Alert alert = (Alert) await("Mensajes:");
        assertEquals("luis@hotmail.com dice: hola ana", alert.getString());
        // A second message while the alert is up is appended to the same Alert; the expected text,
        // spaces included, is what the client builds.
        messageToAna("otra vez");
        waitFor(() -> alert.getString().endsWith("otra vez    "));
        assertEquals("luis@hotmail.com dice: hola ana luis@hotmail.com dice: otra vez    ", alert.getString());
    }

    @Test
    public void sentMessageReachesTheOtherAccountOrSaysItWasNotSent() throws Exception {
        // luis logs in first, so his stream receives ana's MSG line.
        BufferedReader luis = logInLuis();
        List contacts = logIn("ana@hotmail.com", 0);
        sendTo(contacts, "luis@hotmail.com", "hola luis");
        // MessengerServer writes MSG, the sender, an id, the name (the address while no name is
        // set) and the text, then a space and CRLF; readLine drops the CRLF, so the line ends in
        // the text and a space.
        assertTrue(awaitLine(luis, "MSG ana@hotmail.com ").endsWith(" hola luis "));
        // Port 1 refuses connections, so this send fails and the client reports it.
        System.setProperty("http.proxyPort", "1");
        sendTo(contacts, "luis@hotmail.com", "sin servidor");
        assertEquals("El mensaje para: luis@hotmail.com no ha sido enviado, vuelva a intentarlo.",
                ((Alert) await("Mensaje de Error")).getString());
        // bye ends luis's session, so he is offline for the next test.
        request("luis@hotmail.com", "bye").disconnect();
    }

    @Test
    public void addedContactAppearsInTheList() throws Exception {
        List contacts = logIn("nadie@hotmail.com", 0);
        choose("Enviar");
        choose("Añadir contacto");
        fill("Añadir cuenta", "nuevo@hotmail.com");
        await("Contactos");
        // The new contact arrives as a CI event through the receiver, so it shows up some time
        // after the list returns.
        waitFor(() -> contacts.size() == 1);
        assertEquals("nuevo@hotmail.com", contacts.getString(0));
    }

    @Test
    public void newNameGoesWithSpacesEncodedAndNamesMessages() throws Exception {
        BufferedReader luis = logInLuis();
        List contacts = logIn("ana@hotmail.com", 0);
        choose("Cambiar nombre");
        fill("Cambiar nombre", "Ana Maria");
        await("Contactos");
        sendTo(contacts, "luis@hotmail.com", "soy yo");
        // ren sends the name with its space encoded as %20; MessengerServer keeps it as sent and
        // puts it as the name in MSG lines.
        assertTrue(awaitLine(luis, "MSG ana@hotmail.com ").endsWith(" Ana%20Maria soy yo "));
        request("luis@hotmail.com", "bye").disconnect();
    }

    @Test
    public void everyKeyIsRefused() throws Exception {
        logIn("ana@hotmail.com", 0);
        choose("Introducir clave");
        fill("Introducir clave", "1234");
        // MessengerServer refuses every clave request, so any key gives this alert.
        assertEquals("Clave incorrecta...", ((Alert) await("Claves")).getString());
    }

    @Test
    public void clientPingsAfterEightP() throws Exception {
        // At 50 ms the stream sends a P after each 50 ms without events; the client is expected to
        // answer a run of them with a ping request.
        server.pingMillis = 50;
        logIn("ana@hotmail.com", 0);
        awaitServed("ping ana@hotmail.com OK ");
    }

    @Test
    public void lostStreamReconnectsAndGetsTheMissedMessage() throws Exception {
        logIn("ana@hotmail.com", 0);
        messageToAna("primero");
        await("Mensajes:");
        choose("OK");
        await("Contactos");
        // The next MSG to ana is cut after MSG with no line end and the stream closes; the client
        // must reconnect with rec2, whose ultmsg makes the server resend the messages with a
        // higher id.
        server.dropStream("ana@hotmail.com", false);
        messageToAna("perdido");
        assertEquals("luis@hotmail.com dice: perdido", ((Alert) await("Mensajes:")).getString());
    }

    @Test
    public void failedReconnectAsksToRetryAndNoExits() throws Exception {
        logIn("ana@hotmail.com", 0);
        // With the proxy on port 1, the reconnect after the drop fails and the client asks whether
        // to retry; restoring the port before Si lets the retry get the message.
        System.setProperty("http.proxyPort", "1");
        server.dropStream("ana@hotmail.com", false);
        messageToAna("sin conexion");
        await("Error de conexión");
        System.setProperty("http.proxyPort", port);
        choose("Si");
        assertEquals("luis@hotmail.com dice: sin conexion", ((Alert) await("Mensajes:")).getString());
        choose("OK");
        await("Contactos");
        // A cut stream makes the server drop the connection mid-answer; any exception escaping a
        // thread, the receiver included, is collected here, and none may occur.
        ArrayList<Throwable> died = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        server.dropStream("ana@hotmail.com", true);
        messageToAna("cortado");
        awaitReceiversEnd();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("[]", died.toString());
        // The client shows the error in an alert instead.
        await("Excepción al recibir:");
        choose("OK");
        await("Contactos");
        // Cable leads to the reconnect question; Si here brings the cut message, while No at the
        // end ends the program.
        choose("Cable");
        await("Error de conexión");
        choose("Si");
        assertEquals("luis@hotmail.com dice: cortado", ((Alert) await("Mensajes:")).getString());
        choose("OK");
        await("Contactos");
        choose("Cable");
        await("Error de conexión");
        choose("No");
        awaitProgramEnd();
    }

    @Test
    public void addressFormSendsItsDataToServices() throws Exception {
        logIn("ana@hotmail.com", 0);
        choose("Introducir datos");
        fill("Introducir datos", "Calle", "Mayor", "5");
        await("Contactos");
        // services@acme-labs.example has no account, so MessengerServer logs the text with (sin
        // cuenta) instead of an id; the line shows the form's fields joined with dots as the
        // client sends them.
        awaitServed("msg ana@hotmail.com OK services@acme-labs.example (sin cuenta): 6 .Calle.Mayor.5");
    }

    @Test
    public void exitOnTheLoginFormEndsWithNoRequest() throws Exception {
        // No request may be served between opening the program and leaving it from the login form.
        int served = server.served.size();
        await("Inicio");
        choose("OK");
        await("Inicio de Sesión");
        choose("Exit");
        awaitProgramEnd();
        assertEquals(served, server.served.size());
    }

    @Test
    public void exitOnASubScreenGoesBackAndOnTheListSaysBye() throws Exception {
        BufferedReader luis = logInLuis();
        logIn("ana@hotmail.com", 0);
        choose("Cambiar nombre");
        await("Cambiar nombre");
        choose("Exit");
        await("Contactos");
        choose("Exit");
        awaitLine(luis, "FLN ana@hotmail.com");
        awaitProgramEnd();
        request("luis@hotmail.com", "bye").disconnect();
    }

    @Test
    public void resumeAfterPauseShowsTheContactList() throws Exception {
        logIn("ana@hotmail.com", 0);
        choose("Introducir clave");
        await("Introducir clave");
        // Pausing on the key screen and starting again must bring back the contact list rather
        // than the screen that was left.
        MIDletBridge.getMIDletAccess(messenger).pauseApp();
        MIDletBridge.getMIDletAccess(messenger).startApp();
        await("Contactos");
    }
}
