/*
 * Stand-in for the app's shrunk build of Fresco (served only under its public names): the entry
 * point that hands out controller builders.
 */
package com.facebook.drawee.a.a;

public class a_2 {

	public static final a_2 a = new a_2();

	/** A new controller builder. */
	public c_2 b() {
		return new c_2();
	}
}
