/*
 * Hosts the game on a full-screen Nokia canvas. The constructor loads settings, builds the
 * GameCanvas and starts a thread. That thread's loop updates the game, repaints, and paces each
 * frame to about 164 ms. Key events are forwarded to the game together with their game action.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class AppHost extends FullCanvas implements Runnable {

	private Thread thread;
	public TheMain midlet;
	public GameCanvas game = null;
	public GameSettings settings = new GameSettings();
	public int width, height;
	public long lastTime = 0, frameStart = 0;

	public AppHost(TheMain midlet) {
		this.midlet = midlet;
		// Settings are loaded before the GameCanvas is built so that their result can be passed
		// in; onSizeChanged must run before the screen size is copied.
		boolean done = settings.init();
		game = new GameCanvas(this, done);
		game.onSizeChanged(this);
		width = game.screenWidth;
		height = game.screenHeight;
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		// Clearing thread ends the run loop once the current frame finishes.
		thread = null;
	}

	public void exit() {
		game.onTick();
		midlet.exitApp();
	}

	public void hideNotify() {
		if (game.pendingAction == 2) {
			game.pendingAction = 23;
		}
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		try {
			game.render(g);
		} catch (Exception e) {
		}
	}

	public void keyPressed(int keyCode) {
		// getGameAction can throw for key codes with no action, in which case -666 is passed on
		// instead.
		int gameAction = -666;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		game.handleKeyPressed(keyCode, gameAction);
	}

	public void keyReleased(int keyCode) {
		int gameAction = -666;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		game.handleKeyReleased(keyCode, gameAction);
	}

	public void run() {
		try {
			while (thread != null) {
				long start = System.currentTimeMillis();
				updateGame();
				repaint();
				serviceRepaints();
				long duration = System.currentTimeMillis() - start;
				// Pads each frame to 164 ms: a 40 ms update and paint waits 124 ms, while slower
				// frames only yield.
				if (duration < 164) {
					synchronized (this) {
						try {
							wait(164 - duration);
						} catch (Exception e) {
						}
					}
				} else {
					Thread.yield();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateGame() {
		game.update();
	}
}
