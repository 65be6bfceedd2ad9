/*
 * Builds an undecorated Swing window that hosts a client loaded into memory from the configured
 * jar URL, around a custom title bar, a collapsible sidebar of settings, notes, screenshot and
 * about pages, and a status bar. The constructor reads the config and settings, builds the
 * component tree, restores stored flags and installs shortcuts and a resize overlay; showWindow
 * then sizes and places the frame and starts the stream. startClientStream streams the jar on a
 * SwingWorker, then on the event thread creates a RemoteClient, attaches its component and starts
 * it, and clientStarted or clientFailed switch the canvas between its loading and client cards.
 * Preferences, notes and window bounds all go through one LauncherState, written by persist and
 * saveNotes, and closeWindow saves them before stopping the client and disposing the frame.
 */
package com.cytelin.loader;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

public final class GameFrame extends JFrame {
    private final LoaderTheme theme;
    // Frame palette
    private final Color BASE, PANEL, RAIL, CARD, LINE, TEXT, MUTED, ACCENT;
    /**
     * One state object backs the settings checkboxes, the sidebar flag, the saved window bounds
     * and the notes text; every change to it is written out through persist or saveNotes.
     */
    private final LauncherState state;
    private final Properties config;
    /**
     * root is the content pane and also owns the frame's key bindings, so key events forwarded
     * from the client are re-sent with root as their source; sidebar is shown and hidden as a
     * whole by toggleSidebar.
     */
    private final JPanel root = new JPanel(new BorderLayout()), sidebar = new JPanel(new BorderLayout());
    /**
     * pages is a card stack keyed "settings", "notes", "camera" and "about"; canvas has two cards,
     * "loading" for EmptyGameArea and "client" for clientViewport.
     */
    private final JPanel pages = new JPanel(new CardLayout()), canvas;
    /**
     * Holds the client component with a single NORTHWEST-anchored constraint, so extra space
     * around the fixed-size client stays empty instead of stretching it.
     */
    private final JPanel clientViewport = new JPanel(new GridBagLayout());
    private final JProgressBar loadingProgress = new JProgressBar();
    /**
     * Shown only after a failure that happened before any RemoteClient existed, so pressing it
     * starts a fresh stream.
     */
    private final JButton retryClientButton;
    /**
     * These three strings are what EmptyGameArea paints; the defaults describe the unconfigured
     * case, which stays on screen when client.jarUrl is empty because showWindow then starts no
     * stream.
     */
    private String loadingTitle = "Client not configured";
    private String loadingDetail =
            "Set client.jarUrl in launcher.properties, then restart the launcher.";
    private String loadingStatus = "";
    /**
     * Insertion order keeps the rail buttons in build order; showPage walks this map to mark at
     * most one button as selected.
     */
    private final Map<String, JButton> navigation = new LinkedHashMap<>();
    private final JLabel pageTitle, status;
    private final VoiceControls voiceControls;
    private final JTextArea notes = new JTextArea();
    /**
     * A single-shot timer restarted on every edit, so notes are written 650 ms after the last
     * change rather than on each keystroke.
     */
    private final javax.swing.Timer notesTimer;
    private String selectedPage = "settings";
    /**
     * maximized tracks this frame's own maximize, which sets the bounds to usableBounds, not the
     * JFrame extended state; dragging and edge resizing do nothing while it is true. dirtyNotes is
     * set by the document listener and cleared only after a successful save.
     */
    private boolean sidebarOpen, maximized, dirtyNotes;
    /**
     * Bounds from just before maximizing; restored on un-maximize and saved on close instead of
     * the maximized size.
     */
    private Rectangle normalBounds;
    private JPanel screenshots;
    private JLabel screenshotStatus;
    private final String clientClass, clientJarUrl;
    private final int clientWidth, clientHeight;
    /**
     * streamWorker is non-null only while a stream is running, since done() clears it; together
     * with remoteClient and closing it guards startClientStream so that at most one stream or
     * client exists at a time.
     */
    private SwingWorker<MemoryJarClassLoader, Long> streamWorker;
    private RemoteClient remoteClient;
    /**
     * closing is set by stopClient and never cleared, after which worker callbacks and
     * clientStarted discard their results; exitOnClose decides whether closeWindow ends the
     * process.
     */
    private boolean closing, exitOnClose;

