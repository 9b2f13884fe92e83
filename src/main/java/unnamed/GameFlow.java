package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles the data(texts, buttons, items and options) to be displayed on the game screen.
 * Based on the binary script file loaded, the command inside data structures are displayed.
 * This class stores the data objects in arrays and maintains them on memory until it can be
 * unloaded.
 *
 */
public final class GameFlow  
{


	// Counters are independent from indexes. Counters are the amount of elements on each kind, while indexes are for accessing elements
	private static int textCount;
    private static int buttonCount;    
    private static int optionCount;
    private static int itemCount;
    private static int slotCount;
    
    /**
     * Each index points into the array of its kind; advanceScript keeps it within 0..count-1, and
     * a count of 0 leaves it at 0.
     */
    private static int textIndex;
    private static int buttonIndex;
    private static int optionIndex;
    private static int itemIndex;
	public static Script script; 
	
	// These arrays here store the objects that will be represented according to the
	// command with the same keyword
    private static TextEntry[] texts;
    private static ButtonEntry[] buttons;
    private static GameState[] options;
    private static PlayerStats[] items;
    private static SlotEntry[]  slots;
	
	
    private static FadeScreen fadeScreen;
    private static boolean advance, drawn, scriptEnded;
    /**
     * Flow states: 0 restarts the fade, 1 runs the script, 2 waits for advance, 3 shows the quit
     * screen, 4 starts the delayed quit, 5 waits out the delay.
     */
    private static int state; 
	
	// Command opcode set through setLastOp
	private static byte lastOp = -1;
    private static boolean skipRequested;
    private static boolean firstRun;
    private static boolean restorePending;
    private static String currentMessage;

	
	// Quit mode chosen for the end of the script
	private static byte mode;
	

