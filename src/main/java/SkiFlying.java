/*
 * Runs the game's MIDlet lifecycle and menu flow. The constructor picks a palette, resolves the
 * resource name from the GfxFile property, and reads the splash image and a '|'-separated string
 * table from one packed data file. It then builds the commands and option lists from those
 * strings. Every screen is shown through showScreen so that commandAction receives its commands,
 * and commandAction dispatches on which Displayable fired, moving between menus, forms and a
 * PlayCanvas. Progress, settings and scores live in the shared GameData, whose screen field
 * picks the start, result or stats form in showCurrentScreen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class SkiFlying extends MIDlet implements CommandListener
{
    /**
     * Set by the constructor and cleared by quitApp; it lets the static quitApp reach the running
     * MIDlet.
     */
    private static SkiFlying instance;

    private Display display;
    private GameData gameData;

    // it's null when not playing
    private PlayCanvas canvas = null;

    /**
     * Resolved from the GfxFile application property; it names the packed data file (see
     * getDataPath) and decides, through PlayCanvas.isS30Model, the flag passed to GameData.
     */
    public static String resourceName;

    /**
     * False until restartGame runs; after that startApp shows the main menu instead of building
     * the first canvas again.
     */
    private boolean reloaded = false;

    private Command backCommand;

    private Command startCommand;

    private Command cancelCommand;
    private Command nextCommand;
    private Command retryCommand;

    /**
     * Ranking page shown by showRanking: 0 to 3 are per-level tables, 4 is the overall table, and
     * any value above 4 returns to the main menu.
     */
    private int page;

    private String backLabel;
    private String startLabel;
    private String cancelLabel;
    private String nextLabel;
    private String retryLabel;
    
    private String gameTitle;
    private String continueLabel;
    private String stagePrefix;
    private String rankingSuffix;
    private String scorePrefix;
    private String statsHeader;
    public static String promptText;
    public static String bestLabel;
    public static String scoreLabel;

    /**
     * mainMenu is rebuilt by buildMainMenu each time it is shown; the other lists are built once
     * in createMenus.
     */
    private List mainMenu, difficultyMenu, modeMenu, levelMenu, settingsMenu, musicMenu, effectsMenu;

    private String[] mainMenuItems, settingLabels, onOffLabels, modeLabels, statusLabels, resultLabels;

    /**
     * The forms set to null are recreated on each visit and cleared once their command is handled,
     * so a stale reference never matches the displayable passed to commandAction.
     */
    private Form helpForm, infoForm, rankingForm, startForm = null, resultForm = null, statsForm = null;

    private String difficultyTitle, levelTitle, okLabel, closeLabel, infoText, helpText;
    private String[] difficultyNames;
    public static String limitText;

    public SkiFlying()
    {
        instance = this;
        display = Display.getDisplay(this);
        // The palette must be chosen before anything paints; colour displays get the S40 colours,
        // others the reset palette.
        initDisplayMode();

        resourceName = PlayCanvas.resolveModel(getAppProperty("GfxFile"));

        gameData = new GameData(PlayCanvas.isS30Model(resourceName));

        // Order matters: loadSplash fills dataBytes, loadStrings consumes it, and createMenus
        // needs the labels that loadStrings sets; swapping them leaves null labels in the commands
        // and lists.
        loadSplash();

        loadStrings();

        createMenus();
    }

    public void startApp()
    {
        // startApp runs again after each resume from pause, so once restartGame has set reloaded
        // the user lands on the main menu.
        if (reloaded)
        {
            showMainMenu();
        }
        else
        {
            // First start: the canvas is built with true as its third argument and is not stored
            // in canvas, so pauseApp does not stop it.
            display.setCurrent(new PlayCanvas(this, gameData, true, false));
        }
    }

    /**
     * Drops the splash image and string bytes before loading the twenty game images, which frees
     * room for them, then opens the main menu.
     */
    public void restartGame()
    {
        canvas = null;

        releaseSplash();
        System.gc();

        reloaded = true;
        loadImages();

        showMainMenu();
    }

    /**
     * Calls quitGame on the running canvas instead of keeping it for a resume; with no game
     * running nothing happens.
     */
    public void pauseApp()
    {
        if (canvas != null)
        {
            canvas.quitGame();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            canvas.quitGame();
        }

        // Settings and high scores are saved before gameData is cleared, since both calls need the
        // live object.
        gameData.saveSettings();
        gameData.saveHiScores();

        display = null;
        gameData = null;
        releaseImages();
    }

    /**
     * Must only be called while instance is set; instance is cleared last, so a second call throws
     * NullPointerException.
     */
    public static void quitApp()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    private void initDisplayMode()
    {
        if (display.isColor())
        {
            GameData.setS40Colors();
        }
        else
        {
            GameData.resetColors();
        }
    }

    private void chooseLevel(boolean resume)
    {
        if (!resume)
        {
            // A resumed game keeps the level already in gameData; only a fresh start reads the
            // level list's selection.
            gameData.level = levelMenu.getSelectedIndex();
        }
        startGame(resume);
    }

    private void startGame(boolean resume)
    {
        // When pendingCount exceeds 5 no game starts; an alert is shown over the main menu
        // instead.
        if (gameData.pendingCount > 5)
        {
            showLimitAlert();
        }
        else
        {
            // Timing is computed and memory collected before the canvas is created; storing it in
            // canvas marks a game as running.
            gameData.computeTiming();

            System.gc();
            canvas = new PlayCanvas(this, gameData, false, resume);
            display.setCurrent(canvas);
        }
    }

    private void createMenus()
    {
		backCommand = new Command(backLabel, Command.BACK, 2);
		startCommand = new Command(startLabel, Command.OK, 1);
		cancelCommand = new Command(cancelLabel, Command.BACK, 2);
		nextCommand = new Command(nextLabel, Command.OK, 1);
		retryCommand = new Command(retryLabel, Command.OK, 1);

        difficultyMenu = PlayCanvas.createOptionsList(difficultyTitle, difficultyNames, backCommand);
        // Pre-selects the stored difficulty, which must be 0 to 2 because the list holds three
        // difficultyNames.
        difficultyMenu.setSelectedIndex(gameData.difficulty, true);

        modeMenu = PlayCanvas.createOptionsList(mainMenuItems[0], modeLabels, backCommand);

        settingsMenu = PlayCanvas.createOptionsList(mainMenuItems[2], settingLabels, backCommand);

        musicMenu = PlayCanvas.createOptionsList(settingLabels[1], onOffLabels, backCommand);
        // Entry 0 of onOffLabels means on, so a true flag selects index 0; commandAction and
        // refreshSettings use the same mapping.
        musicMenu.setSelectedIndex(gameData.soundEnabled ? 0 : 1, true);

        effectsMenu = PlayCanvas.createOptionsList(settingLabels[2], onOffLabels, backCommand);
        effectsMenu.setSelectedIndex(gameData.musicEnabled ? 0 : 1, true);

        levelMenu = PlayCanvas.createOptionsList(levelTitle, GameData.LEVEL_LABELS, backCommand);

        helpForm = new Form(mainMenuItems[3]);
        helpForm.append(helpText);
        helpForm.addCommand(backCommand);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (d == mainMenu)
        {
            if (c == backCommand)
            {
                quitApp();
                return;
            }

            // Items are compared by text, not index, because buildMainMenu may insert continueLabel
            // at index 0 and shift the rest; that inserted item falls through to the final else.
            String selectedText = mainMenu.getString(mainMenu.getSelectedIndex());

            if (selectedText.equals(mainMenuItems[0]))
            {
                // game modes
                showScreen(modeMenu);
            }
            else if (selectedText.equals(mainMenuItems[1]))
            {
                // records
                page = 0;
                showRanking();
            }
            else if (selectedText.equals(mainMenuItems[2]))
            {
                // settings
                refreshSettings();
            }
            else if (selectedText.equals(mainMenuItems[3]))
            {
                // help
                showScreen(helpForm);
            }
            else
            {
                // continue
                continueGame();
            }
        }
        else if (d == modeMenu)
        {
            if (c == backCommand)
            {
                showMainMenu();
                return;
            }

            // Index 0 plays a single chosen level (gameState 0); any other entry starts a run
            // (gameState 1) that continues through showCurrentScreen.
            if (modeMenu.getSelectedIndex() == 0)
            {
                gameData.gameState = 0;
                showScreen(levelMenu);
            }
            else
            {
                gameData.gameState = 1;
                gameData.resetRun();

                showCurrentScreen();
            }
        }
        else if (d == levelMenu)
        {
            if (c == backCommand)
            {
                showScreen(modeMenu);
            }
            else
            {
                chooseLevel(false);
            }
        }
        else if (d == difficultyMenu)
        {
            // Back keeps the old selection; either way the settings list is redrawn with the
            // current values.
            if (c != backCommand)
            {
                gameData.difficulty = difficultyMenu.getSelectedIndex();

                // If a game was finished, changing the difficulty also banks its score and
                // advances a step, then clears finished so continueGame no longer resumes it.
                if (gameData.finished)
                {
                    gameData.accumulateScore();
                    gameData.advanceStep();

                    gameData.finished = false;
                }
            }

            refreshSettings();
        }
        else if (d == helpForm)
        {
            showMainMenu();
        }
        else if (d == infoForm)
        {
            if (c.getCommandType() == Command.OK)
            {
                chooseLevel(false);
            }
            else
            {
                showMainMenu();
            }
            // Cleared after either command so the form can be collected and is rebuilt on the next
            // visit.
            infoForm = null;
        }
        else if (d == startForm)
        {
            if (c == startCommand)
            {
                startGame(false);
            }
            else if (c == cancelCommand)
            {
                showMainMenu();
            }
            startForm = null;
        }
        else if (d == resultForm)
        {
            if (c == cancelCommand)
            {
                showMainMenu();
            }
            else
            {
                // Advances one step; once level equals LEVEL_SPEEDS.length, screen 2 selects
                // the stats screen, otherwise 0 selects the next start screen.
                gameData.advanceStep();

                if (gameData.level == GameData.LEVEL_SPEEDS.length)
                {
                    gameData.screen = 2;
                }
                else
                {
                    gameData.screen = 0;
                }

                showCurrentScreen();
            }
            resultForm = null;
        }
        else if (d == statsForm)
        {
            showMainMenu();
            statsForm = null;
        }
        else if (d == rankingForm)
        {
            if (c == nextCommand)
            {
                // page rises on each Next; showRanking returns to the menu after page 4.
                page++;
                showRanking();
            }
            else
            {
                showMainMenu();
                rankingForm = null;
            }
        }
        else if (d == settingsMenu)
        {
            if (c == backCommand)
            {
                showMainMenu();
            }
            else if (settingsMenu.getSelectedIndex() == 0)
            {
                // difficulty
                showScreen(difficultyMenu);
            }
            else if (settingsMenu.getSelectedIndex() == 1)
            {
                // music
                showScreen(musicMenu);
            }
            else
            {
                // effects
                showScreen(effectsMenu);
            }
        }
        else if (d == musicMenu)
        {
            if (c != backCommand)
            {
                // Selecting index 0 (on) sets the flag true, and index 1 sets it false.
                gameData.soundEnabled = musicMenu.getSelectedIndex() == 0;
            }
            refreshSettings();
        }
        else if (d == effectsMenu)
        {
            if (c != backCommand)
            {
                gameData.musicEnabled = effectsMenu.getSelectedIndex() == 0;
            }
            refreshSettings();
        }
    }

    private void showMainMenu()
    {
        buildMainMenu();
        showScreen(mainMenu);
        // Collects the screens and canvas dropped before returning to the menu.
        System.gc();
    }

    private void buildMainMenu()
    {
        mainMenu = PlayCanvas.createOptionsList(gameTitle, mainMenuItems, backCommand);
        // When isPlayable holds, continueLabel is added at the top as the continue entry.
        if (gameData.isPlayable())
        {
            mainMenu.insert(0, continueLabel, null);
        }
    }

    private void continueGame()
    {
        // A finished game is resumed through a new canvas with resume true, and gameState 0 goes
        // through chooseLevel so the stored level is kept; otherwise the current form is shown
        // again.
        if (gameData.finished)
        {
            if (gameData.gameState == 0)
            {
                chooseLevel(true);
            }
            else
            {
                startGame(true);
            }
        }
        else
        {
            showCurrentScreen();
        }
    }

    private void showScreen(Displayable d)
    {
        // Every screen goes through here so its commands reach commandAction; showLimitAlert sets
        // the listener itself because it shows mainMenu behind an alert.
        d.setCommandListener(this);
        display.setCurrent(d);
    }

    public void onLevelFinished()
    {
        // canvas is cleared first so pauseApp and destroyApp no longer act on the finished game.
        canvas = null;

        if (gameData.gameState == 0)
        {
            showInfoScreen();
        }
        else
        {
            gameData.accumulateScore();
            // Phase 0 advances to the next step and shows its start screen; any other phase shows
            // the result screen for the same step.
            if (gameData.phase == 0)
            {
                gameData.advanceStep();
                gameData.screen = 0;
            }
            else
            {
                gameData.screen = 1;
            }

            showCurrentScreen();
        }
    }

    public void returnToMenu()
    {
        canvas = null;
        showMainMenu();
    }

    private void showCurrentScreen()
    {
        // screen 0 shows the start form, 1 the result form, and any other value the stats
        // form.
        if (gameData.screen == 0)
        {
            showStartScreen();
        }
        else if (gameData.screen == 1)
        {
            showResultScreen();
        }
        else
        {
            showStatsScreen();
        }
    }

    private void showInfoScreen()
    {
        // OK starts the level selected in levelMenu again; CANCEL returns to the menu.
        infoForm = PlayCanvas.createMenuForm(null, new String[] {infoText}, false, 0);

        infoForm.addCommand(new Command(okLabel, Command.OK, 1));
        infoForm.addCommand(new Command(closeLabel, Command.CANCEL, 2));

        showScreen(infoForm);
    }

    private void showStartScreen()
    {
        // phase indexes statusLabels, so it must be 0 or 1.
        startForm = PlayCanvas.createMenuForm(modeLabels[1],
            new String[] {stagePrefix + GameData.LEVEL_LABELS[gameData.level],
                          statusLabels[gameData.phase]}, true, 0);

		startForm.addCommand(startCommand);
		startForm.addCommand(cancelCommand);

        showScreen(startForm);
    }

    private void showResultScreen()
    {
        String distance = JumperTask.formatTenths(gameData.maxDistance);
        String jump     = JumperTask.formatTenths(gameData.distance);

        // mark the larger of the two values
        if (gameData.maxDistance > gameData.distance)
        {
            distance = "> " + distance + " <";
        }
        else
        {
            // Ties also land here, so when both values are equal the jump line is the one marked.
            jump     = "> " + jump     + " <";
        }

        resultForm = PlayCanvas.createMenuForm(modeLabels[1],
                                               new String[] {stagePrefix + GameData.LEVEL_LABELS[gameData.level],
                                                             resultLabels[0] + " " + distance,
                                                             resultLabels[1] + " " + jump,
                                                             scorePrefix + JumperTask.formatTenths(gameData.score)}, true,
                                               Font.SIZE_SMALL);

		resultForm.addCommand(retryCommand);
		resultForm.addCommand(cancelCommand);

        showScreen(resultForm);
    }

    private void showStatsScreen()
    {
        // addScore stores the score in table 0 and returns true for a new best, which adds a third
        // line with bestLabel.
        boolean hiScore = gameData.addScore(gameData.score, 0);

        String[] lines = new String[(hiScore) ? 3 : 2];

        lines[0] = statsHeader;
        lines[1] = JumperTask.formatTenths(gameData.score);

        if (hiScore)
        {
            lines[2] = bestLabel;
        }

        statsForm = PlayCanvas.createMenuForm(modeLabels[1], lines, true, 0);

		statsForm.addCommand(retryCommand);
        showScreen(statsForm);
    }

	private void showRanking()
	{
		if (page > 4)
		{
			showMainMenu();
		}
		else
		{
			String title;
			boolean details;

			// Page 4 is titled with modeLabels[1] and shows no distances; pages 0 to 3 use the
			// level label plus rankingSuffix and show each entry's distance.
			if (page == 4)
			{
				title = modeLabels[1];
				details = false;
			}
			else
			{
				title = GameData.LEVEL_LABELS[page] + rankingSuffix;
				details = true;
			}
			
			String[] scoreData = new String[3];

			// Lines are numbered from 1 while the arrays index from 0; each page shows the top
			// three entries of hiScores[page].
			for (int i = 1; i <= 3; i++)
			{
				scoreData[i - 1] = i + ". " + JumperTask.formatTenths(gameData.hiScores[page][i - 1]);
				if (details)
				{
					// also print jump distance
					scoreData[i - 1] += " (" + JumperTask.formatTenths(gameData.hiScoreDistances[page][i - 1]) + "m)";
				}
			}
		
			rankingForm = PlayCanvas.createMenuForm(title, scoreData, false, Font.SIZE_SMALL);

			rankingForm.addCommand(nextCommand);
			rankingForm.addCommand(backCommand);

			showScreen(rankingForm);
		}
	}

    private void refreshSettings()
    {
        // Each entry is rewritten as "label: value", so the first shows settingLabels[0], a colon
        // and the chosen difficulty name.
        settingsMenu.set(0, settingLabels[0] + ": " + difficultyNames[gameData.difficulty], null);
        settingsMenu.set(1, settingLabels[1] + ": " + onOffLabels[gameData.soundEnabled ? 0 : 1], null);
        settingsMenu.set(2, settingLabels[2] + ": " + onOffLabels[gameData.musicEnabled ? 0 : 1], null);

        showScreen(settingsMenu);
    }

    private void showLimitAlert()
	{
		Alert alert = new Alert(gameTitle, limitText, null, AlertType.INFO);
		// The timeout is in milliseconds; afterwards the display switches to mainMenu, which is
		// rebuilt and given this listener first.
		alert.setTimeout(2000);

		buildMainMenu();
		mainMenu.setCommandListener(this);

		display.setCurrent(alert, mainMenu);
    }

    private void loadStrings()
    {
        // buffer and readPos are shared with readString and live only during this call.
        buffer = new StringBuffer();
        readPos = 0;

        // Strings are read in the exact order of the table; each readString consumes text up to
        // the next '|', so these counts must match the file or every later label shifts.
        mainMenuItems = readStringArray(4);
        continueLabel = readString();
        difficultyNames = readStringArray(3);
        settingLabels = readStringArray(3);
        onOffLabels = readStringArray(2);
        modeLabels = readStringArray(2);
        statusLabels = readStringArray(2);
        resultLabels = readStringArray(2);
        okLabel = readString();
        closeLabel = readString();
        infoText = readString();
        helpText = readString();
        levelTitle = readString();
        backLabel = readString();
		startLabel = readString();
		cancelLabel = readString();
		nextLabel = readString();
		retryLabel = readString();
		promptText = readString();
        difficultyTitle = readString();
		gameTitle = readString();
		stagePrefix = readString();
		rankingSuffix = readString();
		scorePrefix = readString();
		statsHeader = readString();
		bestLabel = readString();
		scoreLabel = readString();
		limitText = readString();

        // free data
        dataBytes = null;
        buffer    = null;
    }

	/**
	 * Parse state for readString: the position in dataBytes, a reused buffer and the last char
	 * read.
	 */
	int readPos;
	StringBuffer buffer;
	char c;

    // strings are separated by '|', carriage returns are dropped
    private String readString()
    {
		buffer.setLength(0);

		// Stops at the first '|' or at the end of the data, so past the end each call returns an
		// empty string; each byte becomes one char.
		while (readPos < dataBytes.length) 
		{
			c = (char)dataBytes[readPos++];

			if (c != '|')
			{
				if (c != '\r')
				{
					buffer.append(c);
				}
			}
			else
			{
				break;
			}	
		}
		return buffer.toString();
    }

    /**
     * Reads count consecutive strings from the table.
     */
    private String[] readStringArray(int count)
    {
        String[] s = new String[count];
        for (int i = 0; i < count; i++)
        {
            s[i] = readString();
        }
        return s;
    }

    /*
     * Image loading 
    */

	// All images and the string table are loaded from a single data file

    // file contains non-image data
    byte[] dataBytes;

    Image backgroundImage;

    Image[] digitImages;
    Image[] markerImages;

    Image frameImage;
    Image iconImage;
    Image overlayImage;

    /**
     * A resourceName of x gives "/x.bin", a path from the root of the application's resources.
     */
    public String getDataPath()
    {
        return "/" + resourceName + ".bin";
    }

    private void loadSplash()
    {
        // Reads chunks 20 and 21, the splash image and the string table that follow the twenty
        // game images.
        byte[][] dataArray = MeterBar.loadByteChunks(getDataPath(), this.getClass(), headerCount, 2);

        splashImage = Image.createImage(dataArray[0], 0, dataArray[0].length);
        dataBytes = dataArray[1];
    }

    private void releaseImages()
    {
        backgroundImage = null;
        digitImages = null;
        markerImages = null;
        frameImage = null;
        iconImage = null;
        overlayImage = null;
    }

    private void releaseSplash()
    {
        splashImage = null;
        dataBytes = null;
    }

    private void loadImages()
    {
        // Chunks 0 to 19 hold four single images, then eight digit and eight marker images, taken
        // in that order through current.
        Image[] images = MeterBar.loadImageArray(getDataPath(), this.getClass(), 0, headerCount);
        
        int current = 0;
        
        backgroundImage = images[current++];
        frameImage      = images[current++];
        iconImage       = images[current++];
        overlayImage    = images[current++];

        // 4 + 8 + 8 = 20, which uses every loaded image.
        digitImages     = new Image[8];
        markerImages    = new Image[8];

        for (int i = 0; i < digitImages.length; i++)
        {
            digitImages[i]  = images[current++];
        }
        for (int i = 0; i < markerImages.length; i++)
        {
            markerImages[i] = images[current++];
        }
    }

    // number of game images at the start of the data file;
    // the splash image and the string table follow them
    public static final byte headerCount = 20;

    /**
     * Held from construction until restartGame releases it.
     */
    Image splashImage;
}
