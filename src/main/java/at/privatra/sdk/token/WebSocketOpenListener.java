/*
 * Socket-open callback that resets the static connect counter on TokenWebSocketManagerImpl to zero
 * once the manager's socket reports that it is connected.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__ISocketOpenCallback;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Socket;

public final class WebSocketOpenListener implements Lib__ISocketOpenCallback {
    public final WebSocketConnectTask socketManager;

    public WebSocketOpenListener(WebSocketConnectTask socketManager) {
        this.socketManager = socketManager;
    }

    @Override
    public final void onOpen() {
        Lib__Socket socket = this.socketManager.manager.socket;
        // The socket may be null or not yet connected when this fires, and in that case the
        // counter is left unchanged.
        if (socket != null && socket.isConnected()) {
            BCLog.d("BCTokenWebSocketManager", "WebSocket - connected, reset retry counter");
            TokenWebSocketManagerImpl.connectCount = 0;
        }
    }
}
