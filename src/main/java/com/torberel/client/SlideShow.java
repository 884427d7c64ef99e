package com.torberel.client;

import com.torberel.client.projectionsales.ProjectionPreferences;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import layout.TableLayout;

/**
 * Full-screen slide show of a list of images on the screen the slide show display preference
 * names, with the music of the slide show preferences. Constructing it starts the show; an empty
 * list only tells the user so. The show loops until it is stopped.
 *
 * Preferences: seconds per image (0 gives 100 ms), fit to the screen or 100 % of the low-res
 * image, cut to the first crop set, the fade ("no-fade"; "fade-background" fades out to black
 * and in again; any other value cross-fades into the next image), controls hidden at start,
 * default volume, random music order and the music files.
 *
 * Keys: TAB hides or shows the controls, ESC quits, S stops, P pauses, M mutes, V shows the
 * volume panel, LEFT and RIGHT step back and forward, UP and DOWN change the volume.
 */
public class SlideShow extends JFrame {

	/**
	 * Length of a fade in ms, and the time between its frames.
	 */
	static final int FADE_TIME = 1000;
	static final int FADE_STEP = 40;

	private ArrayList images = null;
	private int curIndex = 0;
	private int waitTime = 3000;
	private boolean bFit = false;
	private boolean bCrop = false;
	private String strFade = "no-fade";

	private BufferedImage biCurrent = null;
	private BufferedImage biPrevious = null;
	/**
	 * Progress of the running fade from 0 to 1; 1 when no fade runs.
	 */
	private float fadeProgress = 1f;
	private boolean bPaused = false;

	private Timer slideTimer = null;
	private Timer fadeTimer = null;
	private long fadeStart = 0;

	private Mp3Player player = null;
	private int volume = 50;

	private JPanel pnl = null;
	private CtrlWindow ctrlWindow = null;
	private JWindow volumeWindow = null;
	private JSlider jsVolume = null;

