// Stand-in for the Samsung Accessory SDK, which no package registry serves: see README.md.
package com.samsung.android.sdk.accessory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The watch's side of the stand-in: it asks an agent for a connection, sends requests to the
 * agent's socket, keeps what the socket sends for the watch to read, and leaves.
 */
public class SAPeerAgent {
    SASocket mSocket;
    final BlockingQueue<byte[]> mReceived = new LinkedBlockingQueue<>();

    public void requestServiceConnection(SAAgent agent) {
        agent.onServiceConnectionRequested(this);
    }

    public void send(int channelId, byte[] data) {
        mSocket.onReceive(channelId, data);
    }

    /** The next message that the phone sent, or null when none came within timeoutMs. */
    public byte[] read(long timeoutMs) throws InterruptedException {
        return mReceived.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void disconnect(int reason) {
        SASocket socket = mSocket;
        mSocket = null;
        socket.mPeer = null;
        socket.onServiceConnectionLost(reason);
    }
}
