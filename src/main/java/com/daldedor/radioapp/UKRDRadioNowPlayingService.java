/*
 * Runs a bound Android service that polls one now-playing source and pushes what it finds to a
 * single client through Messenger messages. A client registers with MESSAGE_IN_REGISTER_CLIENT. If
 * no NowPlaying configuration has arrived yet, the service asks for one; once it has one, setup()
 * starts a worker thread chosen by its strType. The worker is either a persistent socket-server
 * reader or an HTTP poller for JSON or for one of two XML layouts. The handler thread and the
 * workers share objClientMessenger, objThread, objSocket and objNowPlaying, and each worker loops
 * only while a client messenger is set and it is still the thread held in objThread. Results go
 * out through the sendMessageToClient overloads, and tidy() winds everything down by clearing the
 * messenger, interrupting the worker and closing the socket.
 */
package com.daldedor.radioapp;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.station.transmitter.NowPlaying;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

// This service does all of the live data polling


public class UKRDRadioNowPlayingService extends Service {

    private static final String TAG_NAME = "NowPlayingService";

    //delay (in milliseconds) before polling again after an XML problem
    public static final int SLEEP_AFTER_XML_ERROR=10000;

    /**
     * Message.what codes the client sends in; IncomingHandler switches on these, and the subscribe
     * and now-playing-object messages carry their payload in the data Bundle.
     */
    public static final int MESSAGE_IN_REGISTER_CLIENT = 1001;
    public static final int MESSAGE_IN_UNREGISTER_CLIENT = 1002;
    public static final int MESSAGE_IN_NOW_PLAYING_OBJECT = 1003;
    public static final int MESSAGE_IN_EXIT = 1004;
    public static final int MESSAGE_IN_RESET = 1005;
    public static final int MESSAGE_IN_SUBSCRIBE = 1006;

    /**
     * Codes sent back through the client's replyTo messenger; NOWPLAYING_CHANGED carries a
     * NowPlayingItem under currentNowPlayingItem and SUBSCRIPTION_UPDATE a JSON string under
     * socketServerSubscriptionUpdate.
     */
    public static final int MESSAGE_OUT_REQUEST_NOWPLAYING_OBJECT = 1101;
    public static final int MESSAGE_OUT_NOWPLAYING_CHANGED = 1102;
    public static final int MESSAGE_OUT_SUBSCRIPTION_UPDATE = 1103;
    public static final int MESSAGE_OUT_SOCKET_SERVER_CONNECTED = 1104;

    /**
     * Error codes sent to the client. Host-resolution and socket errors carry a String in
     * Message.obj: the host name, or "Reading" or "Connecting" for the socket phase that failed.
     * The other errors sent here carry no payload.
     */
    public static final int MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_NOWPLAYING_HOST_ADDRESS = 1200;
    public static final int MESSAGE_OUT_ERROR_SOCKET_IO_ERROR = 1201;
    public static final int MESSAGE_OUT_ERROR_UNABLE_TO_DECODE_INPUT = 1202;
    public static final int MESSAGE_OUT_ERROR_RESPONSE_REQUIRED_PROPERTY_MISSING = 1203;
    public static final int MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL = 1204;
    public static final int MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML = 1205;
    public static final int MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML = 1206;
    public static final int MESSAGE_OUT_ERROR_UNABLE_TO_SUBSCRIBE = 1207;

    /**
     * Set by the handler on register and cleared on unregister, reset, exit and tidy(); volatile
     * because the worker threads read it on every loop pass and stop once it is null.
     */
    private volatile Messenger objClientMessenger;
    /**
     * The one worker that should be running. Each worker compares this with
     * Thread.currentThread(), so assigning a new thread here retires the old one at its next
     * check.
     */
    private volatile Thread objThread;
    /**
     * The socket-server connection, created anew by SocketThread on every reconnect.
     * SubscribeAsync also uses it to write commands, and the handler and tidy() use it to close
     * the connection.
     */
    private Socket objSocket;

    /**
     * Configuration received from the client; strType picks the worker, and the worker reads its
     * URL, host, port, feed name or update interval from here. Null until the client sends
     * MESSAGE_IN_NOW_PLAYING_OBJECT.
     */
    private NowPlaying objNowPlaying;

    // Messenger which receives the messages sent by the client
    private Messenger objServiceMessenger = new Messenger(new IncomingHandler(this));


