/*
 * Builds a menu as a tree of nodes linked by firstChild and nextSibling, moves a selection through
 * it, mirrors checkbox items to and from an int bit mask, and lays out the visible page.
 * Navigation and drawing act on this.current, the node whose children are listed, and keep its
 * selected field equal to the index of the highlighted child. updateState pushes a bit mask into
 * checkbox flags and applyState folds those flags back into a mask, each walking the sibling chain
 * and subtrees. animate runs the layout without painting to report whether the page changed, and
 * draw runs the same layout to paint items, cursor and scroll arrows through SpriteCache.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem {

	public String label;
  public String text;
	// Relationships
	public MenuItem parent = null;
	public MenuItem nextSibling = null;
	public MenuItem firstChild = null;
	/**
	 * Node whose children are listed; the methods that navigate or draw read it from the node they
	 * are called on, so it must be non-null there.
	 */
	public MenuItem current = null;
	/**
	 * Values from the last non-painting layout pass, compared with the current ones to detect a
	 * change.
	 */
	public MenuItem lastOwner = null;
	/**
	 * Position among siblings: the first child keeps 0 and each later one gets the parent's
	 * incremented childCount, so childCount ends as the highest index.
	 */
	public int index = 0;
	
	/**
	 * Index of the highlighted child when this node is the listed menu.
	 */
	public int selected = 0;
	public int lastScrollOffset = 0;
	
	/**
	 * Checkbox label suffixes; drawItem reads them from the node passed in as menu.
	 */
	public String onLabel = "On";
	public String offLabel = "Off";	
	/**
	 * Box handed to SpriteCache.wrapText when a title is wrapped.
	 */
	public int textWidth = 0;
	public int textHeight = 0;		
	
	// data
	public int id;
	public int flags;
	/**
	 * Bits this checkbox controls in the state mask.
	 */
	public int mask;
  public int childCount = 0;
  public int stateBits = 0;
  public int lastStateBits = 0;

  /**
   * Horizontal stagger: visible rows alternate between plus and minus this offset.
   */
  public int spacing = 0;
  public boolean compact = false;
	
	// Flags
	public static final int MENU_TITLE = 2;
	public static final int MENU_CHECKBOX = 4;
	/**
	 * A checkbox carries MENU_CHECKBOX when on or MENU_CHECKBOX_OFF when off; having either bit
	 * marks the item as a checkbox.
	 */
	public static final int MENU_CHECKBOX_OFF = 8;
	public static final int MENU_BACK = 0x20;
	public static final int MENU_INVISIBLE = 0x40;
	
	/**
	 * label and text both start as the given text; addWithText later overrides text.
	 */
	public MenuItem(int flags, int id, int mask, String text) {
		this.label = text;
    this.text = text;
		this.flags = flags;
		this.id = id;
		this.mask = mask;
	}
  /**
   * label is what the item row shows, while text is what a MENU_TITLE node shows as its heading.
   */
  final public MenuItem addWithText(int flags, int id, int mask, String text, String label ) {

    MenuItem item = this.add(flags, id, mask, text);
     item.text = label;
     return item;
   }

	/**
	 * Appends at the end of the child chain by walking it, and points the new node's parent and
	 * current at this node.
	 */
	final public MenuItem add(int flags, int id, int mask, String text) {
		
    MenuItem item;

		if (firstChild == null) {
			firstChild = item = new MenuItem(flags, id, mask, text);
		} else {
			MenuItem result = firstChild;
			while (result.nextSibling != null) {
				result = result.nextSibling;
			}
			result.nextSibling = item = new MenuItem(flags, id, mask, text);
      item.index = ++childCount;
		}
		item.parent = this;
		item.current = this;
		return item;
	}

  /**
   * Steps by dirY, or by dirX when dirY is 0, wrapping between 0 and childCount and repeating
   * while the landing item is invisible; with childCount 3, moving -1 from 0 lands on 3, and +2
   * from 3 gives 5, which wraps to 0.
   */
  final public void moveCursor(int dirX, int dirY) {

		MenuItem owner = this.current;
		int selected = owner.selected;
		int direction = dirX;
		
		direction = dirY == 0 ? direction : dirY;
		
    do {
      if ((selected += direction) < 0) {
        selected = owner.childCount;
      }
      if (selected > owner.childCount) {
        selected = 0;
      }

      owner.selected = selected;

    } while ( (getSelectedItem().flags & MenuItem.MENU_INVISIBLE ) != 0 );
	}

	/**
	 * Depth-first search that checks this node, then each child subtree in order, returning the
	 * first match or null.
	 */
	private MenuItem findById ( int id )
	{
		MenuItem c;
		MenuItem found;
		
		if ( this.id == id )
		{
			return this;
		}
		
		for (c =  this.firstChild; c != null; c = c.nextSibling)
		{
			if ( ( found = c.findById ( id ) ) != null )
			{
				return found;
			}
		}
		
  		return null;	
	}
				
	/**
	 * Only the children of current are searched; with no match the selection stays as it was.
	 */
	final public void select ( int id )
  	{
  		MenuItem c;
  		
  		for (c = this.current.firstChild; c != null; c = c.nextSibling)
  		{
  			if (c.id == id)
  			{
  				this.current.selected = c.index;
  			}
  		}
  	}

  	/**
  	 * Unlike select, searches this node's whole subtree, and replaces the flags outright.
  	 */
  	final public void setItemFlags ( int id, int flags )
	{
		MenuItem c;
		if ( ( c = findById ( id )) != null )
  			c.flags = flags;
  	}

  /**
   * A checkbox is switched on when stateMask shares any bit with its mask and off otherwise; mask
   * 0x6 with stateMask 0x2 turns it on. The walk covers this node, its later siblings and all
   * their subtrees, and each visited node records stateMask.
   */
  final public void updateState(int stateMask) {

    if ( ( this.flags & MenuItem.MENU_CHECKBOX) != 0 ||
      ( this.flags & MenuItem.MENU_CHECKBOX_OFF ) != 0)
		{
      if ( (stateMask & this.mask) != 0)
      {
        this.flags |= MenuItem.MENU_CHECKBOX;
        this.flags &= ~MenuItem.MENU_CHECKBOX_OFF;
      }

      if ((stateMask & this.mask) == 0)
      {
        this.flags |= MenuItem.MENU_CHECKBOX_OFF;
        this.flags &= ~MenuItem.MENU_CHECKBOX;
      }
		}

  	if ( this.nextSibling != null ) {
      this.nextSibling.updateState(stateMask);
    }

  	if (this.firstChild != null) {
      this.firstChild.updateState(stateMask);
    }

    this.stateBits = stateMask;
  }

  /**
   * Folds checkbox flags into state in the order self, later siblings with their subtrees, then
   * own children, so a later item sharing mask bits wins; state 0 with an on item of mask 0x4
   * returns 0x4. Each node stores the mask as it stands once the walk below it returns.
   */
  final public int applyState(int state ) {

		if ( ( this.flags & MenuItem.MENU_CHECKBOX) != 0 ||
      ( this.flags & MenuItem.MENU_CHECKBOX_OFF ) != 0)
		{

      if ( ( this.flags & MenuItem.MENU_CHECKBOX ) != 0 )
      {
        state |= this.mask;
      }
      if ((this.flags & MenuItem.MENU_CHECKBOX_OFF) != 0)
      {
        state &= ~this.mask;
      }
		}

  	if ( this.nextSibling != null ) {
      state = this.nextSibling.applyState(state);
    }

  	if (this.firstChild != null) {
      state = this.firstChild.applyState(state);
    }

    this.stateBits = state;

    return state;
  }

	/**
	 * Acts on the selected item in order: enter it if it has children, swap its checkbox bit, then
	 * step back to the parent of current for a MENU_BACK item.
	 */
	final public void toggle() {
		
  	MenuItem item;
  	
  	item = this.getSelectedItem();

  	if ( item.firstChild != null )
  		this.current = item;
  	// When one of the two bits is set, XOR with both swaps it for the other.
  	if ( ( item.flags & MenuItem.MENU_CHECKBOX) != 0 || ( item.flags & MenuItem.MENU_CHECKBOX_OFF ) != 0)
  		item.flags ^= (MenuItem.MENU_CHECKBOX | MenuItem.MENU_CHECKBOX_OFF);
  	if ( ( item.flags & MenuItem.MENU_BACK ) != 0 )
  		this.current = this.current.parent;
  }
	
	/**
	 * Returns the last child of current whose index equals selected, or null when none does.
	 */
	final public MenuItem getSelectedItem() {
		
  	MenuItem c;
  	MenuItem item;
      
  	for ( c = this.current.firstChild, item = null; c != null; c = c.nextSibling )
  	{
  		if ( this.current.selected == c.index )
  		{
  			item = c;
  		}
  	}
  	
  	return item;
	}

  /**
   * Same scan as getSelectedItem, returning that child's id or -1.
   */
  final public int selectedId() {

    MenuItem c;
  	int	id;

  	for ( c = this.current.firstChild, id = -1; c != null; c = c.nextSibling )
  	{
  		if ( this.current.selected == c.index )
  		{
  			id = c.id;
  		}
  	}

  	return id;
  }

  /**
   * Centres the label at x and, on the selected row, places cursor frame 0 to its left and frame 1
   * to its right with a 3-pixel gap; with x 100, label width 40 and frame width 8 they start at 69
   * and 123.
   */
  private void drawItem(Graphics g, int x, int y, MenuItem menu, boolean selected, long ticks, boolean paintText, boolean paintCursor) {

  	int i, width, labelWidth, height;
    int baseY;
   	String label = this.label;
   	
  	if ( ( this.flags & MenuItem.MENU_CHECKBOX ) != 0 )
  	{
  		label = label + ": " + menu.onLabel;
  	}

    if ( ( this.flags & MenuItem.MENU_CHECKBOX_OFF ) != 0 )
  	{
  		label = label + ": " + menu.offLabel;
  	}

    height = SpriteCache.getFontHeight();

    if ( paintText) {
      SpriteCache.drawText(g, x, y, label, 8);
    }

    if ( ( ( selected ) ) && paintCursor)
  	{
  		labelWidth = SpriteCache.measureWidth(label);
  		
  		i = SpriteCache.find("cursor");  		
  		width = SpriteCache.getFrameWidth(i, 0);
      baseY = y + SpriteCache.baseline;
      height++;
    // draw cursor frames on both sides of the label
      SpriteCache.drawFrame(g, i, 0, x - labelWidth / 2 - width - 3, baseY, width, height, 64);
      SpriteCache.drawFrame(g, i, 1, x - labelWidth / 2 + labelWidth + 3, baseY, width, height, 64);
 
  	}
	}

  /**
   * Shared layout for animate (paint false) and draw: it centres the page in the box, scrolls to
   * keep the selection on screen, and returns whether scroll offset, state bits or listed menu
   * differ from what the last non-painting pass recorded.
   */
  private boolean drawMenu(Graphics g, int x, int y, int width, int height, long ticks, boolean paint, boolean paintText, boolean paintCursor) {

  	int x1, y1, height1, itemIndex, fontHeight;
    boolean changed = false;
    boolean scrollUp = false, scrollDown = false;
  	MenuItem c;
  	int i, y2;
    int hiddenChildCount;
    int itemCount = 0;
    int scrollOffset = 0;

    fontHeight = SpriteCache.getFontHeight();
    int numMenuItems = height / fontHeight;
    int currentSelection = 0;
    int maxSelection = 0;

    // Compact menus hide every child, and the flag stays set on them afterwards, so only the title
    // is laid out.
    if (this.current.compact) {
      for ( c = this.current.firstChild; c != null; c = c.nextSibling)
      {
        c.flags |= MenuItem.MENU_INVISIBLE;
      }
    }

    currentSelection = this.current.selected;
  // Count visible items + Check if current selection is invisible (hidden)
    for ( hiddenChildCount=0, c = this.current.firstChild, itemCount = 0; c != null; c = c.nextSibling )
    {
        if ( (c.flags & MenuItem.MENU_INVISIBLE) != 0)
        {
            if ( this.current.selected == c.index)
            {
                hiddenChildCount++;
            }
        } else {
            // currentSelection becomes the selection's position among visible items, while
            // maxSelection ends as the index of the last visible child.
            if ( this.current.selected == c.index ) {
              currentSelection = itemCount;
            }
            maxSelection = c.index;
            itemCount++;
        }
    }

    // a hidden selection falls back to the last visible item
    if ( hiddenChildCount != 0 ) {
      this.current.selected = maxSelection;
      currentSelection = itemCount - 1;
    }

    // y2 is the list's pixel height, capped at the rows that fit, and is used to centre the list
    // vertically.
    y2 = numMenuItems * fontHeight;

    if ( itemCount < numMenuItems ) y2 = ( itemCount ) * ( fontHeight);
    // Scrolling applies only when items outnumber rows. Each step advances by one less than a
    // page, or two less once both arrows are needed, until the selection fits, with pos capping it
    // at 128 steps. With 5 rows, 10 items and selection 6: offset becomes 4, both arrows show, and
    // 3 rows remain for items 4 to 6.
    if ( numMenuItems != 0 && itemCount > numMenuItems)
    {
      i = numMenuItems - 1;
      int pos = 0;

      while ( ( currentSelection > ( scrollOffset + i - 1) ) && pos < 128)
      {
        scrollOffset += ( i );
        i = numMenuItems - 1;
        if (currentSelection > (numMenuItems - 1) && itemCount - scrollOffset > (numMenuItems - 1) )
        {
          i = numMenuItems - 2;
        }
        pos++;
      }

      scrollUp = scrollOffset != 0;
      scrollDown = scrollOffset <= itemCount - numMenuItems;

      // Each arrow takes one row away from the item rows.
      if ( scrollUp ) numMenuItems--;
      if ( scrollDown ) numMenuItems--;
    }

  	x1 = x + width / 2;
  		 	
  	y1 = y + height / 2 - y2 / 2;
  	
     c = this.current;
  	
  	// A title node's text is wrapped and drawn centred above the list, pushing the list down by
  	// its height plus half a row; a compact title is centred in the whole box instead.
  	if ( ( c.flags & MenuItem.MENU_TITLE ) != 0 )
  	{
         String label = SpriteCache.wrapText(c.text, this.textWidth, this.textHeight, true);
  	
    		height1 = SpriteCache.measureTextHeight(label) + fontHeight / 2;
       	i = y1 - height1 / 2;

        if (this.current.compact) {
          i = y + height / 2 - SpriteCache.measureTextHeight(label) / 2 + 1;
        }

    		if ( paint )
  	  		SpriteCache.drawLines( g, x1, i, 0, 0, label, 0, 0 );
    		
    		y1 = i + height1;
  	}
        					
  	itemIndex = 0;

    if (paint) {

      int left = x1;
      int cursorHeight;

      // width is reused here as the cursor sprite index for the arrows.
      width = SpriteCache.find("cursor");
      cursorHeight = SpriteCache.getFrameHeight(width, 0);

      // draw top arrow
      if (scrollUp) {
         SpriteCache.drawFrame(g, width, 3, left, y1 + 1, 1, cursorHeight, 72);
        y1 += fontHeight;
      }

    for ( c = this.current.firstChild; c != null; c = c.nextSibling ) {

          if ( ( c.flags & MenuItem.MENU_INVISIBLE ) == 0) {

            // itemIndex counts only visible items, so rows before scrollOffset and rows past the
            // page are not drawn.
            if ( itemIndex >= scrollOffset && itemIndex < scrollOffset + numMenuItems ) {
              // Even and odd visible positions shift right and left by spacing, giving a staggered
              // column.
              if ( itemIndex % 2 == 0) {
                x1 = left + spacing;
              } else {
                x1 = left - spacing;
              }
              if (paintText || paintCursor) {
                c.drawItem(g, x1, y1, this, this.current.selected == c.index, ticks, paintText, paintCursor);
              }
              y1 += fontHeight;
            }
           	itemIndex++;
  	     }
   	}

   // draw bottom arrow
      if (scrollDown) {
         // Placed half a row below the last drawn item.
         SpriteCache.drawFrame(g, width, 2, x1, y1 + fontHeight / 2, 1, cursorHeight, 72);
      }
    }

    if (lastScrollOffset != scrollOffset) {
      changed = true;
    }

    if (lastStateBits != stateBits) {
      changed = true;
    }

    if (lastOwner != this.current) {
      changed = true;
    }

    // Only the non-painting pass records these values, so painting never hides a change from the
    // next animate call.
    if ( !paint ) {
      lastScrollOffset = scrollOffset;
      lastOwner = this.current;
      lastStateBits = stateBits;
    }

    return changed;
  }

	/**
	 * Returns true on the first call after the scroll offset, checkbox state or listed menu
	 * changed, since drawMenu records the new values on this pass.
	 */
	final public boolean animate(Graphics g, int x, int y, int width, int height, long ticks) {

    boolean changed = false;

		if ( this.drawMenu(g, x, y, width, height, ticks, false, false, false) ) {
      changed = true;
    }

    return changed;
  }

  /**
   * on and off become the checkbox suffixes; width and height bound the wrapped title.
   */
  final public void setLabels(String on, String off, int width, int height) {
     onLabel = on;
     offLabel = off;
     textWidth = width;
     textHeight = height;
  }

  /**
   * Paints without recording layout values, so it leaves what animate reports unchanged.
   */
  final public void draw(Graphics g, int x, int y, int width, int height, long ticks, boolean paintText, boolean paintCursor) {
		this.drawMenu(g, x, y, width, height, ticks, true, paintText, paintCursor);
	}
}
