/*
 * Holds one zone's settings, keyed by its zona number, and serves the versioned array as both item
 * and factory. Setters mark the record altered only on a real change, while loadJSON assigns
 * fields directly without marking. reloadJSON goes through the setters, and gerarJSON adds the
 * fields to the base class output.
 */
package torlelor.viawebstudio.config;

import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonObject;

public class ZonaData extends BaseData implements IFactoryData<ZonaData>
{
	public int    zona;

	private String nome;
	private Boolean oculta, inibir;
	private Boolean atalho;
	private String icone;

	public String getNome()
	{
		return nome;
	}
	public void setNome(final String novo)
	{
		// Null-aware change test: null to 'A', 'A' to null and 'A' to 'B' mark altered, while null
		// to null and equal values do not; the other setters use the same test.
		if ((nome == null && novo != null) || (nome != null && nome.equals(novo) == false))
		{
			nome = novo;
			super.setAlterado(true);
		}
	}
	public Boolean getOculta()
	{
		return oculta;
	}
	public void setOculta(final Boolean novo)
	{
		if ((oculta == null && novo != null) || (oculta != null && oculta.equals(novo) == false))
		{
			oculta = novo;
			super.setAlterado(true);
		}
	}
	public Boolean getInibir()
	{
		return inibir;
	}
	public void setInibir(final Boolean novo)
	{
		if ((inibir == null && novo != null) || (inibir != null && inibir.equals(novo) == false))
		{
			inibir = novo;
			super.setAlterado(true);
		}
	}
	public Boolean getAtalho()
	{
		return atalho;
	}
	public void setAtalho(final Boolean novo)
	{
		if ((atalho == null && novo != null) || (atalho != null && atalho.equals(novo) == false))
		{
			atalho = novo;
			super.setAlterado(true);
		}
	}
	public String getIcone()
	{
		return icone;
	}
	public void setIcone(final String novo)
	{
		if ((icone == null && novo != null) || (icone != null && icone.equals(novo) == false))
		{
			icone = novo;
			super.setAlterado(true);
		}
	}

	public ZonaData(final int zona, SyncPendente syncPendente)
	{
		super(syncPendente);
		this.zona = zona;
	}

	@Override
	public ZonaData create(final int ID)
	{
		// The new item shares this instance's syncPendente.
		return new ZonaData(ID, syncPendente);
	}

	@Override
	int getID()
	{
		return zona;
	}

	@Override
	void setID(final int ID)
	{
		zona = ID;
	}

	@Override
	void loadJSON(final JsonObject jObj, InstalacaoData instalacao, Log debug)
	{
		nome = jObj.getString("nome");
		oculta = jObj.getBoolean("oculta");
		inibir = jObj.getBoolean("inibir");
		atalho = jObj.getBoolean("atalho");
		icone  = jObj.getString("icone");
		super.loadJSON(jObj, instalacao, debug);
	}

	@Override
	boolean equalsJSON(final JsonObject jObj)
	{
		final Integer z = jObj.getInteger("zona");
		return (z != null && z == zona);
	}

	@Override
	void reloadJSON(final JsonObject jObj, InstalacaoData instalacao, Log debug, boolean remote)
	{
		// Sem remote, so atualiza os campos presentes no JSON
		final String novoNome = jObj == null ? null : jObj.getString("nome");
		// With remote, a missing field clears the value to null; without it, a missing field
		// leaves the value unchanged. Either way only real changes mark the record altered.
		if (remote || novoNome != null) setNome(novoNome);
		final Boolean novaOculta = jObj == null ? null : jObj.getBoolean("oculta");
		if (remote || novaOculta != null) setOculta(novaOculta);
		final Boolean novoInibir = jObj == null ? null : jObj.getBoolean("inibir");
		if (remote || novoInibir != null) setInibir(novoInibir);
		final Boolean novoAtalho = jObj == null ? null : jObj.getBoolean("atalho");
		if (remote || novoAtalho != null) setAtalho(novoAtalho);
		final String novoIcone = jObj == null ? null : jObj.getString("icone");
		if (remote || novoIcone != null) setIcone(novoIcone);
		super.reloadJSON(jObj, instalacao, debug, remote);
	}

	@Override
	JsonObject gerarJSON(SalvarPara salvarPara, final Log debug)
	{
		final JsonObject jObj = super.gerarJSON(salvarPara, debug);
		// A null from the base class means the item is not written, and the array skips it.
		if (jObj == null) return null;

		jObj.put("zona", zona);
		jObj.put("nome", nome);
		jObj.put("oculta", oculta);
		jObj.put("inibir", inibir);
		jObj.put("atalho",atalho);
		jObj.put("icone", icone);

		return jObj;
	}
}
