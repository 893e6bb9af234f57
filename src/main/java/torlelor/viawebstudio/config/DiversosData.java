/*
 * Holds an installation's general settings: name, arming password, partition masks, display flags,
 * user and zone counts, permissions and panic settings, on top of BaseData's shared state. Each
 * setter stores a value and raises BaseData's changed flag only when the new value differs from
 * the current one, null included. loadJSON assigns fields directly and then lets BaseData load its
 * part. reloadJSON goes through the setters, so only real differences mark the object changed.
 * gerarJSON appends these fields to the object BaseData builds, and the password passes through
 * the getStringAES/putStringAES helpers both ways.
 */
package torlelor.viawebstudio.config;

import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonObject;

//--------------------------------------------------------------------------------------------------
public class DiversosData extends BaseData {

//--------------------------------------------------------------------------------------------------
// variaveis locais
//--------------------------------------------------------------------------------------------------

	private String nome;
	private String senhaArme;

	/**
	 * The three partition fields are handled as bit sets: outside original mode, reloadJSON ORs
	 * received bits into them instead of replacing them.
	 */
	private Integer particoesSel;
	private Integer particoesArmar;
	private Integer particoesDesarmar;
	/**
	 * Bit 0x01 is arm, 0x02 disarm, 0x04 zones and 0x08 diagnostics; null means never set, and
	 * every option then reads as shown.
	 */
	private Integer mostrarFlags;

	private Integer qtdeUsuarios;
	private Integer qtdeZonas;
	private Integer permissoes;

