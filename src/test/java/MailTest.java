import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class MailTest {
	private MyVector mails;
	private int oldW, oldH;
	/** The mail popup's corner (225x270, centred). */
	private int x, y;

	/** The canvas at the size the README starts the client with, or back. */
	private static void size(int w, int h) throws Exception {
		// width and height are private in Displayable. The tick afterwards lets the game take up
		// the new size.
		for (String f : new String[] {"width", "height"}) {
			Field d = Displayable.class.getDeclaredField(f);
			d.setAccessible(true);
			d.setInt(GameCanvas.instance, f.equals("width") ? w : h);
		}
		TestHost.tick(1);
	}

	/** A press and a release at x, y, as a finger taps, after a frame without a finger. */
	private static void press(int x, int y) {
		// The idle tick first keeps this press apart from the previous release.
		TestHost.tick(1);
		GameCanvas.px = x;
		GameCanvas.py = y;
		GameCanvas.isPointerDown = true;
		TestHost.tick(1);
		TestHost.tap(x, y);
	}

	private static void yes() {
		GameCanvas.keyPressedz[12] = true;
		TestHost.tick(1);
	}

	private static TinNhanMail.MailData mail(int row) {
		return (TinNhanMail.MailData) TinNhanMail.getMails().elementAt(row);
	}

	private static void tapRow(int row) {
		press(GameScr.popupX + 130, GameScr.popupY + 25 + row * 37);
	}

	/** Opens the chat window and its mail tab; the stand-in sends Hero's three mails. */
	@Before
	public void openMail() throws Exception {
		TestHost.device();
		oldW = GameCanvas.w;
		oldH = GameCanvas.h;
		// The size is set before the popup corner is computed and before connecting. At 640x360
		// the corner is (207, 45).
		size(640, 360);
		x = (GameCanvas.w - 225) / 2;
		y = (GameCanvas.h - 270) / 2;
		TestHost.connect();
		GameScr.gI().actionPerform(20001, null);
		press(GameScr.popupX + 10, GameScr.popupY + 5);
		// The local list is emptied so the wait below counts only the three mails fetched by the
		// next press.
		TinNhanMail.deleteAllMails();
		press(GameScr.popupX + 41, GameScr.popupY + GameScr.popupH - 57);
		mails = TinNhanMail.getMails();
		TestHost.waitFor(() -> mails.size() == 3);
	}

	@After
	public void restore() throws Exception {
		TestHost.disconnect();
		// The old size is restored after disconnecting, so later tests see the canvas as before.
		size(oldW, oldH);
	}

	@Test
	public void listReadsEveryMail() {
		// newest first; every mail keeps its own sender, content and attachments
		assertEquals("Đấu giá", mail(0).sender);
		TinNhanMail.MailAttachment sword = (TinNhanMail.MailAttachment) mail(0).attachments.elementAt(0);
		assertEquals(4, sword.item.upgrade);
		assertEquals(2, sword.item.options.size());
		assertEquals("Hệ thống", mail(1).sender);
		assertEquals(4, mail(1).attachments.size());
		assertTrue(mail(1).content.startsWith("Chào mừng bạn đến với làng.\n"));
		assertEquals("Lan", mail(2).sender);
		assertFalse(mail(2).hasAttachment);
	}

	@Test
	public void claimPaysCurrencyAndItemOnce() throws Exception {
		final Char me = Char.getMyChar();
		tapRow(1);
		// 250 is 20 px above the bottom of the 270-high popup, where the claim button sits.
		press(x + 40, y + 250);
		TestHost.waitFor(() -> me.xu == 220000);
		// The currencies and the 10-stack in slot 0 arrive in the same claim as the xu.
		assertEquals(31000, me.yen);
		assertEquals(5050, me.luong);
		assertEquals(3, me.arrItemBag[0].template.id);
		assertEquals(10, me.arrItemBag[0].quantity);
		assertTrue(mail(1).claimed);
	}

	@Test
	public void deletesKeepClientAndServerAlike() throws Exception {
		// read the letter and close it with a tap beside the popup, on the footer strip
		tapRow(2);
		press(GameScr.popupX + 110, GameScr.popupY + GameScr.popupH - 25);
		// one tap opens the sword's mail; claim it; the next unclaimed mail opens, and is deleted
		tapRow(0);
		// openMail is private to TinNhan.
		assertEquals(mail(0), TestHost.get(TinNhan.class, "openMail"));
		press(x + 40, y + 250);
		// This deletes the mail that opened next; yes() confirms it.
		press(x + 150, y + 250);
		yes();
		// "Xóa đã nhận" takes the claimed sword and the read letter, on both sides
		press(GameScr.popupX + (GameScr.popupW - 160) / 2 + 90, GameScr.popupY + GameScr.popupH - 25);
		yes();
		assertEquals(0, mails.size());
		// only Lan's mail is left in the stand-in
		TestHost.waitFor(() -> TestHost.server.mail.mails.size() == 1);
	}

	@Test
	public void neverExpiringMailShowsNoRemainingDays() {
		final StringBuilder drawn = new StringBuilder();
		J2SEMutableImage img = new J2SEMutableImage(GameCanvas.w, GameCanvas.h);
		Graphics2D awt = ((BufferedImage) img.getImage()).createGraphics();
		awt.setClip(0, 0, GameCanvas.w, GameCanvas.h);
		// drawString is overridden to record every string painted, separated by '|'.
		TinNhan.paint(new mGraphics(new J2SEDisplayGraphics(awt, img) {
			public void drawString(String s, int x, int y, int anchor) {
				drawn.append(s).append('|');
			}
		}));
		assertTrue(drawn.toString().contains("Còn 30 ngày|"));
		// A mail that never expires must not show a count of zero days.
		assertFalse(drawn.toString().contains("Còn 0 ngày"));
	}
}
