/*
 * Stand-in game server (not the real server): the part that serves Auction requests. It keeps the
 * lots of the three tabs (0 clan, 1 world, 2 event) from the world file's auction records, takes
 * bids and buyouts in luong, and finishes each lot when its time ends, mailing the item to its
 * winner.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StandInAuction {
	private final StandInServer server;
	private final List<Lot> lots = new ArrayList<Lot>();
	/** The connections that have asked for a list; they get the updates and finishes. */
	private final Set<StandInClient> viewers = new HashSet<StandInClient>();

	/** One lot; start and end are seconds relative to the world's start. */
	private static final class Lot {
		int tab, itemId, start, end, price, step, buyout, type;
		boolean moveToWorldIfNoBid, finished;
		StandInPlayer bidder;
		StandInItem item;

		boolean hasBuyout() {
			return type != 1 && buyout > 0;
		}

		/** As the client's getNextBidPrice: price + step (type 1 at least 1), capped at the buyout. */
		int nextBid() {
			int s = step <= 0 && type == 1 ? 1 : step;
			int next = price + s;
			return hasBuyout() && next > buyout ? buyout : next;
		}
	}

	StandInAuction(StandInServer server) {
		this.server = server;
		// auction|tab|itemId|start|end|price|step|buyout|type|moveToWorldIfNoBid|bidder|templateId|quantity|upgrade|sys|lock|opt:param,...
		for (String[] f : server.world.rows("auction")) {
			Lot l = new Lot();
			l.tab = Integer.parseInt(f[1]);
			l.itemId = Integer.parseInt(f[2]);
			l.start = Integer.parseInt(f[3]);
			l.end = Integer.parseInt(f[4]);
			l.price = Integer.parseInt(f[5]);
			l.step = Integer.parseInt(f[6]);
			l.buyout = Integer.parseInt(f[7]);
			l.type = Integer.parseInt(f[8]);
			l.moveToWorldIfNoBid = "1".equals(f[9]);
			l.bidder = server.world.player(f[10]);
			l.item = StandInItem.parse(f, 11);
			lots.add(l);
		}
	}

	void handle(StandInClient c, byte cmd, DataInputStream in) throws IOException {
		StandInPlayer p = c.player;
		if (cmd == Cmd.AUCTION_LIST) {
			int tab = in.readUnsignedByte();
			server.log(p, "auction list of tab " + tab);
			viewers.add(c);
			sendList(c, tab);
			return;
		}
		int itemId = in.readInt();
		boolean buy = cmd == Cmd.AUCTION_BUYOUT;
		server.log(p, (buy ? "buyout of " : "bid on ") + itemId);
		Lot l = null;
		for (Lot o : lots) {
			if (o.itemId == itemId && !o.finished) {
				l = o;
			}
		}
		String refuse = null;
		int now = server.world.now();
		if (l == null) {
			refuse = "Vật phẩm này không còn đấu giá.";
		} else if (now < l.start) {
			refuse = "Phiên đấu giá chưa bắt đầu.";
		} else if (now >= l.end) {
			refuse = "Phiên đấu giá đã kết thúc.";
		} else if (buy && !l.hasBuyout()) {
			refuse = "Vật phẩm này không bán đứt.";
		}
		int price = l == null ? 0 : buy ? l.buyout : l.nextBid();
		// a player raising their own bid pays only the difference
		int need = l == null ? 0 : price - (l.bidder == p ? l.price : 0);
		if (refuse == null && p.luong < need) {
			refuse = "Không đủ lượng, cần " + need + " lượng.";
		}
		Message m = new Message(cmd);
		if (refuse != null) {
			server.log(p, "refused: " + refuse);
			m.writer().writeByte(0);
			m.writer().writeUTF(refuse);
			c.send(m);
			return;
		}
		p.luong -= need;
		StandInPlayer outbid = l.bidder != p ? l.bidder : null;
		if (outbid != null) {
			outbid.luong += l.price;
			server.log(outbid, "outbid on " + itemId + ", " + l.price + " luong back");
			if (outbid.client != null) {
				outbid.client.info("Bạn đã bị trả giá cao hơn, hoàn lại " + l.price + " lượng.");
				server.sendBag(outbid.client);
			}
		}
		l.bidder = p;
		l.price = price;
		m.writer().writeByte(1);
		m.writer().writeInt(p.luong);
		c.send(m);
		server.log(p, "price of " + itemId + " now " + price + ", " + p.luong + " luong left");
		if (buy || l.hasBuyout() && price >= l.buyout) {
			finish(l);
			return;
		}
		for (StandInClient v : online()) {
			Message u = new Message(Cmd.AUCTION_UPDATE);
			DataOutputStream w = u.writer();
			w.writeInt(l.itemId);
			w.writeInt(l.price);
			w.writeInt(abs(l.end));
			w.writeBoolean(v.player == l.bidder);
			v.send(u);
		}
	}

	void tick() {
		int now = server.world.now();
		for (Lot l : lots) {
			if (!l.finished && now >= l.end) {
				finish(l);
			}
		}
	}

	/** Ends a lot: its item goes to the winner's mail, and each viewer is told whether they won. */
	private void finish(Lot l) {
		l.finished = true;
		server.log(l.bidder, "auction " + l.itemId + " finished" + (l.bidder == null ? " without a bid" : " at " + l.price + " luong"));
		if (l.bidder != null) {
			server.mail.add(l.bidder, "Đấu giá", "Vật phẩm đấu giá",
					"Bạn đã có được vật phẩm với giá " + l.price + " lượng.", l.item);
		}
		for (StandInClient v : online()) {
			try {
				Message m = new Message(Cmd.AUCTION_FINISH);
				m.writer().writeInt(l.itemId);
				m.writer().writeBoolean(v.player == l.bidder);
				v.send(m);
			} catch (IOException e) {
			}
		}
	}

	/** The viewers still connected. */
	private List<StandInClient> online() {
		viewers.retainAll(server.clients);
		return new ArrayList<StandInClient>(viewers);
	}

	/** A time relative to the world's start, in the seconds since the epoch the client counts in. */
	private int abs(int rel) {
		return (int) (server.world.startTime / 1000L) + rel;
	}

	/** The open lots of a tab, as DauGiaScr.readEntry reads each. */
	private void sendList(StandInClient c, int tab) throws IOException {
		List<Lot> shown = new ArrayList<Lot>();
		for (Lot l : lots) {
			if (l.tab == tab && !l.finished) {
				shown.add(l);
			}
		}
		Message m = new Message(Cmd.AUCTION_LIST);
		DataOutputStream w = m.writer();
		w.writeByte(tab);
		w.writeByte(shown.size());
		for (Lot l : shown) {
			w.writeInt(l.itemId);
			StandInItem.write(w, l.item);
			w.writeInt(l.price);
			w.writeInt(abs(l.start));
			w.writeInt(abs(l.end));
			w.writeInt(l.buyout);
			w.writeInt(l.step);
			w.writeByte(l.type);
			w.writeBoolean(l.moveToWorldIfNoBid);
			w.writeBoolean(l.bidder != null);
			w.writeBoolean(l.bidder == c.player);
		}
		c.send(m);
	}
}
