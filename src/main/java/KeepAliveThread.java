/**
 * Keeps a MessengerSession alive in one of two modes, chosen once in run by isPolling. For a
 * non-polling session, each cycle pauses the session and waits on this thread's monitor for up to
 * 60 seconds; wakeUp can end that wait early. The counter reaches 8 after eight cycles, so the
 * ninth cycle calls ping and resets it. When the session stops running and is not closing, it
 * calls reconnect. A polling session must be a SeriesConnection or the cast fails; it gets
 * reconnect every 10 seconds, with true passed only on the first call. requestStop sets a volatile
 * flag that the outer loops check.
 */
public final class KeepAliveThread extends Thread {
    private MessengerSession connection;
    private int missedPings;
    private volatile boolean stopped;


    public KeepAliveThread(MessengerSession session) {
        connection = session;
        missedPings = 0;
        stopped = false;
    }

    
    public final void requestStop() {
        stopped = true;
    }
    
    
    public final synchronized void wakeUp() {
        try {
            notify();
        } catch (Exception ex) {
            
        }
    }
    
    
    public final synchronized void waitForPing() {
        try {
            wait(60000);
        } catch (Exception ex) {
            
        }
    }
    
    
    public final void run() {
        
        if (!connection.isPolling()) {
            System.out.println("MIDP1.0");
            while (!stopped) {
                while (connection.isRunning()) {
                    System.out.println("Entrada en bucle ping.");
                    System.gc();
                    connection.pause();
                    try {
                        waitForPing();
                    } catch (Exception ex) {
                        
                    }
                    
                    if (missedPings >= 8) {
                        connection.ping();
                        missedPings = 0;
                    } else {
                        missedPings++;
                    }
                }
                if (!connection.isClosing()) {
                    connection.reconnect();
                }
            }
        } 
        
        else {
            System.out.println("Nokia Serie 40");
            try  {
                sleep(10000);
            } catch (Exception ex) { }
            boolean dialog = true;
            while (!stopped) {
                System.gc();
                ((SeriesConnection) connection).reconnect(dialog);
                dialog = false;
                try  {
                    sleep(10000);
                } catch (Exception ex)  { }
            }
        }
    }

}
