/*
 * Sends requests to a server over one shared TCP socket and delivers each reply to a listener on
 * the main thread. connect records the request's tag, type and listener and starts a ConnectTask,
 * which opens the socket if needed, keeps a ReceiveTask thread running, then starts a SendTask.
 * Messages both ways carry a 10-digit zero-padded byte-length header. A SendTask registers a
 * SocketMessage in pending and polls it, while the ReceiveTask matches each reply's leading
 * transaction id against pending and marks it answered. Connection and I/O failures are logged to
 * a file and reported to the listener as a null response.
 */
package bz.itp.PasPay.classes.network;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import bz.itp.PasPay.classes.model.RequestType;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SocketClient {
    /**
     * Cleared by closeConnection, so after a failure getInstance builds a new client with a fresh
     * socket and an empty pending list.
     */
    private static SocketClient instance = null;
    Socket socket;
    /**
     * The most recently sent message; the no-argument closeConnection reports failure with it.
     */
    SocketMessage message;
    /**
     * The "OfflineData" preferences, read for the server's "host:port" string each time a new
     * connection is opened.
     */
    SharedPreferences prefs;
    private Context context;
    private InputStream input;
    private OutputStream output;
    private Thread receiveThread;
    /**
     * Shared by send threads that add to it and the receive thread that removes matches, hence the
     * synchronized wrapper.
     */
    private List<SocketMessage> pending;
    private ResponseListener listener;
    /**
     * trxId, requestType and listener describe only the latest connect call; ConnectTask copies
     * them at construction so a later call cannot change an earlier request's values.
     */
    private String trxId;

    RequestType requestType;

    public SocketClient(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("OfflineData", MODE_PRIVATE);
        pending = Collections.synchronizedList(new ArrayList<SocketMessage>());
    }

    /**
     * Static function to get the reference of Singleton instance
     *
     * @return Instance of this class
     */
    public static SocketClient getInstance(Context context) {
        Log.i("SocketClientService", "getInstance: ");

        // While an instance exists, a context passed on later calls is ignored.
        if (instance == null)
            instance = new SocketClient(context);
        return instance;
    }

    private boolean waitForResult(SocketMessage request) {
        // Polls once a second up to 20 times, so a request waits about 20 seconds for the receive
        // thread to set state 1 before it is reported as failed.
        for (int i = 0; i < 20; i++) {
            if (request.getState() == 1)
                return true;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // An interrupt only cuts one sleep short; the loop keeps counting.
                ex.printStackTrace();

                //save error into log
                writeLog(context, "pasPayLog.txt", ex.getMessage() + "\n");
            }
        }
        return false;
    }

    //tell the listener the request failed and drop the singleton
    public void closeConnection() {
        closeConnection(listener);
    }

    private void closeConnection(ResponseListener target) {
        // With done false, notifyUi calls the listener with (null, null) on the main thread.
        notifyUi(false, message, target);
        instance = null;
        Log.i("SocketClientService", "closeConnectionNoInternet:");
    }

    public void connect(String data, String tag, RequestType type, ResponseListener responseListener) {
        trxId = tag;
        requestType = type;
        listener = responseListener;

        // The ConnectTask is built here, on the caller's thread, so its field initializers capture
        // the tag, type and listener just set.
        Thread thread = new Thread(new ConnectTask(data));
        thread.start();
    }

    // each request hands on its own message and listener, so an answer reaches the screen that asked
    public void notifyUi(final boolean done, final SocketMessage message, final ResponseListener listener) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    if (done) {

                        // A completed request whose response is null calls no listener at all.
                        if (message.getResponse() != null) {
                            String res = message.getResponse().trim();
                            // Drops the leading transaction id: for "42•OK" the listener gets
                            // "OK". Without a "•", indexOf returns -1 and substring(0) passes the
                            // whole trimmed reply.
                            int ind = res.indexOf("•");
                            String result = res.substring(ind + 1).trim();
                            Log.i("SocketClientService", "RecievedMSG : " + res);
                            listener.onResponse(result, message.getRequestType());
                        }
                    } else {
                        listener.onResponse(null, null);
                    }
                } catch (Exception ex) {
                    // Exceptions from the listener or from parsing end here: they are logged and
                    // not rethrown.
                    ex.printStackTrace();
                    writeLog(context, "pasPayLog.txt", ex.getMessage() + "\n");
                    Log.i("SocketClientService", "runOnUI Exception: " + ex.getMessage());
                }

            }
        });

    }

    public void writeLog(final Context context,final String logFileName,final String str) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Posted to the main thread before the permission check; when permission is
                // denied, onDenied does nothing and the line is not written.
                Permissions.check(SocketClient.this.context,
                        WRITE_EXTERNAL_STORAGE,
                        null,
                        new PermissionHandler() {
                            @Override
                            public void onGranted() {

                                // make sure the log folder exists
                                try {

                                    // mkdir creates only the last level, so the log folder is made
                                    // only when the public Pictures directory already exists.
                                    File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/PasPay");
                                    if (!sd.exists())
                                        sd.mkdir();

                                    try {
                                        File myfile = new File(sd, logFileName);
                                        if (myfile.exists() == false)
                                            myfile.createNewFile();
                                        // Opened in append mode, so each call adds one line to the
                                        // end of the file.
                                        FileOutputStream fOut = new FileOutputStream(myfile, true);
                                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                                        try {
                                            String s = "***new Exception    ";
                                            Time time = new Time();
                                            time.setToNow();
                                            String hour = time.hour + "";
                                            String minute = time.minute + "";
                                            String second = time.second + "";
                                            // The parts are not zero-padded: 9:05:03 is written as
                                            // "9:5:3".
                                            String getTime = hour + ":" + minute + ":" + second + " / *** :";
                                            myOutWriter.append(s + getTime + str + "\n");
                                            myOutWriter.flush();
                                        } finally {
                                            myOutWriter.close();
                                        }

                                    } catch (Exception e) {
                                        Log.i("SocketClientService", "writeLog: " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                } catch (Throwable t) {
                                    Log.i("SocketClientService", "writeLog: " + t.getMessage());
                                    t.printStackTrace();
                                }

                            }

                            @Override
                            public void onDenied(Context context, ArrayList<String> deniedPermissions) {

                            }
                        });

            }
        });

    }

    /**
     * This runnable used to send message to server
     */
    class SendTask implements Runnable {

        private String message;
        private final String tag;
        private final RequestType type;
        private final ResponseListener target;

        public SendTask(String message, String tag, RequestType type, ResponseListener target) {
            this.message = message;
            this.tag = tag;
            this.type = type;
            this.target = target;
        }

        @Override
        public void run() {

            if (socket != null) {
                Log.i("SocketClientService", "run: " + socket.isConnected());
                // Only a non-null message on a connected socket is sent; otherwise this task just
                // logs and no listener is notified.
                if (message != null && socket.isConnected()) {
                    SocketMessage sent = new SocketMessage();
                    try {
                        int length = message.getBytes("UTF-8").length;
                        // The header counts UTF-8 bytes, zero-padded to 10 digits: "abc" is 3
                        // bytes, so "0000000003abc" goes out.
                        String byteLength = String.format(Locale.ENGLISH, "%010d", length);
                        Log.i("SocketClientService", "byteLength: " + byteLength);
                        byte[] messageBytes = (byteLength + message).getBytes();

                        // Recorded so that closeConnection() without arguments can report failure
                        // with this message.
                        SocketClient.this.message = sent;

                        sent.setState(0);
                        sent.setRequestType(type);
                        sent.setTrxId(tag);
                        // Registered before the write so the receive thread can find it even if
                        // the reply arrives immediately.
                        pending.add(sent);

                        output.write(messageBytes);
                        output.flush();

                        Log.i("SocketClientService", "SendThread:" + message);

                        // Blocks this send thread, not the caller, for up to about 20 seconds.
                        boolean result = waitForResult(sent);
                        notifyUi(result, sent, target);

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        writeLog(context,"pasPayLog.txt",ex.getMessage() + "\n");
                        // Removed so the receive thread does not match a later reply to a request
                        // already reported as failed.
                        pending.remove(sent);
                        notifyUi(false, sent, target);
                    }
                } else if (socket.isClosed())
                    Log.i("SocketClientService", "run: connection is closed");

            } else
                Log.i("SocketClientService", "run: connection no connection :NULL");

        }

    }

    class ReceiveTask implements Runnable {

        @Override
        public void run() {
            try {
                // The loop normally ends through the break below, when readMessage returns null
                // after a read error.
                while (socket.isConnected()) {

                    Log.i("SocketClientService", "is connected ? : " + socket.isConnected());

                    Log.i("SocketClientService", "run: ready to receive");

                    String result = readMessage();
                    if (result == null)
                        break;
                    // The reply's first "•"-separated field is its transaction id, which is
                    // compared to the pending entries ignoring case.
                    String[] parts = TextUtils.split(result, "•");

                    Log.i("SocketClientService", "trxIdFromServer: " + parts[0]);


                    SocketMessage resultMessage;

                    // Iterating a synchronizedList must hold its lock; without it, a send thread's
                    // add could disturb the index loop.
                    synchronized (pending) {
                        for (int index = 0; index < pending.size(); index++) {
                            resultMessage = pending.get(index);
                            if (resultMessage.getTrxId().equalsIgnoreCase(parts[0])) {
                                Log.i("SocketClientService", "returnData state: " + pending.get(index).getState());
                                resultMessage.setState(1);
                                resultMessage.setResponse(result);
                                // Only the first match is answered and removed; a second pending
                                // entry with the same id waits for another reply.
                                pending.remove(index);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Failures that are not I/O errors, such as a header that is not a number, end the
                // loop here and report failure to the current listener.
                Log.i("SocketClientService", "run ReceiveMsgThread ERROR: " + e.getMessage() + e.getLocalizedMessage());
                writeLog(context,"pasPayLog.txt",e.getMessage() + "\n");
                closeConnection();
            }

        }

        private String readMessage() {
            try {
                byte[] mLength = new byte[10];
                int headerRead = 0;
                // read can return fewer bytes than asked for, so the header is read in a loop
                // until all 10 bytes are in.
                while (headerRead < 10) {
                    int n = input.read(mLength, headerRead, 10 - headerRead);
                    if (n == -1)
                        throw new IOException("Connection closed");
                    headerRead += n;
                }
                String msgLength = new String(mLength);
                // A header of "0000000042" gives 42; non-digit text throws NumberFormatException,
                // which this method does not catch.
                int len = Integer.parseInt(msgLength);
                Log.i("SocketClientService", "len received msg: " + len);
                if (len < 0) {
                    throw new IOException("Invalid message length: " + len);
                }

                // Each call reads at most 8192 bytes and never asks past len, so bytes of the next
                // message stay in the stream.
                byte[] buff = new byte[Math.min(len, 8192)];
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                int totalLen = 0;

                while (true) {

                    int temp = input.read(buff, 0, Math.min(buff.length, len - totalLen));
                    if (temp != -1) {
                        received.write(buff, 0, temp);
                        totalLen += temp;
                        if (totalLen == len) {
                            break;
                        }
                    } else {
                        // If the stream ends before len bytes arrive, the partial body read so far
                        // is returned.
                        break;
                    }
                }
                return received.toString("UTF-8").trim();

            } catch (IOException e) {
                Log.i("SocketClientService", "getDataString: IOException");
                writeLog(context,"pasPayLog.txt",e.getMessage() + "\n");
                e.getStackTrace();

                // After a read error the socket is closed and the listener is told of the failure,
                // and the null returned below ends the receive loop.
                try {
                    socket.close();
                    closeConnection();
                } catch (IOException ex) {
                    writeLog(context,"pasPayLog.txt",e.getMessage() + "\n");
                    ex.printStackTrace();
                    Log.i("SocketClientService", "getDataString: IOException");
                }
            }
            return null;
        }
    }

    /**
     * This runnable used to connect to server.
     */
    class ConnectTask implements Runnable {


        String address;
        // taken when the request is made, before another request can change them
        final String tag = trxId;
        final RequestType type = requestType;
        final ResponseListener target = listener;

        public ConnectTask(String address) {
            this.address = address;
        }

        @Override
        public void run() {
            try {
                // Locked so two connect calls cannot both create or connect the socket, or start
                // two receive threads.
                synchronized (SocketClient.this) {
                    if (socket == null)
                        socket = new Socket();

                    Log.i("SocketClientService", "" + socket.isConnected());
                    if (!socket.isConnected()) {
                        Log.i("SocketClientService", "run: new Connection");
                        String ipPort = prefs.getString("webSrvcPaspay", "");
                        String[] ipPortPart = ipPort.split(":");
                        // A missing preference gives "", which splits into one part, so
                        // ipPortPart[1] throws ArrayIndexOutOfBoundsException; a non-numeric port
                        // throws NumberFormatException, which is an IllegalArgumentException. Both
                        // are caught below. The connect attempt times out after 15000 ms.
                        socket.connect(new InetSocketAddress(ipPortPart[0], Integer.valueOf(ipPortPart[1])), 15000);
                        socket.setKeepAlive(true);
                        output = socket.getOutputStream();
                        input = socket.getInputStream();
                    }

                    //----recieve
                    if (receiveThread == null) {
                        // Started once, and restarted whenever the previous receive thread has
                        // ended, for example after a read error.
                        receiveThread = new Thread(new ReceiveTask());
                        receiveThread.start();
                        Log.i("SocketClientService", "runReciveMsgThread: thread receive created & start");
                    }
                    if (!receiveThread.isAlive()) {
                        receiveThread = new Thread(new ReceiveTask());
                        receiveThread.start();
                        Log.i("SocketClientService", "runReciveMsgThread: thread receive started");
                    }
                }

                // Each request gets its own send thread, so several requests can wait for replies
                // at once.
                new Thread(new SendTask(address, tag, type, target)).start();

            } catch (UnknownHostException ex) {
                writeLog(context,"pasPayLog.txt",ex.getMessage() + "\n");
                // Each failure path reports to this request's listener, not to whatever listener a
                // later connect set.
                closeConnection(target);
                ex.printStackTrace();
            } catch (SocketTimeoutException ex) {
                writeLog(context,"pasPayLog.txt",ex.getMessage() + "\n");
                closeConnection(target);
                ex.printStackTrace();
            } catch (IOException ex) {
                writeLog(context,"pasPayLog.txt",ex.getMessage() + "\n");
                closeConnection(target);
                ex.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException ex) {
                writeLog(context,"pasPayLog.txt",ex.getMessage() + "\n");
                closeConnection(target);
                ex.printStackTrace();
            }
        }

    }

}
