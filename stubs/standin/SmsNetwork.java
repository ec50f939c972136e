package standin;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's SMS network: the sms:// connection that SmsSender opens.
 * Each text message sent is appended, with its number, to the SMS outbox file named by
 * the system property teamhub.smsOutbox (stubs/sms-outbox.txt by default).
 * Registered with MicroEmulator by its --impl option: --impl standin.SmsNetwork
 */
public final class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) {
        final String number = name.substring("sms://".length());
        return (Connection) proxy(MessageConnection.class, (p, method, args) -> {
            switch (method.getName()) {
                // The message type argument is ignored and a text message always results, unlike
                // WMA, where a binary type gives a BinaryMessage.
                case "newMessage":
                    return textMessage(number);
                case "send":
                    send(number, ((TextMessage) args[0]).getPayloadText());
                    return null;
                case "close":
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private static Object textMessage(final String number) {
        final String[] text = {null};
        return proxy(TextMessage.class, (p, method, args) -> {
            switch (method.getName()) {
                case "setPayloadText":
                    text[0] = (String) args[0];
                    return null;
                case "getPayloadText":
                    return text[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private static synchronized void send(String number, String text) throws IOException {
        if (number.isEmpty() || !number.matches("\\+?[0-9 ]+")) {
            throw new IOException("Invalid number: '" + number + "'");
        }
        String outbox = System.getProperty("teamhub.smsOutbox", "stubs/sms-outbox.txt");
        try (PrintWriter out = new PrintWriter(new FileWriter(outbox, true))) {
            out.println("To: " + number + "  " + new Date());
            out.println(text);
            out.println("----");
        }
    }

    static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, handler);
    }
}
