/*
 * Builds and draws the upgrade menu, which shows one item at a time with a scrollbar and an
 * optional hint overlay. The constructor leaves items null, so buildLayout must run before paint,
 * the move methods, animate, updateItem or release. buildLayout sizes the item list from
 * GameState.mode. Items 0 and 1 carry a level and a price derived from GameState levels, and the
 * other items carry a fixed price. moveUp and moveDown set selectedIndex and top, which paint uses
 * to pick the visible item and to place the scrollbar thumb. setMode prepares the hint text that
 * paint overlays while showHint is true.
 */
import javax.microedition.lcdui.Graphics;

// Displays the scrollable upgrade menu
// A window shows the selected item and a scrollbar is displayed alongside
public final class MenuScreen
{
	private MenuItem[] items;
	private int width;
	private int headerHeight;
	private int itemCount;
	/**
	 * Index of the single item paint shows. The move methods keep it within 0 to itemCount - 1.
	 */
	public int selectedIndex;
	/**
	 * Drives the thumb position. After each move it equals selectedIndex.
	 */
	private int top;
	/**
	 * Computed once when the class initializes, so GameScreen.font must already be loaded by then.
	 * It is also the step for hint lines and header rows.
	 */
	public static int lineHeight = GameScreen.font.height - 4;
	private int gap;
	public static int unitWidth = GameScreen.font.width - 1;
	private AnimatedSprite arrowLeft;
	private AnimatedSprite arrowRight;
	private String[] hintLines;
	public boolean showHint;
	private Clock timer = new Clock();
	/**
	 * Selects the hint text built by setMode and the right-hand frame that paint draws.
	 */
	public int mode;
	private int  trackX, thumbY, trackTop, trackBottom, thumbWidth, thumbHeight;
	/**
	 * Reused for two purposes: in animate it holds the icon frame, and in paint it holds the thumb
	 * offset. animate rereads the frame from the sprite before using it, so the overwrite by paint
	 * does no harm.
	 */
	private int animFrame;
	private int lastTick;
	
	public MenuScreen(int width, MenuItem[] items)
	{
		this.width = width;
		// Made of the 65-pixel item window, two text lines and 15 pixels of padding. For example,
		// a lineHeight of 10 gives 100.
		this.headerHeight = 65 + 2*lineHeight + 15;
		
		this.items = null;
		this.itemCount = 0;
		this.top = 0;
		this.selectedIndex = 0;
		this.gap = 5;

		// Both arrows come from the same sprite set. paint puts arrowLeft at the top of the item
		// window and arrowRight at its bottom.
		this.arrowLeft = GameCanvas.loadSprite(40);
		this.arrowLeft.setFrame(0);
		this.arrowRight = GameCanvas.loadSprite(40);
		this.arrowRight.setFrame(1);
	}
	
	public final void release()
	{
		this.arrowLeft = null;
		this.arrowRight = null;
		for(int i = 0; i < this.items.length; i++)
			this.items[i].clear();
	}
	
	// Called when the value may need to be updated and redrawn.
	public final void updateItem(int i)
	{
		// In an item with seven entries, entry 1 is the level text, 5 is the score icon and 6 is
		// the price. At level 5 or above, the price text is replaced by strings[66], moved to the
		// icon's x, and the icon is removed. Otherwise the price is 500 * (level + 1), so level 2
		// gives 1500. Indices other than 0 and 1 do nothing.
		switch(i)
		{
		case 0:
			if(GameState.upgradeLevel >= 5)
			{
				this.items[i].entriesOf(items[i])[6].setText(GameCanvas.strings[66]);
				MenuEntry.setXOf(this.items[i].entriesOf(items[i])[6], MenuEntry.getXOf(this.items[i].entriesOf(items[i])[5]));
				this.items[i].removeItem(5);
			}
			else
				this.items[i].entriesOf(items[i])[6].setText(String.valueOf(500*(GameState.upgradeLevel + 1)));
			
			this.items[i].entriesOf(items[i])[1].setText(GameCanvas.strings[31] + GameState.upgradeLevel);
			break;
		case 1:
			if(GameState.magnetLevel >= 5)
			{
				this.items[i].entriesOf(items[i])[6].setText(GameCanvas.strings[66]);
				MenuEntry.setXOf(this.items[i].entriesOf(items[i])[6], MenuEntry.getXOf(this.items[i].entriesOf(items[i])[5]));
				this.items[i].removeItem(5);
			}
			else
				this.items[i].entriesOf(items[i])[6].setText(String.valueOf(500*(GameState.magnetLevel + 1)));
			
			this.items[i].entriesOf(items[i])[1].setText(GameCanvas.strings[31] + GameState.magnetLevel);
			break;
		default:
		}
	}
	
