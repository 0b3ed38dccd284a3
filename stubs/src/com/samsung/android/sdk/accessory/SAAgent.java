// Stand-in for the Samsung Accessory SDK, which no package registry serves: see README.md.
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

/** The phone's side of the link: a service that accepts watches and makes a socket of its own class for each. */
public abstract class SAAgent extends Service {
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_ALREADY_EXIST = 1;

    private final String mName;
    private final Class<? extends SASocket> mSocketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        mName = name;
        mSocketClass = socketClass;
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        if (peerAgent.mSocket != null) {
            onServiceConnectionResponse(peerAgent, null, CONNECTION_ALREADY_EXIST);
            return;
        }
        SASocket socket;
        try {
            // An inner socket class is made with this agent as its outer instance.
            Class<?> outer = mSocketClass.getEnclosingClass();
            if (outer != null && !Modifier.isStatic(mSocketClass.getModifiers())) {
                Constructor<? extends SASocket> constructor = mSocketClass.getDeclaredConstructor(outer);
                constructor.setAccessible(true);
                socket = constructor.newInstance(this);
            } else {
                Constructor<? extends SASocket> constructor = mSocketClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                socket = constructor.newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(mName + ": cannot make " + mSocketClass.getName(), e);
        }
        socket.mPeer = peerAgent;
        peerAgent.mSocket = socket;
        onServiceConnectionResponse(peerAgent, socket, CONNECTION_SUCCESS);
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
    }
}
