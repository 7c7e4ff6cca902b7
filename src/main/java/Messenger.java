/*
 * MIDlet entry point and the whole user interface of the chat client. startApp builds the screens
 * and commands once and loads saved credentials from a record store, and commandAction routes each
 * command by comparing both the command and the screen it came from. Submitting the login form
 * saves the credentials, then creates and starts a MessengerSession or SeriesConnection according
 * to the chosen terminal, and later screens pass their input to that session. Other classes call
 * the public methods that edit the contact list, show alerts and set the ticker; SeriesConnection,
 * for example, uses setTickerText and showErrorAlertGlobal.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Messenger extends MIDlet implements CommandListener {

    private Command exitCommand;
    private Command sendCommand;
    private Command addContactCommand;
    private Command renameCommand;
    private Command passwordCommand;
    private Command cableCommand;
    private Command addressCommand;
    private Command yesCommand;
    private Command noCommand;
    private TextBox messageBox;
    private Display display;
    /**
     * Stays null until the login form is submitted; startApp on resume and destroyApp test it to
     * tell whether a session exists.
     */
    private MessengerSession connection;
    private Form loginForm;
    private Form errorForm;
    private Form addAccountForm;
    private Form renameForm;
    private Form passwordForm;
    private Form addressForm;
    private TextField userField;
    private TextField passwordField;
    private TextField newAccountField;
    private TextField newNameField;
    private TextField newPasswordField;
    private TextField streetTypeField;
    private TextField streetField;
    private TextField numberField;
    private ChoiceGroup terminalChoice;
    private Ticker ticker;
    /**
     * Created in the constructor so it exists before startApp; being IMPLICIT, selecting an entry
     * fires List.SELECT_COMMAND.
     */
    private List contactList;
    /**
     * Set by openMessageBox and read when the message box's send command fires.
     */
    private String recipient;
    /**
     * Opened and closed around each use; records 1, 2 and 3 hold username, password and terminal
     * index in that order.
     */
    private RecordStore recordStore;
    /**
     * Decides whether a login saves with setRecord on existing ids or with addRecord into an empty
     * store.
     */
    private boolean hasStoredCredentials;
    /**
     * Last constructed instance, which the static showErrorAlertGlobal needs; calling that before
     * construction throws NullPointerException.
     */
    private static Messenger instance;
    /**
     * Set by pauseApp so the next startApp restores the current screen instead of rebuilding
     * everything.
     */
    private boolean paused = false;
    
    
    public Messenger() {
        display = Display.getDisplay(this);
        contactList = new List("Contactos", Choice.IMPLICIT);
        hasStoredCredentials = false;
        instance = this;
    }

    
    /**
     * Appends at the end without first removing an entry of the same name and without the 20-entry
     * check, so duplicates can appear. If the icon fails to load, an alert is shown and the list
     * is left unchanged.
     */
    public final void addOfflineContact(String name) {
        Image img;
        try {
            img = Image.createImage("/icons/iconooffline.png");
            contactList.append(name,img);
        } catch (Exception ex)  {
            showErrorAlertGlobal("Excepción:", ex.toString());
            System.out.println("error en imagen. " + ex);
            ex.printStackTrace();
        }
    }

    
    /**
     * Returns 0 after deleting the first entry whose text equals name exactly, or -1 if there is
     * none; the add methods use this to tell a move from a new entry.
     */
    private int removeContact(String name) {
        System.out.println("Borrar contact");
        int tam = contactList.size();
        System.out.println("tamano=" + Integer.toString(tam));

        int a;
        // Stops at the first match, so a equal to tam means not found. Example: entries
        // "ann","bob" and name "bob" end with a = 1, and index 1 is deleted.
        for (a=0; a < tam && contactList.getString(a).compareTo(name)!=0; a++) {
        }

        System.out.println("a=" + Integer.toString(a));
        if (a < tam) {
            contactList.delete(a);
            return 0;
        } else {
            System.out.println("Contacto no encontrado para borrar.");
            return -1;
        }
    }

    
    /**
     * A fresh TextBox of up to 300 characters is built on each call; it shares the send and exit
     * commands, and commandAction recognises it by comparing against messageBox.
     */
    public final void openMessageBox(String name) {
        messageBox = new TextBox("Mensaje para: " + name, "", 300, TextField.ANY);
        messageBox.addCommand(sendCommand);
        messageBox.addCommand(exitCommand);
        messageBox.setCommandListener(this);
        display.setCurrent(messageBox);
        recipient = name;
    }

    
    /**
     * The listener is attached here because startApp does not attach one to errorForm.
     */
    public final void showErrorForm() {
        errorForm.setCommandListener(this);
        display.setCurrent(errorForm);
    }

    
    /**
     * Moves name to the top with the online icon, or adds it there if it was absent.
     */
    public final void addOnlineContact(String name) {
        int a = removeContact(name);
        Image img;
        try {
            // Only a name that was absent grows the list, so when 20 entries are already present
            // the bottom one is dropped. Example: 20 entries plus a new name deletes index 19 and
            // inserts at 0, leaving 20. An existing name is only moved, and the size stays the
            // same.
            if (a < 0 & contactList.size() >= 20) {
                contactList.delete(contactList.size() - 1);
            }
            img = Image.createImage("/icons/iconoonline.png");
            contactList.insert(0, name, img);
        } catch (Exception ex) {
            showErrorAlertGlobal("Excepción:", ex.toString());
            System.out.println("error en imagen. " + ex);
            ex.printStackTrace();
        }
    }

    
    /**
     * Same move-to-top and 20-entry rule as addOnlineContact, with a different icon.
     */
    public final void addPhoneContact(String name) {
        int a = removeContact(name);
        Image img;
        try {
            if (a < 0 & contactList.size() >= 20) {
                contactList.delete(contactList.size() - 1);
            }
            img = Image.createImage("/icons/iconotel.png");
            contactList.insert(0, name, img);
        } catch (Exception ex) {
            showErrorAlertGlobal("Excepción:", ex.toString());
            System.out.println("error en imagen. " + ex);
            ex.printStackTrace();
        }
    }

    
    /**
     * Same move-to-top and 20-entry rule as addOnlineContact, with a different icon.
     */
    public final void addNoDispContact(String name) {
        int a = removeContact(name);
         Image img;
        try {
            if (a < 0 & contactList.size() >= 20) {
                contactList.delete(contactList.size() - 1);
            }
            img =Image.createImage("/icons/icononodisp.png");
            contactList.insert(0, name, img);
        } catch (Exception ex) {
            showErrorAlertGlobal("Excepción:", ex.toString());
            System.out.println("error en imagen. " + ex);
            ex.printStackTrace();
        }
    }

    
    /**
     * Moves name to the bottom with the offline icon; inserting at size() appends, and no cap is
     * applied.
     */
    public final void addContactLast(String name) {
        removeContact(name);
        Image img;
        try {
            img = Image.createImage("/icons/iconooffline.png");
            contactList.insert(contactList.size(), name, img);
        } catch (Exception ex) {
            showErrorAlertGlobal("Excepción:", ex.toString());
            System.out.println("error en imagen. " + ex);
            ex.printStackTrace();
        }
    }

    
    /**
     * When an Alert is already showing, compared by its exact runtime class name, the new text is
     * appended so several messages collect in one alert. Otherwise a new alert with no timeout is
     * shown; under MIDP, dismissing it returns to the screen that was current. The sound plays in
     * both cases.
     */
    public final void showMessageAlert(String contact, String message) {
        Displayable current;
        current = display.getCurrent();
        String clase = current.getClass().getName();
        System.out.println("clase: " + clase);
        if (clase.compareTo("javax.microedition.lcdui.Alert") == 0) {
            Alert alert = (Alert) current;
            alert.setString(alert.getString() + " "+contact + " dice: " + message +
                            "    ");
        } else {
            Alert alert = new Alert("Mensajes:", contact + " dice: " + message, null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        }
        AlertType.INFO.playSound(display);
    }

    
    /**
     * With no timeout the alert stays until the user dismisses it, and then the screen that was
     * current returns.
     */
    public final void showErrorAlert(String title, String error) {
        Alert alert = new Alert(title, error, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
        AlertType.INFO.playSound(display);
    }

    
    public static final void showErrorAlertGlobal(String title, String error) {
       instance.showErrorAlert(title, error);
    }    
    
    
    /**
     * The ticker exists only after the first startApp; calling this earlier throws
     * NullPointerException. Login form and contact list share it, so the text shows on both.
     */
    public final void setTickerText(String string) {
        ticker.setString(string);
    }

    
    /**
     * Uses the default timeout; afterwards the display always goes to loginForm, whatever was
     * showing before.
     */
    public final void showInfoAlert(String title, String info) {
        Alert alert = new Alert(title, info, null, AlertType.INFO);
        display.setCurrent(alert, loginForm);
        AlertType.INFO.playSound(display);
    }

    
    /**
     * A resume after pauseApp only restores a screen and its listener; a first start builds every
     * form and command.
     */
    protected final void startApp() {
        if (paused)  {
            display = Display.getDisplay(this);
            // A null connection means login was never submitted, so the user goes back to the
            // login form.
            display.setCurrent(connection == null ? loginForm : contactList);
            contactList.setCommandListener(this);
            paused = false;
        } 
        else {
            ticker = new Ticker("www.acme-labs.example");
            loginForm = new Form("Inicio de Sesión");
            String username = "";
            String password = "";
            // Only element 0 is used, as the terminal choice index; it is two bytes long to match
            // what the login handler stores.
            byte[] terminalByte = new byte[2];
            byte[] recordBuffer;
            try {
                recordStore = RecordStore.openRecordStore("jmsmessenger", true);
                // A missing store or record, or any read error, jumps to the defaults below, so
                // partly saved data is treated as none.
                recordBuffer = recordStore.getRecord(1);
                username = new String(recordBuffer);

                recordBuffer = recordStore.getRecord(2);
                password = new String(recordBuffer);

                recordBuffer = recordStore.getRecord(3);
                terminalByte = recordBuffer;

                recordStore.closeRecordStore();
                // Set only after all three records were read.
                hasStoredCredentials = true;
            } catch (Exception ex) {
                System.out.println("Error al leer del recordset");
                username = "@hotmail.com";
                password = "";
                // Index 0 selects the first terminal entry.
                terminalByte[0] = 0;
                hasStoredCredentials = false;
            }

            userField = new TextField("Usuario: ", username, 50, TextField.EMAILADDR);
            newAccountField = new TextField("Usuario: ", "@hotmail.com", 50, TextField.EMAILADDR);
            passwordField = new TextField("Clave: ", password, 15, TextField.PASSWORD);
            newNameField = new TextField("Nuevo nombre: ", "", 100, TextField.ANY);
            newPasswordField = new TextField("Clave: ", "", 20, TextField.ANY);
            terminalChoice = new ChoiceGroup("Terminal:", Choice.EXCLUSIVE);
            terminalChoice.append("MIDP1.0", null);
            terminalChoice.append("Nokia Serie 40", null);
            // The stored byte comes from getSelectedIndex, so it is 0 or 1; any other value would
            // make setSelectedIndex throw.
            terminalChoice.setSelectedIndex(terminalByte[0], true);

            loginForm.append(userField);
            loginForm.append(passwordField);
            loginForm.append(terminalChoice);
            loginForm.append("El nombre de usuario y contraseña serán almacenados en el móvil para futuros inicios de sesión.");
            loginForm.setTicker(ticker);

            exitCommand = new Command("Exit", Command.EXIT, 1);
            sendCommand = new Command("Enviar", Command.OK, 1);
            addContactCommand = new Command("Añadir contacto", Command.HELP, 1);
            renameCommand = new Command("Cambiar nombre", Command.SCREEN, 1);
            passwordCommand = new Command("Introducir clave", Command.SCREEN, 2);
            cableCommand = new Command("Cable", Command.SCREEN, 3);
            addressCommand = new Command("Introducir datos", Command.SCREEN, 4);
            yesCommand = new Command("Si", Command.SCREEN, 1);
            noCommand = new Command("No", Command.SCREEN, 2);
            loginForm.addCommand(sendCommand);
            loginForm.addCommand(exitCommand);
            loginForm.setCommandListener(this);

            // Because showInfoAlert names loginForm as the next screen, this is what first puts
            // the login form on the display.
            showInfoAlert("Inicio", "JMSMEssenger v2.5.6. Software desarrollado por Acme Labs www.acme-labs.example");

            errorForm = new Form("Error de conexión");
            errorForm.append("Se ha perdido la conexion. ¿Desea restablecerla?");
            errorForm.addCommand(yesCommand);
            errorForm.addCommand(noCommand);

            addAccountForm = new Form("Añadir cuenta");
            addAccountForm.append(newAccountField);
            addAccountForm.addCommand(exitCommand);
            addAccountForm.addCommand(sendCommand);

            // Menu general de mensajería
            contactList.setTicker(ticker);
            // The list's listener is attached on login and on each return to the list, not here.
            contactList.addCommand(sendCommand);
            contactList.addCommand(exitCommand);
            contactList.addCommand(addContactCommand);
            contactList.addCommand(renameCommand);
            contactList.addCommand(passwordCommand);
            contactList.addCommand(cableCommand);
            contactList.addCommand(addressCommand);

            renameForm = new Form("Cambiar nombre");
            renameForm.append(newNameField);
            renameForm.addCommand(exitCommand);
            renameForm.addCommand(sendCommand);

            passwordForm = new Form("Introducir clave");
            passwordForm.append(newPasswordField);
            passwordForm.append("Para conseguir una clave:");
            passwordForm.append("Spain: Enviar EN SEPOMO a 5522 por SMS. Coste: 0.9e + iva");
            passwordForm.append("Spain: Llamar al 905 44 5555. Coste 0.75e(fijo, 1.06e (móvil) + iva");
            passwordForm.append("United Kingdom: Send SEPOMO to 69569 via SMS. Cost: 1,00pound + sms ");
            passwordForm.append("Chile: Enviar EN SEPOMO a 7887 por SMS. Coste: CHI 612 inc iva");
            passwordForm.append("Venezuela: Enviar EN SEPOMO a 7766 por SMS. Coste: $BOL 2900");
            passwordForm.append("Portugal: Enviar EN SEPOMO a 4224 por SMS. Coste: 1,68e + iva");
            passwordForm.append("Resto del mundo: Realizar compra a traves de: www.softonic.es");
            passwordForm.append("Resto del mundo: Debe acceder a la seccion Comprar clave en www.sepomo.com");
           passwordForm.addCommand(exitCommand);
            passwordForm.addCommand(sendCommand);

                        // Collects three address fields that the send handler joins into one
                        // message.
                        addressForm = new Form("Introducir datos");
                        streetTypeField = new TextField("Tipo de via: ","",10,TextField.ANY);
                        streetField = new TextField("Calle: ","",50,TextField.ANY);
                        numberField = new TextField("Numero: ","",50,TextField.NUMERIC);
                        addressForm.append(streetTypeField);
                        addressForm.append(streetField);
                        addressForm.append(numberField);
                        addressForm.addCommand(exitCommand);
                        addressForm.addCommand(sendCommand);

        }
    }

    
    protected final void pauseApp() {
        paused = true;
    }

    
    protected final void destroyApp(boolean unconditional) {
        // No session exists yet when leaving from the login screen
        if (connection != null) {
            connection.disconnect();
        }
    }

    
    /**
     * The checks are independent ifs, not else-ifs, but each compares a different command or
     * screen, so one event reaches at most one action of each kind.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            // Exit from any secondary screen returns to the contact list instead of quitting.
            if (d == messageBox | d == addAccountForm | d == renameForm |
                d == passwordForm | d == addressForm) {
                display.setCurrent(contactList);
                contactList.setCommandListener(this);
            }
            // destroyApp runs before notifyDestroyed so an open session is disconnected first.
            if (d == loginForm | d == contactList) {
                destroyApp(false);
                notifyDestroyed();
            }
        }
        

        // The list's implicit selection and the shared send command lead to the same handling,
        // told apart by the source screen d.
        if ((c == sendCommand) | (c == List.SELECT_COMMAND)) {
            if (d == loginForm) {
                String username = userField.getString();
                try {
                    byte[] terminal = new byte[2];
                    terminal[0] = (byte) terminalChoice.getSelectedIndex();

                    recordStore = RecordStore.openRecordStore("jmsmessenger", true);
                    // In an empty store the three addRecord calls receive ids 1, 2 and 3, matching
                    // the getRecord ids read in startApp.
                    if (!hasStoredCredentials) {
                        int id = recordStore.addRecord(username.getBytes(), 0, username.getBytes().length);
                        System.out.println("RID: " + Integer.toString(id));

                        String password = passwordField.getString();
                        id = recordStore.addRecord(password.getBytes(), 0, password.getBytes().length);
                        System.out.println("RID: " + Integer.toString(id));

                        id = recordStore.addRecord(terminal, 0, 2);
                        System.out.println("RID: " + Integer.toString(id));
                    } else {
                        // Later logins overwrite the same three ids in place.
                        recordStore.setRecord(1, username.getBytes(), 0, username.getBytes().length);
                        String password = passwordField.getString();
                        recordStore.setRecord(2, password.getBytes(), 0, password.getBytes().length);
                        recordStore.setRecord(3, terminal, 0, 2);
                    }

                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                    System.out.println("Excepcion al almacenar: " + ex);
                }

                setTickerText("Conectando...");
                contactList.setCommandListener(this);
                display.setCurrent(contactList);

                // The second terminal entry selects the polling SeriesConnection; any other choice
                // uses the plain session.
                if (terminalChoice.getSelectedIndex() == 1) {
                    connection = new SeriesConnection(this,
                            userField.getString(),
                            passwordField.getString());
                } else {
                    connection = new MessengerSession(this,
                            userField.getString(),
                            passwordField.getString());
                }
                connection.start();
                System.out.println("Activacion de contactos");
            }

            // getSelectedIndex returns -1 on an empty list, so no message box opens then.
            if (d == contactList & contactList.getSelectedIndex() >= 0) {
                openMessageBox(contactList.getString(contactList.getSelectedIndex()));
            }
            // The text is cleared but the box stays on screen, ready for the next message to the
            // same recipient.
            if (d == messageBox) {
                connection.sendMessage(recipient, messageBox.getString());
                messageBox.setString("");
            }
            if (d == addAccountForm) {
                connection.addContact(newAccountField.getString());
                contactList.setCommandListener(this);
                display.setCurrent(contactList);
            }
            if (d == renameForm) {
                connection.renameContact(newNameField.getString());
                contactList.setCommandListener(this);
                display.setCurrent(contactList);
            }
            // Only the listener is reset; the key form stays on screen after submission.
            if (d == passwordForm) {
                connection.validateKey(newPasswordField.getString());
                contactList.setCommandListener(this);
            }
            if (d == addressForm) {
                // The three fields are joined with dots after a fixed prefix and sent as an
                // ordinary message to a fixed service address.
                connection.sendMessage("services@acme-labs.example","6 ."+streetTypeField.getString()+"."+streetField.getString()+"."+numberField.getString());
                contactList.setCommandListener(this);
                display.setCurrent(contactList);
            }

        }

        if (c == addContactCommand) {
            addAccountForm.setCommandListener(this);
            display.setCurrent(addAccountForm);
        }

        if (c == renameCommand) {
            renameForm.setCommandListener(this);
            display.setCurrent(renameForm);
        }
        if (c == passwordCommand) {
            passwordForm.setCommandListener(this);
            display.setCurrent(passwordForm);
        }
        if (c == addressCommand) {
            addressForm.setCommandListener(this);
            display.setCurrent(addressForm);
        }
        // Shows the reconnect prompt; the contact list is reached only after login, so connection
        // is set by then.
        if (c == cableCommand) {
            errorForm.setCommandListener(this);
            display.setCurrent(errorForm);
        }
        // Reconnects the existing session and returns to the contact list.
        if (c == yesCommand) {
            System.out.println("Restableciendo conexion");
            connection.reconnect();
            contactList.setCommandListener(this);
            display.setCurrent(contactList);
        }
        // Declining the reconnect prompt ends the MIDlet.
        if (c == noCommand) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

}
