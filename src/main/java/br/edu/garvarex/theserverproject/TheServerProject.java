/*
 * Starts the server on the port named by the first argument and prints each model message to
 * standard output. It then reads console lines: clean empties the model, halt stops the server and
 * detaches the listener, and any other line is ignored.
 */
package br.edu.garvarex.theserverproject;

import br.edu.garvarex.theserverproject.model.Model;
import br.edu.garvarex.theserverproject.utils.TheServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TheServerProject {

    public static void main(String[] args) throws IOException {
        // O Model registra o Operator no TheServer
        Model.getInstance().setModelListener(message -> System.out.println(message));
        TheServer.getServer().start(Integer.parseInt(args[0]));

        // Comandos do console: clean e halt
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // End of input leaves the loop without halting the server.
        while((line = console.readLine()) != null) {
            if(line.equals("clean")) {
                Model.getInstance().clean();
            } else if(line.equals("halt")) {
                TheServer.getServer().halt();
                Model.getInstance().removeModelListener();
                break;
            }
        }
    }
}
