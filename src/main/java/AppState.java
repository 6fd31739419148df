/*
 * Runs the game's single canvas. A background thread wakes about every 10 ms, advances the state
 * machine in updateState, then repaints and waits for the paint to finish. The top-level state is
 * 1 while sounds load, 2 while running, 3 while paused and 4 on exit. In state 2, subState picks
 * the splash logos, a timed transition that loads assets one step per tick, or a menu screen
 * handled by UiHelper. Key presses and pause or resume requests reach SoundPlayer, whose
 * pressed-key mask and action flag this class reads on the next tick.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppState extends BaseCanvas implements Runnable {
	public static ProjectMidlet midlet;
	private static Thread gameThread;
	private static boolean initialized;
	/**
	 * Values used here are 1 loading, 2 running, 3 paused and 4 exiting; paint treats any other
	 * value like 1.
	 */
	private static int state;
	public static int subState;
	private static Image splashImage;
	private static int splashIndex, splashTime;
	/**
	 * A transition starts at frameIndex -2 and ends when frameIndex reaches frameCount + 2, so
	 * with frameCount 4 it lasts eight ticks.
	 */
	private static int frameIndex, frameCount, nextState, animType;
	public static int selectedMove = -1;
	/**
	 * While nonzero, a transition is held back to frameIndex -2 before its end check.
	 */
	public static int waitFrames;
	/**
	 * These are set from SoundPlayer's pending action flag. transitionDone is cleared again after
	 * the same tick's updateScene.
	 */
	public static boolean actionDone, transitionDone;
	/**
	 * loadSounds passes a count of 6, which is this array's length, and SoundPlayer tries each
	 * name with .bin and then .mid.
	 */
	private static final String[] soundNames = { "crowdcheer",
			"collisiongrunt", "whistle", "crowdgroan3", "music",
			"specialmove2" };
	public static String moreGamesUrl;

	// sets up sound, resources and game modules, then enters the loading state
	public AppState(ProjectMidlet midlet) {
		AppState.midlet = midlet;
		moreGamesUrl = midlet.getAppProperty("MIDlet-Info-URL");
		SoundPlayer.init(midlet);
		ResourceLoader.init(midlet);
		
		UiHelper.init();
		GameLogic.resetClock();
		GameRenderer.init();
		resetSplash();
		// State 1 sets initialized, so paint starts drawing; the sounds load on the game thread's
		// first tick.
		setState(1);
	}

	/**
	 * The null check is inside a synchronized method, so a repeated startApp after a pause does
	 * not start a second loop.
	 */
	public final synchronized void startGameThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Clearing the field ends run's loop after its current iteration.
	 */
	public static synchronized void stopThread() {
		gameThread = null;
	}

	public final void keyRepeated(int keyCode) {
	}

	public final void keyReleased(int keyCode) {
		SoundPlayer.setKeyState(keyCode, false);
	}

	public final void keyPressed(int keyCode) {
		SoundPlayer.setKeyState(keyCode, true);
	}

	public final void hideNotify() {
		pause(0);
	}

	public final void showNotify() {
		resume(0);
	}

	/**
	 * Only code 0 pauses, as stopForPause ignores every other code.
	 */
	public static void pause(int source) {
		if (state == 2 && SoundPlayer.stopForPause(source)) {
			setState(3);
		}
	}

	public static void resume(int source) {
		if (state == 3 && SoundPlayer.replayForResume(source)) {
			setState(2);
		}
	}

	public final void run() {
		for (; gameThread != null;) {
			try {
				Thread.yield();
				Thread.sleep(10L);
			} catch (Exception e) {
			}
			// Updating before repaint and serviceRepaints means every paint sees the state of the
			// tick that just finished.
			updateState();
			repaint();
			serviceRepaints();
		}
	}

	public final void paint(Graphics g) {
		if (!initialized)
			return;
		// Code 3 is also ignored by replayForResume, so these calls never change state.
		if (!isShown()) {
			pause(3);
		} else if (state == 3) {
			resume(3);
		}
		switch (state) {
		case 1:
		case 3:
		default:
			// States 1 and 3, and any unknown state, clear the whole 128x160 screen to black.
			g.setColor(0);
			g.setClip(0, 0, 128, 160);
			g.fillRect(0, 0, 128, 160);
			break;
		case 2:
			switch (subState) {
			case 0:
				drawSplash(g);
				return;
			case 1:
			case 3:
			case 8:
				drawGame(g);
				return;

			case 5:
				GameRenderer.render(g);
				UiHelper.drawMenu(g);
				UiHelper.redrawCount = 1;
				return;

			case 6:
			case 7:
				GameRenderer.render(g);
				UiHelper.updateMenu(0);
				UiHelper.drawMenu(g);
				UiHelper.redrawCount = 1;
				break;
			case 2:
				UiHelper.drawMenu(g);
				return;

			case 4:
				// In subState 4, game logic is advanced from inside paint, so it moves one frame
				// per repaint.
				GameLogic.updateFrame();
				GameRenderer.render(g);
				break;
			}
			break;
		}
	}

	public static void setState(int i) {
		// Clearing the key mask stops a key that is held across the change from being read as
		// input in the new state.
		SoundPlayer.pressedKeys = 0;
		state = i;
		switch (i) {
		case 1:
			initialized = true;
			break;
		}

	}

	private static void updateState() {
		if (state == 1) {
			loadSounds();
			setState(2);
		}
		if (state == 2) {
			// The flag is true only after a pause or resume with source 0.
			if (SoundPlayer.takeActionFlag()) {
				if (subState == 4)
					actionDone = true;
				transitionDone = true;
				UiHelper.redrawCount = 4;
			}
			updateScene();
			transitionDone = false;
		}
		if (state == 4) {
			// State 4 is set by openMoreGames. The midlet is told to exit and the loop stops after
			// this tick.
			midlet.exitApp();
			stopThread();
		}
	}

	public static void setSubState(int i) {
		SoundPlayer.pressedKeys = 0;
		subState = i;
		switch (i) {
		// Subtransitions 1, 3 and 8 share one timing: they wait two ticks, run load steps 0 to 3,
		// wait two more ticks, then switch to nextState.
		case 1:
			frameIndex = -2;
			animType = 1;
			frameCount = 4;
			nextState = 2;
			break;

		case 3:
			frameIndex = -2;
			animType = 3;
			frameCount = 4;
			nextState = 4;
			break;
		case 8:
			frameIndex = -2;
			animType = 2;
			frameCount = 4;
			nextState = 2;
			break;
		case 5:
			UiHelper.setMenu(0);
			break;
		case 6:
			// workVars[13] above, below or equal to workVars[14] picks screen 1, 2 or 3, or
			// screen 4, 5 or 6 when workVars[17] is 1.
			if (UiHelper.workVars[13] > UiHelper.workVars[14]) {
				if ((UiHelper.workVars[17]) == 1)
					UiHelper.setMenu(4);
				else
					UiHelper.setMenu(1);
			} else if (UiHelper.workVars[13] < UiHelper.workVars[14]) {
				if ((UiHelper.workVars[17]) == 1)
					UiHelper.setMenu(5);
				else
					UiHelper.setMenu(2);
			} else if ((UiHelper.workVars[17]) == 1)
				UiHelper.setMenu(6);
			else
				UiHelper.setMenu(3);
			break;
		case 7:
			UiHelper.setMenu(8);
			break;
		}
	}

	private static void updateScene() {
		try {
			switch (subState) {
			case 0:
				updateSplash();
				break;
			case 1:
			case 3:
			case 8:
				updateAnimation();
			default:
				break;
			case 2:
			case 5:
			case 6:
			case 7:
				UiHelper.updateMenu(SoundPlayer.pressedKeys);
				// Clearing the mask after the menu reads it means each press is handled once, not
				// on every tick.
				SoundPlayer.pressedKeys = 0;
				break;
			}
			return;
		} catch (Exception ex) {
			// The exception is printed and swallowed, so an error in one scene does not stop the
			// game thread.
			ex.printStackTrace();
		}
		return;
	}

	private static void loadSounds() {
		SoundPlayer.loadSounds(soundNames, 6);
	}

	private static void updateAnimation() {
		frameIndex++;
		// On the first frame, cases 1 and 8 fall through into case 3, so they release the UiHelper
		// assets and then the renderer's; case 3 releases only the renderer's.
		if (frameIndex == 0) {
			switch (subState) {
			case 1:
			case 8:
				UiHelper.releaseAll();

			case 3:
				GameRenderer.releaseAssets();
				break;
			}
			waitFrames = 0;
		}
		if (waitFrames != 0) {
			frameIndex = -2;
			return;
		}
		// Trace: -2 becomes -1 and then 0, where assets are released and step 0 runs; steps 1 to 3
		// follow, 4 and 5 idle, and at 6 the next subState is set.
		if (frameIndex == frameCount + 2) {
			selectedMove = -1;
			setSubState(nextState);
			return;
		}
		if (frameIndex >= 0 && frameIndex < frameCount)
			switch (frameIndex >> 2) {
			case 0:
				switch (subState) {
				case 1:
					UiHelper.loadMenu(animType, frameIndex & 3, selectedMove);
					break;

				case 3:
					UiHelper.loadMenu(animType, frameIndex & 3, selectedMove);
					GameLogic.runCommand(frameIndex & 3);
					GameRenderer.loadStage(frameIndex & 3);
					break;

				case 8:
					// The transition for subState 8 loads with selectedMove forced to 1, and it is
					// reset to -1 when the transition ends.
					selectedMove = 1;
					UiHelper.loadMenu(animType, frameIndex & 3, selectedMove);
					break;
				}
				break;
			}
	}

	private static void resetSplash() {
		splashIndex = -1;
		splashImage = null;
	}

	private static void drawSplash(Graphics g) {
		g.setGrayScale(255);
		switch (splashIndex) {
		case 0:
			g.setColor(0xffffff);
			break;

		case 1:
			g.setColor(0);
			break;

		case 2:
			g.setColor(43758);
			break;
		}
		g.fillRect(0, 0, 128, 160);
		if (splashImage != null)
			g.drawImage(splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
	}

	private static void updateSplash() {
		int i = -1;
		// Both times are cut to int in the same way, so the difference stays correct over short
		// gaps.
		int j = (int) System.currentTimeMillis() - splashTime;
		if (splashIndex < 0)
			UiHelper.releaseAll();
		// The first call loads logo0 at once. Each later logo replaces the last after more than
		// 2000 ms, and the step after logo2 switches to subState 8.
		if (j > 2000 || splashIndex < 0) {
			splashIndex++;
			splashImage = null;
			// The previous image is dropped and collected before the next one loads, so two logos
			// are never held at once.
			System.gc();
			if (splashIndex >= 3)
				i = 8;
			else
				splashImage = ResourceLoader.loadImage("/logo" + splashIndex
						+ ".png");
			splashTime = (int) System.currentTimeMillis();
		}
		if (i >= 0)
			setSubState(i);
	}

	private static void drawGame(Graphics g) {
		g.setColor(0x107d08);
		g.setClip(0, 0, 128, 160);
		g.fillRect(0, 0, 128, 160);
		// The menu shows only in the last two idle frames of the subState 3 transition (frameIndex
		// 4 and 5), after all load steps have run.
		if (subState == 3 && animType == 3 && (frameIndex >> 2) > 0) {
			UiHelper.redrawCount = 1;
			UiHelper.drawMenu(g);
		}
		UiHelper.paintBanner(g, frameIndex, frameCount);
	}

	public static void openMoreGames() {
		// The check always returns 1 here, so the link request is always tried. The app then goes
		// to state 4 whether or not the request threw.
		if (SoundPlayer.isPlatformRequestSupported() != 0) {
			System.out.println("exitMoreGames");
			try {
				System.out
						.println("exitMoreGames: m_moreGamesStr = " + moreGamesUrl);
				SoundPlayer.openUrl(moreGamesUrl);
			} catch (Exception ex) {
				System.out.println("exitMoreGames: ex = " + ex);
			}
			setState(4);
		}
	}

}
