/*
 * Runs the in-game pause menu and its sub-screens. handleKeys reads latched key bits from
 * PopupWandView and either moves the shared static selection or switches screens. drawMenu paints
 * whichever screen the static state field names, so both methods must agree on state and
 * selectedIndex2. Two pause layouts exist, chosen by GameData.menuChoice: six entries when it is 0
 * and seven otherwise, where the extra entry opens the return-to-workshop confirmation 156.
 * drawMenu also installs Game.gameScreen.levelList, which the pause screen's key wrapping reads,
 * so a frame must be drawn before keys are handled on screen 150.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class TextRenderer {
	private static int stage;
	/**
	 * Flipped per selected row on screen 151 through setOptionValue, so only indices 0 and 1 are
	 * touched; drawMenu shows the values held in Game.gameScreen.flags.
	 */
	byte[] flags = { 1, 1 }; // Option toggles shown on screen 151
	private boolean active;
	public static int pageIndex;
	public static int screenWidth;
	public static int carLane;
	
	public long[] timers = new long[10];
	
	/**
	 * Screens 150 to 156 are handled here; for any other value handleKeys does nothing and
	 * drawMenu paints only the background panel.
	 */
	public static int state; // Current menu screen ID
	/**
	 * Shared by every screen. Each handler wraps it into that screen's range: 0 to list length
	 * minus 1 on the pause menu and 0 to 1 on the confirmations. drawMenu highlights the row equal
	 * to it.
	 */
	private static int selectedIndex2; // Current menu selection
	private static int selectedSubIndex;
	public Image animationImage;
	/**
	 * Passed to loadStats when the workshop confirmation is accepted; nothing shown changes it
	 * from 0.
	 */
	private int currentIndex2 = 0;
	private static int difficulty;
	short[][] frameRegions = null;
	short bonusScore;
	public static String titleText;
	public static String cancelLabel;
	public static String aboutText;
	private static String backLabel;
	private static String[] optionNames;
	private static String helpContent;
	private static String labelA;
	private static String labelB;
	private static String labelC;
	private static String labelE;
	private static String cancelText;
	private static String onText;
	private static String offText;
	/**
	 * Null until drawMenu first paints screen 150 and points the Game.gameScreen copy at
	 * choiceLabelsA or choiceLabelsB; handleKeys reads that copy's length for wrapping.
	 */
	private String[] levelList = null; // Entries of the current menu
	private static Image cursorImage2;
	private static Image bonusOverlay; // Selection cursor image
	
	public static int charWidth; // Glyph size used for text layout
	
	/**
	 * Copies consecutive resource strings into every slot, with dest[i] receiving string
	 * resIdOffset + i; an array of 3 with offset 40 gets ids 40, 41 and 42.
	 */
	public static void fillStrings(String[] dest, int resIdOffset) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = ResourceLoader.getString(resIdOffset + i);
		}
	}
	
	/**
	 * Leaves dest[0] untouched and fills from slot 1, shifting ids down by one: with length 3 and
	 * offset 40, dest[1] gets id 40 and dest[2] gets id 41.
	 */
	private static void fillStringsRange(String[] dest, int resIdOffset, int startIndex) {
		for (int i = 1; i < dest.length; i++) {
			dest[i] = ResourceLoader.getString(resIdOffset + i - 1);
		}
	}
	
	/**
	 * Dispatches latched keys for the current screen. The first branch serves the six-entry pause
	 * layout (menuChoice 0) and returns early. The second serves the seven-entry layout, whose
	 * extra entry 2 shifts options, screen 152, screen 155 and quit down by one index.
	 */
	public final void handleKeys() {
		// Never reassigned, so both exit paths below set screenWidth and carLane to 0.
		int newStage = 0;
		if ((GameData.menuChoice) == 0) {
			switch (state) {
			case 150: { // Pause menu
				// Bits 8 or 4096 move up; decrementing below 0 wraps to the last entry, for
				// example from 0 to 5 with six labels.
				if ((PopupWandView.isLatched(8) || PopupWandView.isLatched(4096))) {
					if (--selectedIndex2 < 0) {
						// Wrap around
						selectedIndex2 = Game.gameScreen.levelList.length - 1;
					}
				} else if ((PopupWandView.isLatched(16) || PopupWandView.isLatched(262144))) {
					// Bits 16 or 262144 move down, wrapping past the last entry back to 0.
					if (++selectedIndex2 >= Game.gameScreen.levelList.length) {
						// Wrap around
						selectedIndex2 = 0;
					}
				} else if ((PopupWandView.isLatched(32) || PopupWandView.isLatched(2)
						|| PopupWandView.isLatched(32768))) {
					// Bits 32, 2 or 32768 confirm the highlighted entry.
					switch (selectedIndex2) {
					case 0: // Resume game
						// Resuming clears the suspended flag and, except on platforms whose name
						// starts with NokiaN73, plays sound 2 + difficulty / 2 with the flag true;
						// difficulty 3 gives 2 + 1 = 3 by integer division.
						Game.suspended = false;
						if (!Game.platform
								.startsWith("NokiaN73")) {
							SoundPlayer
							.playSound(
									2 + GameData.difficulty
									/ 2,
									true);
						}
						break;
					case 1:
						// Entry 1 opens the return-to-main-menu confirmation.
						setScreen(153);
						break;
					case 2:
						// On NokiaN73 the options screen starts on row 1, because drawMenu hides
						// row 0 there and the up and down keys do not move the selection.
						setScreen(151);
						if (Game.platform
								.startsWith("NokiaN73")) {
							selectedIndex2 = 1;
						}
						selectedSubIndex = 0;
						break;
					case 3:
						setScreen(152);
						break;
					case 4:
						setScreen(155);
						break;
					case 5: // Quit confirmation
						setScreen(154);
						break;
					}
				}
				break;
			}
			case 151: // Option toggles
				// Bit 4 leaves the options screen and returns to the pause menu.
				if ((PopupWandView.isLatched(4))) {
					setScreen(150);
				} else if ((PopupWandView.isLatched(8)) || (PopupWandView.isLatched(4096))) {
					// The selection moves only off NokiaN73, but the wrap check still runs and
					// keeps the index within optionNames.
					if (!Game.platform
							.startsWith("NokiaN73")) {
						selectedIndex2--;
					}
					if (selectedIndex2 < 0) {
						selectedIndex2 = optionNames.length - 1;
					}
				} else if ((PopupWandView.isLatched(16)) || (PopupWandView.isLatched(262144))) {
					if (!Game.platform
							.startsWith("NokiaN73")) {
						selectedIndex2++;
					}
					if (selectedIndex2 >= optionNames.length) {
						selectedIndex2 = 0;
					}
				} else if ((PopupWandView.isLatched(64)) || (PopupWandView.isLatched(128))
						|| (PopupWandView.isLatched(16384)) || (PopupWandView.isLatched(65536))) {
					// Bits 64, 128, 16384 or 65536 flip the highlighted option; a flag of 0
					// becomes 1 and any other value becomes 0.
					if (flags[selectedIndex2] == 0) {
						setOptionValue(selectedIndex2, 1);
					} else {
						setOptionValue(selectedIndex2, 0);
					}
				}
				break;
			case 152: {
				// Screen 152 responds only to bit 4, which returns to the pause menu.
				if ((PopupWandView.isLatched(4))) {
					setScreen(150);
					break;
				}
				break;
			}
			case 153: { // Return-to-main-menu confirmation
				// With two choices every direction key toggles, because incrementing past 1 wraps
				// to 0, so up and down behave alike.
				if ((PopupWandView.isLatched(8)) || (PopupWandView.isLatched(16))
						|| (PopupWandView.isLatched(4096))
						|| (PopupWandView.isLatched(262144))) {
					selectedIndex2++;
					if (selectedIndex2 > 1) {
						selectedIndex2 = 0;
					}
				} else if ((PopupWandView.isLatched(32)) || (PopupWandView.isLatched(2))
						|| (PopupWandView.isLatched(32768))) {
					// Choice 0 goes back to the pause menu; choice 1 leaves the game for the main
					// menu.
					if (selectedIndex2 == 0) {
						setScreen(150);
					} else {
						returnToMainMenu();
					}
				}
				break;
			}
			case 154: { // Quit confirmation
				if ((PopupWandView.isLatched(8)) || (PopupWandView.isLatched(16))
						|| (PopupWandView.isLatched(4096))
						|| (PopupWandView.isLatched(262144))) {
					selectedIndex2++;
					if (selectedIndex2 > 1) {
						selectedIndex2 = 0;
					}
				} else if ((PopupWandView.isLatched(32)) || (PopupWandView.isLatched(2))
						|| (PopupWandView.isLatched(32768))) {
					if (selectedIndex2 == 0) {
						setScreen(150);
					} else {
						// Choice 1 shuts the application down by calling destroyApp(true) and then
						// notifyDestroyed on the MIDlet.
						GameEngine.midlet.destroyApp(true);
						((MIDlet) (GameEngine.midlet))
						.notifyDestroyed();
					}
				}
				break;
			}
			case 155: {
				// Uses the same two-way toggle as the other confirmations.
				if ((PopupWandView.isLatched(8)) || (PopupWandView.isLatched(16))
						|| (PopupWandView.isLatched(4096))
						|| (true == PopupWandView.isLatched(262144))) {
					selectedIndex2++;
					if (selectedIndex2 > 1) {
						selectedIndex2 = 0;
					}
				} else if ((PopupWandView.isLatched(32)) || (PopupWandView.isLatched(2))
						|| (PopupWandView.isLatched(32768))) {
					if (selectedIndex2 == 0) {
						// Choice 0 returns to the pause menu through Game.gameScreen rather than
						// through this instance.
						Game.gameScreen.setScreen(150);
					} else {
						// Choice 1 resumes, clears the menu, sets game state 5, switches to screen
						// 120 and starts progress 15. It then records page 101 and zeroes
						// screenWidth and carLane.
						Game.suspended = false;
						Game.menu.clearMenu();
						Game.setState(5);
						setScreen(120);
						Game.startProgress(15);
						pageIndex = 101;
						screenWidth = carLane = newStage;
					}
				}
				break;
			}
			}
			
			return;
		}
		
		// Seven-entry layout used when menuChoice is nonzero; screens 151 to 155 behave as in the
		// branch above.
		switch (state) {
		case 150: { // Pause menu
			if ((PopupWandView.isLatched(8)) || (PopupWandView.isLatched(4096))) {
				if (--selectedIndex2 < 0) {
					// Wrap around
					selectedIndex2 = Game.gameScreen.levelList.length - 1;
				}
			} else if ((PopupWandView.isLatched(16)) || (PopupWandView.isLatched(262144))) {
				if (++selectedIndex2 >= Game.gameScreen.levelList.length) {
					// Wrap around
					selectedIndex2 = 0;
				}
			} else if ((PopupWandView.isLatched(32)) || (PopupWandView.isLatched(2))
					|| (PopupWandView.isLatched(32768))) {
				// Entries map as 0 resume, 1 main-menu confirmation, 2 workshop confirmation, 3
				// options, 4 screen 152, 5 screen 155 and 6 quit.
				switch (selectedIndex2) {
				case 0: // Resume game
					Game.suspended = false;
					if (!Game.platform
							.startsWith("NokiaN73")) {
						SoundPlayer
						.playSound(
								2 + GameData.difficulty
								/ 2,
								true);
					}
					break;
				case 1:
					setScreen(153);
					break;
				case 2: // Return-to-workshop confirmation
					setScreen(156);
					break;
				case 3:
					setScreen(151);
					if (Game.platform
							.startsWith("NokiaN73")) {
						selectedIndex2 = 1;
					}
					selectedSubIndex = 0;
					break;
				case 4:
					setScreen(152);
					break;
				case 5:
					setScreen(155);
					break;
				case 6: // Quit confirmation
					setScreen(154);
					break;
				}
			}
			break;
		}
		case 151: // Option toggles
			if ((PopupWandView.isLatched(4))) {
				setScreen(150);
			} else if ((PopupWandView.isLatched(8)) || (PopupWandView.isLatched(4096))) {
				if (!Game.platform
						.startsWith("NokiaN73")) {
					selectedIndex2--;
				}
				if (selectedIndex2 < 0) {
					selectedIndex2 = optionNames.length - 1;
				}
			} else if ((PopupWandView.isLatched(16)) || (PopupWandView.isLatched(262144))) {
				if (!Game.platform
						.startsWith("NokiaN73")) {
					selectedIndex2++;
				}
				if (selectedIndex2 >= optionNames.length) {
					selectedIndex2 = 0;
				}
			} else if ((PopupWandView.isLatched(64)) || (PopupWandView.isLatched(128))
					|| (PopupWandView.isLatched(16384)) || (PopupWandView.isLatched(65536))) {
				if (flags[selectedIndex2] == 0) {
					setOptionValue(selectedIndex2, 1);
				} else {
					setOptionValue(selectedIndex2, 0);
				}
			}
			break;
		case 152:
			if ((PopupWandView.isLatched(4))) {
				setScreen(150);
				break;
			}
			break;
		case 153: // Return-to-main-menu confirmation
			if ((PopupWandView.isLatched(8)) || (PopupWandView.isLatched(16))
					|| (PopupWandView.isLatched(4096))
					|| (PopupWandView.isLatched(262144))) {
				selectedIndex2++;
				if (selectedIndex2 > 1) {
					selectedIndex2 = 0;
				}
			} else if ((PopupWandView.isLatched(32)) || (PopupWandView.isLatched(2))
					|| (PopupWandView.isLatched(32768))) {
				if (selectedIndex2 == 0) {
					setScreen(150);
				} else {
					returnToMainMenu();
				}
			}
			break;
		case 154: // Quit confirmation
			if ((PopupWandView.isLatched(8)) || (PopupWandView.isLatched(16))
					|| (PopupWandView.isLatched(4096))
					|| (PopupWandView.isLatched(262144))) {
				selectedIndex2++;
				if (selectedIndex2 > 1) {
					selectedIndex2 = 0;
				}
			} else if ((PopupWandView.isLatched(32)) || (PopupWandView.isLatched(2))
					|| (PopupWandView.isLatched(32768))) {
				if (selectedIndex2 == 0) {
					setScreen(150);
				} else {
					GameEngine.midlet.destroyApp(true);
					((MIDlet) (GameEngine.midlet))
					.notifyDestroyed();
				}
			}
			break;
		case 155:
			if ((PopupWandView.isLatched(8)) || (PopupWandView.isLatched(16))
					|| (PopupWandView.isLatched(4096))
					|| (true == PopupWandView.isLatched(262144))) {
				selectedIndex2++;
				if (selectedIndex2 > 1) {
					selectedIndex2 = 0;
				}
			} else if ((PopupWandView.isLatched(32)) || (PopupWandView.isLatched(2))
					|| (PopupWandView.isLatched(32768))) {
				if (selectedIndex2 == 0) {
					Game.gameScreen.setScreen(150);
				} else {
					Game.suspended = false;
					Game.menu.clearMenu();
					Game.setState(5);
					setScreen(120);
					Game.startProgress(15);
					pageIndex = 101;
					screenWidth = carLane = newStage;
				}
			}
			break;
		case 156: // Return-to-workshop confirmation
			if ((PopupWandView.isLatched(8)) || (PopupWandView.isLatched(16))
					|| (PopupWandView.isLatched(4096))
					|| (PopupWandView.isLatched(262144))) {
				selectedIndex2++;
				if (selectedIndex2 > 1) {
					selectedIndex2 = 0;
				}
			} else if ((PopupWandView.isLatched(32)) || (PopupWandView.isLatched(2))
					|| (PopupWandView.isLatched(32768))) {
				if (selectedIndex2 == 0) {
					setScreen(150);
				} else {
					if (selectedIndex2 == 0) {
						Game.gameScreen.setScreen(150);
					} else {
						// Accepting takes the same exit as screen 155, but records page 202 and
						// loads the stats for currentIndex2.
						Game.suspended = false;
						Game.menu.clearMenu();
						Game.setState(5);
						setScreen(120);
						Game.startProgress(15);
						pageIndex = 202;
						screenWidth = carLane = newStage;
						loadStats(currentIndex2);
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Leaves the paused game for the main menu in a fixed order: it clears the suspended flag and
	 * the menu, sets game state 7, sets screen state 204, starts progress 55 and then reloads
	 * images.
	 */
	private static void returnToMainMenu() {
		Game.suspended = false;
		Game.menu.clearMenu();
		Game.setState(7);
		GameData.screenState = 204;
		Game.startProgress(55);
		Game.loadImages();
	}
	
	/**
	 * Paints a fixed panel and then the screen named by state. The selected row is marked by the
	 * overlay image with a rotated copy beside it. Text x positions assume every glyph is
	 * charWidth wide.
	 */
	public static void drawMenu(Graphics g) {
		int lineHeight = TextRenderer.charWidth;
		// Spreads six rows over 140 pixels, dividing the leftover space among five gaps; charWidth
		// 12 gives (140 - 72) / 5 = 13. The value turns negative once charWidth exceeds 24,
		// because Java division truncates toward zero.
		int margin = (140 - lineHeight * 6) / 5;
		Game.gameScreen.buttonImage.getHeight();
		// Left edge of a strip 13 cursor widths wide, centered on screen; x and menuX hold the
		// same value.
		int x = (GameEngine.screenWidth - 13 * cursorImage2
				.getWidth()) >> 1;
		int y = 115;
		int menuHeight = Game.gameScreen.buttonImage.getHeight();
		// Places the panel top so that a band one button image high ends at y 100.
		int menuY = 100 - menuHeight;
		int cursorWidth = cursorImage2.getWidth();
		int menuX = (GameEngine.screenWidth - cursorWidth * 13) >> 1;
		// The panel fill is a fixed 156 by 221 pixels. The two outlines use the strip width and
		// the cursor or button image height, drawn one pixel outside the strip. The white one
		// (16777215 is 0xFFFFFF) is drawn last, so it covers the first where they overlap.
		g.setColor(5267065);
		g.fillRect(menuX, menuY, 156, 221);
		g.setColor(12763842);
		g.drawRect(menuX - 1, menuY - 1, cursorWidth * 13 + 1,
				cursorImage2.getHeight() + 1);
		g.setColor(16777215);
		g.drawRect(menuX - 1, menuY - 1, cursorWidth * 13 + 1,
				menuHeight + 1);
		
		int index;
		
		switch (state) {
		case 150: { // Pause menu
			// Titles are centered by length times charWidth; screen width 240 with 4 characters of
			// width 12 gives (240 - 48) / 2 = 96.
			drawBorderedText(g, helpContent, (GameEngine.screenWidth - helpContent.length()
					* TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			if ((GameData.menuChoice) == 0) {
				// Installs the label set that matches handleKeys' layout, A for menuChoice 0 and B
				// otherwise, so that its wrapping uses the right length.
				Game.gameScreen.levelList = Game.gameScreen.choiceLabelsA;
			} else {
				Game.gameScreen.levelList = Game.gameScreen.choiceLabelsB;
			}
			for (int i = 0; i < Game.gameScreen.levelList.length; i++) {
				if (i == selectedIndex2) {
					// Centers the overlay vertically on the text row and draws it at x. A copy
					// rotated 180 degrees (MIDP Sprite transform 3) goes immediately to its right,
					// anchored at the row's y.
					int yOffset = (bonusOverlay.getHeight() - lineHeight) >> 1;
					g.drawImage(bonusOverlay, x,
							y - yOffset + 3, 0);
					g.drawRegion(bonusOverlay, 0, 0,
							bonusOverlay.getWidth(),
							bonusOverlay.getHeight(), 3, x
							+ bonusOverlay.getWidth(), y, 0);
					
					int textX = (GameEngine.screenWidth - Game.gameScreen.levelList[i]
							.length() * TextRenderer.charWidth) >> 1;
					drawShadowText(g, Game.gameScreen.levelList[i], textX,
							y + 4, 0, 16777215);
				} else {
					int textX = (GameEngine.screenWidth - Game.gameScreen.levelList[i]
							.length() * TextRenderer.charWidth) >> 1;
					// Unselected rows use plain bitmap text without the shadow.
					drawBitmapText(g, Game.gameScreen.levelList[i], textX, y + 4);
				}
				
				// Rows start at y 115 and advance by one line height plus the computed gap.
				y += lineHeight + margin;
			}
			drawTopText(g, aboutText);
			return;
		}
		case 151: { // Option toggles
			// Rows start at 150 and advance by two line heights only for rows actually drawn, so
			// on NokiaN73, which hides row 0, row 1 takes the first slot.
			int rowY = 150;
			drawBorderedText(g, labelB, (GameEngine.screenWidth - labelB.length() * TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			for (index = 0; index < 2; index++) {
				if (!Game.platform.startsWith("NokiaN73") || index != 0) {
					if (index == selectedIndex2) {
						int yOffset = (bonusOverlay.getHeight() - lineHeight) >> 1;
						g.drawImage(bonusOverlay, x,
								rowY + 3 - yOffset, 0);
						g.drawRegion(bonusOverlay, 0, 0,
								bonusOverlay.getWidth(),
								bonusOverlay.getHeight(),
								3,
								x
								+ bonusOverlay
								.getWidth(),
								rowY, 0);
						// Option columns are placed from the current font's width of the title
						// labelB, not from charWidth. The label starts 20 pixels left of that
						// centered position, and the value starts 60 pixels right of the label.
						int textX = ((GameEngine.screenWidth - g
								.getFont()
								.stringWidth(labelB)) >> 1) - 20;
						String optionText = optionNames[index] + "：";
						drawShadowText(g, optionText, textX, rowY + 4,
								0, 16777215);
						// A flag of 1 shows onText and any other value shows offText.
						String valueText = (Game.gameScreen.flags[index] == 1) ? onText : offText;
						drawShadowText(
								g,
								valueText,
								((GameEngine.screenWidth - g
										.getFont()
										.stringWidth(labelB)) >> 1) - 20
										+ 60, rowY + 4, 0, 16777215);
						// Left arrow before the value, drawn with a one-pixel shadow
						int arrowLeftX = ((GameEngine.screenWidth - g
								.getFont().stringWidth(labelB)) >> 1) - 20 + 60 - 15;
						// Each arrow is drawn as a black triangle shifted one pixel, then the
						// colored triangle on top. The left arrow points left, with its tip 15
						// pixels before the value.
						int color = 130303;
						int arrowY = rowY + 4 + 4;
						g.setColor(0);
						g.fillTriangle(arrowLeftX + 1, arrowY,
								arrowLeftX + 1 + 8, arrowY + 1 - 5,
								arrowLeftX + 1 + 8, arrowY + 1 + 5);
						g.setColor(color);
						g.fillTriangle(arrowLeftX, arrowY,
								arrowLeftX + 8, arrowY - 5,
								arrowLeftX + 8, arrowY + 5);
						// Right arrow after the value, drawn with a one-pixel shadow
						int arrowXRight = ((GameEngine.screenWidth - g
								.getFont().stringWidth(labelB)) >> 1) - 20 + 60 + charWidth + 5;
						int arrowYRight = rowY + 4 + 5;
						g.setColor(0);
						g.fillTriangle(arrowXRight + 1, arrowYRight + 1 - 5,
								arrowXRight + 1, arrowYRight + 1 + 5,
								arrowXRight + 1 + 8, arrowYRight + 1);
						g.setColor(color);
						g.fillTriangle(arrowXRight, arrowYRight - 5,
								arrowXRight, arrowYRight + 5,
								arrowXRight + 8, arrowYRight);
					} else {
						int textX = ((GameEngine.screenWidth - g
								.getFont()
								.stringWidth(labelB)) >> 1) - 20;
						String optionText = optionNames[index] + "：";
						drawBitmapText(g, optionText, textX, rowY + 4);
						String valueText = (Game.gameScreen.flags[index] == 1) ? onText : offText;
						drawBitmapText(
								g,
								valueText,
								((GameEngine.screenWidth - g
										.getFont()
										.stringWidth(labelB)) >> 1) - 20
										+ 60, rowY + 4);
					}
					rowY += lineHeight + lineHeight;
				}
			}
			drawBottomText(g, backLabel);
			return;
		}
		case 152:
		{
			// Help rows start 20 pixels lower, at 135, are indented 22 pixels from the strip edge
			// and are spaced three line heights apart.
			y += 20;
			
			drawBorderedText(g, labelC, (GameEngine.screenWidth - labelC.length() * TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			for (int i = 0; i < Game.gameScreen.extraLabels.length; i++) {
				drawBorderedText(
						g,
						Game.gameScreen.extraLabels[i], x + 22, y, 0, 16777215);
				y += lineHeight * 3;
			}
			drawBottomText(g, backLabel);
			return;
		}
		case 153: { // Return-to-main-menu confirmation
			drawBorderedText(g, labelA, (GameEngine.screenWidth - labelA.length() * TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			int rowY = 150;
			for (index = 0; index < 2; index++) {
				if (index == selectedIndex2) {
					int yOffset = (bonusOverlay.getHeight() - lineHeight) >> 1;
					g.drawImage(bonusOverlay, x,
							rowY + 3 - yOffset, 0);
					g.drawRegion(bonusOverlay, 0, 0,
							bonusOverlay.getWidth(),
							bonusOverlay.getHeight(),
							3,
							x
							+ bonusOverlay
							.getWidth(), rowY, 0);
				}
				// Both answers start at (screenWidth - charWidth) / 2, half a glyph left of
				// center, whatever their length. Index 0 shows cancelLabel and index 1 shows
				// titleText, matching the handler, where 1 confirms.
				drawBorderedText(g, index == 0 ? cancelLabel : titleText, (GameEngine.screenWidth - TextRenderer.charWidth) >> 1, rowY + 3, 0, 16777215);
				rowY += lineHeight + margin;
			}
			drawTopText(g, aboutText);
			return;
		}
		case 154: { // Quit confirmation
			// Quit uses the same two-row layout as screen 153, with cancelText as the title.
			drawBorderedText(g, cancelText, (GameEngine.screenWidth - cancelText.length() * TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			int rowY = 150;
			for (index = 0; index < 2; index++) {
				if (index == selectedIndex2) {
					int yOffset = (bonusOverlay.getHeight() - lineHeight) >> 1;
					g.drawImage(bonusOverlay, x,
							rowY + 3 - yOffset, 0);
					g.drawRegion(bonusOverlay, 0, 0,
							bonusOverlay.getWidth(),
							bonusOverlay.getHeight(),
							3,
							x
							+ bonusOverlay
							.getWidth(), rowY, 0);
				}
				drawBorderedText(g, index == 0 ? cancelLabel : titleText, (GameEngine.screenWidth - TextRenderer.charWidth) >> 1, rowY + 3, 0, 16777215);
				rowY += lineHeight + margin;
			}
			drawTopText(g, aboutText);
			return;
		}
		case 155: {
			// Screen 155 repeats the two-row layout with labelE as the title.
			drawBorderedText(g, labelE, (GameEngine.screenWidth - labelE.length() * TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			int rowY = 150;
			for (index = 0; index < 2; index++) {
				if (index == selectedIndex2) {
					int yOffset = (bonusOverlay.getHeight() - lineHeight) >> 1;
					g.drawImage(bonusOverlay, x,
							rowY + 3 - yOffset, 0);
					g.drawRegion(bonusOverlay, 0, 0,
							bonusOverlay.getWidth(),
							bonusOverlay.getHeight(),
							3,
							x
							+ bonusOverlay
							.getWidth(), rowY, 0);
				}
				drawBorderedText(g, index == 0 ? cancelLabel : titleText, (GameEngine.screenWidth - TextRenderer.charWidth) >> 1, rowY + 3, 0, 16777215);
				rowY += lineHeight + margin;
			}
			drawTopText(g, aboutText);
			return;
		}
		case 156: { // Return-to-workshop confirmation
			// The title string is fixed here but centered using labelE's length, so its position
			// follows labelE.
			drawBorderedText(g, "要返回工作室？", (GameEngine.screenWidth - labelE.length() * TextRenderer.charWidth) >> 1, 80, 0, 16777215);
			int rowY = 150;
			for (index = 0; index < 2; index++) {
				if (index == selectedIndex2) {
					int yOffset = (bonusOverlay.getHeight() - lineHeight) >> 1;
					g.drawImage(bonusOverlay, x,
							rowY + 3 - yOffset, 0);
					g.drawRegion(bonusOverlay, 0, 0,
							bonusOverlay.getWidth(),
							bonusOverlay.getHeight(),
							3,
							x
							+ bonusOverlay
							.getWidth(), rowY, 0);
				}
				drawBorderedText(g, index == 0 ? cancelLabel : titleText, (GameEngine.screenWidth - TextRenderer.charWidth) >> 1, rowY + 3, 0, 16777215);
				rowY += lineHeight + margin;
			}
			drawTopText(g, aboutText);
			break;
		}
		}
	}
	
	/**
	 * Draws the text eight times in borderColor at every one-pixel neighbour, then once in
	 * fillColor at the center, giving a one-pixel outline around the bitmap glyphs.
	 */
	public static void drawBorderedText(Graphics g, String text, int x, int y, int borderColor, int fillColor) {
		drawColoredBitmapText(g, text, x + 1, y, borderColor);
		drawColoredBitmapText(g, text, x - 1, y, borderColor);
		drawColoredBitmapText(g, text, x, y + 1, borderColor);
		drawColoredBitmapText(g, text, x, y - 1, borderColor);
		
		drawColoredBitmapText(g, text, x + 1, y + 1, borderColor);
		drawColoredBitmapText(g, text, x + 1, y - 1, borderColor);
		drawColoredBitmapText(g, text, x - 1, y + 1, borderColor);
		drawColoredBitmapText(g, text, x - 1, y - 1, borderColor);
		
		drawColoredBitmapText(g, text, x, y, fillColor);
	}
	
	/**
	 * Adds a shadow only to the right and below, as two stamps drawn before the main text.
	 */
	public static void drawShadowText(Graphics g, String text, int x, int y, int shadowColor, int textColor) {
		drawColoredBitmapText(g, text, x + 1, y, shadowColor);
		drawColoredBitmapText(g, text, x, y + 1, shadowColor);
		drawColoredBitmapText(g, text, x, y, textColor);
	}
	
	/**
	 * Outlines with the Graphics font instead of the bitmap glyphs, using eight black stamps and
	 * then the text in textColor. MIDP treats anchor 0 as top-left, and the graphics color is left
	 * at textColor afterwards.
	 */
	public static void drawTextWithOutline(Graphics g, String text, int x, int y, int textColor) {
		g.setColor(0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x, y + 1, 0);
		g.drawString(text, x, y - 1, 0);
		
		g.drawString(text, x + 1, y + 1, 0);
		g.drawString(text, x + 1, y - 1, 0);
		g.drawString(text, x - 1, y + 1, 0);
		g.drawString(text, x - 1, y - 1, 0);
		
		g.setColor(textColor);
		g.drawString(text, x, y, 0);
	}
	
}
