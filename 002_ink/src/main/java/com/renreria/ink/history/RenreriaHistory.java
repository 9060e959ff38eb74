package com.renreria.ink.history;

import java.util.LinkedList;

/**
 * Elements are wrapped in items that subclasses create. An item is released with delete() whenever
 * it leaves the list. The pointer uses the same rules as InkHistory.
 */
public abstract class RenreriaHistory <T extends RenreriaHistory.RenreriaHistoryItem<E>, E> {

	public interface RenreriaHistoryItem <E> {
		public String getUID();
		public E get();
		public void set(E item);
		public void delete();
		public boolean isAvailable();
	}

	/** The history list. */
	protected LinkedList<T> history;
	
	/** The maxsize. */
	protected int maxsize;
	
	/** The pointer. */
	protected int pointer;
	
	/**
	 * Instantiates a new history stack based on linked list.
	 *
	 * @param maxsize the maxsize
	 */
	public RenreriaHistory(int maxsize) {
		this.maxsize = maxsize;
		history = new LinkedList<T>();
		pointer = -1;
	}
	
	/**
	 * Releases every item and resets to the empty state, after which the history can be used
	 * again.
	 */
	public synchronized void delete() {
		for (T item : history) {
			item.delete();
		}
		
		history.clear();
		pointer = -1;
	}
	
	/**
	 * Gets the previous element.
	 *
	 * @return the object
	 */
	public synchronized E prev() {
		if(pointer <= 0)  return null;

		--pointer;
		// The pointer is at least 0 here, so current() returns an item.
		return current().get();
	}


	/**
	 * Gets the next element.
	 *
	 * @return the object
	 */
	public synchronized E next() {
		if(pointer < 0 || pointer == (history.size() - 1)) return null;
		
		++pointer;
		return current().get();
	}

	/**
	 * Gets the current element.
	 *
	 * @return the object
	 */
	public synchronized T current() {
		if(pointer < 0) return null;	// history is empty
		
		return history.get(pointer);
	}

	/**
	 * Put object into the history.
	 *
	 * @param itemData the item data
	 * @return index of the object
	 */
	public synchronized int put(E itemData) {
		int historySizeBeforeUpdate = history.size();
		// The bound uses the size captured before the loop because removeLast shrinks the list.
		// Together they drop and release every item after the pointer.
		for (int i=pointer+1; i<historySizeBeforeUpdate; ++i){
			T removedItem = history.removeLast();
			removedItem.delete();
		}
		
		// Truncation runs first, so this only triggers when the pointer was at the last index.
		// Setting the pointer to maxsize-2 makes it the new last index before the increment.
		if (history.size() == maxsize){
			T removedItem = history.removeFirst();
			removedItem.delete();
			
			pointer = maxsize-2;
		}
		
		// Each put creates a fresh item from the subclass; the evicted and truncated items are not
		// reused.
		T item = create();
		
		item.set(itemData);
		history.add(item);
		++pointer;

		// This runs after every put, while the lock on this history is still held.
		onHistoryChanged();
		
		return pointer;
	}

	protected abstract void onHistoryChanged();

	public abstract T create(); //must be implemented for specified renreria history item and should implement item creation 
	
	/**
	 * Gets the history size.
	 *
	 * @return the size
	 */
	public int getSize() {
		return history.size();
	}
	
	/**
	 * Checks for previous.
	 *
	 * @return true, if  prev exists
	 */
	public boolean  hasPrev() {
		if(pointer > 0) return true;
		return false;
	}
	
	/**
	 * Checks for next.
	 *
	 * @return true, if next exists
	 */
	public boolean  hasNext() {
		if(pointer >= (history.size() - 1) || pointer < 0) return false;
		return true;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("history | ")
			.append("size=").append(getSize()).append("; ")
			.append("maxsize=").append(maxsize).append("; ")
			.append("pointer=").append(pointer).append("; ")
			.append("hasPrev=").append(hasPrev()).append("; ")
			.append("hasNext=").append(hasNext()).append("; ")
			.toString();
	}

}
