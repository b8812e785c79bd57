/*
 * Creates and starts a Talker thread for each accepted socket and keeps it listed until that
 * Talker reports disconnecting. Adding and removing are synchronized because the accept thread and
 * the Talker threads call in separately.
 */
package br.edu.garvarex.theserverproject.model;

import br.edu.garvarex.theserverproject.utils.TheServerListener;

import java.net.Socket;
import java.util.ArrayList;

public class Operator implements TheServerListener, TalkerListener {
    private final ArrayList<Talker> talkers = new ArrayList<>(1);
    
    @Override
    public synchronized void onClientConnected(Socket thatSide) {
        System.out.println("Operator on the Job.");
        Talker t = new Talker(thatSide,this);
        talkers.add(t);
        t.start();
        System.out.println("t.start()");
    }

    @Override
    public void onUserOnTheOtherSide(String user, int port) {
        System.out.println("User:"+user);
    }

    @Override
    public synchronized void disconnecting(Talker aTalker) {
        talkers.remove(aTalker);
    }
    
}
