package platform;

import common.FontUtilities;
import common.MenuItem;

import components.cartridge.MSXCartridge;
import components.cartridge.ROMCartridge;
import components.communication.GearToGear;

import events.EventModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import msx.MSXDisk;
import msx.MSXKeyboard;

import output.GBSoundOutput;
import output.MSXDisplayWindow;
import output.MSXPixelProvider;
import output.MSXSoundOutput;

import platform.debugger.Debugger;
import platform.viewers.EventViewerWindow;
import platform.viewers.MemoryEditorWindow;
import platform.viewers.SoundViewer;
import platform.viewers.VariablesWindow;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.GameBoy;
import system.GameGear;
import system.MSX;

import variables.AbstractVariables;
import variables.VariablesFactory;

/**
 * The program's start: its settings, the main window and its menus.
 */
public class Emulicious {
	public static final String TITLE = "emulator";

	/**
	 * Loaded first in main and saved in exit.
	 */
	static final EmulatorProperties properties = new EmulatorProperties();

	static JFrame window;

	static EmulatableSystem emulatedSystem;

	static final RecentFiles recentGameBoyBootROMfiles = new RecentFiles("GameBoyBootROM");
	static final RecentFiles recentGameBoyColorBootROMfiles = new RecentFiles("GameBoyColorBootROM");
	static final RecentFiles recentMasterSystemBIOSfiles = new RecentFiles("MasterSystemBIOS");
	static final RecentFiles recentMasterEverdriveOSfiles = new RecentFiles("MasterEverdriveOS");
	static final RecentFiles recentMasterEverdriveFontFiles = new RecentFiles("MasterEverdriveFont");
	static final RecentFiles recentGameGearBIOSfiles = new RecentFiles("GameGearBIOS");
	static final RecentFiles recentXTerminatorOSfiles = new RecentFiles("XTerminatorOS");
	static final RecentFiles recentMSXBIOSfiles = new RecentFiles("MSXBIOS");
	static final RecentFiles recentMSXdiskROMfiles = new RecentFiles("MSXDiskROM");
	static final RecentFiles recentMSXdiskBfiles = new RecentFiles("MSXDiskB");

	/** The sound output of the running system, or null. */
	static SoundOutput sound;

	/**
	 * Makes a new system's sound output the current one: the previous one's line is closed, the
	 * stored SoundDevice is applied and the Sound Viewer follows it.
	 */
	public static void useSoundOutput(SoundOutput output) {
		// Only one sound output is open at a time.
		if (sound != null) {
			sound.close();
		}
		sound = output;
		final String device = properties.getProperty("SoundDevice");
		// A system without sound passes null. The Sound Viewer is then given null as well.
		if (output != null && device != null) {
			output.setDevice(device);
		}
		SoundViewer.setSoundOutput(output);
	}

	/** The program file the running system was started with (the file open sets it); the Debugger reads the symbols beside it. */
	static File programFile;

	/**
	 * Opens the Debugger on the running system with the row of the virtual address (a PC of the
	 * Event Viewer) selected.
	 */
	public static void openVirtualAddress(int virtualAddress) {
		// Does nothing while no system or a non-debuggable one runs.
		if (emulatedSystem instanceof DebuggableSystem) {
			Debugger.openVirtualAddress((DebuggableSystem)emulatedSystem, programFile, virtualAddress);
		}
	}

	/** The running system's picture in the main window; its keys go to the system's keyboard. */
	static DisplayWindow displayWindow;
	/** Held while the run loop runs a frame and while the running system is swapped. */
	private static final Object emulationLock = new Object();
	/**
	 * volatile because the UI writes it and the emulation thread reads it.
	 */
	private static volatile boolean paused;

	/**
	 * Stops (true) or resumes (false) the run loop. While it is stopped a debugger may step the
	 * system itself with execute(0).
	 */
	public static void setPaused(boolean paused) {
		Emulicious.paused = paused;
	}

	public static boolean isPaused() {
		return paused;
	}

