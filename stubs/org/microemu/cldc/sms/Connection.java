// Billing stand-in: the phone's "sms://" connection, which MicroEmulator's Connector.open
// loads by the URL's scheme. The SMS service is the game's purchase, so it answers unpaid:
// every send fails unless a test's own call sets accept.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    public static boolean accept = false;

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode,
            boolean timeouts) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new TextMessage() {
            private String text;

            public String getAddress() {
                return address;
            }

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }
        };
    }

    /**
     * Unlike a real JSR-120 connection, nothing is ever transmitted: send throws IOException while
     * accept is false and otherwise returns without doing anything.
     */
    public void send(Message msg) throws IOException {
        if (!accept) {
            throw new IOException("SMS not sent to " + msg.getAddress());
        }
    }

    public void close() {
    }
}
