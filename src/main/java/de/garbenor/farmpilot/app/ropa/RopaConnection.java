/*
 * Sends text commands to a terminal as single UDP datagrams and, for the data queries, parses the
 * reply into a RopaResponse. Each public command builds a message from PREFIX and a command word,
 * then passes it through send or sendWithResponse to sendAsync. sendAsync runs the network work in
 * an AsyncTask and reports to the listener on the UI thread. Every message opens a fresh
 * connection to the terminal IP read from preferences, sends, optionally waits for one reply, and
 * then closes the socket, so no socket state outlives a single message. Traffic is written through
 * RopaLogger when that preference is on.
 */
package de.garbenor.farmpilot.app.ropa;

import android.os.AsyncTask;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryJobXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecord;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

public class RopaConnection {

    private static final String COMMAND_DELIMITER = ";";
    private static final String PREFIX = "Farmpilot:";
    private static final String PICK_UP_PREFIX = "Hole_Daten:";
    private static final String EMPTY_VALUE_REPLACER = " ";
    /**
     * Wraps the startOrder parameter block and the values in replies; prepareValue removes it from
     * field text so that a value cannot end the block early.
     */
    private static final String COMMAND_PRE_POST_FIX = "$$$";
    // to avoid regex conflict we need to escape them with backslash \
    private static final String START_END_MARKER = "\\$\\$\\$";

    private static final String COMMAND_ORDER_START = "Auftrag_Start";
    private static final String COMMAND_ORDER_PAUSE = "Auftrag_Pause";
    private static final String COMMAND_ORDER_STOP = "Auftrag_Stopp";
    private static final String COMMAND_ALIVE = "Alive";


    /**
     * Query commands, e.g. PREFIX + COMMAND_PICK_UP_AREA gives "Farmpilot:Hole_Daten:Flaeche";
     * each is sent with sendWithResponse.
     */
    private static final String COMMAND_PICK_UP_AREA = PICK_UP_PREFIX + "Flaeche";
    private static final String COMMAND_PICK_UP_BUNKER = PICK_UP_PREFIX + "Bunker";
    private static final String COMMAND_PICK_UP_DIESEL = PICK_UP_PREFIX + "Diesel";
    private static final String COMMAND_PICK_UP_AD_BLUE =  PICK_UP_PREFIX + "AdBlue";
    private static final String COMMAND_PICK_UP_ENGINE_SPEED = PICK_UP_PREFIX + "Motordrehzahl";

    /**
     * Keys that buildServerResponse matches against the even-position tokens of a reply split on
     * colons; they repeat the words used in the query commands.
     */
    private static final String TERMINAL = "Terminal";
    private static final String AREA = "Flaeche";
    private static final String BUNKER = "Bunker";
    private static final String DIESEL = "Diesel";
    private static final String AD_BLUE = "AdBlue";
    private static final String ENGINE_SPEE = "Motordrehzahl";

    public static final int RESPONSE_BUFFER_SIZE = 1024;
    public static final String MESSAGE_ENCODING = "UTF-8";
    /**
     * Applied with setSoTimeout before receive, so a reply that is missing for 2000 ms ends in a
     * SocketTimeoutException that is passed to onError.
     */
    private static int DEFAULT_CONNECTION_TIMEOUT_MS = 2000;

    private static final int UDP_SERVER_PORT = 30345;

    /**
     * Set once by the constructor; each instance serves exactly one message, because send closes
     * the socket in its finally block.
     */
    private int serverPort;
    private InetAddress address;
    private DatagramSocket socket;
    private int connectionTimeout;