    /**
     * Runs tidy() so that no worker keeps polling or holds a socket after the service is
     * destroyed.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        Log.d (TAG_NAME, "onDestroy()");

        tidy();

    }



    // A client is binding to this service
    @Override
    public IBinder onBind(Intent objIntent) {

        Log.d (TAG_NAME, "onBind()");

        // Every message the client sends to this binder lands in IncomingHandler; the client must
        // put its own messenger in replyTo when registering, or nothing is ever sent back.
        return objServiceMessenger.getBinder();

    }


    // Stops the polling thread and closes the socket
    private void tidy() {

        Log.d(TAG_NAME, "tidy()");

        // Cleared first so that any worker, even one that is not currently sleeping, fails its
        // loop check on the next pass and exits.
        objClientMessenger = null;

        try {

            if(objThread != null) {

                // Wakes a worker out of Thread.sleep; the workers swallow the InterruptedException
                // and then see the null messenger.
                objThread.interrupt();

            }

        } catch(Exception obEx) {

            Log.e(TAG_NAME, "Exception interrupting main thread");
            obEx.printStackTrace();

        }

        // Closing the socket makes a SocketThread blocked in readLine throw, which ends its read
        // loop so it can reach its outer loop check.
        if(objSocket != null && objSocket.isConnected()) {

            try {

                objSocket.close();

            } catch(Exception objEx) {
                Log.e(TAG_NAME, "Error closing socket");
                objEx.printStackTrace();
            }

        }

    }


    // Starts the polling thread matching the now playing type
    private void setup() {

        Log.d(TAG_NAME, "setup()");

        // Does nothing until a configuration has arrived. Types match case-insensitively, manx_xml
        // and rhema_xml share one worker, and a type matching none of the branches starts no
        // thread.
        if (objNowPlaying != null) {

            if( objNowPlaying.strType.equalsIgnoreCase( "socketserver" ) ) {
                setupSocketServer();
            } else if( objNowPlaying.strType.equalsIgnoreCase( "unique" ) ) {
                setupUnique();
            } else if(
                objNowPlaying.strType.equalsIgnoreCase( "manx_xml" ) ||
                objNowPlaying.strType.equalsIgnoreCase( "rhema_xml" ) ) {
                setupManx();
            } else if ( objNowPlaying.strType.equalsIgnoreCase( "ubc_audiomatch" )  ) {
                setupUCBAudioMatch();
            }

        }

    }


    // Starts the socket server now playing thread
    private void setupSocketServer() {

        // Builds a new Thread each time; storing it in objThread is what lets the previous worker
        // notice it has been replaced.
        objThread = new Thread( new SocketThread() );
        objThread.start();


    }


    // Starts the Manx now playing thread
    private void setupManx() {

        // Serves both manx_xml and rhema_xml configurations, which share the same
        // nowplaying-element parsing.
        objThread = new Thread(new ManxThread());
        objThread.start();


    }


    // Starts the Unique now playing thread
    private void setupUnique() {

        // Polls for a document holding a single playoutItem element on each pass.
        objThread = new Thread( new UniqueThread() );
        objThread.start();


    }


    /**
     * Starts the poller for the ubc_audiomatch type, which reads JSON over HTTP rather than XML.
     */
    private void setupUCBAudioMatch() {

        objThread = new Thread( new UCBAudioMatchThread() );
        objThread.start();

    }


    // This method sends a packet of data to the client
    private void sendMessageToClient(int intMessageID, String strMessage) {

        // Reads the volatile field once into a local, so the handler thread clearing it between
        // the null check and send() cannot cause a NullPointerException.
        Messenger objMessenger = objClientMessenger;
        if (objMessenger != null) {

            try {

                // The string rides in Message.obj; callers use it for the host name or for the
                // socket phase that failed.
                objMessenger.send( Message.obtain(null, intMessageID, strMessage) );

            } catch (RemoteException obRemoteEx) {

                Log.e(TAG_NAME, "Error: Unable to send message [" + intMessageID + " and string] to client");
                obRemoteEx.printStackTrace();

            }

        }

    }


    // This method sends a packet of data to the client
    private void sendMessageToClient(int intMessageID) {

        // Same single read of the messenger as above; used for codes with no payload, such as
        // errors and the configuration request.
        Messenger objMessenger = objClientMessenger;
        if (objMessenger != null) {

            try {

                objMessenger.send( Message.obtain(null, intMessageID) );

            } catch (RemoteException obRemoteEx) {

                Log.e(TAG_NAME, "Error: Unable to send message [" + intMessageID + "] to client");
                obRemoteEx.printStackTrace();

            }

        }

    }