    /**
     * Loads the script of the current mission from the host and restarts the flow.
     * @param host the source of the compiled script.
     */
    public static void loadState(GameHost host) {
	DataInputStream stream;
	// A null stream leaves the whole flow as it was, including state, scriptEnded and the indexes.
	if ((stream = host.openMissionStream()) != null) {
	    // The parser copies its strings out of the mission's text table.
	    Assets.loadTexts(GameScreen.getLevelNumber());
	    if (ScriptParser.parse(stream)) {
		itemIndex = 0;
		optionIndex = 0;
		buttonIndex = 0;
		textIndex = 0;
		scriptEnded = false;
	    } else {
		// Unreadable script: go straight to quitting
		scriptEnded = true;
		// Any mode other than 0 makes update go to the quit screen (state 3) instead of the
		// delayed quit.
		mode = 4;
	    }
	    state = 1;
	    drawn = false;
	    skipRequested = false;
	    firstRun = true;
	    // Outside timed mode (a replay from mission select), the first pass of state 1 replays
	    // the script up to the saved position.
	    restorePending = !GameScreen.timedMode;
	    try {
		// The stream is closed whether or not parsing succeeded.
		stream.close();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Clears all data currently being displayed, releasing all its data objects to allow
     * overwriting it with new data.
     */
    public static void reset() {
	// Release script    
	if (script != null) {
	    script.release();
	    script = null;
	}
       
	// Release text elements	
	if(texts != null) {
	    for( int i=0; i < texts.length; i++ ) {
		if(texts[i] != null) {
		    texts[i].release();
		    texts[i] = null;
		}
	    }
	    texts = null;
	}
       
	// Release all button elements   	
	if(buttons != null) {
	    for( int i=0; i < buttons.length; i++ ) {
		if(buttons[i] != null) {
		    buttons[i].release();
		    buttons[i] = null;
		}
	    }
	    buttons = null;
	}
       
	// Release all option elements
	if(options != null) {
	    // Options and items have no release call; only their references are dropped.
	    for( int i=0; i < options.length; i++ ) {	
		if(options[i] != null) {
		    options[i] = null;
		}
	    }
	    options = null;
	}

	// Release all item elements
	if(items != null) {
	    for( int i=0; i < items.length; i++ ) {	
		if(items[i] != null) {
		    items[i] = null;
		}
	    }
	    items = null;
	}
       
	// Release all slot elements
	if(slots != null) {
	    for( int i=0; i < slots.length; i++ ) {	
		if(slots[i] != null) {
		    slots[i].release();
		    slots[i] = null;
		}
	    }
	    slots = null;
	}
       
       
      
	// Counts are zeroed but indexes are not; load resets the indexes after the next successful
	// parse.
	slotCount  =  0;
	itemCount  =  0;
	optionCount = 0;
	buttonCount =  0;
	textCount	= 0;
	
	
	}
	

    /**
     * Releases the fade screen.
     */
    public static void freeFadeScreen() {
	if(fadeScreen != null) {
	    // The reference is nulled so the null checks in the other fade methods report any later
	    // use.
	    FadeScreen.free(fadeScreen);
	    fadeScreen = null;
	}
    }
	

    /**
     * Instantiates the fade screen if it does not exist yet.
     */
    public static void initFadeScreen() {
	if(fadeScreen == null) {
	    // Repeated calls keep the existing instance and its fading progress.
	    fadeScreen = new FadeScreen();
	}
    }
    

    /**
     * Draws the fade effect.
     * @param g the graphical context to be used as a drawable bitmap.
     */
    public static void drawFadeScreen( Graphics g ) {
	if( fadeScreen != null ) {
	    FadeScreen.draw(fadeScreen, g);
	} else {
	    System.out.println("Trying to draw a non-initiated fade screen. Have you executed " +
		    "initFadeScreen()? Are you doing this after freeFadeScreen() been executed?");
	}
    }
	

    /**
     * @return <b>true</b> if the fade screen exists and is fading in, <b>false</b> otherwise.
     */
    public static boolean isFadingIn() {
	// Without a fade screen this is always false, so state 1 never executes a command or leaves
	// that state.
	return ( fadeScreen != null ) && FadeScreen.isFadingIn(fadeScreen);
    }
	

    /**
     * @return <b>true</b> if the fade screen exists and has faded out, <b>false</b> otherwise.
     */
    public static boolean isFadedOut() {
	return ( fadeScreen != null ) && FadeScreen.isFadedOut(fadeScreen);
    }
	
    /**
     * Updates the fade screen.
     */
    public static void updateFadeScreen() {
	if( fadeScreen != null ) {
	    FadeScreen.update(fadeScreen);
	} else {
	    System.out.println("Trying to update a non-initiated fade screen. Have you executed " +
		    "initFadeScreen()? Are you doing this after freeFadeScreen() been executed?");
	}
    }
		

    /**
     * Resets all fading data being managed by the fade object.
     */
    public static void resetFadeScreen() {
	if(fadeScreen != null) {
	    FadeScreen.reset(fadeScreen);
	} else {
	    System.out.println("Trying to reset a non-initiated fade screen. Have you executed " +
		"initFadeScreen()? Are you doing this after freeFadeScreen() been executed?");
	}
    }
	

    /**
     * Runs the flow's state machine: executes the script commands, advances through them and
     * leads to the quit screen once the script has ended.
     */
    public static void update() 
	{
		int      index;
		
	
		// The different states of the flow. 
			switch( state ) 
			{
			
			// Restart the fade before running the next command
			case 0:
				// Clearing drawn lets the next fade-in execute the next command exactly once.
				resetFadeScreen();
			    state = 1;
			    drawn = false;
			    return;
			    
		    // Run the script
		    case 1:
		    		// Load the saved position if coming from the menu's continue option
			if(restorePending) 
			{
			    // Cleared first, so the replay runs at most once per load.
			    restorePending = false;
			    // Skip when no position was saved (op 97, index -1)
			    if( (GameScreen.getSavedOp() != 97) && (GameScreen.getSavedIndex()!=-1)) {
				// Op 97 with index -1 is the default that SettingsStore.loadSettings sets when no
				// saved record exists. index stays 0 unless an item block is passed, in which case
				// items[0] supplies the stats.
				index = 0;
				// Parse through the script until the saved position
				while( (script.getOp() != GameScreen.getSavedOp()) || 
				    (getIndexFor(GameScreen.getSavedOp()) != GameScreen.getSavedIndex()) ) {
				    // advanceScript may overwrite the saved position after an option block, so it
				    // is read before each step and written back after it.
				    byte op = GameScreen.getSavedOp();
				    byte savedIndex = GameScreen.getSavedIndex();
				    // Remember the item index before advanceScript moves past it, so the stats
				    // come from the last item block actually passed.
				    if(script.getOp() == 108) {
					index = itemIndex;
				    }
				    advanceScript();
				    GameScreen.setSavedPosition(op,savedIndex);
				}
				// Restore lives and mood from the last item block passed
				GameScreen.applyStats(items[index].getLives(), (items[index].getMood() == 1));
			    }
			}
			// Execute the current command once the fading has started
			if(!scriptEnded) 
			{
			    // drawn keeps a command from running again on every frame of the same fade-in.
			    if(isFadingIn() && !drawn) 
			    {
				SoundPlayer.setEnabled(true);
					
				// Start the story music on the first run
				if(firstRun) {
					firstRun = false;
					SoundPlayer.play((byte) 1);
				    }
				// This may step through several commands at once, since item blocks and non-type-1
				// button blocks advance and recurse.
				executeCommand();
					// Make sure the same command does not get executed twice
				drawn = true;
			    }
			    // advance is cleared on entering state 2 so that input given before the fade-out
			    // does not skip the next command.
			    if( isFadedOut() ) 
			    {
					state = 2;
					advance = false;
					return;
			    }
			    break;
			}
			// With the script ended, wait for the fade-in before leaving. The delayed quit (4)
			// needs auto quit, mode 0 and no earlier skip. State 5 sets skipRequested and goes
			// back to 0, so the second pass here picks the quit screen (3).
			if(isFadingIn()) 
			{
			    // Delayed quit or quit screen
			    state = GameScreen.isAutoQuit() && !skipRequested && mode == 0 ? 4 : 3;
				return;
			}
			break;
		    // Wait until the current command is done
		    case 2:
			// advance is set by updateText, skipText, abortScript and handleEnd.
			if(advance) 
			{
				// Going through state 0 restarts the fade before state 1 executes the new command.
				advanceScript();
			    state = 0;
			    advance = false;
			    return;
		    }
		    break;
		    // Quit screen
		    case 3:
		
		    	// This state returns without changing state.
		    	GameScreen.endSession();
				Assets.unloadGame();
				MissionCanvas.gameState = 16;
			
				Assets.loadScreen(0);
				GameScreen.stateStartTime = System.currentTimeMillis();
			// Quit screen music depends on the mode
			if(mode == 0)
			    SoundPlayer.play((byte) 1);
			else
			
			    SoundPlayer.play((byte) 2);
			
			    // Mode 0 plays track 1 and every other mode plays track 2 before these flags are
			    // set.
			    GameScreen.quitting = true;
			    GameScreen.setTextVisible(false);
			GameScreen.setBlinkerVisible(false);
			GameScreen.setWaitingInput(false);
			GameScreen.setOptionsVisible(false);
			return;
		    
		    // Delayed quit
		    case 4:
				GameScreen.endSession();
			// Set timestamp for delayed quit screen
			GameScreen.delayedQuit = true;
			    // This timestamp starts the 4000 ms wait checked in state 5.
			    GameScreen.stateStartTime = System.currentTimeMillis();
			// Continue in next state
			state = 5;	
			    advance = false;
			    return;
		    
		    case 5:
			// Continue to quit screen after 4 seconds or after input
			if( (System.currentTimeMillis() - GameScreen.stateStartTime > 4000) ||
			    advance ) {
			// This makes the next pass of state 1 choose the quit screen instead of another
			// delayed quit.
			skipRequested = true;
			state = 0;
		    }
			break;
		    
		    
		    }
    }
    

    /**
     * Executes the command the script is currently at.
     */
	private static void executeCommand() 
	{
	    int index;
	    String   text;
	    Image    middleImage;
	    Image    textImage;
	    // Only the option block sets the blinker flag again, so every other command leaves it
	    // false.
	    GameScreen.blinkerOnButton = false;
		
		if(script != null) 
		{
			switch( script.getOp() ) 
			{
		    
		    	// Text block
		    	case 100:
			
				// showSlot below may overwrite this with the type taken from the slot's layout.
				GameScreen.middleImageType = 0;
			
				MissionCanvas.gameState = 7;
			
				GameScreen.setTextVisible(true);
				GameScreen.setOptionsVisible(false);
				GameScreen.setWaitingInput(false);
			
				// The slot is applied before the text is laid out.
				showSlot(texts[textIndex].getSlot());
			
			    // A negative position is scrolled once before the text is read.
			    if( TextEntry.getPosition(texts[textIndex]) < 0 ) 
			    {
				    texts[textIndex].scroll();
			    }
				
			    text         = texts[textIndex].getText();
			    middleImage  = Assets.getMiddleImage(texts[textIndex].getImageId());
			    textImage    = Assets.getTextImage(texts[textIndex].getImageId());
				
			    if( text != null ) 
			    {
					// Leave room for the middle image beside the text
				    if( middleImage != null ) 
				    {
						// The text width leaves room for the image plus 32 px. For example, a 64
						// px wide image gives 320 - 64 - 32 = 224, and no image gives 288 (320 -
						// 32).
						TextLayout.setText(text, Assets.textFont, 320 - middleImage.getWidth() - 32, 52, Assets.language);
				    } 
				    else 
				    {
					    TextLayout.setText(text, Assets.textFont, 288, 52, Assets.language);
				    }
					GameScreen.setMiddleImage(middleImage);
					GameScreen.setTextImage(textImage);
						
			    } 
			    else 
			    {
					// No text has been fetched for the current textblock
					TextLayout.setText("...", Assets.textFont, 288, 52, Assets.language);
					GameScreen.setMiddleImage(middleImage);
					GameScreen.setTextImage(textImage);
					System.err.println("Text not loaded");
			    }
			    break;
			
		    	// Item block
		    	case 108:
			GameScreen.refreshStatus();
			Assets.refresh();
			
			// Keep the checkpoint while applying the item's stats
			index = GameScreen.checkpoint;
			GameScreen.applyStats(items[itemIndex].getLives(), (items[itemIndex].getMood() == 1));
			GameScreen.checkpoint = index;
			showSlot(items[itemIndex].getSlot());
			// Item blocks need no input, go on with the next command
			advanceScript();
			// Each consecutive item block adds one more level of recursion.
			executeCommand();
			break;
				
			// Button block
			case 112:
				
				// The message is taken before the type check. After a recursion, drawMessage shows
				// whichever button text was stored last.
				currentMessage = buttons[buttonIndex].getText();
			    // Only type 1 buttons stop the flow. Other buttons are passed over straight away.
			    if( buttons[buttonIndex].getType() == 1 ) 
			    {
					GameScreen.middleImageType = 0;
					MissionCanvas.gameState = 8;
					GameScreen.setTextVisible(false);
					GameScreen.setOptionsVisible(false);
					GameScreen.setWaitingInput(false);
					SoundPlayer.play((byte) 3);
			    } 
			    else 
			    {
					// Try next command
					advanceScript();
					executeCommand();
			    }
			    // Always draw the message (again)
				drawMessage();
			    break;
			
		    	// Option block
		    	case 116:
			
				// Show blinker on screen	
				GameScreen.blinkerOnButton = (options[optionIndex].getState() == 1);
				// A blinker state of 1 places the blinker on the button; any other value places it
				// on the blinker symbols.
				GameScreen.setOptionTime(options[optionIndex].getTimer());
				
				MissionCanvas.gameState = 7;
				GameScreen.setTextVisible(false);
				GameScreen.setOptionsVisible(true);
				GameScreen.setBlinkerVisible(true);
				showSlot(options[optionIndex].getSlot());
				
				if(GameScreen.blinkerOnButton ) 
				{
				    // Place blinker on button
				    GameScreen.animationPos[0][0].set(new MathUtil(((options[optionIndex].getXPos()))).mul(Assets.scale));
				    GameScreen.animationPos[0][1].set(new MathUtil(((options[optionIndex].getYPos()))).mul(Assets.scale));
				} 
				else 
				{
				    // Place blinker on blinker symbols if default
				    GameScreen.blinkerX.set(new MathUtil(((options[optionIndex].getXPos()))).mul(Assets.scale));
				    GameScreen.blinkerY.set(new MathUtil(((options[optionIndex].getYPos()))).mul(Assets.scale));
				    
				}
				
				SoundPlayer.play((byte) 3);
				
				// A sound id of -1 is played in addition when musicPause is positive.
				if(GameScreen.musicPause > 0)
				    	SoundPlayer.play((byte)-1);
				    
				    GameScreen.setWaitingInput(true);
				    break;
				    
				    default:
				    	break;
			}
			
		    
		}	
		// Request a redraw
		
		    	GameScreen.repaintBottom = true;
			
		    	
		    	// The redraw flags are set for every call, including an unknown opcode or a null
		    	// script.
		    	GameScreen.repaintAll = true;
	
	}
    /**
     * Displays the information linked to a particular slot in the screen.
     * @param index is the current slot to be displayed.
     */
    private static void showSlot( int index ) 
    {
    	// Restart the animation from its first frame
    	GameScreen.animFrame[0] = 0;
		// The frame counter is reset before the range check, so it is reset even when the slot
		// index is invalid.
		if( GameScreen.animLength[0] == 24 )
		{
			GameScreen.animLength[0] = GameScreen.toPixels(MathUtil.ZERO);
		}
	
		// slots must not be null here. Any index outside 0..slots.length-1, such as -1, only
		// resets the animation.
		if( (index < 0) ||
			(index >= slots.length) ) 
		{
			// Return on missing slot information
		    	return;
		}
			
		if( SlotEntry.getLayout(slots[index]) != null ) 
		{
			// Middle image position
			GameScreen.middleX.set(new MathUtil(((SlotEntry.getLayout(slots[index]).getPosX()))).mul(Assets.scale));
			GameScreen.middleY.set(new MathUtil(((SlotEntry.getLayout(slots[index]).getPosY()))).mul(Assets.scale));
			// A motion of 0 selects a still image (type 0); any other value selects a moving
			// image (type 1).
			GameScreen.middleImageType = (byte)(SlotEntry.getLayout(slots[index]).getMotion() == 0 ? 0 : 1);
			if(GameScreen.middleImageType == 0) 	// Still image
			{
			    	// For still images, height is used as the size and width as the frame count,
			    	// truncated to a byte.
			    	GameScreen.middleSize = GameScreen.toPixels(new MathUtil(SlotEntry.getLayout(slots[index]).getHeight()));
			    	GameScreen.middleFrames =(byte)SlotEntry.getLayout(slots[index]).getWidth();
			    	GameScreen.frameTimer.set(MathUtil.ZERO);
			    	GameScreen.moveSpeed.set(MathUtil.ZERO);
			    
			} 
			else 			    			// Moving image
			{
				
				GameScreen.moveCount = SlotEntry.getLayout(slots[index]).getWidth();
			    	GameScreen.moveOffset.set(new MathUtil(((SlotEntry.getLayout(slots[index]).getHeight()))));
			    	// duration is a percentage of 5000. For example, 50 gives 2500 and 1 gives 50,
			    	// with integer division.
			    	GameScreen.moveDuration = ((SlotEntry.getLayout(slots[index]).getDuration() * 5000) / 100);
			    	// speed is scaled by 4/100, so 25 gives 1.
			    	GameScreen.moveSpeed.set(new MathUtil(((SlotEntry.getLayout(slots[index]).getSpeed()))).mul(4L).div(100L));
					
				}
			    
		    }
			
		// Animation image
		if( SlotEntry.getAnimation(slots[index]) != null ) 
		{
				    	
			GameScreen.animationPos[0][0].set(new MathUtil(((SlotEntry.getAnimation(slots[index]).getOffsetX()))).mul(Assets.scale));
		    	GameScreen.animationPos[0][1].set(new MathUtil(((SlotEntry.getAnimation(slots[index]).getOffsetY()))).mul(Assets.scale));
		    	GameScreen.animLength[0] = GameScreen.toPixels(new MathUtil(((SlotEntry.getAnimation(slots[index]).getLength()))));
		    	GameScreen.animType[0] = SlotEntry.getAnimation(slots[index]).getKind();
		    	  
			}
		// Lower middle image button
		if( SlotEntry.getLowerButton(slots[index]) != null )
		{
		    
		    	GameScreen.lowerButtonPos[0].set(new MathUtil(SlotEntry.getLowerButton(slots[index]).getOffsetX()).mul(Assets.scale));
			GameScreen.lowerButtonPos[1].set(new MathUtil(((SlotEntry.getLowerButton(slots[index]).getOffsetY()))).mul(Assets.scale));
		    	// This overwrites the moveOffset set by a moving-image layout above.
		    	GameScreen.moveOffset.set(new MathUtil(((SlotEntry.getLowerButton(slots[index]).getLength()))));
		    
		}
		// Button images
		if( SlotEntry.getButtons(slots[index]) != null ) 
		{
			    	
		    	// The count is truncated to a byte. buttonPos, buttonImage, buttonState and
		    	// buttonSize need at least this many entries.
		    	GameScreen.buttonCount = (byte)SlotEntry.getButtons(slots[index]).length;
		    
		    	// Buttons are reset before they are filled, so a slot with fewer buttons does not
		    	// keep the rows of the previous slot.
		    	GameScreen.resetButtons();
		    
			for( int row=0; row < SlotEntry.getButtons(slots[index]).length; row++ )
			{
				GameScreen.buttonPos[row][0].set(new MathUtil(((SlotEntry.getButtons(slots[index])[row].getX()))).mul(Assets.scale));
				GameScreen.buttonPos[row][1].set(new MathUtil(((SlotEntry.getButtons(slots[index])[row].getY()))).mul(Assets.scale));
			    	GameScreen.buttonImage[row] = SlotEntry.getButtons(slots[index])[row].getImage();
			    	GameScreen.buttonState[row] = SlotEntry.getButtons(slots[index])[row].getState();
			    	GameScreen.buttonSize[row].set(new MathUtil(((SlotEntry.getButtons(slots[index])[row].getSize()))));
				    
		    	}
			
		   
		}
			
    }
	

    /**
     * Draws the message of the current button command in the middle of the screen.
     */
    public static void drawMessage() 
    {
		// The message box is 160 x 120 and uses the message font, not the text font.
		TextLayout.setText(currentMessage, Assets.messageFont, 160, 120, Assets.language);
    }
    

    /**
     * Parses through the script and checks which command is currently on hold. Then, the index corresponding
     * to the type of action in question is incremented so it points to the next command.
     */
    private static void advanceScript()
	{
		int      index = 0;
		
		// Advance to next item
		switch( script.getOp() ) 
		{
		    // Each index stops at count - 1. For example, with a count of 3 the index goes 0, 1,
		    // 2, 2. A count of 0 leaves it at 0.
		    case 100:
		    	// Stays at the last element once the counter is reached
				textIndex = (textIndex < textCount - 1 ? textIndex + 1 : textIndex); 
			break;
		    
		    case 108:
			itemIndex =  (itemIndex < itemCount - 1 ? itemIndex + 1 : itemIndex);
			break;
		    
		    case 112:
			buttonIndex = (buttonIndex < buttonCount - 1 ? buttonIndex + 1 : buttonIndex);
			break;
	
		    case 116:
			optionIndex = (optionIndex < optionCount - 1 ? optionIndex + 1 : optionIndex);
		// A non-zero index marks that an option block was passed outside timed mode.
		index = (!GameScreen.timedMode ? 1 : 0);
			break;
		    }
		    script.next();
		    // Remember the position reached after an option block
		    if( (index != 0) &&
			(script.getOp() != 116) )
	    {
		    	// The position is saved only after an option block that is followed by a
		    	// non-option command. The index is cast to a byte, so values above 127 wrap to
		    	// negative.
		    	GameScreen.setSavedPosition(script.getOp(), (byte)getIndexFor(script.getOp()));
	    }

		// The end is checked after next(), so the command just advanced past has already been
		// counted.
		if( script.isEnded() ) 
		{
		
			scriptEnded = true;
	
		}
	}
    

    /**
     * Retrieves the object corresponding to the currently on hold command in the script flow.
     * @param op is the currently on hold command.
     * @return the index for the intended data structure where the instruction was loaded into.
     */
    private static int getIndexFor(byte op) 
    {
		switch(op)
		{
			case 108:
				return itemIndex;
			case 112:
				return buttonIndex;
			case 116:
				return optionIndex;
			case 100:
			// Any unknown opcode falls back to the text index.
			default:
				return textIndex;
		}
    }
	

    /**
     * @return the quit mode chosen for the end of the flow.
     */
    public static byte getMode() {
	return mode;
    }
		

    /**
     * Lets the text scrolling to move down if there's more dialog for the current intended action.
     */
    public static void updateText() 
	{
    	int previous;
    	String text;
    	Image middleImage;
		Image textImage;
		
		// When the layout cannot scroll further, the entry moves to its next part. If the position
		// stays the same, the text is finished.
		if( TextLayout.isAtBottom() ) 
		{
			previous = TextEntry.getPosition(texts[textIndex]);
		    texts[textIndex].scroll();
		    
			// The text and images are fetched before the end check, even though they go unused
			// when the text has ended.
			text = texts[textIndex].getText();
			middleImage = Assets.getMiddleImage(texts[textIndex].getImageId());
		    textImage = Assets.getTextImage(texts[textIndex].getImageId());
			
			    		// An unchanged position means the entry has no more parts, so the flow
			    		// advances.
			    		if( previous == TextEntry.getPosition(texts[textIndex]) ) 
			    		{
						   // Text scrolling has reached its end
							advance = true;
					    	return;
			    		}
			    		
			    		if( middleImage != null ) 
			    		{
							TextLayout.setText(text, Assets.textFont, 320 - middleImage.getWidth() - 32, 52, Assets.language);
				    	} 
				    	else 
				    	{
				        // Text without any middle images beside
				    	TextLayout.setText(text, Assets.textFont, 288, 52, Assets.language);
				    }
					GameScreen.setMiddleImage(middleImage);
					GameScreen.setTextImage(textImage);
		    	
		    
		    } 
		    	else 
		    	{
			// Otherwise keep scrolling within the text that is already laid out.
			TextLayout.scrollDown();
		    }
    }
    

    /**
     * Ends the text that is currently being shown so the flow moves on.
     */
    public static void skipText() 
    {
	    	GameScreen.setWaitingInput(false);
	    	GameScreen.setOptionsVisible(false);
	    	advance = true;
    }
	

    /**
     * Quits the option being displayed and moves on.
     */
    public static void abortScript() 
    {
	    	GameScreen.animFrame[0] = 9;
			GameScreen.setWaitingInput(false);
			GameScreen.setOptionsVisible(false);
			advance = true;
    }
    

    /**
     * Special handler for completing action depending on the command's state and the expected result.
     */
    public static void handleEnd() 
    {
		// Move on if a button command is active
		if( script.getOp() == 112 ) 
		{
	    	// A button command waits for this call to move on; any other command only returns to
	    	// the session screen state.
	    	advance = true;
		} 
		else 
		{
	    	// Return to the session screen
	    	MissionCanvas.gameState = 7;
	    
		}
			
    }
    

    /**
     * Ends the script and selects the first quit mode.
     */
    public static void startMode1() {
        // State 0 restarts the fade. State 1 then sees scriptEnded, and because mode is not 0 it
        // goes to the quit screen.
        scriptEnded = true;
        state       = 0;
        mode        = 1;
	GameScreen.setWaitingInput(false);
    }
	

    /**
     * Ends the script and selects the second quit mode.
     */
    public static void startMode2() {
        scriptEnded = true;
        state       = 0;
        mode        = 2;
	GameScreen.setWaitingInput(false);
    }
	

    /**
     * Ends the script and selects the third quit mode.
     */
    public static void startMode3() {
        scriptEnded = true;
        state       = 0;
        mode        = 3;
	GameScreen.setWaitingInput(false);
    }
	

    /**
     * Removes any pointers to currently in use modes.
     */
    public static void clearMode() {
	// Mode 0 allows the delayed quit and selects track 1 on the quit screen.
	mode = 0;
    }
	

    /**
     * @return <b>true</b> meaning it's about an option command, <b>false</b> otherwise.
     */
    public static boolean isOptionCommand() {
	// lastOp changes only through setLastOp and is independent of script.getOp().
	return lastOp == 116;
    }

	/**
	 * The setters return their argument, so they can be used inside expressions.
	 */
	static byte setLastOp(byte value) 
	{
		lastOp = value;
		return value;
	}

	static int setTextCount(int value) 
	{
		textCount = value;
		return value;
	}

	static int setButtonCount(int value) {
		buttonCount = value;
		return value;
	}

	static int setOptionCount(int value) {
		optionCount = value;
		return value;
	}

	static int setItemCount(int value) {
		itemCount = value;
		return value;
	}

	static int setSlotCount(int value) {
		slotCount = value;
		return value;
	}

	static int getTextCount() {
		return textCount;
	}

	static TextEntry[] getTexts() {
		return texts;
	}

	static TextEntry[] setTexts(TextEntry[] value) {
		texts = value;
		return value;
	}

	static int getButtonCount() {
		return buttonCount;
	}

	static ButtonEntry[] getButtons() {
		return buttons;
	}

	static ButtonEntry[] setButtons(ButtonEntry[] value) {
		buttons = value;
		return value;
	}

	static int getOptionCount() {
		return optionCount;
	}

	static GameState[] getOptions() {
		return options;
	}

	static GameState[] setOptions(GameState[] value) {
		options = value;
		return value;
	}

	static int getItemCount() {
		return itemCount;
	}

	static PlayerStats[] getItems() {
		return items;
	}

	static PlayerStats[] setItems(PlayerStats[] value) {
		items = value;
		return value;
	}

	static int getSlotCount() {
		return slotCount;
	}

	static SlotEntry[] getSlots() {
		return slots;
	}

	static SlotEntry[] setSlots(SlotEntry[] value) {
		slots = value;
		return value;
	}
}