	public final void setMode(int mode)
	{
		this.mode = mode;
		switch(mode)
		{
		case 1:
			// Stays as "ERR" when selectedIndex is outside 0 to 7.
			String hintText = "ERR";
			// Fills the item name into " Y." and the price into " X "
			switch(this.selectedIndex)
			{
			case 0: 
				// The price matches the one shown by updateItem: 500 * (upgradeLevel + 1), so
				// level 3 gives 2000.
				hintText = Menu.replace(Menu.replace(GameCanvas.strings[41], " Y.", " " + GameCanvas.strings[32] + "."), " X ", " " + String.valueOf(500*(GameState.upgradeLevel + 1)) + " ");
				break;
			case 1: 
				hintText = Menu.replace(Menu.replace(GameCanvas.strings[41], " Y.", " " + GameCanvas.strings[33] + "."), " X ", " " + String.valueOf(500*(GameState.magnetLevel + 1)) + " ");
				break;
			case 2: 
				// Items 2 to 6 cost a fixed 1000 and item 7 costs 5000. The name strings follow
				// the same order as the title entries in buildLayout.
				hintText = Menu.replace(Menu.replace(GameCanvas.strings[41], " Y.", " " + GameCanvas.strings[34] + "."), " X ", " " + String.valueOf(1000) + " ");
				break;
			case 3:
				hintText = Menu.replace(Menu.replace(GameCanvas.strings[41], " Y.", " " + GameCanvas.strings[36] + "."), " X ", " " + String.valueOf(1000) + " ");
				break;
			case 4:
				hintText = Menu.replace(Menu.replace(GameCanvas.strings[41], " Y.", " " + GameCanvas.strings[37] + "."), " X ", " " + String.valueOf(1000) + " ");
				break;
			case 5:
				hintText = Menu.replace(Menu.replace(GameCanvas.strings[41], " Y.", " " + GameCanvas.strings[38] + "."), " X ", " " + String.valueOf(1000) + " ");
				break;
			case 6:
				hintText = Menu.replace(Menu.replace(GameCanvas.strings[41], " Y.", " " + GameCanvas.strings[35] + "."), " X ", " " + String.valueOf(1000) + " ");
				break;
			case 7:
				hintText = Menu.replace(Menu.replace(GameCanvas.strings[41], " Y.", " " + GameCanvas.strings[39] + "."), " X ", " " + String.valueOf(5000) + " ");
				break;
			default:
				break;
			}
			this.hintLines = Menu.wrap(hintText, GameCanvas.screenWidth - 10, 2, GameCanvas.defaultFont, GameScreen.font);
			break;
		case 2:
			this.hintLines = Menu.wrap(GameCanvas.strings[40], GameCanvas.screenWidth - 10, 2, GameCanvas.defaultFont, GameScreen.font);
			break;
		case 3: 
			this.hintLines = Menu.wrap(GameCanvas.strings[67], GameCanvas.screenWidth - 10, 2, GameCanvas.defaultFont, GameScreen.font);
			break;
		default:
			break;
		}
		
		// Set for every mode. For a mode other than 1 to 3, hintLines keeps whatever it held
		// before.
		this.showHint = true;
	}
	
