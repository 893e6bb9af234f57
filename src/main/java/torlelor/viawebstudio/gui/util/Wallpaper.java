package torlelor.viawebstudio.gui.util;

import android.content.Context;
import android.view.View;

/**
 * Fundo comum das telas.
 */
public class Wallpaper
{
	/**
	 * Usa o drawable como fundo da view raiz da tela; sem view raiz nao faz nada.
	 */
	public static void configurarWallpaper(Context context, View root, int drawableRes)
	{
		if (root != null)
			root.setBackgroundResource(drawableRes);
	}
}
