import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.Vibrator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class PinballCanvas
    extends Canvas
    implements Runnable, CommandListener {
  /**
   * Counter of frames run by the game loop.
   */
  public static int frameCount = 0;

  /**
   * Are sound effects turned on?
   */
  public static boolean soundOn = true;

  /**
   * Are vibration effects turned on?
   */
  public static boolean vibraOn = true;

  /**
   * User-selected gameplay speed: 0=slow, 1=medium, 2=fast.
   */
  public static int speedLevel = 2;

  /**
   * Manager for object rendering.
   */
  private GraphicObjectManager objectManager;

  /**
   * Image object where the rendering frame buffer is kept.
   */
  private Image frameImage;
  /**
   * ExtendedImage object where the rendering frame buffer is kept.
   */
  private ExtendedImage frameBuffer;

  /**
   * Ball object.
   */
  private Sprite ballSprite;

  /**
   * Flipper objects.
   */
  private Sprite[] flipperSprites;

  /**
   * The thread that runs the animation loop.
   */
  private static Thread gameThread = null;

  /**
   * Pseudo-random-number generator.
   */
  private static Random random = new Random();

  /**
   * Internal state of the game.
   */
  private int state = -1;

  /**
   * Delay in frames for next change in state.
   */
  private int stateDelay = 0;

  /**
   * Game states.
   */
  static final int STATE_MENU = 0;
  static final int STATE_RUN = 1;
  static final int STATE_HIGHSCORE = 2;
  static final int STATE_INTRO = 3;
  static final int STATE_SPLASH = 4;

  /**
   * Bit flag meaning that a flipper should be released.
   */
  static final int FLAG_RELEASE = 1;
  /**
   * Bit flag meaning that a flipper should be pressed.
   */
  static final int FLAG_PRESS = 2;
  /**
   * Bit flag meaning that the left flipper should be affected.
   */
  static final int FLAG_LEFT = 4;
  /**
   * Bit flag meaning that the right flipper should be affected.
   */
  static final int FLAG_RIGHT = 8;
  /**
   * Bit flag meaning that the ball should be launched.
   */
  static final int FLAG_LAUNCH = 16;

  /**
   * The width of the screen.
   */
  int screenWidth = getWidth();

  /**
   * The height of the screen.
   */
  int playHeight = getHeight() - 8;

  /**
   * Flag that tells if the canvas is hidden; the game loop idles then.
   */
  boolean hidden = true;

  /**
   * Flag that tells if the application has requested that it quit.
   */
  boolean quitting = false;

  /**
   * Flag that tells if the ball has been put in play.
   */
  boolean ballLaunched = false;

  //-- HUD graphics and other stuff.

  /**
   * The game board that counts the score and arranges sequences of events.
   */
  RaceGame board;

  /**
   * Reference to the midlet.
   */
  PinballGP midlet;

  /**
   * The current display.
   */
  Display display;

  /**
   * Current loading progress in percents.
   */
  int loadProgress = 0;

  /**
   * "Lamp on" graphics. Used in the countdown before the ball is launched.
   */
  Image lampOn;
  Image lampOff;

  /**
   * A buffer where the HUD image is pre-drawn.
   */
  Image hudBuffer;

  /**
   * Background image for score HUD.
   */
  Image scoreBackground;
  
  /**
   * Image containing digits of score HUD.
   */
  Image digits;

  /**
   * Graphics for HUD buffer image.
   */
  Graphics hudGraphics;

  /**
   * The previously drawn score.
   */
  int lastScore = -1;

  /**
   * The number of balls which were left last time the HUD was displayed.
   */
  int lastBalls = -1;

  /**
   * Tells when the intro sound should stop.
   */
  boolean stopRequested = false;

  /**
   * Messages displayed onscreen.
   */
  String[] messages = new String[10];
  /**
   * Timers for messages displayed onscreen.
   */
  int[] messageTimers = new int[10];

  /**
   * The number of messages currently on screen.
   */
  int messageCount = 0;

  /**
   * Font that is used in various places.
   */
  Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                           Font.SIZE_SMALL);

  /**
   * Height to use for message text rows.
   */
  int lineHeight = font.getHeight() + 1;

  /**
   * The Y coordinate where the currently scrolling message is drawn.
   */
  int messageOffset = -lineHeight;

  /**
   * The header image of the high score chart.
   */
  Image highScoreHeader;

  /**
   * Image containing the high score text.
   */
  Image highScoreImage = null;

  /**
   * High scores.
   */
  String[] highScoreNames = {
      "AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH", "III", "JJJ"};
  int[] highScoreValues = {
      50000, 30000, 10000, 7000, 6000, 5000, 4000, 3000, 2000, 1000};

  /**
   * The logotype image.
   */
  Image logo;
  /**
   * The small logotype image.
   */
  Image smallLogo;

  /**
   * Input queue for incoming events.
   */
  int[] inputQueue = new int[16];

  /**
   * The number of input events in the queue.
   */
  int inputCount = 0;

  /**
   * User interface elements.
   */
  List menuList;
  List settingsList;
  Form instructionsForm;
  Form aboutForm;
  TextBox nameInput;

  /**
   * Labels of the menu items.
   */
  String startLabel = "Start Pinball";
  String highScoresLabel = "High scores";
  String settingsLabel = "Settings";
  String instructionsLabel = "Instructions";
  String aboutLabel = "About";
  String exitLabel = "Exit";
  String restartLabel = "Restart";
  String soundPrefix = "Sound: ";
  String vibraPrefix = "Vibra: ";
  String speedPrefix = "Speed: ";

  /**
   * Commands for navigating the user interface.
   */
  Command backCommand = new Command("Back", Command.CANCEL, 0);
  Command okCommand = new Command("OK", Command.OK, 0);

  /**
   * Creates the canvas and initializes it.
   */
  public PinballCanvas(PinballGP midlet) {
    super();
    this.midlet = midlet;
    display = Display.getDisplay(midlet);
    try {
      // Chooses the logo image by screen height, with a 64-pixel threshold. A load failure leaves
      // the images null.
      if (getHeight() > 64) {
        logo = com.siemens.mp.ui.Image.createImageWithoutScaling("/logo45.png");
      }
      else {
        logo = com.siemens.mp.ui.Image.createImageWithoutScaling("/logo50.png");
      }
      smallLogo = com.siemens.mp.ui.Image.createImageWithoutScaling(
          "/smlogo.png");
    }
    catch (IOException ex) {
    }
  }

  /**
   * Sets a new state and a delay in frames used by that state.
   *
   * @param newState The new state.
   * @param delay The number of frames to wait before the next change.
   */
  public void setState(int newState, int delay) {
    state = newState;
    stateDelay = delay;
  }

  /**
   * Initializes the game. Creates all objects.
   */
  public void initGame() {
    setProgress(4);
    loadOptions();
    loadHighScores();

    // Create the game board.
    setProgress(10);
    board = new RaceGame(this);

    // Create flippers and ball with the object manager.
    setProgress(40);
    System.gc();
    objectManager = new GraphicObjectManager();
    // Fixed 104x150 buffer for the table; paint copies and scrolls exactly this area.
    frameImage = Image.createImage(RaceGame.TRACK_STRIDE, RaceGame.TRACK_HEIGHT);
    frameBuffer = new ExtendedImage(frameImage);

    // Create flipper sprites and add them to the object manager.
    System.gc();
    flipperSprites = new Sprite[3];
    for (int i = 0; i < 3; i++) {
      // All three flippers share the same mask data, read again for each sprite.
      flipperSprites[i] = new Sprite(
          board.padImages[i], 0,
          RaceGame.BLOCK_SIZE,
          RaceGame.BLOCK_SIZE, readResource("/pad_mask.pbm", 39, 32), 0,
          1);
      objectManager.addObject(flipperSprites[i]);
      flipperSprites[i].setPosition(board.tileOrigins[i][0],
                                    board.tileOrigins[i][1]);
      flipperSprites[i].setVisible(false);
      System.gc();
      setProgress(50 + i * 2);
    }

    // Create ball.
    ballSprite = new Sprite(readResource("/ball.pbm", 37, 5), 0, 8, 5,
                            readResource("/ballmask.pbm", 37, 5), 0, 1);
    ballSprite.setVisible(true);
    objectManager.addObject(ballSprite);
    setProgress(60);

    // Create images and other graphics.
    System.gc();
    try {
      // The HUD strip is 8 pixels high, matching the 8 pixels taken off the height for playHeight.
      hudBuffer = Image.createImage(screenWidth, 8);
      hudGraphics = hudBuffer.getGraphics();
      scoreBackground = Image.createImage("/score.png");
      setProgress(65);
      digits = Image.createImage("/num.png");
      // Needs the board, hudGraphics and the score images created first; drawScore reads all of
      // them.
      drawScore();
      setProgress(70);
      highScoreHeader = Image.createImage("/t10.png");
      // The header image must be loaded before drawHighScores, which sizes the chart from its
      // height.
      drawHighScores();
      setProgress(80);
      lampOn = Image.createImage("/lon.png");
      setProgress(85);
      lampOff = Image.createImage("/loff.png");
      System.gc();
      setProgress(90);
    }
    catch (Exception e) {
    } // Ignore loading errors.

    // Load sound effects.
    Sound2.loadSounds();
    System.gc();
    setProgress(100);

    // Build user interface.
    buildMenus();
    System.gc();
  }

  /**
   * Resets everything for a new game after the game has been playing for a
   * while.
   */
  public void resetGame() {
    setState(STATE_RUN, 0);
    ballLaunched = false;
    board.reset();
    for (int i = 0; i < messages.length; i++) {
      messages[i] = null;
      messageTimers[i] = 0;
    }
    messageCount = 0;
    display.setCurrent(this);
    Sound2.playSound(Sound2.THEME);
  }

  /**
   * Returns to the main menu.
   */
  public void returnToMenu() {
    setState(STATE_MENU, 0);
    menuList.removeCommand(backCommand);
    menuList.set(0, startLabel, null);
    display.setCurrent(menuList);
  }

  /**
   * Tells the game to quit.
   */
  public void quit() {
    quitting = true;
    midlet.destroyApp(false);
  }

  /**
   * The thread that runs the animation loop.
   */
  public void run() {
    setState(STATE_MENU, 0);
    repaint();
    long startTime = System.currentTimeMillis();
    initGame();
    // A negative progress value hides the progress bar in paint.
    setProgress( -1);
    // Keeps the logo and progress bar on screen for at least 5 seconds, however fast loading
    // finishes.
    if (startTime + 5000 > System.currentTimeMillis()) {
      try {
        Thread.sleep(5000 -
                     (System.currentTimeMillis() - startTime));
      }
      catch (Exception e) {
      }
    }
    setState(STATE_SPLASH, 0);

    if (soundOn) {
      // Show the introductory racing sound
      for (int cycle = 0; !stopRequested && cycle < 4; cycle++) {
        for (int freq = (40 + cycle * 20); !stopRequested &&
             (freq < (160 + cycle * 20)); freq += 5) {
          try {
            playTone(freq, 200);
            vibrate(50);
            Thread.sleep(100);
          }
          catch (Exception e) {
          }
        }
      }
      for (int freq = 0; !stopRequested && freq < 70; freq += 5) {
        try {
          playTone(220, 200);
          vibrate(50);
          Thread.sleep(100);
        }
        catch (Exception e) {
        }
      }
    }

    setState(STATE_MENU, 0);
    showMainMenu();
    while (!quitting) {
      if (!hidden) {
        switch (state) {
          case STATE_MENU:
            Thread.yield();
            break;

          case STATE_RUN:
            // Waits until every queued message has scrolled away before moving to the high score
            // check.
            if (board.gameOver && (messages[0] == null)) {
              checkHighScore();
            }
            else {
              // Move ball and flippers.
              if (board.started) {
                board.update();
                // The board advances two steps for every frame drawn.
                board.update(); // Called twice per frame.
              }
              processInput();
              // Draw HUD.
              drawScore();
              scrollMessages();
              repaint();
              serviceRepaints();
              frameCount++;
              // Speed 0 sleeps 140 ms and yields nothing extra. Speed 1 sleeps 50 ms. Speed 2 only
              // yields, because the else belongs to the speed-1 test.
              if (speedLevel == 0) {
                try {
                  Thread.sleep(140);
                }
                catch (Exception ex) {
                }
              }
              if (speedLevel == 1) {
                try {
                  Thread.sleep(50);
                }
                catch (Exception ex) {
                }
              }
              else {
                Thread.yield();
              }
            }
            break;

          case STATE_HIGHSCORE:
            repaint();
            Thread.yield();
            break;

            // Show the start countdown before the ball is launched.
          case STATE_INTRO:
            // Determine if it is time to change state.
            if (stateDelay <= 0) {
              setState(STATE_RUN, 0);
              board.start();
            }
            else {
              // Short beeps sound for delays 6 down to 2 and a longer, higher tone at 1, in step
              // with the lamps drawn in paint.
              if (stateDelay > 1 && stateDelay < 7) {
                playTone(300, 300);
              }
              else if (stateDelay == 1) {
                playTone(500, 500);
              }
              repaint();
              try {
                Thread.sleep(600);
              }
              catch (Exception ex) {
              }
            }
            break;

          default:
            Thread.yield();
            break;
        }
        // The countdown moves by one per pass of the loop; in the intro state each pass sleeps 600
        // ms, so a delay of 8 lasts about 5 s.
        stateDelay--;
      }
      else {
        Thread.yield();
      }
    }
  }

  /**
   * Called when the canvas is about to be shown.
   */
  public void showNotify() {
    // Resume the game loop.
    hidden = false;
  }

  /**
   * Called when the canvas is about to be hidden from view.
   */
  public void hideNotify() {
    // Pause the game loop.
    hidden = true;
  }

  //-- Input handling.

  /**
   * Called when a key is pressed.
   * @param keyCode a code representing the physical key that was pressed.
   */
  public void keyPressed(int keyCode) {
    // Ignore keys in the menu; during the splash a key stops the intro sound.
    if (state <= STATE_MENU) {
      return;
    }
    else if (state == STATE_SPLASH) {
      stopRequested = true;
      return;
    }
    else if (state == STATE_HIGHSCORE) {
      showMainMenu();
      return;
    }
    // If the game is currently running, process the keypress.
    int keyAction = getGameAction(keyCode);
    // The soft keys return to the main menu.
    if (keyCode == -4 ||
        keyCode == -1) {
      showMainMenu();
      Sound2.stopSound();
    }
    else if (keyCode == Canvas.KEY_NUM1 || keyAction == Canvas.LEFT) {
      queueInput(FLAG_PRESS | FLAG_LEFT);
    }
    else if (keyCode == Canvas.KEY_NUM3 || keyAction == Canvas.RIGHT) {
      queueInput(FLAG_PRESS | FLAG_RIGHT);
    }
    else if (keyCode == Canvas.KEY_NUM2 || keyAction == Canvas.DOWN) {
      queueInput(FLAG_PRESS | FLAG_LEFT);
      queueInput(FLAG_PRESS | FLAG_RIGHT);
    }
    else if (keyCode == Canvas.KEY_NUM5 || keyAction == Canvas.UP) {
      queueInput(FLAG_LAUNCH);
    }
  }

  /**
   * Paints out the HUD score numbers.
   */
  public void drawScore() {
    // Redraws the HUD buffer only when the score or the ball count has changed since the last
    // draw.
    if (lastScore != board.score || lastBalls != board.ballsLeft) {
      hudGraphics.setClip(0, 0, screenWidth, 8);
      hudGraphics.drawImage(scoreBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
      // Draws the score as six digits from right to left, 4 pixels apart. Each digit is clipped to
      // a 3x5 cell, and the digits strip is shifted left by 3 pixels per digit value so only the
      // right glyph shows. Scores of 1,000,000 or more lose their leading digits.
      for (int i = 1, digit = 0; i < 1000000; i *= 10, digit++) {
        int ch = ( (board.score / i) % 10);
        hudGraphics.setClip(54 - digit * 4, 2, 3, 5);
        hudGraphics.drawImage(digits, 54 - digit * 4 - ch * 3,
                              2, Graphics.LEFT | Graphics.TOP);
      }

      // Draw ball digit.
      hudGraphics.setClip(88, 2, 3, 5);
      // Uses the same strip-shift technique for a single digit, so only ball counts from 0 to 9
      // show correctly.
      hudGraphics.drawImage(digits, 88 - board.ballsLeft * 3, 2,
                            Graphics.LEFT | Graphics.TOP);
      lastScore = board.score;
      lastBalls = board.ballsLeft;
    }
  }

  /**
   * Called when a key is released.
   * @param keyCode a code representing the physical key that was released.
   */
  public void keyReleased(int keyCode) {

    int keyAction = getGameAction(keyCode);
    if (keyCode == Canvas.KEY_NUM1 || keyAction == Canvas.LEFT) {
      queueInput(FLAG_RELEASE | FLAG_LEFT);
    }
    else if (keyCode == Canvas.KEY_NUM3 || keyAction == Canvas.RIGHT) {
      queueInput(FLAG_RELEASE | FLAG_RIGHT);
    }
    else if (keyCode == Canvas.KEY_NUM2 || keyAction == Canvas.DOWN) {
      queueInput(FLAG_RELEASE | FLAG_LEFT);
      queueInput(FLAG_RELEASE | FLAG_RIGHT);
    }
  }

  /**
   * Adds an input event to the queue.
   *
   * @param flags The flags signalling what happened.
   */
  public synchronized void queueInput(int flags) {
    // Accepts at most 15 events, one fewer than the array length; further key events are dropped
    // until processInput empties the queue.
    if (inputCount < inputQueue.length - 1) {
      inputQueue[inputCount++] = flags;
    }
  }

  /**
   * Processes the user input queue.
   */
  public synchronized void processInput() {
    for (int i = 0; i < inputCount; i++) {
      int currentFlags = inputQueue[i];
      // Process flags.
      if ( (currentFlags & FLAG_PRESS) != 0) {
        // Press flipper.
        // Is the left flipper the target?
        if ( (currentFlags & FLAG_LEFT) != 0) {
          // Turn on left flipper.
          board.pressFlipper(0);
          // zoneIndices lists which of the three flipper sprites belong to each side.
          for (int j = 0; j < board.zoneIndices[0].length; j++) {
            flipperSprites[board.zoneIndices[0][j]].setVisible(true);
          }
        }
        // Is the right flipper the target?
        else if ( (currentFlags & FLAG_RIGHT) != 0) {
          // Turn on right flipper.
          board.pressFlipper(1);
          for (int j = 0; j < board.zoneIndices[1].length; j++) {
            flipperSprites[board.zoneIndices[1][j]].setVisible(true);
          }
        }
      }
      else if ( (currentFlags & FLAG_RELEASE) != 0) {
        // Release flipper.
        // Is the left flipper the target?
        if ( (currentFlags & FLAG_LEFT) != 0) {
          // Turn off left flipper.
          board.releaseFlipper(0);
          for (int j = 0; j < board.zoneIndices[0].length; j++) {
            flipperSprites[board.zoneIndices[0][j]].setVisible(false);
          }
        }
        // Is the right flipper the target?
        else if ( (currentFlags & FLAG_RIGHT) != 0) {
          // Turn off right flipper.
          board.releaseFlipper(1);
          for (int j = 0; j < board.zoneIndices[1].length; j++) {
            flipperSprites[board.zoneIndices[1][j]].setVisible(false);
          }
        }
      }
      else if ( (currentFlags & FLAG_LAUNCH) != 0) {
        // Is it time to launch the ball?
        if (!ballLaunched) {
          // Delay 8 gives one silent frame with all lamps off before the beeps start at 6.
          setState(STATE_INTRO, 8);
          ballLaunched = true;
          Sound2.stopSound();
        }

        // Are we returning to an active table?
        else {
          board.start();
        }
      }
    }
    // Clears the queue after every pass. Key callbacks run on another thread and lock the canvas
    // as this pass does, so an event queued meanwhile waits for the next pass.
    inputCount = 0;
  }

  /**
   * Sets the progress of loading the game.
   *
   * @param progress The progress in percents.
   */
  public void setProgress(int progress) {
    loadProgress = progress;
    repaint();
  }

  /**
   * Repaints the screen.
   *
   * @param g The global graphic object.
   */
  public void paint(Graphics g) {
    int offset = 0;

    switch (state) {

      case STATE_MENU:
      case STATE_SPLASH:
        g.drawImage(logo, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (loadProgress >= 0) {
          g.setColor(0);
          g.fillRect(2, getHeight() - 10, 60, 9);
          g.setColor(0xffffff);
          g.fillRect(3, getHeight() - 9, 58, 7);
          g.setColor(0);
          g.fillRect(4, getHeight() - 8, loadProgress * 56 / 100, 5);
        }
        break;

      case STATE_INTRO:
        frameBuffer.setPixels(board.tableImage, 0, 0,
                              RaceGame.TRACK_STRIDE,
                              RaceGame.TRACK_HEIGHT);
        frameBuffer.blitToScreen(0, 0);
        // Draw lamps proportional to delay.
        int lid;
        // offset counts the lit lamps. stateDelay 6 down to 2 lights 1 to 5 lamps; 7 or more, and
        // 1, leave all lamps off.
        if (stateDelay > 1) {
          if (stateDelay >= 7) {
            offset = 0;
          }
          else {
            offset = 7 - stateDelay;
          }
        }
        for (lid = 0; lid < offset; lid++) {
          g.drawImage(lampOn, 10 + lid * 16, 8, Graphics.LEFT | Graphics.TOP);
        }
        for (int j = offset; j < 5; j++) {
          g.drawImage(lampOff, 10 + j * 16, 8, Graphics.LEFT | Graphics.TOP);
        }
        break;

      case STATE_RUN:
        // Draw game background.
        frameBuffer.setPixels(board.tableImage, 0, 0,
                              RaceGame.TRACK_STRIDE,
                              RaceGame.TRACK_HEIGHT);
        // Ball coordinates are fixed point with 10 fractional bits; shifting by 10 gives pixels,
        // and the -2 centres the 5-pixel ball sprite on its position.
        ballSprite.setPosition((board.posX >> 10) - 2, (board.posY >> 10) - 2);
        objectManager.paint(frameBuffer, 0, 0);

        // Determine the display offset.
        if (!board.started && !board.gameOver) {
          // Before the launch the table pans on a 10-second cycle: 2.5 s at the top, 2.5 s
          // scrolling down, 2.5 s at the bottom and 2.5 s scrolling back. h is negative when the
          // screen is shorter than the table.
          int h = playHeight - RaceGame.TRACK_HEIGHT;
          long time = System.currentTimeMillis() % 10000;
          if (time < 2500) {
            offset = 0;
          }
          else if (time < 5000) {
            offset = h * (int) (time - 2500) / 2500;
          }
          else if (time < 7500) {
            offset = h;
          }
          else {
            offset = h * (int) (10000 - time) / 2500;
          }
        }
        else {
          // Keeps the ball near mid-screen but clamps the 150-pixel table so that no gap shows
          // above or below it. Example: with playHeight 72 the offset stays between -78 and 0.
          offset = Math.min(0, Math.max(playHeight - RaceGame.TRACK_HEIGHT,
                                        (playHeight >> 1) - (board.posY >> 10)));
        }
        frameBuffer.blitToScreen(0, offset);

        // Draw the HUD.
        g.drawImage(hudBuffer, 0, playHeight, Graphics.LEFT | Graphics.TOP);

        // Draw messages, it any.
        if (messages[0] != null) {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, messageOffset + lineHeight);
          g.setColor(0xffffff);
          g.setFont(font);
          g.drawString(messages[0], screenWidth >> 1, messageOffset + 1,
                       Graphics.TOP | Graphics.HCENTER);
        }
        else if (!board.started) {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, lineHeight);
          g.setColor(0xffffff);
          g.setFont(font);
          g.drawString("5 to shoot", screenWidth >> 1, 1,
                       Graphics.TOP | Graphics.HCENTER);
        }
        break;

      case STATE_HIGHSCORE:
        offset = (getWidth() - highScoreImage.getWidth()) >> 1;
        int y = (getHeight() - highScoreImage.getHeight()) >> 1;
        // The chart only scrolls when it is taller than the screen, using the same 10-second pan
        // cycle as the table.
        if (y < 0) {
          int h = getHeight() - highScoreImage.getHeight();
          long time = System.currentTimeMillis() % 10000;
          if (time < 2500) {
            y = 0;
          }
          else if (time < 5000) {
            y = h * (int) (time - 2500) / 2500;
          }
          else if (time < 7500) {
            y = h;
          }
          else {
            y = h * (int) (10000 - time) / 2500;
          }
        }
        g.drawImage(highScoreImage, offset, y, Graphics.LEFT | Graphics.TOP);
        break;

      default:
        break;
    }
  }

  /**
   * Adds a message to the queue.
   *
   * @param message The message to be added.
   * @param timer The time-to-left for the message in frames.
   */
  public void addMessage(String message, int timer) {
    // When all ten slots are full, a new message is dropped silently.
    if (messageCount >= messages.length) {
      return;
    }
    messages[messageCount] = message;
    messageTimers[messageCount] = timer;
    messageCount++;

  }

  /**
   * Adds a message to the queue.
   *
   * @param message The message to be added.
   */
  public void addMessage(String message) {
    addMessage(message, 24);
  }

  /**
   * Scrolls in-game messages.
   */
  public void scrollMessages() {
    // If no messages exist, do nothing.
    if (messages[0] == null) {
      return;
    }
    // Animate the current message.
    if (messageOffset < 0) {
      // Entering; adjust position.
      if (messageTimers[0] > 0) {
        messageOffset += 2;
        if (messageOffset > 0) {
          messageOffset = 0;
        }
      }
      // Exiting; adjust position; shift message queue.
      else {
        messageOffset -= 2;
        if (messageOffset < -lineHeight) {
          messageOffset = -lineHeight;
        }
        // Once the message has fully left, the queue shifts forward so the next message enters
        // from -lineHeight.
        if (messageOffset <= -lineHeight) {
          // Shift message queue forward.
          for (int i = 0; i < messages.length - 1; i++) {
            messages[i] = messages[i + 1];
            messageTimers[i] = messageTimers[i + 1];
          }
          messages[messages.length - 1] = null;
          messageTimers[messages.length - 1] = 0;
          messageCount--;
        }
      }
    }
    else if (--messageTimers[0] <= 0) {
      messageOffset--;
    }
  }

  /**
   * Starts the thread, if not running.
   */
  public void startThread() {
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * Reads in an array of bytes from the current resource. Ignores the first
   * resourceSkip bytes (this can be used to skip proprietary image headers).
   *
   * @param path The path from where to read the data.
   * @param resourceSkip Number of bytes to skip.
   * @param resourceSize Number of bytes to read.
   * @return An array of bytes containing the read data, or null if reading
   * fails.
   */
  public static byte[] readResource(String path, int resourceSkip,
                                    int resourceSize) {
    try {
      byte[] data = new byte[resourceSize];
      // Loads the resource through String's class, so the path is resolved from the root of the
      // jar.
      DataInputStream dis = new DataInputStream(path.getClass().
                                                getResourceAsStream(path));
      // Skips the resource's header bytes, then reads the whole count however the stream splits
      // it. A resource shorter than that gives null.
      dis.readFully(new byte[resourceSkip], 0, resourceSkip);
      dis.readFully(data, 0, resourceSize);
      dis.close();
      return data;
    }
    catch (Exception ex) {
    }
    return null;
  }

  /**
   * Returns a pseudo-random integer from min up to, but not including, max.
   *
   * @param min The offset of the result.
   * @param max The upper limit of the result.
   * @return non-negative random value % (max - min) + min.
   */
  public static int randomInt(int min, int max) {
    int value = random.nextInt();
    int range = max - min;
    // The sign bit is dropped so the remainder lies in [0, range). max equal to min makes range
    // zero and throws ArithmeticException.
    return ((value >>> 1) % range) + min;
  }

  /**
   * Returns the square root of x with four fractional bits.
   *
   * @param x The value whose root to find.
   * @return Approximately sqrt(x) * 16.
   */
  public static int integerSqrt(int x) {
    int xn = x;
    int tolerance = 2;

    while (true) {
      // Guards the division below; an estimate of 0, as when x is 0, would otherwise divide by
      // zero.
      if (xn == 0) {
        xn = 1;
      }
      // Newton step on x scaled by 256 (8 fractional bits), so the root comes out with 4
      // fractional bits. Example: x = 4 gives x << 8 = 1024, which converges to about 32, that is
      // 2.0 * 16.
      int next = (xn + (x << 8) / xn) >> 1;
      // Stops once two successive estimates differ by at most one, as integer steps can swap
      // between two neighbours forever.
      if ( (xn - next) < tolerance &&
          (next - xn) < tolerance) {
        return next;
      }
      xn = next;
    }
  }

  /**
   * Initializes menus and other user interface elements.
   */
  public void buildMenus() {
    // Build main menu.
    menuList = new List("Menu", List.IMPLICIT);
    menuList.append(startLabel, null);
    menuList.append(highScoresLabel, null);
    menuList.append(settingsLabel, null);
    menuList.append(instructionsLabel, null);
    menuList.append(aboutLabel, null);
    menuList.append(exitLabel, null);
    menuList.setCommandListener(this);

    // Build settings menu.
    settingsList = new List("Settings", List.IMPLICIT);
    settingsList.append(soundPrefix +
                        (soundOn ? "on" : "off"), null);
    settingsList.append(vibraPrefix +
                        (vibraOn ? "on" : "off"), null);
    settingsList.append(speedPrefix +
                        (speedLevel == 0 ? "Beginner" :
                         speedLevel == 1 ? "Advanced" : "Pro"), null);
    settingsList.addCommand(backCommand);
    settingsList.setCommandListener(this);
    // Build instructions form.
    instructionsForm = new Form("Instructions");
    instructionsForm.append(
        "Welcome to Grand Prix Pinball presented by Example Mobile!\n\n");
    instructionsForm.append(
        "The basic rules of the game are simple: Try to collect as high a score as possible from the various gadgets of the pinball table and don't let the ball fall to the bottom of the table. You've only got three balls in the beginning. Extra balls are awarded when the score is high enough, the first one at 50,000 points.\n");
    instructionsForm.append(
        "When all the GEAR-lights at the top are lit, the speed in the speedometer increases. The higher the speed is, the higher the scores you get are.\n");
    instructionsForm.append(
        "Lighting up the GO-lights on the left opens the ramp gate. The PIT-lights on the right light up the indicator for a pit stop.\n");
    instructionsForm.append(
        "The shields are the knobs that stop the ball from exiting the table from left and right sides of the table. They are activated by shooting into the ramp when speed is 300 km/h.\n \n");
    instructionsForm.append(
        "Controls:\nFlippers: 1/2/3 or LEFT/DOWN/RIGHT\nShoot: 5 or UP\n");
    instructionsForm.addCommand(backCommand);
    instructionsForm.setCommandListener(this);
    // Build about form.
    aboutForm = new Form("About");
    aboutForm.append("GP Pinball 1.0 Copyright 2002 Example Studio\n\n" +
                     "Presented by\n");
    aboutForm.append(smallLogo);
    aboutForm.append("\nVisit www.sponsor.example/f1");
    aboutForm.addCommand(backCommand);
    aboutForm.setCommandListener(this);
    // Build name input.
    nameInput = new TextBox("New high score", null, 10, TextField.ANY);
    nameInput.addCommand(okCommand);
    nameInput.setCommandListener(this);
  }

  /**
   * Displays the main menu.
   */
  public void showMainMenu() {
    display.setCurrent(menuList);
  }

  /**
   * Command event handler.
   *
   * @param c The command to handle.
   * @param d The Displayable on which this event has occurred.
   */
  public void commandAction(Command c, Displayable d) {
    // Main Menu.
    if (d == menuList) {
      if (c == List.SELECT_COMMAND) {
        int currentItem = menuList.getSelectedIndex();
        String label = menuList.getString(currentItem);
        // Compares by reference. This works because the list strings are the same label objects
        // that were appended or set; an equal string from elsewhere would not match.
        if (label == startLabel) {
          menuList.addCommand(backCommand);
          // Slot 0 becomes Restart and Back is added, so the menu can resume the running game.
          // returnToMenu reverts both changes.
          menuList.set(currentItem, restartLabel, null);
          resetGame();
        }
        else if (label == highScoresLabel) {
          setState(STATE_HIGHSCORE, 0);
          display.setCurrent(this);
        }
        else if (label == settingsLabel) {
          display.setCurrent(settingsList);
        }
        else if (label == instructionsLabel) {
          display.setCurrent(instructionsForm);
        }
        else if (label == aboutLabel) {
          display.setCurrent(aboutForm);
        }
        else if (label == exitLabel) {
          quit();
        }
        else if (label == restartLabel) {
          resetGame();
        }
      }
      else if (c == backCommand) {
        // Back from the menu resumes the game loop in the run state.
        setState(STATE_RUN, 0);
        display.setCurrent(this);
      }
    }
    // Settings menu.
    else if (d == settingsList) {
      if (c == List.SELECT_COMMAND) { // Toggle or scroll setting.
        int currentItem = settingsList.getSelectedIndex();
        String label = settingsList.getString(currentItem);
        if (label.startsWith(soundPrefix)) {
          soundOn = !soundOn;
          saveOptions();
          settingsList.set(currentItem,
                           soundPrefix + (soundOn ? "on" : "off"), null);
        }
        else if (label.startsWith(vibraPrefix)) {
          vibraOn = !vibraOn;
          saveOptions();
          settingsList.set(currentItem,
                           vibraPrefix + (vibraOn ? "on" : "off"), null);
        }
        else if (label.startsWith(speedPrefix)) {
          // Speed cycles 0, 1, 2 and back to 0; each change is stored immediately.
          speedLevel = (speedLevel + 1) % 3;
          saveOptions();
          settingsList.set(currentItem,
                           speedPrefix +
                           (speedLevel == 0 ? "Beginner" :
                            speedLevel == 1 ? "Advanced" : "Pro"), null);
        }
      }
      else if (c == backCommand) {
        display.setCurrent(menuList);
      }
    }
    // Instructions form.
    else if (d == instructionsForm) {
      if (c == backCommand) {
        display.setCurrent(menuList);
      }
    }
    // About form.
    else if (d == aboutForm) {
      if (c == backCommand) {
        display.setCurrent(menuList);
      }
    }
    // Name input form.
    else if (d == nameInput) {
      if (c == okCommand) {
        saveHighScore();
      }
    }
  }

  /**
   * Draws the highscores onscreen, on the image highScoreImage.
   */
  public void drawHighScores() {
    Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                          Font.SIZE_SMALL);
    if (highScoreImage == null) {
      // Created once with room for the header and ten rows; later calls redraw onto the same
      // image.
      highScoreImage = Image.createImage(
          getWidth(), highScoreHeader.getHeight() + 4 + 10 * f.getHeight());
    }
    Graphics g = highScoreImage.getGraphics();
    g.setFont(f);
    g.setColor(0xffffff);
    g.fillRect(0, 0, highScoreImage.getWidth(), highScoreImage.getHeight());
    g.setColor(0);
    g.drawImage(highScoreHeader, 0, 0, Graphics.LEFT | Graphics.TOP);
    int leftX = f.stringWidth("10.");
    int rightX = highScoreImage.getWidth() - f.stringWidth("1");
    int y = highScoreHeader.getHeight() + 4;
    for (int i = 0; i < 10; i++, y += f.getHeight()) {
      g.drawString( (i + 1) + ".", leftX, y, Graphics.TOP | Graphics.RIGHT);
      g.drawString(highScoreNames[i], leftX + 1, y,
                   Graphics.TOP | Graphics.LEFT);
      g.drawString("" + highScoreValues[i], rightX, y,
                   Graphics.TOP | Graphics.RIGHT);
      // Draw a dotted line from the name to the score.
      int startX = (leftX + 5 + 2 + f.stringWidth(highScoreNames[i])) / 5 * 5;
      int endX = rightX -
          f.stringWidth(Integer.toString(highScoreValues[i])) - 2;
      if (startX < endX) {
        for (int x = startX; x < endX; x += 5) {
          g.drawLine(x, y + f.getBaselinePosition(), x,
                     y + f.getBaselinePosition());
        }
      }
    }
  }

  /**
   * Checks if the game score is high enough to get in the high score chart.If
   * yes, displays the name input screen.
   */
  public void checkHighScore() {
    // A score equal to the lowest entry still qualifies, matching the >= test in saveHighScore.
    if (board.score < highScoreValues[9]) {
      returnToMenu();
    }
    else { // Show inuput screen...
      // Switching to the menu state stops the run loop from calling checkHighScore again while the
      // name box is shown.
      setState(STATE_MENU, 0);
      display.setCurrent(nameInput);
    }
  }

  /**
   * Inserts the latest high score in the high score chart.
   */
  public void saveHighScore() {
    String name = nameInput.getString();
    for (int i = 0; i < 10; i++) {
      // Inserts before the first entry the score equals or beats, so ties rank above older
      // entries. The last entry falls off the list.
      if (board.score >= highScoreValues[i]) {
        // Shift the lower hi scores down one step in the highscore chart.
        for (int j = 9; j > i; j--) {
          highScoreValues[j] = highScoreValues[j - 1];
          highScoreNames[j] = highScoreNames[j - 1];
        }
        // Insert new hi score.
        highScoreValues[i] = board.score;
        highScoreNames[i] = name;
        break;
      }
    }
    saveHighScores();
    drawHighScores();
    returnToMenu();
  }

  /**
   * Reads options from the record store.
   */
  public void loadOptions() {
    try {
      // Any failure, such as a missing store on first run, leaves the default settings in place.
      byte[] data = readRecord("Options");
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      // The field order must match saveOptions: two booleans, then an int.
      soundOn = dis.readBoolean();
      vibraOn = dis.readBoolean();
      speedLevel = dis.readInt();
    }
    catch (Exception ex) {
    }
  }

  /**
   * Writes options to the record store.
   */
  public void saveOptions() {
    try {
      ByteArrayOutputStream options = new ByteArrayOutputStream();
      DataOutputStream toRMS = new DataOutputStream(options);
      toRMS.writeBoolean(soundOn);
      toRMS.writeBoolean(vibraOn);
      toRMS.writeInt(speedLevel);
      writeRecord("Options", options.toByteArray());
    }
    catch (Exception ex) {
    }
  }

  /**
   * Reads the high scores from the record store.
   */
  public void loadHighScores() {
    try {
      byte[] data = readRecord("PinballGP");
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      // Reads name then value ten times, in the order saveHighScores writes them. A short or
      // missing record keeps the defaults for the entries not yet read.
      for (int i = 0; i < highScoreValues.length; i++) {
        highScoreNames[i] = dis.readUTF();
        highScoreValues[i] = dis.readInt();
      }
    }
    catch (Exception ex) {
    }
  }

  /**
   * Writes high scores to the record store.
   */
  public void saveHighScores() {
    try {
      ByteArrayOutputStream scores = new ByteArrayOutputStream();
      DataOutputStream toRMS = new DataOutputStream(scores);
      for (int i = 0; i < highScoreValues.length; i++) {
        toRMS.writeUTF(highScoreNames[i]);
        toRMS.writeInt(highScoreValues[i]);
      }
      writeRecord("PinballGP", scores.toByteArray());
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reads the first record from the named record store.
   *
   * @param storeName The name of the record store.
   */
  public static byte[] readRecord(String storeName) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(storeName, false);
    // Only record ID 1 is used; the store is expected to hold a single record.
    byte[] data = rs.getRecord(1);
    rs.closeRecordStore();
    return data;
  }

  /**
   * Writes data into the RMS of the device as a single record.
   *
   * @param storeName The name of the record store.
   * @param data The data to write.
   */
  public static void writeRecord(String storeName, byte[] data) throws
      Exception {
    RecordStore rs = RecordStore.openRecordStore(storeName, true);
    // Overwrite the existing record, or add the first one.
    if (rs.getNumRecords() == 1) {
      rs.setRecord(1, data, 0, data.length);
    }
    else {
      rs.addRecord(data, 0, data.length);
    }
    rs.closeRecordStore();
  }

  /**
   * Vibrates the phone, if vibration is turned on.
   *
   * @param duration The duration of vibration in milliseconds.
   */
  public static void vibrate(int duration) {
    if (vibraOn) {
      Vibrator.triggerVibrator(duration);
    }
  }

  /**
   * Plays a tone with the given duration.
   *
   * @param frequency The frequency of the tone to play.
   * @param duration The duration for the tone.
   */
  public static void playTone(int frequency, int duration) {
    if (soundOn) {
      Sound.playTone(frequency, duration);
    }
  }
}
