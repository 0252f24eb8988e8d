/*
 * Runs a single-client TCP server on port 4343 for a phone-driven swipe session. Each round
 * prepares a fresh session and action handler, waits for one client and reads length-prefixed
 * messages until the client leaves, then closes both sockets. While keepAlive stays true the
 * worker loop starts the next round. state moves through 1 (preparing), 2 (listening), 3
 * (connected) and 0 (closed), and the view is asked to redraw at these steps. The socket fields
 * are static, so all instances share one server.
 */
package controller;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import model.ActionCenter;
import model.SwipeSession;

import view.MSGView.SwipeServer.SwipeServerViewController;

public class SwipeServer {
    private static ServerSocket serverSocket;
    private static Socket socket;

    private InputStream is;
    private OutputStream os;
    private ActionCenter actionCenter;

    private boolean keepAlive = true;

    private Thread serverThread = null;
    private Thread reThread = null;

    private SwipeServerViewController viewController;
    private SwipeServer swipeServer = this;

    private int state = 0;
    private int  empty = 0;
    private boolean waiting = false;

    public SwipeServer() {
    }

    public SwipeServer(SwipeServerViewController controller) {
        this.viewController = controller;
    }

    /**
     * Acts as a toggle. With no open client socket it starts the server loop on a new thread;
     * otherwise it stops the loop and closes everything.
     */
    public void changeStatus() {

        if (socket == null || socket.isClosed()) {
            serverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        do {
                            startServer();
                        } while (keepAlive); // the next phone gets a fresh session
                    } catch (Exception e) {
                        try {
                            keepAlive = false;
                            closeServer();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            serverThread.start();

        } else {
            try {
                keepAlive = false;
                closeServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startServer() throws Exception {
        keepAlive = true;
        empty = 0;
        state = 1;

        try {
            // The backlog is 10 pending connections. A port already in use ends this round with
            // keepAlive false, so the loop does not retry.
            serverSocket = new ServerSocket(4343, 10);
        } catch (BindException b) {
            keepAlive = false;
            closeServer();
            return;
        }
        
        // The session is built before accepting, so handlers are ready once a client connects.
        // This requires a view controller, which the no-argument constructor does not set.
        SwipeSession swipeSession = new SwipeSession(viewController.getMainViewController());
        swipeSession.setupCategories();
        swipeSession.fillBasicList();
        swipeSession.preFolderStructure();

        actionCenter = new ActionCenter(this, swipeSession);

        state = 2;
        if (viewController != null) viewController.updateUI(swipeServer);
        if (serverSocket.isClosed()) {
            keepAlive = false;
            closeServer();
            return;
        }
        // Blocks until a client connects or the listening socket is closed.
        socket = serverSocket.accept();
        state = 3;
        if (viewController != null) viewController.updateUI(swipeServer);
        is = socket.getInputStream();
        os = socket.getOutputStream();

        receiveLoop();
    }

    private void receiveLoop() {
        // Socket.isConnected stays true once a connection was made, even after close. The loop
        // actually ends through receive returning true or through an exception.
        while (socket.isConnected()) {
            try {
                if (receive(is)) break;
            } catch (Exception e) {
                // a failed read ends the session
                break;
            }
        }
        try {
            // Closes the listening socket too, so the next round in the worker loop binds the port
            // again.
            closeServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeServer() throws Exception {
        state = 0;
        if (is != null) is.close();
        if (os != null) os.close();
        if (socket != null) {
            socket.close();
            System.out.println("Closed socket");
            socket = null;
        }else{
            System.out.println("Cant Close socket");
        }
        if (serverSocket != null ) {
            serverSocket.close();
            System.out.println("Closed serverSocket");
            serverSocket = null;
        }else{
            System.out.println("Cant Close serverSocket");
        }

        if (viewController != null) viewController.updateUI(swipeServer);
    }

    private boolean receive(InputStream is) throws Exception {
        // Ends the session once more than five short messages have arrived. After the sixth, empty
        // is 6 and the next call returns true.
        if (socket.isConnected() == false) return true;
        if (empty > 5) return true;

        DataInputStream in = new DataInputStream(is);
        byte[] lenBytes = new byte[4];
        in.readFully(lenBytes);
        // The length prefix is 4 bytes in little-endian order. The bytes 05 00 00 00 give a length
        // of 5.
        int len = (((lenBytes[3] & 0xff) << 24) |
                ((lenBytes[2] & 0xff) << 16) |
                ((lenBytes[1] & 0xff) << 8) |
                (lenBytes[0] & 0xff));
        byte[] receivedBytes = new byte[len];
        in.readFully(receivedBytes);

        // Decodes with the platform default charset.
        String received = new String(receivedBytes, 0, len);

        boolean isExit = received.endsWith("exit");
        if (isExit) {
            return true;
        }

        // Payloads whose trimmed length is under 4 count as empty and are not dispatched.
        if (received.trim().length() < 4) {
            empty++;
        } else if (actionCenter != null) {
            actionCenter.handleAction(received);
        }

        return false;
    }

    /**
     * Writes a frame made of the message length, the message bytes, the data length and then the
     * data. Both lengths are 4-byte little-endian, and the data length is 0 when data is null. A
     * length of 300 is sent as 2C 01 00 00. The output stream exists only after a client has
     * connected.
     */
    public void sendMsg(String msg, byte[] data) throws Exception {
        byte[] toSendBytes = msg.getBytes();
        int toSendLen = toSendBytes.length;
        int dataLen = 0;
        if(data != null) dataLen = data.length;
        byte[] toSendLenBytes = new byte[4];
        toSendLenBytes[0] = (byte) (toSendLen & 0xff);
        toSendLenBytes[1] = (byte) ((toSendLen >> 8) & 0xff);
        toSendLenBytes[2] = (byte) ((toSendLen >> 16) & 0xff);
        toSendLenBytes[3] = (byte) ((toSendLen >> 24) & 0xff);

        byte[] toSendDataLenBytes = new byte[4];
        toSendDataLenBytes[0] = (byte) (dataLen & 0xff);
        toSendDataLenBytes[1] = (byte) ((dataLen >> 8) & 0xff);
        toSendDataLenBytes[2] = (byte) ((dataLen >> 16) & 0xff);
        toSendDataLenBytes[3] = (byte) ((dataLen >> 24) & 0xff);

        System.out.println("Send: " + msg + " | msgLength: " + toSendLen + ", dataLength: " + dataLen);
        os.write(toSendLenBytes);
        os.write(toSendBytes);
        os.write(toSendDataLenBytes);
        if (data != null) if (dataLen != 0) {
            os.write(data);
        }
        os.flush();
    }

    public int getState() {
        return state;
    }

    /**
     * Returns "-" when no client socket exists.
     */
    public String getConnectedIp() {
        if (socket != null) {
            if (socket.isConnected()) {
                return socket.getInetAddress().getHostAddress();
            }
        }
        return "-";
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public boolean isClosed() {
        return socket == null || socket.isClosed();
    }

    public boolean isBound() {
        return socket != null && socket.isBound();
    }

    public boolean isWaiting() {
        return waiting;
    }

    public SwipeServerViewController getViewController() {
        return viewController;
    }
}