    /**
     * Send Startcommand to Ropa with necessary data combined by formatted commando string
     * @param order
     * @param listener
     */
    public static void startOrder(Task order, RopaConnection.OnResponseListener listener){

        String orderNumber = order.getIdRef();
        String cultureDescription = "";
        String cultureNumber = "";
        String customerNumber = "";
        String customer = "";
        String driverName = "";
        String driverNumber = "";

        Partfield partfield = order.getPartfield();
        if (partfield != null){
            cultureDescription = order.getPartfield().getDescription();
            cultureNumber = order.getPartfield().getIdRef();
        }
        if (order.getCustomer() != null){
            customer = order.getCustomer().getFullName();
            customerNumber = order.getCustomer().getIdRef();
        }

        // This database query runs on the caller's thread, before sendAsync moves the work to the
        // background. Only the first RUNNING record supplies the driver; when there is none, the
        // driver fields stay empty and are sent as a single space.
        List<JobRecord> jobRecordsRunning = DaoFactoryJobXml.getInstance().getExtendedJobRecordDao().getJobRecordByState("RUNNING");
        if (jobRecordsRunning.size() > 0) {
            driverName = jobRecordsRunning.get(0).getEmployeeName();
            driverNumber = jobRecordsRunning.get(0).getEmployeeID();
        }

        // Builds
        // "$$$customer;customerNumber;cultureDescription;cultureNumber;driverName;driverNumber;orderNumber$$$".
        // For example, with only order number "A1" set this is "$$$ ; ; ; ; ; ;A1$$$", since
        // prepareValue turns each empty field into a space.
        String parameter =
                COMMAND_PRE_POST_FIX +
                        prepareValue(customer) + COMMAND_DELIMITER +
                        prepareValue(customerNumber) + COMMAND_DELIMITER +
                        prepareValue(cultureDescription) + COMMAND_DELIMITER +
                        prepareValue(cultureNumber) + COMMAND_DELIMITER +
                        prepareValue(driverName) + COMMAND_DELIMITER +
                        prepareValue(driverNumber) + COMMAND_DELIMITER +
                        prepareValue(orderNumber) +
                        COMMAND_PRE_POST_FIX;

        // Only this command carries parameters; the other commands send PREFIX plus the command
        // word alone.
        send(PREFIX + COMMAND_ORDER_START + ":" + parameter, listener);
    }



    /**
     * Send 'pause' command to Ropa
     * @param listener
     */
    public static void pauseOrder(RopaConnection.OnResponseListener listener) {
        send(PREFIX + COMMAND_ORDER_PAUSE,listener);
    }

    /**
     * Send 'stop' command to Ropa
     * @param listener
     */
    public static void stopOrder(RopaConnection.OnResponseListener listener) {
        send(PREFIX + COMMAND_ORDER_STOP, listener);
    }

    /**
     * Send 'alive' command to Ropa
     * @param listener
     */
    public static void alive(RopaConnection.OnResponseListener listener) {
        send(PREFIX + COMMAND_ALIVE, listener);
    }


    /**
     * Send command for receiving the area value
     * @param listener
     */
    public static void getArea(RopaConnection.OnResponseListener listener) {
        // The parsed value reaches onResponse and can be read with the matching RopaResponse
        // getter (getArea here), provided the reply carries a Flaeche entry.
        sendWithResponse(PREFIX + COMMAND_PICK_UP_AREA, listener);
    }

    /**
     * Send command for receiving the bunker value
     * @param listener
     */
    public static void getBunker(RopaConnection.OnResponseListener listener) {
        sendWithResponse(PREFIX + COMMAND_PICK_UP_BUNKER, listener);
    }

    /**
     * Send command for receiving the diesel value
     * @param listener
     */
    public static void getDiesel(RopaConnection.OnResponseListener listener) {
        sendWithResponse(PREFIX + COMMAND_PICK_UP_DIESEL, listener);
    }

    /**
     * Send command for receiving the ad blue value
     * @param listener
     */
    public static void getAdBlue(RopaConnection.OnResponseListener listener) {
        sendWithResponse(PREFIX + COMMAND_PICK_UP_AD_BLUE, listener);
    }

    /**
     * Send command for receiving value of current engine speed
     * @param listener
     */
    public static void getEngineSpeed(RopaConnection.OnResponseListener listener) {
        sendWithResponse(PREFIX + COMMAND_PICK_UP_ENGINE_SPEED, listener);
    }