	private String panicoEvento;
	private Integer panicoUsuario;
	private Integer panicoParticoes;


//--------------------------------------------------------------------------------------------------
// getters e setters
//--------------------------------------------------------------------------------------------------

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		// A change is null to non-null, or non-null to anything not equal; non-null to null also
		// counts because equals(null) is false, while null to null or "a" to "a" changes nothing.
		if (((this.nome == null) && (nome != null)) ||
			((this.nome != null) && (!this.nome.equals(nome)))) {
			this.nome = nome;
			// Raised only on a real change, so re-setting the same value does not flag the object
			// as changed.
			super.setAlterado(true);
		}
	}

	public String getSenhaArme() {
		return senhaArme;
	}

	public void setSenhaArme(String senhaArme) {
		if (((this.senhaArme == null) && (senhaArme != null)) ||
			((this.senhaArme != null) && (!this.senhaArme.equals(senhaArme)))) {
			this.senhaArme = senhaArme;
			super.setAlterado(true);
		}
	}

	public Integer getParticoesSel() {
		return particoesSel;
	}

	public void setParticoesSel(Integer particoesSel) {
		if (((this.particoesSel == null) && (particoesSel != null)) ||
			((this.particoesSel != null) && (!this.particoesSel.equals(particoesSel)))) {
			this.particoesSel = particoesSel;
			super.setAlterado(true);
		}
	}

	public Integer getParticoesArmar() {
		return particoesArmar;
	}

	public void setParticoesArmar(Integer particoesArmar) {
		if (((this.particoesArmar == null) && (particoesArmar != null)) ||
			((this.particoesArmar != null) && (!this.particoesArmar.equals(particoesArmar)))) {
			this.particoesArmar = particoesArmar;
			super.setAlterado(true);
		}
	}

	public Integer getParticoesDesarmar() {
		return particoesDesarmar;
	}

	public void setParticoesDesarmar(Integer particoesDesarmar) {
		if (((this.particoesDesarmar == null) && (particoesDesarmar != null)) ||
			((this.particoesDesarmar != null) && (!this.particoesDesarmar.equals(particoesDesarmar)))) {
			this.particoesDesarmar = particoesDesarmar;
			super.setAlterado(true);
		}
	}

	public boolean getMostrarArmar() {
		// Never-set flags read as shown, matching the 0xff start the setters use.
		if (mostrarFlags == null) return true;
		return (mostrarFlags & 0x01) != 0;
	}

	public void setMostrarArmar(boolean mostrar) {
		// Starting from 0xff keeps the other options shown when flags were never set:
		// setMostrarArmar(false) on null stores 0xfe, and getMostrarDesarmar still returns true.
		int flags = mostrarFlags != null? mostrarFlags: 0xff;
		if (mostrar) flags |= 0x01;
		else flags &= ~0x01;
		// Routed through setMostrarFlags so the changed flag is raised only if the resulting mask
		// differs.
		setMostrarFlags(flags);
	}

	public boolean getMostrarDesarmar() {
		if (mostrarFlags == null) return true;
		return (mostrarFlags & 0x02) != 0;
	}

	public void setMostrarDesarmar(boolean mostrar) {
		int flags = mostrarFlags != null? mostrarFlags: 0xff;
		if (mostrar) flags |= 0x02;
		else flags &= ~0x02;
		setMostrarFlags(flags);
	}

	public boolean getMostrarZonas() {
		if (mostrarFlags == null) return true;
		return (mostrarFlags & 0x04) != 0;
	}

	public void setMostrarZonas(boolean mostrar) {
		int flags = mostrarFlags != null? mostrarFlags: 0xff;
		if (mostrar) flags |= 0x04;
		else flags &= ~0x04;
		setMostrarFlags(flags);
	}


	public boolean getMostrarDiagnostico() {
		if (mostrarFlags == null) return true;
		return (mostrarFlags & 0x08) != 0;
	}

	public void setMostrarDiagnostico(boolean mostrar) {
		int flags = mostrarFlags != null? mostrarFlags: 0xff;
		if (mostrar) flags |= 0x08;
		else flags &= ~0x08;
		setMostrarFlags(flags);
	}


	/**
	 * Private: callers change the mask one bit at a time through the four setMostrar methods,
	 * while reloadJSON writes the whole mask here.
	 */
	private void setMostrarFlags(Integer mostrarFlags) {
		if (((this.mostrarFlags == null) && (mostrarFlags != null)) ||
			((this.mostrarFlags != null) && (!this.mostrarFlags.equals(mostrarFlags)))) {
			this.mostrarFlags = mostrarFlags;
			super.setAlterado(true);
		}
	}

	public Integer getQtdeUsuarios() {
		return qtdeUsuarios;
	}

	public void setQtdeUsuarios(Integer qtdeUsuarios) {
		if (((this.qtdeUsuarios == null) && (qtdeUsuarios != null)) ||
			((this.qtdeUsuarios != null) && (!this.qtdeUsuarios.equals(qtdeUsuarios)))) {
			this.qtdeUsuarios = qtdeUsuarios;
			super.setAlterado(true);
		}
	}

	public Integer getQtdeZonas() {
		return qtdeZonas;
	}

	public void setQtdeZonas(Integer qtdeZonas) {
		if (((this.qtdeZonas == null) && (qtdeZonas != null)) ||
			((this.qtdeZonas != null) && (!this.qtdeZonas.equals(qtdeZonas)))) {
			this.qtdeZonas = qtdeZonas;
			super.setAlterado(true);
		}
	}

	public Integer getPermissoes() {
		return permissoes;
	}

	/**
	 * Private raw-value overload used by reloadJSON; outside callers pass a TipoPermissao.
	 */
	private void setPermissoes(Integer permissoes) {
		if (((this.permissoes == null) && (permissoes != null)) ||
			((this.permissoes != null) && (!this.permissoes.equals(permissoes)))) {
			this.permissoes = permissoes;
			super.setAlterado(true);
		}
	}

	public void setPermissoes(TipoPermissao permissoes) {
		// A null permission clears the stored value; otherwise the enum's getValue() is stored.
		setPermissoes(permissoes != null? permissoes.getValue(): null);
	}


	public String getPanicoEvento() {
		return panicoEvento;
	}

	public void setPanicoEvento(String panicoEvento) {
		if (((this.panicoEvento == null) && (panicoEvento != null)) ||
			((this.panicoEvento != null) && (!this.panicoEvento.equals(panicoEvento)))) {
			this.panicoEvento = panicoEvento;
			super.setAlterado(true);
		}
	}


	public Integer getPanicoUsuario() {
		return panicoUsuario;
	}

	public void setPanicoUsuario(Integer panicoUsuario) {
		if (((this.panicoUsuario == null) && (panicoUsuario != null)) ||
			((this.panicoUsuario != null) && (!this.panicoUsuario.equals(panicoUsuario)))) {
			this.panicoUsuario = panicoUsuario;
			super.setAlterado(true);
		}
	}


	public Integer getPanicoParticoes() {
		return panicoParticoes;
	}

	public void setPanicoParticoes(Integer panicoParticoes) {
		if (((this.panicoParticoes == null) && (panicoParticoes != null)) ||
			((this.panicoParticoes != null) && (!this.panicoParticoes.equals(panicoParticoes)))) {
			this.panicoParticoes = panicoParticoes;
			super.setAlterado(true);
		}
	}

//--------------------------------------------------------------------------------------------------
// construtor
//--------------------------------------------------------------------------------------------------

	DiversosData(SyncPendente syncPendente) {
		super(syncPendente);
	}