    /**
     * Sets the cross-platform look and feel before building, so the UIManager colour overrides in
     * the constructor apply on top of it; any failure while building is printed and shown in an
     * error dialog instead of propagating.
     */
    public static void open(Properties config) {
        try {
            javax.swing.UIManager.setLookAndFeel(
                    javax.swing.UIManager.getCrossPlatformLookAndFeelClassName());
            GameFrame frame = new GameFrame(config);
            frame.setExitOnClose(true);
            frame.showWindow();
        } catch (Exception failure) {
            failure.printStackTrace();
            JOptionPane.showMessageDialog(null, failure.toString(),
                    Loader.settings.windowTitle() + " could not open frame",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public GameFrame(Properties config) throws IOException {
        this(config, Loader.settings);
    }

    /**
     * Builds the theme from the same settings object, so palette and sizes come from one source.
     */
    public GameFrame(Properties config, LoaderSettings settings) throws IOException {
        this(config, settings, new LoaderTheme(settings));
    }

    /**
     * Taking the theme as a parameter lets super(theme.title) run first while the palette fields
     * are still filled from the same object.
     */
    private GameFrame(Properties config, LoaderSettings settings, LoaderTheme theme)
            throws IOException {
        super(theme.title);
        this.theme = theme;
        BASE = theme.base;
        PANEL = theme.panel;
        RAIL = theme.rail;
        CARD = theme.card;
        LINE = theme.line;
        TEXT = theme.text;
        MUTED = theme.muted;
        ACCENT = theme.accent;
        // Created before the canvas because the EmptyGameArea constructor at the canvas step adds
        // both this button and loadingProgress to itself.
        retryClientButton = actionButton("Retry client", this::startClientStream);
        retryClientButton.setVisible(false);
        loadingProgress.setIndeterminate(true);
        loadingProgress.setForeground(ACCENT);
        loadingProgress.setBackground(LINE);
        loadingProgress.setBorderPainted(false);
        loadingProgress.setVisible(false);
        loadingProgress.getAccessibleContext().setAccessibleName("Loading client, please wait");
        canvas = new JPanel(new CardLayout());
        canvas.add(new EmptyGameArea(), "loading");
        clientViewport.setBackground(theme.canvas);
        canvas.add(clientViewport, "client");
        pageTitle = label("Client settings", 16, TEXT, Font.BOLD);
        status = label("Client not configured", 11, MUTED, Font.PLAIN);
        // Status text from the voice controls goes straight to the status label, while their
        // errors go through report and so also open a dialog.
        voiceControls = new VoiceControls(ACCENT, TEXT,
                message -> status.setText(message), error -> report("Voice chat error", error));
        // These UIManager entries are process-wide and apply to components and dialogs created
        // afterwards, including the option panes opened by report and closeWindow.
        javax.swing.UIManager.put("ToolTip.background", CARD);
        javax.swing.UIManager.put("ToolTip.foreground", TEXT);
        javax.swing.UIManager.put("ToolTip.border", BorderFactory.createLineBorder(LINE));
        javax.swing.UIManager.put("OptionPane.background", PANEL);
        javax.swing.UIManager.put("OptionPane.messageForeground", TEXT);
        javax.swing.UIManager.put("Panel.background", PANEL);
        javax.swing.UIManager.put("Button.background", CARD);
        javax.swing.UIManager.put("Button.foreground", TEXT);

        this.config = config;
        // A client.class entry in the config takes precedence over the settings value; both are
        // trimmed.
        clientClass = config.getProperty("client.class", settings.clientClass).trim();
        clientWidth = settings.clientWidth;
        clientHeight = settings.clientHeight;
        // Rejected before any window work, e.g. a 0 x 600 viewport throws here; when built through
        // open the exception ends in the error dialog.
        if (clientWidth < 1 || clientWidth > 4096 || clientHeight < 1 || clientHeight > 4096) {
            throw new IllegalArgumentException("Client viewport dimensions must be between 1 and 4096.");
        }
        canvas.setPreferredSize(new Dimension(clientWidth, clientHeight));
        // An empty value keeps the loading card on its unconfigured text, because showWindow only
        // starts a stream for a non-empty URL.
        clientJarUrl = config.getProperty("client.jarUrl", "").trim();
        state = new LauncherState();
        notesTimer = new javax.swing.Timer(650, e -> saveNotes());
        notesTimer.setRepeats(false);
        // Without native decorations the frame draws its own title bar and edges, so moving,
        // minimizing, maximizing and resizing are handled in titleBar and installResizeBorder.
        setUndecorated(true);
        // Closing requests go through closeWindow instead, which can abort on a declined
        // confirmation or unsaved notes.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setBackground(BASE);
        setIconImage(createIcon());
        root.setBackground(BASE);
        root.setBorder(BorderFactory.createLineBorder(LINE, 1));
        setContentPane(root);
        // The three regions are added before buildPages fills pages; workspace places the
        // still-empty pages panel, and titleBar needs voiceControls, which already exists.
        root.add(titleBar(), BorderLayout.NORTH);
        root.add(workspace(), BorderLayout.CENTER);
        root.add(statusBar(), BorderLayout.SOUTH);
        buildPages();
        // The sidebar starts visible, so the stored flag is applied explicitly; minimumWindowSize
        // reads sidebarOpen as well.
        sidebarOpen = state.flag("sidebar.open", true);
        sidebar.setVisible(sidebarOpen);
        // reveal is false so that a sidebar restored as closed stays closed while the rail
        // highlights are still set.
        showPage("settings", false);
        setAlwaysOnTop(state.flag("alwaysOnTop", false));
        // windowClosed follows dispose and calls stopClient; because stopClient clears
        // remoteClient, a repeat after closeWindow's own call only cancels a worker that is still
        // set.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) { closeWindow(); }
            @Override public void windowClosed(WindowEvent event) { stopClient(); }
        });
        addWindowFocusListener(new WindowAdapter() {
            @Override public void windowGainedFocus(WindowEvent event) { root.repaint(); }
            @Override public void windowLostFocus(WindowEvent event) { root.repaint(); }
        });
        installResizeBorder();
        // Bound on root for the focused window, so Ctrl+B, Ctrl+N and Ctrl+Shift+S work from any
        // focused child.
        installShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK),
                "sidebar", this::toggleSidebar);
        installShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK),
                "notes", () -> showPage("notes", true));
        installShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "capture", this::capture);
    }

    /**
     * Starts from the minimum size and reuses stored width and height only when they were saved
     * for the same client size, never going below the minimum; e.g. a 765 x 503 client with the
     * sidebar open gives a 1061 x 570 minimum.
     */
    public void showWindow() {
        setMinimumSize(minimumWindowSize());
        int restoredWidth = getMinimumSize().width, restoredHeight = getMinimumSize().height;
        if (state.flag("rememberBounds", true)
                && state.number("window.clientWidth", -1) == clientWidth
                && state.number("window.clientHeight", -1) == clientHeight) {
            restoredWidth = Math.max(getMinimumSize().width,
                    state.number("window.width", restoredWidth));
            restoredHeight = Math.max(getMinimumSize().height,
                    state.number("window.height", restoredHeight));
        }
        // The size is then clipped to the main screen's maximum window bounds, so a stored size
        // larger than the screen shrinks to fit.
        Rectangle usable = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        setSize(Math.min(restoredWidth, usable.width), Math.min(restoredHeight, usable.height));
        // Centring first gives getX and getY a fallback for when no position was stored.
        setLocationRelativeTo(null);
        if (state.flag("rememberBounds", true)) {
            int x = state.number("window.x", getX()), y = state.number("window.y", getY());
            Rectangle preferred = new Rectangle(x, y, getWidth(), getHeight());
            // A stored position is used only on the first screen that overlaps at least 160 x 80
            // pixels of the window, and is clamped so the window starts inside that display; e.g.
            // a 1920-wide display, width 1061 and stored x 1500 gives x = min(1500, 859) = 859.
            // With no such screen the centred position stays.
            for (GraphicsDevice screen : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                Rectangle bounds = preferred.intersection(screen.getDefaultConfiguration().getBounds());
                if (bounds.width >= 160 && bounds.height >= 80) {
                    Rectangle display = screen.getDefaultConfiguration().getBounds();
                    setLocation(Math.max(display.x, Math.min(x, display.x + display.width - getWidth())),
                            Math.max(display.y, Math.min(y, display.y + display.height - getHeight())));
                    break;
                }
            }
        }
        setVisible(true);
        // Starts loading only once the window is visible and only when a URL is set and nothing is
        // already streaming or running.
        if (!clientJarUrl.isEmpty() && streamWorker == null && remoteClient == null) startClientStream();
    }

    /**
     * 46 is the 44-pixel rail plus the 1-pixel root border on each side, and 67 is the 38-pixel
     * title bar plus the 27-pixel status bar plus that border; the open sidebar adds its 250
     * pixels.
     */
    private Dimension minimumWindowSize() {
        return new Dimension(clientWidth + 46 + (sidebarOpen ? 250 : 0), clientHeight + 67);
    }

    public void setExitOnClose(boolean exitOnClose) {
        this.exitOnClose = exitOnClose;
    }

    private JPanel titleBar() {
        JPanel bar = panel(BASE, new BorderLayout());
        bar.setPreferredSize(new Dimension(0, 38));
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, LINE));
        JPanel brand = panel(BASE, new FlowLayout(FlowLayout.LEFT, 10, 0));
        brand.setBorder(new EmptyBorder(0, 12, 0, 0));
        JLabel mark = new JLabel(new Glyph("brand", ACCENT, 22));
        mark.setPreferredSize(new Dimension(22, 37));
        brand.add(mark);
        brand.add(label(getTitle(), 12, TEXT, Font.BOLD));
        JLabel version = label(config.getProperty("subtitle", "317 / RUSE"), 10, MUTED, Font.PLAIN);
        brand.add(version);
        bar.add(brand, BorderLayout.WEST);
        JPanel controls = panel(BASE, new FlowLayout(FlowLayout.RIGHT, 0, 0));
        controls.add(voiceControls);
        JButton toggle = iconButton("sidebar", "Toggle sidebar (Ctrl+B)", this::toggleSidebar);
        JButton minimize = iconButton("minus", "Minimize", () -> setState(JFrame.ICONIFIED));
        JButton maximize = iconButton("maximize", "Maximize / restore", this::toggleMaximize);
        JButton close = iconButton("close", "Close", this::closeWindow);
        // iconButton reads this property and paints a red hover background for this button only.
        close.putClientProperty("danger", true);
        for (JButton button : new JButton[] {toggle, minimize, maximize, close}) {
            button.setPreferredSize(new Dimension(42, 37));
            controls.add(button);
        }
        bar.add(controls, BorderLayout.EAST);
        // Moves the frame by the screen-space delta since the last event, so moving it does not
        // shift the reference point; dragging is ignored while maximized and a double-click
        // toggles maximize.
        MouseAdapter drag = new MouseAdapter() {
            private Point point;
            @Override public void mousePressed(MouseEvent event) { point = event.getLocationOnScreen(); }
            @Override public void mouseDragged(MouseEvent event) {
                if (maximized || point == null) return;
                Point next = event.getLocationOnScreen();
                setLocation(getX() + next.x - point.x, getY() + next.y - point.y);
                point = next;
            }
            @Override public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) toggleMaximize();
            }
        };
        // Child components get their own mouse events, so the drag listener is added to the bar
        // and to each non-button child shown on it.
        for (Component dragable : new Component[] {bar, brand, mark, version}) {
            dragable.addMouseListener(drag);
            dragable.addMouseMotionListener(drag);
        }
        return bar;
    }

    /**
     * The canvas fills the centre, and the east side holds the 250-pixel sidebar next to the
     * 44-pixel icon rail.
     */
    private JPanel workspace() {
        JPanel workspace = panel(BASE, new BorderLayout());
        workspace.add(canvas, BorderLayout.CENTER);
        JPanel tools = panel(PANEL, new BorderLayout());
        sidebar.setBackground(PANEL);
        sidebar.setPreferredSize(new Dimension(250, 0));
        sidebar.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, LINE));
        JPanel header = panel(PANEL, new BorderLayout());
        header.setBorder(new EmptyBorder(21, 18, 19, 14));
        header.add(pageTitle, BorderLayout.CENTER);
        JButton close = iconButton("close", "Close panel", this::toggleSidebar);
        close.setPreferredSize(new Dimension(24, 24));
        header.add(close, BorderLayout.EAST);
        sidebar.add(header, BorderLayout.NORTH);
        sidebar.add(pages, BorderLayout.CENTER);
        tools.add(sidebar, BorderLayout.CENTER);
        JPanel rail = panel(RAIL, new BorderLayout());
        rail.setPreferredSize(new Dimension(44, 0));
        rail.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, LINE));
        JPanel top = panel(RAIL, new GridLayout(0, 1, 0, 3));
        top.setBorder(new EmptyBorder(8, 0, 0, 0));
        for (String[] item : new String[][] {{"settings", "Client settings"},
                {"notes", "Notes (Ctrl+N)"}, {"camera", "Screenshots"}}) {
            String key = item[0];
            // Clicking the rail icon of the page already shown with the sidebar open closes the
            // sidebar; any other click shows that page and opens the sidebar if needed.
            JButton button = iconButton(key, item[1], () -> {
                if (key.equals(selectedPage) && sidebarOpen) toggleSidebar();
                else showPage(key, true);
            });
            button.setPreferredSize(new Dimension(43, 43));
            navigation.put(key, button);
            top.add(button);
        }
        rail.add(top, BorderLayout.NORTH);
        // Unlike the other rail icons this one never closes the sidebar; it always shows the about
        // page.
        JButton about = iconButton("info", "About this frame", () -> showPage("about", true));
        about.setPreferredSize(new Dimension(43, 44));
        navigation.put("about", about);
        rail.add(about, BorderLayout.SOUTH);
        tools.add(rail, BorderLayout.EAST);
        workspace.add(tools, BorderLayout.EAST);
        return workspace;
    }

    private JPanel statusBar() {
        JPanel bar = panel(BASE, new BorderLayout());
        bar.setPreferredSize(new Dimension(0, 27));
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, LINE), new EmptyBorder(0, 12, 0, 12)));
        JPanel left = panel(BASE, new FlowLayout(FlowLayout.LEFT, 7, 4));
        left.add(label("●", 9, ACCENT, Font.PLAIN));
        left.add(status);
        bar.add(left, BorderLayout.WEST);
        bar.add(label(getTitle() + "   /   CLIENT FRAME", 9, MUTED, Font.PLAIN), BorderLayout.EAST);
        return bar;
    }

    /**
     * Fills the four cards; addPage wraps three of them in a scroll pane and the notes card is
     * added directly.
     */
    private void buildPages() throws IOException {
        JPanel preferencesPage = vertical();
        section(preferencesPage, "WINDOW");
        setting(preferencesPage, "Always on top", "Keep the frame above other windows.",
                "alwaysOnTop", false, this::setAlwaysOnTop);
        // The no-op callbacks are enough here because showWindow and closeWindow read
        // rememberBounds and confirmExit from state each time they run.
        setting(preferencesPage, "Remember window", "Restore position and size next time.",
                "rememberBounds", true, value -> {});
        setting(preferencesPage, "Confirm on exit", "Ask before closing the window.", "confirmExit",
                true, value -> {});
        preferencesPage.add(Box.createVerticalStrut(23));
        section(preferencesPage, "LAYOUT");
        preferencesPage.add(text("A familiar frame for your adventures.", MUTED, 12));
        preferencesPage.add(Box.createVerticalStrut(12));
        // Clears the custom maximize flag before shrinking, otherwise drag and resize would stay
        // disabled at the new size.
        preferencesPage.add(actionButton("Reset window size", () -> {
            maximized = false;
            setExtendedState(NORMAL);
            setSize(minimumWindowSize());
            setLocationRelativeTo(null);
        }));
        preferencesPage.add(Box.createVerticalStrut(23));
        section(preferencesPage, "KEYBOARD SHORTCUTS");
        shortcut(preferencesPage, "Toggle sidebar", "Ctrl B");
        shortcut(preferencesPage, "Open notes", "Ctrl N");
        shortcut(preferencesPage, "Save screenshot", "Ctrl Shift S");
        addPage("settings", preferencesPage);

        // Added straight to pages without addPage, since the text area already scrolls inside its
        // own pane and should fill the whole card.
        JPanel notePage = panel(PANEL, new BorderLayout(0, 12));
        notePage.setBorder(new EmptyBorder(0, 16, 16, 16));
        notePage.add(text("Your plans, drops, and reminders.", MUTED, 12), BorderLayout.NORTH);
        notes.setText(state.notes());
        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);
        notes.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        notes.setBackground(BASE);
        notes.setForeground(TEXT);
        notes.setCaretColor(ACCENT);
        notes.setSelectionColor(theme.selection);
        notes.setSelectedTextColor(TEXT);
        notes.setBorder(new EmptyBorder(12, 12, 12, 12));
        JScrollPane noteScroll = new JScrollPane(notes);
        noteScroll.setBorder(BorderFactory.createLineBorder(LINE));
        styleScroll(noteScroll);
        notePage.add(noteScroll, BorderLayout.CENTER);
        notePage.add(label("Saved automatically on this computer", 10, MUTED, Font.PLAIN), BorderLayout.SOUTH);
        // Every kind of edit marks the notes unsaved and restarts the debounce timer.
        notes.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { changed(); }
            @Override public void removeUpdate(DocumentEvent e) { changed(); }
            @Override public void changedUpdate(DocumentEvent e) { changed(); }
            private void changed() {
                dirtyNotes = true;
                notesTimer.restart();
            }
        });
        pages.add(notePage, "notes");

        screenshots = vertical();
        section(screenshots, "SCREENSHOTS");
        screenshots.add(text("Capture the client viewport.", MUTED, 12));
        screenshots.add(Box.createVerticalStrut(16));
        screenshots.add(actionButton("Take screenshot", this::capture));
        screenshots.add(Box.createVerticalStrut(8));
        screenshots.add(actionButton("Open screenshot folder",
                () -> openFolder(state.directory().resolve("screenshots"))));
        screenshots.add(Box.createVerticalStrut(16));
        screenshotStatus = text("Screenshots are saved locally as PNG files.", MUTED, 11);
        screenshots.add(screenshotStatus);
        addPage("camera", screenshots);

        JPanel about = vertical();
        section(about, getTitle() + " CLIENT FRAME");
        about.add(text("A custom desktop shell for the 317 Ruse base, inspired by RuneLite's compact frame and sidebar layout.", TEXT, 13));
        about.add(Box.createVerticalStrut(18));
        about.add(infoCard("MEMORY STREAMING", "The client loads automatically from launcher.properties. The JAR and bundled resources stay in memory."));
        about.add(Box.createVerticalStrut(18));
        about.add(text("No updater or local client JAR cache.", MUTED, 12));
        about.add(Box.createVerticalStrut(18));
        about.add(actionButton("Open local data folder", () -> openFolder(state.directory())));
        about.add(Box.createVerticalStrut(20));
        about.add(text("Independent project. Not affiliated with RuneLite or Jagex.", MUTED, 10));
        addPage("about", about);
    }

    /**
     * Placing the content NORTH in a wrapper keeps the vertical column at its preferred height
     * instead of stretching it, and with horizontal scrolling off the HTML labels wrap at their
     * set width.
     */
    private void addPage(String key, JPanel content) {
        JPanel wrapper = panel(PANEL, new BorderLayout());
        wrapper.add(content, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(wrapper);
        scroll.setBorder(null);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        styleScroll(scroll);
        pages.add(scroll, key);
    }

    /**
     * The checkbox starts from the stored flag; on a click the state is updated first, then the
     * callback runs, then persist writes the change out.
     */
    private void setting(JPanel page, String title, String info, String key, boolean fallback,
                         Consumer<Boolean> callback) {
        JCheckBox box = new JCheckBox(title, state.flag(key, fallback));
        box.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        box.setForeground(TEXT);
        box.setBackground(PANEL);
        box.setFocusPainted(false);
        box.setBorder(new EmptyBorder(0, 0, 0, 0));
        box.setIcon(new ToggleIcon(false));
        box.setSelectedIcon(new ToggleIcon(true));
        box.setIconTextGap(10);
        box.setAlignmentX(LEFT_ALIGNMENT);
        box.addActionListener(event -> {
            state.set(key, box.isSelected());
            callback.accept(box.isSelected());
            persist();
        });
        page.add(box);
        page.add(Box.createVerticalStrut(5));
        page.add(text(info, MUTED, 11));
        page.add(Box.createVerticalStrut(17));
    }

    private void shortcut(JPanel page, String action, String keys) {
        JPanel row = panel(PANEL, new BorderLayout());
        row.setAlignmentX(LEFT_ALIGNMENT);
        // The height cap stops BoxLayout from stretching the row to fill spare space.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 31));
        row.add(label(action, 11, MUTED, Font.PLAIN), BorderLayout.WEST);
        row.add(label(keys, 10, TEXT, Font.PLAIN), BorderLayout.EAST);
        page.add(row);
    }

    /**
     * Any key other than settings, notes and camera gets the title "About". The rail highlight is
     * only set while the sidebar is open, so a closed sidebar leaves no rail button selected.
     */
    private void showPage(String key, boolean reveal) {
        selectedPage = key;
        ((CardLayout) pages.getLayout()).show(pages, key);
        pageTitle.setText(key.equals("settings") ? "Client settings"
                : key.equals("notes") ? "Notes" : key.equals("camera") ? "Screenshots" : "About");
        // toggleSidebar itself calls showPage with reveal false, which ends the nesting after one
        // level, and the loop below then sees the new sidebarOpen value.
        if (reveal && !sidebarOpen) toggleSidebar();
        for (Map.Entry<String, JButton> entry : navigation.entrySet()) {
            entry.getValue().putClientProperty("selected", sidebarOpen && entry.getKey().equals(key));
            entry.getValue().repaint();
        }
        if (key.equals("notes")) notes.requestFocusInWindow();
    }

    /**
     * The width is read before toggling so the frame can grow or shrink by exactly the sidebar's
     * 250 pixels, never below the new minimum and never wider than the usable screen.
     */
    private void toggleSidebar() {
        int width = getWidth();
        sidebarOpen = !sidebarOpen;
        sidebar.setVisible(sidebarOpen);
        setMinimumSize(minimumWindowSize());
        if (!maximized) {
            Rectangle usable = usableBounds();
            int target = Math.min(usable.width, Math.max(getMinimumSize().width,
                    width + (sidebarOpen ? 250 : -250)));
            // The x position moves left when the wider frame would pass the screen edge; e.g.
            // usable width 1920, x 1000, width 811 opening to 1061 gives x = min(1000, 1920 -
            // 1061) = 859.
            setBounds(Math.max(usable.x, Math.min(getX(), usable.x + usable.width - target)),
                    getY(), target, getHeight());
        } else if (normalBounds != null) {
            normalBounds.width = Math.max(getMinimumSize().width,
                    normalBounds.width + (sidebarOpen ? 250 : -250));
        }
        state.set("sidebar.open", sidebarOpen);
        persist();
        showPage(selectedPage, false);
        root.revalidate();
        root.repaint();
    }

    /**
     * A manual maximize to usableBounds, since the undecorated frame has no native button; the
     * prior bounds are kept for restoring.
     */
    private void toggleMaximize() {
        if (!maximized) {
            normalBounds = getBounds();
            setBounds(usableBounds());
            maximized = true;
        } else {
            maximized = false;
            if (normalBounds != null) setBounds(normalBounds);
        }
    }

    /**
     * Bounds of the screen the frame is on, minus that screen's insets such as a taskbar.
     */
    private Rectangle usableBounds() {
        GraphicsConfiguration configuration = getGraphicsConfiguration();
        Rectangle bounds = new Rectangle(configuration.getBounds());
        java.awt.Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        bounds.x += insets.left;
        bounds.y += insets.top;
        bounds.width -= insets.left + insets.right;
        bounds.height -= insets.top + insets.bottom;
        return bounds;
    }

    /**
     * Does nothing when there are no pending edits; on failure dirtyNotes stays set, which
     * closeWindow uses to abort closing.
     */
    private void saveNotes() {
        if (!dirtyNotes) return;
        try {
            state.saveNotes(notes.getText());
            dirtyNotes = false;
            status.setText("Notes saved");
        } catch (IOException failure) {
            report("Could not save notes", failure);
        }
    }

    /**
     * The URL is validated first, and a bad or empty one fails before any client exists, so
     * clientFailed shows the retry button.
     */
    private void startClientStream() {
        if (closing || streamWorker != null || remoteClient != null) return;
        String url = clientJarUrl;
        try {
            MemoryJarClassLoader.httpUrl(url);
        } catch (IOException error) {
            clientFailed(new IOException(
                    "Set a valid HTTP(S) client.jarUrl in launcher.properties.", error));
            return;
        }
        retryClientButton.setVisible(false);
        loadingTitle = "Loading client";
        loadingDetail = "Please wait while the launcher loads client.jar.";
        loadingProgress.setVisible(true);
        updateStreamStatus("Streaming client.jar into memory...");
        // Streams on a background thread and hands the finished class loader to done() on the
        // event thread, publishing the byte count as it grows.
        streamWorker = new SwingWorker<MemoryJarClassLoader, Long>() {
            private MemoryJarClassLoader streamed;

            @Override protected MemoryJarClassLoader doInBackground() throws Exception {
                // A one-element array because the lambda can only capture effectively final locals
                // but must update the last published total.
                long[] published = {0};
                MemoryJarClassLoader classLoader = MemoryJarClassLoader.stream(url,
                        total -> {
                            // Publishes only after at least 262,144 more bytes; e.g. totals of
                            // 200,000, 270,000, 500,000 and 540,000 publish only 270,000 and
                            // 540,000.
                            if (total - published[0] >= 262_144) {
                                published[0] = total;
                                publish(total);
                            }
                        });
                // Shares the worker's monitor with done(): if cancelled before this check the
                // loader is closed here; if cancelled later, done() finds it in streamed and
                // closes it.
                synchronized (this) {
                    if (isCancelled()) {
                        classLoader.close();
                        return null;
                    }
                    streamed = classLoader;
                    return classLoader;
                }
            }

            // Only the newest total matters, so earlier coalesced chunks are skipped; e.g.
            // 5,242,880 bytes is shown as 5.0 MiB, and Locale.ROOT fixes the decimal point.
            @Override protected void process(List<Long> chunks) {
                if (closing || isCancelled()) return;
                updateStreamStatus(String.format(Locale.ROOT,
                        "Streaming client: %.1f MiB in memory",
                        chunks.get(chunks.size() - 1) / 1_048_576.0));
            }

            // Takes the loader out of streamed under the lock so it has exactly one owner, then
            // clears streamWorker so a later retry is allowed.
            @Override protected void done() {
                MemoryJarClassLoader classLoader;
                synchronized (this) {
                    classLoader = streamed;
                    streamed = null;
                }
                streamWorker = null;
                // After a close or cancel, the loader is closed instead of being turned into a
                // client.
                if (closing || isCancelled()) {
                    if (classLoader != null) classLoader.close();
                    return;
                }
                // get() rethrows a background failure wrapped in an ExecutionException, which the
                // catch below unwraps to its cause.
                try {
                    get();
                    if (classLoader == null) throw new IOException("Client stream did not finish.");
                    // Passes every config entry with the client.param. prefix with that prefix
                    // removed, e.g. client.param.x=1 becomes the parameter x=1.
                    Map<String, String> parameters = new HashMap<>();
                    for (String name : config.stringPropertyNames()) {
                        if (name.startsWith("client.param.")) {
                            parameters.put(name.substring("client.param.".length()),
                                    config.getProperty(name));
                        }
                    }
                    // Status messages, failures and the started signal from the client are routed
                    // back into this frame's methods.
                    remoteClient = new RemoteClient(classLoader, clientClass, new URL(url), parameters,
                            message -> updateStreamStatus(message), error -> clientFailed(error),
                            () -> clientStarted());
                    // The component is attached and the frame laid out before start, so it already
                    // has its fixed size and place in the window when the client starts.
                    attachClientComponent(remoteClient.component());
                    canvas.revalidate();
                    canvas.repaint();
                    root.validate();
                    updateStreamStatus("Starting client...");
                    remoteClient.start();
                } catch (Throwable error) {
                    // Any failure in creating or starting the client closes the loader;
                    // clientFailed then also closes the client if it was created.
                    if (classLoader != null) classLoader.close();
                    clientFailed(error instanceof java.util.concurrent.ExecutionException && error.getCause() != null
                            ? error.getCause() : error);
                }
            }
        };
        streamWorker.execute();
    }

    /**
     * The status label is set to ignore HTML so a message beginning with an html tag, including
     * text from the client, shows as plain text; the same text is painted on the loading card.
     */
    private void updateStreamStatus(String message) {
        status.putClientProperty("html.disable", true);
        status.setText(message);
        loadingStatus = message;
        canvas.repaint();
    }

    /**
     * Runs when the client reports it has started; it is ignored after closing, and a failure to
     * bind voice controls only marks them unavailable without failing the client.
     */
    private void clientStarted() {
        if (closing) return;
        if (remoteClient != null) {
            try {
                voiceControls.bind(remoteClient.voiceControls());
            } catch (Exception error) {
                System.err.println("Voice controls unavailable in streamed client: " + error);
                voiceControls.unavailable("Voice controls require the client's proximity voice classes: " + error.getMessage());
            }
        }
        loadingProgress.setVisible(false);
        ((CardLayout) canvas.getLayout()).show(canvas, "client");
        canvas.revalidate();
        canvas.validate();
        canvas.repaint();
    }

    /**
     * Fixing preferred, minimum, maximum and current size keeps the client at exactly the
     * configured size whatever room the viewport has.
     */
    private void attachClientComponent(Component client) {
        Dimension size = new Dimension(clientWidth, clientHeight);
        client.setPreferredSize(size);
        client.setMinimumSize(size);
        client.setMaximumSize(size);
        client.setSize(size);
        // A heavyweight client takes its key events past Swing, so the frame's shortcuts run from here.
        // Consuming a shortcut keeps a Swing client from running it a second time.
        client.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override public void keyPressed(KeyEvent event) {
                // The copy uses root as its source so root's focused-window bindings can match,
                // and processKeyBindings returns true only when a binding took the event.
                if (javax.swing.SwingUtilities.processKeyBindings(new KeyEvent(root, event.getID(), event.getWhen(),
                        event.getModifiersEx(), event.getKeyCode(), event.getKeyChar(), event.getKeyLocation()))) {
                    event.consume();
                }
            }
        });
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        clientViewport.add(client, constraints);
    }

    /**
     * Whether a client had been created decides the outcome: afterwards a restart is requested and
     * retry stays hidden, before it the retry button is shown.
     */
    private void clientFailed(Throwable failure) {
        failure.printStackTrace();
        voiceControls.unbind();
        boolean clientCreated = remoteClient != null;
        if (remoteClient != null) {
            remoteClient.close();
            remoteClient = null;
            clientViewport.removeAll();
        }
        ((CardLayout) canvas.getLayout()).show(canvas, "loading");
        loadingProgress.setVisible(false);
        loadingTitle = "Client could not load";
        loadingDetail = clientCreated ? "Please restart the launcher to try again."
                : "Check client.jarUrl in launcher.properties and your connection.";
        updateStreamStatus("Client could not start");
        retryClientButton.setVisible(!clientCreated);
        canvas.revalidate();
        canvas.repaint();
        // String.valueOf turns a null message into "null" so the contains check cannot throw;
        // other failures show their toString.
        String detail = failure instanceof NoClassDefFoundError
                && String.valueOf(failure.getMessage()).contains("applet")
                ? "This Applet client requires Java 17 (or another Java version with Applet support)."
                : failure.toString();
        JOptionPane.showMessageDialog(this, detail, getTitle() + " client loading failed",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * closing is set first so worker callbacks and clientStarted arriving later discard their
     * results; cancel(true) also interrupts the stream thread, and done() then closes any loader
     * it received.
     */
    private void stopClient() {
        closing = true;
        voiceControls.unbind();
        if (streamWorker != null) streamWorker.cancel(true);
        if (remoteClient != null) {
            remoteClient.close();
            remoteClient = null;
        }
    }

    /**
     * With a running client the pixels are read from the screen, because the client may draw
     * outside Swing; without one the canvas is painted into an offscreen image.
     */
    private void capture() {
        Path folder = state.directory().resolve("screenshots");
        try {
            BufferedImage image;
            if (remoteClient != null) {
                // A screen capture copies whatever is on top, so the frame must be the active
                // window.
                if (!isActive()) {
                    throw new IOException("Bring the client window to the front before taking a screenshot.");
                }
                Component client = remoteClient.component();
                Rectangle viewport = new Rectangle(client.getLocationOnScreen(), client.getSize());
                // The capture is made through one screen device, so the whole viewport must lie
                // within that device's bounds.
                if (!client.getGraphicsConfiguration().getBounds().contains(viewport)) {
                    throw new IOException("Move the entire client viewport onto one screen before taking a screenshot.");
                }
                try {
                    image = new java.awt.Robot(client.getGraphicsConfiguration().getDevice())
                            .createScreenCapture(viewport);
                } catch (java.awt.AWTException error) {
                    throw new IOException("Unable to capture the client viewport.", error);
                }
            } else {
                image = new BufferedImage(canvas.getWidth(), canvas.getHeight(),
                        BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                canvas.printAll(graphics);
                graphics.dispose();
            }
            Files.createDirectories(folder);
            // Each run of characters other than letters, digits, dot, underscore and hyphen
            // becomes a single underscore.
            String safeTitle = getTitle().replaceAll("[^\\p{L}\\p{N}._-]+", "_");
            // createTempFile inserts a unique part between prefix and suffix, so two captures in
            // the same second get different names.
            Path file = Files.createTempFile(folder,
                    safeTitle + "-" + java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss")) + "-",
                    ".png");
            // ImageIO.write returns false when no PNG writer is available instead of throwing.
            if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("PNG encoder unavailable");
            screenshotStatus.setText("<html><body style='width:156px'>Saved: " + file.getFileName() + "</body></html>");
            status.setText("Screenshot saved");
            // Opens the screenshot page so the saved file name is visible.
            showPage("camera", true);
        } catch (IOException failure) {
            report("Could not save screenshot", failure);
        }
    }

    /**
     * Creates the folder first so there is always something to open; a desktop without the open
     * action gets a message with the path.
     */
    private void openFolder(Path folder) {
        try {
            Files.createDirectories(folder);
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                throw new IOException("Open this folder manually: " + folder);
            }
            Desktop.getDesktop().open(folder.toFile());
        } catch (IOException failure) {
            report("Could not open folder", failure);
        }
    }

    /**
     * A declined confirmation returns before anything is saved or stopped.
     */
    private void closeWindow() {
        if (state.flag("confirmExit", true) && JOptionPane.showConfirmDialog(this,
                "Close the " + getTitle() + " frame?", getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        // The timer is stopped and pending notes saved at once; if that save failed the notes are
        // still dirty and the window stays open.
        notesTimer.stop();
        saveNotes();
        if (dirtyNotes) return;
        // While maximized the pre-maximize bounds are stored, so the next start restores the
        // normal size.
        Rectangle bounds = maximized && normalBounds != null ? normalBounds : getBounds();
        state.set("window.x", bounds.x);
        state.set("window.y", bounds.y);
        state.set("window.width", bounds.width);
        state.set("window.height", bounds.height);
        // The client size is stored with the bounds so showWindow reuses them only for the same
        // client size.
        state.set("window.clientWidth", clientWidth);
        state.set("window.clientHeight", clientHeight);
        persist();
        // Checked before stopClient clears the references.
        boolean clientRunning = remoteClient != null || streamWorker != null;
        stopClient();
        dispose();
        if (exitOnClose) {
            // With nothing running the process exits at once; otherwise a single-shot 7000 ms
            // timer ends it after stopClient's shutdown has had that long.
            if (!clientRunning) System.exit(0);
            javax.swing.Timer forceExit = new javax.swing.Timer(7000, e -> System.exit(0));
            forceExit.setRepeats(false);
            forceExit.start();
        }
    }

    private void persist() {
        try {
            state.save();
        } catch (IOException failure) {
            report("Could not save preferences", failure);
        }
    }

    /**
     * Prints the stack trace, puts the title in the status bar and shows a dialog with the title
     * and the failure message.
     */
    private void report(String title, Exception failure) {
        failure.printStackTrace();
        status.setText(title);
        JOptionPane.showMessageDialog(this, title + "\n" + failure.getMessage(),
                getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    private void installShortcut(KeyStroke keys, String name, Runnable action) {
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keys, name);
        root.getActionMap().put(name, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) { action.run(); }
        });
    }

    /**
     * A glass pane over the whole frame turns its 5-pixel edge band into a resize handle.
     */
    private void installResizeBorder() {
        JComponent glass = new JComponent() {
            // Reports a hit only in the 5-pixel band and only when not maximized, so every other
            // mouse event reaches the components beneath.
            @Override public boolean contains(int x, int y) {
                return !maximized && (x < 5 || y < 5 || x >= getWidth() - 5 || y >= getHeight() - 5);
            }
        };
        // An empty cutout keeps the overlay from cutting holes into heavyweight client components.
        try {
            // A missing hook is ignored, while any other reflective failure aborts construction.
            Component.class.getMethod("setMixingCutoutShape", Shape.class).invoke(
                    glass, new Rectangle());
        } catch (NoSuchMethodException missingHook) {
            // Runtime without this hook; nothing to configure.
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(
                    "Could not configure the client resize overlay.", error);
        }

        MouseAdapter resize = new MouseAdapter() {
            int edges;
            Point origin;
            Rectangle bounds;

            // Returns a bitmask of 1 left, 2 right, 4 top and 8 bottom; corners combine two bits,
            // e.g. top-left is 5 and bottom-right is 10.
            private int edges(MouseEvent event) {
                return (event.getX() < 5 ? 1 : event.getX() >= glass.getWidth() - 5 ? 2 : 0)
                        | (event.getY() < 5 ? 4 : event.getY() >= glass.getHeight() - 5 ? 8 : 0);
            }

            @Override public void mouseMoved(MouseEvent event) {
                int detected = edges(event);
                // 5 and 10 share one diagonal cursor and 6 and 9 the other; any other left or
                // right hit gets the horizontal cursor and the rest the vertical one.
                int cursor = detected == 5 || detected == 10 ? Cursor.NW_RESIZE_CURSOR
                        : detected == 6 || detected == 9 ? Cursor.NE_RESIZE_CURSOR
                        : (detected & 3) != 0 ? Cursor.E_RESIZE_CURSOR
                        : Cursor.N_RESIZE_CURSOR;
                glass.setCursor(Cursor.getPredefinedCursor(cursor));
            }

            // Records the grabbed edges, the screen point and the starting bounds, which every
            // drag event measures from.
            @Override public void mousePressed(MouseEvent event) {
                edges = edges(event);
                origin = event.getLocationOnScreen();
                bounds = getBounds();
            }

            // Each event applies the total offset to the starting bounds, so no rounding builds
            // up; left and top edges move the origin as well as the size.
            @Override public void mouseDragged(MouseEvent event) {
                if (origin == null || maximized) return;
                int dx = event.getXOnScreen() - origin.x, dy = event.getYOnScreen() - origin.y;
                Rectangle next = new Rectangle(bounds);
                if ((edges & 1) != 0) { next.width -= dx; next.x += dx; }
                if ((edges & 2) != 0) next.width += dx;
                if ((edges & 4) != 0) { next.height -= dy; next.y += dy; }
                if ((edges & 8) != 0) next.height += dy;
                Dimension minimum = getMinimumSize();
                // Below the minimum the moving edge stops and the opposite edge stays put; e.g. x
                // 100, width 1061, minimum 1061, left edge dragged 50 right gives width 1011,
                // clamped back to x 100 and width 1061.
                if (next.width < minimum.width) {
                    if ((edges & 1) != 0) next.x = bounds.x + bounds.width - minimum.width;
                    next.width = minimum.width;
                }
                if (next.height < minimum.height) {
                    if ((edges & 4) != 0) next.y = bounds.y + bounds.height - minimum.height;
                    next.height = minimum.height;
                }
                setBounds(next);
            }
        };
        glass.addMouseListener(resize);
        glass.addMouseMotionListener(resize);
        setGlassPane(glass);
        glass.setVisible(true);
    }

    private static JPanel panel(Color color, java.awt.LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setBackground(color);
        return panel;
    }

    /**
     * BoxLayout needs the panel it lays out, so the layout is set after the panel exists.
     */
    private JPanel vertical() {
        JPanel panel = panel(PANEL, null);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(0, 18, 20, 18));
        return panel;
    }

    private static JLabel label(String text, int size, Color color, int style) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Segoe UI", style, size));
        label.setForeground(color);
        return label;
    }

    /**
     * The HTML body width of 156 pixels makes the label wrap inside the sidebar; content goes into
     * the HTML unescaped.
     */
    private static JLabel text(String content, Color color, int size) {
        JLabel label = label("<html><body style='width:156px'>" + content + "</body></html>", size, color, Font.PLAIN);
        label.setAlignmentX(LEFT_ALIGNMENT);
        return label;
    }

    /**
     * A bold muted header followed by a 14-pixel gap.
     */
    private void section(JPanel page, String text) {
        JLabel header = label(text, 10, MUTED, Font.BOLD);
        header.setAlignmentX(LEFT_ALIGNMENT);
        page.add(header);
        page.add(Box.createVerticalStrut(14));
    }

    /**
     * The height cap stops the column's BoxLayout from stretching the card.
     */
    private JPanel infoCard(String title, String content) {
        JPanel card = panel(CARD, new BorderLayout(0, 9));
        card.setBorder(new EmptyBorder(13, 12, 13, 12));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 135));
        card.add(label(title, 9, ACCENT, Font.BOLD), BorderLayout.NORTH);
        JLabel body = label("<html><body style='width:138px'>" + content + "</body></html>", 11, MUTED, Font.PLAIN);
        card.add(body, BorderLayout.CENTER);
        return card;
    }

    /**
     * The bar is 7 pixels wide and its arrow buttons are zero-sized, so only the thumb and track
     * show.
     */
    private void styleScroll(JScrollPane scroll) {
        scroll.getViewport().setBackground(PANEL);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(7, 0));
        scroll.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
            @Override protected void configureScrollBarColors() {
                thumbColor = LINE; trackColor = PANEL;
            }
            @Override protected JButton createDecreaseButton(int orientation) { return zeroButton(); }
            @Override protected JButton createIncreaseButton(int orientation) { return zeroButton(); }
            private JButton zeroButton() {
                JButton button = new JButton();
                button.setPreferredSize(new Dimension(0, 0));
                return button;
            }
        });
    }

    /**
     * A BasicButtonUI replaces the look and feel's painting so the set colours apply; unlimited
     * width and a 36-pixel height cap let it fill the column width without growing taller.
     */
    private JButton actionButton(String text, Runnable action) {
        JButton button = new JButton(text);
        // Disabled buttons draw their text in the muted colour.
        button.setUI(new BasicButtonUI() {
            @Override protected void paintText(Graphics graphics, AbstractButton component,
                                               Rectangle bounds, String label) {
                if (component.isEnabled()) {
                    super.paintText(graphics, component, bounds, label);
                    return;
                }
                graphics.setColor(MUTED);
                graphics.drawString(label, bounds.x,
                        bounds.y + graphics.getFontMetrics().getAscent());
            }
        });
        button.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        button.setForeground(TEXT);
        button.setBackground(CARD);
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE),
                new EmptyBorder(9, 10, 9, 10)));
        button.setAlignmentX(LEFT_ALIGNMENT);
        button.setFocusPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        button.addActionListener(event -> action.run());
        return button;
    }

    /**
     * Paints itself: a card background when selected or hovered, red instead on hover for danger
     * buttons, a 2-pixel accent bar on the left when selected, and an 18-pixel glyph centred in
     * the button.
     */
    private JButton iconButton(String name, String tip, Runnable action) {
        JButton button = new JButton() {
            @Override protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                boolean selected = Boolean.TRUE.equals(getClientProperty("selected"));
                boolean hot = getModel().isRollover();
                if (selected || hot) {
                    g.setColor(hot && Boolean.TRUE.equals(getClientProperty("danger"))
                            ? new Color(154, 55, 55) : CARD);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
                if (selected) {
                    g.setColor(ACCENT);
                    g.fillRect(0, 7, 2, getHeight() - 14);
                }
                new Glyph(name, selected ? ACCENT : hot ? TEXT : MUTED, 18)
                        .paintIcon(this, g, (getWidth() - 18) / 2, (getHeight() - 18) / 2);
                g.dispose();
            }
        };
        button.setToolTipText(tip);
        button.getAccessibleContext().setAccessibleName(tip);
        button.setRolloverEnabled(true);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        // Not focusable, so clicking a title bar or rail icon does not take focus from the client
        // or the notes.
        button.setFocusable(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addActionListener(event -> action.run());
        return button;
    }

    /**
     * A 46-pixel glyph at offset 9 is centred in the 64-pixel icon, since 9 + 46 + 9 = 64.
     */
    private BufferedImage createIcon() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(BASE);
        g.fillRoundRect(0, 0, 64, 64, 14, 14);
        new Glyph("brand", ACCENT, 46).paintIcon(null, g, 9, 9);
        g.dispose();
        return image;
    }

    /**
     * The loading card, with a null layout whose doLayout keeps the progress bar and retry button
     * centred under the painted text.
     */
    private final class EmptyGameArea extends JPanel {
        EmptyGameArea() {
            setLayout(null);
            setBackground(theme.canvas);
            setPreferredSize(new Dimension(765, 503));
            add(loadingProgress);
            add(retryClientButton);
        }

        @Override public void doLayout() {
            // Positions are offsets from the centre: the bar at +85 sits between the detail text
            // at +61 and the status at +108, and the retry button starts at +118.
            int centreX = getWidth() / 2, centreY = getHeight() / 2;
            loadingProgress.setBounds(centreX - 110, centreY + 85, 220, 7);
            retryClientButton.setBounds(centreX - 85, centreY + 118, 170, 32);
        }

        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int cx = getWidth() / 2, cy = getHeight() / 2;
            // The glow is centred 30 pixels above the middle, with a radius of 65% of the larger
            // side.
            g.setPaint(new RadialGradientPaint(cx, cy - 30, Math.max(getWidth(), getHeight()) * .65f,
                    new float[] {0f, 1f}, new Color[] {theme.canvasGlow, theme.canvas}));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(theme.decoration);
            g.drawLine(cx - 145, cy - 37, cx - 65, cy - 37);
            g.drawLine(cx + 65, cy - 37, cx + 145, cy - 37);
            new Glyph("brand", theme.accentMuted, 76).paintIcon(this, g, cx - 38, cy - 76);
            g.setFont(new Font("Segoe UI", Font.BOLD, 20));
            centered(g, loadingTitle, cx, cy + 34, TEXT);
            g.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            centered(g, loadingDetail, cx, cy + 61, MUTED);
            g.setFont(new Font("Segoe UI", Font.PLAIN, 10));
            centered(g, loadingStatus, cx, cy + 108, theme.accentMuted);
            g.dispose();
        }

        private void centered(Graphics2D g, String text, int cx, int y, Color color) {
            g.setColor(color);
            g.drawString(text, cx - g.getFontMetrics().stringWidth(text) / 2, y);
        }
    }

    /**
     * A 28 x 18 switch: the track is drawn in accent or line colour, with the knob at x + 15 when
     * on and x + 3 when off.
     */
    private final class ToggleIcon implements Icon {
        private final boolean on;
        ToggleIcon(boolean on) { this.on = on; }
        @Override public int getIconWidth() { return 28; }
        @Override public int getIconHeight() { return 18; }
        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(on ? theme.accentMuted : LINE);
            g.fillRoundRect(x, y + 2, 28, 14, 14, 14);
            g.setColor(on ? ACCENT : MUTED);
            g.fillOval(x + (on ? 15 : 3), y + 4, 10, 10);
            g.dispose();
        }
    }

    /**
     * Every shape is drawn on a 24-unit grid scaled to the requested size, e.g. size 18 scales by
     * 0.75; any kind not matched below, such as "close", draws a cross.
     */
    private final class Glyph implements Icon {
        private final String kind; private final Color color; private final int size;
        Glyph(String kind, Color color, int size) { this.kind = kind; this.color = color; this.size = size; }
        @Override public int getIconWidth() { return size; }
        @Override public int getIconHeight() { return size; }
        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.translate(x, y);
            g.scale(size / 24.0, size / 24.0);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(color);
            g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            if (kind.equals("brand")) {
                g.drawPolygon(new int[] {12, 21, 12, 3}, new int[] {1, 12, 23, 12}, 4);
                // offsetByCodePoints takes the whole first code point, so a character outside the
                // basic plane is not split.
                String mark = getTitle().substring(0, getTitle().offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
                g.setFont(new Font("Segoe UI", Font.BOLD, 12));
                java.awt.FontMetrics metrics = g.getFontMetrics();
                g.drawString(mark, 12 - metrics.stringWidth(mark) / 2f,
                        12 + (metrics.getAscent() - metrics.getDescent()) / 2f);
            } else if (kind.equals("settings")) {
                // Eight spokes 45 degrees apart, each running from radius 7 to radius 10 around
                // the centre.
                for (int index = 0; index < 8; index++) {
                    double angle = index * Math.PI / 4;
                    g.drawLine(12 + (int) (7 * Math.cos(angle)), 12 + (int) (7 * Math.sin(angle)),
                            12 + (int) (10 * Math.cos(angle)), 12 + (int) (10 * Math.sin(angle)));
                }
                g.drawOval(5, 5, 14, 14); g.drawOval(9, 9, 6, 6);
            } else if (kind.equals("notes")) {
                g.drawRoundRect(5, 3, 14, 18, 2, 2); g.drawLine(9, 8, 16, 8);
                g.drawLine(9, 12, 16, 12); g.drawLine(9, 16, 14, 16);
            } else if (kind.equals("camera")) {
                g.drawRoundRect(2, 7, 20, 14, 3, 3);
                g.drawPolyline(new int[] {7, 9, 15, 17}, new int[] {7, 3, 3, 7}, 4);
                g.drawOval(8, 10, 8, 8);
            } else if (kind.equals("info")) {
                g.drawOval(3, 3, 18, 18); g.drawLine(12, 11, 12, 17); g.fillOval(11, 7, 2, 2);
            } else if (kind.equals("sidebar")) {
                g.drawRect(3, 5, 18, 14); g.drawLine(15, 5, 15, 19);
            } else if (kind.equals("minus")) {
                g.drawLine(6, 12, 18, 12);
            } else if (kind.equals("maximize")) {
                g.drawRect(6, 6, 12, 12);
            } else {
                g.drawLine(7, 7, 17, 17); g.drawLine(17, 7, 7, 17);
            }
            g.dispose();
        }
    }
}
