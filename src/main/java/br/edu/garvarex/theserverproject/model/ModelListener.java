/*
 * Receives each status string that Model.pushLog forwards.
 */
package br.edu.garvarex.theserverproject.model;

public interface ModelListener {
    void onStatusMessageUpdate(String message);
}
