package platform;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import platform.debugger.Debugger;
import platform.viewers.EventViewerWindow;
import platform.viewers.MemoryEditorWindow;
import platform.viewers.VariablesWindow;
import system.MSX;

/**
 * The start running an MSX2 on a ROM that writes VDP registers, VRAM, RAM, the palette and the
 * sound chips, for the tests of the Tools windows.
 */
public abstract class EventsROMFixture {

	/**
	 * Assembled from:
	 * <pre>
	 *         org 4000h / db "AB" / dw start / ds 12
	 * start:  VDP R#7 = F4; SN76489 (port 3Fh) 8Fh, 0Ah, 92h; YM2413 (7Ch/7Dh) reg 10h = ABh
	 *         ld b,0
	 * loop:   ei / halt
	 *         VDP R#2 = (b and 7) or 6          ; out (99h) twice
	 *         VRAM address 1800h for writing, out (98h),b
	 *         ld (0C000h),a                     ; RAM write of b
	 *         inc b
	 *         VDP R#16 = 4; out (9Ah),(b and 70h); out (9Ah),0   ; palette 4
	 *         VDP R#1 = E0h (out (99h),a at 4060h)
	 *         jr loop
	 * </pre>
	 */
	static final String EVENTS_ROM = "414210400000000000000000000000003EF4D3993E87D3993E8FD33F3E0AD33F3E92D33F3E10D37C3EABD37D0600FB76"
			+ "78E607F606D3993E82D3993E00D3993E58D39978D3983200C0043E04D3993E90D39978E670D39AAFD39A3EE0D3993E81D39918CA";

	/**
	 * The C-BIOS ROMs must be present here, or setUp fails on the copies.
	 */
	private static final File CBIOS = new File("/usr/share/cbios");

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private String userDir;
	MSX msx;

	@Before
	public void setUp() throws Exception {
		userDir = System.getProperty("user.dir");
		// user.dir points at the temporary folder, so the MSX folder with MSX2.ROM and MSX2EXT.ROM
		// found there selects the MSX2 setup.
		System.setProperty("user.dir", home.getRoot().getAbsolutePath());
		final File msxFolder = home.newFolder("MSX");
		Files.copy(new File(CBIOS, "cbios_main_msx2.rom").toPath(), new File(msxFolder, "MSX2.ROM").toPath());
		Files.copy(new File(CBIOS, "cbios_sub.rom").toPath(), new File(msxFolder, "MSX2EXT.ROM").toPath());
		Emulicious.displayWindow = new DisplayWindow();
		Emulicious.window = new JFrame();
		Emulicious.openFile(MSXStartTest.rom(home.newFile("events.rom"), EVENTS_ROM));
		msx = (MSX)Emulicious.getEmulatedSystem();
		// until the ROM has written the YM2413
		for (int i = 0; i < 600 && msx.getState().getFMstate().getReg(0x10) != 0xAB; i++) {
			msx.execute(msx.getCyclesPerFrame());
		}
		assertEquals(0xAB, msx.getState().getFMstate().getReg(0x10));
	}

	@After
	public void tearDown() throws Exception {
		// Windows are closed on the EDT. The static system, sound output and properties are then
		// reset, so no state or saved filter carries into the next test.
		onEDT(new Runnable() {
			@Override
			public void run() {
				EventViewerWindow.close();
				Debugger.closeDebugger();
				VariablesWindow.close();
				for (Window w : Window.getWindows()) {
					if (w instanceof MemoryEditorWindow) {
						w.dispose();
					}
				}
				Emulicious.window.dispose();
			}
		});
		Emulicious.emulatedSystem.shutdown();
		Emulicious.emulatedSystem = null;
		Emulicious.useSoundOutput(null);
		Emulicious.properties.clear();
		System.setProperty("user.dir", userDir);
	}

	static void onEDT(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/**
	 * Searches depth first and includes nested components, with each parent listed before its
	 * children.
	 */
	static <T> List<T> find(Container container, Class<T> type) {
		final List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container)c, type));
			}
		}
		return found;
	}

	/** Clicks Tools > NAME of the start's menu. */
	static void clickTool(final String name) throws Exception {
		// createToolsMenu is private and static, so it is invoked on null. It builds a fresh menu,
		// and every item with the given text is clicked.
		final Method createToolsMenu = Emulicious.class.getDeclaredMethod("createToolsMenu");
		createToolsMenu.setAccessible(true);
		onEDT(new Runnable() {
			@Override
			public void run() {
				try {
					final JMenu tools = (JMenu)createToolsMenu.invoke(null);
					for (Component c : tools.getMenuComponents()) {
						if (c instanceof JMenuItem && name.equals(((JMenuItem)c).getText())) {
							((JMenuItem)c).doClick();
						}
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/**
	 * Returns the first showing window of the type and throws AssertionError if there is none.
	 */
	static <T extends Window> T window(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return type.cast(w);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
