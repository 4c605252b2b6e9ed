package app.galratra;

import app.protocol.AppMain;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 
 * Displays the galratra logo and a spinner
 *  
 */
public class SpinnerCanvas extends Canvas
{
	private Timer timer;
	private int tick;

	int spinnerX, spinnerY;
	int logoX, logoY;
	private Displayable nextScreen;
	
	private StringBuffer keyBuffer;
	
	public SpinnerCanvas(Displayable nextScreen)
	{
		this.nextScreen = nextScreen;
		
		//setup position for logo, which may have failed to load
		if (AppMain.images[3] != null)
		{
			logoX = (AppMain.screenWidth - AppMain.images[3].getWidth())/ 2;
			// VCENTER anchors on this point, so the logo's bottom edge sits 3 pixels above the
			// screen bottom.
			logoY = AppMain.screenHeight - AppMain.images[3].getHeight()/2 -3;
		}
		
		//setup position for spinner
		spinnerX = (AppMain.screenWidth - AppMain.images[1].getWidth()) / 2; 
		spinnerY = ((AppMain.screenHeight - logoY) / 2) + Font.getDefaultFont().getHeight();

		//reset tick counter
		tick = 0;

		keyBuffer = new StringBuffer();
		
		startTimer();
	}

	/**
	 * A clip at the spinner origin means only the spinner is being repainted, so the background
	 * and logo are left alone.
	 */
	protected void paint(Graphics g)
	{
		//redraw the background unless only the spinner area is being repainted
		if (g.getClipX() != spinnerX || g.getClipY() != spinnerY)
		{
			//clear screen
			g.setColor(0xffffff);
			g.fillRect(0, 0, AppMain.screenWidth, AppMain.screenHeight);
			g.setColor(0x000000);			
			g.drawString("ChatLink (TM) Chat", AppMain.screenWidth/2, 0, Graphics.HCENTER | Graphics.TOP);
			
			//draw logo
			if (AppMain.images[3] != null)
				g.drawImage(AppMain.images[3], logoX, logoY, Graphics.LEFT | Graphics.VCENTER);			
		}

		//draw spinner
		g.drawImage(AppMain.images[1 + tick % 2], spinnerX, spinnerY, Graphics.LEFT | Graphics.TOP);
	}

	public void startTimer()
	{
		timer = new Timer();
		// The first frame comes after 1.5 s and then one every 0.5 s. The eleventh run (tick 11)
		// leaves the splash, about 6.5 s in.
		timer.schedule(new SpinnerTask(this), 1500, 500);
	}

	public void stopTimer()
	{
		timer.cancel();
	}

	/**
	 * A timer to animate the spinner
	 *  
	 */
	private static class SpinnerTask extends TimerTask
	{
		private final SpinnerCanvas canvas;
		private SpinnerTask(SpinnerCanvas canvas)
		{
			this.canvas = canvas;
		}
		
		public void run()
		{
			//keep spinning until the tick limit is reached
			canvas.tick++;
			if (canvas.tick > 10)
			{
				AppMain.show(canvas.nextScreen);
				canvas.stopTimer();
				
				// The logo is dropped once the splash ends. Paint checks it for null.
				AppMain.images[3] = null;
			} else
			{
				//repaint spinner only
				canvas.repaint(canvas.spinnerX, canvas.spinnerY,
						AppMain.images[1].getWidth(), AppMain.images[1].getHeight());
			}
		}
	}

	/**
	 * a fixed key sequence skips the splash screen
	 */
	protected void keyPressed(int keyCode)
	{
		// UP/LEFT, RIGHT/DOWN and FIRE append '1', '2' and '0'. The buffer must read exactly
		// "11220" to skip ahead.
		switch (getGameAction(keyCode))
		{
		case Canvas.UP:
		case Canvas.LEFT:
			keyBuffer.append('1');
			break;
		case Canvas.RIGHT:
		case Canvas.DOWN:
			keyBuffer.append('2');
			break;
		case Canvas.FIRE:
			keyBuffer.append('0');
			break;
		}
		
		if (keyBuffer.toString().compareTo("11220") == 0)
		{
			AppMain.pushScreen(nextScreen);
			stopTimer();
		}
	}
}
