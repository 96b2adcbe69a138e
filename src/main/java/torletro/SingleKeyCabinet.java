package torletro;

/**
 * Handles a single-key cabinet; in RFID mode the work is passed to the key session.
 *
 */
public class SingleKeyCabinet {

    private WorkerThread wt;
    private KeySessionHandler session;
    private KeyStatus status;

    /**
     * Static, so this flag is shared by every cabinet and by anything else in the program that
     * sets it.
     */
    public static boolean pauseReadStatus;
    public static boolean isValidKey;
        
    public SingleKeyCabinet( WorkerThread workerThread, KeyStatus status ) {
        wt = workerThread;
        // The session is captured once. A later change to workerThread.keySession is not seen
        // here.
        session = workerThread.keySession;
        this.status = status;
    }

    public void processSingleKeyCabinet() throws Exception {
        // Outside RFID mode this method does nothing.
        if ( WorkerThread.isRFIDMode ) {
            handleRFIDMode();
        }
    }
    
    private void handleRFIDMode() throws Exception {
        session.makeMusic();
    }
    
}
