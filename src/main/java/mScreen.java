/**
 * A screen shown by GameCanvas: updated and painted every tick while it is current.
 */
public class mScreen {
	public void switchToMe() {
		GameCanvas.currentScreen = this;
	}

	/**
	 * Empty defaults, so a screen overrides only the steps it needs.
	 */
	public void update() {
	}

	public void updateKey() {
	}

	public void paint(mGraphics g) {
	}
}
