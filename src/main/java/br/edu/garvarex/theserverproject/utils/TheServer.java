/*
 * Runs one accept loop on its own thread, with the instance created lazily by getServer.
 * start(int) opens a ServerSocket on the port and launches the thread, and run hands each accepted
 * socket to every registered listener in turn. halt clears the running flag and closes the socket,
 * so the blocked accept throws, the error is logged, and the loop then sees the cleared flag and
 * ends. The thread can be started only once.
 */
package br.edu.garvarex.theserverproject.utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TheServer extends Thread{
    static private TheServer server = null;
    static private boolean isRunning = false;
    private int port = 0;
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private final ArrayList<TheServerListener> listeners = new ArrayList<>(1);

    private TheServer(){}
    
    static public TheServer getServer(){
        if(server == null){
            server = new TheServer();
        }
        return server;
    }

    public void addListener(TheServerListener listener){
        if(!(listeners.contains(listener))){
            listeners.add(listener);
        }
    }
    
    public void removeListener(TheServerListener listener){
        if(listeners.contains(listener)){
            listeners.remove(listener);
        }
    }
    
    public void start(int port) throws IOException{
        if(getState() != State.NEW){
            throw new IllegalThreadStateException("TheServer was already started");
        }
        this.port = port;
        if(!isRunning){
            isRunning = true;
            serverSocket = new ServerSocket(port);
        }
        // With no arguments this resolves to Thread.start(), not this overload, and it runs run on
        // the new thread.
        this.start();
    } 
    
    public void halt() throws IOException{
        isRunning = false;
        serverSocket.close();
    }
    
    @Override
    public void run(){
        while(isRunning){
            try {
                // accept blocks until a client connects, and the listeners run on this same
                // thread, so a slow listener delays the next accept.
                clientSocket = serverSocket.accept();
                if(listeners != null){
                    for(TheServerListener listener:listeners){
                        listener.onClientConnected(clientSocket);
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(TheServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }        
    }
}
