/*
 * Fills in the shared about-tile fields with the app name, icon and news address, with no support
 * address, and returns a fixed ID.
 */
package torlelor.viawebstudio.gui.inicio;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseActivity;
import torlelor.viawebstudio.gui.bloco.SobreBloco;

class SobreAppBloco extends SobreBloco
{
	static final String ID = "SobreAppBloco";

	SobreAppBloco(BaseActivity baseActivity)
	{
		super(baseActivity, 100000050, "VIAWEB Studio");
		iconeApp = R.drawable.ic_bloco_sobre;
		enderecoSite = "http://www.empresa.example/news";
		enderecoSuporte = null;
	}

	@Override protected String getID() 
	{
		return ID;
	}
}
