/*
 * Application-wide holder: building it creates an Operator and registers it with the TheServer
 * instance, so accepted connections reach that Operator. pushLog forwards status text to at most
 * one ModelListener and drops it when none is set, and clean wipes users and mailboxes through
 * SmartGuy.
 */
package br.edu.garvarex.theserverproject.model;

import br.edu.garvarex.theserverproject.utils.TheServer;

 public class Model {
    private static final Model instance = new Model();
    private Operator operator;
    private ModelListener listener;
    
    private Model() {
        // Criador do TheServer
        operator = new Operator();
        TheServer.getServer().addListener(operator);
    }

    public static Model getInstance() {
        return instance;
    }
    
    public void pushLog(String message){
        if(listener == null) {return;}
        listener.onStatusMessageUpdate(message);
    }
    
    public void setModelListener(ModelListener listener){
        this.listener = listener;
    }

    public void removeModelListener() {
        listener = null;
    }
    
    public void clean() {
        SmartGuy.getInstance().clean();
    }
    
}
