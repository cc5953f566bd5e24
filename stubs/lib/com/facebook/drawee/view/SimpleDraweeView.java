/*
 * Stand-in for the app's shrunk build of Fresco (served only under its public names): an image
 * view that shows what its controller requests, a drawable resource or a URI.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.imagepipeline.l.b_2;

public class SimpleDraweeView extends ImageView {

	private Controller controller;

	public SimpleDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Controller getController() {
		return controller;
	}

	public void setController(Controller controller) {
		this.controller = controller;
		if (controller.request.uri != null)
			setImageURI(controller.request.uri);
		else
			setImageResource(controller.request.resourceId);
	}

	public static final class Controller {
		public final b_2 request;

		public Controller(b_2 request) {
			this.request = request;
		}
	}
}
