package br.edu.garvarex.theserverproject.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * é um objeto que tem duas responsabilidades. 
 * Primeira é ser na mediação da comunicação no servidor recebendo a mennsagem e...
 * Segunda obedece ao padrão observador que visa organizar a comunicação informando a Operador sobre o que esta acontecendo de forma que o Operador possa 
 * se comunicar com os Talkers
 *
 */
class Talker extends Thread {
    private Socket theOtherSide;
    private TalkerListener listener;

    public Talker(Socket socket, TalkerListener listener) {
       theOtherSide =  socket;
       this.listener = listener;
    }
    
    @Override
    public void run(){
        System.out.println("Talker on the job.");
        String message = new String();
        try {
            // Recepção da mensagem
            InputStreamReader ir = new InputStreamReader(theOtherSide.getInputStream());
            BufferedReader reader = new BufferedReader(ir);
            message = reader.readLine();
            Model.getInstance().pushLog(message);
            
            // processar mensagem
            message = SmartGuy.getInstance().reply(message);
            
            // Envio da resposta
            Model.getInstance().pushLog("Antes do write...");
            OutputStreamWriter ow = new OutputStreamWriter(theOtherSide.getOutputStream());
            BufferedWriter bw = new BufferedWriter(ow);
            bw.write(message+"\n");
            Model.getInstance().pushLog("Depois do write...");
            
            // Finalização
            bw.close();
            reader.close();
            listener.disconnecting(this);
            theOtherSide.close();
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger(Talker.class.getName()).log(Level.SEVERE, null, ex);
            listener.disconnecting(this);
            try {
                theOtherSide.close();
            } catch (IOException closing) {
                Logger.getLogger(Talker.class.getName()).log(Level.SEVERE, null, closing);
            }
        }
    }
}