	public final void reset()
	{
		this.top = 0;
		this.selectedIndex = 0;
	}
	
	public final void buildLayout()
	{
		// Raised while the build runs and cleared again at its end.
		GameCanvas.showHint = true;
		// Items 0 and 1 use seven slots each and later items use six, starting at 14. Eight items
		// fill exactly 14 + 6 * 6 = 50 slots.
		MenuEntry[] individualEntries = new MenuEntry[50];

		// Mode 1 gets 8 items, mode 2 gets 6, and mode 3 gets 7. Only mode 1 reaches
		// item 7.
		switch(GameState.mode)
		{
		case 1: this.items = new MenuItem[8]; break;
		case 2: this.items = new MenuItem[6]; break;
		case 3: this.items = new MenuItem[7]; break;
		default: break;
		}
		
		AnimatedSprite gameIcon = GameCanvas.loadSprite(41);
		AnimatedSprite coinIcon = GameCanvas.loadSprite(42);
		AnimatedSprite position = GameCanvas.loadSprite(15);
		AnimatedSprite lilBird = GameCanvas.loadSprite(17);
		AnimatedSprite bigBird = GameCanvas.loadSprite(18);
		AnimatedSprite comet = GameCanvas.loadSprite(19);
		AnimatedSprite garage = GameCanvas.loadSprite(16);
		AnimatedSprite trophy = GameCanvas.loadSprite(14);
		// The icons are in item order. titles holds pairs, so item k uses titles[2k] as its title
		// and titles[2k + 1] as its first description.
		AnimatedSprite[] icons = {gameIcon, coinIcon, position, lilBird, bigBird, comet, garage, trophy};
		String[] titles = {GameCanvas.strings[32], GameCanvas.strings[81], GameCanvas.strings[33], GameCanvas.strings[80], 
				GameCanvas.strings[34], GameCanvas.strings[84], GameCanvas.strings[36], GameCanvas.strings[85], 
				GameCanvas.strings[37], GameCanvas.strings[82], GameCanvas.strings[38], GameCanvas.strings[83], 
				GameCanvas.strings[35], GameCanvas.strings[86], GameCanvas.strings[39], GameCanvas.strings[87]};
		// Holds the current levels of items 0 and 1, in item order.
		int[] grades = {GameState.upgradeLevel, GameState.magnetLevel};
		
		// Menu Title
		int w;
		for(int i = 0; i < 2; i++)
		{
			// The content width is the menu width less the margins and the arrow column. The title
			// gets two thirds of it, so a w of 150 gives a title width of 100.
			w = this.width - 10 - this.arrowLeft.width;
			individualEntries[i*7] = new MenuEntry(5, 0, titles[i*2], ((w/3) << 1));
			
			// Menu Value
			individualEntries[i*7 + 1] = new MenuEntry(this.width - 10 - this.arrowLeft.width - (GameCanvas.strings[31].length() + 1)*unitWidth, individualEntries[i*7].getY(), GameCanvas.strings[31] + grades[i], w);
			
			// The Icon
			individualEntries[i*7 + 2] = new MenuEntry(10, individualEntries[i*7].getY() + individualEntries[i*7].height, icons[i]);
			
			// Description 1
			individualEntries[i*7 + 3] = new MenuEntry((individualEntries[i*7 + 2].getX() + individualEntries[i*7 + 2].width + 5), individualEntries[i*7 + 2].getY(), titles[i*2 + 1], w - individualEntries[i*7 + 2].item.x - individualEntries[i*7 + 2].item.width);
			
			// Description 2
			individualEntries[i*7 + 4] = new MenuEntry(10, 65 - lineHeight - 1, GameCanvas.strings[30], w >> 1);
			
			// Score Icon
			individualEntries[i*7 + 5] = new MenuEntry(this.width - 10 - this.arrowLeft.width - (unitWidth*5) - GameScreen.scoreLabel.width, individualEntries[i*7 + 4].getY() - (GameScreen.scoreLabel.height - lineHeight)/2, GameCanvas.loadSprite(54));
			
			// Points
			individualEntries[i*7 + 6] = new MenuEntry(individualEntries[i*7 + 5].getX() + individualEntries[i*7 + 5].item.width + 5, individualEntries[i*7 + 4].getY(), String.valueOf(500*(grades[i] + 1)), w);
		}
		
		// Items from 2 on use six slots starting at 14. Loop step i maps to item i + 2, its titles
		// at 4 + 2i and its icon at i + 2.
		int index = 0;
		for(int i = 0; i < items.length - 2; i++)
		{
			index = 14 + i*6;
			
			// Menu Title
			individualEntries[index] = new MenuEntry(5, 0, titles[4 + i*2], (((this.width - 10 - this.arrowLeft.width)/3) << 1));
			
			// The Icon
			individualEntries[index+1] = new MenuEntry(10, individualEntries[index].getY() + individualEntries[index].height, icons[i + 2]);
			
			// Description 1
			individualEntries[index+2] = new MenuEntry((individualEntries[index + 1].getX() + individualEntries[index + 1].width + 5), individualEntries[index + 1].getY(), titles[5 + i*2], (this.width - 10 - this.arrowLeft.width) - individualEntries[index + 1].item.x - individualEntries[index + 1].item.width - 5);
			
			// Description 2
			individualEntries[index+3] = new MenuEntry(10, 65 - lineHeight - 1, GameCanvas.strings[42], this.width - 10 - this.arrowLeft.width);
			
			// Score Icon
			individualEntries[index+4] = new MenuEntry(individualEntries[5].getX(), individualEntries[index + 3].getY() - (GameScreen.scoreLabel.height - lineHeight)/2, GameCanvas.loadSprite(54));
			
			// Points
			if(GameState.mode == 1 && i == items.length - 3)
				individualEntries[index+5] = new MenuEntry(individualEntries[index+4].getX() + individualEntries[index+4].item.width + 5, individualEntries[index+3].getY(), String.valueOf(5000), this.width - 10 - this.arrowLeft.width);
			else
				individualEntries[index+5] = new MenuEntry(individualEntries[index+4].getX() + individualEntries[index+4].item.width + 5, individualEntries[index+3].getY(), String.valueOf(1000), this.width - 10 - this.arrowLeft.width);
		}
		
		// Every item is given the same width, the menu width less 20 and the arrow width, and a
		// height of 65.
		for(int i = 0; i < items.length; i++)
		{
			switch(i)
			{
			case 0: case 1: 
				this.items[i] = new MenuItem(this.width - 10*2 - this.arrowLeft.width, 65, new MenuEntry[]{individualEntries[i*7], individualEntries[i*7 + 1], individualEntries[i*7 + 2], individualEntries[i*7 + 3], individualEntries[i*7 + 4], individualEntries[i*7+5], individualEntries[i*7 + 6]});
				break;
			default:
				this.items[i] = new MenuItem(this.width - 10*2 - this.arrowLeft.width, 65, new MenuEntry[]{individualEntries[14 + (i-2)*6], individualEntries[14 + (i-2)*6 + 1], individualEntries[14 + (i-2)*6 + 2], individualEntries[14 + (i-2)*6 + 3], individualEntries[14 + (i-2)*6 + 4], individualEntries[14 + (i-2)*6 + 5]});
			}
		}
		
		// Applies the max-level text when a level is already 5 or more at build time.
		this.updateItem(0);
		this.updateItem(1);
		this.itemCount = items.length;
		GameCanvas.showHint = false;
	}
	
