package com.ab.cip;

import com.ab.cip.objlib.CipClassImpl;
import com.ab.cip.objlib.CipObjectImpl;
import com.ab.io.ByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Stand-in for the CIP library's local node: listens on TCP at the host and port of a URL such as
 * cip://2:127.0.0.1:4001. Each request is one frame, little-endian: a 4-byte length of the rest,
 * a 2-byte class id, a 2-byte instance id, a 1-byte service code, then the data. It goes to
 * handleServiceRequest of that instance of the registered class, and the answer is one byte, the
 * response's general status (0 for success, 5 when no such class or instance is registered).
 */
public class DefaultNodeImpl implements NodeImpl {

    public static final byte PATH_DESTINATION_UNKNOWN = 5;

    private final String host;
    private final int port;
    private final Hashtable<Integer, CipClassImpl> classImpls = new Hashtable<Integer, CipClassImpl>();
    private ServerSocket serverSocket;

    public DefaultNodeImpl(CipSystem cipSystem, String cipNodeUrl) throws IOException {
        String[] parts = cipNodeUrl.startsWith("cip://") ? cipNodeUrl.substring(6).split(":") : new String[0];
        if (parts.length != 3 || !parts[2].matches("\\d+")) {
            throw new IOException("CIP node URL " + cipNodeUrl + " is not of the form cip://port:host:tcpPort");
        }
        host = parts[1];
        port = Integer.parseInt(parts[2]);
    }

    public void registerClassImpl(int classId, CipClassImpl classImpl) {
        classImpls.put(classId, classImpl);
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread acceptThread = new Thread(this::acceptConnections, "CIP-node-" + host + ":" + port);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void acceptConnections() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return; // the port was closed by stop()
            }
            Thread connectionThread = new Thread(() -> serve(socket), "CIP-node-connection");
            connectionThread.setDaemon(true);
            connectionThread.start();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] length = new byte[4];
            while (true) {
                in.readFully(length);
                byte[] frame = new byte[java.nio.ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(frame);
                out.write(handle(frame));
                out.flush();
            }
        } catch (IOException e) {
            // the peer closed the connection
        }
    }

    private byte handle(byte[] frame) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int classId = header.getShort() & 0xFFFF;
        int instanceId = header.getShort() & 0xFFFF;
        byte serviceCode = header.get();
        CipClassImpl classImpl = classImpls.get(classId);
        CipObjectImpl instance = classImpl == null ? null : classImpl.getInstanceImpl(instanceId);
        if (instance == null) {
            return PATH_DESTINATION_UNKNOWN;
        }
        ByteBuffer data = new ByteBuffer(Arrays.copyOfRange(frame, header.position(), frame.length));
        ServerServiceRequest request = new ServerServiceRequest(new ServiceRequest(serviceCode, data));
        return instance.handleServiceRequest(request, EPath.EMPTY).getGeneralStatus();
    }
}
