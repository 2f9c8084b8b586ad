// Stand-in for the JSR-120 messaging API, which a phone provides.
package javax.wireless.messaging;

/**
 * JSR-120's Message also has setAddress and getTimestamp.
 */
public interface Message {

    String getAddress();
}
