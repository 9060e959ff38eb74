/*
 * Reversible action: UndoManager pushes execute's returned command onto the opposite stack.
 */
package com.renreria.ink.history;

public interface Command {
	public Command execute();
	public void deleteCommand();
}