	public SlideShow(ArrayList imageList) {
		super(getSlideShowScreen());
		images = new ArrayList();
		if (imageList != null) {
			for (int ct = 0; ct < imageList.size(); ct++) {
				if (imageList.get(ct) instanceof ImageData)
					images.add(imageList.get(ct));
			}
		}
		if (images.size() == 0) {
			SwingUtils.showMessageLater(ImageMain.mainImageMain, "There are no images to show.", "No Images",
					JOptionPane.WARNING_MESSAGE);
			dispose();
			return;
		}

		// The preference is in seconds; 0 becomes 100 ms so the show never spins.
		waitTime = SystemPreferences.getSlideShowTime() * 1000;
		waitTime = (waitTime <= 0) ? 100 : waitTime;
		bFit = SystemPreferences.getSlideShowFitImage();
		bCrop = SystemPreferences.getSlideShowCropImage();
		strFade = SystemPreferences.getSlideShowFade();
		volume = SystemPreferences.getVolumeDefault();

		setTitle("Slide Show");
		setUndecorated(true);
		getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		setBackground(Color.black);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		pnl = new JPanel() {
			protected void paintComponent(Graphics g) {
				paintSlide((Graphics2D) g, getWidth(), getHeight());
			}
		};
		pnl.setBackground(Color.black);
		getContentPane().add(pnl);
		addKeys();

		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				stopAll();
			}
		});

		slideTimer = new Timer(waitTime, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!bPaused)
					next();
			}
		});
		fadeTimer = new Timer(FADE_STEP, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fadeProgress = Math.min(1f, (System.currentTimeMillis() - fadeStart) / (float) FADE_TIME);
				if (fadeProgress >= 1f) {
					fadeTimer.stop();
					biPrevious = null;
				}
				pnl.repaint();
			}
		});

		setBounds(getGraphicsConfiguration().getBounds());
		setVisible(true);
		toFront();

		showImage(0, false);
		slideTimer.start();

		ctrlWindow = new CtrlWindow();
		ctrlWindow.setVisible(!SystemPreferences.getAreControlsHidden());
		startMusic();
	}

	private static GraphicsConfiguration getSlideShowScreen() {
		return ProjectionPreferences.getDisplay(ProjectionPreferences.DISPLAY_SLIDESHOW).getDefaultConfiguration();
	}

	private void addKeys() {
		// TAB is a key of the show, not for moving the focus.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		InputMap iMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap aMap = getRootPane().getActionMap();
		bind(iMap, aMap, KeyEvent.VK_TAB, "SLIDE_TOOLS", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				ctrlWindow.setVisible(!ctrlWindow.isVisible());
				toFront();
			}
		});
		AbstractAction stop = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		bind(iMap, aMap, KeyEvent.VK_ESCAPE, "SLIDE_QUIT", stop);
		bind(iMap, aMap, KeyEvent.VK_S, "SLIDE_STOP", stop);
		bind(iMap, aMap, KeyEvent.VK_P, "SLIDE_PAUSE", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				togglePause();
			}
		});
		bind(iMap, aMap, KeyEvent.VK_M, "SLIDE_MUTE", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (player != null)
					player.mute();
			}
		});
		bind(iMap, aMap, KeyEvent.VK_V, "SLIDE_VOLUME", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				showVolumePanel(!volumeWindow.isVisible());
			}
		});
		AbstractAction back = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				previous();
			}
		};
		bind(iMap, aMap, KeyEvent.VK_LEFT, "SLIDE_BACK", back);
		bind(iMap, aMap, KeyEvent.VK_KP_LEFT, "SLIDE_BACK", back);
		AbstractAction forward = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				next();
			}
		};
		bind(iMap, aMap, KeyEvent.VK_RIGHT, "SLIDE_FORWARD", forward);
		bind(iMap, aMap, KeyEvent.VK_KP_RIGHT, "SLIDE_FORWARD", forward);
		AbstractAction up = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setVolume(volume + 10);
			}
		};
		bind(iMap, aMap, KeyEvent.VK_UP, "SLIDE_VOLUME_UP", up);
		bind(iMap, aMap, KeyEvent.VK_KP_UP, "SLIDE_VOLUME_UP", up);
		AbstractAction down = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setVolume(volume - 10);
			}
		};
		bind(iMap, aMap, KeyEvent.VK_DOWN, "SLIDE_VOLUME_DOWN", down);
		bind(iMap, aMap, KeyEvent.VK_KP_DOWN, "SLIDE_VOLUME_DOWN", down);
	}

	private void bind(InputMap iMap, ActionMap aMap, int key, String name, AbstractAction action) {
		iMap.put(KeyStroke.getKeyStroke(key, 0), name);
		aMap.put(name, action);
	}

	/**
	 * Plays the music files, in random order when the preference asks, looping with the show.
	 */
	private void startMusic() {
		List files = new ArrayList(SystemPreferences.getMusicFiles());
		if (files.size() == 0)
			return;
		if (SystemPreferences.getIsMusicOrderRandom())
			Collections.shuffle(files);
		player = new Mp3Player();
		for (int ct = 0; ct < files.size(); ct++)
			player.addMp3File((File) files.get(ct));
		player.setLoop(true);
		player.setVolume(volume);
		player.play();
	}

	/**
	 * Volume from 0 to 100, as the preference and the player count it.
	 */
	public void setVolume(int level) {
		volume = Math.max(0, Math.min(100, level));
		if (player != null)
			player.setVolume(volume);
		if (jsVolume != null && jsVolume.getValue() != volume)
			jsVolume.setValue(volume);
	}

	public void next() {
		showImage((curIndex + 1) % images.size(), true);
	}

	public void previous() {
		showImage((curIndex - 1 + images.size()) % images.size(), true);
	}

	/**
	 * Pauses or resumes the pictures and the music together.
	 */
	public void togglePause() {
		bPaused = !bPaused;
		if (player != null)
			player.pause();
		if (!bPaused)
			slideTimer.restart();
	}

	public int getCurrentIndex() {
		return curIndex;
	}

	/**
	 * Shows image index, fading from the shown one when the preference asks and fade is true.
	 * The wait for the next image starts again.
	 */
	private void showImage(int index, boolean fade) {
		curIndex = index;
		BufferedImage bi = getSlideImage((ImageData) images.get(index), pnl.getWidth(), pnl.getHeight());
		if (fade && biCurrent != null && !"no-fade".equals(strFade)) {
			biPrevious = biCurrent;
			fadeProgress = 0f;
			fadeStart = System.currentTimeMillis();
			fadeTimer.restart();
		} else {
			biPrevious = null;
			fadeProgress = 1f;
		}
		biCurrent = bi;
		if (slideTimer.isRunning())
			slideTimer.restart();
		pnl.repaint();
	}

	/**
	 * The low-res image (cut to its first crop set with the crop preference), fitted to the
	 * screen with the fit preference, otherwise at its own size.
	 */
	BufferedImage getSlideImage(ImageData iData, int width, int height) {
		BufferedImage bi = null;
		if (bCrop) {
			CropSet cSet = iData.getFirstCropSet();
			if (cSet != null)
				bi = iData.getCroppedLowResImage(cSet);
		}
		if (bi == null)
			bi = iData.getLowResImage();
		if (bi == null || !bFit || width <= 0 || height <= 0)
			return bi;
		double z = Math.min((double) width / bi.getWidth(), (double) height / bi.getHeight());
		return ImageUtils.scaleImage(bi, z);
	}

	private void paintSlide(Graphics2D g2, int width, int height) {
		g2.setColor(Color.black);
		g2.fillRect(0, 0, width, height);
		if (biPrevious != null && fadeProgress < 1f) {
			if ("fade-background".equals(strFade)) {
				// Out to black in the first half, in from black in the second.
				if (fadeProgress < 0.5f)
					drawCentered(g2, biPrevious, width, height, 1f - 2 * fadeProgress);
				else
					drawCentered(g2, biCurrent, width, height, 2 * fadeProgress - 1f);
			} else {
				drawCentered(g2, biPrevious, width, height, 1f);
				drawCentered(g2, biCurrent, width, height, fadeProgress);
			}
		} else {
			drawCentered(g2, biCurrent, width, height, 1f);
		}
	}

	private void drawCentered(Graphics2D g2, BufferedImage bi, int width, int height, float alpha) {
		if (bi == null)
			return;
		Graphics2D g = (Graphics2D) g2.create();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, alpha))));
		g.drawImage(bi, (width - bi.getWidth()) / 2, (height - bi.getHeight()) / 2, null);
		g.dispose();
	}

	private void showVolumePanel(boolean show) {
		volumeWindow.setVisible(show);
		if (show) {
			Rectangle r = getBounds();
			volumeWindow.setLocation(r.x + r.width - volumeWindow.getWidth() - 20, r.y + 20);
		}
	}

	private void stopAll() {
		if (slideTimer != null)
			slideTimer.stop();
		if (fadeTimer != null)
			fadeTimer.stop();
		if (player != null) {
			player.stopPlay();
			player = null;
		}
		if (ctrlWindow != null)
			ctrlWindow.dispose();
		if (volumeWindow != null)
			volumeWindow.dispose();
	}

	/**
	 * Small window owned by the show with back, pause, stop, forward and volume buttons; it
	 * sits at the bottom centre of the screen.
	 */
	class CtrlWindow extends JWindow {
		CtrlWindow() {
			super(SlideShow.this);
			getContentPane().setLayout(new java.awt.GridLayout(1, 0, 3, 3));
			getContentPane().add(createButton("StepBack16.gif", "Back", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					previous();
				}
			}));
			JToggleButton jToggle = new JToggleButton(SystemResources.getImageIcon("Pause16.gif"));
			if (jToggle.getIcon() == null)
				jToggle.setText("Pause");
			jToggle.setFocusable(false);
			jToggle.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					togglePause();
				}
			});
			getContentPane().add(jToggle);
			getContentPane().add(createButton("Stop16.gif", "Stop", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SlideShow.this.dispose();
				}
			}));
			getContentPane().add(createButton("StepForward16.gif", "Next", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					next();
				}
			}));
			getContentPane().add(createButton(null, "Volume", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showVolumePanel(!volumeWindow.isVisible());
				}
			}));
			pack();
			Rectangle r = SlideShow.this.getBounds();
			setLocation(r.x + (r.width - getWidth()) / 2, r.y + r.height - getHeight() - 20);

			volumeWindow = new JWindow(SlideShow.this);
			double[][] size = { { 5, TableLayout.PREFERRED, 5, 150, 5 }, { 5, TableLayout.PREFERRED, 5 } };
			volumeWindow.getContentPane().setLayout(new TableLayout(size));
			volumeWindow.getContentPane().add(new JLabel("Volume:"), "1,1");
			jsVolume = new JSlider(JSlider.HORIZONTAL, 0, 100, volume);
			jsVolume.setFocusable(false);
			jsVolume.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent ce) {
					setVolume(jsVolume.getValue());
				}
			});
			volumeWindow.getContentPane().add(jsVolume, "3,1");
			volumeWindow.pack();
		}

		private JButton createButton(String icon, String text, ActionListener action) {
			JButton btn = (icon == null || SystemResources.getImageIcon(icon) == null) ? new JButton(text)
					: new JButton(SystemResources.getImageIcon(icon));
			btn.setToolTipText(text);
			btn.setFocusable(false);
			btn.addActionListener(action);
			return btn;
		}
	}
}
