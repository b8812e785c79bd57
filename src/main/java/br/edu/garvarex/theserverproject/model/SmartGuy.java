/*
 * Turns one JSON request line into one JSON reply string, with MailGuy holding user and mailbox
 * state. reply checks the top-level keys login, logout, ping and message in that order, and each
 * successful match overwrites the reply, so the last one that succeeds wins. Creating the instance
 * registers the id "broadcast", so posts to that id are accepted from the start.
 */
package br.edu.garvarex.theserverproject.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class SmartGuy {
    private static final SmartGuy smartGuy = new SmartGuy();

    public static SmartGuy getInstance() {
        return smartGuy;
    }

    private SmartGuy() {
        MailGuy.getInstance().addUser("broadcast");
    }

    void clean() {
        MailGuy.getInstance().purge();
    }

    String reply(String message) {
        // This default is returned when no key matches or a matched command fails; for example,
        // logging in with an id that is already registered gets this error.
        String reply = "{ \"error\": { \"message\":\"user not found\"} }";
        if(isLogin(message)){
            if(MailGuy.getInstance().addUser(getUser(message))){
                reply = getListOfUsers();
            }
        }
        if(isLogout(message)){
            if(MailGuy.getInstance().removeUser(getUser(message))){
                reply = "{ \"okay\": { \"message\":\"message delivered\" } }";
            }
        }
        if(isKeepAlive(message)){
            // A ping pops one queued message for that id, and only an empty or missing mailbox
            // makes it fall back to the online-user list.
            reply = MailGuy.getInstance().retrieveAMessage(getUser(message));
            if(reply == null){
                reply = getListOfUsers();
            }
        }
        if(isMessage(message)){
            // For message requests getUser returns the receiver, and the whole raw JSON line is
            // what gets queued for that receiver.
            if(MailGuy.getInstance().post(getUser(message), message)){
                reply = "{ \"okay\": { \"message\":\"message delivered\" } }";
            }
        }         
        return reply;        
    }
    
    public boolean isLogin(String message){
        return has(message, "login");
    }
    
    private boolean isLogout(String message){
        return has(message, "logout");
    }
    
    private boolean isKeepAlive(String message){
        return has(message, "ping");
    }
    
    private boolean isMessage(String message){
        return has(message, "message");
    }
    
    private boolean has(String message, String command){
        try {
            // Malformed text throws JsonParseException, and a non-object value such as an array
            // makes getAsJsonObject throw IllegalStateException; both mean the command is absent.
            return JsonParser.parseString(message).getAsJsonObject().has(command);
        } catch (JsonParseException | IllegalStateException ex) {
            return false;
        }
    }
    
    private String getListOfUsers(){
        // pegar usuarios no Mail Guy
        String [] users = MailGuy.getInstance().getListOfUsers();
        if(users == null){
            users = new String[0];
        }
        JsonObject json = new JsonObject();
        JsonArray array = new JsonArray(users.length+1);
        for(String user: users){
            array.add(user);
        }
        json.add("online-users", array);
        return json.toString();
    }
   
    private String getUser(String message){
        String reply = null;
            // Every call comes after a matching has check, so parsing succeeds here; the id is a
            // nested field, e.g. {"ping":{"user-id":"u1"}} yields u1.
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            if(json.has("login")){
                reply = json.getAsJsonObject("login").get("user-id").getAsString();
            } else if(json.has("logout")){
                reply = json.getAsJsonObject("logout").get("user-id").getAsString();
            } else if(json.has("ping")){
                reply = json.getAsJsonObject("ping").get("user-id").getAsString();
            } else if(json.has("message")){
                reply = json.getAsJsonObject("message").get("receiver").getAsString();
            } 
        return reply;
    }

}
