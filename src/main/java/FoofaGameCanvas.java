/*
 * Runs the front-end menus. The constructor builds a tree of Menu and ScrollPane screens linked
 * through their parent fields, and the static currentScreen holds the one being shown.
 * handleKeyPress offers each key first to the active sub-mode (high-score table, name entry,
 * player slot list, language list or slot detail view), then to dialog screens, then to generic
 * navigation. updateScreen advances the per-frame state that paint draws: the transition timer,
 * drifting sprites, the multi-tap timer and replies from the score-sending thread. loadResources
 * must run before the first updateScreen or paint, because both read hudImages, arrowImages and
 * the preview images.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main menu screen game class.
 */
public final class FoofaGameCanvas
extends BaseGameCanvas
{
    /**
     * Set to 150 whenever a screen change starts. updateScreen lowers it by 8 per frame, and
     * drawRibbon turns 150 minus this value into the ribbon's half-opening.
     */
    public int transitionTimer=0;
    /**
     * While true, handleKeyPress drops every key. It is cleared when the timer runs out, when the
     * ribbon reaches full height, or directly before a game starts.
     */
    public static boolean transitioning=false;
    /**
     * Pixel height of the content area, set by computeMenuHeight. It includes a 10-pixel margin,
     * and updateMenuOffset and drawRibbon use it to centre and size the ribbon.
     */
    public static int menuHeight=120;
    /**
     * Scroll offset of the high-score table. It stays between zero and minus three rows and is
     * reset to zero whenever the level changes.
     */
    public static int menuScroll=0;
    /**
     * Extra vertical offset for the player slot list. paint shifts it one row per frame toward the
     * selected slot while that slot is outside the visible window.
     */
    public static int listDragY=0;
    /**
     * Extra vertical offset for the language list, moved by paint in the same way as listDragY.
     */
    public static int optionsDragY=0;
    /**
     * Top y of list content, recomputed by updateMenuOffset before each list is painted.
     */
    public static int menuOffsetY;
    public static int lineHeight;
    public static GameCanvas gameState;
    public static Menu currentScreen;
    /**
     * Grows by one dot per frame on the sending screen and returns to empty when it reaches five
     * dots, so it cycles through zero to four dots.
     */
    public String sendingDots = "";
    /**
     * The 14 images loaded from /menu/. loadResources rearranges them into hudImages, arrowImages,
     * selectorImage and underlineImage.
     */
    public static Image images[];
    /**
     * Five raw byte arrays loaded from /menupal/. Preview images are rebuilt from these whenever a
     * slot's palette is applied.
     */
    public static byte imageData[][];
    /**
     * Background and ribbon images, picked out of images in a fixed order. The drawing code uses
     * index 0 as the sky emblem, 1 as the drifting sprite, 2 and 3 as horizon and tree tiles, 5 as
     * ground tiles, 6 and 7 as the ribbon fill and edge, and 8 as the top title.
     */
    public Image hudImages[] = null;
    public static Image arrowImages[];
    public static boolean showUpArrow=false;
    public static boolean showDownArrow=false;
    public static Image selectorImage=null;
    public static Image underlineImage=null;
    public static int selectorOffsetX=0;
    public static int selectorY=5;
    public static Image previewImages[]=null;
    /**
     * Positions of the three drifting sprites. Sprite i moves left by i+1 pixels per frame and
     * re-enters at the right edge.
     */
    public int particleX[]={60, 170, 290}, particleY[]={20, 52, 34};
    public static boolean unlockedHills[]=new boolean[8];
    /**
     * Scores indexed by level (18), rank (5) and field. Field 0 is the name and field 1 is a
     * string whose number after the space counts tenths, so " 123" is shown as 12,3 and sent as
     * 12.3.
     */
    public static  String highScores[][][];
    /**
     * Records that the message view was entered from mode 2, so leaving it returns to mode 2
     * instead of mode 1.
     */
    public boolean fromGameSession=false;
    public ScoreDownloader recordSender;
    private Thread senderThread;
    /**
     * The reply text from the score-sending thread. setPendingMessage writes it, and updateScreen
     * reads it on the next frame when messagePending is set.
     */
    public String pendingMessage;
    public boolean messagePending=false;
    public Random random=new Random(System.currentTimeMillis());
    /**
     * Current half-height of the open ribbon in pixels. getSlotZone uses it to decide which rows
     * are inside the visible window.
     */
    public static int slideExtent=0;
    /**
     * Index into keyLetters of the digit key being cycled in name entry, or -1 when no letter is
     * pending.
     */
    public int selectedKey=-1;
    /**
     * Position of the pending letter inside its keyLetters group.
     */
    public int charIndex=0;
    /**
     * Number of committed name characters, from 0 to 6.
     */
    public int textLength=0;
    /**
     * Frame counter for name entry; the cursor toggles once every four frames.
     */
    public int blinkCounter=0;
    /**
     * Frames left before the pending multi-tap letter is committed. Each digit press sets it to
     * 10, and updateScreen counts it down.
     */
    public int keyTimer;
    /**
     * Editing buffer for a slot name: up to six letters plus one cell for the blinking underscore
     * cursor.
     */
    public char nameChars[];
    /**
     * Letter groups for digit keys 2 to 9. Unicode values 50 to 57 map to indices 0 to 7.
     */
    private String keyLetters[]={"ABC","DEF","GHI","JKL","MNO","PQRS","TUV","WXYZ"};
    /**
     * Slot name saved when name entry starts, restored if entry is left with nothing typed.
     */
    private String originalName;
    public static Menu mainMenu;
    public static Menu playMenu;
    public static Menu settingsMenu;
    public static Menu helpMenu;
    public static Menu competitionMenu;
    public static Menu tournamentMenu;
    public static Menu levelSelectMenu;
    public static ScrollPane quitScreen;
    public static ScrollPane confirmScreen;
    public static ScrollPane sendingScreen;
    public static ScrollPane resultScreen;
    public static ScrollPane errorScreen;
    public static ScrollPane helpScreenOne;
    public static ScrollPane helpScreenTwo;
    public static ScrollPane helpScreenThree;
    public static ScrollPane creditsScreen;
    public static ScrollPane clearRecordsScreen;
    public static ScrollPane noActivePlayerScreen;
    public static ScrollPane soundScreen;
    public static ScrollPane continueScreen;
    /**
     * One hint screen for each lockable level. Index i belongs to level 10+i, which the
     * constructor disables.
     */
    public static ScrollPane unlockHintScreens[];
    public static boolean inLevelSelect=false;
    public static boolean inHighScores=false;
    public static boolean inOptionList=false;
    /**
     * Highlighted row in the language list, kept between 0 and the language count minus one.
     */
    public static int optionCursor=0;
    public int optionCursorSaved=0;
    public static boolean inSlotSelect=false;
    public static boolean inDetailView=false;
    public static boolean inNameEntry=false;
    /**
     * Level index from 0 to 17, shared by the level slider, the high-score table and score
     * sending.
     */
    public static int selectedLevel=0;
    /**
     * Row in the slot detail view: 0 is the name, 1 the palette, 2 the enabled flag.
     */
    public int detailCursor=0;
    /**
     * Index from 0 to 7 of the player slot being listed or edited.
     */
    public int selectedSlot=0;
    public static boolean slotEnabled[];
    /**
     * Palette index from 0 to 3 per slot, used to pick from GameCanvas.palettes when preview
     * images are rebuilt.
     */
    public static int slotPalette[];
    public static String slotNames[];
    public static MenuItem playItem;
    public static MenuItem optionsItem;
    public static MenuItem helpItem;
    public static MenuItem creditsItem;
    public static MenuItem exitItem;
    /**
     * Set when key 305 is pressed on the main menu. updateScreen then animates the selector while
     * the current item's direction is -1.
     */
    public boolean bounceRequested=false;
    /**
     * Set to 1 once a tournament is started. While it is above zero, choosing the tournament item
     * opens continueScreen instead of the tournament menu.
     */
    public static int continueFlag=0;
    public static MenuItem competitionItem;
    public static MenuItem tournamentItem;
    public static MenuItem hillsItem;
    public static MenuItem playersItem;
    public static MenuItem levelItems[];
    public static MenuItem levelSlider;
    public static MenuButton windItem;
    public static MenuButton opponentsItem;
    public static MenuItem startItem;
    public static MenuItem languageItem;
    public static MenuButton hintItem;
    public static MenuButton soundItem;
    public static MenuButton vibrationItem;
    public static MenuItem clearRecordsItem;
    public static MenuItem moreGamesItem;
    
    /**
     * Offset of the wrapped message in mode 3. It is zero or negative and moves in steps of
     * lineHeight.
     */
    public int messageScroll;
    /**
     * Line count returned by the last drawWrapped call. It is used to decide whether the message
     * can scroll further up.
     */
    public int messageHeight;

    public static MenuItem helpOneItem;
    public static MenuItem helpTwoItem;
    public static MenuItem helpThreeItem;

    public final void onShow()
    {
    }

    public final void onHide()
    {
    }

    /**
     * Loads menu graphics and builds the derived image arrays. paint and updateScreen read these
     * arrays, so this must run before either is called.
     */
    public final void loadResources()
    {
        images=new Image[14];
        GameCanvas.loadImages("/menu/", images, getClass());
        imageData=new byte[5][];
        GameCanvas.loadByteArrays("/menupal/", imageData, getClass());
        hudImages=new Image[9];
        // The assignments below pick images by index, so reordering the files in /menu/ changes
        // what the background draws.
        hudImages[0]=images[10];
        hudImages[1]=images[8];
        hudImages[2]=images[9];
        hudImages[3]=images[5];
        hudImages[4]=images[4];
        hudImages[5]=images[0];
        hudImages[6]=images[6];
        hudImages[7]=images[7];
        hudImages[8]=images[11];
        arrowImages=new Image[2];
        arrowImages[0]=images[12];
        arrowImages[1]=images[13];
        selectorImage=images[2];
        underlineImage=images[3];
        previewImages=new Image[5];
        // The first previews are created straight from the raw bytes. recolourPreviews and the
        // slot handlers later replace them with palette-decoded versions.
        previewImages[0]=Image.createImage(imageData[0], 0, imageData[0].length);
        previewImages[1]=Image.createImage(imageData[1], 0, imageData[1].length);
        previewImages[2]=Image.createImage(imageData[2], 0, imageData[2].length);
        previewImages[3]=Image.createImage(imageData[3], 0, imageData[3].length);
        previewImages[4]=Image.createImage(imageData[4], 0, imageData[4].length);
    }

    /**
     * Builds every screen and item, links each to the parent used by back navigation, and sets
     * default slots and scores. Any exception during this setup is caught and ignored, so fields
     * assigned after the failing step keep their defaults.
     */
    public FoofaGameCanvas(GameCanvas game)
    {
        super();
        try
        {
            gameState=game;
            lineHeight=TextRenderer.getLineHeight(0);
            mainMenu=new Menu(240, 320, 1);
            playMenu=new Menu(240, 320, 1);
            competitionMenu=new Menu(240, 320, 1);
            tournamentMenu=new Menu(240, 320, 1);
            settingsMenu=new Menu(240, 320, 1);
            helpMenu=new Menu(240, 320, 1);
            levelSelectMenu=new Menu(240, 320, 1);
            // The confirm, sending, result and error screens form the score-sending flow opened
            // from the level list, so their parent is levelSelectMenu.
            quitScreen=new ScrollPane(240, 30, lineHeight, 1, 224, 110);
            quitScreen.parent=mainMenu;
            confirmScreen=new ScrollPane(240, 98, lineHeight, 1, 224, 110);
            confirmScreen.parent=levelSelectMenu;
            sendingScreen=new ScrollPane(240, 103, lineHeight, 1, 224, 110);
            sendingScreen.parent=levelSelectMenu;
            resultScreen=new ScrollPane(240, 100, lineHeight, 1, 224, 110);
            resultScreen.parent=levelSelectMenu;
            errorScreen=new ScrollPane(240, 101, lineHeight, 1, 224, 110);
            errorScreen.parent=levelSelectMenu;
            helpScreenOne=new ScrollPane(240, 32, lineHeight, 1, 224, 110);
            helpScreenOne.parent=helpMenu;
            helpScreenTwo=new ScrollPane(240, 31, lineHeight, 1, 224, 110);
            helpScreenTwo.parent=helpMenu;
            helpScreenThree=new ScrollPane(240, 33, lineHeight, 1, 224, 110);
            helpScreenThree.parent=helpMenu;
            creditsScreen=new ScrollPane(240, 29, lineHeight, 1, 224, 110);
            creditsScreen.parent=mainMenu;
            clearRecordsScreen=new ScrollPane(240, 13, lineHeight, 1, 224, 110);
            clearRecordsScreen.parent=settingsMenu;
            noActivePlayerScreen=new ScrollPane(240, 67, lineHeight, 1, 224, 110);
            noActivePlayerScreen.parent=mainMenu;
            soundScreen=new ScrollPane(240, 83, lineHeight, 1, 224, 110);
            soundScreen.parent=mainMenu;
            continueScreen=new ScrollPane(240, 87, lineHeight, 1, 224, 110);
            continueScreen.parent=mainMenu;
            // One hint pane per locked level 10 to 17, each built with consecutive text
            // identifiers and returning to the competition menu.
            unlockHintScreens=new ScrollPane[8];
            for (int scanI=0; scanI<8; ++scanI)
            {
                unlockHintScreens[scanI]=new ScrollPane(240, 89+scanI, lineHeight, 1, 224, 110);
                unlockHintScreens[scanI].parent=competitionMenu;
            }
            playItem=new MenuItem(0, 1, lineHeight);
            optionsItem=new MenuItem(1, 1, lineHeight);
            helpItem=new MenuItem(2, 1, lineHeight);
            creditsItem=new MenuItem(3, 1, lineHeight);
            if (gameState.moreGamesEnabled)
            {
                moreGamesItem=new MenuItem(104, 1, lineHeight);
            }
            exitItem=new MenuItem(4, 1, lineHeight);
            helpOneItem=new MenuItem(21, 1, lineHeight);
            helpTwoItem=new MenuItem(20, 1, lineHeight);
            helpThreeItem=new MenuItem(22, 1, lineHeight);
            competitionItem=new MenuItem(5, 1, lineHeight);
            tournamentItem=new MenuItem(6, 1, lineHeight);
            hillsItem=new MenuItem(7, 1, lineHeight);
            playersItem=new MenuItem(8, 1, lineHeight);
            languageItem=new MenuItem(78, 1, lineHeight);
            // Sound starts at value 1 here; the opening sound prompt then sets it to 0 or 1
            // depending on the answer.
            soundItem=new MenuButton(9, 14, 2, 1, lineHeight);
            soundItem.value=1;
            vibrationItem=new MenuButton(10, 14, 2, 1, lineHeight);
            hintItem=new MenuButton(85, 14, 2, 1, lineHeight);
            clearRecordsItem=new MenuItem(12, 1, lineHeight);
            levelItems=new MenuItem[18];
            for (int scanI=0; scanI<18; ++scanI)
            {
                levelItems[scanI]=new MenuItem(34+scanI, 1, lineHeight);
            }
            levelSlider=new MenuItem(68, 1, lineHeight);
            startItem=new MenuItem(77, 1, lineHeight);
            windItem=new MenuButton(69, 70, 3, 1, lineHeight);
            opponentsItem=new MenuButton(73, 74, 3, 1, lineHeight);
            mainMenu.addItem(playItem);
            mainMenu.addItem(hillsItem);
            mainMenu.addItem(optionsItem);
            mainMenu.addItem(helpItem);
            mainMenu.addItem(creditsItem);
            gameState.loadPromos();
            if (gameState.moreGamesEnabled)
            {
                mainMenu.addItem(moreGamesItem);
            }
            mainMenu.addItem(exitItem);
            mainMenu.parent=null;
            playMenu.addItem(competitionItem);
            playMenu.addItem(tournamentItem);
            playMenu.parent=mainMenu;
            // The same playersItem, windItem and startItem objects are added to both the
            // competition and tournament menus, so their state is shared between the two.
            competitionMenu.addItem(playersItem);
            competitionMenu.addItem(levelSlider);
            competitionMenu.addItem(windItem);
            competitionMenu.addItem(startItem);
            competitionMenu.parent=playMenu;
            tournamentMenu.addItem(playersItem);
            tournamentMenu.addItem(windItem);
            tournamentMenu.addItem(opponentsItem);
            tournamentMenu.addItem(startItem);
            tournamentMenu.parent=playMenu;
            for (int scanI=0; scanI<18; ++scanI)
            {
                levelSelectMenu.addItem(levelItems[scanI]);
            }
            // Although hillsItem opens this list from the main menu, its parent is the competition
            // menu. handleKeyPress uses inLevelSelect to send key 305 straight back to the main
            // menu instead.
            levelSelectMenu.parent=competitionMenu;
            settingsMenu.addItem(soundItem);
            settingsMenu.addItem(vibrationItem);
            settingsMenu.addItem(hintItem);
            settingsMenu.addItem(languageItem);
            inOptionList=false;
            optionCursor=0;
            settingsMenu.addItem(clearRecordsItem);
            settingsMenu.parent=mainMenu;
            helpMenu.addItem(helpTwoItem);
            helpMenu.addItem(helpOneItem);
            helpMenu.addItem(helpThreeItem);
            helpMenu.parent=mainMenu;
            // The first screen shown is the sound prompt, with an opening transition already
            // running.
            currentScreen=soundScreen;
            currentScreen.refresh();
            transitionTimer=150;
            transitioning=true;
            slotEnabled=new boolean[8];
            slotPalette=new int[8];
            slotNames=new String[8];
            // Every slot starts disabled with a random palette from 0 to 3 and a default name from
            // the text table. Slot 3's palette is then forced to 0, and only slot 0 is enabled.
            for (int scanI=0; scanI<8; ++scanI)
            {
                slotEnabled[scanI]=false;
                slotPalette[scanI]=Math.abs(random.nextInt())%4;
                slotNames[scanI]=TextRenderer.strings[56+scanI][0];
            }
            slotPalette[3]=0;
            slotEnabled[0]=true;
            inSlotSelect=false;
            inDetailView=false;
            nameChars=new char[7];
            // Each level gets five placeholder entries with the default name and a zero score.
            highScores=new String[18][][];
            for (int scanI=0; scanI<18; ++scanI)
            {
                highScores[scanI]=new String[5][];
                for (int scanJ=0; scanJ<5; ++scanJ)
                {
                    highScores[scanI][scanJ]=new String[2];
                    highScores[scanI][scanJ][0]=TextRenderer.strings[64][0];
                    highScores[scanI][scanJ][1]=" 0";
                }
            }
            // Levels 10 to 17 start locked; choosing Start on one of them in the competition menu
            // shows its hint screen.
            for (int scanI=0; scanI<8; ++scanI)
            {
                unlockedHills[scanI]=false;
                levelItems[scanI+10].enabled=false;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Works out the height of the content area from the active sub-mode or screen. Five short
     * dialogs use their own line count, other panes use 110, and menus use one row per item. A
     * result above 120 is replaced by 110 before the 10-pixel margin is added. For example, with
     * lineHeight 14 the slot list gives 15*8=120, which is not above 120, so the result is 130.
     */
    public static void computeMenuHeight()
    {
        if (inNameEntry||inDetailView)
        {
            menuHeight=(lineHeight+1)*3;
        }
        else if (inSlotSelect)
        {
            menuHeight=(lineHeight+1)*8;
        }
        else if (inOptionList)
        {
            menuHeight=TextRenderer.getLanguageCount()*(lineHeight+1);
        }
        else if (currentScreen==sendingScreen)
        {
            menuHeight=lineHeight+1;
        }
        else if (currentScreen!=quitScreen&&currentScreen!=soundScreen&&currentScreen!=confirmScreen&&currentScreen!=clearRecordsScreen&&currentScreen!=continueScreen)
        {
            if (currentScreen instanceof ScrollPane)
            {
                menuHeight=110;
            }
            else
            {
                menuHeight=(lineHeight+1)*currentScreen.items.size();
            }
        }
        else
        {
            // Sizes the quit, sound, confirm, clear-records and continue dialogs to their own line
            // count.
            menuHeight=(lineHeight+1)*((ScrollPane) currentScreen).getLineCount();
        }
        if (menuHeight>120)
        {
            menuHeight=110;
        }
        menuHeight+=10;
    }

    /**
     * Routes one key press. Keys are dropped during transitions and on the sending screen. The
     * promo and message modes are handled next, then the ribbon transition is started where
     * needed, then the active sub-mode or dialog gets the key, and what remains becomes back
     * navigation, slider movement or a menu action.
     */
    public final void handleKeyPress(int keyDown, int unicode)
    {
        if (transitioning)
        {
            return;
        }
        if (currentScreen==sendingScreen)
        {
            return;
        }
        // In mode 1 these keys step back through the promos, wrapping from 0 to the last one. In
        // mode 3 they scroll the message up while its text still reaches below the 110-pixel
        // window.
        if (keyDown==302||keyDown==301)
        {
            if (GameCanvas.mode==1)
            {
                if (gameState.selectedPromo>0)
                {
                    --gameState.selectedPromo;
                }
                else
                {
                    gameState.selectedPromo=gameState.promoCount-1;
                }
                return;
            }
            else if (GameCanvas.mode==3)
            {
                if (messageHeight*(lineHeight+1)+messageScroll>110)
                {
                    messageScroll-=lineHeight;
                }
                return;
            }
        }
        // Mirror of the block above: the next promo with wrap to 0, or scrolling the message back
        // down until its offset reaches zero.
        if (keyDown==303||keyDown==300)
        {
            if (GameCanvas.mode==1)
            {
                if (gameState.selectedPromo<gameState.promoCount-1)
                {
                    ++gameState.selectedPromo;
                }
                else
                {
                    gameState.selectedPromo=0;
                }
                return;
            }
            else if (GameCanvas.mode==3)
            {
                if (messageScroll<0)
                {
                    messageScroll+=lineHeight;
                }
                return;
            }
        }
        // Key 305 in mode 2 launches the selected promo. In modes 1 and 3 it returns to the main
        // menu: mode 1 goes to mode 0, and mode 3 goes to mode 1, or to mode 2 when it was entered
        // from mode 2.
        if (keyDown==305)
        {
            if (GameCanvas.mode==2)
            {
                gameState.startSelected();
            }
            else if (GameCanvas.mode==1||GameCanvas.mode==3)
            {
                currentScreen=mainMenu;
                if (GameCanvas.mode==3)
                {
                    GameCanvas.mode=1;
                    if (fromGameSession)
                    {
                        GameCanvas.mode=2;
                    }
                }
                else
                {
                    GameCanvas.mode=0;
                }
                currentScreen.refresh();
                transitionTimer=150;
                transitioning=true;
                return;
            }
        }
        // Select keys in modes 1 and 2 launch the promo when it has an address. Without one they
        // open the text view of mode 3. In mode 3 they return to the mode it came from.
        if (keyDown==299||keyDown==304)
        {
            if (GameCanvas.mode==1||GameCanvas.mode==2)
            {
                if (gameState.promoAddresses[gameState.selectedPromo]!=null)
                {
                    GameCanvas.promoChosen=true;
                    GameCanvas.chosenAddress=gameState.promoAddresses[gameState.selectedPromo];
                    gameState.startSelected();
                    return;
                }
                else
                {
                    if (GameCanvas.mode==2)
                    {
                        fromGameSession=true;
                    }
                    GameCanvas.mode=3;
                    transitionTimer=150;
                    transitioning=true;
                    return;
                }
            }
            else if (GameCanvas.mode==3)
            {
                GameCanvas.mode=1;
                if (fromGameSession)
                {
                    GameCanvas.mode=2;
                }
                transitionTimer=150;
                transitioning=true;
                return;
            }
        }
        // Decides whether this key opens a new ribbon transition. This happens for select keys and
        // 305, but never during name entry, never for select keys in the detail view, and not for
        // 305 on the main menu or while busy. On menus, buttons only animate on 305, and the level
        // slider does not animate on select keys.
        if ((keyDown==304||keyDown==299||keyDown==305)&&((!inDetailView)||(keyDown==305))&&(!inNameEntry)&&((!(currentScreen==mainMenu||GameCanvas.busy))||(keyDown!=305)))
        {
            if (currentScreen instanceof ScrollPane)
            {
                transitionTimer=150;
                transitioning=true;
            }
            else
            {
                MenuItem item=null;
                if ((!((item=currentScreen.currentItem()) instanceof MenuButton))||(keyDown==305))
                {
                    if (item!=levelSlider||(keyDown!=304&&keyDown!=299))
                    {
                        transitionTimer=150;
                        transitioning=true;
                    }
                }
            }
        }
        // The high-score table is checked first, then name entry, the slot list, the language list
        // and the detail view. Whichever sub-mode is active consumes the key.
        if (inHighScores)
        {
            handleHighScoreKey(keyDown);
            return;
        }
        if (inNameEntry)
        {
            handleNameKey(keyDown, unicode);
            return;
        }
        else if (inSlotSelect)
        {
            handleSlotKey(keyDown);
            return;
        }
        else if (inOptionList)
        {
            handleOptionKey(keyDown);
            return;
        }
        else if (inDetailView)
        {
            handleDetailKey(keyDown);
            return;
        }
        else
        {
            // On the quit dialog, select keys leave. Other keys except 305 are ignored, and 305
            // falls through to the generic back handling below.
            if (currentScreen==quitScreen)
            {
                if (keyDown==304||keyDown==299)
                {
                    if (currentScreen==quitScreen)
                    {
                        // With the more-games feature on, quitting switches to mode 2 with a
                        // random promo preselected instead of ending directly.
                        if (gameState.moreGamesEnabled)
                        {
                            GameCanvas.mode=2;
                            gameState.selectedPromo=FoofaMidlet.getRandom(0, 2);
                            currentScreen=mainMenu;
                            currentScreen.refresh();
                            return;
                        }
                        else
                        {
                            gameState.startSelected();
                            return;
                        }
                    }
                    return;
                }
                else if (keyDown!=305)
                {
                    return;
                }
            }
            else if (currentScreen==confirmScreen)
            {
                // Confirming starts the score upload in the background and shows the sending
                // screen until updateScreen sees the reply.
                if (keyDown==304||keyDown==299)
                {
                    currentScreen=sendingScreen;
                    currentScreen.refresh();
                    sendRecord();
                    return;
                }
                else if (keyDown==305)
                {
                    currentScreen=currentScreen.parent;
                    currentScreen.refresh();
                    return;
                }
                else
                {
                    return;
                }
            }
            else if (currentScreen==continueScreen)
            {
                // Confirming resumes the running tournament; 305 opens the tournament menu
                // instead, with item 3 (Start) highlighted.
                if (keyDown==304||keyDown==299)
                {
                    continueFlag=1;
                    transitioning=false;
                    startTournament(true);
                    FoofaMidlet.stopSound();
                    return;
                }
                else if (keyDown==305)
                {
                    currentScreen=tournamentMenu;
                    currentScreen.selected=3;
                    currentScreen.scrollOffset=0;
                    currentScreen.refresh();
                    return;
                }
                else
                {
                    return;
                }
            }
            else if (currentScreen==soundScreen)
            {
                // Answering the opening sound prompt sets the sound button's value and moves on to
                // the main menu. Every key, including ignored ones, repaints the screen.
                if (keyDown==304||keyDown==299)
                {
                    FoofaMidlet.playSound(0);
                    soundItem.value=0;
                    currentScreen=currentScreen.parent;
                    currentScreen.refresh();
                }
                else if (keyDown==305)
                {
                    soundItem.value=1;
                    currentScreen=currentScreen.parent;
                    currentScreen.refresh();
                }
                GameCanvas.refreshScreen();
                return;
            }
            else if (currentScreen==clearRecordsScreen)
            {
                if (keyDown==304||keyDown==299)
                {
                    clearHighScores();
                    currentScreen=currentScreen.parent;
                    currentScreen.refresh();
                }
                else if (keyDown==305)
                {
                    currentScreen=currentScreen.parent;
                    currentScreen.refresh();
                    return;
                }
                return;
            }
            else if (currentScreen instanceof ScrollPane)
            {
                currentScreen.handleKey(keyDown);
                return;
            }
        }
        // Generic back handling. It leaves the level list for the main menu, or goes up to the
        // parent screen. On the main menu itself it highlights the last item and starts the
        // selector animation.
        if (keyDown==305)
        {
            if (inLevelSelect)
            {
                currentScreen=mainMenu;
                inLevelSelect=false;
                currentScreen.refresh();
            }
            else if (currentScreen!=mainMenu)
            {
                currentScreen=currentScreen.parent;
                inLevelSelect=false;
                currentScreen.refresh();
                return;
            }
            else
            {
                currentScreen.selected=currentScreen.items.size()-1;
                bounceRequested=true;
            }
        }
        MenuItem item=null;
        // The slider moves down on 302 and up on 303 or select keys, clamped to 0 to 17. For
        // example, pressing select at 17 leaves it at 17.
        if ((item=currentScreen.currentItem())==levelSlider)
        {
            if (keyDown==302)
            {
                --selectedLevel;
            }
            else if (keyDown==303||keyDown==299||keyDown==304)
            {
                ++selectedLevel;
            }
            if (selectedLevel<0)
            {
                selectedLevel=0;
            }
            else if (selectedLevel>=18)
            {
                selectedLevel=17;
            }
            GameCanvas.refreshScreen();
        }
        // This check runs before the button's own handling below, so it reads the sound value from
        // before this key press.
        if ((keyDown==304||keyDown==299||keyDown==302||keyDown==303)&&(item instanceof MenuButton)&&(item==soundItem))
        {
            if (soundItem.value==1)
            {
                FoofaMidlet.playSound(0);
            }
            else
            {
                FoofaMidlet.stopSound();
            }
        }
        if (keyDown==299||keyDown==304)
        {
            if (currentScreen==levelSelectMenu&&inLevelSelect)
            {
                // Choosing a level in the level list opens its high-score table, starting
                // unscrolled.
                inHighScores=true;
                menuScroll=0;
                selectedLevel=currentScreen.selected;
                return;
            }
            else if (item==playItem)
            {
                currentScreen=playMenu;
                currentScreen.selected=0;
                currentScreen.scrollOffset=0;
                currentScreen.refresh();
                return;
            }
            else if (item==competitionItem)
            {
                currentScreen=competitionMenu;
                currentScreen.selected=3;
                currentScreen.scrollOffset=0;
                currentScreen.refresh();
                return;
            }
            else if (item==tournamentItem)
            {
                if (continueFlag>0)
                {
                    currentScreen=continueScreen;
                    currentScreen.refresh();
                    return;
                }
                else
                {
                    currentScreen=tournamentMenu;
                    currentScreen.selected=3;
                    currentScreen.scrollOffset=0;
                    currentScreen.refresh();
                    return;
                }
            }
            else if (item==hillsItem)
            {
                currentScreen=levelSelectMenu;
                inLevelSelect=true;
                currentScreen.selected=0;
                currentScreen.scrollOffset=0;
                currentScreen.refresh();
                return;
            }
            else if (item==clearRecordsItem)
            {
                currentScreen=clearRecordsScreen;
                currentScreen.selected=0;
                currentScreen.scrollOffset=0;
                currentScreen.refresh();
                return;
            }
            else if (item==optionsItem)
            {
                currentScreen=settingsMenu;
                currentScreen.selected=0;
                currentScreen.scrollOffset=0;
                currentScreen.refresh();
                return;
            }
            else if (item==helpItem)
            {
                currentScreen=helpMenu;
                currentScreen.selected=0;
                currentScreen.scrollOffset=0;
                currentScreen.refresh();
                return;
            }
            else if (item==helpOneItem)
            {
                currentScreen=helpScreenOne;
                currentScreen.selected=0;
                currentScreen.scrollOffset=0;
                currentScreen.refresh();
                return;
            }
            else if (item==helpTwoItem)
            {
                currentScreen=helpScreenTwo;
                currentScreen.selected=0;
                currentScreen.scrollOffset=0;
                currentScreen.refresh();
                return;
            }
            else if (item==helpThreeItem)
            {
                currentScreen=helpScreenThree;
                currentScreen.selected=0;
                currentScreen.scrollOffset=0;
                currentScreen.refresh();
                return;
            }
            else if (item==creditsItem)
            {
                currentScreen=creditsScreen;
                currentScreen.selected=0;
                currentScreen.scrollOffset=0;
                currentScreen.refresh();
                return;
            }
            else if (item==exitItem)
            {
                currentScreen=quitScreen;
                currentScreen.selected=0;
                currentScreen.scrollOffset=0;
                currentScreen.refresh();
                return;
            }
            else if (item==playersItem)
            {
                inSlotSelect=true;
                computeMenuHeight();
                listDragY=0;
                selectedSlot=0;
                return;
            }
            else if (item==moreGamesItem)
            {
                GameCanvas.mode=1;
                messageScroll=0;
                return;
            }
            else if (item==languageItem)
            {
                inOptionList=true;
                computeMenuHeight();
                optionCursor=0;
                optionsDragY=0;
                return;
            }
            else if (item==startItem)
            {
                // A locked level in competition shows its hint screen at index selectedLevel-10;
                // for example, level 12 shows hint 2.
                if (currentScreen==competitionMenu&&!levelItems[selectedLevel].enabled)
                {
                    currentScreen=unlockHintScreens[selectedLevel-10];
                    currentScreen.scrollOffset=0;
                    currentScreen.refresh();
                    return;
                }
                else
                {
                    // Before a game starts, the previews are recoloured with the selected slot's
                    // palette. A tournament sets continueFlag so it can later be resumed; a
                    // competition clears it.
                    transitioning=false;
                    recolourPreviews();
                    FoofaMidlet.stopSound();
                    if (currentScreen==tournamentMenu)
                    {
                        continueFlag=1;
                        startTournament(false);
                        FoofaMidlet.stopSound();
                    }
                    else
                    {
                        continueFlag=0;
                        gameState.skiGame.enterState(true, false);
                        gameState.setGame(gameState.skiGame);
                    }
                    return;
                }
            }
            else if (item instanceof MenuButton)
            {
                ((MenuButton) item).activate();
                return;
            }
        }
        else
        {
            // Other keys, such as cursor movement, are passed to the current screen itself.
            currentScreen.handleKey(keyDown);
        }
    }

    /**
     * Rebuilds all five preview images with the palette of the selected slot.
     */
    private void recolourPreviews()
    {
        for (int scanI=0; scanI<5; ++scanI)
        {
            previewImages[scanI]=null;
            previewImages[scanI]=GameCanvas.decodeImage(imageData[scanI], GameCanvas.palettes[slotPalette[selectedSlot]], 0, imageData[scanI].length, GameCanvas.palettes[slotPalette[selectedSlot]].length);
        }
    }

    /**
     * Switches to the ski game. A fresh tournament resets the exit flag and the level to 0 before
     * entering tournament state. A resumed one only sets ignoreNextKey and runs the unlock check.
     */
    private static void startTournament(boolean resume)
    {
        transitioning=false;
        gameState.setGame(gameState.skiGame);
        if (!resume)
        {
            SkiJumpGame.pendingExit=false;
            selectedLevel=0;
            gameState.skiGame.enterTournamentState(true, false);
        }
        else
        {
            SkiJumpGame.ignoreNextKey=true;
            SkiJumpGame.checkUnlock();
        }
    }

    /**
     * Resets every level and rank to the default name with a zero score.
     */
    public static void clearHighScores()
    {
        for (int scanI=0; scanI<18; ++scanI)
        {
            for (int scanJ=0; scanJ<5; ++scanJ)
            {
                highScores[scanI][scanJ][0]=TextRenderer.strings[64][0];
                highScores[scanI][scanJ][1]=" 0";
            }
        }
    }

    /**
     * Rewrites the name of zero-score entries with the current default name. After a language
     * change, this updates placeholders while keeping real scores.
     */
    public static void clearEmptyScores()
    {
        for (int scanI=0; scanI<18; ++scanI)
        {
            for (int scanJ=0; scanJ<5; ++scanJ)
            {
                if (highScores[scanI][scanJ][1].compareTo(" 0")==0)
                {
                    highScores[scanI][scanJ][0]=TextRenderer.strings[64][0];
                    highScores[scanI][scanJ][1]=" 0";
                }
            }
        }
    }

    /**
     * Sends the top score of selectedLevel. The request path holds the name, the level and the
     * tenths score split around a dot, so 123 becomes 12.3. The work runs on its own thread, which
     * reports back through setPendingMessage.
     */
    private void sendRecord()
    {
        String name=highScores[selectedLevel][0][0];
        String values[];
        int score=Integer.parseInt((values=TextRenderer.split(highScores[selectedLevel][0][1], ' '))[1]);
        recordSender=new ScoreDownloader(gameState, new StringBuffer().append("MAXX/R/").append(name).append("/Foofa_").append(selectedLevel).append("/").append(score/10).append(".").append(score%10).toString());
        senderThread=new Thread(recordSender);
        senderThread.start();
    }

    /**
     * Synchronized because the sender thread calls it while the UI thread polls messagePending in
     * updateScreen.
     */
    public final synchronized void setPendingMessage(String messageString)
    {
        pendingMessage=new String(messageString);
        messagePending=true;
    }

    /**
     * Keys in the high-score table. Select keys open the confirm dialog for sending, and 305
     * closes the table. 302 and 303 change the level with wrap from 0 to 17 and back. 301 and 300
     * scroll one row at a time between minus three rows and zero; with lineHeight 14 that range is
     * -45 to 0.
     */
    private static void handleHighScoreKey(int keyDown)
    {
        if (keyDown==304||keyDown==299)
        {
            inHighScores=false;
            menuScroll=0;
            currentScreen=confirmScreen;
            currentScreen.refresh();
            return;
        }
        else if (keyDown==305)
        {
            inHighScores=false;
            currentScreen.refresh();
            return;
        }
        else if (keyDown==302)
        {
            --selectedLevel;
            if (selectedLevel<0)
            {
                selectedLevel=17;
            }
            menuScroll=0;
            return;
        }
        else if (keyDown==303)
        {
            ++selectedLevel;
            if (selectedLevel>=18)
            {
                selectedLevel=0;
            }
            menuScroll=0;
            return;
        }
        else if (keyDown==301)
        {
            menuScroll-=lineHeight+1;
            if (menuScroll<-(lineHeight+1)*3)
            {
                menuScroll=-(lineHeight+1)*3;
                return;
            }
        }
        else if (keyDown==300)
        {
            menuScroll+=lineHeight+1;
            if (menuScroll>0)
            {
                menuScroll=0;
                return;
            }
        }
        return;
    }

    /**
     * Multi-tap name editing. Digit keys build a pending letter, updateScreen commits it when
     * keyTimer runs out, 304 accepts the name, and 305 or 306 deletes.
     */
    private void handleNameKey(int keyDown, int unicode)
    {
        if (keyDown==304)
        {
            // The test is true when at least one letter is committed or a letter is pending.
            if ((textLength+(selectedKey+1))>0)
            {
                inDetailView=true;
                inNameEntry=false;
                computeMenuHeight();
                slotNames[selectedSlot]=null;
                // The length counts a pending letter, except when six letters are already
                // committed. For example, textLength 3 with a pending letter gives 4, and
                // textLength 6 with or without a pending letter gives 6.
                int nameLen=textLength+((selectedKey!=-1 ? 1 : 0)-(textLength==6 ? 1 : 0));
                if (selectedKey==-1&&textLength==6)
                {
                    ++nameLen;
                }
                slotNames[selectedSlot]=new String(nameChars, 0, nameLen);
            }
            return;
        }
        else if (keyDown==305||keyDown==306)
        {
            if ((textLength+(selectedKey+1))>0)
            {
                // With no pending letter, the last committed one is removed. With a pending
                // letter, only that letter is cleared. For example, textLength 3 with no pending
                // letter becomes 2 and blanks cells 2 and 3.
                if (keyTimer==0)
                {
                    --textLength;
                }
                if (textLength+1<nameChars.length)
                {
                    nameChars[textLength+1]=' ';
                }
                nameChars[textLength]=' ';
                keyTimer=0;
                charIndex=0;
                selectedKey=-1;
                slotNames[selectedSlot]=null;
                slotNames[selectedSlot]=new String(nameChars);
                return;
            }
            else
            {
                // Deleting with nothing typed leaves name entry and restores the name saved when
                // editing began.
                inDetailView=true;
                inNameEntry=false;
                computeMenuHeight();
                slotNames[selectedSlot]=null;
                slotNames[selectedSlot]=originalName;
                return;
            }
        }
        else if (unicode==50||unicode==51||unicode==52||unicode==53||unicode==54||unicode==55||unicode==56||unicode==57)
        {
            // A different digit commits the running pending letter, while fewer than six are
            // committed, and starts a new one. The same digit cycles within its group, so four
            // presses of 7 give P, Q, R, S and a fifth returns to P.
            if (selectedKey!=(unicode-50))
            {
                if (keyTimer>0)
                {
                    if (textLength<6)
                    {
                        ++textLength;
                    }
                }
                keyTimer=10;
                charIndex=0;
                selectedKey=(unicode-50);
            }
            else
            {
                ++charIndex;
                if (charIndex>=keyLetters[selectedKey].length())
                {
                    charIndex=0;
                }
                keyTimer=10;
            }
            // Once six letters are committed, no further letter is written into the buffer.
            if (textLength<6)
            {
                nameChars[textLength]=keyLetters[selectedKey].charAt(charIndex);
            }
            slotNames[selectedSlot]=null;
            slotNames[selectedSlot]=new String(nameChars);
            return;
        }
        else
        {
            return;
        }
    }

    /**
     * Keys in the player slot list. 300 and 301 move between slots 0 and 7 without wrapping, 302
     * and 303 toggle the slot on or off, select keys open the detail view and 305 leaves the list.
     */
    private void handleSlotKey(int keyDown)
    {
        if (keyDown==300)
        {
            if (selectedSlot>0)
            {
                --selectedSlot;
            }
            else
            {
                selectedSlot=0;
            }
            return;
        }
        else if (keyDown==301)
        {
            if (selectedSlot<7)
            {
                ++selectedSlot;
            }
            else
            {
                selectedSlot=7;
            }
            return;
        }
        else if (keyDown==305)
        {
            // Leaving the list needs at least one enabled slot. If none is enabled, slot 0 is
            // re-enabled and a notice is shown that returns to the menu the list was opened from.
            int slotsEnabled=0;
            for (int scanJ=0; scanJ<8; scanJ++)
            {
                if (slotEnabled[scanJ])
                {
                    slotsEnabled=1;
                }
            }
            if (slotsEnabled!=0)
            {
                inSlotSelect=false;
            }
            else
            {
                if (currentScreen==competitionMenu)
                {
                    noActivePlayerScreen.parent=competitionMenu;
                }
                else
                {
                    noActivePlayerScreen.parent=tournamentMenu;
                }
                slotEnabled[0]=true;
                inSlotSelect=false;
                currentScreen=noActivePlayerScreen;
                currentScreen.refresh();
            }
            currentScreen.refresh();
            return;
        }
        else if (keyDown==304||keyDown==299)
        {
            showUpArrow=false;
            showDownArrow=false;
            inDetailView=true;
            previewImages[4]=null;
            // The detail view shows preview 4 in the slot's own palette, so it is rebuilt before
            // the view opens.
            previewImages[4]=GameCanvas.decodeImage(imageData[4], GameCanvas.palettes[slotPalette[selectedSlot]], 0, imageData[4].length, GameCanvas.palettes[slotPalette[selectedSlot]].length);
            computeMenuHeight();
            detailCursor=0;
            inSlotSelect=false;
            return;
        }
        else if (keyDown==302||keyDown==303)
        {
            slotEnabled[selectedSlot]=!slotEnabled[selectedSlot];
            return;
        }
        else
        {
            return;
        }
    }

    /**
     * Keys in the slot detail view, whose cursor wraps over rows 0 to 2. Select keys act on the
     * current row: row 0 starts name entry, row 1 advances the palette and row 2 toggles the slot.
     * 302 and 303 step the palette either way or toggle, and 305 returns to the slot list.
     */
    private void handleDetailKey(int keyDown)
    {
        if (keyDown==300)
        {
            if (detailCursor>0)
            {
                --detailCursor;
            }
            else
            {
                detailCursor=2;
            }
            return;
        }
        else if (keyDown==301)
        {
            if (detailCursor<2)
            {
                ++detailCursor;
            }
            else
            {
                detailCursor=0;
            }

            return;
        }
        else if (keyDown==305)
        {
            inDetailView=false;
            inSlotSelect=true;
            computeMenuHeight();
            return;
        }
        else if (keyDown==304||keyDown==299)
        {
            if (detailCursor==0)
            {
                inDetailView=false;
                inNameEntry=true;
                computeMenuHeight();
                // Fills the buffer with spaces, copies the name and puts an underscore cursor
                // right after it. This relies on the name being at most six characters long.
                for (int scanJ=0; scanJ<=6; ++scanJ)
                {
                    nameChars[scanJ]=' ';
                }
                for (int scanJ=0; scanJ<slotNames[selectedSlot].length(); ++scanJ)
                {
                    nameChars[scanJ]=slotNames[selectedSlot].charAt(scanJ);
                }
                nameChars[slotNames[selectedSlot].length()]='_';
                textLength=slotNames[selectedSlot].length();
                selectedKey=-1;
                charIndex=0;
                originalName=slotNames[selectedSlot];
                slotNames[selectedSlot]=null;
                slotNames[selectedSlot]=new String(nameChars);
                keyTimer=0;
                return;
            }
            else if (detailCursor==1)
            {
                // The palette cycles 0 to 3 and wraps, and the preview is rebuilt each time so the
                // change is visible at once.
                ++slotPalette[selectedSlot];
                if (slotPalette[selectedSlot]>=4)
                {
                    slotPalette[selectedSlot]=0;
                }
                previewImages[4]=null;
                previewImages[4]=GameCanvas.decodeImage(imageData[4], GameCanvas.palettes[slotPalette[selectedSlot]], 0, imageData[4].length, GameCanvas.palettes[slotPalette[selectedSlot]].length);
                return;
            }
            else if (detailCursor==2)
            {
                slotEnabled[selectedSlot]=!slotEnabled[selectedSlot];
                return;
            }
        }
        else if (keyDown==302||keyDown==303)
        {
            if (detailCursor==1)
            {
                // 302 steps the palette down and 303 steps it up, wrapping 3 to 0 and 0 to 3.
                slotPalette[selectedSlot]=slotPalette[selectedSlot]+(keyDown==302 ? -1 : 1);
                if (slotPalette[selectedSlot]>=4)
                {
                    slotPalette[selectedSlot]=0;
                }
                else if (slotPalette[selectedSlot]<0)
                {
                    slotPalette[selectedSlot]=3;
                }
                previewImages[4]=null;
                previewImages[4]=GameCanvas.decodeImage(imageData[4], GameCanvas.palettes[slotPalette[selectedSlot]], 0, imageData[4].length, GameCanvas.palettes[slotPalette[selectedSlot]].length);
            }
            if (detailCursor==2)
            {
                slotEnabled[selectedSlot]=!slotEnabled[selectedSlot];
            }
        }
    }

    /**
     * Keys in the language list. 300 and 301 move the cursor within range without wrapping. 305
     * closes the list unless busy. Select keys load the highlighted language, refresh placeholder
     * score names and clear the busy flag.
     */
    private void handleOptionKey(int keyDown)
    {
        optionCursorSaved=optionCursor;
        int chosenCount=TextRenderer.getLanguageCount();
        if (keyDown==300)
        {
            if (optionCursor>0)
            {
                --optionCursor;
            }
            else
            {
                optionCursor=0;
            }
            return;
        }
        else if (keyDown==301)
        {
            if (optionCursor<chosenCount-1)
            {
                ++optionCursor;
            }
            else
            {
                optionCursor=chosenCount-1;
            }
            return;
        }
        else if (keyDown==305)
        {
            if (GameCanvas.busy)
            {
                return;
            }
            else
            {
                optionCursor=optionCursorSaved;
                inOptionList=false;
                currentScreen.refresh();
                return;
            }
        }
        else if (keyDown==304||keyDown==299)
        {
            TextRenderer.loadLanguage(GameCanvas.textsFile, optionCursor);
            clearEmptyScores();
            inOptionList=false;
            GameCanvas.busy=false;
            computeMenuHeight();
            currentScreen.refresh();
            GameCanvas.refreshScreen();
            return;
        }
    }

    public final void updateScreen()
    {
        // While the bounce is requested and the current item's direction is -1, the selector is
        // pushed off to the left and the screen scrolls up by that item's height each frame. Once
        // the condition fails, the flag is cleared and the selector comes back.
        if (bounceRequested&&currentScreen.currentItem().direction==-1)
        {
            selectorOffsetX=-100;
            currentScreen.scrollOffset-=currentScreen.currentItem().height;
            currentScreen.refresh();
        }
        else
        {
            bounceRequested=false;
            if (selectorOffsetX<-50)
            {
                selectorOffsetX=0;
            }
        }
        for (int scanI=0; scanI<particleX.length; ++scanI)
        {
            // A sprite that has fully left the left edge re-enters at x 240 with a new random y
            // from 10 to 73.
            if (particleX[scanI]<-hudImages[1].getWidth())
            {
                particleX[scanI]=240;
                particleY[scanI]=Math.abs(random.nextInt())%64+10;
            }
            particleX[scanI]-=scanI+1;
        }
        if (inNameEntry)
        {
            // When the multi-tap timer runs out, the pending letter is committed, up to six
            // letters, and no key is pending any more.
            if (keyTimer>0)
            {
                --keyTimer;
                if (keyTimer==0)
                {
                    if (textLength<6)
                    {
                        ++textLength;
                    }
                    selectedKey=-1;
                    charIndex=0;
                }
            }
            if (selectedKey==-1)
            {
                // With no pending letter, the cell at textLength toggles between underscore and
                // space every fourth frame to make the cursor blink. The textLength<=6 test keeps
                // the index inside the seven-cell buffer.
                if ((blinkCounter++)%4==0&&textLength<=6)
                {
                    if (nameChars[textLength]=='_')
                    {
                        nameChars[textLength]=' ';
                    }
                    else
                    {
                        nameChars[textLength]='_';
                    }
                }
            }
            slotNames[selectedSlot]=null;
            slotNames[selectedSlot]=new String(nameChars);
        }
        if (currentScreen==sendingScreen)
        {
            sendingDots=new StringBuffer().append(sendingDots).append(".").toString();
            if (sendingDots.compareTo(".....")==0)
            {
                sendingDots="";
            }
        }
        if (messagePending)
        {
            transitionTimer=150;
            transitioning=true;
            // Only this exact reply text counts as success and opens the result screen; any other
            // reply opens the error screen.
            if (pendingMessage.compareTo("INF/Wynik zostal wprowadzony.")==0)
            {
                currentScreen=resultScreen;
                currentScreen.refresh();
            }
            else
            {
                currentScreen=errorScreen;
                currentScreen.refresh();
            }
            messagePending=false;
        }
        currentScreen.update();
        // Starting from 150, the timer takes 19 decrements to reach -2, and the frame after that
        // clears transitioning.
        if (transitionTimer>0)
        {
            transitionTimer-=8;
        }
        else
        {
            transitioning=false;
            return;
        }
    }

    public final void handleKeyRelease(int keyDown)
    {
        if (currentScreen instanceof ScrollPane)
        {
            currentScreen.releaseKey(keyDown);
        }
    }

    /**
     * Returns 0 when y lies inside the visible ribbon window, 1 when it is above it and -1 when it
     * is below it. With the game's menu open, only 0 or 3 is returned. For example, with
     * slideExtent 60 the window is 136<y<237, so y 100 gives 1.
     */
    public static int getSlotZone(int posY)
    {
        if (SkiJumpGame.menuOpen)
        {
            if (160-SkiJumpGame.curtainHeight-(-10+6)<posY&&160+SkiJumpGame.curtainHeight-(20-5)>posY)
            {
                return 0;
            }
        }
        else
        {
            if (192-slideExtent-(-10+6)<posY&&192+slideExtent-(20-5)>posY)
            {
                return 0;
            }
            else if (192-slideExtent-(-10+6)>=posY)
            {
                return 1;
            }
            else if (192+slideExtent-(20-5)<=posY)
            {
                return -1;
            }
        }
        return 3;
    }

    /**
     * Draws the ribbon opening around screen y 192; the 32-pixel translation maps the local centre
     * 160 there, matching getSlotZone. The half-opening is 150 minus the timer, capped at half of
     * menuHeight. Reaching the cap ends the transition, so with menuHeight 130 it stops at 65 once
     * the timer is at or below 85.
     */
    private void drawRibbon(Graphics g, int menuHeight)
    {
        g.translate(0, 32);
        slideExtent=150-transitionTimer;
        if (slideExtent>=menuHeight/2)
        {
            slideExtent=menuHeight/2;
            transitioning=false;
        }
        int offsetX=120-hudImages[7].getWidth()/2+2;
        // The fill tiles are clipped to the current opening, so only the revealed band is drawn.
        g.setClip(offsetX, 160-slideExtent+6, hudImages[7].getWidth()-4, 2*slideExtent);
        for (int scanI=0; scanI<17; ++scanI)
        {
            g.drawImage(hudImages[6], offsetX+hudImages[6].getWidth()*scanI, 160, Graphics.LEFT|Graphics.VCENTER);
        }
        g.setClip(0, 160-slideExtent, 240, 160+slideExtent);
        // The edge image is drawn at both the top and the bottom of the opening, and moves outward
        // as slideExtent grows.
        g.drawImage(hudImages[7], 120-hudImages[7].getWidth()/2, 160-slideExtent, 0);
        g.drawImage(hudImages[7], 120-hudImages[7].getWidth()/2, 160+slideExtent, 0);
        g.setClip(0, 0, 240, 320);
        g.translate(0, -32);
    }

    /**
     * Paints sky, emblem, horizon tiles, drifting sprites, trees, ground tiles and title. The
     * ribbon is drawn last so it covers the scenery behind the menu.
     */
    private void drawBackground(Graphics g)
    {
        g.setColor(156, 231, 255);
        g.fillRect(0, 0, 240, 126);
        g.drawImage(hudImages[0], 10, 10, 0);
        g.setColor(93, 181, 209);
        g.fillRect(0, 126, 240, 320);
        int cloudsDX=hudImages[2].getWidth();
        // One tile more than fits across 240 pixels covers the partial tile at the right edge.
        int clouds=240/cloudsDX+1;
        for (int scanI=0; scanI<clouds; ++scanI)
        {
            g.drawImage(hudImages[2], cloudsDX*scanI, 106, 0);
        }
        for (int scanI=0; scanI<particleX.length; ++scanI)
        {
            g.drawImage(hudImages[1], particleX[scanI], particleY[scanI], 0);
        }
        int treesDX=hudImages[3].getWidth();
        int treesY=320-hudImages[5].getHeight()-20;
        for (int scanI=0; scanI<6; ++scanI)
        {
            g.drawImage(hudImages[3], treesDX*scanI-20, treesY, Graphics.BOTTOM|Graphics.LEFT);
        }
        g.setColor(255, 255, 129);
        g.fillRect(0, treesY, 240, 320-treesY);
        int snowDX=hudImages[5].getWidth();
        int snow=240/snowDX+1;
        for (int scanI=0; scanI<snow; ++scanI)
        {
            g.drawImage(hudImages[5], snowDX*scanI, treesY, 0);
        }
        g.drawImage(hudImages[8], 120, 5, Graphics.TOP|Graphics.HCENTER);
        drawRibbon(g, menuHeight);
    }

    /**
     * Centres content of height menuHeight around y 192 plus 10, then adds the scroll offset of
     * the active list. For example, menuHeight 130 gives 192-65+10=137.
     */
    private static void updateMenuOffset()
    {
        menuOffsetY=192-menuHeight/2+10;
        if (inHighScores)
        {
            menuOffsetY+=menuScroll;
        }
        if (inSlotSelect)
        {
            menuOffsetY+=listDragY;
        }
        if (inOptionList)
        {
            menuOffsetY+=optionsDragY;
        }
    }

    /**
     * Paints the background and ribbon, then the content of the active sub-mode or screen, then
     * soft-key labels and scroll arrows. Each row is drawn only if getSlotZone puts its current
     * translated y inside the window; rows outside instead switch on the up or down arrow.
     */
    public final void paint(Graphics g)
    {
        int labelX=0;
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        // Each sub-mode branch breaks out of this block once its rows are drawn, skipping the
        // generic screen painting and the sending text below.
        arrows:
        {
            showUpArrow=false;
            showDownArrow=false;
            if (inHighScores)
            {
                updateMenuOffset();
                g.translate(120, menuOffsetY);
                showUpArrow=false;
                showDownArrow=false;
                int slotZone=0;
                if ((slotZone=getSlotZone(g.getTranslateY()))==0)
                {
                    levelItems[selectedLevel].paint(g);
                }
                if (slotZone==-1)
                {
                    showUpArrow=true;
                }
                if (slotZone==1)
                {
                    showDownArrow=true;
                }
                // Moves back to the left edge and two rows down, so the score rows start below the
                // level title.
                g.translate(-120, 2*(lineHeight+1));
                for (int scanI=0; scanI<5; ++scanI)
                {
                    int slotZone2=0;
                    if ((slotZone2=getSlotZone(g.getTranslateY()))==0)
                    {
                        String values[]=null;
                        // Each row reads as rank, name and score with a decimal comma; for
                        // example, tenths 123 at rank 1 give "1. name 12,3".
                        int score=Integer.parseInt((values=TextRenderer.split(highScores[selectedLevel][scanI][1], ' '))[1]);
                        TextRenderer.drawText(new StringBuffer().append(scanI+1).append(". ").append(highScores[selectedLevel][scanI][0]).append(" ").append(score/10).append(",").append(score%10).toString(), 120, 0, 0, 0, g, Graphics.HCENTER);
                    }
                    if (slotZone2==-1)
                    {
                        showUpArrow=true;
                    }
                    if (slotZone2==1)
                    {
                        showDownArrow=true;
                    }
                    g.translate(0, lineHeight+1);
                }
                break arrows;
            }
            else if (inSlotSelect)
            {
                updateMenuOffset();
                g.translate(0, menuOffsetY);
                showUpArrow=false;
                showDownArrow=false;
                int slotZone3=0;
                for (int scanJ=0; scanJ<8; ++scanJ)
                {
                    if ((slotZone3=getSlotZone(g.getTranslateY()))==0)
                    {
                        TextRenderer.drawText(slotNames[scanJ], 120, 0, 0, 0, g, Graphics.HCENTER);
                        if (!slotEnabled[scanJ])
                        {
                            int underlineWidth=underlineImage.getWidth();
                            int textWidth;
                            // Tiles the underline over a disabled slot's name, centred on x 120.
                            // For example, text 50 wide and tiles 16 wide give 4 tiles spanning 64
                            // pixels, starting at 120-7-25=88.
                            int tilesCount=(textWidth=TextRenderer.measureText(slotNames[scanJ], 0, 0))/underlineWidth+1;
                            int firstTileOffsetX=(underlineWidth*tilesCount-textWidth)/2;
                            for (int scanI=0; scanI<tilesCount; ++scanI)
                            {
                                g.drawImage(underlineImage, 120-firstTileOffsetX-textWidth/2+underlineWidth*scanI, 0, 0);
                            }
                        }
                        if (selectedSlot==scanJ)
                        {
                            int nameW=TextRenderer.measureText(slotNames[scanJ], 0, 0)>>1;
                            // The selector is right-aligned 15 pixels left of the centred name,
                            // plus the bounce offset.
                            g.drawImage(selectorImage, 120-(120-105)-nameW+selectorOffsetX, selectorY, Graphics.TOP|Graphics.RIGHT);
                        }
                    }
                    else if (selectedSlot==scanJ&&!transitioning)
                    {
                        if (slotZone3==1)
                        {
                            listDragY+=lineHeight+1;
                            g.setColor(15663103);
                            g.setClip(0, 0, 240, 320);
                            int nameW=TextRenderer.measureText(slotNames[scanJ], 0, 0)>>1;
                            g.drawImage(selectorImage, 120-(120-105)-nameW+selectorOffsetX, selectorY+(lineHeight+1), Graphics.TOP|Graphics.RIGHT);
                        }
                        else if (slotZone3==-1)
                        {
                            listDragY-=lineHeight+1;
                            g.setColor(15597568);
                            g.setClip(0, -(lineHeight+1), 240, 320);
                            int nameW=TextRenderer.measureText(slotNames[scanJ], 0, 0)>>1;
                            g.drawImage(selectorImage, 120-(120-105)-nameW+selectorOffsetX, selectorY-(lineHeight+1), Graphics.TOP|Graphics.RIGHT);
                        }
                    }
                    if (slotZone3==-1)
                    {
                        showUpArrow=true;
                    }
                    if (slotZone3==1)
                    {
                        showDownArrow=true;
                    }
                    g.translate(0, lineHeight+1);
                }
                break arrows;
            }
            else if (inOptionList)
            {
                // Same windowing and follow-scrolling as the slot list, applied to the language
                // names.
                int chosenCount=TextRenderer.getLanguageCount();
                updateMenuOffset();
                g.translate(0, menuOffsetY);
                int slotZone3=0;
                showUpArrow=false;
                showDownArrow=false;
                for (int scanI=0; scanI<chosenCount; ++scanI)
                {
                    if ((slotZone3=getSlotZone(g.getTranslateY()))==0)
                    {
                        if (optionCursor==scanI)
                        {
                            int nameW=TextRenderer.measureText(TextRenderer.languageNames[scanI][0], 0, 0)>>1;
                            g.drawImage(selectorImage, 120-(120-105)-nameW+selectorOffsetX, selectorY, Graphics.TOP|Graphics.RIGHT);
                        }
                        TextRenderer.drawText(TextRenderer.languageNames[scanI][0], 120, 0, 0, 0, g, Graphics.HCENTER);
                    }
                    else if (optionCursor==scanI&&!transitioning)
                    {
                        if (slotZone3==1)
                        {
                            optionsDragY+=lineHeight+1;
                            g.setColor(15663103);
                            g.setClip(0, 0, 240, 320);
                            int nameW=TextRenderer.measureText(TextRenderer.languageNames[scanI][0], 0, 0)>>1;
                            g.drawImage(selectorImage, 120-(120-105)-nameW+selectorOffsetX, selectorY+(lineHeight+1), Graphics.TOP|Graphics.RIGHT);
                        }
                        else if (slotZone3==-1)
                        {
                            optionsDragY-=lineHeight+1;
                            g.setColor(15597568);
                            g.setClip(0, -(lineHeight+1), 240, 320);
                            int nameW=TextRenderer.measureText(TextRenderer.languageNames[scanI][0], 0, 0)>>1;
                            g.drawImage(selectorImage, 120-(120-105)-nameW+selectorOffsetX, selectorY-(lineHeight+1), Graphics.TOP|Graphics.RIGHT);
                        }
                    }
                    if (slotZone3==-1)
                    {
                        showUpArrow=true;
                    }
                    if (slotZone3==1)
                    {
                        showDownArrow=true;
                    }
                    g.translate(0, lineHeight+1);
                }
                break arrows;
            }
            else if (inDetailView||inNameEntry)
            {
                // Three detail rows: the name with its label, the palette label with the
                // recoloured preview, and the enabled label with its state text. The name entry
                // screen uses the same layout.
                updateMenuOffset();
                g.translate(0, menuOffsetY);
                for (int scanJ=0; scanJ<3; ++scanJ)
                {
                    g.setClip(-5, 0, 240, 320);
                    if (scanJ==0)
                    {
                        int textWidth=TextRenderer.getTextWidth(24, 0);
                        int prefixWidth=TextRenderer.measureText("", 0, 0);
                        int textX=(textWidth+prefixWidth)>>1;
                        if (getSlotZone(g.getTranslateY())==0&&detailCursor==scanJ)
                        {
                            g.drawImage(selectorImage, 120-(120-105)-textX+selectorOffsetX, selectorY, Graphics.TOP|Graphics.RIGHT);
                        }
                        if (getSlotZone(g.getTranslateY())==0)
                        {
                            // Drawn from the first row's origin but centred
                            // lineHeight+1+lineHeight/2+3 pixels lower, so it sits beside the
                            // palette row; with lineHeight 14 that is 25 pixels down.
                            g.drawImage(previewImages[4], 160, lineHeight+1+lineHeight/2+3, Graphics.LEFT|Graphics.VCENTER);
                        }
                        if (getSlotZone(g.getTranslateY())==0)
                        {
                            TextRenderer.drawText(24, 0, 120-textX, 0, g, Graphics.LEFT);
                        }
                        // the labels of the following rows line up with this one
                        labelX=120-textX;
                        // The slot name starts right after the label's width.
                        textX=120-textX+textWidth;
                        if (getSlotZone(g.getTranslateY())==0)
                        {
                            TextRenderer.drawText(new StringBuffer().append(" ").append(slotNames[selectedSlot]).toString(), textX, 0, 0, 2, g, Graphics.LEFT);
                        }
                    }
                    else if (scanJ==1)
                    {
                        if (getSlotZone(g.getTranslateY())==0)
                        {
                            if (detailCursor==scanJ)
                            {
                                g.drawImage(selectorImage, -15+labelX+selectorOffsetX, selectorY, Graphics.TOP|Graphics.RIGHT);
                            }
                            TextRenderer.drawText(25, 0, labelX, 0, g, Graphics.LEFT);
                            g.setClip(0, -50, 240, 320);
                        }
                    }
                    else if (scanJ==2)
                    {
                        if (getSlotZone(g.getTranslateY())==0)
                        {
                            if (detailCursor==scanJ)
                            {
                                g.drawImage(selectorImage, -15+labelX+selectorOffsetX, selectorY, Graphics.TOP|Graphics.RIGHT);
                            }
                            // The state text uses one of two text entries, depending on whether
                            // the selected slot is enabled.
                            TextRenderer.drawFormatted(26, 0, "", slotEnabled[selectedSlot] ? 14 : 15, 0, labelX, 0, 0, 0, g, Graphics.LEFT);
                        }
                    }
                    g.translate(0, lineHeight+1);
                }
                break arrows;
            }
            else if (GameCanvas.mode==0)
            {
                currentScreen.paint(g, 120, menuOffsetY);
            }
            else if (GameCanvas.mode==1||GameCanvas.mode==2||GameCanvas.mode==3)
            {
                drawMoreGames(g);
            }
            // The sending label gets the cycling dots from updateScreen added to it.
            if (currentScreen==sendingScreen)
            {
                TextRenderer.drawFormatted(99, 0, sendingDots, 120, menuOffsetY, 0, 0, g, Graphics.HCENTER);
            }
        }
        // Clears all translation left by the branches above, so the labels and arrows use screen
        // coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 240, 320);
        // Picks the left and right soft-key labels for mode 0 from the current state. Dialogs get
        // their own pair, the main menu and the busy state show only a left label, and name entry
        // shows only a right label until something is typed.
        if (currentScreen!=sendingScreen)
        {
            if (GameCanvas.mode==0)
            {
                if (!(currentScreen==quitScreen||currentScreen==confirmScreen||currentScreen==continueScreen||currentScreen==clearRecordsScreen)&&(!(currentScreen==soundScreen)||inOptionList))
                {
                    if (!(currentScreen==mainMenu||GameCanvas.busy))
                    {
                        if (inHighScores)
                        {
                            TextRenderer.drawText(102, 0, 2, 320-lineHeight-1, g, Graphics.LEFT);
                            TextRenderer.drawText(19, 0, 238, 320-lineHeight-1, g, Graphics.RIGHT);
                        }
                        else if (currentScreen instanceof ScrollPane)
                        {
                            TextRenderer.drawText(19, 0, 238, 320-lineHeight-1, g, Graphics.RIGHT);
                        }
                        else if (inSlotSelect||inDetailView)
                        {
                            TextRenderer.drawText(23, 0, 2, 320-lineHeight-1, g, Graphics.LEFT);
                            TextRenderer.drawText(19, 0, 238, 320-lineHeight-1, g, Graphics.RIGHT);
                        }
                        else if (inNameEntry)
                        {
                            if ((textLength+(selectedKey+1))>0)
                            {
                                TextRenderer.drawText(27, 0, 2, 320-lineHeight-1, g, Graphics.LEFT);
                                TextRenderer.drawText(19, 0, 238, 320-lineHeight-1, g, Graphics.RIGHT);
                            }
                            else
                            {
                                TextRenderer.drawText(28, 0, 238, 320-lineHeight-1, g, Graphics.RIGHT);
                            }
                        }
                        else
                        {
                            TextRenderer.drawText(18, 0, 2, 320-lineHeight-1, g, Graphics.LEFT);
                            TextRenderer.drawText(19, 0, 238, 320-lineHeight-1, g, Graphics.RIGHT);
                        }
                    }
                    else
                    {
                        TextRenderer.drawText(18, 0, 2, 320-lineHeight-1, g, Graphics.LEFT);
                    }
                }
                else
                {
                    TextRenderer.drawText(16, 0, 2, 320-lineHeight-1, g, Graphics.LEFT);
                    TextRenderer.drawText(17, 0, 238, 320-lineHeight-1, g, Graphics.RIGHT);
                }
            }
        }
        // Scroll arrows are hidden during transitions, because rows are outside the window while
        // the ribbon is still opening.
        if (!transitioning)
        {
            if (showUpArrow)
            {
                g.drawImage(arrowImages[1], 120, 320-arrowImages[1].getHeight()-1, Graphics.TOP|Graphics.HCENTER);
            }
            if (showDownArrow)
            {
                g.drawImage(arrowImages[0], 120, 320-arrowImages[1].getHeight()-1, Graphics.BOTTOM|Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws the promo screens. Modes 1 and 2 show the selected promo's icon while it fits in the
     * window. Mode 3 shows wrapped text built from a label and the MoreGames application property,
     * which becomes empty if it is missing or fails. The height of that text is stored for
     * scrolling.
     */
    private void drawMoreGames(Graphics graphics)
    {
        if (GameCanvas.mode!=3)
        {
            if (GameCanvas.promoIcons[gameState.selectedPromo]!=null&&getSlotZone(192+GameCanvas.promoIcons[gameState.selectedPromo].getHeight()/2-10)==0)
            {
                graphics.drawImage(GameCanvas.promoIcons[gameState.selectedPromo], 120, 197, Graphics.VCENTER|Graphics.HCENTER);
            }
        }
        else
        {
            updateMenuOffset();
            String moreGamesAddr="";
            try
            {
                moreGamesAddr=FoofaMidlet.instance.getAppProperty("MoreGames");
            }
            catch (Exception ex)
            {
                moreGamesAddr="";
            }
            if (moreGamesAddr==null)
            {
                moreGamesAddr="";
            }
            if (getSlotZone(menuOffsetY+3)==0)
            {
                messageHeight = TextRenderer.drawWrapped(new StringBuffer().append(TextRenderer.getText(104, 0)).append(":\n").append(moreGamesAddr).toString(), 120, messageScroll, 0, menuOffsetY+2, 240-8, 110, graphics, Graphics.HCENTER, 0, 0, 0);
            }
        }
        if (GameCanvas.mode!=3)
        {
            TextRenderer.drawText(105, 0, 2, 320-lineHeight-2, graphics, 0);
        }
        if (GameCanvas.mode==1||GameCanvas.mode==3)
        {
            TextRenderer.drawText(19, 0, 238, 320-lineHeight-2, graphics, Graphics.RIGHT);
        }
        else if (GameCanvas.mode==2)
        {
            TextRenderer.drawText(4, 0, 238, 320-lineHeight-2, graphics, Graphics.RIGHT);
        }
        // In mode 1 both arrows appear once there is more than one promo. In mode 3 they depend on
        // whether the message can scroll further in either direction.
        if (GameCanvas.mode==1&&gameState.promoCount>1)
        {
            graphics.drawImage(arrowImages[1], 120, 320-arrowImages[1].getHeight()-1, Graphics.TOP|Graphics.HCENTER);
            graphics.drawImage(arrowImages[0], 120, 320-arrowImages[1].getHeight()-1, Graphics.BOTTOM|Graphics.HCENTER);
        }
        else if (GameCanvas.mode==3)
        {
            if (messageHeight*(lineHeight+1)+messageScroll>110)
            {
                graphics.drawImage(arrowImages[1], 120, 320-arrowImages[1].getHeight()-1, Graphics.TOP|Graphics.HCENTER);
            }
            if (messageScroll<0)
            {
                graphics.drawImage(arrowImages[0], 120, 320-arrowImages[1].getHeight()-1, Graphics.BOTTOM|Graphics.HCENTER);
            }
        }
    }
}
