/*
 * Stand-in for the app's shrunk build of cardslib (not served by any registry): a card.
 * Only the members the forum fragments call.
 */
package it.gmariotti.cardslib.library.a;

import android.content.Context;

public class b_2 {

	/** The card's context. */
	protected Context v;

	public b_2(Context context) {
		v = context;
	}
}
