/*
 * Shows one shared MainCanvas and provides sendSms, which sends a single text message and returns
 * whether sending worked.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The start: shows MainCanvas, whose exit ends the MIDlet.
 */
public final class GameMIDlet extends MIDlet {

    public static MainCanvas canvas; // GameMap repaints it while a level loads

    protected void startApp() {
        // The canvas is built once and kept static, so a later startApp after a pause shows the
        // same canvas and GameMap.repaintScreen can reach it.
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // The game's purchase: sends text to number by SMS and answers whether it went.
    static boolean sendSms(String number, String text) {
        MessageConnection connection = null;
        // A failure while opening, building or sending returns false; true only means send
        // returned without throwing.
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection
                    .newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return true;
        } catch (Exception ex) {
            System.out.println("erro in sendSms");
            return false;
        } finally {
            // The connection is closed on both paths, and a failed close does not change the
            // answer.
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
