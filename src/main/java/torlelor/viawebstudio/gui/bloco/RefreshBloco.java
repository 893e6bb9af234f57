package torlelor.viawebstudio.gui.bloco;

import torlelor.viawebstudio.gui.BaseActivity;

/**
 * Bloco de "carregando" no fim da lista, enquanto ha mais dados a buscar.
 */
public class RefreshBloco extends SpinBloco
{
	public RefreshBloco(BaseActivity activity)
	{
		super(activity, Integer.MAX_VALUE);
	}

	@Override
	protected String getID()
	{
		return "RefreshBloco";
	}
}