	/**
	 * Runs the running system one frame at a time, 60 frames a second.
	 */
	private static void startRunLoop() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 1,000,000,000 / 60 is truncated to 16,666,666 ns.
				final long frameNanos = 1000000000L / 60;
				// next is an absolute deadline, so the time spent running a frame comes out of the
				// sleep instead of adding to it.
				long next = System.nanoTime();
				while (true) {
					// run, connectLink and exit hold the same lock, so the system is never
					// swapped, reset or shut down in the middle of a frame.
					synchronized (emulationLock) {
						// While paused or empty the deadline still advances, so resuming does not
						// run a burst of frames.
						if (emulatedSystem != null && !paused) {
							Debugger.execute(emulatedSystem, emulatedSystem.getCyclesPerFrame());
						}
					}
					next += frameNanos;
					long wait = next - System.nanoTime();
					if (wait > 0) {
						try {
							// The wait is split into milliseconds and the remaining nanoseconds.
							// For example, 12,345,678 ns is 12 ms plus 345,678 ns.
							Thread.sleep(wait / 1000000, (int)(wait % 1000000));
						}
						catch (InterruptedException e) {
							// An interrupt ends the loop for good.
							return;
						}
					}
					else if (wait < -5 * frameNanos) {
						// too far behind: go on from now instead of catching up
						next = System.nanoTime();
					}
				}
			}
		}, "emulation");
		// Daemon, so this thread alone does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Opens a cartridge ROM, or a disk image (.dsk), in a new MSX with the MSXBIOS, MSXDiskROM and
	 * MSXDiskB settings, and makes it the running system.
	 */
	static void openFile(File file) {
		// openStandInFile takes .gg, .gb and .gbc. Everything else is opened as MSX.
		if (openStandInFile(file))
			return;
		final MSXCartridge cartridge;
		try {
			// The extension check ignores case. If loading fails, the running system is left as it
			// is.
			cartridge = file.getName().toLowerCase().endsWith(".dsk") ? new MSXDisk(file) : new MSXCartridge(file);
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(window, "Cannot open " + file + ": " + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
			return;
		}
		MSXSoundOutput soundOutput = new MSXSoundOutput("MSX", 44100, 8192);
		// msxDisplayWindow must be set before joinMSXtools, which hands it to the event viewer.
		MSX msx = new MSX(false, msxDisplayWindow = new MSXDisplayWindow(displayWindow), soundOutput);
		// A missing setting is passed on as null.
		msx.setBIOS(properties.getProperty("MSXBIOS"));
		msx.setDiskROM(properties.getProperty("MSXDiskROM"));
		msx.insertDisk(1, properties.getProperty("MSXDiskB"));
		msx.plugInInputDevice(0, new MSXKeyboard(displayWindow));
		msx.insertCartridge(cartridge);
		// The tools follow the new MSX before run makes it the running system.
		joinMSXtools(msx);
		run(msx, file, soundOutput);
		// The Event Viewer is reopened only when its stored setting is "true".
		if (Boolean.parseBoolean(properties.getProperty("WindowEventViewerWindowOpen"))) {
			EventViewerWindow.open(window, msx.createEventModel(), true);
		}
		// Puts the focus back on the screen so key presses reach the new MSX's keyboard.
		displayWindow.requestFocusInWindow();
	}

	/** Shuts the running system down and makes the new one, with its sound output, the running one. */
	private static void run(EmulatableSystem system, File file, SoundOutput output) {
		// Under the lock, the run loop never sees a shut-down system that is still current.
		synchronized (emulationLock) {
			if (emulatedSystem != null) {
				emulatedSystem.shutdown();
			}
			emulatedSystem = system;
			programFile = file;
			// Closes the previous system's sound output.
			useSoundOutput(output);
		}
	}

	/** The link of the running Game Gear, started from the --link command, or null. */
	static GearToGear gearToGear;

	/**
	 * Opens a Game Boy (.gb, .gbc) or Game Gear (.gg) ROM in its stand-in system and makes it the
	 * running system; a Game Boy's sound output becomes the program's.
	 *
	 * @return false for other files
	 */
	static boolean openStandInFile(File file) {
		final String name = file.getName().toLowerCase();
		final boolean gameGear = name.endsWith(".gg");
		// false sends the caller on to open the file as MSX.
		if (!gameGear && !name.endsWith(".gb") && !name.endsWith(".gbc")) {
			return false;
		}
		final ROMCartridge cartridge;
		try {
			cartridge = new ROMCartridge(file);
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(window, "Cannot open " + file + ": " + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
			// true even on failure, so the caller does not then try the file as MSX.
			return true;
		}
		GBSoundOutput soundOutput = null;
		final EmulatableSystem standIn;
		// A Game Gear gets no sound output, so run is given null.
		if (gameGear) {
			standIn = new GameGear();
		}
		else {
			soundOutput = new GBSoundOutput("Game Boy", 44100, 8192);
			standIn = new GameBoy(soundOutput);
		}
		standIn.insertCartridge(cartridge);
		run(standIn, file, soundOutput);
		// Only the Variables window follows this system; openFile's other tools stay on the last
		// MSX.
		VariablesWindow.setVariables(VariablesFactory.createVariables(standIn));
		return true;
	}

	/**
	 * Starts the link command (split at blanks) as a process and connects it to the running Game
	 * Gear's link ports, resetting the Game Gear; when the process ends the link is dropped.
	 */
	static void connectLink(String command) {
		// The Game Gear must already be running, so main opens the file before connecting.
		if (!(emulatedSystem instanceof GameGear)) {
			System.err.println("--link needs a Game Gear ROM (.gg)");
			return;
		}
		final GameGear gameGear = (GameGear)emulatedSystem;
		final Process process;
		try {
			// Split at runs of blanks. An argument cannot contain a blank, and quotes stay as
			// ordinary characters.
			process = new ProcessBuilder(command.trim().split("\\s+")).start();
		}
		catch (IOException e) {
			System.err.println("Cannot start the link command " + command + ": " + e.getMessage());
			return;
		}
		// Runs when the process ends and drops the link from both the Game Gear and this field.
		gearToGear = new StdioGearToGear(gameGear, process, null, new Runnable() {
			@Override
			public void run() {
				gameGear.setGearToGear(null);
				gearToGear = null;
			}
		});
		// The Game Gear starts again with the cable in, as if it had been in at power on.
		synchronized (emulationLock) {
			// Under the lock, so no frame runs between plugging in the cable and the reset.
			gameGear.setGearToGear(gearToGear);
			gameGear.reset();
		}
	}

	/** The display of the running MSX, for the event viewer's picture. */
	static MSXDisplayWindow msxDisplayWindow;

	/** The suffix under which the event viewer saves its filters for the running system. */
	public static String getEventFiltersProperty() {
		// The empty string while nothing runs. Otherwise there is one suffix per system class,
		// such as "MSX".
		return emulatedSystem != null ? emulatedSystem.getClass().getSimpleName() : "";
	}

	/** Points the tool windows at a new MSX before it runs. */
	static void joinMSXtools(MSX msx) {
		MSXMemoryTracer.trace(msx);
		EventViewerWindow.setPixelProvider(new MSXPixelProvider(msxDisplayWindow));
		if (EventViewerWindow.isOpen()) {
			EventViewerWindow.setModel(msx.createEventModel());
		}
		VariablesWindow.setVariables(VariablesFactory.createVariables(msx));
		MemoryEditorWindow.setMemoryEditorModel(new MSXMemoryEditorModel(msx));
	}

	public static void main(final String[] args) {
		// Read before invokeLater, so the settings are there for the fonts and the window size.
		properties.load();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Set before any component is made, so every component uses these fonts.
				applyFonts();
				window = new JFrame(TITLE);
				window.setJMenuBar(createMenuBar());
				// Closing goes through exit so that the settings are saved.
				window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				window.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						exit();
					}
				});
				// A missing or non-numeric size falls back to 640 by 480.
				window.setSize(properties.getInt("WindowWidth", 640), properties.getInt("WindowHeight", 480));
				window.setLocationRelativeTo(null);
				displayWindow = new DisplayWindow();
				window.add(displayWindow);
				window.setVisible(true);
				if (Boolean.parseBoolean(properties.getProperty("WindowSoundViewerOpen"))) {
					SoundViewer.open(window, false);
				}
				// Started before any file is opened; it idles while no system runs.
				startRunLoop();
				if (args.length > 0) {
					openFile(new File(args[0]));
				}
				// --link counts only as the second argument and with a command after it. The Game
				// Gear from the first argument must already be running.
				if (args.length > 2 && "--link".equals(args[1])) {
					connectLink(args[2]);
				}
			}
		});
	}

	public static EmulatorProperties getProperties() {
		return properties;
	}

	public static File getHomeDirectory() {
		// The working folder, which is where emulator.properties is kept.
		return new File(System.getProperty("user.dir"));
	}

	static EmulatableSystem getEmulatedSystem() {
		return emulatedSystem;
	}

	static boolean canEnableMasterEverdrive() {
		// The Master Everdrive can be enabled only once an OS file has been stored.
		return properties.getProperty("MasterEverdriveOS") != null;
	}

	private static void applyFonts() {
		// 0, a missing value or an invalid one keeps the default size.
		int fontSize = properties.getInt("FontSize", 0);
		if (fontSize > 0) {
			FontUtilities.setDefaultFontSize(fontSize);
		}
		String codeFont = properties.getProperty("CodeFont");
		if (codeFont != null) {
			FontUtilities.setTableFont(codeFont);
		}
		int codeFontSize = properties.getInt("CodeFontSize", 0);
		if (codeFontSize > 0) {
			FontUtilities.setTableFontSize(codeFontSize);
		}
	}

	static void exit() {
		SoundViewer.close();
		Debugger.closeDebugger();
		// Under the lock, so the run loop cannot start a frame on a system being shut down.
		synchronized (emulationLock) {
			if (emulatedSystem != null) {
				emulatedSystem.shutdown();
				emulatedSystem = null;
			}
		}
		// gearToGear is already null once the link process has ended.
		if (gearToGear != null) {
			gearToGear.shutdown();
		}
		EventViewerWindow.close();
		// The window size is stored before save, and save must come before System.exit.
		properties.setProperty("WindowWidth", Integer.toString(window.getWidth()));
		properties.setProperty("WindowHeight", Integer.toString(window.getHeight()));
		properties.save();
		System.exit(0);
	}

	private static JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(createFileMenu());
		menuBar.add(createOptionsMenu());
		menuBar.add(createToolsMenu());
		return menuBar;
	}

	private static JMenu createFileMenu() {
		JMenu menu = new JMenu("File");
		menu.setMnemonic('F');
		MenuItem open = new MenuItem("Open...", 'O');
		open.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File file = chooseFile(window, null);
				if (file != null) {
					openFile(file);
				}
			}
		});
		menu.add(open);
		menu.addSeparator();
		MenuItem exit = new MenuItem("Exit", 'x');
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		menu.add(exit);
		return menu;
	}

	private static JMenu createOptionsMenu() {
		JMenu options = new JMenu("Options");
		options.setMnemonic('O');

		JMenu gameBoy = new JMenu("Game Boy");
		JMenu menu = new JMenu("Boot ROM");
		menu.addMenuListener(new GameBoyBootROMMenuListener(menu));
		gameBoy.add(menu);
		menu = new JMenu("Boot ROM (Game Boy Color)");
		menu.addMenuListener(new GameBoyColorBootROMMenuListener(menu));
		gameBoy.add(menu);
		options.add(gameBoy);

		JMenu masterSystem = new JMenu("Master System");
		menu = new JMenu("BIOS");
		menu.addMenuListener(new MasterSystemBIOSMenuListener(menu));
		masterSystem.add(menu);
		menu = new JMenu("Master Everdrive");
		menu.addMenuListener(new MasterEverdriveMenuListener(menu));
		masterSystem.add(menu);
		options.add(masterSystem);

		JMenu gameGear = new JMenu("Game Gear");
		menu = new JMenu("BIOS");
		menu.addMenuListener(new GameGearBIOSMenuListener(menu));
		gameGear.add(menu);
		menu = new JMenu("Everdrive GG");
		menu.addMenuListener(new EverdriveGGMenuListener(menu));
		gameGear.add(menu);
		menu = new JMenu("X-Terminator GG");
		menu.addMenuListener(new XTerminatorMenuListener(menu));
		gameGear.add(menu);
		options.add(gameGear);

		JMenu msx = new JMenu("MSX");
		menu = new JMenu("BIOS");
		menu.addMenuListener(new MSXBiosMenuListener(menu));
		msx.add(menu);
		menu = new JMenu("Disk ROM");
		menu.addMenuListener(new MSXDiskRomMenuListener(menu));
		msx.add(menu);
		menu = new JMenu("Drive B");
		menu.addMenuListener(new MSXDiskBMenuListener(menu));
		msx.add(menu);
		options.add(msx);

		options.addSeparator();
		menu = new JMenu("Font Size");
		menu.addMenuListener(new FontSizeMenuListener(menu));
		options.add(menu);
		menu = new JMenu("Code Font");
		menu.addMenuListener(new CodeFontMenuListener(menu));
		options.add(menu);
		menu = new JMenu("Code Font Size");
		menu.addMenuListener(new CodeFontSizeMenuListener(menu));
		options.add(menu);
		menu = new JMenu("Sound Device");
		menu.addMenuListener(new SoundDeviceMenuListener(menu));
		options.add(menu);
		return options;
	}

	private static JMenu createToolsMenu() {
		JMenu tools = new JMenu("Tools");
		tools.setMnemonic('T');
		MenuItem soundViewer = new MenuItem("Sound Viewer", 'S');
		soundViewer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SoundViewer.open(window, false);
			}
		});
		tools.add(soundViewer);
		MenuItem debugger = new MenuItem("Debugger", 'D');
		debugger.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (emulatedSystem instanceof DebuggableSystem) {
					Debugger.open((DebuggableSystem)emulatedSystem, programFile);
				}
			}
		});
		tools.add(debugger);
		MenuItem eventViewer = new MenuItem("Event Viewer", 'E');
		eventViewer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (emulatedSystem instanceof MSX) {
					EventModel model = ((MSX)emulatedSystem).createEventModel();
					EventViewerWindow.setModel(model);
					EventViewerWindow.open(window, model, false);
				}
			}
		});
		tools.add(eventViewer);
		MenuItem variablesItem = new MenuItem("Variables", 'V');
		variablesItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractVariables vars = VariablesFactory.createVariables(emulatedSystem);
				if (vars != null) {
					VariablesWindow.open(window, vars);
				}
			}
		});
		tools.add(variablesItem);
		MenuItem memoryEditor = new MenuItem("Memory Editor", 'M');
		memoryEditor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (emulatedSystem instanceof MSX) {
					MemoryEditorWindow.open(window, new MSXMemoryEditorModel((MSX)emulatedSystem));
				}
			}
		});
		tools.add(memoryEditor);
		return tools;
	}

	static JMenu makeMenuXTerminatorGGactionMode() {
		JMenu menu = new JMenu("Action Mode");
		String mode = properties.getProperty("XTerminatorGGactionMode");
		for (final String name : new String[] {"Normal", "Action"}) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(name,
					name.equals(mode) || (mode == null && name.equals("Normal")));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					properties.setProperty("XTerminatorGGactionMode", name);
				}
			});
			menu.add(item);
		}
		return menu;
	}

	static void showGameBoyBootROMfileChooser(JFrame parent) {
		showFileChooser(parent, "Game Boy Boot ROM", recentGameBoyBootROMfiles);
	}

	static void showGameBoyColorBootROMfileChooser(JFrame parent) {
		showFileChooser(parent, "Game Boy Color Boot ROM", recentGameBoyColorBootROMfiles);
	}

	static void showMasterSystemBIOSfileChooser(JFrame parent) {
		showFileChooser(parent, "Master System BIOS", recentMasterSystemBIOSfiles);
	}

	static void showMasterEverdriveOSfileChooser(JFrame parent) {
		showFileChooser(parent, "Master Everdrive OS", recentMasterEverdriveOSfiles);
	}

	static void showMasterEverdriveFontFileChooser(JFrame parent) {
		showFileChooser(parent, "Master Everdrive Font", recentMasterEverdriveFontFiles);
	}

	static void showGameGearBIOSfileChooser(JFrame parent) {
		showFileChooser(parent, "Game Gear BIOS", recentGameGearBIOSfiles);
	}

	static void showXTerminatorOSfileChooser(JFrame parent) {
		showFileChooser(parent, "X-Terminator OS", recentXTerminatorOSfiles);
	}

	static void showMSXBIOSfileChooser(JFrame parent) {
		showFileChooser(parent, "MSX BIOS", recentMSXBIOSfiles);
	}

	static void showMSXDiskROMfileChooser(JFrame parent) {
		showFileChooser(parent, "MSX Disk ROM", recentMSXdiskROMfiles);
	}

	static void showMSXDiskBfileChooser(JFrame parent) {
		String file = showFileChooser(parent, "MSX Drive B", recentMSXdiskBfiles);
		// A running MSX changes drive B at once. Otherwise the setting waits for the next MSX that
		// openFile makes.
		if (file != null && getEmulatedSystem() instanceof MSX) {
			((MSX) getEmulatedSystem()).insertDisk(1, file);
		}
	}

	/**
	 * Shows an open dialog in the folder last chosen from and remembers the approved file's folder.
	 *
	 * @param title the dialog's title, or null for the default one
	 * @return the approved file, or null when cancelled
	 */
	private static File chooseFile(JFrame parent, String title) {
		// With no folder stored yet, the property is null and the chooser opens in its default
		// folder.
		JFileChooser chooser = new JFileChooser(properties.getProperty("FileChooserDirectory"));
		chooser.setDialogTitle(title);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		// getAbsoluteFile first, so a bare file name still yields a parent folder.
		properties.setProperty("FileChooserDirectory", file.getAbsoluteFile().getParent());
		return file;
	}

	/**
	 * Stores the approved file as the setting of the recent list and adds it there.
	 *
	 * @return the approved file's path, or null when cancelled
	 */
	private static String showFileChooser(JFrame parent, String title, RecentFiles recent) {
		File file = chooseFile(parent, title);
		if (file == null) {
			return null;
		}
		// Stored as an absolute path so it does not depend on the working folder.
		recent.select(file.getAbsolutePath());
		return file.getAbsolutePath();
	}
}
