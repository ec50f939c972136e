/*
 * Sends one text body to each recipient in turn over the Wireless Messaging API when run is
 * called, updating the given canvas with progress. At the end the handler's onSmsResult receives
 * true only if every message went out without an exception, and false for an empty recipient list.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

    private String[] recipients = null;
    private String body = "";
    private ClubCommandHandler callback;
    private ProgressCanvas progress;

    public SmsSender(String[] recipients, String body, ClubCommandHandler uploadInterface, ProgressCanvas loadingTracker) {
        this.recipients = recipients;
        this.body = body;
        callback = uploadInterface;
        progress = loadingTracker;
    }

    public final void run() {
        send(recipients,body);
    }

    private void send(String[] recipients, String body) {
        boolean success = false;
        MessageConnection smsConn = null;
        TextMessage textMessage = null;

        try {
            progress.setStatus("Sending SMS...");
            int count = recipients.length;
            for (short index = 0; index < count; index++) {
                progress.setStatus("Sending " + (index+1) + " of " + count);
                String destination = "sms://" + recipients[index];
                smsConn = (MessageConnection) Connector.open(destination);
                textMessage = (TextMessage) smsConn.newMessage(MessageConnection.TEXT_MESSAGE);
                textMessage.setPayloadText(body);

                smsConn.send( textMessage );
                smsConn.close();
                smsConn = null;
                // An exception for any recipient sets success back to false, even if earlier
                // messages were sent.
                success = true;
            }
        }catch (SecurityException se) {
            se.printStackTrace(); success = false;
        }catch (Exception e) {
            e.printStackTrace(); success = false;
        }finally{
            // Closes a connection left open by a failed send; errors from close are ignored.
            try { if (smsConn != null) smsConn.close(); } catch (Exception e) {}
        }
        callback.onSmsResult(success);
    }
}