    // This method sends a JSONObject
    private void sendMessageToClient(JSONObject objJSON) {

        Messenger objMessenger = objClientMessenger;
        if (objMessenger != null) {

            try {

                Message objMessage = Message.obtain(null, MESSAGE_OUT_SUBSCRIPTION_UPDATE);

                // getData() creates the Bundle if the Message has none, so the JSON can be put
                // straight into it.
                Bundle objBundle = objMessage.getData();
                // The JSON goes over in its string form, so the client has to parse it again from
                // this key.
                objBundle.putString("socketServerSubscriptionUpdate", objJSON.toString() );

                objMessenger.send(objMessage);

            } catch (RemoteException obRemoteEx) {

                Log.e(TAG_NAME, "Error: Unable to send message [" + MESSAGE_OUT_SUBSCRIPTION_UPDATE + "] to client");
                obRemoteEx.printStackTrace();

            }

        }

    }


    // This method sends a packet of data to the client
    private void sendMessageToClient(NowPlayingItem objNowPlayingItem) {

        // Only now playing items reach the client. Any other type is dropped without an error
        // message.
        if(objNowPlayingItem.intType == NowPlayingItem.TYPE_NOW_PLAYING) {

            Messenger objMessenger = objClientMessenger;
            if (objMessenger != null) {

                try {

                    Message objMessage = Message.obtain(null, MESSAGE_OUT_NOWPLAYING_CHANGED);

                    Bundle objBundle = objMessage.getData();
                    // The same key the client uses inbound for the NowPlaying configuration; here
                    // it holds a NowPlayingItem parcelled into the Bundle.
                    objBundle.putParcelable("currentNowPlayingItem", objNowPlayingItem);

                    objMessenger.send(objMessage);

                } catch (RemoteException obRemoteEx) {

                    Log.e(TAG_NAME, "Error: Unable to send message containing NowPlayingItem to client");
                    obRemoteEx.printStackTrace();

                }

            }


        }

    }


    // This method fires up an asynchronous subscribing task
    private void subscribe(String strSubscriptionCommand) {

        // The write happens in an AsyncTask because the handler runs on the service's main thread,
        // where Android forbids network I/O.
        SubscribeAsync objSubscribeAsync = new SubscribeAsync(this, strSubscriptionCommand);

        objSubscribeAsync.execute();

    }


    // This the inner asynchronous task which performs the actual subscription
    private static class SubscribeAsync extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference, so a queued or running task does not keep a destroyed service
         * reachable; if the service has been collected, the task does nothing.
         */
        private final WeakReference<UKRDRadioNowPlayingService> objParent;
        private String strSubscriptionCommand;

        SubscribeAsync(UKRDRadioNowPlayingService objUKRDRadioNowPlayingService, String strSubscriptionCommand) {

            objParent = new WeakReference<>(objUKRDRadioNowPlayingService);
            this.strSubscriptionCommand = strSubscriptionCommand;

        }


