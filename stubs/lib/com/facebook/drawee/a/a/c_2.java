/*
 * Stand-in for the app's shrunk build of Fresco (served only under its public names): builds the
 * controller that shows one image request in a SimpleDraweeView.
 */
package com.facebook.drawee.a.a;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.l.b_2;

public class c_2 {

	private b_2 request;

	public c_2 a(b_2 request) {
		this.request = request;
		return this;
	}

	/** A display option; this stand-in shows every image the same way. */
	public c_2 a(boolean option) {
		return this;
	}

	/** The view's current controller; this stand-in replaces it rather than reusing it. */
	public c_2 a(SimpleDraweeView.Controller oldController) {
		return this;
	}

	public SimpleDraweeView.Controller c() {
		return new SimpleDraweeView.Controller(request);
	}
}