//--------------------------------------------------------------------------------------------------
// metodos
//--------------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	void loadJSON(JsonObject json, InstalacaoData instalacao, Log log) {
		// Fields are assigned directly, bypassing the setters, so loading never raises the changed
		// flag; BaseData loads its own part last.
		nome = json.getString("nome");
		senhaArme = json.getStringAES("senhaArme", log);
		particoesSel = json.getInteger("particoesSel");
		particoesArmar = json.getInteger("particoesArmar");
		particoesDesarmar = json.getInteger("particoesDesarmar");
		mostrarFlags = json.getInteger("mostrarFlags");
		qtdeUsuarios = json.getInteger("qtdeUsuarios");
		qtdeZonas = json.getInteger("qtdeZonas");
		permissoes = json.getInteger("permissoes");
		panicoEvento = json.getString("panicoEvento");
		panicoUsuario = json.getInteger("panicoUsuario");
		panicoParticoes = json.getInteger("panicoParticoes");
		super.loadJSON(json, instalacao, log);
	}

	//----------------------------------------------------------------------------------------------
	void reloadJSON(JsonObject json, InstalacaoData instalacao, Log log, boolean original) {
		// json may be null, so every read falls back to null. In original mode every field is
		// overwritten, even with null; otherwise only values present in the JSON are applied.
		String jsonNome = json == null? null: json.getString("nome");
		if ((original) || (jsonNome != null))
			setNome(jsonNome);
		String jsonSenhaArme = json == null? null: json.getStringAES("senhaArme", log);
		if ((original) || (jsonSenhaArme != null))
			setSenhaArme(jsonSenhaArme);
		// fora do original, os bits recebidos sao somados aos atuais
		Integer jsonParticoesSel = json == null? null: json.getInteger("particoesSel");
		// Worked example outside original mode: current 0b0011 with received 0b0100 stores 0b0111;
		// bits can be added this way but never cleared.
		if ((!original) && (jsonParticoesSel != null) && (particoesSel != null))
			jsonParticoesSel |= particoesSel;
		if ((original) || (jsonParticoesSel != null))
			setParticoesSel(jsonParticoesSel);
		Integer jsonParticoesArmar = json == null? null: json.getInteger("particoesArmar");
		if ((!original) && (jsonParticoesArmar != null) && (particoesArmar != null))
			jsonParticoesArmar |= particoesArmar;
		if ((original) || (jsonParticoesArmar != null))
			setParticoesArmar(jsonParticoesArmar);
		Integer jsonParticoesDesarmar = json == null? null: json.getInteger("particoesDesarmar");
		if ((!original) && (jsonParticoesDesarmar != null) && (particoesDesarmar != null))
			jsonParticoesDesarmar |= particoesDesarmar;
		if ((original) || (jsonParticoesDesarmar != null))
			setParticoesDesarmar(jsonParticoesDesarmar);
		Integer jsonMostrarFlags = json == null? null: json.getInteger("mostrarFlags");
		// The same merge applies to the display mask, so outside original mode options can only be
		// turned on: current 0xfe with received 0x01 stores 0xff.
		if ((!original) && (jsonMostrarFlags != null) && (mostrarFlags != null))
			jsonMostrarFlags |= mostrarFlags;
		if ((original) || (jsonMostrarFlags != null))
			setMostrarFlags(jsonMostrarFlags);
		Integer jsonQtdeUsuarios = json == null? null: json.getInteger("qtdeUsuarios");
		if ((original) || (jsonQtdeUsuarios != null))
			setQtdeUsuarios(jsonQtdeUsuarios);
		Integer jsonQtdeZonas = json == null? null: json.getInteger("qtdeZonas");
		if ((original) || (jsonQtdeZonas != null))
			setQtdeZonas(jsonQtdeZonas);
		Integer jsonPermissoes = json == null? null: json.getInteger("permissoes");
		// An Integer argument resolves to the private raw-value overload, not the TipoPermissao
		// one.
		if ((original) || (jsonPermissoes != null))
			setPermissoes(jsonPermissoes);
		String jsonPanicoEvento = json == null? null: json.getString("panicoEvento");
		if ((original) || (jsonPanicoEvento != null))
			setPanicoEvento(jsonPanicoEvento);
		Integer jsonPanicoUsuario = json == null? null: json.getInteger("panicoUsuario");
		if ((original) || (jsonPanicoUsuario != null))
			setPanicoUsuario(jsonPanicoUsuario);
		Integer jsonPanicoParticoes = json == null? null: json.getInteger("panicoParticoes");
		if ((original) || (jsonPanicoParticoes != null))
			setPanicoParticoes(jsonPanicoParticoes);
		// BaseData reloads its own fields with the same original flag.
		super.reloadJSON(json, instalacao, log, original);
	}

	//----------------------------------------------------------------------------------------------
	JsonObject gerarJSON(SalvarPara para, Log log) {
		// If BaseData returns null, this method returns null without adding any fields.
		JsonObject json = super.gerarJSON(para, log);
		if (json == null) return null;
		json.put("nome", nome);
		// Written through putStringAES to match the getStringAES read in loadJSON and reloadJSON.
		json.putStringAES("senhaArme", senhaArme, log);
		json.put("particoesSel", particoesSel);
		json.put("particoesArmar", particoesArmar);
		json.put("particoesDesarmar", particoesDesarmar);
		json.put("mostrarFlags", mostrarFlags);
		json.put("qtdeUsuarios", qtdeUsuarios);
		json.put("qtdeZonas", qtdeZonas);
		json.put("permissoes", permissoes);
		json.put("panicoEvento", panicoEvento);
		json.put("panicoUsuario", panicoUsuario);
		json.put("panicoParticoes", panicoParticoes);
		return json;
	}

}
