/*
 * Stand-in for the app's shrunk build of cardslib (not served by any registry): a card with a
 * header and a list of rows, built by w() from its hooks.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

public abstract class a_2 extends b_2 {

	public i header;
	public List<c_2> rows;

	public a_2(Context context) {
		super(context);
	}

	/** The header. */
	protected abstract i a();

	/** Sets the card up before its rows are made. */
	protected abstract void b();

	/** The rows. */
	protected abstract List<c_2> c();

	/** The layout each row is inflated from. */
	public abstract int d();

	/** Binds a row to its inflated layout. */
	public abstract View a(c_2 row, View view);

	/** Whether an empty list shows an empty view; this stand-in shows none either way. */
	public void a(boolean useEmptyView) {
	}

	/** Builds the card: its header, then its setup, then its rows. */
	public void w() {
		header = a();
		b();
		rows = c();
	}

	/** A row. */
	public static class c_2 {
		public d_2 listener;
	}

	/** A row that calls its listener when tapped. */
	public static class a_3 extends c_2 {
		public final b_2 parentCard;

		public a_3(b_2 parentCard) {
			this.parentCard = parentCard;
		}

		public void a(d_2 listener) {
			this.listener = listener;
		}
	}

	/** Listens for taps on a row. */
	public interface d_2 {
		void a(c_2 row);
	}
}