	public final void animate()
	{
		// Advances the icon animation of the selected item once more than 2 ticks have passed. It
		// only does so for items from 2 on, whose entry 1 is the icon; in items 0 and 1, entry 1
		// is the level text.
		if(this.timer.ticks() - lastTick > 2)
		{
			this.lastTick = this.timer.ticks();
			if(this.selectedIndex > 1)
			{
				this.animFrame = MenuItem.entriesOf(this.items[selectedIndex])[1].item.getFrame();
				this.animFrame += 1;
				// Wraps back to the first frame after the last frame in the sequence.
				if(this.animFrame >= MenuItem.entriesOf(this.items[selectedIndex])[1].item.frameSequence.length)
					this.animFrame = 0;
				MenuItem.entriesOf(this.items[selectedIndex])[1].item.setFrame(this.animFrame);
			}
		}
		this.timer.advance();
	}
	
	public final void moveDown()
	{
		// Resets the icon of the item being left to frame 0. The reset is skipped at the last
		// item, where the selection does not move.
		if(selectedIndex > 1 && selectedIndex < this.itemCount - 1)
			MenuItem.entriesOf(this.items[selectedIndex])[1].item.setFrame(0);
		this.selectedIndex = Math.min(this.selectedIndex + 1, this.itemCount - 1);
		this.top = Math.min(this.selectedIndex, this.itemCount - 1);
	}
	
