package com.renreria.ink.history;

import java.util.LinkedList;

/**
 * Bounded history of elements with a movable pointer.
 *
 * @param <E> the element type
 */
public class InkHistory<E> {

	/** The history list. */
	private LinkedList<E> history;
	
	/** The maxsize. */
	private int maxsize;
	
	/** The pointer. */
	private int pointer;
	
	/**
	 * Instantiates a new ink history.
	 *
	 * @param maxsize the maxsize
	 */
	public InkHistory(int maxsize) {
		this.maxsize = maxsize;
		history = new LinkedList<E>();
		// A pointer of -1 means the history is empty. Otherwise the pointer stays within 0..size-1
		// and marks the current element.
		pointer = -1;
	}
	
	/**
	 * Gets the previous element.
	 *
	 * @return the object
	 */
	public E prev() {
		// At the first element, or when empty, this returns null without moving the pointer.
		if(pointer <= 0)  return null;
		
		--pointer;
		return current();
		}


	/**
	 * Gets the next element.
	 *
	 * @return the object
	 */
	public E next() {
		if(pointer < 0 || pointer == (history.size() - 1) ) return null;
		
		++pointer;
		return current();
	}

	/**
	 * Gets the current element.
	 *
	 * @return the object
	 */
	public E current() {
		if(pointer < 0) return null;	// history is empty
		
		return history.get(pointer);
	}

	/**
	 * Put object into the history.
	 *
	 * @param item the item
	 * @return index of the object
	 */
	public int put(E item) {
		// Drops every element after the pointer, so a put after prev() discards the elements that
		// next() could have reached.
		for(int i = history.size() - 1; i > pointer; --i) {
			history.removeLast();
		}
		
		// maxsize must be at least 1, because with 0 this calls removeFirst on an empty list,
		// which throws.
		if(history.size() == maxsize) {
			history.removeFirst(); 
			
			// Example with maxsize 3: the list is full and the pointer is 2. After the oldest
			// element is removed, the pointer becomes 1, and the increment below brings it to 2,
			// the new last index.
			pointer = maxsize-2;
		}
		
		history.add(item);
		
		++pointer;
		
		return pointer;
	}
	
	/**
	 * Removes the current object and moves the pointer back.
	 *
	 * @return the removed object
	 */
	public E pop() {
		if(pointer < 0) return null;
		
		// Post-decrement: the element at the old pointer is removed and the pointer moves to the
		// element before it. Later elements stay in place.
		return history.remove(pointer--);
	}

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
