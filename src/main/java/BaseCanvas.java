/*
 * Abstract Nokia full-screen canvas that also requires a game-loop run method.
 */
import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas implements Runnable {
	
	public abstract void run();
}
