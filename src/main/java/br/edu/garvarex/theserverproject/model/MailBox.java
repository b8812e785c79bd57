/*
 * Keeps a first-in, first-out queue of pending message strings for each user id in one shared
 * instance: store appends to that user's list and creates it on first use, retrieve removes and
 * returns the oldest entry or null when there is none, and purge empties every queue.
 */
package br.edu.garvarex.theserverproject.model;

import java.util.ArrayList;
import java.util.HashMap;

class MailBox {
    private final HashMap<String,ArrayList<String>> mailBoxes = new HashMap<>(1);
    private static final MailBox instance = new MailBox();

    public static MailBox getInstance() {
        return instance;
    }

    private MailBox() {    
    }
    
    public void store(String user, String message){
        if(mailBoxes.containsKey(user)) {
            mailBoxes.get(user).add(message);
        } else {
            ArrayList<String> arrayList = new ArrayList<>(1);
            arrayList.add(message);
            mailBoxes.put(user, arrayList);
        }
    }
    
    public String retrieve(String user){
       String reply = null;
       if(mailBoxes.containsKey(user)){
           ArrayList<String> messages = mailBoxes.get(user);
           if(messages.size() > 0){
               reply = messages.remove(0);
           }
       }
       return reply;
    }

    void purge() {
        mailBoxes.clear();
    }
}
