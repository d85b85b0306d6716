/*
 * Receives short text messages: the booking loop sends one after every pass, the log handler one
 * per log record.
 */
package mm.elettroserver.uty;

public interface MessageListener {

	public void manageMessage(int msgtype, String msg);

}
