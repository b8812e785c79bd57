/*
 * Called on TheServer's accept thread with each newly accepted client socket.
 */
package br.edu.garvarex.theserverproject.utils;

import java.net.Socket;

public interface TheServerListener {
    public void onClientConnected(Socket client);
}