        @Override
        protected Void doInBackground(Void... params) {

            UKRDRadioNowPlayingService objUKRDRadioNowPlayingService = objParent.get();

            if(objUKRDRadioNowPlayingService != null) {

                PrintWriter objWrite;

                // Only a connected socket from a running SocketThread can take a command;
                // otherwise the client gets UNABLE_TO_SUBSCRIBE straight away.
                if ( objUKRDRadioNowPlayingService.objSocket != null && objUKRDRadioNowPlayingService.objSocket.isConnected() ) {

                    try {

                        // Auto-flush is on, so println pushes the command out at once. The writer
                        // is left open, because closing a PrintWriter closes the stream beneath it
                        // and with it the socket.
                        objWrite = new PrintWriter(objUKRDRadioNowPlayingService.objSocket.getOutputStream(), true);
                        // Sent as one newline-terminated line, the same framing SocketThread uses
                        // for the feed name when it connects.
                        objWrite.println(strSubscriptionCommand);

                    } catch (Exception obEx) {

                        Log.e(TAG_NAME, "Error sending subscription request to socket server");
                        obEx.printStackTrace();

                        objUKRDRadioNowPlayingService.sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_SUBSCRIBE);

                    }

                } else {

                    objUKRDRadioNowPlayingService.sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_SUBSCRIBE);

                }

            }



            return null;

        }


        @Override
        protected void onPostExecute(Void nothing) {



        }

    }


    // This the inner handler which holds all received messages
    private static class IncomingHandler extends Handler {

        /**
         * Weak for the same reason as in SubscribeAsync: the Messenger holds this handler, and
         * messages that arrive after the service is collected are ignored.
         */
        private final WeakReference<UKRDRadioNowPlayingService> objUKRDRadioNowPlayingServiceWeakReference;

        IncomingHandler(UKRDRadioNowPlayingService objUKRDRadioNowPlayingService) {

            objUKRDRadioNowPlayingServiceWeakReference = new WeakReference<>(objUKRDRadioNowPlayingService);

        }


        @Override
        public void handleMessage(Message objMessageIn) {

            UKRDRadioNowPlayingService objNowPlayingService = objUKRDRadioNowPlayingServiceWeakReference.get();

            if (objNowPlayingService != null) {

                String strClientCommand;

                switch (objMessageIn.what) {

                    // Step 1
                    //
                    //      Client has fired up - need to establish who
                    case MESSAGE_IN_REGISTER_CLIENT:

                        // All replies and polling depend on this messenger. Every polling loop
                        // runs only while it is non-null and its thread is objThread, so a loop
                        // that setup() replaces below ends after its current sleep.
                        objNowPlayingService.objClientMessenger = objMessageIn.replyTo;

                        //Now we need to determine if we need to do anything next, we'll ask the
                        //client for the config details
                        if(objNowPlayingService.objNowPlaying == null) {

                            // The client answers with MESSAGE_IN_NOW_PLAYING_OBJECT, whose
                            // handling starts the worker when no socket is open.
                            objNowPlayingService.sendMessageToClient(MESSAGE_OUT_REQUEST_NOWPLAYING_OBJECT);

                        } else {

                            // A configuration kept from an earlier registration is reused, and a
                            // fresh worker is started right away.
                            objNowPlayingService.setup();

                        }

                        break;


                    case MESSAGE_IN_SUBSCRIBE:

                        // The command text the client wants written to the socket server; it is
                        // passed through unchanged.
                        strClientCommand = objMessageIn.getData().getString("socketServerSubscriptionCommand");

                        objNowPlayingService.subscribe(strClientCommand);

                        break;


                    case MESSAGE_IN_UNREGISTER_CLIENT:

                        // Workers see the null messenger at their next loop check. A SocketThread
                        // checks only after its current connection ends, and then it stops the
                        // service.
                        objNowPlayingService.objClientMessenger = null;

                        break;


                    case MESSAGE_IN_RESET:

                        // Order matters: the request must go out before the messenger is cleared,
                        // because sendMessageToClient drops anything sent while it is null.
                        // Clearing it also ends the running worker, and the client has to register
                        // again to get replies.
                        objNowPlayingService.sendMessageToClient(MESSAGE_OUT_REQUEST_NOWPLAYING_OBJECT);

                        objNowPlayingService.objClientMessenger = null;

                        break;


                    case MESSAGE_IN_NOW_PLAYING_OBJECT:

                        // The Bundle must use the app's class loader to unparcel NowPlaying;
                        // without it, reading the parcelable fails.
                        objMessageIn.getData().setClassLoader(NowPlaying.class.getClassLoader());

                        // Replaces the configuration. A worker already running reads fields from
                        // the new object on its following passes.
                        objNowPlayingService.objNowPlaying = objMessageIn.getData().getParcelable("currentNowPlayingItem");

                        // With a socket open, closing it is the only action taken here. The
                        // running SocketThread's read then fails, and on its next pass it
                        // reconnects with the new port and feed name but with the host address it
                        // resolved at startup. Otherwise setup() starts a worker for the new
                        // configuration.
                        if ( objNowPlayingService.objSocket != null && objNowPlayingService.objSocket.isConnected() ) {

                            try {

                                objNowPlayingService.objSocket.close();

                            } catch(IOException objEx) {

                                Log.e(TAG_NAME, "Error closing socket");
                                objEx.printStackTrace();

                            }

                        } else {

                            objNowPlayingService.setup();

                        }


                        break;


                    case MESSAGE_IN_EXIT:

                        // Clears the client and stops the worker and socket before asking Android
                        // to stop the service.
                        objNowPlayingService.tidy();
                        objNowPlayingService.stopSelf();

                        break;


                    default:
                        // Codes not listed above fall through to Handler's default handling.
                        super.handleMessage(objMessageIn);
                }

            }

        }

    }


    // Poll the UCB AudioMatch JSON feed
    private class UCBAudioMatchThread implements Runnable {


        @Override
        public void run() {

            int intDelay;
            // Title of the last track this loop timed a sleep around; empty until the first track
            // is seen.
            String strLastTrackSleptFor = "";

            InputStream objInputStream;
            HttpURLConnection objHUC = null;

            URL objUrl = null;

            try {

                // Built once. A malformed URL reports an error, and the thread then ends without
                // polling.
                objUrl = new URL(objNowPlaying.strURL);

            } catch (MalformedURLException obMUEx) {

                Log.e(TAG_NAME, "Error resolving NowPlaying JSON url: " + objNowPlaying.strURL);
                sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL);

            }

            if (objUrl != null) {
                while (objClientMessenger != null && objThread == Thread.currentThread()) {

                    // Default 10-second gap, lengthened below only when a new track starts.
                    intDelay = 10000;

                    try {

                        objHUC = (HttpURLConnection) objUrl.openConnection();
                        // Sets a 5-second limit for establishing the connection.
                        objHUC.setConnectTimeout(5000);
                        objHUC.connect();

                        objInputStream = objHUC.getInputStream();

                        String strResult = "";

                        try {

                            // Decodes as ISO-8859-1 through an 8-character buffer. Lines are
                            // rejoined with newline characters, and a read failure leaves
                            // strResult empty.
                            BufferedReader obBufferedReader = new BufferedReader(
                                    new InputStreamReader(objInputStream, "iso-8859-1"),
                                    8
                            );

                            StringBuilder objStringBuilder = new StringBuilder();
                            String strLine;

                            while ((strLine = obBufferedReader.readLine()) != null) {

                                objStringBuilder.append(strLine).append("\n");

                            }

                            objInputStream.close();
                            strResult = objStringBuilder.toString();

                        } catch (Exception obStringBuilderEx) {

                            Log.e("StringBuilding & BufferedReader", "Error converting result " + obStringBuilderEx.toString());

                        }


                        // Starts as an empty item, so an empty body, the no-track reply or a JSON
                        // failure still passes an item to sendMessageToClient.
                        NowPlayingItem objNowPlayingItem = new NowPlayingItem();

                        // trim() drops the newline appended after the last line before the body is
                        // compared with the no-track reply.
                        if (strResult.length() > 0 && !strResult.trim().equalsIgnoreCase("{\"No Current Track\"}") ) {

                            try {

                                JSONObject objJSON = new JSONObject(strResult);
                                objNowPlayingItem = new NowPlayingItem(objJSON, "ubc_audiomatch" );

                                // The long sleep applies only to a title change after the first
                                // track, and it treats intDuration as seconds. For a new track of
                                // duration 200, the next poll waits (200 - 30) * 1000 = 170000 ms.
                                // A duration of 30 or less keeps the 10-second wait, and so does a
                                // repeat of the same title.
                                if( !strLastTrackSleptFor.isEmpty() && !objNowPlayingItem.objTrack.strTitle.equalsIgnoreCase( strLastTrackSleptFor ) ) {

                                    if(objNowPlayingItem.objTrack.intDuration > 30) {

                                        intDelay = (objNowPlayingItem.objTrack.intDuration - 30) * 1000;

                                    }

                                    strLastTrackSleptFor = objNowPlayingItem.objTrack.strTitle;

                                } else if( strLastTrackSleptFor.isEmpty() ) {
                                    // The first track is only remembered here, so the first pass
                                    // after startup never gets the long sleep.
                                    strLastTrackSleptFor = objNowPlayingItem.objTrack.strTitle;
                                }

                            } catch (JSONException obJsonEx) {

                                Log.e("JSONException", "Error: " + obJsonEx.toString());

                            }

                        }

                        // Sent on every pass that does not throw, even when the track has not
                        // changed.
                        sendMessageToClient(objNowPlayingItem);

                    } catch (DOMException obDOMEx) {

                        // A DOMException reports the parse-error code. Every other failure,
                        // including connect timeouts and HTTP error responses that make
                        // getInputStream throw, reports the fetch-error code. In both cases the
                        // loop still sleeps the default 10 seconds.
                        Log.e(TAG_NAME, "DOM exception loading advert XML: " + obDOMEx.code);
                        sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML);

                    } catch (Exception obEx) {

                        Log.e(TAG_NAME, "Unknown exception loading advert XML");
                        sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML);

                    } finally {

                        if (objHUC != null) {
                            objHUC.disconnect();
                        }

                    }

                    try {

                        // An interrupt from tidy() cuts the wait short; the exception is
                        // swallowed, and the loop condition then sees the cleared messenger.
                        Thread.sleep(intDelay);

                    } catch (InterruptedException objIEx) { }

                }

            }

        }

    }


    // Handle connections with socket server
    private class SocketThread implements Runnable {


        @Override
        public void run() {

            InetAddress inetAddress;

            try {

                // Resolved once per thread. On failure the client gets the host name, and this
                // thread returns without reaching the stopSelf() at the end, so the service keeps
                // running.
                inetAddress = InetAddress.getByName( objNowPlaying.strHost );

            } catch(UnknownHostException objUHEx) {

                sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_NOWPLAYING_HOST_ADDRESS, objNowPlaying.strHost);

                return;

            }


            // Counts consecutive failed passes to pick the back-off below; it is reset to zero on
            // each successful connect.
            int intConnectionAttempts = 0;
            String strReadInput;
            PrintWriter objWrite;

            // Runs until the client messenger is cleared or setup() starts another thread, then
            // stops the whole service. An unresolvable host returns early and does not stop it.
            while (objClientMessenger != null && objThread == Thread.currentThread()) {

                try {

                    // The constructor connects or throws, so objSocket holds a new socket on each
                    // pass; a connect failure lands in the IOException catch below.
                    objSocket = new Socket(inetAddress, objNowPlaying.intPort);

                    if(objSocket.isConnected() ) {

                        intConnectionAttempts = 0;

                        objWrite = new PrintWriter(objSocket.getOutputStream(), true);
                        // The feed name is the first line the server receives on each connection,
                        // and it is sent again after every reconnect.
                        objWrite.println(objNowPlaying.strSocketServerFeedName);

                        sendMessageToClient(MESSAGE_OUT_SOCKET_SERVER_CONNECTED);

                        BufferedReader objIn = new BufferedReader(new InputStreamReader(objSocket.getInputStream()));

                        strReadInput = "";

                        // Reads until the server closes the stream (readLine returns null), the
                        // socket is closed from another thread, or a read error sets strReadInput
                        // to null.
                        while (objSocket.isConnected() && !objSocket.isClosed() && strReadInput != null) {

                            try {

                                strReadInput = objIn.readLine();

                                if (strReadInput != null) {

                                    try {

                                        JSONObject objJSON = new JSONObject(strReadInput);

                                        // Routing by the type field: subscription messages are
                                        // forwarded as JSON, and confirmations are forwarded only
                                        // when the handleSocketServerSubscribedEvents resource is
                                        // true. Keep-alives are dropped, and anything else is
                                        // built into a NowPlayingItem, including a message without
                                        // a type, because optString then gives an empty string.
                                        if (objJSON.optString("type").equalsIgnoreCase("subscription")) {

                                            sendMessageToClient(objJSON);

                                        } else if ( objJSON.optString("type").equalsIgnoreCase("confirmation") ) {

                                            if( getResources().getBoolean(R.bool.handleSocketServerSubscribedEvents) ) {

                                                sendMessageToClient(objJSON);

                                            }

                                        } else if (!objJSON.optString("type").equalsIgnoreCase("keep-alive")) {

                                            NowPlayingItem objNowPlayingItem = new NowPlayingItem(objJSON, "socketserver" );

                                            sendMessageToClient(objNowPlayingItem);

                                        }

                                    } catch (JSONException obJEx) {

                                        // A line that is not JSON is reported but does not end the
                                        // connection; reading goes on with the next line.
                                        Log.e(TAG_NAME, "Unable to convert response into JSON object");

                                        sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_DECODE_INPUT);

                                    }

                                }

                            } catch (IOException objIOEx) {

                                Log.e(TAG_NAME, "Error reading from socket: " + objIOEx.toString());

                                sendMessageToClient(MESSAGE_OUT_ERROR_SOCKET_IO_ERROR, "Reading");

                                // After a read error the socket is closed and strReadInput forced
                                // to null, which ends the inner loop and sends the thread round to
                                // reconnect.
                                if (objSocket.isConnected()) {

                                    objSocket.close();

                                }

                                strReadInput = null;

                            }

                        }

                        // Closes the socket after the server hung up. A Java socket still reports
                        // isConnected() as true after close(), so that check alone does not show
                        // whether it is closed.
                        if(objSocket.isConnected() ) {

                            if(strReadInput == null) {

                                objSocket.close();

                            }

                        }

                    }

                } catch(IOException objIOEx) {

                    Log.e(TAG_NAME, "Error connecting to socket");
                    objIOEx.printStackTrace();

                    sendMessageToClient(MESSAGE_OUT_ERROR_SOCKET_IO_ERROR, "Connecting");

                } catch(Exception objSocketEx) {

                    Log.e(TAG_NAME, "Error performing socket operations");
                    objSocketEx.printStackTrace();

                    sendMessageToClient(MESSAGE_OUT_ERROR_SOCKET_IO_ERROR, "Connecting");

                }

                // Back-off trace: the first failure waits 500 ms, failures two to nine wait 5
                // seconds each, and the tenth waits 2 minutes and restarts the count. A normally
                // ended session reset the count to 0, so this makes it 1 and the reconnect follows
                // after 500 ms.
                intConnectionAttempts++;

                try {

                    if(intConnectionAttempts <= 1) {

                        Thread.sleep(500);

                    } else if(intConnectionAttempts < 10) {

                        Thread.sleep(5000);

                    } else {

                        Thread.sleep(120000);

                        intConnectionAttempts = 0;

                    }

                } catch (InterruptedException objIEx) { }

            }

            stopSelf();

        }

    }


    // Handle connections with Manx
    private class ManxThread implements Runnable {


        @Override
        public void run() {

            int intDelay, intSleep;
            String strLastTrackSleptFor = "";

            URL objUrl = null;

            try {

                objUrl = new URL(objNowPlaying.strURL);

            } catch (MalformedURLException obMUEx) {

                Log.e(TAG_NAME, "Error resolving NowPlaying XML url: " + objNowPlaying.strURL);
                sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL);

            }

            if (objUrl != null) {

                while ( objClientMessenger != null && objThread == Thread.currentThread() ) {

                    // intUpdate is read fresh on each pass, so a new configuration changes the
                    // interval; an update of 30 gives 30 * 1000 = 30000 ms. A value of 0 leaves no
                    // pause between requests on the normal path.
                    intDelay = objNowPlaying.intUpdate;

                    HttpURLConnection objHUC = null;

                    try {

                        intSleep = intDelay * 1000;

                        objHUC = (HttpURLConnection) objUrl.openConnection();
                        objHUC.setConnectTimeout(5000);
                        objHUC.connect();

                        DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();

                        try {
                            // Asks the parser not to resolve external general or parameter
                            // entities while it parses the fetched document.
                            objBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            objBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (ParserConfigurationException objPCEx) {
                            // parser does not know these features, keep its defaults
                        }

                        DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();

                        InputSource objInputSource = new InputSource(objHUC.getInputStream());

                        Document objDocument = objBuilder.parse(objInputSource);

                        NodeList objNodeList = objDocument.getElementsByTagName("nowplaying");

                        // Exactly one nowplaying element is required; with none or several, no
                        // item is sent and the next try waits SLEEP_AFTER_XML_ERROR.
                        if (objNodeList.getLength() == 1) {

                            NowPlayingItem objNowPlayingItem = new NowPlayingItem( objNodeList );

                            Log.d(TAG_NAME, "Retrieved ok, " + objNowPlayingItem.objTrack.strTitle + " - " + objNowPlayingItem.objTrack.objArtist.strName);

                            // Sent before the sleep is chosen, so the client gets every successful
                            // fetch whatever the title.
                            sendMessageToClient( objNowPlayingItem );

                            if (!objNowPlayingItem.objTrack.strTitle.isEmpty()) {

                                // Sleep choice: a non-empty title that differs from an already
                                // remembered title waits 2 minutes, while the first title or a
                                // repeat of the same title waits intUpdate seconds. An empty title
                                // waits 10 seconds and leaves the remembered title unchanged.
                                if (!objNowPlayingItem.objTrack.strTitle.equalsIgnoreCase(strLastTrackSleptFor) && !strLastTrackSleptFor.isEmpty()) {

                                    intSleep = 120000;

                                    Log.d(TAG_NAME, "Different track found from last time, sleeping for 2 minutes...");

                                } else {

                                    Log.d(TAG_NAME, "Same track as last time (or first pass), sleeping for " + objNowPlaying.intUpdate + "s...");

                                }

                                strLastTrackSleptFor = objNowPlayingItem.objTrack.strTitle;

                            } else {

                                intSleep = SLEEP_AFTER_XML_ERROR;

                                Log.d(TAG_NAME, "No info in XML tags, sleeping for " + (intSleep / 1000) + "s...");

                            }

                        } else {

                            intSleep = SLEEP_AFTER_XML_ERROR;

                            Log.d(TAG_NAME, "<nowplaying> tag not found, sleeping for " + (intSleep / 1000) + "s...");

                        }

                    } catch (DOMException obDOMEx) {

                        Log.e(TAG_NAME, "DOM exception loading now playing XML: " + obDOMEx.code);
                        obDOMEx.printStackTrace();

                        intSleep = SLEEP_AFTER_XML_ERROR;

                        sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML);

                    } catch (SAXParseException obSAXEx) {

                        // Unparseable XML only logs and waits; unlike the DOM and general cases,
                        // no error code goes to the client.
                        intSleep = SLEEP_AFTER_XML_ERROR;

                        Log.d(TAG_NAME, "Now playing XML file 404'd, sleeping for " + (intSleep / 1000) + "s...");

                    } catch (Exception obEx) {

                        intSleep = SLEEP_AFTER_XML_ERROR;

                        Log.e(TAG_NAME, "Unknown exception loading now playing XML, sleeping for " + (intSleep / 1000) + "s...");
                        obEx.printStackTrace();

                        sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML);

                    } finally {

                        if (objHUC != null) {
                            objHUC.disconnect();
                        }

                    }

                    try {

                        // Every path above sets intSleep before this wait, and an interrupt from
                        // tidy() cuts the wait short.
                        Thread.sleep(intSleep);

                    } catch (InterruptedException objIEx) {
                    }

                }

            }

        }

    }


    // Handle connections with Unique
    private class UniqueThread implements Runnable {


        @Override
        public void run() {

            int intDelay;
            String strLastTrackSleptFor = "";

            URL objUrl = null;

            try {

                objUrl = new URL(objNowPlaying.strURL);

            } catch (MalformedURLException obMUEx) {

                Log.e(TAG_NAME, "Error resolving NowPlaying XML url: " + objNowPlaying.strURL);
                sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL);

            }

            if (objUrl != null) {

                while ( objClientMessenger != null && objThread == Thread.currentThread() ) {

                    // Same 10-second default and same track-change sleep rule as the AudioMatch
                    // poller, applied here to the attributes of a single playoutItem element.
                    intDelay = 10000;

                    HttpURLConnection objHUC = null;

                    try {

                        objHUC = (HttpURLConnection) objUrl.openConnection();
                        objHUC.setConnectTimeout(5000);
                        objHUC.connect();

                        DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();

                        try {
                            objBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            objBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (ParserConfigurationException objPCEx) {
                            // parser does not know these features, keep its defaults
                        }

                        DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();

                        InputSource objInputSource = new InputSource(objHUC.getInputStream());

                        Document objDocument = objBuilder.parse(objInputSource);

                        NodeList objNodeList = objDocument.getElementsByTagName("playoutItem");

                        NowPlayingItem objNowPlayingItem;

                        // Only a document with exactly one playoutItem yields a track, built from
                        // that element's attributes. Zero or several send an empty item and keep
                        // the 10-second delay.
                        if (objNodeList.getLength() == 1) {

                            objNowPlayingItem = new NowPlayingItem(objNodeList.item(0).getAttributes());

                            if(!strLastTrackSleptFor.isEmpty() && !objNowPlayingItem.objTrack.strTitle.equalsIgnoreCase( strLastTrackSleptFor ) ) {

                                if(objNowPlayingItem.objTrack.intDuration > 30) {

                                    // Example: a duration of 185 gives (185 - 30) * 1000 = 155000
                                    // ms before the next fetch.
                                    intDelay = (objNowPlayingItem.objTrack.intDuration - 30) * 1000;

                                }

                                strLastTrackSleptFor = objNowPlayingItem.objTrack.strTitle;

                            } else if( strLastTrackSleptFor.isEmpty() ) {
                                strLastTrackSleptFor = objNowPlayingItem.objTrack.strTitle;
                            }

                        } else {

                            objNowPlayingItem = new NowPlayingItem();

                        }

                        sendMessageToClient(objNowPlayingItem);

                    } catch (DOMException obDOMEx) {

                        // A DOMException reports the parse-error code. Anything else, including
                        // SAX parse failures and connection errors, reports the fetch-error code,
                        // and either way the loop sleeps the default 10 seconds.
                        Log.e(TAG_NAME, "DOM exception loading advert XML: " + obDOMEx.code);
                        sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML);

                    } catch (Exception obEx) {

                        Log.e(TAG_NAME, "Unknown exception loading advert XML");
                        sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML);

                    } finally {

                        if (objHUC != null) {
                            objHUC.disconnect();
                        }

                    }

                    try {

                        Thread.sleep(intDelay);

                    } catch (InterruptedException objIEx) {
                    }

                }

            }

        }

    }

}
