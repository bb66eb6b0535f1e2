/*
 * Builds a small menu tree and drives MenuItem directly, without an emulator. Main holds a hidden
 * Continue and an Options submenu with Back and two checkboxes tied to bits 512 and 64. Each test
 * starts with root as the current menu and 102 selected.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class MenuItemTest {
    private MenuItem root;
    private MenuItem options;

    @Before
    public void build() {
        root = new MenuItem(0, 100, 0, "Main");
        root.add(MenuItem.MENU_INVISIBLE, 101, 0, "Continue");
        root.add(0, 102, 0, "New game");
        options = root.add(0, 103, 0, "Options");
        root.add(0, 139, 0, "Exit");
        options.add(MenuItem.MENU_BACK, 111, 0, "Back");
        options.add(MenuItem.MENU_CHECKBOX, 114, 512, "Music");
        // Id 0: this checkbox is found by its place in the list, not by select.
        options.add(MenuItem.MENU_CHECKBOX, 0, 64, "Stars");
        root.current = root;
        root.select(102);
    }

    @Test
    public void theCursorSkipsHiddenItemsAndWrapsAround() {
        root.moveCursor(0, -1);
        assertEquals("up past the hidden first item wraps to the last", 139, root.selectedId());
        root.moveCursor(0, 1);
        assertEquals(102, root.selectedId());
        root.moveCursor(0, 1);
        assertEquals(103, root.selectedId());
    }

    @Test
    public void checkboxesToggleAndTheirFlagsAreCollectedAndShown() {
        root.updateState(512);
        // updateState(512) turns Music on and marks Stars, whose bit 64 is absent, as
        // MENU_CHECKBOX_OFF.
        assertEquals(MenuItem.MENU_CHECKBOX, options.firstChild.nextSibling.flags);
        assertEquals(MenuItem.MENU_CHECKBOX_OFF, options.firstChild.nextSibling.nextSibling.flags);
        root.select(103);
        root.toggle();
        assertSame("a submenu opens", options, root.current);
        root.select(114);
        root.toggle();
        // Music is now off, so bit 512 is cleared. Stars is off, so 64 is cleared too, and bit 1,
        // which no item holds, passes through.
        assertEquals("music off, stars stay off", 1, root.applyState(1 | 512 | 64));
        root.toggle();
        // Music back on sets 512, while Stars still clears 64.
        assertEquals(1 | 512, root.applyState(1 | 64));
    }

    @Test
    public void backReturnsToTheParent() {
        root.select(103);
        root.toggle();
        root.select(111);
        root.toggle();
        // Choosing the MENU_BACK item makes the parent current again.
        assertSame(root, root.current);
    }
}
