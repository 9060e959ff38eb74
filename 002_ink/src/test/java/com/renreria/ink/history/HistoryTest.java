/*
 * Checks the undo and history classes against a list-backed document: commands that undo each
 * other, an undo stack with and without a size limit, and two bounded histories that drop their
 * oldest entry and walk back and forth.
 */
package com.renreria.ink.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private final List<String> doc = new ArrayList<>();
	private final List<String> deleted = new ArrayList<>();

	/** Adds or removes its text; returns the opposite command. */
	private Command edit(final String text, final boolean add) {
		// Executing applies the edit and returns its inverse, so undo and redo can swap one for
		// the other; deletion is logged in deleted.
		return new Command() {
			public Command execute() {
				if (add) doc.add(text); else doc.remove(text);
				return edit(text, !add);
			}
			public void deleteCommand() { deleted.add(text); }
		};
	}

	@Test
	public void undoManagerUndoesAndRedoesInOrderWithinItsLimit() {
		UndoManager um = new UndoManager();
		for (String s : new String[] {"a", "b", "c"}) {
			doc.add(s);
			// The text is already in the document, so the stored command is its removal, the undo
			// of the add.
			um.addCommand(edit(s, false));
		}
		um.undo();
		assertEquals("[a, b]", doc.toString());
		um.undo();
		um.undo();
		assertFalse(um.undo());
		assertTrue(doc.isEmpty());
		um.redo();
		assertEquals("[a]", doc.toString());
		um.redo();
		um.redo();
		assertEquals("[a, b, c]", doc.toString());
		assertFalse(um.isRedoAvailable());

		UndoManager limited = new UndoManager(2);
		for (String s : new String[] {"x", "y", "z"})
			limited.addCommand(edit(s, false));
		// The expected list implies each executed command is deleted once replaced by its inverse
		// (c, b, a on undo, then a, b, c on redo), and that the third add to a limit of 2 deletes
		// the oldest, x.
		assertEquals("[c, b, a, a, b, c, x]", deleted.toString());
		assertTrue(limited.undo() && limited.undo());
		assertFalse(limited.isUndoAvailable());
	}

	@Test
	public void inkHistoryDropsOldestAndWalksBothWays() {
		// Capacity 3, so putting d drops a, leaving b, c, d with d current; prev returns null past
		// b, the oldest.
		InkHistory<String> h = new InkHistory<String>(3);
		for (String s : new String[] {"a", "b", "c", "d"})
			h.put(s);
		assertEquals(3, h.getSize());
		assertEquals("c", h.prev());
		assertEquals("b", h.prev());
		assertNull(h.prev());
		assertEquals("c", h.next());
		assertEquals("d", h.next());
		assertNull(h.next());
	}

	@Test
	public void renreriaHistoryDropsOldestAndReleasesItems() {
		final int[] changes = {0};
		RenreriaHistory<Item, String> h = new RenreriaHistory<Item, String>(3) {
			protected void onHistoryChanged() { changes[0]++; }
			public Item create() { return new Item(); }
		};
		for (String s : new String[] {"a", "b", "c", "d"})
			h.put(s);
		// onHistoryChanged runs once per put, and a, dropped by capacity 3, is released through
		// its item's delete.
		assertEquals("[a]", deleted.toString());
		assertEquals(4, changes[0]);
		assertEquals("c", h.prev());
		assertEquals("b", h.prev());
		assertNull(h.prev());
		assertEquals("c", h.next());
		// A put after stepping back to c discards d, releasing it, so e follows c with nothing
		// after it.
		h.put("e");
		assertEquals("[a, d]", deleted.toString());
		assertEquals("e", h.current().get());
		assertFalse(h.hasNext());
	}

	private class Item implements RenreriaHistory.RenreriaHistoryItem<String> {
		private String value;
		public String getUID() { return value; }
		public String get() { return value; }
		public void set(String item) { value = item; }
		public void delete() { deleted.add(value); }
		public boolean isAvailable() { return value != null; }
	}
}
