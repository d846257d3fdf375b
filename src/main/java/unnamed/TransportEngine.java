/*
 * Queues transaction work items and sends them over HTTP on a background thread, then hands each
 * response or error code back to the work's owner when one is set. getInstance returns one shared
 * engine. addWork appends an item to the outbound queue, or prepends it for priority work, and
 * wakes the send thread. The send thread encodes the head item's payload, sends it through
 * sendRequest and sendPlainHttp, parses the reply and calls the owner's receiveServerMessage
 * before removing the item. A second minimum-priority thread drains the inbound queue and uses
 * checkTimeout to replace the send thread when one item runs over 90 seconds. start must run
 * before work is accepted, since addWork drops items while the static suspended flag is true.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class TransportEngine
{
    /**
     * Starts true, so addWork discards anything queued before start clears it. stop sets it again
     * before shutting the threads down.
     */
    public static boolean suspended = true;
    
    /**
     * Holds TransactionWork items in send order, and sendLoop only ever works on the first
     * element. addWork and removeFromOutQueue change it under queueLock.
     */
    private Vector outQueue = null;
    /**
     * receiveLoop reads elements as ResponseParser. removeOwnedElements reads the same elements as
     * TransactionWork.
     */
    private Vector inQueue = null;
    
    /**
     * Both threads are null until start and are reset to null by stop. addWork and checkTimeout
     * may also create a new send thread.
     */
    private EngineThread recvThread;
    private EngineThread sendThread;
    
    /**
     * connMode and connUrl keep the last mode and effective URL, so setConnectionMode can tell
     * whether the previous connection must be closed.
     */
    private short connMode;
    private String connUrl;
    
    /**
     * The persistent socket and its two streams are set together by openPersistentSocket and
     * nulled together in closePersistentSocket's finally block.
     */
    private Connection connection;
    private InputStream inStream;
    private OutputStream outStream;
    
    /**
     * These are defaults. The constructor overwrites both from the "NetConnMode" setting, reading
     * element 0 as the mode and element 1 as the timeout, with the current value passed as the
     * parse fallback.
     */
    public static short netConnTimeout = 0;
    public static short netConnMode = 0;
    
    private static TransportEngine instance;
    public ClientSession session = null;
    
    /**
     * Set to 1 by start and to 0 by stop. start returns early while it is 1.
     */
    private short running = 0;
    
    /**
     * Guards additions to the outbound queue and removals from it, so addWork, removeFromOutQueue
     * and getMyElements do not interleave on it.
     */
    private Object queueLock = new Object();
    
    /**
     * The item sendLoop is working on. sendLoop compares it with the queue head to decide whether
     * the cached encoded message can be reused. removeOwnedElements never removes this item.
     */
    public TransactionWork currentWork = null;
    
    private TransportEngine(final ClientSession session)
    {
        this.session = session;
        this.outQueue = new Vector(1, 1);
        this.inQueue = new Vector(2, 2);
        // The default string is built as mode;timeout, so a missing setting leaves both statics
        // unchanged after parsing.
        final String[] value = StringUtil.split(StringUtil.getSetting("NetConnMode", netConnMode + ";" + netConnTimeout));
        netConnMode = (short) StringUtil.parseInt(value[0], netConnMode);
        netConnTimeout = (short) StringUtil.parseInt(value[1], netConnTimeout);
    }
    
    /**
     * Synchronized so two concurrent first calls cannot create two engines. A later call only
     * swaps in the new session, and the existing queues, threads and connection state carry over.
     */
    public static synchronized TransportEngine getInstance(final ClientSession session)
    {
        if (instance != null)
            instance.session = session;
        else
        {
            Log.info("OZC_TransportEngine.getInstance() No engine exists, creating a new one.");
            instance = new TransportEngine(session);
        }
        return instance;
    }
    
    /**
     * Idempotent while running. It creates each thread only if its field is null and always
     * returns true. Clearing suspended here is what lets addWork start queuing.
     */
    public final boolean start()
    {
        Log.info("Starting Engine");
        if (this.running == 1)
        {
            Log.info("OZC_TransportEngine.startEngine() Engine is running already");
            return true;
        }
        suspended = false;
        if (this.recvThread == null)
            this.recvThread = this.startThread(1);
        if (this.sendThread == null)
            this.sendThread = this.startThread(2);
        this.running = 1;
        return true;
    }
    
    /**
     * A non-forced stop is ignored while the session reports it is not idle. Queues are cleared
     * and suspended is set before the threads are shut down, so work added during shutdown is
     * dropped instead of queued.
     */
    public final void stop(final boolean force)
    {
        Log.info("Stopping Engine");
        if (!force && !this.session.isIdle())
            return;
        Log.info("OZC_TransportEngine.stopEngine() No active sessions, stopping");
        this.inQueue.removeAllElements();
        this.outQueue.removeAllElements();
        suspended = true;
        if (this.recvThread != null)
        {
            this.recvThread.shutdown();
            this.recvThread = null;
        }
        if (this.sendThread != null)
        {
            this.sendThread.shutdown();
            this.sendThread = null;
        }
        this.closeAllConnections();
        this.running = 0;
    }

    
    // type 1 runs the receive loop, type 2 the send loop
    private EngineThread startThread(final int type)
    {
        // The anonymous EngineThread picks its loop from type. Any other type value runs nothing
        // and the thread ends at once. Exceptions that escape a loop are logged here and end that
        // thread.
        final EngineThread engineThread = new EngineThread(type)
        {
            public final void run()
            {
                try
                {
                    if (this.type == 1)
                    {
                        Log.info("Engine - Started mRecvMsgThread");
                        TransportEngine.this.receiveLoop(this);
                        Log.info("Engine - Released mRecvMsgThread");
                    }
                    else if (this.type == 2)
                    {
                        Log.info("Engine - Started mSendMsgThread");
                        TransportEngine.this.sendLoop(this);
                        Log.info("Engine - Released mSendMsgThread");
                    }
                }
                catch (Exception ex)
                {
                    Log.error("Engine::run th=" + this.type, ex);
                }
            }
        };
        // Only the Runnable is returned, so later shutdown and wakeUp calls go through
        // EngineThread, not through this Thread object.
        final Thread thread = new Thread(engineThread);
        // keeps network work behind other threads
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        try
        {
            // Pauses the caller for 100 ms after the thread starts. An interruption only cuts the
            // pause short.
            Thread.sleep(100L);
        }
        catch (InterruptedException ex)
        {}
        return engineThread;
    }
    
    /**
     * Each pass handles only the queue head. On success the head is removed and its owner gets
     * code 0. On a send failure that canRetry allows, the head stays in place and the encoded
     * bytes stay in message, so the next pass resends without encoding again. Every other failure
     * reaches the outer catch, which removes the item and reports an error code.
     */
    private void sendLoop(final EngineThread engineThread)
    {
        // Declared outside the loop so the encoded bytes survive between passes for retries of the
        // same head item.
        byte[] message = null;
        while (!engineThread.stopped)
        {
            Log.debug("Work - tc=" + Thread.activeCount());
            TransactionWork transactionWork = null;
            // -1 means no specific code was chosen. The outer catch then reports 2009.
            int errorCode = -1;
            try
            {
                if (!this.outQueue.isEmpty())
                {
                	Log.info("que is not empty");
                    // Waits 200 ms before every attempt, which also spaces out retries of the same
                    // item.
                    Thread.sleep(200L);
                    Log.info("OZC_TransportEngine.runSendMessage - work it");
                    // a new head of the queue needs its message encoded again
                    if (this.currentWork != this.outQueue.firstElement())
                    {
                        transactionWork = (TransactionWork)this.outQueue.firstElement();
                        message = null;
                        this.currentWork = transactionWork;
                    }
                    else
                    {
                        transactionWork = this.currentWork;
                    }
                    // Stamped so checkTimeout on the receive thread can measure how long this item
                    // has been running. It is reset to 0 after the pass unless the thread was
                    // stopped.
                    engineThread.workStartTime = System.currentTimeMillis();
                    if (message == null)
                    {
                        try
                        {
                            // Payloads longer than 10000 entries get a memory cleanup before
                            // encoding.
                            if (transactionWork.payload.length > 10000)
                            {
                                StringUtil.freeMemory();
                            }
                            message = RequestEncoder.encode(transactionWork.payload, transactionWork.messageFormat);
                        }
                        catch (Throwable encodeError)
                        {
                            Log.error("Msg render failed", encodeError);
                            message = null;
                            if (encodeError instanceof OutOfMemoryError)
                            {
                                StringUtil.freeMemory();
                                try
                                {
                                    message = RequestEncoder.encode(transactionWork.payload, transactionWork.messageFormat);
                                }
                                catch (Throwable retryError)
                                {
                                    // When the second attempt also fails, the owner gets 2010
                                    // here. Because message stays null, the 2004 path below also
                                    // runs, and the outer catch then reports 2004 to the same
                                    // owner.
                                    transactionWork.owner.receiveServerMessage(2010, "", null, transactionWork.userData);
                                    System.gc();
                                    message = null;
                                }
                            }
                        }
                    }
                    // Wrapped in its own try so a failure while building the trace line cannot
                    // abort the send.
                    try
                    {
                        Log.trace(new StringBuffer().append("OZC_TransportEngine.runSendMessage() msg out: ").append((message == null) ? "[NULL]" : ((message.length == 0) ? "empty" : ((message.length < 10000) ? StringUtil.bytesToString(message) : "Message too large to be displayed."))).toString());
                    }
                    catch (Exception ex)
                    {
                        Log.error("OZC_TransportEngine.runSendMessage", ex);
                    }
                    // A null message can only come from a failed encode. errorCode is set before
                    // the throw so the outer catch reports 2004 and not the default 2009.
                    if (message == null)
                    {
                        Log.info("OZC_TransportEngine.runSendMessage ERROR WVCSP: WVPrimitive not supported for this binding");
                        errorCode = 2004;
                        throw new IllegalArgumentException("Unsupported transaction, empty send message");
                    }
                    if (message.length < 10000)
                    {
                        Log.trace(new StringBuffer().append("MO: '").append(StringUtil.bytesToString(message)).append("'").toString());
                    }
                    else
                    {
                        Log.trace("MO: Message is too big to be displayed.");
                    }
                    if (message.length > 10000)
                    {
                        System.gc();
                    }
                    boolean failed = false;
                    Object response = null;
                    try
                    {
                        // The third argument is ignored by sendMessage. Non-200 HTTP replies come
                        // back as an IOException whose text contains "HTTP status".
                        response = this.sendMessage(message, transactionWork, false);
                        Log.trace(new StringBuffer().append("MT: '").append(StringUtil.bytesToString((byte[])response)).append("'").toString());
                    }
                    catch (Throwable sendError)
                    {
                        int sendErrorCode = 0;
                        if (sendError instanceof OutOfMemoryError)
                        {
                            Log.info("caughtThrowable2: OUT OF MEMORY");
                            throw sendError;
                        }
                        failed = true;
                        if (!engineThread.stopped)
                        {
                            // HTTP failures map to 200202 plus the numeric work id, for example id
                            // "5" gives 200207. They are thrown even when a retry is allowed,
                            // although canRetry has still counted the attempt.
                            if (sendError instanceof IOException && sendError.toString().indexOf("HTTP") > -1)
                            {
                                sendErrorCode = 200202 + Integer.parseInt(transactionWork.id);
                            }
                            else if (sendError instanceof SecurityException)
                            {
                                // A SecurityException is thrown straight through as 2008 and is
                                // never retried.
                                sendErrorCode = 2008;
                            }
                            // canRetry increments retryCount on every call. If the count starts at
                            // 0, three plain failures are kept for retry and the fourth is
                            // reported as 2009.
                            final boolean canResend = canRetry(transactionWork);
                            if (!canResend)
                            {
                                Log.info(new StringBuffer().append("OZC_TransportEngine.runSendMessage caught an exception:").append(sendError.toString()).append(", throwing it...").toString());
                                sendErrorCode = (errorCode = 2009);
                            }
                            if (sendErrorCode != 0)
                            {
                                Log.info(new StringBuffer().append("OZC_TransportEngine.runSendMessage Error while sending: ").append(sendErrorCode).toString());
                                errorCode = sendErrorCode;
                                throw sendError;
                            }
                            if (!canResend)
                            {
                                Log.info(new StringBuffer().append("OZC_TransportEngine.runSendMessage Unknown Error while sending: ").append(sendErrorCode).toString());
                                errorCode = 2003;
                                throw sendError;
                            }
                        }
                    }
                    // A failure kept for retry sets failed without throwing, so this block is
                    // skipped and the item stays at the head for the next pass.
                    if (!failed && !engineThread.stopped)
                    {
                        Log.debug("Message Sent");
                        ResponseParser responseParser = null;
                        // Only a non-empty response is parsed. A null or empty response still
                        // counts as success, and the owner gets code 0 with a null parser.
                        if ((response instanceof String && response != null && ((String)response).length() > 0) || (response instanceof byte[] && response != null && ((byte[])response).length > 0))
                        {
                            try
                            {
                                if (response instanceof String)
                                {
                                    Log.trace(new StringBuffer().append("OZC_TransportEngine.runSendMessage() msg in: ").append(StringUtil.bytesToString(((String)response).getBytes())).toString());
                                }
                                else
                                {
                                    Log.trace(new StringBuffer().append("OZC_TransportEngine.runSendMessage() msg in: ").append(StringUtil.bytesToString((byte[])response)).toString());
                                }
                            }
                            catch (Exception logError)
                            {
                                Log.error("OZC_TransportEngine.runSendMsg", logError);
                            }
                            if (response instanceof String)
                            {
                                responseParser = ResponseParser.create();
                            }
                            else if (response instanceof byte[])
                            {
                                responseParser = ResponseParser.parse((byte[])response);
                            }
                        }
                        else
                        {
                            Log.trace("OZC_TransportEngine.runSendMessage() null response");
                        }
                        System.gc();
                        // currentWork is set again around the owner callback so that a clearQueues
                        // call made from inside the callback does not remove this item. It is
                        // cleared before the item is removed.
                        this.currentWork = transactionWork;
                        if (transactionWork.owner != null)
                        {
                            transactionWork.owner.receiveServerMessage(0, "", responseParser, transactionWork.userData);
                        }
                        System.gc();
                        this.currentWork = null;
                        this.removeFromOutQueue(transactionWork);
                    }
                }
                else
                {
                    // Dropping the cached bytes means a later head is always encoded fresh, even
                    // if it is the same object as before.
                    Log.debug("Que was empty.");
                    transactionWork = null;
                    message = null;
                }
            }
            catch (Throwable error)
            {
                Log.info("caughtException: " + error.toString());
                Log.error("Work ", error);
                this.currentWork = null;
                if (error instanceof OutOfMemoryError)
                {
                    errorCode = 2010;
                    Log.info(new StringBuffer().append("OZC_TransportEngine.runSendMessage Error while sending: ").append(errorCode).toString());
                }
                if (error instanceof IOException)
                {
                    // Recomputes the HTTP code for any IOException, including ones that did not
                    // come from an HTTP status.
                    errorCode = 200202 + Integer.parseInt(transactionWork.id);
                    Log.info(new StringBuffer().append("OZC_TransportEngine.runSendMessage Error while sending: ").append(errorCode).toString());
                }
                if (transactionWork != null)
                {
                    this.removeFromOutQueue(transactionWork);
                    Log.info("  Removing the element from the queue.");
                    if (transactionWork.owner != null)
                    {
                        try
                        {
                            transactionWork.owner.receiveServerMessage((errorCode != -1) ? errorCode : 2009, "", null, transactionWork.userData);
                        }
                        catch (Exception callbackError)
                        {}
                    }
                }
            }
            // When stopped, the wait is skipped so the while condition ends the loop at once. An
            // empty queue waits until addWork calls wakeUp.
            if (!engineThread.stopped)
            {
                engineThread.workStartTime = 0L;
                Log.info("OZC_TransportEngine.runSendMsg() WorkDone");
                if (!engineThread.stopped && this.outQueue.isEmpty())
                {
                    Log.info("OZC_TransportEngine.runSendMsg() No messages to send, waitForWork");
                    engineThread.waitForWork(0);
                }
            }
        }
    }
    
    /**
     * Each pass runs garbage collection, logs memory, removes the head of inQueue without using
     * it, checks whether the send thread is hung, and then waits. Errors are logged and the loop
     * goes on.
     */
    private void receiveLoop(final EngineThread engineThread)
    {
        while (!engineThread.stopped)
        {
            try
            {
                System.gc();
                Log.info("Memory free: " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory());
                if (!this.inQueue.isEmpty())
                {
                    final ResponseParser responseParser = (ResponseParser)this.inQueue.firstElement();
                    this.inQueue.removeElement(responseParser);
                }
                if (!engineThread.stopped)
                {
                    this.checkTimeout();
                }
                // A non-empty inQueue skips the wait so any backlog is drained pass by pass.
                if (engineThread.stopped || !this.inQueue.isEmpty())
                {
                    continue;
                }
                // Reaching this line means inQueue was empty at the check above, so the argument
                // is normally 10000. That value sets how often checkTimeout runs while idle.
                engineThread.waitForWork(this.inQueue.isEmpty() ? 10000 : 200);
            }
            catch (Throwable t)
            {
                Log.error("runRecvMessage", t);
            }
        }
    }
    
    /**
     * Has a side effect: each call that allows a retry increments retryCount. Counts 0, 1 and 2
     * return true and advance to 3, and every later call returns false.
     */
    private static boolean canRetry(final TransactionWork transactionWork)
    {
        Log.debug("OZC_TransportEngine.evalRetryAndFallback()");
        if (transactionWork.retryCount < 3)
        {
            Log.debug("OZC_TransportEngine.evalRetryAndFallback() Trying to resend, retry count " + transactionWork.retryCount);
            transactionWork.retryCount++;
            return true;
        }
        Log.debug("OZC_TransportEngine.evalRetryAndFallback() No resending.");
        return false;
    }
    
    // restarts the send thread when one piece of work has been running for more than 90 seconds
    private void checkTimeout()
    {
        Log.info("OZC_TransportEngine.checkAndHandleTimeout()");
        final long currentTimeMillis = System.currentTimeMillis();
        if (this.sendThread != null && this.sendThread.workStartTime != 0L && currentTimeMillis - this.sendThread.workStartTime > 90000L)
        {
            Log.info("SendMessage Thread hanging");
            this.abortWork(this.currentWork);
            if (this.sendThread != null)
            {
                this.sendThread.shutdown();
            }
            this.sendThread = this.startThread(2);
        }
    }
    
    /**
     * Clears currentWork first so the item is no longer protected from removal, takes it off the
     * queue and tells its owner 2001. A failing callback is logged and not rethrown.
     */
    private void abortWork(final TransactionWork work)
    {
        this.currentWork = null;
        this.removeFromOutQueue(work);
        if (work.owner != null)
        {
            try
            {
                work.owner.receiveServerMessage(2001, "", null, work.userData);
            }
            catch (Exception ex)
            {
                Log.error("ProcessTransactionTimeout, tried to call work.mOwner.rcvServermsg, but failed", ex);
            }
        }
    }
    
    /**
     * Vector.removeElement removes only the first equal entry and does nothing when the item is
     * already gone, so this is harmless after an earlier removal.
     */
    private void removeFromOutQueue(final TransactionWork transactionWork)
    {
        Log.info("OZC_TransportEngine.removeWorkFromOutQueue id=" + transactionWork.id);
        synchronized (this.queueLock)
        {
            this.outQueue.removeElement(transactionWork);
        }
    }
    
    /**
     * A null item is ignored. With startEngine true the engine is started first. Otherwise work
     * added while suspended is dropped, and only a log line records it, with no callback to the
     * owner.
     */
    public final void addWork(final TransactionWork transactionWork, final boolean startEngine)
    {
        if (transactionWork != null)
        {
            if (startEngine)
            {
                this.start();
            }
            if (TransportEngine.suspended)
            {
                Log.info("addWorkToQutQ - Engine is suspended, not adding to Q" + transactionWork.id);
            }
            else
            {
                System.gc();
                Log.info("addWorkToQutQ - wv method=" + transactionWork.id);
                synchronized (this.queueLock)
                {
                    // Priority items go to the front. Two priority items A then B end up ordered
                    // B, A, followed by the normal items.
                    if (transactionWork.priority > 0)
                    {
                        this.outQueue.insertElementAt(transactionWork, 0);
                    }
                    else
                    {
                        this.outQueue.addElement(transactionWork);
                    }
                }
                Log.info("addWorkToQutQ Element added.");
                // Recreates the send thread if it is missing. Otherwise wakeUp ends the send
                // thread's empty-queue wait.
                if (this.sendThread == null)
                {
                    Log.info("OZC_TransportEngine.addWorkToOutQueue Sending thread shouldn't have been null.");
                    this.sendThread = this.startThread(2);
                }
                else
                {
                    Log.info("addWorkToQutQ trying to wakeup mSendMsgThread.");
                    this.sendThread.wakeUp();
                }
                Log.info("addWorkToQutQ mSendMsgThread is ready.");
            }
        }
    }
    
    /**
     * Opens a read-write socket that asks for timeout exceptions. It sets zero linger, enables
     * delay and keepalive, and uses a 4096-byte send buffer and an 8192-byte receive buffer. It
     * then stores the connection and both streams in the shared fields.
     */
    private synchronized void openPersistentSocket(final String url) throws Exception
    {
        Log.info("Opening Persistent Socket: URL=" + url);
        try
        {
            final SocketConnection connection = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true);
            connection.setSocketOption(SocketConnection.LINGER, 0);
            connection.setSocketOption(SocketConnection.DELAY, 5);
            connection.setSocketOption(SocketConnection.KEEPALIVE, 1);
            connection.setSocketOption(SocketConnection.SNDBUF, 4096);
            connection.setSocketOption(SocketConnection.RCVBUF, 8192);
            this.connection = connection;
            this.outStream = connection.openOutputStream();
            this.inStream = connection.openInputStream();
            Log.info("HTTPEngine.openPersistentSocket: connection opened");
        }
        catch (IOException ex)
        {
            // On failure, any half-opened state is closed and the fields are cleared before the
            // exception is rethrown.
            Log.error("HTTPEngine.openPersistentSocket: failed to open the socket", ex);
            this.closePersistentSocket();
            throw ex;
        }
    }
    
    /**
     * Closes output, input, then the connection. If one close throws, the remaining closes are
     * skipped, but the finally block still clears all three fields so the next open starts fresh.
     */
    private synchronized void closePersistentSocket() throws IOException
    {
        Log.info("Closing persistent socket");
        try
        {
            if (this.outStream != null)
            {
                this.outStream.close();
            }
            if (this.inStream != null)
            {
                this.inStream.close();
            }
            if (this.connection != null)
            {
                this.connection.close();
            }
            Log.info("connection closed");
        }
        catch (IOException ex)
        {
            Log.error("HTTPEngine.openPersistentSocket: failed to close the socket", ex);
            throw ex;
        }
        finally
        {
            this.connection = null;
            this.inStream = null;
            this.outStream = null;
        }
    }
    
    private byte[] sendMessage(final byte[] message, final TransactionWork transactionWork, final boolean flag) throws Throwable
    {
        // A fresh four-slot status array is passed on each call, so status from earlier requests
        // never carries over.
        return this.sendRequest(message, transactionWork, new Object[4]);
    }
    
    // serverStatus receives response code, Location, a done flag and the content encoding
    private byte[] sendRequest(final byte[] requestData, final TransactionWork work, final Object[] serverStatus) throws Throwable
    {
        // attempts starts at 1, so the loop body runs exactly once per call.
        System.gc();
        byte[] response = null;
        int attempts = 1;
        String target = work.url;
        final boolean netAuthRequired = false;
        final boolean netAuthTokenRequired = false;
        Log.trace("sendRequest: target=" + target + ", netAuthRequired=" + netAuthRequired + ", netAuthTokenRequired=" + netAuthTokenRequired);
        while (attempts > 0)
        {
            --attempts;
            final String[] urlParts = new String[3];
            try
            {
                // setConnectionMode closes any connection that no longer matches and returns the
                // URL to use. For the HTTP modes that URL replaces target unless it is empty.
                final String effectiveUrl = this.setConnectionMode(work.connMode, target, urlParts);
                switch (work.connMode)
                {
                    case 2:
                    {
                        break;
                    }
                    default:
                    {
                        if (StringUtil.isEmpty(effectiveUrl))
                        {
                            break;
                        }
                        target = effectiveUrl;
                        break;
                    }
                }
            }
            catch (SecurityException ex)
            {
                Log.info("Fatal error - Security Exception.");
                throw ex;
            }
            catch (Exception ex)
            {
                throw ex;
            }
            // Put into the work's own headers, which sendPlainHttp copies onto the connection
            // after its defaults.
            work.setHeader("Content-Type", work.contentType);
            String method = null;
            // An empty body is sent as GET and any non-empty body as POST. A 0-byte payload
            // therefore produces a GET with no output stream.
            if (requestData.length == 0)
            {
                method = "GET";
            }
            else
            {
                method = "POST";
            }
            try
            {
                // Only modes 0 and 4 reach sendPlainHttp. Every other mode throws, which sendLoop
                // treats like any other send failure.
                switch (work.connMode)
                {
                    case 0:
                    case 4:
                    {
                        Log.info("SendRequest sendOverPlainHttp, reqData <" + requestData.toString() + "> Method " + method.toString() + " target " + target.toString() + " work " + work.toString() + " server status info " + serverStatus.toString() + "");
                        Log.info("ReqData details <" + StringUtil.bytesToString(requestData) + ">");
                        response = this.sendPlainHttp(requestData, method, target, work, serverStatus);
                        break;
                    }
                    default:
                    {
                        throw new RuntimeException("Unsupported connection mode");
                    }
                }
            }
            catch (Throwable t)
            {
                Log.error("OZC_TransportEngine.sendRequest(): While sending: " + t.getMessage(), t);
                Log.info("caughtThrowable sendRequest(): " + t.toString());
                this.closeConnection();
                throw t;
            }
            // any status but 200 fails the work like a failed connection
            if (serverStatus[0] != null && ((Integer) serverStatus[0]).intValue() != HttpConnection.HTTP_OK)
            {
                this.closeConnection();
                throw new IOException("HTTP status " + serverStatus[0]);
            }
            // Also closed after success, so each request opens its own connection.
            this.closeConnection();
            System.gc();
        }
        return response;
    }
    
    /**
     * resolveUrl throws for every mode except 0 and 4 before any state changes here. On the first
     * call, or with an unchanged URL, the old connection is closed only if the mode changed. A
     * different URL always closes the persistent socket. The new mode and URL are then recorded.
     */
    private String setConnectionMode(final short connMode, final String url, final String[] urlParts) throws Exception
    {
        Log.info("setConnectionMode: mode=" + connMode + ", old mode=" + this.connMode + ", URL=" + url);
        final String effectiveUrl = resolveUrl(url, connMode, urlParts);
        Log.info("setConnectionMode: effective conection URL=" + effectiveUrl);
        if ((this.connUrl == null) || this.connUrl.equals(effectiveUrl))
        {
            if (connMode != this.connMode)
            {
                this.closeConnection();
            }
        }
        else
        {
            this.closePersistentSocket();
        }
        this.connMode = connMode;
        this.connUrl = effectiveUrl;
        switch (this.connMode)
        {
            case 0:
            case 4:
            {
                return effectiveUrl;
            }
            case 2:
            {
                this.openPersistentSocket(effectiveUrl);
                return null;
            }
            default:
            {
                throw new IllegalArgumentException("Unsupported connection mode");
            }
        }
    }
    
    /**
     * For modes 0 and 2 this closes the persistent socket fields. Mode 4 closes nothing. Errors
     * are logged and never thrown, so failure paths that call it can still rethrow their original
     * exception.
     */
    private void closeConnection()
    {
        Log.info("Closing connection, mode=" + this.connMode + ", connUrl=" + this.connUrl);
        try
        {
            switch (this.connMode)
            {
                case 2:
                case 0:
                {
                    this.closePersistentSocket();
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Failed to close connection", ex);
        }
    }
    
    /**
     * Closes the socket fields whatever the current mode, which lets stop release everything.
     */
    private void closeAllConnections()
    {
        try
        {
            this.closePersistentSocket();
        }
        catch (Exception ex)
        {
            Log.info("OZC_TransportEngine.closeAllConnections() Exception");
            ex.printStackTrace();
        }
    }
    
    // mode 4 rewrites a plain URL to https on port 443
    private static String resolveUrl(final String url, final short mode, final String[] urlParts)
    {
        // Mode 0 returns before parseUrl, so urlParts stays unfilled for that mode.
        if (mode == 0)
        {
            return url;
        }
        // parseUrl fills urlParts; below, urlParts[1] is read as host with optional port and
        // urlParts[2] as the path.
        StringUtil.parseUrl(url, urlParts);
        switch (mode)
        {
            case 4:
            {
                String string = url;
                if (string.indexOf("https") == -1)
                {
                    String path = "";
                    if (!StringUtil.isEmpty(urlParts[2]) && !urlParts[2].equals("/"))
                    {
                        path = urlParts[2];
                    }
                    final int index = urlParts[1].indexOf(":");
                    String host = urlParts[1];
                    if (index > -1)
                    {
                        host = host.substring(0, index);
                    }
                    string = new StringBuffer().append("https://").append(host).append(":443").append(path).toString();
                    return string;
                }
                return string;
            }
            default:
            {
                throw new IllegalArgumentException("Unsupported connection mode");
            }
        }
    }
    
    /**
     * Opens GET connections read-only and POST connections read-write. It sets the default
     * headers, then the work's headers, so a work header with the same name replaces the default.
     * It sends the body, records the status and headers in serverStatus and reads the body only on
     * 200. The streams and the connection are closed in finally on every path.
     */
    private byte[] sendPlainHttp(final byte[] requestData, final String method, final String url, final TransactionWork transactionWork, final Object[] serverStatus) throws Throwable
    {
        HttpConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        byte[] response = null;
        Log.trace("PLAIN http req, url=" + url);
        final int accessMode = "POST".equals(method) ? Connector.READ_WRITE : Connector.READ;
        try
        {
            connection = (HttpConnection)Connector.open(url, accessMode, true);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Accept", transactionWork.contentType);
            if ("POST".equals(method))
            {
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Content-Type", transactionWork.contentType);
            }
            if (transactionWork.headers != null)
            {
                final Enumeration keys = transactionWork.headers.keys();
                while (keys.hasMoreElements())
                {
                    final String key = (String) keys.nextElement();
                    connection.setRequestProperty(key, (String) transactionWork.headers.get(key));
                }
            }
            // a GET connection is opened read-only and has no body to write
            if ("POST".equals(method))
            {
                Log.trace("********Opening output stream");
                outputStream = connection.openOutputStream();
                Log.trace("********Writing to out stream");
                outputStream.write(requestData);
                Log.trace("dohttp post out done");
            }
            Log.info("(HttpConnection) Stream info");
            Log.info(new StringBuffer().append("Date ").append(connection.getEncoding()).append("").toString());
            Log.info(new StringBuffer().append("Expiration ").append(connection.getExpiration()).append("").toString());
            Log.info(new StringBuffer().append("getHost ").append(connection.getHost()).append("").toString());
            Log.info(new StringBuffer().append("getURL ").append(connection.getURL()).append("").toString());
            Log.info(new StringBuffer().append("getPort ").append(connection.getPort()).append("").toString());
            Log.info(new StringBuffer().append("User-Agent ").append(connection.getRequestProperty("User-Agent")).append("").toString());
            Log.info(new StringBuffer().append("Accept ").append(connection.getRequestProperty("Accept")).append("").toString());
            Log.info(new StringBuffer().append("x-up-calling-line-id ").append(connection.getRequestProperty("x-up-calling-line-id")).append("").toString());
            Log.info(new StringBuffer().append("x-subno ").append(connection.getRequestProperty("x-subno")).append("").toString());
            Log.info(new StringBuffer().append("X-Tr-Id ").append(connection.getRequestProperty("X-Tr-Id")).append("").toString());
            Log.info(new StringBuffer().append("Content-Encoding ").append(connection.getRequestProperty("Content-Encoding")).append("").toString());
            Log.info(new StringBuffer().append("Accept-Encoding ").append(connection.getRequestProperty("Accept-Encoding")).append("").toString());
            Log.info(new StringBuffer().append("Content-Language ").append(connection.getRequestProperty("Content-Language")).append("").toString());
            Log.info(new StringBuffer().append("Content-Type ").append(connection.getRequestProperty("Content-Type")).append("").toString());
            // Opening the input stream moves the HttpConnection into its connected state, which
            // sends the request and makes the response code and length available.
            inputStream = connection.openInputStream();
            Log.debug("PLAIN http - connected");
            int responseCode;
            int length;
            try
            {
                responseCode = connection.getResponseCode();
                length = (int)connection.getLength();
                // Bodies announced as over 50000 bytes get a memory cleanup before the buffer is
                // allocated.
                if (length > 50000)
                {
                    Log.info("Receiving big image, free up heap");
                    StringUtil.freeMemory();
                }
            }
            catch (Throwable t)
            {
                Log.info(new StringBuffer().append("caughtEx1 e:").append(t.toString()).toString());
                StringUtil.freeMemory();
                throw t;
            }
            Log.debug(new StringBuffer().append("dohttp st : ").append(responseCode).append(" len : ").append(length).toString());
            // Stored before the status check so sendRequest can turn a non-200 code into an
            // IOException. In that case the body is not read and the response stays null.
            serverStatus[0] = new Integer(responseCode);
            if (responseCode == HttpConnection.HTTP_OK)
            {
                response = readResponse(inputStream, length);
            }
            else
            {
                Log.info(new StringBuffer().append("ServRespError=").append(responseCode).toString());
            }
            // Slot 2 marks the request as finished and slot 1 holds any Location header. Slot 3
            // falls back to the custom encoding header when Content-Encoding is empty.
            serverStatus[2] = new Boolean(true);
            serverStatus[1] = connection.getHeaderField("Location");
            serverStatus[3] = connection.getHeaderField("Content-Encoding");
            if (StringUtil.isEmpty((String) serverStatus[3]))
            {
                serverStatus[3] = connection.getHeaderField("Oz-Content-Encoding");
            }
        }
        catch (Throwable t2)
        {
            Log.info(new StringBuffer().append("caughtThrowable1: ").append(t2.toString()).toString());
            Log.error("PLAIN http: Throwable Caught: ", t2);
            throw t2;
        }
        finally
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
            if (outputStream != null)
            {
                outputStream.close();
            }
            if (connection != null)
            {
                connection.close();
            }
        }
        return response;
    }
    
    // a length of -1 means unknown, so the stream is read to its end
    private static byte[] readResponse(final InputStream inputStream, final int length) throws IOException
    {
        // A known length gets an exact-size buffer filled in a loop, because read may return fewer
        // bytes than asked. A stream that ends early throws. A length of 0 returns an empty array
        // without reading.
        byte[] byteArray;
        if (length == -1)
        {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            while ((read = inputStream.read()) != -1)
            {
                byteArrayOutputStream.write(read);
            }
            byteArray = byteArrayOutputStream.toByteArray();
        }
        else
        {
            byteArray = new byte[length];
            int offset = 0;
            while (offset < length)
            {
                final int count = inputStream.read(byteArray, offset, length - offset);
                if (count < 0)
                {
                    throw new IOException("Unexpected end of stream");
                }
                offset += count;
            }
        }
        return byteArray;
    }
    
    /**
     * Removes the owner's items from both queues, except the item currently being sent. A null
     * owner leaves everything in place.
     */
    public final void clearQueues(final Object owner)
    {
        Log.info("OZC_TransportEngine.clearQueues() Clearing elmenents, owner = " + owner);
        if (this.outQueue != null)
        {
            this.removeOwnedElements(this.outQueue, owner);
        }
        if (this.inQueue != null)
        {
            this.removeOwnedElements(this.inQueue, owner);
        }
    }
    
    /**
     * The index advances only when nothing is removed, because a removal shifts later elements
     * down. For example, [A(o), B(o), C(x)] removes A and then B at index 0, then keeps C and ends
     * at index 1.
     */
    private synchronized void removeOwnedElements(final Vector vector, final Object owner)
    {
        if (owner == null)
        {
            return;
        }
        TransactionWork transactionWork = null;
        int i = 0;
        while (i < vector.size())
        {
            transactionWork = (TransactionWork)vector.elementAt(i);
            if (transactionWork.owner == owner && transactionWork != this.currentWork)
            {
                Log.info(new StringBuffer().append("OZC_TransportEngine.clearQueues() found in mOutQ element: ").append(transactionWork.id).append("").toString());
                vector.removeElement(transactionWork);
            }
            else
            {
                ++i;
            }
        }
    }
    
    /**
     * Copies the owner's outbound items into the caller's vector in queue order, under queueLock.
     * It returns the vector's total size, which includes anything the vector held before the call.
     * Invalid arguments are only logged.
     */
    public final int getMyElements(final Object owner, final Vector vector)
    {
        if (vector == null || owner == null)
        {
            Log.info("OZC_TransportEngine.getMyElements, invalid parameters");
        }
        synchronized (this.queueLock)
        {
            final Enumeration elements = this.outQueue.elements();
            while (elements.hasMoreElements())
            {
                final TransactionWork transactionWork = (TransactionWork)elements.nextElement();
                if (transactionWork.owner == owner)
                {
                    vector.addElement(transactionWork);
                }
            }
            return vector.size();
        }
    }
}
