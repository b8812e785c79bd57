/*
 * Callbacks from a Talker; disconnecting tells the owner to drop it.
 */
package br.edu.garvarex.theserverproject.model;

public interface TalkerListener {

    public void onUserOnTheOtherSide(String user, int port);
    public void disconnecting(Talker aTalker);
}
