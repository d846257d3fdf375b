package unnamed;

import java.util.Hashtable;

/**
 * One request queued on the TransportEngine: the payload, where it goes and who gets the answer.
 */
public final class TransactionWork {

    private static int lastId;

    /** A number, unique in the run. */
    public final String id;
    /** The request name, then key=value elements. */
    public final String[] payload;
    public int messageFormat = 1;
    public final ClientSession owner;
    public final Object userData;
    public int retryCount;
    /** Above 0 the work is sent before the queued ones. */
    public int priority;
    public String url;
    public short connMode;
    public String contentType = "text/plain; charset=utf-8";
    public Hashtable headers;

    public TransactionWork(ClientSession owner, String[] payload, Object userData) {
        synchronized (TransactionWork.class) {
            id = String.valueOf(++lastId);
        }
        this.owner = owner;
        this.payload = payload;
        this.userData = userData;
    }

    public void setHeader(String name, String value) {
        if (headers == null) {
            headers = new Hashtable();
        }
        headers.put(name, value);
    }
}
