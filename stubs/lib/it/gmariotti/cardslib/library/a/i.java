/*
 * Stand-in for the app's shrunk build of cardslib (not served by any registry): a card header,
 * inflated from its layout and bound by a(View).
 */
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

public class i {

	/** The header's title. */
	public String A;
	public final int layoutResourceId;

	public i(Context context, int layoutResourceId) {
		this.layoutResourceId = layoutResourceId;
	}

	/** Binds the inflated header layout. */
	public void a(View view) {
	}
}
