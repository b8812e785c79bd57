/*
 * Tracks registered user ids and controls delivery into the shared MailBox: post queues a message
 * only for an id that has already been added, retrieveAMessage pops the next one, and purge clears
 * both the user table and every mailbox. Each instance method is synchronized, so checks and
 * mailbox changes made from different connection threads happen one at a time.
 */
package br.edu.garvarex.theserverproject.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MailGuy {
    private static final MailGuy instance = new MailGuy();

    public static MailGuy getInstance() {
        return instance;
    }

    /**
     * Maps each user id to an online flag; addUser is the only writer and always stores true.
     */
    private final HashMap<String,Boolean> listOfUsers = new HashMap<>(1);

    public MailGuy() {
    }
    
    public synchronized boolean addUser(String userId){
        if(listOfUsers.containsKey(userId)){
            return false;
        }
        listOfUsers.put(userId, true);
        return true;
    }    

    public synchronized String [] getListOfUsers(){
        if(listOfUsers.size() > 0){
            Set<String> list = listOfUsers.keySet();
            ArrayList<String> reply = new ArrayList<>();
            for(String user:list){
                if(listOfUsers.get(user)){
                    reply.add(user);
                }
            }
            if(reply.size() > 0){
                return reply.toArray(new String[reply.size()]);
            }
        }
        // Returns null rather than an empty array when no user is flagged online.
        return null;
    }
    
    public synchronized String retrieveAMessage(String userId){
        return MailBox.getInstance().retrieve(userId);
    }
    
    public synchronized boolean post(String userId, String message) {
        boolean reply = false;
        if(listOfUsers.containsKey(userId)){
            MailBox.getInstance().store(userId, message);
            reply = true;
        }
        return reply;
    }
    
    public synchronized boolean isUserOnline(String userId){
        if(listOfUsers.containsKey(userId)){
            return listOfUsers.get(userId);
        }
        return false;
    }
    
    public synchronized boolean removeUser(String userId){
        Boolean removed = listOfUsers.remove(userId);
        // remove gives null for an unknown id, so the null check turns that case into false
        // instead of unboxing null.
        return removed != null && removed;
    }

    synchronized void purge() {
        listOfUsers.clear();
        MailBox.getInstance().purge();
    }

}
