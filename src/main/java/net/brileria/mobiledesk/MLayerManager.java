package net.brileria.mobiledesk;

import android.graphics.Canvas;

import java.util.Vector;

/**
 * Ordered list of layers, as J2ME's LayerManager: index 0 is the top layer, so paint draws from
 * the last layer up to the first. Invisible layers are skipped.
 */
public class MLayerManager {
	private Vector layers = new Vector();

	public void append(MLayer layer) {
		layers.removeElement(layer);
		layers.addElement(layer);
	}

	public void insert(MLayer layer, int index) {
		layers.removeElement(layer);
		layers.insertElementAt(layer, index);
	}

	/* Disegna i layer con l'origine in x, y */
	public void paint(Canvas g, int x, int y) {
		g.save();
		g.translate(x, y);
		for (int i = layers.size() - 1; i >= 0; i--) {
			MLayer layer = (MLayer) layers.elementAt(i);
			if (layer.isVisible())
				layer.draw(g);
		}
		g.restore();
	}
}
