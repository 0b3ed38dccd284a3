// Stand-in for the Samsung Accessory SDK, which no package registry serves: see README.md.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

/** One connection to a watch: what it sends reaches the connected SAPeerAgent. */
public abstract class SASocket {
    private final String mName;
    SAPeerAgent mPeer;

    protected SASocket(String name) {
        mName = name;
    }

    public void send(int channelId, byte[] data) throws IOException {
        SAPeerAgent peer = mPeer;
        if (peer == null) {
            throw new IOException(mName + ": not connected");
        }
        peer.mReceived.add(data.clone());
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
