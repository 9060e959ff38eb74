/*
 * Keeps undo and redo stacks of commands. Undo and redo each pop the last command of one stack,
 * execute it, delete it, and push the command it returns onto the other stack. Every command
 * leaving either stack has deleteCommand called on it.
 */
package com.renreria.ink.history;

import com.renreria.ink.utils.Logger;

import java.util.LinkedList;

public class UndoManager {
	
	private static final Logger logger = new Logger(UndoManager.class, true);
	
	private LinkedList<Command> undoStack = new LinkedList<Command>();
	private LinkedList<Command> redoStack = new LinkedList<Command>();	
	
	private final int limit;
		
	public UndoManager() {
		this(Integer.MAX_VALUE);
	}
	
	public UndoManager(int limit) {
		this.limit = limit;
	}
	
	public void addCommand(Command c) {		
		// Once limit commands are held, the oldest is dropped and deleted; the default
		// Integer.MAX_VALUE limit is in practice never reached.
		if(undoStack.size() == limit)
			undoStack.removeFirst().deleteCommand();
		
		undoStack.add(c);		
		// A new command invalidates everything undone before it, so redo is no longer possible.
		clearRedoStack();
	}
	

	public boolean isUndoAvailable() {
		return !undoStack.isEmpty();
	}
	
	public boolean undo() {
		if(undoStack.isEmpty()) return false;
		
		Command undoCommand = undoStack.removeLast();
		
		Command redoCommand = undoCommand.execute();
		undoCommand.deleteCommand();
		
		redoStack.add(redoCommand);
		
		return true;
	}
	
	public boolean isRedoAvailable() {
		return !redoStack.isEmpty();
	}
	
	public boolean redo() {
		if(redoStack.isEmpty()) return false;
		
		Command redoCommand = redoStack.removeLast();
		
		Command undoCommand = redoCommand.execute();
		redoCommand.deleteCommand();
		
		undoStack.add(undoCommand);
		
		return true;
	}
	
	private void clearUndoStack() {
		while(!undoStack.isEmpty()) {
			undoStack.removeLast().deleteCommand();
		}
	}
	
	private void clearRedoStack() {
		while(!redoStack.isEmpty()) {
			redoStack.removeLast().deleteCommand();
		}
	}
	
	public void clearUndoRedoStack() {
		clearRedoStack();
		clearUndoStack();
	}

	public void deleteLastUndoCommand() {
		if(undoStack.isEmpty())
			return;
		
		undoStack.removeLast().deleteCommand();
	}
}