    private RopaConnection(int port, String address) throws UnknownHostException, SocketException {
        this(port, address, DEFAULT_CONNECTION_TIMEOUT_MS);
    }

    private RopaConnection(int port, String address, int connectionTimeout) throws UnknownHostException, SocketException {
        this.serverPort = port;
        // getByName may resolve a host name over the network; this happens on the AsyncTask's
        // background thread, because getNewConnection is only called from doInBackground.
        this.address = InetAddress.getByName(address);
        // The no-argument socket binds to any free local port, and the reply is read from that
        // same socket.
        this.socket = new DatagramSocket();
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Erstellen einer neuen Verbindung zum Server, nicht nur reconnecten falls Close
     *
     * @return RopaConnection
     * @throws SocketException
     * @throws UnknownHostException
     */
    private static RopaConnection getNewConnection() throws SocketException, UnknownHostException {
        // The terminal IP is read from preferences on every call, so a changed setting applies to
        // the next command.
        return new RopaConnection(UDP_SERVER_PORT, MyApplicationContext.getSharedPreferencesHandler().getRopaTerminalIp());
    }



    /**
     * Message wird ohne Antwort an das im Konstruktor definierte UDP-Ziel gesendet
     *
     * @param message
     * @param listener Callback
     */
    public static void send(String message, RopaConnection.OnResponseListener listener) {
        sendAsync(message, listener, false);
    }

    /**
     * Message wird an das im Konstruktor definierte UDP-Ziel gesendet und eine Serverantwort wird erwartet
     *
     * @param message
     * @param listener Callback
     */
    public static void sendWithResponse(String message, RopaConnection.OnResponseListener listener) {
        sendAsync(message, listener, true);
    }


    private static void sendAsync(String message, final RopaConnection.OnResponseListener listener, boolean isWaitForResponse) {

        new AsyncTask<Void, Void, RopaResponse>() {
            // Holds the failure from the background thread so that onPostExecute, on the UI
            // thread, can choose onError over onResponse.
            IOException exception;

            @Override
            protected RopaResponse doInBackground(Void... params) {
                RopaResponse rv = null;
                try {
                    // Any IOException from host lookup, socket creation, sending or the reply
                    // timeout is caught here, and the result then stays null.
                    rv = getNewConnection().send(message, isWaitForResponse);
                } catch (IOException e) {
                    exception = e;
                }
                return rv;
            }

            @Override
            protected void onPostExecute(RopaResponse response) {
                super.onPostExecute(response);

                // Run the callback listener on the UI Thread
                if (listener != null) {
                    // With a null listener the command is fire-and-forget. On success the response
                    // passed on is null whenever no reply was requested.
                    if (exception != null) {
                        listener.onError(exception);
                    } else {
                        listener.onResponse(response);
                    }
                }
            }
        }.execute();
    }

    /**
     * Sends the message as one UTF-8 datagram and, if asked, blocks for one reply, which
     * buildServerResponse parses; returns null when no reply is awaited.
     */
    private RopaResponse send(String message, boolean isWaitForResponse) throws IOException {

        RopaResponse rv = null;
        IOException error = null;
        try {

            byte[] msg = message.getBytes(MESSAGE_ENCODING);
            DatagramPacket packet = new DatagramPacket(msg, msg.length, address, serverPort);
            socket.send(packet);

            if (isWaitForResponse) {
                // A reply longer than RESPONSE_BUFFER_SIZE bytes is cut to the buffer size, as
                // DatagramSocket.receive drops the excess bytes.
                byte[] response = new byte[RESPONSE_BUFFER_SIZE];
                DatagramPacket packageResponse = new DatagramPacket(response, response.length);
                socket.setSoTimeout(connectionTimeout);
                socket.receive(packageResponse);
                // getLength limits the text to the bytes actually received rather than the whole
                // 1024-byte buffer.
                String responseValue = new String(packageResponse.getData(), 0, packageResponse.getLength());
                rv = buildServerResponse(responseValue);
            }
        } catch (IOException e) {
            error = e;
            // Kept so the log in finally can record it, then rethrown so doInBackground reports
            // it.
            throw e;
        } finally {
            // Closing here makes the instance single-use on every path, whether the send succeeds
            // or fails.
            close();

            if (RopaLogger.isRopaTrafficLoggingEnabled()) {
                MyApplicationContext context = MyApplicationContext.getInstance();
                if (context != null) {
                    // rv is null for sends without a reply and for failures, so the log line then
                    // carries only the message and any error.
                    RopaLogger.logRopaMessage(context, message, rv, error);
                }
            }

        }

        return rv;

    }

    private void close() {
        if (socket != null) {
            socket.close();
        }
    }


    /**
     * For example, "A;B" becomes "A_B" and "x$$$y" becomes "x_y", while null or "" becomes one
     * space so that every field still has content between delimiters.
     */
    private static String prepareValue(String value) {
        if ((value == null) || (value.isEmpty())){
            value =  EMPTY_VALUE_REPLACER;
        } else {
            value = value.replace(COMMAND_DELIMITER,"_");         // avoid conflict with ; delimiter
            value = value.replace(COMMAND_PRE_POST_FIX,"_");      // the characters  $$$ must be used as start and end character of command
        }
        return value;
    }


    /**
     * Returns null for empty input; otherwise returns the text with every $$$ removed, e.g.
     * "$$$12.5$$$" gives "12.5".
     */
    private String clearResponseValue(String stringToClear) {
        if (stringToClear == null || stringToClear.isEmpty()){
            stringToClear = null;
        } else {
            stringToClear = stringToClear.replaceAll(START_END_MARKER,"");
        }
        return stringToClear;
    }

    /**
     * Splits the reply on colons and reads the tokens as key/value pairs, e.g.
     * "Flaeche:$$$12.5$$$" sets area to "12.5". Unknown keys are skipped, and the i + 1 bound
     * ignores an unpaired final token.
     */
    private RopaResponse buildServerResponse(String rawResponse) {
        RopaResponse rv = new RopaResponse();
        String data = rawResponse;
        String[] cmdContents = data.split(":");
        for (int i = 0; i + 1 < cmdContents.length; i=i+2){

            if (TERMINAL.equals(cmdContents[i])){
                // The Terminal value holds two parts separated by $$$, e.g. "V123$$$2.1" gives
                // vehicle number "V123" and version "2.1".
                String[] terminalRawData = cmdContents[i+1].split(START_END_MARKER);
                rv.setVehicleIdentificationNumber(terminalRawData[0]);
                rv.setVersionNumber(terminalRawData[1]);

            } else if (AREA.equals(cmdContents[i])){
                rv.setArea(clearResponseValue(cmdContents[i+1]));
            } else if (BUNKER.equals(cmdContents[i])){
                rv.setBunker(clearResponseValue(cmdContents[i+1]));
            } else if (DIESEL.equals(cmdContents[i])){
                rv.setDiesel(clearResponseValue(cmdContents[i+1]));
            } else if (AD_BLUE.equals(cmdContents[i])){
                rv.setAdBlue(clearResponseValue(cmdContents[i+1]));
            } else if (ENGINE_SPEE.equals(cmdContents[i])){
                rv.setEngineSpeed(clearResponseValue(cmdContents[i+1]));
            }

        }

        return rv;
    }



    /**
     * Callbacks arrive on the UI thread via onPostExecute; when a listener is given, exactly one
     * of the two methods is called per send.
     */
    public interface OnResponseListener {
        /**
         * The response from the server
         *
         * @param response ServerResponse object
         */
        public void onResponse(RopaResponse response);

        /**
         * An error occured during the server send or retrieve
         *
         * @param e server connection error
         */
        public void onError(Exception e);
    }

}
