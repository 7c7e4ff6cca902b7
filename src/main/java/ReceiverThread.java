/**
 * Reads lines from a MessengerSession in a loop and routes each Reply by its command prefix to
 * session callbacks: contact entries, presence changes, messages, errors and mail counts. run
 * calls readMessage until running is cleared, then calls closePreviousConnections. A null read
 * ends the loop only for a polling session; a non-polling session just reads again.
 */
public final class ReceiverThread extends Thread {
    private MessengerSession connection;
    private boolean running;
    
    public ReceiverThread(MessengerSession session) {
        connection = session;
        running = true;
        wakeUp();
    }
    
    
    public final void stopRunning() {
        running = false;
    }
    
    
    public final synchronized void wakeUp() {
        try {
            notify();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }
    
    
    public final void run() {
        Reply response = null;
        while (running) {
            response = connection.readMessage();
            System.out.println(response);
            // The polling session's readMessage returns null at the end of each response stream,
            // so each receiver serves one request.
            if (connection.isPolling() & (response == null)) {
                System.out.println("Notificador terminado...");

                stopRunning();
                wakeUp();
            } else if (response != null) {
                System.out.println("<<< " + response);
                String prefix = response.getCommand();
                if (prefix != null) {

                    if (prefix.compareTo("CI") == 0) {
                        System.out.println("Dentro de CI");
                        connection.onContact(response.getParam(0), response.getParam(1));
                    }

                    if (prefix.compareTo("CE") == 0) {
                        System.out.println("Cambio de estado");
                        connection.onPresence(response.getParam(0), response.getParam(1));
                    }

                    // NLN takes the contact from param 1 and FLN from param 0; both pass their
                    // prefix as the new state.
                    if (prefix.compareTo("NLN") == 0) {
                        connection.onPresence(response.getParam(1), "NLN");
                    }

                    if (prefix.compareTo("FLN") == 0) {
                        connection.onPresence(response.getParam(0), "FLN");
                    }

                    if (prefix.compareTo("MSG") == 0) {
                        System.out.println("MSG numero: "+response.getParam(1));
                        // Param 1 must be numeric; otherwise parseInt throws NumberFormatException
                        // out of run, which ends this thread.
                        connection.onMessage(response.getParam(0), response.getTextFrom(3), Integer.parseInt(response.getParam(1)));
                    }

                    // This resume pairs with the pause call in KeepAliveThread's loop.
                    if (prefix.compareTo("P") == 0) {
                        System.out.println("PING recibido");
                        connection.resume();
                    }

                    if (prefix.compareTo("ERR") == 0) {
                        String code = response.getParam(0);
                        // Codes "0" and "1" show a fixed message and disconnect; any other code
                        // shows the server text from param 1 onward.
                        if (code.compareTo("0") == 0) {
                            connection.showError("Error al introducir el nombre de usuario y/o contraseña.");
                            connection.disconnect();
                        } 
                        
                        else if (code.compareTo("1") == 0) {
                            connection.showError("Error de conexión, por favor, vuelva a intentarlo.");
                            connection.disconnect();
                        } else {
                            connection.showError(response.getTextFrom(1));
                        }
                    }

                    if (prefix.compareTo("EM") == 0) {
                        connection.onEmails(response.getParam(0));
                    }


                    if (prefix.compareTo("OUT2") == 0) {
                        System.out.println("Conexion cerrada");
                        try {
                            // wait needs this monitor; wakeUp can end the 5-second delay early.
                            synchronized (this) {
                                wait(5000);
                            }
                        } catch (Exception ex) {  }
                        
                        if (!connection.isClosing())  {
                            connection.reconnect();
                        }
                    }

                }
            }
        }
        System.out.println("Notificador Terminado.");
        connection.closePreviousConnections();
    }
}
