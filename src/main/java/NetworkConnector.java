/*
 * Opens the session's socket on its own thread: it clears the timeout flag and starts a connection
 * monitor, opens both streams, starts the sender and message collector threads, records the
 * connect time, then sends the key request. On any failure it waits 500 ms and, unless
 * connectTimedOut has been set, closes the session and reports the failure.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

final class NetworkConnector implements Runnable
{
    private final String address;
    private Session_ME session;
    
    NetworkConnector(final Session_ME session, final String IP) {
    	this.session = session;
       this.address = IP;
    }

	public final void run() {
		Session_ME.connectTimedOut = false;
		new Thread(new ConnectionMonitor()).start();

		this.session.connecting = true;
		Thread.currentThread().setPriority(1);
		// connected is set before the socket opens; the collector's exit path checks this flag.
		this.session.connected = true;

		try {
			this.session.sc = (SocketConnection) Connector.open(this.address);
			Session_ME.setOutput(this.session, this.session.sc.openDataOutputStream());
			this.session.dis = this.session.sc.openDataInputStream();

			(new Thread(Session_ME.getSender(this.session))).start();
			(this.session.collectorThread = new Thread(new MessageCollector(this.session))).start();

			this.session.timeConnected = System.currentTimeMillis();

			// The key reply is handled by MessageCollector.getKey, which turns on decoding for
			// later frames.
			Session_ME.sendHello(this.session, new Message(Cmd.KEY));
			// connecting is cleared only here, on the success path.
			this.session.connecting = false;

		} catch (Exception e) {
			try {
				Thread.sleep(500L);
			} catch (InterruptedException ex) {
			}

			// No failure is reported here if connectTimedOut became true during the pause.
			if (!Session_ME.connectTimedOut && this.session.messageHandler != null) {
				this.session.close();
				this.session.messageHandler.onConnectionFail();
			}
		}
	}
}
