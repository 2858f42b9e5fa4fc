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
		Session_ME.nsoAP = false;
		new Thread(new ConnectionMonitor()).start();

		this.session.connecting = true;
		Thread.currentThread().setPriority(1);
		this.session.connected = true;

		try {
			final String url = this.address;
			this.session.sc = (SocketConnection) Connector.open(url);
			Session_ME.nsoAA(this.session, this.session.sc.openDataOutputStream());
			this.session.dis = this.session.sc.openDataInputStream();

			(new Thread(Session_ME.nsoAA(this.session))).start();
			(this.session.nsoAI = new Thread(new MessageCollector(this.session))).start();

			this.session.timeConnected = System.currentTimeMillis();

			Session_ME.nsoAA(this.session, new Message((byte) -27));
			this.session.connecting = false;

			final Controller messageHandler = this.session.messageHandler;

		} catch (Exception e) {
			try {
				Thread.sleep(500L);
			} catch (InterruptedException ex) {
			}

			if (!Session_ME.nsoAP && this.session.messageHandler != null) {
				this.session.close();
				this.session.messageHandler.onConnectionFail();
			}
		}
	}
}
