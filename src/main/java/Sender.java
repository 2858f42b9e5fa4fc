/**
 * Runs on its own thread and sends a session's queued messages. The constructor installs an empty
 * queue on the session. While the session is connected and getKeyComplete is set, each pass sends
 * all queued messages oldest first. It sleeps 10 ms between passes and prints any exception
 * without leaving the loop.
 */
final class Sender implements Runnable {
   final Session_ME session;

   public Sender(Session_ME session) {
      this.session = session;
      Session_ME.setSendQueue(session, new MyVector());
   }

   @Override
   public final void run() {
      while(this.session.connected) {
         try {
            if (this.session.getKeyComplete) {
               while(Session_ME.getSendQueue(this.session).size() > 0) {
                  GameScr.gI();
                  Message message = (Message)Session_ME.getSendQueue(this.session).elementAt(0);
                  Session_ME.getSendQueue(this.session).removeElementAt(0);
                  Session_ME.sendMessage(this.session, message);
               }
            }

            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }
}