	public final void moveUp()
	{
		if(selectedIndex > 1)
			MenuItem.entriesOf(this.items[selectedIndex])[1].item.setFrame(0);
		this.selectedIndex = Math.max(this.selectedIndex - 1, 0);
		this.top = this.selectedIndex;
	}
	
	// Draws the title, the selected item inside its highlight box and the scrollbar
	public final void paint(Graphics g)
	{
		// totalHeight is the space between the header and the bottom bar, and the title band
		// starts halfway down it. For example, a 320 screen with a 30 bar and a 100 header gives
		// 190 and 95.
		int offsetY, totalHeight = GameCanvas.screenHeight - GameScreen.bottomBar.height - this.headerHeight;
		offsetY = totalHeight >> 1;
		
		GameCanvas.drawGradient(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 26316, 3394815, 30, 30, true);
		GameCanvas.drawGradient(g, 0, offsetY, GameCanvas.screenWidth, lineHeight*2, 16635392, 16704256, 10, 10, true);
		GameScreen.drawText(g, GameCanvas.strings[13], (GameCanvas.screenWidth - Menu.measureText(GameCanvas.strings[13], GameScreen.font, -1))/2, offsetY+(lineHeight)/2, GameScreen.font, 4, -1);
		
		offsetY += 2*lineHeight + 5;
		// A 75-pixel band behind the item window.
		GameCanvas.drawGradient(g, 0, offsetY, GameCanvas.screenWidth, 75, 16704256, 16742912, 30, 30, true);
		GameScreen.bottomBar.paint(g);
		
		offsetY += this.gap/2;
		
		this.arrowLeft.setPosition(this.width - this.arrowLeft.width-1, offsetY+1);
		// With gap 5, gap / 2 * 2 is 4 because of integer division, so the bottom arrow ends 65 +
		// 4 - 1 pixels below the window top.
		this.arrowRight.setPosition(this.width - this.arrowRight.width-1, offsetY + 65 + (this.gap/2)*2 - this.arrowRight.height-1);
		this.arrowLeft.paint(g);
		this.arrowRight.paint(g);
		
		// The clip keeps drawing inside the 76-pixel item window until the full-screen clip is
		// restored below, before the hint box.
		g.setClip(0, offsetY, this.width, 76);
		// Draw the highlight box
		offsetY += this.gap/2;
		g.setColor(Menu.highlightColor);
		// The box starts 2 pixels above the item and is 4 pixels taller than its minHeight.
		g.fillRect(2, offsetY - (this.gap/2), this.width - 7 - this.arrowLeft.width, items[selectedIndex].minHeight+(this.gap/2*2));
		g.setColor(-16777216);
		g.drawRect(2, offsetY - (this.gap/2), this.width - 7 - this.arrowLeft.width, items[selectedIndex].minHeight+(this.gap/2*2));
		this.items[this.selectedIndex].paint(g, 0, offsetY);
		
		// The track runs from below the top arrow to above the bottom arrow. The thumb is half the
		// arrow width wide and one fifth of the track tall.
		this.trackX = this.arrowLeft.x + this.arrowLeft.width/4;
		this.trackTop = this.arrowLeft.y + this.arrowLeft.height;
		this.trackBottom = this.arrowRight.y - 1;
		
		this.thumbWidth = this.arrowLeft.width/2;
		this.thumbHeight = (this.trackBottom - this.trackTop)/5;
		// The thumb offset grows in proportion to top / (itemCount - 1). For example, a track of
		// 60 with a thumb of 12 at top 7 of 8 items gives 48 * 7 / 7 = 48, which puts the thumb at
		// the bottom.
		this.animFrame = (this.trackBottom - this.trackTop - this.thumbHeight) * this.top / (this.itemCount - 1);
		this.thumbY = this.trackTop + animFrame;
		
		// Display the track and the thumb
		g.setColor(15790080);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(this.trackX + this.thumbWidth/2, this.trackTop, this.trackX + this.thumbWidth/2, this.trackBottom);
		// The stroke style goes back to solid so the thumb outline and later drawing are not
		// dotted.
		g.setStrokeStyle(Graphics.SOLID);
		g.fillRect(this.trackX, this.thumbY, this.thumbWidth, this.thumbHeight);
		g.setColor(-16777216);
		g.drawRect(this.trackX, this.thumbY, this.thumbWidth, this.thumbHeight);

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if(this.showHint)
		{
			MenuScreen.drawHint(g, this.hintLines);
		}
		
		// Centres the frame sprite vertically within the bottom bar.
		offsetY = GameCanvas.screenHeight - GameScreen.bottomBar.height + (GameScreen.bottomBar.height - GameCanvas.frameSprite.height)/2;
		
		GameCanvas.frameSprite.setFrame(0);
		GameCanvas.frameSprite.setPosition(1, offsetY);
		GameCanvas.frameSprite.paint(g);
		
		// Frame 0 is always drawn at the left. At the right, hint mode 1 gives frame 1, hint modes
		// 2 and 3 or no hint give frame 2, and any other hint mode draws nothing.
		if(this.showHint)
		{
			switch(this.mode)
			{
			case 1:
				GameCanvas.frameSprite.setPosition(GameCanvas.screenWidth - 1 - GameCanvas.frameSprite.width, offsetY);
				GameCanvas.frameSprite.setFrame(1);
				GameCanvas.frameSprite.paint(g);
				break;
			case 2:
			case 3:
				GameCanvas.frameSprite.setPosition(GameCanvas.screenWidth - 1 - GameCanvas.frameSprite.width, offsetY);
				GameCanvas.frameSprite.setFrame(2);
				GameCanvas.frameSprite.paint(g);
				break;
			default:
				break;
			}
		}
		else
		{
			GameCanvas.frameSprite.setFrame(2);
			GameCanvas.frameSprite.setPosition(GameCanvas.screenWidth - 1 - GameCanvas.frameSprite.width, offsetY);
			GameCanvas.frameSprite.paint(g);
		}
	}
	
	/**
	 * The box is one third of the screen height, centred vertically. The lines are centred as if
	 * each took lineHeight, but each step is lineHeight + 2. For example, a 300 screen gives a box
	 * at 100, and two lines of 10 start at 140.
	 */
	public static void drawHint(Graphics g, String[] lines)
	{
		int height = GameCanvas.screenHeight / 3;
		int offsetY = (GameCanvas.screenHeight - height) >> 1;
		GameCanvas.drawGradient(g, 0, offsetY, GameCanvas.screenWidth, height, 16704256, 16742912, 10, 10, true);
		offsetY += (height - (lines.length*lineHeight))/2;
		for(int i = 0; i < lines.length; i++)
		{
			GameScreen.drawText(g, lines[i], GameCanvas.screenWidth >> 1, offsetY, GameScreen.font, 1, -1);
			offsetY += lineHeight + 2;
		}
	}
}
