/*
 * Plain subclass of java.util.ArrayList that adds no behaviour; each constructor only passes its
 * argument to the superclass.
 */
package com.midafen.shotvibelib;

import java.util.Collection;

/*
 * The package's own list type (callers declare it by this name)
 */
public class ArrayList<T> extends java.util.ArrayList<T> {
	public ArrayList() {
		super();
	}

	public ArrayList(int capacity) {
		super(capacity);
	}

	public ArrayList(Collection<? extends T> c) {
		super(c);
	}
}
